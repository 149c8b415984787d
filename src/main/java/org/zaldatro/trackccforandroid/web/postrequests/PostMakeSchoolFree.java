/*
 * Holds the account name, password and app version read from the App singleton when constructed;
 * the nested Response carries only an integer Status.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.web.PostRequest;

public class PostMakeSchoolFree extends PostRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public PostMakeSchoolFree() {
        App app = App.getInstance();

        EmailAddress = app.getAccountName();
        Password = app.getAccountPassword();
        Version = app.getAppVersion();
    }

    public static class Response {
        public int Status;
    }
}
