package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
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
import org.zaldatro.trackccforandroid.activities.EventActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.web.WebUtils;

/** jobsD A1-A3, A5, A6, A12 in a school: the admin's calendars and a school teacher's school calendar. */
@RunWith(RobolectricTestRunner.class)
public class SchoolCalendarJobsTest extends CalendarJobs {
    static final String ADA = "ada.admin@demo.example", TESS = "tess.teacher@demo.example", TOM = "tom.teacher@demo.example";
    private static WebServiceReplacement sSchool;
    private static boolean sTess;

    @AfterClass
    public static void stopSchool() {
        if (sSchool != null)
            sSchool.stop();
        sSchool = null;
        sTess = false;
    }

    /**
     * The admin home of a school made through the app (TestSupport.createSchool, setupSchool): the
     * all-school calendar and event registrations switched on for its teachers, Sam Pupil, classes
     * Art and Music, teachers Tess and Tom in both.
     */
    static Activity admin() throws Exception {
        if (sSchool == null) {
            sSchool = TestSupport.startServer();
            Activity admin = TestSupport.createSchool(ADA, "secret1", "Test School");
            TeacherSettings settings = App.getInstance().getCurrentUser().getAdmin().getTeacherSettings();
            settings.setAllSchoolCalendar(true);
            settings.setEventRegistrations(true);
            settings.save();
            BaseActivity.getWeb().postSchoolSettings();
            TestSupport.setupSchool(admin, new String[]{"Sam Pupil"}, new String[]{"Art", "Music"},
                    new String[][]{{"Tess", "Teacher", TESS}, {"Tom", "Teacher", TOM}});
            return admin;
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        WebUtils.setWsDomain(sSchool.baseUrl());
        Activity admin = TestSupport.signIn(User.Role.Admin, ADA, "secret1");
        TestSupport.settle();
        return admin;
    }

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
            event.findViewById(scope.equals(event.getString(R.string.teacher_specific)) ? R.id.teacher : R.id.school_class).performClick();
            pickName(event, owner);
        }
        ((EditText) event.findViewById(R.id.title)).setText(title);
        long since = uploaded();
        navRight(event);
        assertTrue(event.isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
    }

    @Test
    public void a1a5AdminAddsSchoolTeacherAndClassEventsAfterTheRequiredChecks() throws Exception {
        Activity admin = admin();
        ActivityController<CalendarActivity> cal = adminCalendar(admin);
        assertEquals(admin.getString(R.string.school_calendar_title), ((TextView) cal.get().findViewById(R.id.navbarTitle)).getText());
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
        event.finish();
        back(cal);

        addEvent(cal, admin.getString(R.string.teacher_specific), "Tom Teacher", "Duty");
        addEvent(cal, admin.getString(R.string.class_specific), "Art", "Art show");
        addEvent(cal, admin.getString(R.string.school_wide), null, "Holiday");
        assertEquals("TT|Tom Teacher|Duty", row(cal.get(), "Duty"));
        assertTrue(row(cal.get(), "Art show"), row(cal.get(), "Art show").startsWith("A|Art|"));
        assertEquals("|Holiday", row(cal.get(), "Holiday"));
        System.out.println(sSchool.exceptionLogs());
    }
}
