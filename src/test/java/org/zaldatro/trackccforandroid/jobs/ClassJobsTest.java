/*
 * Drives the teacher's class screens through Robolectric and checks each change twice: in the
 * on-screen class list and on the test server. Each test gets a home from teacher() or
 * schoolTeacher() and works through inherited helpers such as addClass, open, edit, navBar, close
 * and answerDialog. It then reads the server back with ask or server.stored. List rows are checked
 * right after a screen closes. Server state is polled with waitFor until the expected change
 * shows, and only then compared.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.ContactTeacherActivity;
import org.zaldatro.trackccforandroid.activities.EditClassActivity;
import org.zaldatro.trackccforandroid.activities.UserActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem.ItemType;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Add, edit, delete and view classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // TestSupport finds toolbar buttons by their picture
public class ClassJobsTest extends TeacherJobsBase {

    /**
     * Reads the teacher's classes as the test server holds them. It asks GetTeacherClasses with
     * the Teacher role and returns the reply's Classes array, whose elements the tests read
     * ClassName from.
     */
    JsonArray serverClasses() throws Exception {
        return ask("GetTeacherClasses", TEACHER, "Role=Teacher").getAsJsonArray("Classes");
    }

    @Test
    public void addAClass() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        // row gives the list position of a row of that type and name, so a non-negative value
        // means the new class header is shown.
        assertTrue(row(t, ItemType.ClassHeader, "Math 1") >= 0);
        // a class with no students offers to add them; its other tools wait for them
        TeacherActivity.ClassListItem students = (TeacherActivity.ClassListItem) classList(t).getAdapter().getItem(row(t, ItemType.Students, "Math 1"));
        assertEquals(t.getString(R.string.add_students), students.name);
        assertTrue(((TeacherActivity.ClassListItem) classList(t).getAdapter().getItem(row(t, ItemType.Attendance, "Math 1"))).isDisabled);
        // The server is polled until it holds exactly one class, and only then is that class's
        // name compared.
        waitFor(() -> serverClasses().size() == 1);
        assertEquals("Math 1", serverClasses().get(0).getAsJsonObject().get("ClassName").getAsString());
    }

    @Test
    public void addClassRefusesEmptyAndDuplicateNamesAndTheFreeClassLimit() throws Exception {
        // With MaxClasses at 1, Math 1 uses up the allowance, so a second, distinct name runs into
        // the class limit.
        JsonObject limits = new JsonObject();
        limits.addProperty("MaxClasses", 1);
        limits.addProperty("MaxStudents", 50);
        server.setFreeLimits(limits, 0, 0);
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        // Opens a new class screen with an empty name. The three saves below check the refusals in
        // order: empty name, duplicate name, then the class limit.
        toolbar(t, ToolbarButton.Name.AddClass);
        ActivityController<Activity> c = open(t);
        navBar(c.get(), true);
        assertEquals(c.get().getString(R.string.fill_class_name), dialogText());
        // Each refusal dialog is dismissed with its positive button before the name is changed for
        // the next attempt.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        edit(c.get(), R.id.name, "Math 1");
        navBar(c.get(), true);
        assertEquals(c.get().getString(R.string.class_already_exists), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        edit(c.get(), R.id.name, "Art");
        navBar(c.get(), true);
        // The limit message is formatted from the account's type label and the limit, 1, and the
        // screen must stay open after it.
        assertEquals(String.format(c.get().getString(R.string.max_classes_reached), App.getInstance().getAccount().getTypeLabel(), 1), dialogText());
        assertFalse(c.get().isFinishing());
        // The left nav button leaves without saving. The server count of 1 afterwards shows that
        // no refused class was uploaded.
        navBar(c.get(), false);
        close(c, t);
        settle();
        assertEquals(1, serverClasses().size());
    }

    @Test
    public void editClassInfoAndPhoto() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        // Tapping the class header opens that class's edit screen.
        tap(classList(t), row(t, ItemType.ClassHeader, "Math 1"));
        ActivityController<Activity> c = open(t);
        edit(c.get(), R.id.name, "Math 2");
        edit(c.get(), R.id.notes, "Room 12");
        pickPhoto(c.get());
        // The right nav button saves the new name, the notes and the photo together.
        navBar(c.get(), true);
        close(c, t);
        assertTrue(row(t, ItemType.ClassHeader, "Math 2") >= 0);
        // HasImage is read from the GetAllTeachersData reply (first teacher, first class) and
        // polled until the photo has reached the server.
        waitFor(() -> ask("GetAllTeachersData", TEACHER).getAsJsonArray("Teachers").get(0).getAsJsonObject()
                .getAsJsonArray("Classes").get(0).getAsJsonObject().get("HasImage").getAsBoolean());
        assertEquals("Math 2", serverClasses().get(0).getAsJsonObject().get("ClassName").getAsString());
        // An empty exception log means the server logged no exception while handling the edit.
        assertTrue(server.exceptionLogs().isEmpty());
    }

    @Test
    public void deleteClass() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        addClass(t, "Art");
        waitFor(() -> serverClasses().size() == 2);
        // arrow opens the screen of the class named Art directly, so the delete acts on Art and
        // leaves Math 1.
        arrow(t, "Art");
        ActivityController<Activity> c = open(t);
        toolbar(c.get(), ToolbarButton.Name.DeleteClass);
        assertEquals(c.get().getString(R.string.delete_this_class), dialogText());
        // Confirming the dialog deletes the class; -1 from row then means no header of that name
        // is left.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        close(c, t);
        assertEquals(-1, row(t, ItemType.ClassHeader, "Art"));
        waitFor(() -> serverClasses().size() == 1);
        assertEquals("Math 1", serverClasses().get(0).getAsJsonObject().get("ClassName").getAsString());
        assertTrue(server.exceptionLogs().isEmpty());
    }

    @Test
    public void classInfoReadOnlyForParents() throws Exception {
        // with parent attendance on, the guardian's home lists the class with its own header
        TeacherActivity t = teacher();
        // Parent attendance is switched on and a guardian address is added before the parent
        // account exists, so the new parent account finds the class.
        TestSupport.changeSetting(t, R.id.parent_attendance, true);
        annWithGuardian(t, "pat.lee@example.com");
        // The teacher signs out so the parent account can be created in the same app instance.
        App.getInstance().logout();
        Activity home = TestSupport.createAccount(User.Role.Parent, "Pat", "Lee", "pat.lee@example.com", "secret1");
        settle();
        android.widget.ListView menu = home.findViewById(R.id.menu);
        // The loop keeps the index of the last ClassHeader row and leaves -1 if there is none.
        int header = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((UserActivity.MenuListItem) menu.getAdapter().getItem(i)).type == UserActivity.MenuListItem.ItemType.ClassHeader)
                header = i;
        // The arrow lives inside the row view, so the row is built through the adapter and its
        // arrow is clicked directly.
        menu.getAdapter().getView(header, null, menu).findViewById(R.id.arrow).performClick();
        ActivityController<Activity> c = open(home);
        assertEquals(EditClassActivity.class, c.get().getClass());
        // ReadOnly defaults to false here, so the check passes only if the opener set the extra to
        // true.
        assertTrue(c.get().getIntent().getBooleanExtra("ReadOnly", false));
        ComboBox name = c.get().findViewById(R.id.name);
        assertEquals("Math 1", name.getText());
        assertFalse(name.getEditBox().isEnabled());
        assertEquals("Sample Teacher", ((ComboBox) c.get().findViewById(R.id.teacher)).getText());
        // If the right nav button is shown, its label must be invisible; if the button is hidden,
        // the check passes either way.
        assertEquals(android.view.View.INVISIBLE, c.get().findViewById(R.id.rightBtn_layout).getVisibility() == android.view.View.VISIBLE
                ? ((android.widget.TextView) c.get().findViewById(R.id.rightlabel)).getVisibility() : android.view.View.INVISIBLE);
        // A null toolbar button means the parent is offered no delete tool.
        assertNull(toolbarButton(c.get(), ToolbarButton.Name.DeleteClass));
        toolbar(c.get(), ToolbarButton.Name.ContactTeacher);
        ActivityController<Activity> contact = open(c.get());
        assertEquals(ContactTeacherActivity.class, contact.get().getClass());
        // The contact screen receives the teacher's name through the TeacherName extra.
        assertEquals("Sample Teacher", contact.get().getIntent().getStringExtra("TeacherName"));
    }

    @Test
    public void aSchoolTeacherChangesOnlyTheClassPhoto() throws Exception {
        // schoolTeacher gives a home that already lists a class named Math.
        TeacherActivity t = schoolTeacher();
        tap(classList(t), row(t, ItemType.ClassHeader, "Math"));
        ActivityController<Activity> c = open(t);
        // The help line shows the admin-only notice, and the name field is locked.
        assertEquals(c.get().getString(R.string.admin_edit_only), ((android.widget.TextView) c.get().findViewById(R.id.edit_help)).getText().toString());
        assertFalse(((ComboBox) c.get().findViewById(R.id.name)).getEditBox().isEnabled());
        assertNull(toolbarButton(c.get(), ToolbarButton.Name.DeleteClass));
        pickPhoto(c.get());
        navBar(c.get(), true);
        // The screen ends with RESULT_CANCELED although it saved the photo; this is checked before
        // close hands the result back.
        assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(c.get()).getResultCode());
        close(c, t);
        // The stored class record is polled as JSON text until it has HasImage true, and its name
        // must still be Math.
        waitFor(() -> server.stored("class").toString().contains("\"HasImage\":true"));
        assertTrue(server.stored("class").toString().contains("\"ClassName\":\"Math\""));
    }
}
