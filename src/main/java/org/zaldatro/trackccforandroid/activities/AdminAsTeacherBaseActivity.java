/*
 * Moves an admin between acting as one of the school's teachers and acting as admin. Both switches
 * set the app's and the user's current role and the teacher ids, point the user at a teacher,
 * reset the last download time, save the user and delete stored messages. Both then clear the
 * suspend and getting flags and show the sync popup so data is fetched for the new role.
 */
package org.zaldatro.trackccforandroid.activities;

import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

abstract public class AdminAsTeacherBaseActivity extends BaseActivity {

    protected boolean switchToTeacher(Teacher teacher) {
        // A teacher with web id 0 gets an unexpected-state report and changes nothing, and the
        // method returns false. Otherwise the teacher takes the admin's current term and term
        // list.
        if (teacher.getWebId() != 0) {
            mApp.setCurrentRole(User.Role.Teacher);
            mApp.setAdminAsTeacherWebId(teacher.getWebId());
            mApp.setAdminAsTeacherUserWebId(teacher.getUserWebId());

            mUser.setCurrentRole(User.Role.Teacher);
            mUser.setTeacher(teacher);
            mUser.resetLastDownloadTime();
            mUser.save();

            teacher.setSelectedTermName(mAdmin.getCurrentTermName());
            teacher.setCurrentTermName(mAdmin.getCurrentTermName());
            teacher.setSchoolTerms(mAdmin.getSchoolTerms());

            getDb().deleteMessages();

            mApp.setSuspendUserDataUpdates(false);
            mApp.setGettingUserDataUpdates(false);
            mApp.showSyncPopup();

            return true;
        } else {
            Utils.wtf();
            return false;
        }
    }

    /**
     * Returns to the admin's own teacher with no class selected, then starts a data update check
     * and a message fetch right away.
     */
    protected void switchToAdmin() {
        mApp.setCurrentRole(User.Role.Admin);
        mApp.setAdminAsTeacherWebId(0);
        mApp.setAdminAsTeacherUserWebId(0);

        mUser.setCurrentRole(User.Role.Admin);
        mUser.setTeacher(mUser.getAdmin().getSelfTeacher());
        mUser.setSchoolClass(null);
        mUser.resetLastDownloadTime();
        mUser.save();

        getDb().deleteMessages();

        mApp.setSuspendUserDataUpdates(false);
        mApp.setGettingUserDataUpdates(false);
        mApp.showSyncPopup();

        checkUserDataUpdates();

        getWeb().getMessages();
    }

}
