/*
 * Drives the teacher settings screen, the customize screens and an admin's class-teacher mode
 * through taps, typing and dialog answers. It then checks what the replacement server ends up
 * holding. Each test starts from a signed-in screen built by the base-class helpers and changes
 * something in the UI. Results on the server are read with TestSupport.waitFor polls rather than
 * asserted right after the screen finishes. The labels helper turns a legend array into one
 * comma-terminated string, so a test can check the order of labels with a prefix or suffix match.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.zaldatro.trackccforandroid.TestSupport.answerDialog;
import static org.zaldatro.trackccforandroid.TestSupport.dialogText;
import static org.zaldatro.trackccforandroid.TestSupport.navBar;
import static org.zaldatro.trackccforandroid.TestSupport.toolbar;
import static org.zaldatro.trackccforandroid.TestSupport.toolbarButton;
import static org.zaldatro.trackccforandroid.TestSupport.typeAndLeave;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonObject;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.CustomizeActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.activities.TeacherSettingsActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Settings and customization. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends TrackingJobsBase {

    /**
     * Switching on non-email accounts must first be confirmed in a prompt. A three-character
     * password is rejected and a seven-character one is accepted. The saved result is then read
     * back from the server.
     */
    @Test
    public void teacherSettingsNonEmailAccountsNeedASixCharacterPassword() {
        Activity home = teacherHome();
        toolbar(home, ToolbarButton.Name.Settings);
        ActivityController<Activity> settings = TestSupport.startNext(home);
        assertEquals(TeacherSettingsActivity.class, settings.get().getClass());
        Activity s = settings.get();

        s.findViewById(R.id.non_email_accounts).performClick();
        assertEquals(s.getString(R.string.non_email_prompt), dialogText());
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        // Answering the prompt with the negative button must leave the switch off, so the second
        // click below needs the positive answer to turn it on.
        assertFalse(((android.widget.Checkable) s.findViewById(R.id.non_email_accounts)).isChecked());
        s.findViewById(R.id.non_email_accounts).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        EditText password = ((ComboBox) s.findViewById(R.id.default_password)).getEditBox();
        enter(password, "abc");
        // Leaving through the nav bar runs the password check: "abc" brings the
        // default_password_limit dialog, and the screen stays open after it is dismissed.
        navBar(s, false);
        assertEquals(s.getString(R.string.default_password_limit), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(s.isFinishing());

        enter(password, "secret9");
        navBar(s, false);
        // With "secret9" the screen finishes, and only then are the uploaded values looked for on
        // the server.
        TestSupport.waitFor(s::isFinishing);
        JsonObject data = serverData();
        assertEquals("secret9", data.getAsJsonObject("TeacherInfo").get("DefaultPassword").getAsString());
        // Two student accounts are expected, and the first carries NonemailAccount 1 after the
        // switch was turned on.
        assertEquals(2, data.getAsJsonArray("StudentAccounts").size());
        assertEquals(1, data.getAsJsonArray("StudentAccounts").get(0).getAsJsonObject().get("NonemailAccount").getAsInt());
    }

    @Test
    public void featureSwitchesGateTheClassTools() {
        Activity home = teacherHome();
        // Keeps the Features JSON as text so the wait below can tell when the server holds a
        // changed value.
        String before = serverData().getAsJsonObject("TeacherInfo").get("Features").toString();
        toolbar(home, ToolbarButton.Name.Settings);
        // Home is covered before settings opens and uncovered after it closes, so the row counts
        // below are read once home is shown again.
        cover(home);
        ActivityController<Activity> settings = TestSupport.startNext(home);
        // Both clicks turn their feature off, leaving only the Grading row: 0 Aika, 0 Behavior, 1
        // Grading.
        settings.get().findViewById(R.id.aika).performClick();
        settings.get().findViewById(R.id.behavior).performClick();
        navBar(settings.get(), false);
        assertTrue(settings.get().isFinishing());
        close(settings);
        uncover(home);
        assertEquals(0, rows(home, ClassListItem.ItemType.Aika));
        assertEquals(0, rows(home, ClassListItem.ItemType.Behavior));
        assertEquals(1, rows(home, ClassListItem.ItemType.Grading));

        // Waits until the server's Features differ from the snapshot before logging out. The fresh
        // sign-in that follows then shows the switches as stored on the server.
        TestSupport.waitFor(() -> !serverData().getAsJsonObject("TeacherInfo").get("Features").toString().equals(before));
        App.getInstance().logout();
        Activity again = TestSupport.signIn(User.Role.Teacher, EMAIL, PWD);
        // The Grading row shows up after sign-in, so the wait is on it; only after that do the
        // zero counts for Aika and Behavior mean anything.
        TestSupport.waitFor(() -> rows(again, ClassListItem.ItemType.Grading) == 1);
        assertEquals(0, rows(again, ClassListItem.ItemType.Aika));
        assertEquals(0, rows(again, ClassListItem.ItemType.Behavior));
    }

    @Test
    public void adminCustomizesBehaviorSchoolWide() {
        // Row 2 of the school menu must open CustomizeActivity with Mode set to the Behavior
        // legend type.
        Activity admin = TestSupport.createSchool("ada@school.example", PWD, "Elm School");
        toolbar(admin, ToolbarButton.Name.Customize);
        ActivityController<Activity> school = TestSupport.startNext(admin);
        ActivityController<Activity> customize = tapRow(school.get(), school.get().findViewById(R.id.menu), 2);
        assertEquals(CustomizeActivity.LegendType.Behavior.toString(), customize.get().getIntent().getStringExtra("Mode"));
        RecyclerView rows = customize.get().findViewById(R.id.items);
        typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.rowview), "Helping others");
        // Saving through the nav bar with true finishes the screen at once; the upload is checked
        // separately below.
        navBar(customize.get(), true);
        assertTrue(customize.get().isFinishing());

        // Fetches the school's full update with LastUpMs=0, acting as SchoolAdmin, and waits until
        // the first behavior label is the renamed one.
        TestSupport.waitFor(() -> labels(TestSupport.serverGet(server, "GetSchoolDataUpdates", "EmailAddress=ada@school.example&password="
                + PWD + "&Role=SchoolAdmin&LastUpMs=0").getAsJsonObject("FullUpdate"), "BehaviorLegends").startsWith("Helping others,"));
    }

    @Test
    public void customizeTheBehaviorLabels() {
        // Renames the first behavior label, adds a row and gives it the same name. The save is
        // refused with already_exists and the screen stays open. A second name then saves, and the
        // order on the server is checked.
        Activity home = teacherHome();
        ActivityController<Activity> classBehavior = openRow(home, ClassListItem.ItemType.Behavior);
        toolbar(classBehavior.get(), ToolbarButton.Name.BehaviorView);
        toolbar(classBehavior.get(), ToolbarButton.Name.EditBehaviorLegend);
        ActivityController<Activity> customize = TestSupport.startNext(classBehavior.get());
        RecyclerView rows = customize.get().findViewById(R.id.items);
        typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.rowview), "Kindness");
        toolbar(customize.get(), ToolbarButton.Name.AddBehaviorType);
        // The added row is the last one, so for example an adapter count of 5 gives index 4.
        int added = rows.getAdapter().getItemCount() - 1;
        typeAndLeave(recyclerRow(rows, added).findViewById(R.id.rowview), "Kindness");
        navBar(customize.get(), true);
        // The duplicate check compares the two rows typed in this test, both "Kindness", and fills
        // the name into the already_exists format string.
        assertEquals(String.format(customize.get().getString(R.string.already_exists), "Kindness"), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(customize.get().isFinishing());
        typeAndLeave(recyclerRow(rows, added).findViewById(R.id.rowview), "Respect");
        navBar(customize.get(), true);
        assertTrue(customize.get().isFinishing());

        TestSupport.waitFor(() -> labels(serverData().getAsJsonArray("Classes").get(0).getAsJsonObject(), "BehaviorLegends").contains("Respect"));
        String posted = labels(serverData().getAsJsonArray("Classes").get(0).getAsJsonObject(), "BehaviorLegends");
        // The renamed label stays first and the added one is last. For example,
        // "Kindness,A,B,Respect," passes, given the trailing comma that labels adds.
        assertTrue(posted, posted.startsWith("Kindness,") && posted.endsWith(",Respect,"));
    }

    /** A grading item that carries a weight of the overall grade is not deleted. */
    @Test
    public void customizeRefusesToDeleteAWeightedGradingItem() {
        // Row 3 of the school menu opens the grading customize list; the test reads the row count
        // before trying a delete.
        Activity admin = TestSupport.createSchool("ada@school.example", PWD, "Elm School");
        toolbar(admin, ToolbarButton.Name.Customize);
        ActivityController<Activity> school = TestSupport.startNext(admin);
        Activity customize = tapRow(school.get(), school.get().findViewById(R.id.menu), 3).get();
        RecyclerView rows = customize.findViewById(R.id.items);
        int count = rows.getAdapter().getItemCount();
        // DeleteGradingType switches to delete mode, and each row then needs two taps to delete:
        // delimage, then redx.
        toolbar(customize, ToolbarButton.Name.DeleteGradingType);
        recyclerRow(rows, 0).findViewById(R.id.delimage).performClick();
        recyclerRow(rows, 0).findViewById(R.id.redx).performClick();
        assertEquals(customize.getString(R.string.fix_grading_allocation), dialogText());
        // The refusal leaves the list at its former count.
        assertEquals(count, rows.getAdapter().getItemCount());
    }

    @Test
    public void adminActingAsTheClassTeacherScoresOnly() {
        // Sets up a school with two students, one subject and one teacher, then opens that
        // teacher's first class as the admin. It checks that the admin can only score: no AddClass
        // row and no Periods button. It then adds one behavior point and reads it back from the
        // server.
        Activity admin = TestSupport.createSchool("ada@school.example", PWD, "Elm School");
        TestSupport.setupSchool(admin, new String[]{"Sam Pupil", "Tia Pupil"}, new String[]{"Math"},
                new String[][]{{"Tom", "Teach", "tom@school.example"}});
        TestSupport.tapListRow(admin, R.id.teachers, admin.getString(R.string.classes));
        ActivityController<Activity> classes = TestSupport.open(admin);
        ActivityController<Activity> asTeacher = tapRow(classes.get(), classes.get().findViewById(R.id.classes), 0);
        assertEquals(TeacherActivity.class, asTeacher.get().getClass());
        // Waits for the Behavior row, then lets pending work settle before reading the
        // scoring-only flag on the account.
        TestSupport.waitFor(() -> rows(asTeacher.get(), ClassListItem.ItemType.Behavior) == 1);
        TestSupport.settle();
        assertTrue(App.getInstance().getAccount().isScoringOnly());
        assertEquals(0, rows(asTeacher.get(), ClassListItem.ItemType.AddClass));
        ActivityController<Activity> behavior = openRow(asTeacher.get(), ClassListItem.ItemType.Behavior);
        assertNull(toolbarButton(behavior.get(), ToolbarButton.Name.Periods));
        ActivityController<Activity> student = tapRow(behavior.get(), behavior.get().findViewById(R.id.students), 0);
        // The plus on the first behavior of the first student adds one point; leaving through the
        // nav bar sends it.
        row(page(student.get()).findViewById(R.id.behaviors), 0).findViewById(R.id.plus).performClick();
        navBar(student.get(), false);

        // The query acts as ADMINASTEACHER and names the class teacher by the web id the app keeps
        // while the admin stands in.
        String query = "EmailAddress=ada@school.example&password=" + PWD + "&Role=ADMINASTEACHER&LastUpMs=0&TeacherId="
                + App.getInstance().getAdminAsTeacherWebId();
        TestSupport.waitFor(() -> records(TestSupport.serverGet(server, "GetTeacherDataUpdates", query).getAsJsonObject("FullUpdate"),
                "Sam", "Behaviors").size() == 1);
        // The single behavior record for Sam must hold the value {"O":1}, written as JSON text.
        assertEquals("{\"O\":1}", records(TestSupport.serverGet(server, "GetTeacherDataUpdates", query).getAsJsonObject("FullUpdate"),
                "Sam", "Behaviors").get(0).getAsJsonObject().get("Values").toString());
    }

    /** The labels of a legend list in the order given, each followed by a comma ("" when there is none). */
    private static String labels(JsonObject data, String list) {
        // Gives "" when the list is absent or is not an array. For example, legends with Text
        // "Kindness" and "Respect" give "Kindness,Respect,".
        StringBuilder b = new StringBuilder();
        if (data.get(list) != null && data.get(list).isJsonArray())
            for (com.google.gson.JsonElement legend : data.getAsJsonArray(list))
                b.append(legend.getAsJsonObject().get("Text").getAsString()).append(',');
        return b.toString();
    }
}
