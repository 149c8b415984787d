/*
 * Request body that asks the server to delete a student permit, identified by the student's web
 * id, along with the current account's credentials and app version.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.StudentWebId;

@SuppressWarnings("CanBeFinal")
public class PostDeletePermitStudentRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public int StudentId;
    public int RequestorType; // 1 for a student account, otherwise 2

    ////////// constructor //////////

    public PostDeletePermitStudentRequest(StudentWebId studentWebId) {
        App app = App.getInstance();

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();

        this.StudentId = (int) studentWebId.getWebId();
        // The account type is read from app.getAccount() at construction time, so RequestorType
        // reflects whichever account is signed in then.
        this.RequestorType = app.getAccount().isStudent() ? 1 : 2;
    }
}
