/*
 * Handles ACTION_SEND shares from other apps and never shows a screen of its own. It stores the
 * shared stream or text in the app's message file name and data, opens a message screen for the
 * default receiver role and always finishes itself. Shared images are decoded, rotated according
 * to their EXIF orientation and re-encoded, so the stored bytes are upright. Other files are read
 * as raw bytes, and shared text is stored in the file-name slot with no data.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.FileUtils;
import org.zaldatro.trackccforandroid.PhotoHelper;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.User;

public class MessageFileReceiverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app =  App.getInstance();
        Intent intent = getIntent();
        String action = intent.getAction();
        // Earlier attachment state is cleared first, so a failed share leaves nothing behind from
        // before.
        app.setMessageFileName(null);
        app.setMessageData(null);

        // The action is compared ignoring case. Any other action skips straight to finish.
        if (action != null && action.equalsIgnoreCase(Intent.ACTION_SEND)) {
            Uri uri =  (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (uri != null) {
                Log.d("MessageFileReceiver", uri.getPath());
                try {
                    String fileName = FileUtils.getFileName(uri);
                    if (fileName != null) {
                        app.setMessageFileName(fileName);
                        byte[] bytes;
                        if (FileUtils.isImagePath(fileName)) {
                            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
                            FileInputStream data = null;
                            // The EXIF tag is read in a first pass, and ORIENTATION_UNDEFINED is
                            // used when the tag is missing.
                            int orientation;
                            try {
                                data = Utils.getStream(fd, Integer.MAX_VALUE);
                                ExifInterface exif = new ExifInterface(data);
                                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            } finally {
                                if (data != null) data.close();
                                if (fd != null) fd.close();
                            }
                            // The descriptor is opened a second time because the first stream was
                            // consumed by ExifInterface and closed. Decoding needs a fresh stream
                            // that starts at the beginning.
                            fd = getContentResolver().openFileDescriptor(uri, "r");
                            data = null;
                            try {
                                data = Utils.getStream(fd, Integer.MAX_VALUE);
                                Bitmap bitmap = BitmapFactory.decodeStream(data);
                                if (bitmap != null) {
                                    bitmap = PhotoHelper.rotateBitmapToOrientation(bitmap, orientation);
                                    bytes = PhotoHelper.getBytes(bitmap);
                                } else {
                                    // An image that cannot be decoded is reported like an
                                    // unreadable file.
                                    throw new IOException(getString(R.string.file_not_accessible));
                                }
                            } finally {
                                if (data != null) data.close();
                                if (fd != null) fd.close();
                            }
                        } else {
                            bytes = Utils.readUri(uri, this);
                        }
                        app.setMessageData(bytes);
                    } else {
                        throw new IOException(getString(R.string.file_not_accessible));
                    }
                } catch (IOException e) {
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // Data is still null here, because setMessageData only runs after every read
                    // has succeeded. Clearing the name is therefore enough to leave no attachment.
                    app.setMessageFileName(null);
                }
            } else if (text != null) {
                app.setMessageFileName(text);
            } else {
                Utils.wtf();
            }
            // A message screen is opened only when something was stored and a default receiver
            // role exists.
            if (app.getMessageFileName() != null) {
                User.Role defaultReceiverRole = Message.defaultReceiverRole();
                if (defaultReceiverRole != null) {
                    // The target depends on the app's state. It is the open MessageActivity if
                    // that was the last activity, MainActivity if the main screen has not been
                    // created yet, and the recipients screen otherwise. The role is passed as an
                    // integer extra.
                    Class<?> classType = MessageRecipientsActivity.class;
                    if (app.getLastActivity() instanceof MessageActivity) {
                        classType = MessageActivity.class;
                    } else if (!app.isMainActivityCreated()) {
                        classType = MainActivity.class;
                    }
                    Intent messageIntent = new Intent(this, classType);
                    messageIntent.putExtra("ReceiverRole", defaultReceiverRole.toInteger());
                    startActivity(messageIntent);
                }
            }
        }
        // The activity finishes in every case, including errors and unhandled actions.
        finish();
    }
}
