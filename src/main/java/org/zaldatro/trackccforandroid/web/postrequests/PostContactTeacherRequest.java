/*
 * Request body for a message from the current account to a teacher about a student; it sends the
 * email and password but no app version.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;

@SuppressWarnings("CanBeFinal")
public class PostContactTeacherRequest {

    public String EmailAddress;
    public String Password;

    public int TeacherId;
    public int StudentId;
    public String Regarding;
    public String Message;

    ////////// constructor //////////

    public PostContactTeacherRequest(long teacherWebId, long studentWebId, String regarding, String message) {
        App app = App.getInstance();

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();

        // Both web ids arrive as long and are narrowed to int.
        this.TeacherId = (int) teacherWebId;
        this.StudentId = (int) studentWebId;
        this.Regarding = regarding;
        this.Message = message;
    }
}
