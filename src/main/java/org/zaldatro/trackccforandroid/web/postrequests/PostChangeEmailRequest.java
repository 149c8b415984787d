/*
 * Request body for changing an account's email address. The caller supplies the current email, the
 * password and the new address; only the app version comes from App.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class PostChangeEmailRequest {

    public String EmailAddress;
    public String Password;
    public String Version;
    public String NewEmailAddress;

    public PostChangeEmailRequest(String emailAddress, String password, String newEmailAddress) {
        App app = App.getInstance();
        this.EmailAddress = emailAddress;
        this.Password = password;
        this.Version = app.getAppVersion();
        this.NewEmailAddress = newEmailAddress;
    }
}
