/*
 * Robolectric tests of the parent home screen for a guardian signed in through parentHome with a
 * student such as ANN. They cover the contact and student link created at sign-in, logout on a
 * stale parent id, and menu and toolbar contents that follow the teacher settings and the latest
 * sync. They also cover refresh with and without network, choosing between two children, the
 * intents of each entry point, and removing access. Screen contents are read through the menu,
 * toolbar and title helpers of UserHomeJobs. settle after an action lets pending syncs and the
 * refreshed screen finish before the checks.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.activities.ContactSettingsActivity;
import org.zaldatro.trackccforandroid.activities.ContactTeacherActivity;
import org.zaldatro.trackccforandroid.activities.MainActivity;
import org.zaldatro.trackccforandroid.activities.MessageActivity;
import org.zaldatro.trackccforandroid.activities.ParentActivity;
import org.zaldatro.trackccforandroid.activities.StudentReportActivity;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.objects.Parent;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.List;

/** The parent home of a guardian the teacher invited through the app (its start also uninvited). */
@RunWith(RobolectricTestRunner.class)
public class StudentParentHomeJobsTest extends UserHomeJobs {

    @Test
    public void signInCreatesTheGuardianContactLinkedToTheStudentAndAStaleIdLogsOut() throws Exception {
        // The first argument can change the teacher settings (see the test below); null leaves
        // them as they are.
        Activity home = parentHome(null, ANN);
        assertEquals(ParentActivity.class, home.getClass());
        User user = App.getInstance().getCurrentUser();
        // The signed-in user's parent id loads the guardian record, which must link exactly one
        // student, Ann.
        Parent parent = Parent.loadParent(user.getParentId());
        assertEquals("Pat", parent.getFirstName());
        assertEquals(1, parent.getStudents().size());
        assertEquals("Ann", parent.getStudents().get(0).getFirstName());

        // Deleting every parent row leaves the user's parent id pointing at nothing.
        App.getInstance().getDb().getWritableDatabase().delete("parent", null, null);
        // MainActivity still routes the signed-in user to ParentActivity. Built from that intent,
        // the home finishes at once and the account name is cleared, so the user is logged out.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ParentActivity.class.getName(), next.getComponent().getClassName());
        // a screen that finishes in onCreate gets no onStart
        assertTrue(Robolectric.buildActivity(ParentActivity.class, next).create().get().isFinishing());
        assertNull(App.getInstance().getAccountName());
        // Robolectric ends the app with onTerminate (never called on a device), which closes the database
        App.getInstance().setDatabaseForRole(User.Role.Parent);
    }

    @Test
    public void homeMenuAndToolbarFollowTheTeacherSettings() throws Exception {
        // Turning off the messages switch in the teacher settings drops the Messages row. The
        // toolbar keeps these four buttons in this order.
        Activity home = parentHome(settings -> ((CompoundButton) settings.findViewById(R.id.messages)).setChecked(false), ANN);
        assertEquals("Ann Lee\nDemo School", title(home));
        assertEquals(List.of("Calendar", "StudentReport"), menu(home));
        assertEquals(List.of(ToolbarButton.Name.MyAccount, ToolbarButton.Name.Settings, ToolbarButton.Name.ContactTeacher,
                ToolbarButton.Name.DeleteStudent), toolbar(home));
    }

    @Test
    public void uninvitedParentAndStudentSeeTheHelpRowAfterTheFirstSync() throws Exception {
        // Uses a fresh server, where the new accounts have no link to a student, so after the
        // first sync each home shows only Help.
        mServer = TestSupport.startServer();
        Activity home = signUp(User.Role.Parent, "Pat", "pat.lee@example.com");
        assertEquals(List.of("Help"), menu(home));
        // Signs the parent out so the student can sign up in the same app.
        TestSupport.signOut(home);
        assertEquals(List.of("Help"), menu(signUp(User.Role.Student, "Ann", "ann.lee@example.com")));
    }

    @Test
    public void refreshNowSyncsAgainButWithoutNetworkShowsTheAlert() throws Exception {
        Activity home = parentHome(null, ANN);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real network info so it can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the refresh button shows the no-network alert and starts no
        // update.
        home.findViewById(R.id.rightBtn_layout).performClick();
        assertEquals(home.getString(R.string.error_no_network), message(dialog()));
        assertFalse(App.getInstance().isGettingUserDataUpdates());

        shadowOf(cm).setActiveNetworkInfo(online);
        home.findViewById(R.id.rightBtn_layout).performClick();
        // Once online, the same button starts an update, and after it finishes the Messages row is
        // present.
        assertTrue(App.getInstance().isGettingUserDataUpdates());
        settle();
        assertEquals(List.of("Messages", "Calendar", "StudentReport"), menu(home));
    }

    @Test
    public void switchBetweenTwoChildren() throws Exception {
        // The extra array adds a second child, Ben, for the same guardian email, so the first sync
        // brings two children.
        Activity home = parentHome(null, ANN, new String[]{"Ben", "Lee", "pat.lee@example.com", null});
        // the first sync brings two children and none is chosen yet: the app asks
        pick(dialog(), "Ben");
        settle();
        assertEquals("Ben Lee\nDemo School", title(home));
        // SelectStudent opens the same picker again. Choosing Ann changes the title and menu to
        // hers.
        TestSupport.clickToolbar(home, ToolbarButton.Name.SelectStudent);
        pick(dialog(), "Ann");
        settle();
        assertEquals("Ann Lee\nDemo School", title(home));
        assertEquals(List.of("Messages", "Calendar", "StudentReport"), menu(home));
    }

    @Test
    public void entryPointsOpenMessagesCalendarReportContactTeacherAndSettings() throws Exception {
        Activity home = parentHome(null, ANN);
        tapRow(home, "Messages");
        // Each read takes the started intent off the queue, so the next read sees only the screen
        // started after it.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        // Messages opens addressed to the student's teacher by name.
        assertEquals(List.of("Sample Teacher"), next.getSerializableExtra("ReceiverNames"));
        tapRow(home, "Calendar");
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        // The calendar opens in the student scope, passed as its integer value.
        assertEquals(Events.Scope.Student.toInteger(), next.getIntExtra("Scope", -1));
        tapRow(home, "StudentReport");
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(StudentReportActivity.class.getName(), next.getComponent().getClassName());
        // The report opens as a single page at position 0.
        assertTrue(next.getBooleanExtra("SinglePage", false));
        assertEquals(0, next.getIntExtra("Position", -1));
        TestSupport.clickToolbar(home, ToolbarButton.Name.ContactTeacher);
        assertEquals(ContactTeacherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        TestSupport.clickToolbar(home, ToolbarButton.Name.Settings);
        assertEquals(ContactSettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAccessToTheStudent() throws Exception {
        Activity home = parentHome(null, ANN);
        TestSupport.clickToolbar(home, ToolbarButton.Name.DeleteStudent);
        AlertDialog confirm = dialog();
        // The confirmation names the student, which shows it targets the student currently shown.
        assertTrue(message(confirm), message(confirm).startsWith("Remove access for Ann Lee"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the removal has emptied the contact's student list before settling the
        // following sync.
        TestSupport.waitFor(() -> App.getInstance().getCurrentUser().getContact().getStudents().isEmpty());
        settle();
        // the download after the removal brings no student back: the server dropped the link
        assertEquals(List.of("Help"), menu(home));
        // With no student left, the toolbar keeps only MyAccount.
        assertEquals(List.of(ToolbarButton.Name.MyAccount), toolbar(home));
    }
}
