/*
 * Links the logged-in user to a parent record: an existing parent id is loaded, and a missing one
 * is created from the user's first and last name and saved.
 */
package org.zaldatro.trackccforandroid.activities;

import android.util.Log;

import org.zaldatro.trackccforandroid.objects.Parent;

public class ParentActivity extends UserActivity {

    @Override
    public boolean initUser() {
        if(mUser.getParentId() != 0) {
            Parent parent = Parent.loadParent(mUser.getParentId());
            // A parent id that no longer loads clears the link, saves the user, logs out and
            // stops; returning false tells the caller not to go on.
            if(parent == null) {
                Log.d("ParentActivity", String.format("Parent %d not found", mUser.getParentId()));
                mUser.setParent(null);
                mUser.save();
                mApp.logout();
                stopActivity();
                return false;
            }
            mUser.setParent(parent);
        }
        else {
            Parent parent = new Parent(mUser.getFirstName(), mUser.getLastName());
            parent.save();
            mUser.setParent(parent);
            mUser.setUpdated(parent.getUpdated());
            mUser.save();
        }
        return true;
    }
}
