/*
 * Request body for changing a password, built from constructor arguments except for the app
 * version, which comes from App. UseNonemail is passed through unchanged as an int, next to the
 * NonemailAccount name.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class PostChangePasswordRequest {

    public String EmailAddress;
    public String Password;
    public String Version;
    public String NewPassword;
    public int UseNonemail;
    public String NonemailAccount;

    // Argument order differs from field order: the non-email account name comes second and the
    // current password third.
    public PostChangePasswordRequest(String emailAddress, String nonemailAccount, String currentPassword, String newPassword, int iUseNonemail) {
        this.EmailAddress = emailAddress;
        this.Password = currentPassword;
        this.Version = App.getInstance().getAppVersion();
        this.NewPassword = newPassword;
        this.NonemailAccount = nonemailAccount;
        this.UseNonemail = iUseNonemail;
    }
}
