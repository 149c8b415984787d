/*
 * Gathers static file helpers used across the app: reading and writing text files, turning Base64
 * images into uniquely named JPEG files in the shared "zaldatro" folder, keeping a single crash
 * log in app-specific storage, and handing files to other apps through FileProvider content URIs.
 * generateFileUri and imageFileFromBase64 both rely on getExternalDocumentDirectory to decide
 * where new files land. The crash log methods share one location from getCrashLog:
 * saveExceptionToFile writes it, hasCrashLog checks it, and shareCrashLog sends it and later
 * removes it. Several methods report failure through an empty string, null or false instead of
 * throwing.
 */
package org.zaldatro.trackccforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for files in the shared "zaldatro" folder, for the app's crash log, and for
 * sharing files through the FileProvider authority made of the package name plus ".provider".
 */
public class FileUtils {
    /**
     * Folder name under the root of shared external storage; its full path is also the prefix that
     * isInZaldaTroFolder compares against.
     */
    private static final String ZALDATRO_ROOT = "zaldatro";

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and
     * so gives false.
     */
    public static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the "zaldatro" folder on shared external storage, creating it if needed, or null when
     * that storage is not mounted. The mkdirs result is not checked, so the folder is not
     * guaranteed to exist afterwards.
     */
    public static File getExternalDocumentDirectory() {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File root = Environment.getExternalStorageDirectory();
            dir = new File(root, ZALDATRO_ROOT);
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Gives true only when the path text starts with the "zaldatro" folder path. Null or empty
     * paths give false. This is a plain string prefix comparison, not a file-system check.
     */
    public static boolean isInZaldaTroFolder(String path) {
        if (TextUtils.isEmpty(path))
            return false;

        // The prefix is the folder's absolute path, so a relative path never matches.
        String prefix = Uri.fromFile(getExternalDocumentDirectory()).getPath();
        return path.startsWith(prefix);
    }

    /**
     * Reads the whole file in the named charset and joins its lines with "\n", so "\r\n" endings
     * become "\n" and a final line break is dropped; for example "a\r\nb\n" gives "a\nb". On an
     * IOException, such as a missing file or an unknown encoding name, the text read so far is
     * returned, which may be empty.
     */
    public static String readFileWithEncoding(File fl, String encoding) {
        StringBuilder sb = new StringBuilder();
        InputStream fis = null;
        try {
            fis = new FileInputStream(fl);
            InputStreamReader isr = new InputStreamReader(fis, encoding);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(line);
            }

            br.close();
            isr.close();

        } catch (IOException e) {

        } finally {
            // Closing the underlying stream here also covers the case where reading threw before
            // br.close ran.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Saves given data into a file
     *
     * @param errorString If not null, will contain exception's localized message if any.
     * @return true if save succeeds, false otherwise.
     */
    public static boolean saveToFile(File fl, String data, StringBuilder errorString) {
        boolean ok = false;
        FileOutputStream fos = null;
        try {
            // Append is false, so an existing file is truncated and ends up holding only data;
            // OutputStreamWriter without a charset writes in the platform default charset.
            fos = new FileOutputStream(fl, false/*append*/);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osw);

            bw.write(data);
            bw.flush();
            bw.close();
            osw.close();
            // ok is set before the media scan, so the result reflects only the write itself.
            ok = true;

            // Let the media scanner pick up the new file
            MediaScannerConnection.scanFile(App.getContext(), new String[]{fl.getAbsolutePath()},
                    null, null);
        } catch (IOException e) {
            // The message is appended, so a reused builder keeps any text it already held.
            if (errorString != null)
                errorString.append(e.getLocalizedMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return ok;
    }

    /**
     * Creates a unique file with given prefix.
     *
     * @param prefix File name prefix to be used for all files
     * @return Uri pointing to a new file
     */
    public static Uri generateFileUri(String prefix) {
        String fileName;
        File newFile;
        // Counting starts at 1, so prefix "img_" tries "img_1", then "img_2", and so on until a
        // name is free; nothing is created on disk here, and the caller makes the file.
        int i = 1;
        while (true) {
            File rootDirectory = FileUtils.getExternalDocumentDirectory();
            fileName = String.format("%s%d", prefix, i++);
            newFile = new File(rootDirectory, fileName);
            if (!newFile.exists())
                break;
        }
        return Uri.fromFile(newFile);
    }

    /**
     * Does nothing for a null or empty path or when shared storage is not mounted; the result of
     * delete is not reported.
     */
    public static void deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;

        if (FileUtils.isExternalStorageWriteable()) {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * The path must not be null, since new File(null) throws NullPointerException.
     */
    public static boolean fileExists (String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Saves given Base64 image to file.
     *
     * @return Full path of new file or null in case of error
     */
    public static String imageFileFromBase64(String fileNamePrefix, String base64Data) {
        Bitmap bitmap;

        // A free name is picked in the "zaldatro" folder first, so an existing file of that name
        // is not overwritten; if decoding fails below, no file is created.
        Uri destination = FileUtils.generateFileUri(fileNamePrefix);
        String imageFileName = destination.getPath();

        FileOutputStream out = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which the
            // catch turns into a null result.
            byte[] imgByteArray = Base64.decode(base64Data, 0);
            bitmap = BitmapFactory.decodeByteArray(imgByteArray, 0, imgByteArray.length, options);
            // decodeByteArray gives null when the bytes are not a decodable image, for example
            // valid Base64 of plain text.
            if (bitmap == null)
                return null;

            out = new FileOutputStream(imageFileName);

            // Whatever the source format, PNG or GIF included, the image is re-encoded as JPEG at
            // top quality, and the name from generateFileUri carries no extension.
            int imageQuality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out);

        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    // Flush and close run on every path that got as far as opening the stream.
                    out.flush();
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return imageFileName;
    }

    private static final String CRASH_LOG = "crash.log";

    /**
     * The crash log sits in the app-specific external Documents directory, not in the "zaldatro"
     * folder.
     */
    public static File getCrashLog() {
        // getExternalFilesDir can give null when that storage is unavailable; new File then treats
        // "crash.log" as a relative name.
        File root = App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        return new File(root, CRASH_LOG);
    }

    public static boolean hasCrashLog() {
        return getCrashLog().exists();
    }

    public static void deleteCrashLog() {
        getCrashLog().delete();
    }

    /**
     * Sends the crash log as an ACTION_SEND attachment with the file name as subject, then
     * schedules its deletion. The log must lie under a path the ".provider" FileProvider is
     * configured for, or getUriForFile throws IllegalArgumentException.
     */
    public static void shareCrashLog(Context context) {
        Toast.makeText(context, "Please share your crash log", Toast.LENGTH_LONG).show();

        File attachment = getCrashLog();

        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", attachment);

        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        email.setType("vnd.android.cursor.dir/email");

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, CRASH_LOG);
        email.putExtra(Intent.EXTRA_STREAM, uri);

        // setFlags replaces all flags; the read grant lets the receiving app open the content URI
        // without file access of its own.
        email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity returns at once, so the delay below is timed from here and the log is
        // removed whether or not it was sent; the no-argument Handler binds to the calling
        // thread's Looper, so this must run on a thread that has one, such as the main thread.
        context.startActivity(email);

        // Delete crash log after 1 minute
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                deleteCrashLog();
            }
        }, 60000);
    }

    /**
     * Overwrites the crash log with the current time, the thread name, the exception message and
     * its stack trace, each block followed by a blank line, so only the latest crash is kept. The
     * (Thread, Throwable) parameters match the shape of an uncaught exception handler, and every
     * IOException is dropped so nothing is thrown while reporting.
     */
    public static void saveExceptionToFile(Thread thread, Throwable exception) {
        File file = getCrashLog();
        FileOutputStream output = null;
        try {
            // createNewFile does nothing when the file exists; the FileOutputStream below creates
            // or truncates it either way.
            file.createNewFile();

            output = new FileOutputStream(file);

            String date = Dates.toDateTimeString(System.currentTimeMillis());

            // getBytes uses the platform default charset for all text written here.
            output.write((date + "\n\n").getBytes());

            // Print the thread that threw the exception
            if (!TextUtils.isEmpty(thread.getName()))
                output.write((("Thread:" + thread.getName() + "\n\n").getBytes()));

            // Print the exception message and stack trace
            String localizedMessage = exception.getLocalizedMessage();
            if (localizedMessage != null)
                output.write((localizedMessage + "\n\n").getBytes());

            String stackTraceString = Log.getStackTraceString(exception);
            if (stackTraceString.length() > 0)
                output.write(stackTraceString.getBytes());

            output.flush();
            // Closing again in finally is harmless, since closing a closed FileOutputStream does
            // nothing.
            output.close();

        } catch (IOException ignored) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Read characters from stream using the default charset.
     *
     * @param bufferSize Initial buffer size (characters) that is reallocated if needed.
     * @return String containing the characters
     */
    public static String readStreamToString(InputStream is, int bufferSize) {
        try {
            // bufferSize sets both the builder's starting capacity and the size of each read
            // chunk; read gives -1 at end of stream, which ends the loop. The stream is closed
            // only when reading succeeds, and on IOException any text already read is discarded
            // for an empty string.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder stringBuilder = new StringBuilder(bufferSize);

            char[] buffer = new char[bufferSize];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                stringBuilder.append(buffer, 0, read);
            }

            is.close();
            return stringBuilder.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Read asset to String
     */
    public static String readAssetToString(Context context, String assetPath) {
        // Lines are appended with no separator, so an asset holding "a\nb" reads as "ab"; on
        // IOException, such as a missing asset, whatever was read so far is returned.
        StringBuilder sb = new StringBuilder(2048);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath), StandardCharsets.UTF_8));
            String st;
            while ((st = br.readLine()) != null) {
                sb.append(st);
            }
        } catch (IOException e) {
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * Replaces characters illegal in file names (like :) by underscore _
     */
    public static String sanitize(String value) {
        // Regex character class of / : * ? " < > |; each match becomes "_", so "12:30/a" gives
        // "12_30_a". A null value throws NullPointerException.
        String set = "[/:*?\"<>|]";
        return value.replaceAll(set, "_");
    }

    /**
     * Returns filename component of a path
     */
    public static String getFileName(Uri uri) {

        String result = null;
        // The URI must have a scheme, since getScheme().equals is called on it directly.
        if (uri.getScheme().equals("content")) {
            // try-with-resources skips closing a null resource, so a null cursor is handled by the
            // check below.
            try (Cursor cursor = App.getContext().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameColIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayNameColIndex >= 0) {
                        result = cursor.getString(displayNameColIndex);
                    }
                }
            }
        }

        // Fallback for file URIs and for content URIs without a display name: the text after the
        // last '/', so "/a/b/c.jpg" gives "c.jpg", and a path with no '/' is returned whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Strips file name off extension
     */
    public static String stripExtension(String fileName) {

        // The regex removes the last dot and everything after it, so "photo.tar.gz" gives
        // "photo.tar", "name" stays as it is, and ".hidden" becomes an empty string.
        if (fileName != null)
            return fileName.replaceAll("\\.[^.]*$", "");
        else
            return null;
    }

    /**
     * The extension is the text after the last dot, compared without case, so "IMG.JPG" matches
     * "jpg"; "file." has an empty extension and "file" has none, and both give false. fileName
     * must not be null.
     */
    private static boolean _hasExtension(String fileName, String[] extensionList) {
        int idx = fileName.lastIndexOf('.');
        if (idx != -1) {
            String ext = fileName.substring(idx + 1);
            for (String validExt : extensionList) {
                if (ext.equalsIgnoreCase(validExt))
                    return true;
            }
        }
        return false;
    }

    public static boolean isImagePath(String filePath) {
        return _hasExtension(filePath, new String[]{ "jpg", "jpeg", "png", "gif", "heic" } );
    }

    public static boolean isAudioPath(String filePath) {
        return _hasExtension(filePath, new String[]{ "m4a" } );
    }

    /**
     * Writes data to the app-specific Downloads directory under the display name, then sends it
     * with ACTION_SEND and a MIME type looked up from the extension. The name needs a dot after
     * its first character: "report.pdf" gives idx 6 and extension "pdf", while ".pdf" (idx 0) or
     * "report" (idx -1) go straight to Utils.wtf.
     */
    public static void shareFile(String displayFileName, byte[] data, Activity activity) {
        int idx = displayFileName.lastIndexOf(".");
        if (idx > 0) {
            try {
                String path = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + displayFileName;
                String ext = displayFileName.substring(idx + 1);

                File outputFile = new File(path);
                // FileOutputStream below would truncate an existing copy anyway; deleting first
                // adds the debug log line.
                if (outputFile.delete())
                    Log.d("shareFile", "Deleted: " + path);

                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }

                Log.d("shareFile", "Created: " + path);

                Uri uri = FileProvider.getUriForFile(App.getContext(),
                        App.getContext().getApplicationContext().getPackageName() + ".provider", outputFile);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // getMimeTypeFromExtension gives null for an unknown extension, which leaves the
                // intent with no type.
                sendIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(sendIntent);

            } catch (Throwable error) {
                // Any Throwable, including getUriForFile rejecting a path the provider does not
                // cover, is logged and passed on to Utils.wtf.
                Log.e("shareFile", error.getLocalizedMessage());
                Utils.wtf();
            }
        } else {
            Utils.wtf();
        }
    }


    private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator");
}
