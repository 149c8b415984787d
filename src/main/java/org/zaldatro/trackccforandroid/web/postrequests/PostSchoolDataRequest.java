/*
 * Builds the upload payload for an administrator's school changes made since the user's last
 * upload time. The constructor loads modified students, classes, teachers and events from DbHelper
 * and wraps each one in a Changed* holder whose Change is "W" or "D". It fills the
 * ChangedSchoolData lists in a fixed order: students with their properties, student-class links,
 * classes, teachers, teacher-class links and licenses. Periods and legends come from
 * PostTeacherDataRequest helpers fed with the admin's self teacher and self class. For modified
 * events it also registers deletions and image uploads with the WebService, to run once the given
 * WebRequest completes.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.WebTeacherData;

public class PostSchoolDataRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    /**
     * The term UUID comes from the user passed in, so the server can scope every change below to
     * that term.
     */
    public String SchoolTermUUID;
    public ChangedSchoolData SchoolData;
    public String Updated;
    /**
     * CalendarEvents stays null when no event changed after the last upload.
     */
    public List<ChangeCalendarEventRefData> CalendarEvents;
    /**
     * UpMs copies WebService.getLastUpdated() at the end of construction.
     */
    public long UpMs;
    /**
     * DeviceTime records the device clock at construction, as a time-zone string.
     */
    public String DeviceTime;

    /**
     * The user must have an admin with a self teacher and a self class, because all three are
     * dereferenced. webRequest is passed to the legend helpers and used to attach deferred event
     * work to this request.
     */
    public PostSchoolDataRequest(User user, WebRequest webRequest) {
        App app = App.getInstance();

        Admin admin = user.getAdmin();

        // lastUpload is the single cutoff for every loadModified* call, so all sections describe
        // the same change window.
        long lastUpload = user.getLastUploadTime();

        DbHelper db = app.getDb();

        EmailAddress = app.getAccountName();
        Password = app.getAccountPassword();
        Version = app.getAppVersion();

        SchoolTermUUID = user.uuidFromCurrentTerm();
        SchoolData = new ChangedSchoolData();

        // First, send the students:
        ArrayList<Student> modifiedStudents = db.loadModifiedStudents(lastUpload);
        // Classes and teachers are loaded before any list is built, because both the assignment
        // sections and the class section use them.
        ArrayList<SchoolClass> modifiedClasses = db.loadModifiedClasses(lastUpload);
        ArrayList<Teacher> modifiedTeachers = db.loadModifiedTeachers(lastUpload);

        // Sorting with Teacher.ActiveComparator sets the order of the Teachers, TeacherClasses and
        // TeacherLicenses lists, since all three iterate this list.
        Collections.sort(modifiedTeachers, new Teacher.ActiveComparator());

        // When no student changed, Students, StudentProperties and StudentClasses all stay null.
        // In that case no student-class links are sent, even if classes changed.
        if (!modifiedStudents.isEmpty()) {
            SchoolData.Students = new LinkedList<ChangedStudentFullData>();

            for (Student modifiedStudent : modifiedStudents) {

                WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData studentData = new WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData();
                studentData.FirstName = modifiedStudent.getFirstName();
                studentData.LastName = modifiedStudent.getLastName();
                studentData.FullName = modifiedStudent.getName();
                studentData.StudentId = (int) modifiedStudent.getWebId();
                studentData.UUID = modifiedStudent.getUuid();

                studentData.Grade = modifiedStudent.getGrade();
                studentData.Phone = modifiedStudent.getPhone();

                // A date of birth is sent only when it is non-zero and not in the distant past as
                // Calendars judges it; otherwise DateOfBirth is left unset.
                if (!Calendars.isDistantPast(modifiedStudent.getDateOfBirth()) && modifiedStudent.getDateOfBirth() != 0) {
                    studentData.DateOfBirth = Dates.toStringWithDateOnly(modifiedStudent.getDateOfBirth());
                }

                // Gender is sent in its short string form, and Updated is formatted with a time
                // zone like the other timestamps.
                studentData.Gender = modifiedStudent.getGender().toShortString();
                studentData.SSID = modifiedStudent.getSSID();
                studentData.Updated = Dates.toStringWithTimeZone(modifiedStudent.getUpdated());

                ChangedStudentFullData changedStudentData = new ChangedStudentFullData();
                // A deleted student is still included, marked "D", so the server learns of the
                // deletion.
                changedStudentData.Change = modifiedStudent.isDeleted() ? "D" : "W";
                changedStudentData.Data = studentData;
                SchoolData.Students.add(changedStudentData);

                // Send student properties:
                ArrayList<StudentProperty> modifiedStudentProperties = db.loadModifiedStudentProperties(modifiedStudent, lastUpload);
                // Properties are loaded per student with the same cutoff, and a student with no
                // changed properties adds no entry at all.
                if (!modifiedStudentProperties.isEmpty()) {
                    // The StudentProperties list is created lazily, so it stays null unless at
                    // least one student has a changed property.
                    if (SchoolData.StudentProperties == null) {
                        SchoolData.StudentProperties = new LinkedList<ChangedSchoolStudentProps>();
                    }
                    // One ChangedSchoolStudentProps groups all changed properties of a single
                    // student under that student's id and UUID.
                    ChangedSchoolStudentProps changedSchoolStudentProperties = new ChangedSchoolStudentProps();
                    changedSchoolStudentProperties.Properties = new LinkedList<ChangedStudentPropData>();
                    for (StudentProperty modifiedStudentProperty : modifiedStudentProperties) {

                        StudentPropData studentPropertyData = new StudentPropData();
                        studentPropertyData.PropNumber = modifiedStudentProperty.getIndex();
                        studentPropertyData.Text = modifiedStudentProperty.getText();
                        studentPropertyData.Updated = Dates.toStringWithTimeZone(modifiedStudentProperty.getUpdated());

                        ChangedStudentPropData changedStudentProperty = new ChangedStudentPropData();
                        // Each property is marked "D" when deleted and "W" otherwise, independent
                        // of the student's own mark.
                        changedStudentProperty.Change = modifiedStudentProperty.isDeleted() ? "D" : "W";
                        changedStudentProperty.Data = studentPropertyData;

                        // The id and UUID are set inside the loop, but they hold the same values
                        // on every pass; the isEmpty check above guarantees at least one pass.
                        changedSchoolStudentProperties.StudentId = (int)modifiedStudent.getWebId();
                        changedSchoolStudentProperties.StudentUUID = modifiedStudent.getUuid();

                        changedSchoolStudentProperties.Properties.add(changedStudentProperty);
                    }
                    SchoolData.StudentProperties.add(changedSchoolStudentProperties);
                }
            }

            // Second, send the student-class assignments:

            SchoolData.StudentClasses = new LinkedList<ChangedStudentClassAssignment>();

            // Links are built only after every student entry exists, as a full cross product of
            // modified students and modified classes.
            for (Student modifiedStudent : modifiedStudents) {
                // These are the classes the student is currently in, used only for the membership
                // test below.
                ArrayList<SchoolClass> classes = db.loadStudentClasses(modifiedStudent, null, false);

                // One link per student-class pair is sent, so 3 modified students and 2 modified
                // classes give 6 entries, each marked "W" or "D".
                for (SchoolClass modifiedClass : modifiedClasses) {
                    StudentClassAssignment studentClassAssignment = new StudentClassAssignment();
                    studentClassAssignment.StudentId = (int) modifiedStudent.getWebId();
                    studentClassAssignment.StudentUUID = modifiedStudent.getUuid();
                    studentClassAssignment.ClassId = (int) modifiedClass.getWebId();
                    studentClassAssignment.ClassUUID = modifiedClass.getUuid();
                    // If a deactivation exists for this student in this class, its date is sent as
                    // a date-only string; otherwise Deactivated stays null.
                    Deactivation deactivation = db.loadDeactivation(modifiedStudent, modifiedClass);
                    if (deactivation != null) {
                        studentClassAssignment.Deactivated = Dates.toStringWithDateOnly(deactivation.getDate().getTimeInMillis());
                    }
                    ChangedStudentClassAssignment changedStudentClassAssignment = new ChangedStudentClassAssignment();
                    changedStudentClassAssignment.AssignmentData = studentClassAssignment;
                    // Membership compares getClassId values, while the link itself carries the
                    // class's web id and UUID. A class missing from the student's list turns the
                    // pair into a "D" link.
                    boolean isStudentEnrolledInClass = _isClassIdInClasses(modifiedClass.getClassId(), classes);
                    changedStudentClassAssignment.Change = isStudentEnrolledInClass ? "W" : "D";
                    SchoolData.StudentClasses.add(changedStudentClassAssignment);
                }
            }
        }

        // Third, send the classes:
        if (!modifiedClasses.isEmpty()) {
            // The Classes list exists only when some class changed. Its entries come from the
            // teacher-side class builder, so class data matches what a teacher upload sends.
            SchoolData.Classes = new LinkedList<ChangedClassData>();

            for (SchoolClass modifiedClass : modifiedClasses) {
                ChangedClassData changedClassData = new ChangedClassData();

                // getClassData receives the user as well as the class, and its result goes
                // straight into Data.
                PostTeacherDataRequest._TeacherData._ClassStudentsData._ClassData._TeacherClassData classData =
                        PostTeacherDataRequest.getClassData(user, modifiedClass);
                // A deleted class is still included, marked "D".
                changedClassData.Change = modifiedClass.isDeleted() ? "D" : "W";
                changedClassData.Data = classData;
                SchoolData.Classes.add(changedClassData);
            }
        }

        // Fourth, send the teachers:
        if (!modifiedTeachers.isEmpty()) {

            // The teacher section, and the teacher-class and license sections after it, exist only
            // when at least one teacher changed.
            SchoolData.Teachers = new LinkedList<ChangedSchoolTeacherSimple>();

            for (Teacher modifiedTeacher : modifiedTeachers) {

                SchoolTeacherSimple teacherData = new SchoolTeacherSimple();
                teacherData.FirstName = modifiedTeacher.getFirstName();
                teacherData.LastName = modifiedTeacher.getLastName();
                // A teacher carries two ids: SchoolTeacherId is the teacher's web id and
                // TeacherUserId is its user web id.
                teacherData.Email = modifiedTeacher.getEmail();
                teacherData.SchoolTeacherId = (int) modifiedTeacher.getWebId();
                teacherData.TeacherUserId = (int) modifiedTeacher.getUserWebId();
                teacherData.UUID = modifiedTeacher.getUuid();
                teacherData.HasImage = modifiedTeacher.hasImage();

                // ImageUpdated and Updated are both formatted with a time zone, so the server can
                // compare image and record changes separately.
                teacherData.ImageUpdated = Dates.toStringWithTimeZone(modifiedTeacher.getImageUpdated());
                teacherData.Updated = Dates.toStringWithTimeZone(modifiedTeacher.getUpdated());

                ChangedSchoolTeacherSimple changedTeacherData = new ChangedSchoolTeacherSimple();
                changedTeacherData.Change = modifiedTeacher.isDeleted() ? "D" : "W";
                changedTeacherData.TeacherData = teacherData;
                SchoolData.Teachers.add(changedTeacherData);
            }

            // Fifth, send the teacher-class assignments:

            SchoolData.TeacherClasses = new LinkedList<ChangedSchoolTeacherClassAssignment>();

            // As with students, this is a cross product of modified teachers and modified classes:
            // 2 teachers and 4 classes give 8 links.
            for (Teacher modifiedTeacher : modifiedTeachers) {
                ArrayList<SchoolClass> classes = db.loadTeacherClasses(modifiedTeacher);

                for (SchoolClass modifiedClass : modifiedClasses) {
                    SchoolTeacherClassAssignment schoolTeacherClassAssignment = new SchoolTeacherClassAssignment();
                    schoolTeacherClassAssignment.SchoolTeacherId = (int) modifiedTeacher.getWebId();
                    schoolTeacherClassAssignment.SchoolTeacherUUID = modifiedTeacher.getUuid();
                    schoolTeacherClassAssignment.ClassId = (int) modifiedClass.getWebId();
                    schoolTeacherClassAssignment.ClassUUID = modifiedClass.getUuid();
                    ChangedSchoolTeacherClassAssignment changedSchoolTeacherClassAssignment = new ChangedSchoolTeacherClassAssignment();
                    changedSchoolTeacherClassAssignment.AssignmentData = schoolTeacherClassAssignment;
                    // "W" is chosen when the class's getClassId appears among the teacher's
                    // current classes, and "D" otherwise.
                    boolean isTeacherAssignedToClass = _isClassIdInClasses(modifiedClass.getClassId(), classes);
                    changedSchoolTeacherClassAssignment.Change = isTeacherAssignedToClass ? "W" : "D";
                    SchoolData.TeacherClasses.add(changedSchoolTeacherClassAssignment);
                }
            }

            // Sixth, send the licenses:

            SchoolData.TeacherLicenses = new LinkedList<ChangedSchoolTeacherLicenseAssignment>();

            // One license entry is sent per modified teacher, in the sorted order.
            for (Teacher modifiedTeacher : modifiedTeachers) {
                SchoolTeacherLicenseAssignment schoolTeacherLicenseAssignment = new SchoolTeacherLicenseAssignment();
                schoolTeacherLicenseAssignment.SchoolTeacherId = (int) modifiedTeacher.getWebId();
                schoolTeacherLicenseAssignment.SchoolTeacherUUID = modifiedTeacher.getUuid();
                ChangedSchoolTeacherLicenseAssignment changedSchoolTeacherLicenseAssignment = new ChangedSchoolTeacherLicenseAssignment();
                changedSchoolTeacherLicenseAssignment.AssignmentData = schoolTeacherLicenseAssignment;
                // Here the mark follows isActive rather than isDeleted: an inactive teacher that
                // still exists gets "D".
                changedSchoolTeacherLicenseAssignment.Change = modifiedTeacher.isActive() ? "W" : "D";
                // Every license entry copies the same admin-wide SendAssignEmail setting.
                changedSchoolTeacherLicenseAssignment.SendAssignEmail = admin.isSendAssignEmail();
                SchoolData.TeacherLicenses.add(changedSchoolTeacherLicenseAssignment);
            }
        }

        // Periods and the student property, grade level, attendance, checkout and grading symbol
        // data are set on every upload, whether or not anything changed, and all are taken from
        // the admin's self teacher.
        Teacher selfTeacher = admin.getSelfTeacher();

        SchoolData.Periods = PostTeacherDataRequest.getPeriodsData(selfTeacher, webRequest);
        SchoolData.StudentPropLegends = PostTeacherDataRequest.getStudentPropertyLegendsData(selfTeacher, webRequest);

        SchoolData.GradeLevels = PostTeacherDataRequest.getGradeLevelsData(selfTeacher, webRequest);
        SchoolData.AttendanceLegends = PostTeacherDataRequest.getAttendaceLegendsData(selfTeacher, webRequest);
        SchoolData.CheckoutLegends = PostTeacherDataRequest.getCheckoutLegendsData(selfTeacher, webRequest);
        SchoolData.GradingSymbols = PostTeacherDataRequest.getGradingSymbolsData(selfTeacher, webRequest);

        // Grading, behavior and activity legends are taken from the admin's self class instead of
        // the self teacher.
        SchoolClass selfClass = admin.getSelfClass();

        SchoolData.GradingLegends = PostTeacherDataRequest.getGradingLegendsData(selfClass, webRequest);
        SchoolData.BehaviorLegends = PostTeacherDataRequest.getBehaviorLegendsData(selfClass, webRequest);
        SchoolData.ActivityLegends = PostTeacherDataRequest.getAikaLegendsData(selfClass, webRequest);

        // Events use the same lastUpload cutoff. Their class and teacher are stored as local ids,
        // so these must be turned into web ids before sending.
        ArrayList<Event> modifiedEvents = db.loadModifiedEvents(lastUpload);
        if (!modifiedEvents.isEmpty()) {
            // The list is pre-sized to the number of modified events, since exactly one entry is
            // added for each.
            CalendarEvents = new ArrayList<ChangeCalendarEventRefData>(modifiedEvents.size());
            for (Event oldEvent : modifiedEvents) {
                ChangeCalendarEventRefData ccedata = new ChangeCalendarEventRefData();
                ccedata.Change = oldEvent.isDeleted() ? "D" : "W";

                CalendarEventRefData cedata = new CalendarEventRefData();
                // A local id of 0 becomes web id 0. An id with no matching class or teacher under
                // the admin also yields 0, after Utils.wtf().
                cedata.ClassId = _classWebIdFromLocalId(oldEvent.getClassId(), admin);
                cedata.TeacherId = _teacherWebIdFromLocalId(oldEvent.getTeacherId(), admin);
                cedata.Data = PostTeacherDataRequest.getCalendarEventData(oldEvent);
                ccedata.Data = cedata;
                CalendarEvents.add(ccedata);

                // These are side effects registered with the WebService. Deleted events are
                // removed from the database only after this request completes, and changed images
                // are posted only after it completes.
                if (oldEvent.isDeleted()) {
                    App.getInstance().getWebService().deleteDbObjectAfterRequestCompletes(webRequest, oldEvent);
                } else {
                    // The image cutoff is read from App's current user, not from the user
                    // argument, though both are upload times.
                    if (oldEvent.isImageModifiedSince(App.getInstance().getCurrentUser().getLastUploadTime())) {
                        App.getInstance().getWebService().postImageAfterRequestCompletes(webRequest, oldEvent);
                    }
                }

            }
        }

        UpMs = WebService.getLastUpdated();

        DeviceTime = Dates.toStringWithTimeZone(new Date().getTime());
    }

    /**
     * Linear search through the admin's classes by local id. It returns the matching class's web
     * id cast to int, or 0 when localId is 0 or nothing matches.
     */
    private int _classWebIdFromLocalId(long localId, Admin admin) {
        if (localId != 0) {
            ArrayList<SchoolClass> classes = admin.getClasses();
            for (SchoolClass aClass : classes) {
                if (aClass.getLocalId() == localId) {
                    return (int) aClass.getWebId();
                }
            }
            // Reached only for a non-zero local id that no class has. Utils.wtf() is called and 0
            // is returned.
            Utils.wtf();
        }
        return 0;
    }

    /**
     * Same lookup as for classes, but over the admin's teachers. A localId of 0 returns 0 without
     * searching.
     */
    private int _teacherWebIdFromLocalId(long localId, Admin admin) {
        if (localId != 0) {
            ArrayList<Teacher> teachers = admin.getTeachers();
            for (Teacher teacher : teachers) {
                if (teacher.getLocalId() == localId) {
                    return (int) teacher.getWebId();
                }
            }
            Utils.wtf();
        }
        return 0;
    }

    /**
     * Returns true as soon as any class has the same getClassId as the probe. An empty list always
     * gives false, which makes the caller send "D".
     */
    private boolean _isClassIdInClasses(long classIdProbe, ArrayList<SchoolClass> classes) {
        for (SchoolClass aClass : classes) {
            if (classIdProbe == aClass.getClassId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each change list is null unless its section above had data, while the legend and period
     * lists are assigned on every request.
     */
    public static class ChangedSchoolData {
        public List<ChangedStudentFullData> Students;

        public List<ChangedSchoolStudentProps> StudentProperties;

        public List<ChangedSchoolTeacherSimple> Teachers;
        public List<ChangedStudentClassAssignment> StudentClasses;
        public List<ChangedClassData> Classes;
        public List<ChangedSchoolTeacherClassAssignment> TeacherClasses;
        public List<ChangedSchoolTeacherLicenseAssignment> TeacherLicenses;

        public List<PostTeacherDataRequest._TeacherData._Period> Periods;
        public List<PostTeacherDataRequest._TeacherData._AttendanceLegendData> AttendanceLegends;
        public List<PostTeacherDataRequest._TeacherData._CheckoutLegendData> CheckoutLegends;
        public List<PostTeacherDataRequest._TeacherData._GradeLevelData> GradeLevels;
        public List<PostTeacherDataRequest._TeacherData._GradingSymbolData> GradingSymbols;
        public List<PostTeacherDataRequest._TeacherData._GradingLegendData> GradingLegends;
        public List<PostTeacherDataRequest._TeacherData._StudentPropertyLegendData> StudentPropLegends;
        public List<PostTeacherDataRequest._TeacherData._BehaviorLegendData> BehaviorLegends;
        public List<PostTeacherDataRequest._TeacherData._AikaLegendData> ActivityLegends;
    }

    /**
     * Pairs a "W"/"D" mark with the student fields, reusing the student data type from
     * WebTeacherData.
     */
    public static class ChangedStudentFullData {
        public String Change;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData Data;
    }

    /**
     * Groups one student's changed properties under the student's web id and UUID.
     */
    public static class ChangedSchoolStudentProps {
        public int StudentId;
        public String StudentUUID;
        public List<ChangedStudentPropData> Properties;
    }

    /**
     * PropNumber is the property's index and Text its value. Updated is a time-zone string.
     */
    public static class StudentPropData {
        public long Upsecs;
        public String Updated;

        public int PropNumber;
        public String Text;
    }

    public static class ChangedStudentPropData {
        public String Change;
        public StudentPropData Data;
    }

    /**
     * Deactivated is a date-only string, set only when a deactivation record exists.
     */
    public static class StudentClassAssignment {
        public int StudentId;
        public String StudentUUID;
        public int ClassId;
        public String ClassUUID;
        public String Deactivated;
    }

    /**
     * Change is "W" when the student is in the class and "D" when not.
     */
    public static class ChangedStudentClassAssignment {
        public String Change;
        public StudentClassAssignment AssignmentData;
    }


    /**
     * Wraps the class data built by PostTeacherDataRequest.getClassData with a "W"/"D" mark.
     */
    public static class ChangedClassData {
        public String Change;
        public PostTeacherDataRequest._TeacherData._ClassStudentsData._ClassData._TeacherClassData Data;
    }


    /**
     * Holds a teacher's name, email, both web ids, UUID and image flag.
     */
    public static class SchoolTeacherSimple {
        public long Upsecs;
        public String Updated;

        public String FirstName;
        public String LastName;
        public String FullName;
        public String Email;
        public String Expiration;
        public int SchoolTeacherId;
        public int TeacherUserId;
        public String UUID;
        public boolean HasImage;
        public long ImageUpsecs;
        public String ImageUpdated;
    }

    /**
     * Change is "D" for a deleted teacher and "W" otherwise.
     */
    public static class ChangedSchoolTeacherSimple {
        public String Change;
        public SchoolTeacherSimple TeacherData;
    }

    /**
     * Links a teacher, by web id and UUID, to a class, by web id and UUID.
     */
    public static class SchoolTeacherClassAssignment {
        public int SchoolTeacherId;
        public String SchoolTeacherUUID;
        public int ClassId;
        public String ClassUUID;
    }

    /**
     * Change is "W" when the teacher currently has the class and "D" when not.
     */
    public static class ChangedSchoolTeacherClassAssignment {
        public String Change;
        public SchoolTeacherClassAssignment AssignmentData;
    }

    /**
     * Identifies the teacher whose license is being set, by web id and UUID.
     */
    public static class SchoolTeacherLicenseAssignment {
        public int SchoolTeacherId;
        public String SchoolTeacherUUID;
    }

    /**
     * Change follows the teacher's active flag, and SendAssignEmail copies the admin setting.
     */
    public static class ChangedSchoolTeacherLicenseAssignment {
        public String Change;
        public SchoolTeacherLicenseAssignment AssignmentData;
        public boolean SendAssignEmail;
    }

    /**
     * Change is "D" for a deleted event and "W" otherwise.
     */
    public static class ChangeCalendarEventRefData {
        public String Change;
        public CalendarEventRefData Data;
    }

    /**
     * TeacherId and ClassId are web ids translated from the event's local ids. Data is the event
     * body built by PostTeacherDataRequest.getCalendarEventData.
     */
    public static class CalendarEventRefData {
        public int TeacherId;
        public int ClassId;
        public WebTeacherData.ClassStudentsData.CalendarEventData Data;
    }


}
