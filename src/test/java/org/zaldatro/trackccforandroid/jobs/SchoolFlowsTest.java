/*
 * Runs whole school scenarios under Robolectric against a local WebServiceReplacement. In each
 * test an admin creates and sets up a school through the TestSupport helpers and signs out. The
 * school's teacher then signs in, and the test checks what the app loaded, showed or stored for
 * that teacher. The server handle is kept in a field so the teardown can stop it whether the test
 * passed or failed.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zaldatro.trackccforandroid.TestSupport.*;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.NavigationBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * The flows of a new school (webapi.md section 6) through the app's own screens and requests: an admin account
 * created in the app sets up a school whose teacher signs in with the school's default password, changes it and
 * syncs; and that teacher's own settings screen. The guardian and non-email student flows are in
 * SchoolAccountsJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolFlowsTest {
    /**
     * Set by each test as its first step; it stays null only if a test fails before the server
     * starts, which the teardown checks for.
     */
    private WebServiceReplacement mServer;

    /**
     * The full TestSupport name is needed here: inside this class the simple name stopServer
     * refers to this method, which hides the statically imported helper of the same name.
     */
    @After
    public void stopServer() throws InterruptedException {
        if (mServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    @Test
    public void adminSetsUpASchoolWhoseTeacherSignsInChangesTheDefaultPasswordAndSyncs() throws Exception {
        mServer = startServer();
        Activity admin = createSchool("ada@school.example", "secret1", "Hill School");
        // One class and two students give the teacher something to load; the teacher's email is
        // the name used to sign in below.
        setupSchool(admin, new String[]{"Sam Pupil", "Tia Pupil"}, new String[]{"Math"},
                new String[][]{{"Tom", "Teach", "tom@school.example"}});
        signOut(admin);

        // First sign-in with the school's default password, which the helper replaces with the
        // third argument; the asserts below check that the password-change flag was cleared and
        // that Math came down with both students.
        Activity teacher = signInNewSchoolTeacher("tom@school.example", "zaldatro", "tompass1");
        assertEquals("TeacherActivity", teacher.getClass().getSimpleName());
        assertTrue(App.getInstance().isSchoolTeacher());
        assertFalse(App.getInstance().getCurrentUser().isNeedChangePassword());
        // The navigation bar of a school teacher shows the school's name.
        assertEquals("Hill School", ((NavigationBar) teacher.findViewById(R.id.navbar)).getTitle());
        Teacher tom = App.getInstance().getCurrentUser().getTeacher();
        assertEquals(1, tom.getCurrentClasses().size());
        assertEquals("Math", tom.getCurrentClasses().get(0).getName());
        assertEquals(2, tom.getCurrentClasses().get(0).getStudents().size());
        signOut(teacher);
        // A fresh sign-in with the new password, not the default one, must again reach the teacher
        // home.
        assertEquals("TeacherActivity", signIn(org.zaldatro.trackccforandroid.objects.User.Role.Teacher,
                "tom@school.example", "tompass1").getClass().getSimpleName());
    }

    @Test
    public void schoolTeacherTurnsSelfAttendanceOffAndItStaysOff() throws Exception {
        mServer = startServer();
        Activity admin = createSchool("ada@school.example", "secret1", "Hill School");
        setupSchool(admin, new String[]{"Sam Pupil"}, new String[]{"Math"}, new String[][]{{"Tom", "Teach", "tom@school.example"}});
        // the admin lets teachers customise self attendance and turns it on with a QR code for Math
        toolbar(admin, ToolbarButton.Name.Settings);
        // Wraps the settings screen that the toolbar tap started, so its views can be driven.
        ActivityController<Activity> settings = open(admin);
        ((CompoundButton) settings.get().findViewById(R.id.self_attendance)).setChecked(true);
        ((CompoundButton) settings.get().findViewById(R.id.customize_attendance)).setChecked(true);
        settings.get().findViewById(R.id.self_attendance_settings).performClick();
        ActivityController<Activity> self = open(settings.get());
        RecyclerView items = self.get().findViewById(R.id.items);
        ((CompoundButton) row(items, 0).findViewById(R.id.switch_view)).setChecked(true);
        // Lets the switch change take effect before the QR field in the next row is filled.
        settle();
        enter(row(items, 1).findViewById(R.id.cb_box), "MATH-QR");
        navBar(self.get(), false);
        close(self, settings.get());
        navBar(settings.get(), false);
        // The settings screen finishes only after its save completes, so the test waits before
        // handing control back to the admin home.
        waitFor(settings.get()::isFinishing);
        close(settings, admin);
        settle();
        signOut(admin);

        Activity teacher = signInNewSchoolTeacher("tom@school.example", "zaldatro", "tompass1");
        toolbar(teacher, ToolbarButton.Name.Settings);
        ActivityController<Activity> own = open(teacher);
        // A school teacher gets this settings screen rather than the admin's.
        assertEquals("OtherTeacherSettingsActivity", own.get().getClass().getSimpleName());
        CompoundButton selfAttendance = own.get().findViewById(R.id.self_attendance);
        assertEquals(View.VISIBLE, selfAttendance.getVisibility());
        // Checked because the admin turned self attendance on for Math.
        assertTrue(selfAttendance.isChecked());
        selfAttendance.setChecked(false);
        ((CompoundButton) own.get().findViewById(R.id.feedback)).setChecked(true);
        // Leaving the screen saves both switches.
        navBar(own.get(), false);
        close(own, teacher);
        settle();
        assertTrue(App.getInstance().isAudibleBehaviorFeedback());
        Teacher tom = App.getInstance().getCurrentUser().getTeacher();
        // Every class the teacher has in the local database must now have self attendance and the
        // QR code off; the class name is the failure message.
        for (SchoolClass stored : App.getInstance().getDb().loadAllClasses(tom, false))
            assertFalse(stored.getName(), stored.isSelfAttendance() || stored.isAttendanceQR());
    }
}
