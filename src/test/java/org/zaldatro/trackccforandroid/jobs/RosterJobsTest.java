/*
 * Tests class roster screens for a teacher and checks each change in two places: the roster's list
 * and status bar, and what the server answers to ask(). serverStudents looks up the first class's
 * ID with GetTeacherClasses and then lists its students with GetClassStudents. The tests cover
 * adding a student, the free student limit, account info rows, removing, CSV export, opening a
 * student and adding students listed in another class.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.EditStudentActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** A class roster and its students. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // TestSupport finds toolbar buttons by their picture
public class RosterJobsTest extends TeacherJobsBase {

    /** The students the server lists for the teacher's only class. */
    JsonArray serverStudents() throws Exception {
        // Only index 0 is read, so with more classes the result is the first class's students.
        int id = ask("GetTeacherClasses", TEACHER, "Role=Teacher").getAsJsonArray("Classes").get(0).getAsJsonObject().get("ClassId").getAsInt();
        return ask("GetClassStudents", TEACHER, "classid=" + id).getAsJsonArray("Students");
    }

    @Test
    public void addAStudent() throws Exception {
        TeacherActivity t = teacher();
        addClass(t, "Math 1");
        ActivityController<Activity> r = roster(t, "Math 1");
        ActivityController<Activity> e = open(r.get());    // the only class is empty: the add screen opens by itself
        assertEquals(EditStudentActivity.class, e.get().getClass());
        newStudent(e, r.get(), "Ann", "Lee");
        assertEquals(java.util.Arrays.asList("Ann Lee"), names(r.get()));
        // Singular for one student; the plural form appears with two.
        assertEquals("1 student", ((TextView) r.get().findViewById(R.id.statusbar)).getText().toString());
        // The server gets the student asynchronously; the test polls until it lists one.
        waitFor(() -> serverStudents().size() == 1);
        assertEquals("Ann", serverStudents().get(0).getAsJsonObject().get("FirstName").getAsString());
    }

    @Test
    public void addStudentKeepsTheFreeStudentLimit() throws Exception {
        JsonObject limits = new JsonObject();
        limits.addProperty("MaxClasses", 5);
        limits.addProperty("MaxStudents", 1);
        // A MaxStudents limit of 1, with one student already in the roster, makes the next add go
        // over the limit.
        server.setFreeLimits(limits, 0, 0);
        TeacherActivity t = teacher();
        ActivityController<Activity> r = rosterWith(t, "Ann Lee");
        toolbar(r.get(), ToolbarButton.Name.AddStudent);
        // The limit message is formatted with the account type label and the limit, 1.
        assertEquals(String.format(r.get().getString(R.string.max_students_reached), App.getInstance().getAccount().getTypeLabel(), 1), dialogText());
        // No screen opens and the server still has only the first student.
        assertNull(nextScreen(r.get()));
        assertEquals(1, serverStudents().size());
    }

    @Test
    public void rosterWithAccountInfo() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> r = rosterWith(t, "Bob Day");
        toolbar(r.get(), ToolbarButton.Name.AddStudent);
        newStudent(open(r.get()), r.get(), "Ann", "Lee", "ann@example.com");
        // Account info arrives after the list is drawn, so the test polls until the first row has
        // a subrow view.
        waitFor(() -> ((ListView) r.get().findViewById(R.id.students)).getAdapter().getView(0, null, null).findViewById(R.id.subrowview) != null);
        ListView l = r.get().findViewById(R.id.students);
        // The student added second comes first in the list.
        assertEquals(java.util.Arrays.asList("Ann Lee", "Bob Day"), names(r.get()));
        // A student with an email but no invitation shows the not-invited text, a line break and
        // the email; a student without an email has no subrow at all.
        assertEquals(r.get().getString(R.string.student_not_invited) + "\nann@example.com",
                ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.subrowview)).getText().toString());
        assertNull(l.getAdapter().getView(1, null, l).findViewById(R.id.subrowview));
        assertEquals("2 students", ((TextView) r.get().findViewById(R.id.statusbar)).getText().toString());
    }

    @Test
    public void removeStudentFromClass() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> r = rosterWith(t, "Ann Lee", "Bob Day");
        waitFor(() -> serverStudents().size() == 2);
        // DeleteStudent puts the list in delete mode, where tapping a row shows its red X and
        // clicking the X removes the student.
        toolbar(r.get(), ToolbarButton.Name.DeleteStudent);
        ListView l = r.get().findViewById(R.id.students);
        tap(l, 0);
        android.view.View redX = l.getAdapter().getView(0, null, l).findViewById(R.id.redx);
        assertEquals(android.view.View.VISIBLE, redX.getVisibility());
        redX.performClick();
        settle();
        assertEquals(java.util.Arrays.asList("Bob Day"), names(r.get()));
        waitFor(() -> serverStudents().size() == 1);
        assertEquals("Bob", serverStudents().get(0).getAsJsonObject().get("FirstName").getAsString());
        // The server logged no exceptions while handling the removal.
        assertTrue(server.exceptionLogs().isEmpty());
    }

    @Test
    public void exportRosterCsv() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> r = rosterWith(t, "Ann Lee");
        toolbar(r.get(), ToolbarButton.Name.ExportCSV);
        android.content.Intent send = nextScreen(r.get());
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        java.io.File f = new java.io.File(r.get().getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "Math 1 students.csv");
        String csv = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // A header row, then each value in double quotes on its own line.
        assertTrue(csv, csv.contains("First name,Last name") && csv.contains("\n\"Ann\",\"Lee\""));
        // The file is shared through the app's content provider authority, not a file URI.
        assertEquals("org.zaldatro.trackccforandroid.provider", ((android.net.Uri) send.getParcelableExtra(android.content.Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void openStudentFromRoster() throws Exception {
        TeacherActivity t = teacher();
        ActivityController<Activity> r = rosterWith(t, "Ann Lee", "Bob Day");
        tap(r.get().findViewById(R.id.students), 1);
        ActivityController<Activity> e = open(r.get());
        assertEquals(EditStudentActivity.class, e.get().getClass());
        // The editor gets the tapped row's index, 1, as Position.
        assertEquals(1, e.get().getIntent().getIntExtra("Position", -1));
        assertEquals("Bob", ((org.zaldatro.trackccforandroid.widgets.ComboBox) e.get().findViewById(R.id.fname)).getText());
    }

    @Test
    public void addStudentsFromList() throws Exception {
        TeacherActivity t = teacher();
        // Leaves a first class with two students so the new class has students to pick from.
        leave(rosterWith(t, "Ann Lee", "Bob Day"), t);
        addClass(t, "Art");
        ActivityController<Activity> r = roster(t, "Art");
        toolbar(r.get(), ToolbarButton.Name.AddFromList);
        ActivityController<Activity> a = open(r.get());
        ListView l = a.get().findViewById(R.id.students);
        // Both students of the other class are offered.
        assertEquals(2, l.getAdapter().getCount());
        tap(l, 1);
        navBar(a.get(), true);
        close(a, r.get());
        assertEquals(java.util.Arrays.asList("Bob Day"), names(r.get()));
        JsonArray cls = ask("GetTeacherClasses", TEACHER, "Role=Teacher").getAsJsonArray("Classes");
        // cls index 1 is the new class and index 0 the first, in the order the server lists them;
        // the first class keeps both students after one is added to the new class.
        waitFor(() -> ask("GetClassStudents", TEACHER, "classid=" + cls.get(1).getAsJsonObject().get("ClassId")).toString().contains("Bob"));
        assertEquals(2, ask("GetClassStudents", TEACHER, "classid=" + cls.get(0).getAsJsonObject().get("ClassId")).getAsJsonArray("Students").size());
    }
}
