/*
 * initUser links the signed-in user to a Self record, loading it by the stored id or, when the id
 * is 0, creating one from the user's name. If a stored id loads nothing, it clears the link, logs
 * out, closes the screen and returns false; otherwise it returns true.
 */
package org.zaldatro.trackccforandroid.activities;

import android.util.Log;

import org.zaldatro.trackccforandroid.objects.Self;

public class StudentActivity extends UserActivity {

    @Override
    public boolean initUser() {
        if (mUser.getSelfId() != 0) {
            Self self = Self.loadSelf(mUser.getSelfId());
            if (self == null) {
                Log.d("StudentActivity", String.format("Student %d not found", mUser.getSelfId()));
                mUser.setSelf(null);
                mUser.save();
                // Log out and close this screen.
                mApp.logout();
                stopActivity();
                return false;
            }
            mUser.setSelf(self);
        }
        else {
            // No self yet: create one from the user's name
            Self self = new Self(mUser.getFirstName(), mUser.getLastName());
            self.save();
            mUser.setSelf(self);
            // The user's updated value is copied from the new self before the user is saved.
            mUser.setUpdated(self.getUpdated());
            mUser.save();
        }
        return true;
    }
}
