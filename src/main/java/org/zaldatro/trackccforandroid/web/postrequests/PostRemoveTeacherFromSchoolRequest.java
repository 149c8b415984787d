/*
 * Carries the account name, password and app version from App, plus the SchoolAdminId passed in by
 * the caller unchanged.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;

public class PostRemoveTeacherFromSchoolRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public int SchoolAdminId;


    public PostRemoveTeacherFromSchoolRequest(int schoolAdminId) {
        App app = App.getInstance();

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        Version = app.getAppVersion();

        SchoolAdminId = schoolAdminId;
    }

}
