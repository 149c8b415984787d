package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.EditClassActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem.ItemType;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Issue 12: add, edit, delete and view classes (jobsB J7-J10). */
@RunWith(RobolectricTestRunner.class)
public class ClassJobsTest extends TeacherJobsBase {

    JsonArray serverClasses() throws Exception {
        return ask("GetTeacherClasses", TEACHER, "Role=Teacher").getAsJsonArray("Classes");
    }

    @Test
    public void j7AddClass() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        assertTrue(row(t, ItemType.ClassHeader, "Math 1") >= 0);
        assertTrue(row(t, ItemType.Students, "Math 1") >= 0);
        waitFor(() -> serverClasses().size() == 1);
        assertEquals("Math 1", serverClasses().get(0).getAsJsonObject().get("ClassName").getAsString());
    }

    @Test
    public void addClassRefusesEmptyAndDuplicateNamesAndTheFreeClassLimit() throws Exception {
        JsonObject limits = new JsonObject();
        limits.addProperty("MaxClasses", 1);
        limits.addProperty("MaxStudents", 50);
        server.setFreeLimits(limits, 0, 0);
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        toolbar(t, ToolbarButton.Name.AddClass);
        ActivityController<Activity> c = open(t);
        navBar(c.get(), true);
        assertEquals(c.get().getString(R.string.fill_class_name), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        edit(c.get(), R.id.name, "Math 1");
        navBar(c.get(), true);
        assertEquals(c.get().getString(R.string.class_already_exists), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        edit(c.get(), R.id.name, "Art");
        navBar(c.get(), true);
        assertEquals(String.format(c.get().getString(R.string.max_classes_reached), App.getInstance().getAccount().getTypeLabel(), 1), dialogText());
        assertFalse(c.get().isFinishing());
        navBar(c.get(), false);
        close(c, t);
        settle();
        assertEquals(1, serverClasses().size());
    }

    @Test
    public void j8EditClassInfoAndPhoto() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        tap(classList(t), row(t, ItemType.ClassHeader, "Math 1"));
        ActivityController<Activity> c = open(t);
        edit(c.get(), R.id.name, "Math 2");
        edit(c.get(), R.id.notes, "Room 12");
        pickPhoto(c.get());
        navBar(c.get(), true);
        close(c, t);
        assertTrue(row(t, ItemType.ClassHeader, "Math 2") >= 0);
        waitFor(() -> ask("GetAllTeachersData", TEACHER).getAsJsonArray("Teachers").get(0).getAsJsonObject()
                .getAsJsonArray("Classes").get(0).getAsJsonObject().get("HasImage").getAsBoolean());
        assertEquals("Math 2", serverClasses().get(0).getAsJsonObject().get("ClassName").getAsString());
        assertTrue(server.exceptionLogs().isEmpty());
    }

    @Test
    public void j9DeleteClass() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        addClass(t, "Art");
        waitFor(() -> serverClasses().size() == 2);
        arrow(t, "Art");
        ActivityController<Activity> c = open(t);
        toolbar(c.get(), ToolbarButton.Name.DeleteClass);
        assertEquals(c.get().getString(R.string.delete_this_class), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        close(c, t);
        assertEquals(-1, row(t, ItemType.ClassHeader, "Art"));
        waitFor(() -> serverClasses().size() == 1);
        assertEquals("Math 1", serverClasses().get(0).getAsJsonObject().get("ClassName").getAsString());
        assertTrue(server.exceptionLogs().isEmpty());
    }
}
