/*
 * Runs the student and guardian attendance jobs end to end against the replacement server. While
 * inviting, the teacher's settings are applied either by qrSelfAttendance or by a lambda; the
 * invited person then signs up and works the home menu. scan hands a decoded code to the scanner
 * screen and waits for an outcome. The tests check the alert texts, which menu rows appear, and,
 * for two students, the teacher's attendance counts.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScannerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.AttendanceQRActivity;
import org.zaldatro.trackccforandroid.activities.EditClassActivity;
import org.zaldatro.trackccforandroid.activities.SelfAttendanceActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.List;

/** Self check-in and check-out of a student, the absence a guardian reports, and the already-recorded checks. */
public class UserSelfAttendanceJobsTest extends UserHomeJobs {

    /** The teacher's settings: check-out view, and self check-in by the class's QR code "ROOM1". */
    static void qrSelfAttendance(Activity settings) {
        ((CompoundButton) settings.findViewById(R.id.checkout)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.self_attendance)).setChecked(true);
        // startNext returns the screen this click started, so the click has to come before it.
        settings.findViewById(R.id.self_attendance_settings).performClick();
        Activity classes = TestSupport.startNext(settings).get();
        RecyclerView items = classes.findViewById(R.id.items);
        ((CompoundButton) items.getChildAt(0).findViewById(R.id.switch_view)).setChecked(true);
        // The code box is looked up only once the first row's switch is on, so the test waits
        // until a view with that id exists before typing into it.
        TestSupport.waitFor(() -> items.findViewById(R.id.cb_box) != null);
        TestSupport.typeInto(items.findViewById(R.id.cb_box), "ROOM1");
        classes.findViewById(R.id.leftBtn_layout).performClick();
    }

    /** Checks in or out at the scanner screen the row opened, with the code the camera reads. */
    Activity scan(Activity home, String code) {
        Activity qr = TestSupport.startNext(home).get();
        assertEquals(AttendanceQRActivity.class, qr.getClass());
        // The view is handed the text as if the camera had read it, and the assertion requires
        // that the view accepted it.
        assertTrue(((CodeScannerView) qr.findViewById(R.id.scanner_view)).deliverDecoded(code));
        // Either outcome ends the wait: the scanner screen finishing, or any alert showing. The
        // callers then check which message it was.
        TestSupport.waitFor(() -> qr.isFinishing() || !shownMessage().isEmpty());
        return qr;
    }

    @Test
    public void selfCheckInThenCheckOutAndTheAlreadyRecordedCheck() throws Exception {
        // The camera permission is granted before the home exists, for the scanner screen that the
        // Checkin row opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity home = studentHome(UserSelfAttendanceJobsTest::qrSelfAttendance);
        // Before any check-in the menu offers Checkin but not Checkout.
        assertEquals(List.of("Messages", "Calendar", "StudentReport", "ClassHeader", "Checkin"), menu(home));

        tapRow(home, "Checkin");
        Activity qr = scan(home, "ROOM1");
        // dialog() returns the last AlertDialog shown, even one that has since been closed.
        assertEquals(home.getString(R.string.checkin_reported), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(qr::isFinishing);
        // check-out is offered once the check-in is present (after the sync that the post asks for)
        TestSupport.waitFor(() -> menu(home).contains("Checkout"));
        // Checkout is added after Checkin, and the other five rows keep their order.
        assertEquals(List.of("Messages", "Calendar", "StudentReport", "ClassHeader", "Checkin", "Checkout"), menu(home));

        // No scan follows this tap: the already-recorded alert is asserted straight after it.
        tapRow(home, "Checkin");
        assertEquals(home.getString(R.string.checkin_already_recorded), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tapRow(home, "Checkout");
        scan(home, "ROOM1");
        assertEquals(home.getString(R.string.checkout_reported), message(dialog()));
    }

    @Test
    public void twoStudentsCheckInByQrOnTheSameDay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The arrays follow ANN's layout of first name, last name, guardian email and student
        // email. Cal Day has only two entries, so nobody signs up for him.
        invite(UserSelfAttendanceJobsTest::qrSelfAttendance, new String[]{"Ruth", "Lee", null, "ruth@example.com"},
                new String[]{"Tomas", "Lee", null, "tomas@example.com"}, new String[]{"Cal", "Day"});
        for (String first : new String[]{"Ruth", "Tomas"}) {
            Activity home = signUp(User.Role.Student, first, first.toLowerCase() + "@example.com");
            tapRow(home, "Checkin");
            // The name is the assertion message, so a failure shows which student it came from; ""
            // means no alert showed before the scan.
            assertEquals(first, "", shownMessage());
            Activity qr = scan(home, "ROOM1");
            assertEquals(first, home.getString(R.string.checkin_reported), shownMessage());
            TestSupport.waitFor(qr::isFinishing);
            // Waits for the syncs that follow the check-in before signing out. Then the home is
            // finished and destroyed, so the next sign-up starts a new session.
            settle();
            App.getInstance().logout();
            home.finish();
            TestSupport.controller(home).pause().stop().destroy();
        }
        // The sample teacher who sent the invites signs in to see both check-ins.
        Activity teacher = TestSupport.signIn(User.Role.Teacher, "sample.teacher@demo.example", "password");
        settle();
        Activity att = AttendanceJobsBase.openRow(teacher, ClassListItem.ItemType.Attendance).get();
        // Ruth and Tomas checked in and Cal did not, which gives 3 students with 2 present.
        assertEquals("3 students - 2 present", AttendanceJobsBase.status(att));
        AttendanceJobsBase.toolbar(att, ToolbarButton.Name.AttendanceView);
        assertEquals("1", ((TextView) AttendanceJobsBase.rowView(att, Attendance.AttendanceValue.values().length - 1).findViewById(R.id.total)).getText().toString());
    }

    @Test
    public void guardianReportsAnAbsenceAndOpensTheClassInfo() throws Exception {
        // The teacher turns on the parent attendance switch, and ANN's row makes Pat the guardian
        // who is invited.
        Activity home = parentHome(settings -> ((CompoundButton) settings.findViewById(R.id.parent_attendance)).setChecked(true), ANN);
        // For a guardian, Absence takes the place of Checkin.
        assertEquals(List.of("Messages", "Calendar", "StudentReport", "ClassHeader", "Absence"), menu(home));

        ListView list = home.findViewById(R.id.menu);
        // The row is bound through the adapter so that its arrow has a listener. The screen it
        // starts is only recorded by the shadow, which getNextStartedActivity then reads.
        list.getAdapter().getView(menu(home).indexOf("ClassHeader"), null, list).findViewById(R.id.arrow).performClick();
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(EditClassActivity.class.getName(), info.getComponent().getClassName());
        // The default of false makes a missing ReadOnly extra fail the assertion.
        assertTrue(info.getBooleanExtra("ReadOnly", false));

        tapRow(home, "Absence");
        Activity absence = TestSupport.startNext(home).get();
        assertEquals(SelfAttendanceActivity.class, absence.getClass());
        // The default of -1 makes a missing extra fail rather than match.
        assertEquals(Attendance.AttendanceValue.AbsentExcused.toInteger(), absence.getIntent().getIntExtra("AttendanceValue", -1));
        // The right toolbar button sends the report, and the wait ends only when the
        // absence-reported alert shows.
        absence.findViewById(R.id.rightBtn_layout).performClick();
        TestSupport.waitFor(() -> shownMessage().equals(home.getString(R.string.absence_reported)));
    }
}
