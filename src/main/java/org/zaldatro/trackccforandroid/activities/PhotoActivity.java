/*
 * Shows an object's photo in a zoomable view and, when the caller allows it, lets the user delete
 * it, rotate it by 90 degrees, or replace it from the camera or the system photo picker. The image
 * object is the app's current image object. For a User it is paired with the teacher or contact of
 * the current role, and every change is mirrored onto that second object. If the shown photo is
 * not yet Large, a download is requested and onPhotoDownload redraws it. Leaving through _exit
 * returns RESULT_OK with a "modified" extra.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import org.zaldatro.trackccforandroid.PhotoHelper;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;
import org.zaldatro.trackccforandroid.widgets.TouchImageView;

public class PhotoActivity extends BaseActivity {

    private TouchImageView mImageView;
    private PhotoObject mImageObject;
    private Photo mPhoto;
    /**
     * Second object that receives the same photo changes: the teacher for the Teacher role, the
     * contact for any other non-Guest role, and null otherwise.
     */
    private PhotoObject mOtherImageObject = null;
    private String mTitle = null;
    /**
     * The "edit" extra adds the edit button. "forceEdit" opens the options dialog at once even
     * when a photo exists, and cancelling that dialog closes the activity.
     */
    private boolean mIsEditable = false;
    private boolean mForceEdit = false;
    private boolean mModified;
    private PhotoHelper mPhotoHelper;
    ActivityResultLauncher<PickVisualMediaRequest> mPhotoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_photo);
        mPhotoHelper = new PhotoHelper(this);

        if (getIntent().getExtras() != null) {
            mTitle = getIntent().getExtras().getString("title");
            if (getIntent().getExtras().getBoolean("edit", false))
                mIsEditable = true;
            if (getIntent().getExtras().getBoolean("forceEdit", false))
                mForceEdit = true;
        }

        mImageObject = mApp.getCurrentImageObject();
        if (mImageObject instanceof User) {
            User u = (User) mImageObject;
            if (u.getCurrentRole() == User.Role.Teacher)
                mOtherImageObject = u.getTeacher();
            else if (u.getCurrentRole() != User.Role.Guest)
                mOtherImageObject = u.getContact();
        }
        mPhoto = mImageObject.getPhoto();

        mNavBar.setDefaultImages();
        mNavBar.setLeftButtonText("");
        mNavBar.setTitle(mTitle == null ? mImageObject.getName() : mTitle);
        setLeftButtonOnClickListener(view -> { _exit(); return false; } );

        if (mIsEditable) {
            mToolBar.addButton(ToolbarButton.Name.EditPhoto, view -> {
                _showDialog();
            });
        }

        mToolBar.addButton(ToolbarButton.Name.Share, view -> {
            if (mPhoto != null)
                shareBitmap(mPhoto.getBitmap());
        });

        mImageView = findViewById(R.id.image);
        PhotoObject po = _setImage();
        // The Large download is requested only when _setImage displayed an image, since it returns
        // null after opening the dialog instead.
        if (po != null && mPhoto.getImageSize() != Photo.ImageSize.Large) {
            getWeb().getImage(po, Photo.ImageSize.Large);
        }
        // Registered during onCreate, as the activity result API requires registration before the
        // activity starts, so the launcher exists before the dialog can use it.
        mPhotoPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    } catch (Exception e) {
                        Utils.assertTrue(uri == null);      // only problem if cancelled
                    }
                    if (bitmap != null) {
                        bitmap = Utils.scaleBitmap(bitmap, 480);
                        _setBitmap(bitmap);
                        _exit();
                    }
                }
        );
    }

    /**
     * Ends with RESULT_OK on every path, telling the caller through "modified" whether the photo
     * changed.
     */
    void _exit() {
        Intent data = new Intent(Intent.ACTION_EDIT);
        data.putExtra("modified", mModified);
        setResult(RESULT_OK, data);
        stopActivity();
    }


    /**
     * Because && binds tighter than ||, the image is shown when the activity is not editable, or
     * when a photo exists and editing is not forced. For example, editable with forceEdit set
     * opens the dialog even when a photo exists. Returns the displayed object, or null after
     * opening the dialog.
     */
    private PhotoObject _setImage() {
        PhotoObject po = mImageObject;

        if (mPhoto != null && !mForceEdit || !mIsEditable) {
            if (mImageView != null && po != null && po.getPhoto() != null) {
                mImageView.setImageBitmap(po.getPhoto().getBitmap());
                mImageView.setZoom(1);
            } else {
                Utils.wtf();
            }
        } else {
            _showDialog();
            po = null;
        }
        return po;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Granted only if exactly one result came back and it was granted. REQUEST_CAMERA leads to
        // opening the camera.
        boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PhotoHelper.REQUEST_CAMERA) {
            if (granted)
                mPhotoHelper.openCamera();
        }
    }

    private void _showDialog() {
        // The option list offered depends on whether the object currently has an image.
        showOptionDialog(getString(R.string.use_photo_from),
                (mImageObject.hasImage() ? R.array.image_sources_delete : R.array.image_sources),
                new OptionCancelListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        // With an image, options 0 and 1 delete or rotate the photo and return.
                        // Without one, the index is shifted by 2 so both lists map onto the same
                        // camera and picker branches; for example, the second entry of the short
                        // list becomes 3 and opens the picker.
                        if (mImageObject.hasImage()) {
                            if (option == 0 || option == 1) {
                                if (option == 0) {
                                    // Deletes the photo from both objects and puts the default
                                    // image back in the view.
                                    mImageObject.deletePhoto();
                                    if (mOtherImageObject != null)
                                        mOtherImageObject.deletePhoto();
                                    mPhoto = null;
                                    mImageObject.setDefaultImage(mImageView);
                                } else {
                                    Photo photo = mImageObject.getPhoto();
                                    if (photo != null) {
                                        Bitmap bm = photo.getBitmap();
                                        if (bm == null) {
                                            Utils.wtf();
                                            return;
                                        }
                                        // An OutOfMemoryError during rotation is caught and
                                        // reported with an alert, and mModified is still set
                                        // afterwards.
                                        try {
                                            Bitmap rotated = Utils.rotateBitmap(bm, 90);
                                            _setBitmap(rotated);
                                        } catch (OutOfMemoryError e) {
                                            showAlert(getString(R.string.oom));
                                        }
                                    }
                                }
                                mModified = true;
                                return;
                            }
                        } else {
                            option += 2;
                        }
                        if (option == 2) {
                            mPhotoHelper.useCamera();
                        } else {
                            mPhotoPicker.launch(new PickVisualMediaRequest.Builder()
                                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                    .build());
                        }
                    }

                    @Override
                    public void onOptionCanceled() {
                        // In forced edit, cancelling the dialog ends the activity with
                        // RESULT_CANCELED; otherwise the activity stays open on the current image.
                        if (mForceEdit) {
                            Intent data = new Intent(Intent.ACTION_EDIT);
                            setResult(RESULT_CANCELED, data);
                            stopActivity();
                        }
                    }
                });
    }

    /**
     * Stores the bitmap in the object's photo, created if missing, with a fresh update time. It
     * then marks both objects as having that same Photo instance and refreshes the view. The
     * image-updated time is set on either object only when the primary object allows modification.
     */
    private void _setBitmap(Bitmap bitmap) {
        Photo photo = mImageObject.ensurePhoto();
        photo.setUpdated(System.currentTimeMillis());
        photo.save();
        photo.setBitmap(bitmap);
        mImageObject.setHasImage(true);
        mImageObject.setPhoto(photo);
        if (mImageObject.allowModify())
            mImageObject.setImageUpdated(photo.getUpdated());
        if (mOtherImageObject != null) {
            mOtherImageObject.setHasImage(true);
            mOtherImageObject.setPhoto(photo);
            if (mImageObject.allowModify())
                mOtherImageObject.setImageUpdated(photo.getUpdated());
        }
        mImageView.setImageBitmap(bitmap);
        mModified = true;
    }

    protected void onPhotoDownload(Intent intent) {
        // Called after a downloaded image arrives, so the same visibility rules in _setImage
        // decide whether it is shown.
        _setImage();          // shows the downloaded image
    }

    /**
     * Handles the camera result only. Cancellations return early, and a camera result exits even
     * when no bitmap came back.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Photo", String.format("onActivityResult %d", resultCode));

        if (resultCode == RESULT_CANCELED)      // don't handle here. let registerForActivityResult() handle this
            return;

        if (requestCode == PhotoHelper.OPEN_CAMERA) {
            Bitmap bitmap = mPhotoHelper.onCameraPhoto();
            if (bitmap != null)
                _setBitmap(bitmap);
            _exit();
        }
    }
}
