/*
 * Reuses teacher settings for an admin, reporting the admin's local id as the owner id.
 */
package org.zaldatro.trackccforandroid.objects;

import org.zaldatro.trackccforandroid.TeacherSettings;

public class AdminSettings extends TeacherSettings {

    private final Admin mAdmin;

    public AdminSettings(Admin admin) {
        // Passes null to the superclass; the owner id comes from the admin instead.
        super(null);
        mAdmin = admin;
    }

    @Override
    public long getOwnerId() {
        return mAdmin.getLocalId();
    }

}
