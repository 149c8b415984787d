/*
 * Each test runs against the teacher-role database from App. That database holds one inserted
 * teacher, who is the current user's teacher and whose current term is "2024 - 2025". The helpers
 * _class and _student insert rows at once, and a class takes the teacher's term at the time it is
 * inserted. The tests cover loading by term, rows flagged deleted and attendance lookup.
 */
package org.zaldatro.trackccforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

import java.util.ArrayList;

/** The database rules that the data screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private DbHelper mDb;
    private Teacher mTeacher;

    /**
     * The role database is set before getDb is called. The teacher is inserted before any class
     * refers to it.
     */
    @Before
    public void openTeacherDb() {
        App app = App.getInstance();
        app.setDatabaseForRole(User.Role.Teacher);
        User user = new User("teacher@school.example");
        user.setCurrentRole(User.Role.Teacher);
        app.setCurrentUser(user);
        mDb = app.getDb();
        mTeacher = new Teacher("Tess", "Teacher", "Ms. T");
        mTeacher.setCurrentTermName("2024 - 2025");
        mDb.insertTeacher(mTeacher);
        user.setTeacher(mTeacher);
    }

    /**
     * The class is saved at once, so its term is whatever the teacher's current term is at the
     * time of this call.
     */
    private SchoolClass _class(String name) {
        SchoolClass sc = new SchoolClass(mTeacher, null, name, null);
        mDb.insertSchoolClass(sc);
        return sc;
    }

    private Student _student(SchoolClass sc, String first) {
        Student s = new Student(sc, first, "Lee", null);
        mDb.insertStudent(s);
        return s;
    }

    @Test
    public void aClassWithStudentsIsSavedAndLoadedForItsTerm() {
        SchoolClass math = _class("Math");
        _student(math, "Ann");
        _student(math, "Bob");
        // Changing the term before inserting Art puts Art and Cy in "2025 - 2026". Loading "2024 -
        // 2025" therefore yields only Ann and Bob.
        mTeacher.setCurrentTermName("2025 - 2026");
        _student(_class("Art"), "Cy");

        ArrayList<Student> students = mDb.loadStudentsForTerm(mTeacher, "2024 - 2025");
        assertEquals(2, students.size());
        SchoolClass loaded = mDb.loadSchoolClassById(math.getLocalId());
        assertEquals("Math", loaded.getName());
        assertEquals("2024 - 2025", loaded.getTermName());
        assertEquals(2, loaded.getStudents().size());
        // Ann comes first, matching the order in which the students were inserted.
        assertEquals("Ann", loaded.getStudents().get(0).getFirstName());
    }

    @Test
    public void rowsFlaggedDeletedAreSkippedUnlessAskedFor() {
        SchoolClass math = _class("Math");
        Student ann = _student(math, "Ann");
        _student(math, "Bob");
        SchoolClass art = _class("Art");
        // Deletion is only a flag saved through update, so the rows stay in the database for the
        // loads below.
        art.setDeleted(true);
        mDb.updateSchoolClass(art);
        ann.setDeleted(true);
        mDb.updateStudent(ann);

        // With false, the flagged Art is left out, giving 1. With true, it is included, giving 2.
        assertEquals(1, mDb.loadAllClasses(mTeacher, false).size());
        assertEquals(2, mDb.loadAllClasses(mTeacher, true).size());
        assertNull(mDb.loadSchoolClassById(art.getLocalId()));
        // The single-argument load skips the flagged class, while this overload with a true second
        // argument still returns it.
        assertNotNull(mDb.loadSchoolClassById(art.getLocalId(), true, false));
        // The class's own student list skips the flagged Ann, but loadAllStudents still counts
        // her, giving 2.
        assertEquals(1, mDb.loadSchoolClassById(math.getLocalId()).getStudents().size());
        assertEquals(2, mDb.loadAllStudents(math).size());
    }

    @Test
    public void attendanceIsLoadedByStudentClassAndDate() {
        SchoolClass math = _class("Math");
        SchoolClass art = _class("Art");
        Student ann = _student(math, "Ann");
        long day = Calendars.toBeginningOfToday().getTimeInMillis();
        mDb.insertAttendance(new Attendance(ann, Attendance.AttendanceValue.Tardy, day, day, false));
        // This second record is dated the next day, so a lookup by day must tell it apart from the
        // Tardy record.
        Attendance other = new Attendance(ann, Attendance.AttendanceValue.Present, Calendars.nextDay(day), day, false);
        mDb.insertAttendance(other);

        Attendance found = mDb.loadAttendanceByDate(ann, math, day, false);
        assertEquals(Attendance.AttendanceValue.Tardy, found.getValue());
        // With the last argument true, the Tardy row inserted with false is not returned.
        assertNull(mDb.loadAttendanceByDate(ann, math, day, true));
        // Ann has a record for this day, yet Art finds nothing, so the class takes part in the
        // match.
        assertNull(mDb.loadAttendanceByDate(ann, art, day, false));
        // A null class still finds the next day's Present record.
        assertEquals(Attendance.AttendanceValue.Present,
                mDb.loadAttendanceByDate(ann, null, Calendars.nextDay(day), false).getValue());
    }
}
