/*
 * Robolectric tests that drive the grading screens from the teacher's home and check what reaches
 * the test server. Each test enters values, leaves the screen, waits through waitForServer for a
 * string its input should produce, and then reads the posted JSON through serverData and
 * serverRecords. In that JSON, a class's GradingDates hold max points and descriptions under the
 * key "O", and each student's Gradings hold the grade under "O". Validation dialogs are read with
 * dialogText and dismissed with answerDialog, and the tests check whether the screen finishes
 * afterwards.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.zaldatro.trackccforandroid.TestSupport.answerDialog;
import static org.zaldatro.trackccforandroid.TestSupport.dialogText;
import static org.zaldatro.trackccforandroid.TestSupport.navBar;
import static org.zaldatro.trackccforandroid.TestSupport.toolbar;
import static org.zaldatro.trackccforandroid.TestSupport.typeAndLeave;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.ClassGradingActivity;
import org.zaldatro.trackccforandroid.activities.EditClassGradingActivity;
import org.zaldatro.trackccforandroid.activities.GradingSymbolsActivity;
import org.zaldatro.trackccforandroid.activities.GradingWeightsActivity;
import org.zaldatro.trackccforandroid.activities.StudentGradingActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Grading. */
@RunWith(RobolectricTestRunner.class)
public class GradingJobsTest extends TrackingJobsBase {

    @Test
    public void enterGradesForAGradingItemOnADate() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        assertEquals(ClassGradingActivity.class, classGrading.get().getClass());
        // The grading view lists grading items, so tapping row 0 opens the editor for one item on
        // the current date.
        toolbar(classGrading.get(), ToolbarButton.Name.GradingView);
        ActivityController<Activity> edit = tapRow(classGrading.get(), classGrading.get().findViewById(R.id.students), 0);
        assertEquals(EditClassGradingActivity.class, edit.get().getClass());
        RecyclerView rows = edit.get().findViewById(R.id.recycler);
        EditText ann = recyclerRow(rows, 0).findViewById(R.id.edit_grading);

        // A grade typed before max points are set raises a dialog, and after OK the grade is
        // cleared.
        ann.setText("17");
        assertEquals(edit.get().getString(R.string.fill_in_max_points_first), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", ann.getText().toString());

        ((ComboBox) edit.get().findViewById(R.id.max_points)).getEditBox().setText("20");
        enter(ann, "17");
        EditText bob = recyclerRow(rows, 1).findViewById(R.id.edit_grading);
        // A lone "." is refused and the field stays empty, so Bob ends up with no grading record.
        bob.setText(".");
        assertEquals("", bob.getText().toString());
        ((EditText) edit.get().findViewById(R.id.notes)).setText("Quiz 1");
        // Leaving through navBar with false still posts the grades, as the server checks below
        // show.
        navBar(edit.get(), false);

        waitForServer("Quiz 1");
        JsonObject day = serverData().getAsJsonArray("Classes").get(0).getAsJsonObject().getAsJsonArray("GradingDates").get(0).getAsJsonObject();
        // Max points are posted as the integer 20, and the grade as 17.0 under the same key.
        assertEquals(20, day.getAsJsonObject("Values").get("O").getAsInt());
        assertEquals("Quiz 1", day.getAsJsonObject("Descs").get("O").getAsString());
        assertEquals("{\"O\":17.0}", serverRecords("Ann", "Gradings").get(0).getAsJsonObject().get("Values").toString());
        assertEquals(0, serverRecords("Bob", "Gradings").size());
    }

    @Test
    public void enterOneStudentsGradesForADay() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        ActivityController<Activity> student = tapRow(classGrading.get(), classGrading.get().findViewById(R.id.students), 1);
        assertEquals(StudentGradingActivity.class, student.get().getClass());
        View page = page(student.get());
        ListView types = page.findViewById(R.id.gradings);

        enter(row(types, 0).findViewById(R.id.edit_maxvalue), "10");
        enter(row(types, 0).findViewById(R.id.edit_grading), "8");
        EditText max = row(types, 0).findViewById(R.id.edit_maxvalue);
        // Once a grade exists, clearing max points is refused and the field goes back to 10.
        max.setText("");
        assertEquals(student.get().getString(R.string.max_points_cant_be_deleted), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("10", max.getText().toString());
        ((EditText) page.findViewById(R.id.notes)).setText("Retake on Friday");
        navBar(student.get(), false);

        waitForServer("Retake on Friday");
        assertEquals("{\"O\":8.0}", serverRecords("Bob", "Gradings").get(0).getAsJsonObject().get("Values").toString());
        JsonObject day = serverData().getAsJsonArray("Classes").get(0).getAsJsonObject().getAsJsonArray("GradingDates").get(0).getAsJsonObject();
        assertEquals(10, day.getAsJsonObject("Values").get("O").getAsInt());
    }

    @Test
    public void groupGradesKeepEachStudentsOwnNotes() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        ListView list = classGrading.get().findViewById(R.id.students);
        String[] notes = {"Late", "Early"};
        // Each student first gets a note of their own, so the group grade below can be checked
        // against them.
        for (int i = 0; i < 2; i++) {
            ActivityController<Activity> one = tapRow(classGrading.get(), list, i);
            ((EditText) page(one.get()).findViewById(R.id.notes)).setText(notes[i]);
            navBar(one.get(), false);
            waitForServer(notes[i]);
        }
        // Select mode with both rows picked; navBar with true opens the group grading screen.
        toolbar(classGrading.get(), ToolbarButton.Name.Select);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        navBar(classGrading.get(), true);
        ActivityController<Activity> group = TestSupport.startNext(classGrading.get());
        View exam = row(page(group.get()).findViewById(R.id.gradings), 0);
        enter(exam.findViewById(R.id.edit_maxvalue), "10");
        enter(exam.findViewById(R.id.edit_grading), "8");
        navBar(group.get(), false);
        // Waits for the 8-point grade to reach the server.
        waitForServer("{\"O\":8.0}");
        String[] names = {"Ann", "Bob"};
        // Every grading record keeps that student's note, so the group entry does not overwrite
        // notes.
        for (int i = 0; i < 2; i++)
            for (JsonElement record : serverRecords(names[i], "Gradings"))
                assertEquals(notes[i], record.getAsJsonObject().get("Notes").getAsString());
    }

    @Test
    public void changeTheGradeDisplayUnit() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        toolbar(classGrading.get(), ToolbarButton.Name.GradingView);
        ActivityController<Activity> edit = tapRow(classGrading.get(), classGrading.get().findViewById(R.id.students), 0);
        RecyclerView rows = edit.get().findViewById(R.id.recycler);
        ((ComboBox) edit.get().findViewById(R.id.max_points)).getEditBox().setText("20");
        enter(recyclerRow(rows, 0).findViewById(R.id.edit_grading), "17");

        toolbar(edit.get(), ToolbarButton.Name.GradingUnit);
        // Switches the display unit to percent.
        pickOption(Grading.Unit.Percent.intValue());
        assertEquals(Grading.Unit.Percent, App.getInstance().getGradingUnit());
        // Trace: 17 of 20 max points shows as 85 (17 / 20 × 100), and the max-points box is hidden
        // in this unit.
        assertEquals("85", ((EditText) recyclerRow(rows, 0).findViewById(R.id.edit_grading)).getText().toString());
        assertEquals(View.GONE, edit.get().findViewById(R.id.max_points).getVisibility());
        navBar(edit.get(), false);

        waitForServer("\"Gradings\":[{");
        // The server still receives raw points, 17.0, whatever the display unit.
        assertEquals("{\"O\":17.0}", serverRecords("Ann", "Gradings").get(0).getAsJsonObject().get("Values").toString());
    }

    @Test
    public void defineGradeSymbols() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        toolbar(classGrading.get(), ToolbarButton.Name.GradingSymbols);
        ActivityController<Activity> symbols = TestSupport.startNext(classGrading.get());
        assertEquals(GradingSymbolsActivity.class, symbols.get().getClass());
        RecyclerView rows = symbols.get().findViewById(R.id.gradingSymbols);
        toolbar(symbols.get(), ToolbarButton.Name.AddGradingSymbol);
        toolbar(symbols.get(), ToolbarButton.Name.AddGradingSymbol);
        typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.name), "A");
        typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.start), "90");
        typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.name), "B");
        typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.start), "10");

        // With B starting at 10 the symbols are refused with the span error; moving B's start to 0
        // lets the screen finish.
        navBar(symbols.get(), true);
        assertEquals(symbols.get().getString(R.string.grading_symbol_span_error), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.start), "0");
        navBar(symbols.get(), true);
        assertTrue(symbols.get().isFinishing());

        waitForServer("\"GradingSymbols\":[{");
        JsonArray posted = serverData().getAsJsonArray("GradingSymbols");
        // Trace: A covers 90 up to 100, and B's maximum is A's start minus 0.01, which gives
        // 89.99.
        assertEquals("A 90.0-100.0", text(posted.get(0).getAsJsonObject()));
        assertEquals("B 0.0-89.99", text(posted.get(1).getAsJsonObject()));
    }

    @Test
    public void setGradingWeightsTotalling100() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        toolbar(classGrading.get(), ToolbarButton.Name.Statistics);
        ActivityController<Activity> statistics = TestSupport.startNext(classGrading.get());
        toolbar(statistics.get(), ToolbarButton.Name.GradingWeights);
        ActivityController<Activity> weights = TestSupport.startNext(statistics.get());
        assertEquals(GradingWeightsActivity.class, weights.get().getClass());
        RecyclerView rows = weights.get().findViewById(R.id.grading_weights);
        typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.grading_weight), "50");
        typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.grading_weight), "30");
        typeAndLeave(recyclerRow(rows, 2).findViewById(R.id.grading_weight), "10");

        // Weights of 50, 30 and 10 total 90 and are refused; adding 10 on the fourth row makes
        // 100, which is accepted.
        navBar(weights.get(), true);
        assertEquals(weights.get().getString(R.string.grading_weights_error), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        typeAndLeave(recyclerRow(rows, 3).findViewById(R.id.grading_weight), "10");
        navBar(weights.get(), true);
        assertTrue(weights.get().isFinishing());

        waitForServer("Weight");
        StringBuilder posted = new StringBuilder();
        for (JsonElement legend : serverData().getAsJsonArray("Classes").get(0).getAsJsonObject().getAsJsonArray("GradingLegends"))
            posted.append(legend.getAsJsonObject().get("Weight").getAsInt()).append(' ');
        // Weights are posted in row order, one per grading legend.
        assertEquals("50 30 10 10 ", posted.toString());
    }

    /** The class's overall average shows the overall symbols a teacher defined for all classes, not the regular ones. */
    @Test
    public void overallAverageShowsTheOverallSymbolsForAllClasses() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        toolbar(classGrading.get(), ToolbarButton.Name.GradingSymbols);
        Activity symbols = TestSupport.startNext(classGrading.get()).get();
        RecyclerView rows = symbols.findViewById(R.id.gradingSymbols);
        String[][] kinds = {{"A", "90", "B"}, {"Pass", "50", "Fail"}};
        for (String[] kind : kinds) {
            // A reference comparison: before the second pair is entered, the radio switch moves
            // the screen to the overall symbols.
            if (kind == kinds[1])
                ((RadioGroup) symbols.findViewById(R.id.overall_group)).check(R.id.radio_overall_grades);
            toolbar(symbols, ToolbarButton.Name.AddGradingSymbol);
            toolbar(symbols, ToolbarButton.Name.AddGradingSymbol);
            typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.name), kind[0]);
            typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.start), kind[1]);
            typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.name), kind[2]);
            typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.start), "0");
        }
        navBar(symbols, true);
        assertTrue(symbols.isFinishing());

        toolbar(classGrading.get(), ToolbarButton.Name.Statistics);
        Activity statistics = TestSupport.startNext(classGrading.get()).get();
        toolbar(statistics, ToolbarButton.Name.GradingWeights);
        Activity weights = TestSupport.startNext(statistics).get();
        // A single weight of 100 on the first grading type.
        typeAndLeave(recyclerRow(weights.findViewById(R.id.grading_weights), 0).findViewById(R.id.grading_weight), "100");
        navBar(weights, true);
        ActivityController<Activity> student = tapRow(classGrading.get(), classGrading.get().findViewById(R.id.students), 0);
        View exam = row(page(student.get()).findViewById(R.id.gradings), 0);
        // Ann gets 8 of 10 on the first grading type.
        enter(exam.findViewById(R.id.edit_maxvalue), "10");
        enter(exam.findViewById(R.id.edit_grading), "8");
        navBar(student.get(), false);

        toolbar(classGrading.get(), ToolbarButton.Name.Statistics);
        statistics = TestSupport.startNext(classGrading.get()).get();
        toolbar(statistics, ToolbarButton.Name.GradingUnit);
        pickOption(Grading.Unit.Symbol.intValue());
        TextView status = statistics.findViewById(R.id.statusbar);
        // The status bar fills in after the screen opens, hence the wait on its prefix.
        TestSupport.waitFor(() -> status.getText().toString().startsWith("2 students"));
        // The average must be named with the overall symbols (Pass or Fail), not the regular A and
        // B.
        assertEquals("2 students - average Fail", status.getText().toString());
    }

    /** Grade symbols: a repeated label, a blank label and a bad number are refused, and Cancel keeps nothing. */
    @Test
    public void gradeSymbolChecksRefuseRepeatedAndBlankLabelsAndBadNumbers() {
        Activity home = teacherHome();
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        toolbar(classGrading.get(), ToolbarButton.Name.GradingSymbols);
        Activity symbols = TestSupport.startNext(classGrading.get()).get();
        RecyclerView rows = symbols.findViewById(R.id.gradingSymbols);
        toolbar(symbols, ToolbarButton.Name.AddGradingSymbol);
        toolbar(symbols, ToolbarButton.Name.AddGradingSymbol);
        typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.name), "A");
        typeAndLeave(recyclerRow(rows, 0).findViewById(R.id.start), "50");
        typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.name), "A");
        navBar(symbols, true);
        // A repeated label "A" is refused with the already-exists message.
        assertEquals(String.format(symbols.getString(R.string.already_exists), "A"), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.name), "");
        navBar(symbols, true);
        // A blank label is refused with its own message.
        assertEquals(symbols.getString(R.string.grading_symbol_error), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        // "." in a start field is refused as soon as the field is left, before any save is tried.
        typeAndLeave(recyclerRow(rows, 1).findViewById(R.id.start), ".");
        assertEquals(symbols.getString(R.string.invalid_number), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(symbols.isFinishing());

        // Cancelling through navBar with false finishes the screen. After settling, the server
        // holds no grading symbols.
        navBar(symbols, false);
        assertTrue(symbols.isFinishing());
        TestSupport.settle();
        assertEquals(0, serverData().getAsJsonArray("GradingSymbols").size());
    }

    /** Grades of two classes on one day, posted by another device, keep each class's max points here. */
    @Test
    public void gradesOfTwoClassesOnOneDayKeepTheirOwnMaxPoints() throws Exception {
        // Adds a second class, Art with Cal Cole, and waits until the server holds both classes.
        Activity home = TestSupport.addClass(server, teacherHome(), "Art", "Cal Cole");
        TestSupport.waitFor(() -> serverData().getAsJsonArray("Classes").size() == 2);
        TestSupport.settle();
        String day = Dates.toStringWithDateOnly(Calendars.today()), scores = "";
        for (JsonElement c : serverData().getAsJsonArray("Classes")) {
            JsonObject info = c.getAsJsonObject().getAsJsonObject("ClassInfo");
            // Each class gets a grading date of today, with max points of 10 for Math and 20 for
            // Art. Each of its students gets a grade of 8. The body uses unquoted keys and
            // single-quoted strings.
            scores += ",{ClassInfo:{Change:'N',Data:{ClassId:" + info.get("ClassId") + "}},GradingDates:[{Data:{GradingDate:'" + day
                    + "',Values:{O:" + (info.get("ClassName").getAsString().equals("Math") ? 10 : 20) + "},Descs:{}}}],Students:[";
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("Students"))
                scores += "{StudentInfo:{Change:'N',Data:{StudentId:" + s.getAsJsonObject().getAsJsonObject("StudentInfo").get("StudentId")
                        + "}},Gradings:[{Data:{GradingDate:'" + day + "',Values:{O:8},Notes:''}}]},";
            scores += "]}";
        }
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "classapi/PostTeacherData").openConnection();
        post.setDoOutput(true);
        // substring(1) drops the comma that starts the first class fragment.
        post.getOutputStream().write(("{EmailAddress:'" + EMAIL + "',Password:'" + PWD + "',TeacherData:{ClassScores:[" + scores.substring(1) + "]}}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The server must accept the post with HTTP 200.
        assertEquals(200, post.getResponseCode());

        // the teacher opens Math's grades (its screen's start syncs) and then Ann's
        ListView classes = home.findViewById(R.id.classes);
        for (int i = 0; i < classes.getAdapter().getCount(); i++) {
            ClassListItem item = (ClassListItem) classes.getAdapter().getItem(i);
            // Selecting the Math header makes the Grading row below open Math and not Art.
            if (item.type == ClassListItem.ItemType.ClassHeader && item.schoolClass.getName().equals("Math"))
                shadowOf(classes).performItemClick(i);
        }
        ActivityController<Activity> classGrading = openRow(home, ClassListItem.ItemType.Grading);
        TestSupport.settle();
        ActivityController<Activity> ann = tapRow(classGrading.get(), classGrading.get().findViewById(R.id.students), 0);
        View exam = row(page(ann.get()).findViewById(R.id.gradings), 0);
        assertEquals("8", ((EditText) exam.findViewById(R.id.edit_grading)).getText().toString());
        // Ann's grade shows Math's max points of 10, not the 20 posted for Art on the same day.
        assertEquals("10", ((EditText) exam.findViewById(R.id.edit_maxvalue)).getText().toString());
    }

    private static String text(JsonObject symbol) {
        // Formats a symbol as "Text Min-Max". The numbers come from the JSON elements' string
        // forms, which gives, for example, "A 90.0-100.0".
        return symbol.get("Text").getAsString() + " " + symbol.get("MinValue") + "-" + symbol.get("MaxValue");
    }
}
