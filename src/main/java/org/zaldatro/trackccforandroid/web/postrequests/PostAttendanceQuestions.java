/*
 * Builds a request body carrying one class's modified attendance questions, along with the account
 * credentials, the term UUID, the last-updated marker from WebService and the device's current
 * time. The constructor fills every field at once. It loads the questions from the SchoolClass and
 * converts each one through PostTeacherDataRequest.getAttendanceQuestionData, using the given
 * WebRequest. The nested Response class receives the server's reply fields.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import java.util.ArrayList;
import java.util.Date;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

@SuppressWarnings("CanBeFinal")
public class PostAttendanceQuestions {

    public String EmailAddress;
    public String Password;
    public String Version;

    public String SchoolTermUUID;
    public SchoolClassCustomize[] ClassCustomize;
    public long UpMs;
    public String Updated;
    public String DeviceTime;

    public static class SchoolClassCustomize {
        public int ClassId;
        public String ClassUUID;
        public PostTeacherDataRequest._TeacherData._ClassStudentsData._AttendanceQuestionData[] AttendanceQuestions;
    }

    public PostAttendanceQuestions(SchoolClass sc, WebRequest webRequest) {
        App app = App.getInstance();

        app.getCurrentUser().getAdmin().getTeacherSettings();
        app.getDb();

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();

        this.SchoolTermUUID = sc.getTermUuid();

        ArrayList<AttendanceQuestion> attendanceQuestions = sc.loadModifiedAttendanceQuestions();
        // When no question was modified, ClassCustomize stays null rather than holding an empty
        // array, so only the term, credentials and timestamps are sent.
        if (!attendanceQuestions.isEmpty()) {
            this.ClassCustomize = new SchoolClassCustomize[1];
            this.ClassCustomize[0] = new SchoolClassCustomize();
            // The long web id is narrowed to int, and the class is identified both by this id and
            // by its UUID.
            this.ClassCustomize[0].ClassId = (int) sc.getWebId();
            this.ClassCustomize[0].ClassUUID = sc.getUuid();
            this.ClassCustomize[0].AttendanceQuestions = new PostTeacherDataRequest._TeacherData._ClassStudentsData._AttendanceQuestionData[attendanceQuestions.size()];
            int index = 0;
            // index tracks the array slot, so the array has exactly as many slots as the list has
            // entries and every slot is filled in list order.
            for (AttendanceQuestion attendanceQuestion : attendanceQuestions) {
                this.ClassCustomize[0].AttendanceQuestions[index] =
                        PostTeacherDataRequest.getAttendanceQuestionData(webRequest, attendanceQuestion);
                index++;
            }
        }
        // UpMs carries WebService's last-updated value, and DeviceTime is the current clock time
        // formatted with its time zone.
        this.UpMs = WebService.getLastUpdated();
        this.DeviceTime = Dates.toStringWithTimeZone(new Date().getTime());
    }

    public static class Response {
        public int Id;
        public boolean SyncRequired;
        public long Upsecs;
        public int Status;
        public String Updated;
        public long UpMs;
    }
}
