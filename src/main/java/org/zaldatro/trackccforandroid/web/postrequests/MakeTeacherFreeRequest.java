/*
 * Request body holding the current account's email, password and app version, all read from the
 * App singleton when the object is constructed.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;

@SuppressWarnings("CanBeFinal")
public class MakeTeacherFreeRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public MakeTeacherFreeRequest() {
        App app = App.getInstance();
        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();
    }
}
