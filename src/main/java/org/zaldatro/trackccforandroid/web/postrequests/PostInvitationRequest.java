/*
 * Builds the request body for an invitation operation on a contact, linked to a student or a
 * class. The operation and contact details come from the Invitation, the credentials and version
 * from App, and the last-updated marker from WebService. A null student or class yields id 0. When
 * the given object exists but has no web id yet, its UUID is sent in a nested id holder instead.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.WebService;

@SuppressWarnings("CanBeFinal")
public class PostInvitationRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public String Operation;
    public int StudentId;
    public int ClassId;
    public int ContactId;
    public String ContactEmail;
    public String FirstName;
    public String LastName;
    public String Phone1;
    public String Phone2;
    public PostTeacherDataRequest._TeacherData._ClassStudentsData._StudentsData._StudentFullData._StudentIdData Student;
    public PostTeacherDataRequest._TeacherData._ClassStudentsData._ClassData._ClassIdData ClassData;
    public long UpMs;

    ////////// constructor //////////

    public PostInvitationRequest(Student student, SchoolClass schoolClass, Invitation invitation) {
        App app = App.getInstance();

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();

        this.Operation = invitation.getOperation();
        this.ContactId = (int) invitation.getContactId();
        this.ContactEmail = invitation.getEmail();
        this.FirstName = invitation.getFirstName();
        this.LastName = invitation.getLastName();
        this.Phone1 = invitation.getPhone1();
        this.Phone2 = invitation.getPhone2();
        // The ids default to 0 for a missing student or class; for example, an invitation with
        // only a class has StudentId 0.
        this.StudentId = student != null ? (int) student.getWebId() : 0;
        this.ClassId = schoolClass != null ? (int) schoolClass.getWebId() : 0;
        // At most one UUID holder is filled, and a new student takes precedence: when both the
        // student and the class are new, ClassData stays null.
        if (student != null && this.StudentId == 0) {
            this.Student = new PostTeacherDataRequest.
                    _TeacherData.
                    _ClassStudentsData.
                    _StudentsData.
                    _StudentFullData.
                    _StudentIdData();
            this.Student.UUID = student.getUuid();
        } else if (schoolClass != null && this.ClassId == 0) {
            this.ClassData = new PostTeacherDataRequest.
                    _TeacherData.
                    _ClassStudentsData.
                    _ClassData.
                    _ClassIdData();
            this.ClassData.UUID = schoolClass.getUuid();
        }
        this.UpMs = WebService.getLastUpdated();
    }
}
