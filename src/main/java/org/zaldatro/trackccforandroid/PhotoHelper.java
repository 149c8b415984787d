/*
 * Gets images into bitmaps for the activity it is bound to, from the camera or a content Uri, and
 * prepares them for display or upload. Taking a photo runs in steps: useCamera checks the camera
 * permission, and openCamera sends the capture intent with an output file from the activity. When
 * the result returns, onCameraPhoto decodes that file at a screen-scaled size, turns it upright
 * from its EXIF orientation and deletes it. showPopup shows a bitmap in a zoomable full-screen
 * dialog, and getBytes compresses one to JPEG for sending.
 */
package org.zaldatro.trackccforandroid;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.widgets.TouchImageView;

public class PhotoHelper {
    /**
     * Request codes for activity results and permission requests; each is distinct, so the
     * activity can tell which flow a callback belongs to.
     */
    public static final int OPEN_CAMERA = 47618;
    public static final int CHOOSE_PHOTO = 47617;
    public static final int REQUEST_CAMERA = 3;
    public static final int REQUEST_READ_MEDIA_IMAGES = 4;
    private final BaseActivity mActivity;
    /**
     * Holds a bitmap for the caller between steps; nothing in this class reads or writes it apart
     * from its accessors.
     */
    private Bitmap mBitmap;

    public PhotoHelper(BaseActivity activity) {
        this.mActivity = activity;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public void useCamera() {
        // When the permission is denied only the request is made; openCamera is not called here,
        // so the photo is taken only if something calls it after the grant.
        if (ContextCompat.checkSelfPermission(mActivity, (android.Manifest.permission.CAMERA)) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            openCamera();
        }
    }

    public void openCamera() {
        try {
            File imageFile = mActivity.createImageFile();

            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws and the failure is only logged.
            Uri photoURI = FileProvider.getUriForFile(App.getContext(),
                                                      App.getContext().getApplicationContext().getPackageName() + ".provider", imageFile);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full image to this file instead of returning
            // a thumbnail, and onCameraPhoto reads it back through getCurrentPhotoPath.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            mActivity.startActivityForResult(takePictureIntent, OPEN_CAMERA);
        } catch (Exception e) {
            Log.e("openCamera", e.getLocalizedMessage(), e);
        }
    }

    // from camera
    public Bitmap onCameraPhoto() {
        try {
            String currentPhotoPath = mActivity.getCurrentPhotoPath();
            Bitmap bitmap = null;
            float width = 480.0f;
            float height = 480.0f;
            float density = mActivity.getResources().getDisplayMetrics().density;
            // The target size scales 480 by the display density; at density 2.625 this requests
            // 1260 by 1260 pixels.
            int reqWidth = (int) (width * density);
            int reqHeight = (int) (height * density);
            bitmap = Utils.decodeSampledBitmapFromFile(currentPhotoPath, reqWidth, reqHeight);
            if (currentPhotoPath != null) {
                // rotate according to the EXIF orientation, then delete the temporary file
                ExifInterface exif = new ExifInterface(currentPhotoPath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                bitmap = rotateBitmapToOrientation(bitmap, orientation);
                // The file is kept when decoding produced no bitmap or external storage isn't
                // writable.
                if ((bitmap != null) && FileUtils.isExternalStorageWriteable()) {
                    FileUtils.deleteFile(currentPhotoPath);
                }
            }
            return bitmap;
        } catch (Exception e) {
            // Any failure, including reading the EXIF data, is shown as a toast and gives null.
            Toast.makeText(mActivity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Returns null for a null Uri or when decoding fails; below Android P it uses
     * MediaStore.Images.Media.getBitmap, from P on ImageDecoder.
     */
    public static Bitmap bitmapFromUri(Uri selectedImageUri) {

        Bitmap bitmap = null;

        if ((selectedImageUri != null)) {
            ContentResolver resolver = App.getContext().getContentResolver();

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    bitmap = MediaStore.Images.Media.getBitmap(resolver, selectedImageUri);
                } else {
                    ImageDecoder.Source source = ImageDecoder.createSource(resolver, selectedImageUri);
                    bitmap = ImageDecoder.decodeBitmap(source);
                }
            } catch (Exception e) {
                Utils.wtf();
            }
        }
        return bitmap;
    }

    // rotates the bitmap according to the EXIF orientation
    public static Bitmap rotateBitmapToOrientation(Bitmap bitmap, int orientation) {
        float degrees = 0.0f;
        // Only the three pure rotations are handled; flipped, transposed, normal or undefined
        // orientations leave the bitmap as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90.0f;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180.0f;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270.0f;
                break;
        }
        if (degrees != 0.0f) {
            bitmap = Utils.rotateBitmap(bitmap, degrees);
        }
        return bitmap;
    }

    public void showPopup(Bitmap bitmap) {
        Dialog builder = new Dialog(mActivity);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (builder.getWindow() != null) {
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Starts at zoom 1 and fills the whole dialog, whose background was made transparent
        // above.
        TouchImageView imageView = new TouchImageView(mActivity);
        imageView.setImageBitmap(bitmap);
        imageView.setZoom(1.0f);
        builder.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                          ViewGroup.LayoutParams.MATCH_PARENT));
        builder.show();
    }

    // encodes as jpg, lowering the quality until the data is small enough
    public static byte[] getBytes(Bitmap myBitmap) {
        // shrink to at most 1024 pixels per side
        if ((myBitmap.getWidth() > App.WEB_IMAGE_MAX_SIZE) || (myBitmap.getHeight() > App.WEB_IMAGE_MAX_SIZE)) {
            myBitmap = Utils.resizeToFit(myBitmap, App.WEB_IMAGE_MAX_SIZE);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int quality = 100;
        // Tries quality 100, 80, 60, 40, 20 and 0, stopping at the first result under 2,000,000
        // bytes; if even quality 0 is larger, that last encoding is returned.
        while (quality >= 0) {
            // reset the buffer to make sure it doesn't keep growing and increase memory usage
            stream.reset();
            myBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            if (stream.size() < 2000000) {
                break;
            }
            quality -= 20;
        }
        return stream.toByteArray();
    }
}
