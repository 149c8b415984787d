/*
 * Lets the user attach a camera photo, a gallery image, a document or an audio clip to a message,
 * or previews an attachment that is already stored, and then returns RESULT_OK or RESULT_CANCELED
 * to the caller. The attachment is passed through the shared mApp message file name and message
 * data rather than through the result intent. The sources write those two values, _send checks
 * that data exists, and _cancel clears both. onCreate registers the photo picker and then calls
 * _addAttachment, which either shows the stored attachment or opens a source dialog. Each choice
 * comes back through the picker callback, onActivityResult or onRequestPermissionsResult. Images
 * are kept as bitmap bytes with a null file name, while documents and audio keep their name beside
 * their raw bytes.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;

import org.zaldatro.trackccforandroid.FileUtils;
import org.zaldatro.trackccforandroid.PhotoHelper;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.widgets.TouchImageView;

public class MessageAttachmentActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult compares against to tell a returning document pick from
     * a returning audio recording.
     */
    public static final int CHOOSE_DOCUMENT = 7436;
    public static final int AUDIO_CLIP = 6876;

    /**
     * Text size given to MessageFile.drawableWithFileName when a non-image attachment is shown as
     * a drawable built from its name.
     */
    public static final int TEXT_SIZE = 48;
    private PhotoHelper mPhotoHelper;
    ActivityResultLauncher<PickVisualMediaRequest> mPhotoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When shouldCreate returns false, no layout, listeners or photo picker are set up.
        if (!shouldCreate()) return;

        setContentView(R.layout.activity_photo);
        mPhotoHelper = new PhotoHelper(this);
        mNavBar.setDefaultImages();
        mNavBar.setLeftButtonText("");
        mNavBar.setTitle(getString(R.string.send_attachment));

        mNavBar.createLeftCancelButton();
        mNavBar.createRightButton(getString(R.string.send));
        setRightButtonOnClickListener(view -> {
            _send();
            return false;
        });
        setLeftButtonOnClickListener(view -> {
            _cancel(false);
            return false;
        });

        // Registered in onCreate because an activity result launcher must exist before the
        // activity starts. A canceled pick delivers a null uri, which makes getBitmap throw. The
        // assertion checks that this was the cause. The bitmap then stays null, nothing is stored
        // and this screen stays open. A picked image that cannot be read (getBitmap throws, or
        // returns null before Android 10) shows a message and cancels the attachment.
        mPhotoPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), (Uri uri) -> {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch (Exception e) {
                // user canceled
                Utils.assertTrue(uri == null);
            }
            if (bitmap != null) {
                // The picked image goes through Utils.scaleBitmap with 480 before it is shown and
                // stored.
                _setBitmap(Utils.scaleBitmap(bitmap, 480));
            } else if (uri != null) {
                Toast.makeText(this, R.string.file_not_accessible, Toast.LENGTH_LONG).show();
                _cancel(false);
            }
        });
        _addAttachment();
    }


    /**
     * The result intent carries only an action, and the caller reads the attachment from mApp.
     * Without stored data, this falls back to a cancel so the caller never gets RESULT_OK for an
     * empty attachment.
     */
    private void _send() {
        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
        if (mApp.getMessageData() != null) {
            setResult(RESULT_OK, intent);
            stopActivity();
        } else {
            _cancel(false);
        }
    }


    /**
     * Both shared values are cleared so the caller cannot pick up a half-set attachment.
     * permissionDenied only adds the toast.
     */
    private void _cancel(boolean permissionDenied) {
        if (permissionDenied) {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
        mApp.setMessageFileName(null);
        mApp.setMessageData(null);
        setResult(RESULT_CANCELED, new Intent("android.intent.action.ATTACH_DATA"));
        stopActivity();
    }


    /**
     * A file name that is already set means an attachment was stored before this screen opened, so
     * it is previewed instead of asking for a source. Image names have their bytes decoded for
     * display. Other names are drawn as a file label.
     */
    private void _addAttachment() {
        if (mApp.getMessageFileName() != null) {
            if (FileUtils.isImagePath(mApp.getMessageFileName())) {
                byte[] data = mApp.getMessageData();
                if (data != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Utils.assertTrue(bitmap != null);
                    _showBitmap(bitmap);
                } else Utils.wtf();
                // Clearing the name leaves an image stored the same way _setBitmap stores one:
                // bytes with a null name.
                mApp.setMessageFileName(null);
            } else {
                _showFile();
            }
        } else {
            // The icon order must match the entries of R.array.attachment_sources, because one
            // index selects both. For example, index 1 is the photo icon and launches the gallery
            // picker.
            int [] icons = new int [] {R.drawable.icon_pop_36x36_camera, R.drawable.icon_pop_36x36_photo, R.drawable.icon_pop_36x36_doc, R.drawable.icon_pop_36x36_audio};
            showOptionDialog(getString(R.string.select_attachment), icons, R.array.attachment_sources, new OptionCancelListener() {
                @Override
                public void onOptionSelected(int which) {
                    switch (which) {
                        case 0 -> mPhotoHelper.useCamera();
                        case 1 -> mPhotoPicker.launch(
                            new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                        case 2 -> _chooseFile();
                        case 3 -> startActivityForResult(AudioClipActivity.class, AUDIO_CLIP, null, false);
                        default -> Utils.wtf();
                    }
                }
                @Override
                public void onOptionCanceled() {
                    _cancel(false);
                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from an interrupted request, counts as a refusal, as does more
        // than one result.
        boolean granted = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
        // Only REQUEST_CAMERA is handled. Granting it opens the camera; refusing cancels with a
        // toast.
        case PhotoHelper.REQUEST_CAMERA:
            if (granted) {
                mPhotoHelper.openCamera();
            } else {
                _cancel(true);
            }
            break;
        }
    }


    private void _chooseFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, CHOOSE_DOCUMENT);
    }


    /**
     * Non-image files have no bitmap preview, so a drawable of the file name is shown at TEXT_SIZE
     * and the zoom is reset to 1.
     */
    private void _showFile() {
        Utils.assertTrue(mApp.getMessageFileName() != null);
        TouchImageView mImageView = findViewById(R.id.image);
        Drawable drawable = MessageFile.drawableWithFileName(mApp.getMessageFileName(), TEXT_SIZE, false);
        mImageView.setImageDrawable(drawable);
        mImageView.setZoom((float) 1);
    }


    private void _showBitmap(Bitmap bitmap) {
        TouchImageView mImageView = findViewById(R.id.image);
        mImageView.setImageBitmap(bitmap);
        mImageView.setZoom((float) 1);
    }


    /**
     * A null bitmap, for example when the camera helper returns none, cancels the whole attachment
     * instead of leaving this screen empty.
     */
    private void _setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            _showBitmap(bitmap);
            mApp.setMessageFileName(null);
            mApp.setMessageData(PhotoHelper.getBytes(bitmap));
        } else {
            _cancel(false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including backing out of the camera, document or audio
        // screen, cancels the attachment and closes this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == PhotoHelper.OPEN_CAMERA) {
                _setBitmap(mPhotoHelper.onCameraPhoto());
            } else if (requestCode == CHOOSE_DOCUMENT || requestCode == AUDIO_CLIP) {
                // An OK result with no intent changes nothing, and the screen stays open.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            String fileName = FileUtils.getFileName(uri);
                            if (fileName != null) {
                                mApp.setMessageFileName(fileName);
                                byte[] bytes = Utils.readUri(uri, this);
                                mApp.setMessageData(bytes);
                                // An audio clip is sent at once with no preview. Other files are
                                // shown and wait for the Send button.
                                if (FileUtils.isAudioPath(fileName)) {
                                    _send();
                                } else {
                                    _showFile();
                                }
                            } else {
                                // A null file name is turned into an IOException so it takes the
                                // same toast-and-cancel path as a read failure.
                                throw new IOException(getString(R.string.file_not_accessible));
                            }
                        } catch (IOException e) {
                            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            mApp.setMessageFileName(null);
                            mApp.setMessageData(null);
                            _cancel(false);
                        }
                    } else {
                        _cancel(false);
                    }
                }
            }
        } else {
            _cancel(false);
        }
    }
}
