/*
 * Robolectric calendar tests that share one school on one replacement server across the whole
 * class. The school is built through the app on the first call to admin(), and every later call
 * reuses it and only signs the admin in again. sTess records whether Tess's teacher account has
 * been made, so her test either finishes the invitation or signs in with the password it set,
 * whichever run comes first. sSignInLogs holds the server's exception log count after sign-in, so
 * tests can assert that their own steps logged nothing more. stopSchool runs after the class and
 * clears all three statics.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.activities.ContactTeacherActivity;
import org.zaldatro.trackccforandroid.activities.EventActivity;
import org.zaldatro.trackccforandroid.activities.StudentCalendarsActivity;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;

/** Calendars in a school: the admin's calendars and a school teacher's school calendar. */
@RunWith(RobolectricTestRunner.class)
public class SchoolCalendarJobsTest extends CalendarJobs {
    /**
     * Sign-in emails of the admin and the school's two teachers.
     */
    static final String ADA = "ada.admin@demo.example", TESS = "tess.teacher@demo.example", TOM = "tom.teacher@demo.example";
    /**
     * Server shared by every test in the class; null until the first admin() call and again after
     * stopSchool.
     */
    private static WebServiceReplacement sSchool;
    private static boolean sTess;
    private static int sSignInLogs;

    @AfterClass
    public static void stopSchool() {
        if (sSchool != null)
            sSchool.stop();
        sSchool = null;
        sTess = false;
        sSignInLogs = 0;
    }

    /**
     * The admin home of a school made through the app (TestSupport.createSchool, setupSchool): the
     * all-school calendar and event registrations switched on for its teachers, Sam Pupil, classes
     * Art and Music, teachers Tess and Tom in both, a teacher event "Tom's meeting" today.
     */
    static Activity admin() throws Exception {
        // The first call starts the server and returns the admin screen that built the school,
        // leaving sSignInLogs at its reset value of 0; if building fails, stopSchool clears the
        // half-made state and the error is rethrown.
        if (sSchool == null) {
            sSchool = TestSupport.startServer();
            try {
                return school();
            } catch (Throwable e) {
                stopSchool();
                throw e;
            }
        }
        // Later calls set a fixed ANDROID_ID and point WebUtils at the shared server before
        // signing in, so this test's app reaches the school built earlier.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        WebUtils.setWsDomain(sSchool.baseUrl());
        Activity admin = TestSupport.signIn(User.Role.Admin, ADA, "secret1");
        TestSupport.settle();
        // the admin's first post may come before its terms (an app's report of the sign-in itself)
        sSignInLogs = sSchool.exceptionLogs().size();
        return admin;
    }

    /**
     * Creates the school, turns on the all-school calendar and event registrations, then saves and
     * posts them before setupSchool adds the student, classes and teachers.
     */
    private static Activity school() {
        Activity admin = TestSupport.createSchool(ADA, "secret1", "Test School");
        TeacherSettings settings = App.getInstance().getCurrentUser().getAdmin().getTeacherSettings();
        settings.setAllSchoolCalendar(true);
        settings.setEventRegistrations(true);
        settings.save();
        BaseActivity.getWeb().postSchoolSettings();
        TestSupport.setupSchool(admin, new String[]{"Sam Pupil"}, new String[]{"Art", "Music"},
                new String[][]{{"Tess", "Teacher", TESS}, {"Tom", "Teacher", TOM}});
        Event meeting = new Event(null, day(0));
        // The loop keeps the last teacher named Tom; if there is none, the meeting is saved
        // without a teacher.
        for (Teacher t : App.getInstance().getCurrentUser().getAdmin().getTeachers())
            if (t.getFirstName().equals("Tom"))
                meeting.setTeacher(t);
        meeting.setTitle("Tom's meeting");
        // The event is marked dirty so postSchoolData sends it; the time from uploaded() is taken
        // before the post and passed to waitForUpload.
        meeting.setDirty(true);
        meeting.save();
        long since = uploaded();
        BaseActivity.getWeb().postSchoolData();
        waitForUpload(since);
        return admin;
    }

    /**
     * Opens the calendar row of the admin's R.id.teachers list and lets its events load.
     */
    static ActivityController<CalendarActivity> adminCalendar(Activity admin) {
        ActivityController<CalendarActivity> cal = open(admin, admin.findViewById(R.id.teachers), admin.getString(R.string.calendar), null);
        settle();
        return cal;
    }

    /** Adds an event from the admin's calendar: scope, then teacher or class when asked, then title. */
    static void addEvent(ActivityController<CalendarActivity> cal, String scope, String owner, String title) {
        tool(cal.get(), 1); // Add event
        EventActivity event = CalendarJobs.<EventActivity>next(cal).get();
        event.findViewById(R.id.admin_scope).performClick();
        pickName(event, scope);
        if (owner != null) {
            // A teacher-specific scope asks for a teacher, and any other scope with an owner asks
            // for a class; the school-wide case passes null and picks neither.
            event.findViewById(scope.equals(event.getString(R.string.teacher_specific)) ? R.id.teacher : R.id.school_class).performClick();
            pickName(event, owner);
        }
        ((EditText) event.findViewById(R.id.title)).setText(title);
        // since is read before saving so waitForUpload follows this event's upload; a finishing
        // screen shows the required checks passed.
        long since = uploaded();
        navRight(event);
        assertTrue(event.isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
    }

    @Test
    public void adminAddsSchoolTeacherAndClassEventsAfterTheRequiredChecks() throws Exception {
        Activity admin = admin();
        ActivityController<CalendarActivity> cal = adminCalendar(admin);
        assertEquals(admin.getString(R.string.school_calendar_title), ((TextView) cal.get().findViewById(R.id.navbarTitle)).getText());
        // An empty event is refused in order: first with no scope, then teacher-specific with no
        // teacher, then class-specific with no class.
        tool(cal.get(), 1); // Add event
        ActivityController<EventActivity> ec = next(cal);
        EventActivity event = ec.get();
        assertEquals(View.VISIBLE, event.findViewById(R.id.admin_scope).getVisibility());
        navRight(event);
        assertEquals(event.getString(R.string.scope_is_required), message(dialog()));
        ok();
        event.findViewById(R.id.admin_scope).performClick();
        pickName(event, event.getString(R.string.teacher_specific));
        assertEquals(View.VISIBLE, event.findViewById(R.id.teacher).getVisibility());
        navRight(event);
        assertEquals(event.getString(R.string.teacher_is_required), message(dialog()));
        ok();
        event.findViewById(R.id.admin_scope).performClick();
        pickName(event, event.getString(R.string.class_specific));
        navRight(event);
        assertEquals(event.getString(R.string.class_is_required), message(dialog()));
        ok();
        // The unsaved event is finished and the calendar brought back before the real events are
        // added.
        event.finish();
        back(cal);

        addEvent(cal, admin.getString(R.string.teacher_specific), "Tom Teacher", "Duty");
        addEvent(cal, admin.getString(R.string.class_specific), "Art", "Art show");
        addEvent(cal, admin.getString(R.string.school_wide), null, "Holiday");
        // Expected rows for teacher and class events join a mark, the owner and the title with
        // bars; only the start of the class row is checked, and the school-wide event shows the
        // title alone.
        assertEquals("TT|Tom Teacher|Duty", row(cal.get(), "Duty"));
        assertTrue(row(cal.get(), "Art show"), row(cal.get(), "Art show").startsWith("A|Art|"));
        assertEquals("Holiday", row(cal.get(), "Holiday"));
        // The log count must match the one taken after sign-in, so adding events logged no server
        // exception.
        assertEquals(sSchool.exceptionLogs().toString(), sSignInLogs, sSchool.exceptionLogs().size());
    }

    @Test
    public void schoolTeacherSwitchesToTheSchoolCalendar() throws Exception {
        admin();
        App.getInstance().logout();
        Activity home;
        // On the first run Tess finishes her invitation: the last mail to her that starts as a
        // teacher-account mail is used, its last space-separated word is passed as the temporary
        // password, and secret2 is set. Later runs sign in with secret2.
        if (!sTess) {
            String created = null;
            for (String mail : sSchool.outbox())
                if (mail.startsWith("To " + TESS + ": a teacher account"))
                    created = mail;
            home = TestSupport.signInNewSchoolTeacher(TESS, created.substring(created.lastIndexOf(' ') + 1), "secret2");
            sTess = true;
        } else {
            home = TestSupport.signIn(User.Role.Teacher, TESS, "secret2");
            TestSupport.settle();
        }
        ActivityController<CalendarActivity> cal = open(home, home.findViewById(R.id.classes),
                home.getString(R.string.combined_calendar_menu), null);
        settle();
        // The teacher's combined calendar offers the calendar type switch and at first does not
        // show Tom's meeting.
        assertEquals(View.VISIBLE, cal.get().findViewById(R.id.calendar_type).getVisibility());
        assertFalse(titlesOn(cal.get(), day(0)).contains("Tom's meeting"));
        cal.get().findViewById(R.id.school_calendar).performClick();
        // Choosing the school calendar starts a request for all school events; the test waits
        // until the activity's mGetAllSchoolEventsRequest field is cleared, then idles so the rows
        // refresh.
        TestSupport.waitFor(() -> field(cal.get(), "mGetAllSchoolEventsRequest") == null);
        idle();
        assertTrue(App.getInstance().isAllSchoolCalendar());
        // Tom's meeting now shows, and opening it gives an event with no Edit that names Tom as
        // the teacher.
        assertEquals("TT|Tom Teacher|Tom's meeting", row(cal.get(), "Tom's meeting"));
        tapEvent(cal.get(), "Tom's meeting");
        ActivityController<EventActivity> ec = next(cal);
        assertEquals(View.INVISIBLE, ec.get().findViewById(R.id.rightlabel).getVisibility()); // another teacher's: no Edit
        assertEquals("Tom Teacher", value(ec.get(), R.id.teacher));
        ec.get().finish();
        back(cal);
        // Switching back to my calendar clears the app's all-school flag and hides the meeting
        // again.
        cal.get().findViewById(R.id.my_calendar).performClick();
        idle();
        assertFalse(App.getInstance().isAllSchoolCalendar());
        assertFalse(titlesOn(cal.get(), day(0)).contains("Tom's meeting"));
    }

    @Test
    public void adminOpensAStudentsCalendar() throws Exception {
        Activity admin = admin();
        // The student calendar list shows Sam first; tapping opens his calendar, and the test
        // waits for the mGetTeacherStudentEventsRequest field to clear before reading it.
        ActivityController<StudentCalendarsActivity> students = open(admin, admin.findViewById(R.id.teachers),
                admin.getString(R.string.student_calendar_menu), null);
        ListView list = students.get().findViewById(R.id.students);
        assertEquals("Sam Pupil", ((Student) list.getAdapter().getItem(0)).getName());
        tapRow(list, 0);
        ActivityController<CalendarActivity> cal = next(students);
        settle();
        TestSupport.waitFor(() -> field(cal.get(), "mGetTeacherStudentEventsRequest") == null);
        idle();
        assertEquals("Sam Pupil", ((TextView) cal.get().findViewById(R.id.navbarTitle)).getText());
        assertEquals(2, tools(cal.get())); // list/month and search: no add
        // Sam's calendar shows Tom's meeting today, and no server exception was logged after
        // sign-in.
        assertTrue(titlesOn(cal.get(), day(0)).toString(), titlesOn(cal.get(), day(0)).contains("Tom's meeting"));
        assertEquals(sSchool.exceptionLogs().toString(), sSignInLogs, sSchool.exceptionLogs().size());
    }

    @Test
    public void adminWritesToTheTeacherOfAnEvent() throws Exception {
        Activity admin = admin();
        ActivityController<CalendarActivity> cal = adminCalendar(admin);
        tapEvent(cal.get(), "Tom's meeting");
        ActivityController<EventActivity> ec = next(cal);
        // The admin can edit this teacher's event, so the right label reads Edit.
        assertEquals(ec.get().getString(R.string.Edit), ((TextView) ec.get().findViewById(R.id.rightlabel)).getText());
        assertEquals(3, tools(ec.get())); // delete, email teacher, share
        tool(ec.get(), 1); // Email teacher
        // Email teacher starts ContactTeacherActivity with the teacher's name and web id; Tom is
        // looked up again to compare the id.
        Intent mail = shadowOf(ec.get()).getNextStartedActivity();
        assertEquals(ContactTeacherActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("Tom Teacher", mail.getStringExtra("TeacherName"));
        Teacher tom = null;
        for (Teacher t : App.getInstance().getCurrentUser().getAdmin().getTeachers())
            if (t.getFirstName().equals("Tom"))
                tom = t;
        assertEquals(tom.getWebId(), mail.getLongExtra("TeacherId", 0));
    }
}
