/*
 * Builds the request body that uploads the picture attached to a PhotoObject, or marks it as
 * removed. The constructor sets the credentials and picks UserRole and TeacherId from the app's
 * acting mode. It Base64-encodes the photo when one exists and is not deleted. A switch on the
 * image type then decides how the owner is identified: by web id, by a class_student id pair, or,
 * for objects with no web id yet, by UUID. The UUID case goes through the two private fill
 * helpers, which build the nested id types shared with PostTeacherDataRequest.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebService;

@SuppressWarnings("CanBeFinal")
public class PostImageRequest {

    public String EmailAddress;
    public String Password;

    public int TeacherId;
    public String UUID;
    public String UserRole;
    public Long UpMs;
    public String ImageType_2;
    public String ImageB64;
    public String ImageId;
    public String ImageDate;

    public PostTeacherDataRequest._TeacherData._ClassStudentsData._StudentsData._StudentFullData._StudentIdData StudentData;
    public PostTeacherDataRequest._TeacherData._ClassStudentsData._ClassData._ClassIdData ClassData;

    ////////// constructor //////////

    private void _fillStudentData(Student student) {
        this.StudentData = new PostTeacherDataRequest.
                _TeacherData.
                _ClassStudentsData.
                _StudentsData.
                _StudentFullData.
                _StudentIdData();
        this.StudentData.UUID = student.getUuid();
    }

    /**
     * Sets ClassData to a new id object that carries only the class's UUID; it is called only when
     * the class's web id is 0.
     */
    private void _fillClassData(SchoolClass schoolClass) {
        this.ClassData = new PostTeacherDataRequest.
                _TeacherData.
                _ClassStudentsData.
                _ClassData.
                _ClassIdData();
        this.ClassData.UUID = schoolClass.getUuid();
    }

    public PostImageRequest(PhotoObject photoObject) {
        App app = App.getInstance();

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();

        // Acting as another teacher or as an admin-as-teacher comes first and sets TeacherId to
        // that teacher's web id. Otherwise TeacherId stays 0 and the role name comes from the
        // current role.
        if (app.isOtherTeacher()) {
            this.UserRole = "SCHOOL";
            this.TeacherId = (int) app.getOtherTeacherWebId();
        } else if (app.isAdminAsTeacher()) {
            this.UserRole = "ADMINASTEACHER";
            this.TeacherId = (int) app.getAdminAsTeacherWebId();
        } else {
            this.UserRole = app.getCurrentRole().toString();

            User user = app.getCurrentUser();
            // For a Teacher image, and only when the current user exists and has an admin, UUID is
            // taken from the user's current term.
            if ((photoObject instanceof Teacher) && user != null && user.getAdmin() != null) {
                this.UUID = user.uuidFromCurrentTerm();
            }
        }
        // Negative values from getLastUpdated are clamped, so UpMs is never below 0.
        this.UpMs = Math.max(0, WebService.getLastUpdated());

        Photo photo = photoObject.loadPhoto();
        this.ImageType_2 = photoObject.getImageType().toString();

        // without image data the picture is sent as removed
        if (photo != null && !photo.isDeleted()) {
            this.ImageB64 = Utils.toBase64(photo.getBitmap());
        }
        // Each case sets ImageId. When the owner's web id is 0, ImageId becomes "0" and the UUID
        // holders are filled so the object can still be identified.
        switch (photoObject.getImageType()) {
            case Teacher:
                this.ImageId = Long.toString(((Teacher) photoObject).getWebId());
                break;
            case Parent:
                this.ImageId = Long.toString(photoObject.getWebId());
                break;
            case User:
                this.ImageId = Long.toString(photoObject.getWebId());
                break;
            case Student: {
                Student student = (Student) photoObject;
                this.ImageId = Long.toString(student.getWebId());
                if (student.getWebId() == 0) { // student has no web id yet
                    _fillStudentData(student);
                }
            }
            break;
            case Class: {
                SchoolClass schoolClass = (SchoolClass) photoObject;
                this.ImageId = Long.toString(schoolClass.getWebId());
                if (schoolClass.getWebId() == 0) { // class has no web id yet
                    _fillClassData(schoolClass);
                }
            }
            break;
            case ClassNote: {
                ClassNote classNote = (ClassNote) photoObject;
                SchoolClass schoolClass = classNote.getSchoolClass();
                this.ImageId = Long.toString(schoolClass.getWebId());
                if (schoolClass.getWebId() == 0) { // class has no web id yet
                    _fillClassData(schoolClass);
                }
                // Class notes also send the note's date, formatted without time.
                this.ImageDate = Dates.toStringWithDateOnly(classNote.getDate());
            }
            break;
            case StudentNote:
            case PrivateNote: {
                StudentNote studentNote = (StudentNote) photoObject;
                SchoolClass schoolClass = studentNote.getSchoolClass();
                Student student = studentNote.getStudent();
                // If either the class or the student is new, ImageId is "0" and both UUID holders
                // are filled, even when one of them already has a web id.
                if (schoolClass.getWebId() == 0 || student.getWebId() == 0) { // class or student has no web id yet
                    this.ImageId = Long.toString(0);
                    _fillClassData(schoolClass);
                    _fillStudentData(student);
                } else {
                    // Otherwise the id joins both web ids; for example, class 12 and student 345
                    // give "12_345".
                    this.ImageId = schoolClass.getWebId() + "_" + student.getWebId();
                }
                this.ImageDate = Dates.toStringWithDateOnly(studentNote.getDate());
            }
            break;
            case Event: {
                Event event = (Event) photoObject;
                // An event with a web id is identified by that id. A new event leaves ImageId null
                // and sends its UUID in the top-level UUID field instead.
                if (event.getWebId() != 0) {
                    this.ImageId = Long.toString(event.getWebId());
                } else {
                    this.UUID = event.getUuid();
                }
            }
            break;
            // Any other image type triggers Utils.wtf() and leaves ImageId null.
            default:
                Utils.wtf();
                break;
        }
    }
}
