/*
 * Builds a request about a student's non-email account from an Invitation. It takes the account
 * name, password and app version from App, the student's web id and UUID, the WebService
 * last-updated stamp, and the invitation's operation as Action. Depending on Action, exactly one
 * of AccountEmail or AccountPassword is filled in and asserted non-empty.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import android.text.TextUtils;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebService;

public class PostNonEmailAccount {

    public String EmailAddress;
    public String Password;
    public String Version;

    public int StudentId;
    public String UUID;
    public long UpMs;
    public String Action;
    public String AccountEmail;
    public String AccountPassword;

    public PostNonEmailAccount(Invitation invitation) {
        App app = App.getInstance();

        Student student = invitation.getStudent();

        EmailAddress = app.getAccountName();
        Password = app.getAccountPassword();
        Version = app.getAppVersion();

        StudentId = (int) student.getWebId();
        UUID = student.getUuid();
        // UpMs is read from the static WebService.getLastUpdated() when the request is built.
        UpMs = WebService.getLastUpdated();
        Action = invitation.getOperation();

        // Action "D" sends the student's existing non-email account name. Any other operation
        // sends the default password of the admin's self teacher instead. getOperation must not
        // return null, because equals is called on its result.
        if (Action.equals("D")) {
            AccountEmail = student.getNonEmail();
            Utils.assertTrue(!TextUtils.isEmpty(AccountEmail));
        } else {
            User user = app.getCurrentUser();
            Teacher self = user.getAdmin().getSelfTeacher();
            AccountPassword = self.getDefaultPassword();
            Utils.assertTrue(!TextUtils.isEmpty(AccountPassword));
        }
    }

    public static class Response {
        public int Status;
        public String StatusDescription;
        public String Updated;
        public long UpMs;
        public boolean SyncRequired;
    }
}
