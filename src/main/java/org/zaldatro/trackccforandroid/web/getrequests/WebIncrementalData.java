/*
 * Applies a server's incremental tracking changes to the local database. Each class and student
 * web id is resolved through caches that last for one pass. Any stored row for the same date, UUID
 * or event id is removed, and on a write pass the WebTeacherData processors then store the new
 * data. _process runs the Deletes set with delete true, then the Writes set with delete false, and
 * each set runs between one beginTransaction and endTransaction. Grading dates are handled before
 * student gradings, so the max values written for a date feed the gradings of that same pass.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

/**
 * Incremental deletes and writes of tracking data, keyed by class and student web ids.
 */
public class WebIncrementalData extends WebUserData {
    /**
     * Resolves the database helper from the App singleton on every call, so no helper reference is
     * kept in this class.
     */
    public static DbHelper getDb() { return App.getInstance().getDb(); }

    public static class ClassRef {
        public String UUID;
        public int ClassId;
    }
    public ClassRef[] ClassRefs;
    public static class StudentRef {
        public String UUID;
        public int StudentId;
    }
    public StudentRef[] StudentRefs;

    /**
     * ClassId is a class web id resolved by _getSchoolClass; Data.AttendanceDate is parsed into
     * the date key used to find the row to replace.
     */
    public static class AttendanceDateRefData {
        public int ClassId;
        public WebTeacherData.ClassStudentsData.AttendanceDateData Data;
    }
    /**
     * Same shape as AttendanceDateRefData, but it is processed with the checkout flag set to true,
     * so it matches and writes checkout rows instead of attendance rows.
     */
    public static class CheckoutDateRefData {
        public int ClassId;
        public WebTeacherData.ClassStudentsData.AttendanceDateData Data;
    }
    /**
     * Both ids are web ids, and the item is skipped unless both the class and the student resolve.
     */
    public static class AttendanceRefData {
        public int StudentId;
        public int ClassId;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.AttendanceData Data;
    }
    public static class CheckoutRefData {
        public int StudentId;
        public int ClassId;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.AttendanceData Data;
    }
    /**
     * Activity entries are replaced by Data.UUID rather than by date.
     */
    public static class AikaRefData {
        public int StudentId;
        public int ClassId;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.AikaData Data;
    }
    public static class BehaviorRefData {
        public int StudentId;
        public int ClassId;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.BehaviorData Data;
    }
    public static class GradingRefData {
        public int StudentId;
        public int ClassId;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.GradingData Data;
    }
    public static class BehaviorDateRefData {
        public int ClassId;
        public WebTeacherData.ClassStudentsData.BehaviorDateData Data;
    }
    public static class GradingDateRefData {
        public int ClassId;
        public WebTeacherData.ClassStudentsData.GradingDateData Data;
    }
    public static class StudentNoteRefData {
        public int StudentId;
        public int ClassId;
        public WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentNoteData Data;
    }
    /**
     * Carries no class or teacher id, so its event is processed with a null teacher and class and
     * marked private.
     */
    public static class StudentCalendarEventRefData {
        public WebTeacherData.ClassStudentsData.CalendarEventData Data;
    }
    public static class ClassNoteRefData {
        public int ClassId;
        public WebTeacherData.ClassStudentsData.ClassNoteData Data;
    }
    /**
     * A non-zero ClassId takes precedence over TeacherId, and 0 in either field means the id is
     * absent.
     */
    public static class CalendarEventRefData {
        public int ClassId;
        public int TeacherId;
        public WebTeacherData.ClassStudentsData.CalendarEventData Data;
    }
    /**
     * One batch of changes; the same shape serves deletes and writes, and the flag passed to
     * _process decides whether matched rows are only removed or also re-created. A null array
     * means that kind of item is skipped.
     */
    public static class TrackingUpdates {
        public AttendanceDateRefData[] AttendanceDates;
        public BehaviorDateRefData[] BehaviorDates;
        public GradingDateRefData[] GradingDates;
        public CheckoutDateRefData[] CheckoutDates;

        public AttendanceRefData[] Attendances;
        public AikaRefData[] Activities;
        public BehaviorRefData[] Behaviors;
        public GradingRefData[] Gradings;
        public CheckoutRefData[] Checkouts;

        public StudentNoteRefData[] StudentNotes;
        /**
         * Same element type as StudentNotes, but it is processed with eventPrivate true, so the
         * private-notes setting and private note rows apply.
         */
        public StudentNoteRefData[] PrivateNotes;

        public StudentCalendarEventRefData[] StudentEvents;
        public CalendarEventRefData[] Events;
        public ClassNoteRefData[] ClassNotes;

        /**
         * Not wrapped in a ref type; each entry is matched by StudentId, EventUUID and
         * InstanceDate.
         */
        public WebTeacherData.ClassStudentsData.StudentCalendarEventRegData[] CalendarEventReg;

        /**
         * Each gate passes when the class has no teacher attached, and otherwise defers to that
         * teacher's settings. _getSchoolClass attaches the teacher when it finds one.
         */
        private boolean _isTrackAttendance(SchoolClass schoolClass) {
            return schoolClass.getTeacher() == null || schoolClass.getTeacher().getSettings().isTrackAttendance();
        }

        private boolean _isShowCheckOut(SchoolClass schoolClass) {
            return schoolClass.getTeacher() == null || schoolClass.getTeacher().getSettings().isShowCheckoutView();
        }

        private boolean _isTrackAika(SchoolClass schoolClass) {
            return schoolClass.getTeacher() == null || schoolClass.getTeacher().getSettings().isTrackAika();
        }

        private boolean _isTrackBehavior(SchoolClass schoolClass) {
            return schoolClass.getTeacher() == null || schoolClass.getTeacher().getSettings().isTrackBehavior();
        }

        private boolean _isTrackGrading(SchoolClass schoolClass) {
            return schoolClass.getTeacher() == null || schoolClass.getTeacher().getSettings().isTrackGrading();
        }

        private boolean _isClassNotes(SchoolClass schoolClass) {
            return schoolClass.getTeacher() == null || schoolClass.getTeacher().getSettings().isClassNotes();
        }

        /**
         * For example, eventPrivate true with isPrivateNotes false and isStudentNotes true gives
         * false; the public-notes flag is only checked for non-private notes.
         */
        private boolean _isStudentNotes(SchoolClass schoolClass, boolean eventPrivate) {
            return schoolClass.getTeacher() == null || (!eventPrivate && schoolClass.getTeacher().getSettings().isStudentNotes()) || (eventPrivate && schoolClass.getTeacher().getSettings().isPrivateNotes());
        }

        private boolean _isCalendar(SchoolClass schoolClass) {
            return schoolClass.getTeacher() == null || schoolClass.getTeacher().getSettings().isCalendar();
        }

        /**
         * Runs every kind of item in a fixed order. For each item it resolves the class, checks
         * the teacher's setting, deletes the matching stored data, and on writes hands the item to
         * WebTeacherData. Items whose class or student does not resolve are skipped.
         */
        private void _process(boolean delete) {
            long dateKey;
            // Grading date max values by class local id, then by date key.
            HashMap<Long, HashMap<Long, HashMap<String,Double>>> gradingDatesCache = new HashMap<>();
            SchoolClass schoolClass;
            // Keyed by web id and kept for this call only, so a class or student is loaded once
            // and the same object, with its teacher and current class, is reused by later items.
            SparseArray<SchoolClass> schoolClassesCache = new SparseArray<>();
            SparseArray<Student> studentsCache = new SparseArray<>();

            // setTransactionSuccessful is only reached if every step returns normally, and
            // endTransaction runs in the finally block either way.
            getDb().beginTransaction();
            try {

            //attendance
            if (AttendanceDates != null) {
                for (AttendanceDateRefData item : AttendanceDates) { // AttendanceDates
                    // A null class, which the lookup allows for admins, makes the item be skipped
                    // without error.
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    if (schoolClass != null && _isTrackAttendance(schoolClass)) {
                        // The existing class row for this date is removed first, so a write
                        // replaces it instead of adding a second one. The false flag selects
                        // attendance rather than checkout.
                        dateKey = Dates.parseDate(item.Data.AttendanceDate);
                        Attendance attendance = getDb().loadClassAttendance(schoolClass, dateKey, false);
                        if (attendance != null)
                            getDb().deleteAttendance(attendance);
                        if (!delete)
                            WebTeacherData.processAttendanceDate(item.Data, schoolClass, false);
                    }
                }
            }
            if (CheckoutDates != null) {
                for (CheckoutDateRefData item : CheckoutDates) { // CheckoutDates
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    if (schoolClass != null && _isShowCheckOut(schoolClass)) {
                        dateKey = Dates.parseDate(item.Data.AttendanceDate);
                        // Same replace-by-date step, with true selecting the checkout row.
                        Attendance attendance = getDb().loadClassAttendance(schoolClass, dateKey, true);
                        if (attendance != null)
                            getDb().deleteAttendance(attendance);
                        if (!delete)
                            WebTeacherData.processAttendanceDate(item.Data, schoolClass, true);
                    }
                }
            }
            if (Attendances != null) {
                for (AttendanceRefData item : Attendances) { // Attendances
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    Student student = _getStudent(item.StudentId, studentsCache);
                    if (schoolClass != null && student != null && _isTrackAttendance(schoolClass)) {
                        // The cached student can be reused across classes, so its current class is
                        // set to this item's class before the lookup and the processing.
                        student.setCurrentClassId(schoolClass.getLocalId());
                        dateKey = Dates.parseDate(item.Data.AttendanceDate);
                        Attendance attendance = getDb().loadAttendanceByDate(student, schoolClass, dateKey, false);
                        if (attendance != null)
                            getDb().deleteAttendance(attendance);
                        if (!delete)
                            WebTeacherData.processAttendance(item.Data,student,false);
                    }
                }
            }
            if (Checkouts != null) {
                for (CheckoutRefData item : Checkouts) { // Checkouts
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    Student student = _getStudent(item.StudentId, studentsCache);
                    if (schoolClass != null && student != null && _isShowCheckOut(schoolClass)) {
                        student.setCurrentClassId(schoolClass.getLocalId());
                        dateKey = Dates.parseDate(item.Data.AttendanceDate);
                        Attendance attendance = getDb().loadAttendanceByDate(student, schoolClass, dateKey, true);
                        if (attendance != null)
                            getDb().deleteAttendance(attendance);
                        if (!delete)
                            WebTeacherData.processAttendance(item.Data,student,true);
                    }
                }
            }
            //attivita
            if (Activities != null) {
                for (AikaRefData item : Activities) { // Activities
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    Student student = _getStudent(item.StudentId, studentsCache);
                    if (schoolClass != null && student != null && _isTrackAika(schoolClass)) {
                        student.setCurrentClassId(schoolClass.getLocalId());
                        // Unlike attendance, activities are deleted by the entry's UUID.
                        getDb().deleteAikas(item.Data.UUID);
                        if (!delete)
                            WebTeacherData.processAika(item.Data,student);
                    }
                }
            }
            if (Behaviors != null) {
                for (BehaviorRefData item : Behaviors) { // Behaviors
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    Student student = _getStudent(item.StudentId, studentsCache);
                    if (schoolClass != null && student != null && _isTrackBehavior(schoolClass)) {
                        student.setCurrentClassId(schoolClass.getLocalId());
                        // Behaviors are also replaced by UUID.
                        getDb().deleteBehaviors(item.Data.UUID);
                        if (!delete)
                            WebTeacherData.processBehavior(item.Data,student);
                    }
                }
            }

            if (GradingDates != null) {
                for (GradingDateRefData item : GradingDates) { //GradingDates
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    if (schoolClass != null && _isTrackGrading(schoolClass)) {
                        dateKey = Dates.parseDate(item.Data.GradingDate);
                        // Every grading of the class on this date is removed before the date is
                        // re-processed or dropped.
                        ArrayList<Grading> gradingRows = getDb().loadClassGradings(schoolClass, dateKey);
                        getDb().deleteGradings(gradingRows);
                        if (!delete) {
                            WebTeacherData.processGradingDate(item.Data, schoolClass);
                            // Keyed by class and date key. A later item of the same class and
                            // date overwrites the Values of an earlier one.
                            if (!gradingDatesCache.containsKey(schoolClass.getLocalId()))
                                gradingDatesCache.put(schoolClass.getLocalId(), new HashMap<Long, HashMap<String,Double>>());
                            gradingDatesCache.get(schoolClass.getLocalId()).put(dateKey, item.Data.Values);
                            // Rows returned here get their max value refreshed from Values, looked
                            // up by the grading type's index string. For example, Values {"2":
                            // 10.0} sets max 10.0 on a type-"2" row and saves it, while a type-"3"
                            // row keeps its old max.
                            ArrayList<Grading> nullGradings = getDb().loadStudentGradingsByDate(schoolClass, dateKey);
                            for (Grading grading : nullGradings) {
                                //refresh existing null grading.
                                String tid = grading.getGradingType().toIndex();
                                // Null when Values has no entry for this type, in which case the
                                // row is left unchanged.
                                Double mv = item.Data.Values.get(tid);
                                if (mv!=null) {
                                    grading.setMaxValue(mv);
                                    grading._save();
                                }
                            }
                        }
                    }
                }
            }

            if (Gradings != null) {
                for (GradingRefData item : Gradings) { //Gradings
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    Student student = _getStudent(item.StudentId, studentsCache);
                    if (schoolClass != null && student != null && _isTrackGrading(schoolClass)) {
                        student.setCurrentClassId(schoolClass.getLocalId());
                        dateKey = Dates.parseDate(item.Data.GradingDate);
                        // All of the student's gradings on this date; they are deleted below
                        // whether or not this is a delete pass.
                        ArrayList<Grading> gradingRows = getDb().loadGradingsByDate(student, dateKey);
                        // Stays null on a delete pass. On writes it maps each grading type to the
                        // max value stored before the delete.
                        HashMap<Grading.GradingType,Double> nullGradingsValues = null;
                        if (!delete) {
                            nullGradingsValues = new HashMap<>();
                            // Max values come from the student's own rows when there are any, and
                            // otherwise from the class rows loaded by loadStudentGradingsByDate.
                            // They must be read before deleteGradings removes the student's rows.
                            if (!gradingRows.isEmpty()) {
                                for (Grading grading: gradingRows) {
                                    nullGradingsValues.put(grading.getGradingType(),grading.getMaxValue());
                                }
                            }
                            else {
                                ArrayList<Grading> nullGradings = getDb().loadStudentGradingsByDate(schoolClass, dateKey);
                                for (Grading grading: nullGradings) {
                                    nullGradingsValues.put(grading.getGradingType(),grading.getMaxValue());
                                }
                            }
                        }
                        getDb().deleteGradings(gradingRows);
                        // Holds only the grading dates written earlier in this same pass. When
                        // this class has none, an empty map is passed so processGrading never gets
                        // null here.
                        HashMap<Long, HashMap<String,Double>> classGradingDates = gradingDatesCache.get(schoolClass.getLocalId());
                        if (!delete)
                            WebTeacherData.processGrading(item.Data, student,
                                    classGradingDates != null ? classGradingDates : new HashMap<Long, HashMap<String,Double>>(), nullGradingsValues);
                    }
                }
            }
            //student notes
            if (StudentNotes != null)
                _processStudentNotes(StudentNotes, delete,false, schoolClassesCache, studentsCache);
            if (PrivateNotes != null)
                _processStudentNotes(PrivateNotes, delete,true, schoolClassesCache, studentsCache);
            //class Notes
            if (ClassNotes != null) {
                for (ClassNoteRefData item : ClassNotes) { // ClassNotes
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    if (schoolClass != null && _isClassNotes(schoolClass)) {
                        dateKey = Dates.parseDate(item.Data.NoteDate);
                        // At most one class note per class and date is loaded and replaced.
                        ClassNote classNote = getDb().loadClassNoteByDate(schoolClass, dateKey);
                        if (classNote != null)
                            getDb().deleteClassNote(classNote);
                        if (!delete)
                            WebTeacherData.processClassNote(item.Data, schoolClass);
                    }
                }
            }
            //class and teacher events
            if (Events != null)
                _processEvents(Events, delete, schoolClassesCache);
            //student private events
            if (StudentEvents != null)
                _processStudentPrivateEvents(StudentEvents, delete);
            //calendar event registration
            if (CalendarEventReg != null)
                _processEventRegistrations(CalendarEventReg, delete);

            getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
        }


        /**
         * Applies public or private student notes by date for a class and student pair. The
         * eventPrivate flag is passed to the settings gate, the lookup and the processor alike, so
         * public and private notes on the same date stay separate rows.
         */
        private void _processStudentNotes(StudentNoteRefData[] notes,
                                          boolean delete, boolean eventPrivate,
                                          SparseArray<SchoolClass> schoolClassesCache,
                                          SparseArray<Student> studentCache) {
            long dateKey;
            for (StudentNoteRefData item: notes) { // StudentNotes or PrivateNotes
                SchoolClass schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                Student student = _getStudent(item.StudentId, studentCache);
                if (schoolClass != null && student != null && _isStudentNotes(schoolClass, eventPrivate)) {
                    student.setCurrentClassId(schoolClass.getLocalId());
                    dateKey = Dates.parseDate(item.Data.NoteDate);
                    StudentNote studentNote = getDb().loadStudentNoteByDate(student, schoolClass, dateKey, eventPrivate);
                    if (studentNote != null)
                        getDb().deleteStudentNote(studentNote);
                    if (!delete)
                        WebTeacherData.processStudentNote(item.Data, student, schoolClass, eventPrivate);
                }
            }
        }

        /**
         * Resolves the owning teacher for each class or teacher event. A class event uses the
         * class's teacher unless the user is an admin; a teacher event uses the current user's
         * teacher when the ids match, and otherwise loads the teacher by web id. With both ids 0,
         * the teacher and class stay null, which the assertion accepts only for admins.
         */
        private void _processEvents(CalendarEventRefData[] events, boolean delete, SparseArray<SchoolClass> schoolClassesCache) {
            for (CalendarEventRefData item: events) {
                Teacher teacher = null;
                SchoolClass schoolClass = null;
                App app = App.getInstance();
                if (item.ClassId!=0) {
                    schoolClass = _getSchoolClass(item.ClassId, schoolClassesCache);
                    // For admins the teacher stays null even when the class has one.
                    if (schoolClass!=null && !app.isAdmin())
                        teacher = schoolClass.getTeacher();
                } else if (item.TeacherId!=0) {
                    User theUser = app.getCurrentUser();
                    // When the event belongs to the signed-in teacher, that teacher object is used
                    // without a database load.
                    if (app.isTeacher() && item.TeacherId == theUser.getWebId())
                        teacher = theUser.getTeacher();
                    else {
                        teacher = getDb().loadTeacherByWebId(item.TeacherId);
                    }
                }
                // This is a debug check; the event is still processed when the check fails.
                Utils.debugAssert(app.isAdmin()==true || teacher != null);
                _processEvent(item.Data, delete, false, teacher, schoolClass);
            }
        }

        /**
         * Private student events have no teacher or class, so both are passed as null to the
         * shared handler.
         */
        private void _processStudentPrivateEvents(StudentCalendarEventRefData[] events, boolean delete) {
            for (StudentCalendarEventRefData item: events) {
                _processEvent(item.Data, delete, true,null,null);
            }
        }

        /**
         * Finds the stored event by teacher, class, EventId and UUID and deletes it. On writes it
         * re-creates the event with the given private flag, and false as the last argument.
         */
        private void _processEvent(WebTeacherData.ClassStudentsData.CalendarEventData eventOutData, boolean delete, boolean eventPrivate, Teacher teacher, SchoolClass schoolClass) {
            Event event = getDb().loadEventById(teacher, schoolClass, eventOutData.EventId, eventOutData.UUID);
            if (event != null)
                getDb().deleteEvent(event);
            if (!delete)
                WebTeacherData.processEvent(eventOutData, teacher, schoolClass, eventPrivate , false);
        }

        /**
         * Replaces registrations, each identified by student id, event UUID and the instance date
         * as an int date.
         */
        private void _processEventRegistrations(WebTeacherData.ClassStudentsData.StudentCalendarEventRegData[] eventRegs, boolean delete) {
            for (WebTeacherData.ClassStudentsData.StudentCalendarEventRegData item : eventRegs) {
                // Both EventUUID and InstanceDate are required; an entry missing either one is
                // reported through Utils.wtf and skipped.
                if (item.EventUUID!=null && item.InstanceDate!=null) {
                    // InstanceDate goes through Dates.toDate, then Utils.dateIntFromDate, to form
                    // the key the stored registration is looked up by.
                    EventRegistration eventReg = getDb().loadEventRegistration(item.StudentId, item.EventUUID, Utils.dateIntFromDate(Dates.toDate(item.InstanceDate)));
                    if (eventReg != null)
                        getDb().deleteEventRegistration(eventReg);
                    if (!delete)
                        WebTeacherData.processEventRegistration(item, false);
                }
                else {
                    Utils.wtf();
                }
            }
        }

    }
    /**
     * Applied before Writes, so data named in both is first removed and then written again.
     */
    public TrackingUpdates Deletes;
    public TrackingUpdates Writes;

    /**
     * Checks the cache, then loads by web id. Student and parent users fall back to their
     * contact's selected student, so any unknown id maps to that student. The assertion reports a
     * student still missing. A null result is also stored, but a null entry reads as a miss, so
     * the next lookup for that id queries again.
     */
    private static Student _getStudent(int studentId, SparseArray<Student> studentCache) {
        Student student = studentCache.get(studentId);
        if (student == null) {
            student = getDb().loadStudentByWebId(studentId);
            if (student == null && App.getInstance().isStudentOrParent()) { // fall back to the contact's selected student
                User currentUser = App.getInstance().getCurrentUser();
                if (currentUser!=null && currentUser.getContact()!=null)
                    student = currentUser.getContact().getSelectedStudent();
            }
            Utils.assertTrue("Student " + studentId + " not found", student != null);
            studentCache.put(studentId, student);
        }
        return student;
    }

    /**
     * Missing classes are asserted against except for admins, and only non-null classes are
     * cached. A found class gets the admin's own teacher for admins, or else the teacher loaded by
     * the class's teacher id. When no teacher is found, setTeacher is not called and Utils.wtf
     * reports it.
     */
    private static SchoolClass _getSchoolClass(int classId, SparseArray<SchoolClass> schoolClassesCache) {
        SchoolClass schoolClass = schoolClassesCache.get(classId);
        if (schoolClass == null) {
            schoolClass = getDb().loadSchoolClassByWebId(classId);
            Utils.assertTrue("Class " + classId + " not found",schoolClass != null || App.getInstance().isAdmin());
            if (schoolClass!=null) {
                App app = App.getInstance();
                Teacher teacher = null;
                if (app.isAdmin())
                    teacher = app.getCurrentUser().getTeacher();
                else
                    teacher = getDb().loadTeacherById(schoolClass.getTeacherId());
                if (teacher != null) {
                    schoolClass.setTeacher(teacher);
                }
                else {
                    Utils.wtf();
                }
                schoolClassesCache.put(classId, schoolClass);
            }
        }
        return schoolClass;
    }

    /**
     * Each set runs in its own transaction, deletes first; a null set is skipped.
     */
    @Override
    public void _process() {
        if ( Deletes!=null )
            Deletes._process(true);
        if ( Writes!=null )
            Writes._process(false);
    }
}
