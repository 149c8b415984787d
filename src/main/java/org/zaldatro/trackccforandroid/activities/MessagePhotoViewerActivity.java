/*
 * Shows the photo stored in the app's message data full screen, with zoom and a Share button.
 * Leaving the screen clears that data.
 */
package org.zaldatro.trackccforandroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;
import org.zaldatro.trackccforandroid.widgets.TouchImageView;

public class MessagePhotoViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        byte[] data = mApp.getMessageData();

        // With no stored data, or when shouldCreate returns false, nothing is set up.
        if (shouldCreate() && data != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Bytes that cannot be decoded end setup before any layout is set.
            if (bitmap == null) return;

            setContentView(R.layout.activity_photo);
            mNavBar.setDefaultImages();
            mNavBar.setLeftButtonText("");
            mNavBar.setTitle(getString(R.string.message_photo_title));
            setLeftButtonOnClickListener(view -> {
                stopActivity();
                // The stored photo is cleared after the screen is stopped, so a later viewer does
                // not show it again.
                mApp.setMessageData(null);
                return false;
            });

            mToolBar.addButton(ToolbarButton.Name.Share, view -> shareBitmap(bitmap));

            TouchImageView imageView = findViewById(R.id.image);
            imageView.setImageBitmap(bitmap);
            imageView.setZoom((float) 1);
        }
    }
}
