/*
 * Robolectric tests that drive a school admin through the app against a replacement web service,
 * then check both what the server stored (contact and enrol records, the mail outbox) and what
 * happens when an invited guardian or a student with a generated login signs in. Each test starts
 * its own server, either directly or through _school, and keeps it in mServer so the @After hook
 * can stop it. The helpers depend on each other in order: _students opens the students list,
 * _accounts opens an accounts screen from that list's toolbar, _switch reads a row's switch, and
 * _done confirms the changes and returns to the list.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldatro.trackccforandroid.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Student and guardian accounts of a school and the settings of a school teacher: the
 * admin's screens, then the accounts they give signing in through the app (webapi.md section 6).
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolAccountsJobsTest {
    /**
     * Admin email used to create the school and, in the password reset test, to sign back in with
     * "secret1".
     */
    static final String ADMIN = "ada@school.example";
    private WebServiceReplacement mServer;

    @After
    public void stopServer() throws InterruptedException {
        if (mServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    /**
     * Builds a school whose students are the given name strings, with one class, Math, and one
     * teacher, Tom Teach; the admin screen that created it is returned for the other helpers.
     */
    private Activity _school(String... students) throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        setupSchool(admin, students, new String[]{"Math"}, new String[][]{{"Tom", "Teach", "tom@school.example"}});
        return admin;
    }

    /**
     * Taps the Students row in the admin's R.id.teachers list and picks up the screen that tap
     * started; settle lets its rows load before tests read them.
     */
    private static ActivityController<Activity> _students(Activity admin) {
        tapListRow(admin, R.id.teachers, admin.getString(R.string.Students));
        ActivityController<Activity> students = open(admin);
        settle();
        return students;
    }

    /** The accounts screen of a type, from the students list's toolbar, with its rows loaded. */
    private static ActivityController<Activity> _accounts(ActivityController<Activity> students, ToolbarButton.Name type) {
        toolbar(students.get(), type);
        ActivityController<Activity> accounts = open(students.get());
        settle();
        return accounts;
    }

    /**
     * Asks the adapter for the row at position with no view to reuse, so a test that checks a
     * switch again keeps the object returned here, as the Tia case does, instead of calling this
     * twice.
     */
    private static CompoundButton _switch(Activity accounts, int position) {
        ListView list = accounts.findViewById(R.id.students);
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.switch_view);
    }

    /**
     * Presses navBar's true button, then waits until a dialog appears or the screen starts
     * finishing; the dialog must be the accounts_updated one, so a screen that finishes without it
     * fails here. After confirming, the screen is closed back to from, and settle lets the server
     * updates land before tests read mServer.
     */
    private static void _done(ActivityController<Activity> accounts, Activity from) {
        navBar(accounts.get(), true);
        waitFor(() -> dialogText() != null || accounts.get().isFinishing());
        assertEquals(accounts.get().getString(R.string.accounts_updated), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        close(accounts, from);
        settle();
    }

    /**
     * Returns the text of the dialog on screen after dismissing it with its positive button, or
     * null when none is showing, so a missing refusal fails the caller's assertEquals.
     */
    private static String _alert() {
        String text = dialogText();
        if (text != null)
            answerDialog(AlertDialog.BUTTON_POSITIVE);
        return text;
    }

    /**
     * Scans the server's stored contact records for one whose ContactEmail matches exactly;
     * records without that field are skipped, and null means no match.
     */
    private JsonObject _contact(String email) {
        for (JsonObject o : mServer.stored("contact"))
            if (o.has("ContactEmail") && email.equals(o.get("ContactEmail").getAsString()))
                return o;
        return null;
    }

    /**
     * False when the contact lacks the field or holds JSON null, else the field's boolean; the
     * contact itself must exist, since the null from _contact is not checked here.
     */
    private boolean _flag(String email, String field) {
        JsonObject o = _contact(email);
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }

    @Test
    public void studentEmailAccountsAreInvitedOnlyForStudentsWithAnEmail() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        // Email accounts are switched on before setupSchool, unlike the non-email setting in later
        // tests, which is changed after setup.
        changeSetting(admin, R.id.email_accounts, true);
        setupSchool(admin, new String[]{"Sam Pupil sam@home.example", "Tia Pupil"}, new String[]{"Math"},
                new String[][]{{"Tom", "Teach", "tom@school.example"}});
        settle();
        // Saving a student with an email stores the contact but does not invite it; the invitation
        // only comes from the accounts screen below.
        assertFalse(_flag("sam@home.example", "Invited"));
        ActivityController<Activity> students = _students(admin);
        ActivityController<Activity> accounts = _accounts(students, ToolbarButton.Name.StudentInvitations);
        // Row 1 is Tia, who has no email: checking her switch is refused with an alert, and the
        // switch goes back to off.
        CompoundButton tia = _switch(accounts.get(), 1);
        tia.setChecked(true);
        assertEquals(accounts.get().getString(R.string.you_must_first_add_an_email), _alert());
        assertFalse(tia.isChecked());
        // Row 0 is Sam; after _done his contact is flagged Invited, and a mail addressed to him is
        // in the outbox, which is printed if the check fails.
        _switch(accounts.get(), 0).setChecked(true);
        _done(accounts, students.get());
        assertTrue(_flag("sam@home.example", "Invited"));
        assertTrue(mServer.outbox().toString(), mServer.outbox().toString().contains("To sam@home.example"));
    }

    @Test
    public void guardianInvitedByTheSchoolCreatesAnAccountAndIsLinkedOnFirstSync() throws Exception {
        Activity admin = _school("Sam Pupil", "Tia Pupil");
        ActivityController<Activity> students = _students(admin);
        // Row 0 opens Sam's edit screen; AddParent adds the parent0 field for the guardian's
        // email, and navBar false ends the edit, which must finish the screen before it is closed.
        shadowOf((ListView) students.get().findViewById(R.id.students)).performItemClick(0);
        ActivityController<Activity> edit = open(students.get());
        settle();
        toolbar(edit.get(), ToolbarButton.Name.AddParent);
        enter(edit.get().findViewById(R.id.parent0), "pam@home.example");
        navBar(edit.get(), false);
        waitFor(edit.get()::isFinishing);
        close(edit, students.get());
        settle();
        // Adding a guardian stores the contact without inviting it.
        assertFalse(_flag("pam@home.example", "Invited"));

        ActivityController<Activity> guardians = _accounts(students, ToolbarButton.Name.ParentInvitations);
        ListView list = guardians.get().findViewById(R.id.students);
        // The guardian accounts screen lists one row per student, so Tia, who has no guardian, is
        // refused with add_guardian_first.
        assertEquals(2, list.getAdapter().getCount());
        CompoundButton tia = _switch(guardians.get(), 1);
        tia.setChecked(true);
        assertEquals(guardians.get().getString(R.string.add_guardian_first), _alert());
        _switch(guardians.get(), 0).setChecked(true);
        _done(guardians, students.get());
        assertTrue(_flag("pam@home.example", "Invited"));
        // The students list is torn down and the admin signed out before the guardian creates an
        // account with the invited email.
        students.pause().stop().destroy();
        signOut(admin);

        Activity parent = createAccount(User.Role.Parent, "Pam", "Pupil", "pam@home.example", "pampass1");
        settle();
        assertEquals("ParentActivity", parent.getClass().getSimpleName());
        // The new parent is linked to Sam only, and the server marks the contact HasAccess.
        assertEquals(1, App.getInstance().getCurrentUser().getContact().getStudents().size());
        assertEquals("Sam Pupil", App.getInstance().getCurrentUser().getContact().getStudents().get(0).getName());
        assertTrue(_flag("pam@home.example", "HasAccess"));
    }

    @Test
    public void nonEmailLoginsAreCreatedAndTheStudentSignsInWithTheDefaultPassword() throws Exception {
        Activity admin = _school("Sam Pupil", "Tia Pupil");
        // Non-email accounts are switched on after setup, before the logins screen is opened from
        // the students toolbar.
        changeSetting(admin, R.id.non_email_accounts, true);
        ActivityController<Activity> students = _students(admin);
        ActivityController<Activity> logins = _accounts(students, ToolbarButton.Name.NonEmailAccounts);
        _switch(logins.get(), 0).setChecked(true);
        _done(logins, students.get());
        students.pause().stop().destroy();
        // The list is reopened so its rows show the login made for Sam; for "Sam Pupil" the
        // expected login is "sampupil.cc".
        students = _students(admin);
        ListView list = students.get().findViewById(R.id.students);
        String login = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.account)).getText().toString();
        assertEquals("sampupil.cc", login);
        students.pause().stop().destroy();
        signOut(admin);

        // The student signs in with that login and the default password and lands on the student
        // home with Sam selected.
        Activity student = signIn(User.Role.Student, login, "zaldatro");
        settle();
        assertEquals("StudentActivity", student.getClass().getSimpleName());
        assertEquals("Sam Pupil", App.getInstance().getCurrentUser().getContact().getSelectedStudent().getName());
    }

    @Test
    public void resetBringsAChangedNonEmailPasswordBackToTheDefault() throws Exception {
        Activity admin = _school("Sam Pupil");
        changeSetting(admin, R.id.non_email_accounts, true);
        ActivityController<Activity> students = _students(admin);
        ActivityController<Activity> logins = _accounts(students, ToolbarButton.Name.NonEmailAccounts);
        _switch(logins.get(), 0).setChecked(true);
        _done(logins, students.get());
        students.pause().stop().destroy();
        signOut(admin);

        // The student changes the default password to mine123 from My Account, then signs out so
        // the admin can reset it.
        Activity student = signIn(User.Role.Student, "sampupil.cc", "zaldatro");
        settle();
        toolbar(student, ToolbarButton.Name.MyAccount);
        ActivityController<Activity> account = open(student);
        account.get().findViewById(R.id.changepassword).performClick();
        ActivityController<Activity> change = open(account.get());
        type(change.get(), R.id.old_password, "zaldatro");
        type(change.get(), R.id.new_password, "mine123");
        change.get().findViewById(R.id.change_password).performClick();
        waitFor(change.get()::isFinishing);
        close(change, account.get());
        account.pause().stop().destroy();
        signOut(student);

        // Back as admin, the non_email box on Sam's edit screen shows the login, and its button
        // opens the reset screen, whose help text ends with the default password.
        admin = signIn(User.Role.Admin, ADMIN, "secret1");
        settle();
        students = _students(admin);
        shadowOf((ListView) students.get().findViewById(R.id.students)).performItemClick(0);
        ActivityController<Activity> edit = open(students.get());
        settle();
        ComboBox nonEmail = edit.get().findViewById(R.id.non_email);
        assertEquals("sampupil.cc", nonEmail.getText());
        nonEmail.getButton().performClick();
        ActivityController<Activity> reset = open(edit.get());
        assertTrue(((TextView) reset.get().findViewById(R.id.help)).getText().toString().endsWith("zaldatro"));
        reset.get().findViewById(R.id.reset_password).performClick();
        waitFor(reset.get()::isFinishing);
        // A finished reset reports the new password in a toast.
        assertEquals("This student\u2019s password is now: zaldatro", ShadowToast.getTextOfLatestToast());
        close(reset, edit.get());
        navBar(edit.get(), false);
        close(edit, students.get());
        students.pause().stop().destroy();
        signOut(admin);

        // After the reset, the default password signs the student in again.
        assertEquals("StudentActivity", signIn(User.Role.Student, "sampupil.cc", "zaldatro").getClass().getSimpleName());
    }

    @Test
    public void studentDeactivatedInAClassIsPostedAndOffersReactivation() throws Exception {
        Activity admin = _school("Sam Pupil");
        ActivityController<Activity> students = _students(admin);
        shadowOf((ListView) students.get().findViewById(R.id.students)).performItemClick(0);
        ActivityController<Activity> edit = open(students.get());
        settle();
        // The deactivate screen lists one row per class, and this school has only Math.
        toolbar(edit.get(), ToolbarButton.Name.DeactivateStudent);
        ActivityController<Activity> deactivate = open(edit.get());
        RecyclerView classes = deactivate.get().findViewById(R.id.school_terms);
        assertEquals(1, classes.getAdapter().getItemCount());
        View math = row(classes, 0);
        assertEquals("Math", ((TextView) math.findViewById(R.id.class_name)).getText().toString());
        ((RadioGroup) math.findViewById(R.id.inactive_active)).check(R.id.inactive);
        // Checking inactive adds a date line beginning "As of " to the row, read here from a fresh
        // row view.
        assertTrue(((TextView) row(classes, 0).findViewById(R.id.date)).getText().toString().startsWith("As of "));
        navBar(deactivate.get(), false);
        close(deactivate, edit.get());
        settle();
        // Saving must leave the first stored enrol record with a non-null Deactivated value.
        JsonObject enrolment = mServer.stored("enrol").get(0);
        assertTrue(enrolment.toString(), enrolment.has("Deactivated") && !enrolment.get("Deactivated").isJsonNull());
        navBar(edit.get(), false);
        close(edit, students.get());
        // Reopening Sam's edit screen must now offer ReactivateStudent in its toolbar.
        shadowOf((ListView) students.get().findViewById(R.id.students)).performItemClick(0);
        edit = open(students.get());
        settle();
        assertTrue(toolbarButton(edit.get(), ToolbarButton.Name.ReactivateStudent) != null);
    }
}
