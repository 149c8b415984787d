/*
 * End-to-end Robolectric tests of a teacher's student records against a test server. Each test
 * starts on the teacher home, opens a student through the roster or an admin list, changes it
 * through the screens, and then checks both what the screen shows and what the server returns.
 * Server state is read with ask requests made with the teacher's credentials; serverClass and
 * contacts wrap the request chains that find the first class and its first student. Uploads run in
 * the background, so checks that depend on a sync wait with waitFor. Actions confirmed in a dialog
 * call settle before the result dialog is read.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.EditParentActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** A teacher's student records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // TestSupport finds toolbar buttons by their picture
public class StudentJobsTest extends TeacherJobsBase {

    /** The server's record of the teacher's only class (a full teacher update). */
    String serverClass() throws Exception {
        // Sends LastUpMs=0 so the server returns a full update instead of recent changes only, and
        // returns the first class as JSON text so tests can search it with contains. With no
        // class, get(0) throws.
        return ask("GetTeacherDataUpdates", TEACHER, "Role=Teacher", "LastUpMs=0").getAsJsonObject("FullUpdate").getAsJsonArray("Classes").get(0).toString();
    }

    /**
     * Finds the student in two lookups (first class id, then that class's first student id) and
     * then sends the given request keyed by that StudentId. Both lookups assume a non-empty
     * result.
     */
    JsonObject contacts(String request) throws Exception {
        int id = ask("GetTeacherClasses", TEACHER, "Role=Teacher").getAsJsonArray("Classes").get(0).getAsJsonObject().get("ClassId").getAsInt();
        int sid = ask("GetClassStudents", TEACHER, "classid=" + id).getAsJsonArray("Students").get(0).getAsJsonObject().get("StudentId").getAsInt();
        return ask(request, TEACHER, "StudentId=" + sid);
    }

    @Test
    public void editStudentAndPhoto() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> r = rosterWith(t, "Ann Lee");
        // Tapping the first roster row starts the student editor, and open builds that started
        // screen so the test can drive it.
        tap(r.get().findViewById(R.id.students), 0);
        ActivityController<Activity> e = open(r.get());
        edit(e.get(), R.id.lname, "Smith");
        edit(e.get(), R.id.phone, "555-0100");
        pickPhoto(e.get());
        navBar(e.get(), false);
        close(e, r.get());
        // The roster list shows the new last name as soon as the editor closes, before any server
        // check.
        assertEquals(java.util.Arrays.asList("Ann Smith"), names(r.get()));
        // The photo reaches the server asynchronously, so the test waits for HasImage before
        // checking the name and phone in the same class record.
        waitFor(() -> serverClass().contains("\"HasImage\":true"));
        assertTrue(serverClass().contains("\"LastName\":\"Smith\""));
        assertTrue(serverClass().contains("555-0100"));
    }

    @Test
    public void inviteStudentAndWithdraw() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> e = ann(t);
        edit(e.get(), R.id.email, "ann@example.com");
        // Entering an email makes the editor ask whether to invite the student, and the positive
        // answer sends the invitation.
        assertEquals(e.get().getString(R.string.confirm_invite_student), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Lets the invite request finish so that the success dialog has replaced the confirmation
        // before it is read.
        settle();
        assertEquals(e.get().getString(R.string.invite_student_success), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The first argument prints the server's reply if the check fails.
        assertTrue(contacts("GetStudentInvitation").toString(), contacts("GetStudentInvitation").toString().contains("\"Invited\":true"));
        // The test server records outgoing mail, so the invitation can be checked by its recipient
        // line.
        assertTrue(server.outbox().toString().contains("To ann@example.com"));
        ((ComboBox) e.get().findViewById(R.id.email)).getButton().performClick();
        // The email field's combo button offers to remove the student's access, which clears
        // Invited on the server.
        assertEquals(e.get().getString(R.string.remove_student_access), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(e.get().getString(R.string.remove_access_succeeed), dialogText());
        assertTrue(contacts("GetStudentInvitation").toString().contains("\"Invited\":false"));
    }

    @Test
    public void addInviteAndRemoveGuardian() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> e = annWithGuardian(t, "mom@example.com");
        String c = contacts("GetParentInvitation").toString();
        // Adding the guardian also invites that guardian, so the server holds the address with
        // Invited true and a mail was sent to it.
        assertTrue(c, c.contains("mom@example.com") && c.contains("\"Invited\":true"));
        assertTrue(server.outbox().toString().contains("To mom@example.com"));
        // Reopens the record so its toolbar reflects the saved guardian, which the DeleteParent
        // action needs.
        e = reopen(e);
        toolbar(e.get(), ToolbarButton.Name.DeleteParent);
        // DeleteParent shows a list dialog of guardians. Item 0 is the only one here.
        org.robolectric.Shadows.shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
        // The result message is formatted with the removed guardian's email.
        assertEquals(String.format(e.get().getString(R.string.parent_deleted), "mom@example.com"), dialogText());
        assertFalse(contacts("GetParentInvitation").toString().contains("mom@example.com"));
    }

    @Test
    public void oneGuardianPhoneAndUninvite() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> e = annWithGuardian(t, "mom@example.com");
        ((ComboBox) e.get().findViewById(R.id.parent0)).getButton().performClick();
        // The parent0 combo button starts the guardian editor, which must be EditParentActivity.
        ActivityController<Activity> p = open(e.get());
        assertEquals(EditParentActivity.class, p.get().getClass());
        edit(p.get(), R.id.phone, "555-0199");
        toolbar(p.get(), ToolbarButton.Name.EmailParents);
        // EmailParents starts a send intent whose EXTRA_EMAIL holds exactly the guardian's
        // address.
        Intent mail = nextScreen(p.get());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"mom@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        toolbar(p.get(), ToolbarButton.Name.UninviteParent);
        assertEquals(p.get().getString(R.string.remove_parent_access), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(p.get().getString(R.string.parent_access_removed), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming the uninvite closes the guardian editor once the success dialog is dismissed.
        assertTrue(p.get().isFinishing());
        String c = contacts("GetParentInvitation").toString();
        assertTrue(c, c.contains("\"Invited\":false"));
    }

    @Test
    public void guardianOfAReopenedRecord() throws Exception {
        TeacherActivity t = teacher();
        // Leaves the editor and then the roster, and opens the roster of Math 1 again so the
        // record is loaded afresh instead of reused from the open screens.
        leave(annWithGuardian(t, "rosa.moreno@example.net"), roster.get());
        leave(roster, t);
        roster = roster(t, "Math 1");
        ActivityController<Activity> e = reopen(null);
        ActivityController<Activity> p = null;
        // Runs twice so that the second pass opens the guardian after a phone change was saved.
        // The guardian must still show its email, the resend row and UninviteParent both times.
        for (int n = 0; n < 2; n++) {
            if (p != null)
                leave(p, e.get());   // the phone is saved: the record's start syncs
            ((ComboBox) e.get().findViewById(R.id.parent0)).getButton().performClick();
            p = open(e.get());
            assertFalse(p.get().isFinishing());
            assertEquals("rosa.moreno@example.net", ((ComboBox) p.get().findViewById(R.id.email)).getText());
            assertTrue(p.get().findViewById(R.id.resend).isShown());
            assertNotNull(toolbarButton(p.get(), ToolbarButton.Name.UninviteParent));
            edit(p.get(), R.id.phone, "555-0199");
        }
    }

    @Test
    public void deactivateReactivateAndDeleteStudent() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> e = ann(t, "Bob Day");
        toolbar(e.get(), ToolbarButton.Name.DeactivateStudent);
        ActivityController<Activity> d = open(e.get());
        androidx.recyclerview.widget.RecyclerView list = d.get().findViewById(R.id.school_terms);
        // The term list has no children until it is measured and laid out by hand. The fixed size
        // gives room for at least the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // Row 0 is the first school term. Marking it inactive and leaving through the nav bar
        // saves the deactivation.
        list.getChildAt(0).findViewById(R.id.inactive).performClick();
        navBar(d.get(), false);
        close(d, e.get());
        // Waits until Deactivated appears with a string value. The reactivation below waits until
        // that field is gone again.
        waitFor(() -> serverClass().contains("\"Deactivated\":\""));
        toolbar(e.get(), ToolbarButton.Name.ReactivateStudent);
        d = open(e.get());
        list = d.get().findViewById(R.id.school_terms);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.getChildAt(0).findViewById(R.id.active).performClick();
        navBar(d.get(), false);
        close(d, e.get());
        waitFor(() -> !serverClass().contains("\"Deactivated\":\""));
        toolbar(e.get(), ToolbarButton.Name.DeleteStudent);
        assertEquals(e.get().getString(R.string.delete_student), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Deleting returns to the roster, where only the other student remains, and the server
        // drops Ann while keeping Bob.
        close(e, roster.get());
        assertEquals(java.util.Arrays.asList("Bob Day"), names(roster.get()));
        waitFor(() -> !serverClass().contains("\"Ann\""));
        assertTrue(serverClass().contains("\"Bob\""));
    }

    @Test
    public void adminEditsASchoolStudent() throws Exception {
        Activity admin = schoolAdmin("tom@oak.example");
        // The admin reaches school students through the Students row of the teachers list, not
        // through a roster.
        TestSupport.tapListRow(admin, R.id.teachers, admin.getString(R.string.Students));
        ActivityController<Activity> list = open(admin);
        tap(list.get().findViewById(R.id.students), 0);
        ActivityController<Activity> e = open(list.get());
        assertEquals("Ann", ((ComboBox) e.get().findViewById(R.id.fname)).getText());
        // The classes field shows a count text, one class here, instead of class names.
        assertEquals(e.get().getString(R.string.class_count_1), ((ComboBox) e.get().findViewById(R.id.classes)).getText());
        assertNull(toolbarButton(e.get(), ToolbarButton.Name.DeleteStudent));   // admins deactivate only
        assertNotNull(toolbarButton(e.get(), ToolbarButton.Name.DeactivateStudent));
        edit(e.get(), R.id.lname, "Smith");
        navBar(e.get(), false);
        close(e, list.get());
        // An admin's edit is checked in the server's stored student table, since the teacher's
        // class request is not used here.
        waitFor(() -> server.stored("student").toString().contains("\"LastName\":\"Smith\""));
    }
}
