/*
 * Robolectric tests of the statistics screens for attendance, timed activities (aika), behavior
 * points and grading. They cover the class summary, a tapped row's detail list, one student's
 * totals per type, and that type's history for a period. Inherited helpers set up a class with
 * recorded data, open a home row's class screen and its Statistics tool, switch the view and read
 * list rows by index or by label. The expected values, such as 0:30:00, 2, -1, 160 and 90 / 100,
 * are the ones the recorded data yields. Two tests first change a class's legends, either deleting
 * the first behavior and grading types or blanking every aika label, to check that the screens
 * follow customized types.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.AikaLegend;
import org.zaldatro.trackccforandroid.objects.BehaviorLegend;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Statistics of one student and of a class, their detail lists and a period's history. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest extends ClassJobsBase {

    /** The class statistics screen opened from the home row's class screen (Statistics button), once computed. */
    private Activity classStatistics(int homeRow) {
        // Uses a freshly recorded home; tests that change data first pass their own home to the
        // two-argument overload.
        return classStatistics(recorded(), homeRow);
    }

    /**
     * Row 0 is Ann Lee with one present mark, and row 1 has one unexcused absence.
     */
    @Test
    public void classAttendanceStatistics() {
        Activity stats = classStatistics(R.string.attendance);
        ListView list = stats.findViewById(R.id.students);
        assertEquals("Ann Lee", text(row(list, 0), R.id.rowview));
        assertEquals("1", text(row(list, 0), R.id.present));
        assertEquals("1", text(row(list, 1), R.id.absentUnexcused));
    }

    @Test
    public void classAttendanceDetailList() {
        Activity stats = classStatistics(R.string.attendance);
        // AttendanceView lists one row per attendance value; the wait expects one row fewer than
        // the enum has values, so one value is not listed.
        tool(stats, ToolbarButton.Name.AttendanceView);
        ListView list = stats.findViewById(R.id.students);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == Attendance.AttendanceValue.values().length - 1);
        // Row 0 of the per-value list opens a detail list with a single record, named Ann Lee.
        Activity detail = tapStudent(stats, 0);
        RecyclerView rows = detail.findViewById(R.id.attendances);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Ann Lee", text(row(rows, 0), R.id.name));
    }

    @Test
    public void oneStudentsAttendanceStatistics() {
        // Student row 1 has one unexcused absence. The page row is found by the label that the
        // attendance value renders for the current class, with all three flags false.
        Activity student = tapStudent(classStatistics(R.string.attendance), 1);
        assertEquals("1", text(row(pageList(student), Attendance.AttendanceValue.AbsentUnexcused.toString(
                app().getCurrentUser().getSchoolClass(), false, false, false)), R.id.total));
    }

    @Test
    public void aStudentsHistoryForAPeriod() {
        Activity student = tapStudent(classStatistics(R.string.attendance), 0);
        // Clicking the Present row of Ann Lee's page opens the history for that period, which
        // holds her one present record.
        row(pageList(student), Attendance.AttendanceValue.Present.toString(app().getCurrentUser().getSchoolClass(), false, false,
                false)).performClick();
        Activity history = TestSupport.startNext(student).get();
        assertEquals(1, ((ListView) history.findViewById(R.id.attendances)).getAdapter().getCount());
    }

    @Test
    public void classActivityStatisticsAndDetail() {
        Activity stats = classStatistics(R.string.timed_aika);
        // The class-wide tests pass true and the one-student tests pass false, each with the app's
        // current isAikaView state. Row 0's total is the recorded 30 minutes, shown as 0:30:00.
        view(stats, true, ToolbarButton.Name.AikaView, app().isAikaView());
        assertEquals("0:30:00", first(stats, R.id.total));
        Activity detail = tapStudent(stats, 0);
        RecyclerView rows = detail.findViewById(R.id.aikas);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Ann Lee", text(row(rows, 0), R.id.name));
    }

    @Test
    public void oneStudentsActivityStatistics() {
        Activity stats = classStatistics(R.string.timed_aika);
        view(stats, false, ToolbarButton.Name.AikaView, app().isAikaView());
        Activity student = tapStudent(stats, 0);
        SchoolClass cls = app().getCurrentUser().getSchoolClass();
        // The page row is found by the display name of the class's first aika type.
        View row = row(pageList(student), Aika.getString(cls.getAikaTypes().get(0), cls));
        assertEquals("0:30:00", text(row, R.id.total));
        // Clicking that row opens the type's history, which has one entry.
        row.performClick();
        Activity history = TestSupport.startNext(student).get();
        assertEquals(1, ((ListView) history.findViewById(R.id.aikas)).getAdapter().getCount());
    }

    @Test
    public void classBehaviorStatisticsAndDetail() {
        Activity stats = classStatistics(R.string.behavior_points);
        view(stats, true, ToolbarButton.Name.BehaviorView, app().isBehaviorView());
        // Row 0 shows its plus and minus points in separate columns, and its detail list then
        // holds two behavior records.
        assertEquals("2", first(stats, R.id.plus));
        assertEquals("-1", first(stats, R.id.minus));
        Activity detail = tapStudent(stats, 0);
        RecyclerView rows = detail.findViewById(R.id.behaviors);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void oneStudentsBehaviorStatistics() {
        Activity stats = classStatistics(R.string.behavior_points);
        view(stats, false, ToolbarButton.Name.BehaviorView, app().isBehaviorView());
        Activity student = tapStudent(stats, 0);
        SchoolClass cls = app().getCurrentUser().getSchoolClass();
        View row = row(pageList(student), cls.getBehaviorTypes().get(0).toString(cls));
        assertEquals("2", text(row, R.id.plus));
        row.performClick();
        Activity history = TestSupport.startNext(student).get();
        assertEquals(1, ((ListView) history.findViewById(R.id.behaviors)).getAdapter().getCount());
    }

    @Test
    public void classGradingStatisticsAndDetail() {
        Activity stats = classStatistics(R.string.grading);
        view(stats, true, ToolbarButton.Name.GradingView, app().isGradingView());
        // Row 0's grading column reads 160, and its detail list holds two grading rows.
        assertEquals("160", first(stats, R.id.grading));
        Activity detail = tapStudent(stats, 0);
        RecyclerView rows = detail.findViewById(R.id.gradings);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    /**
     * Two students get notes on the same date, and the detail list must keep each note on its own
     * student's row: Ann's first, Bob's second.
     */
    @Test
    public void gradingNotesOfTheSameDayStayWithTheirStudents() {
        Activity home = recorded();
        SchoolClass cls = app().getCurrentUser().getTeacher().getCurrentClasses().get(0);
        String[] notes = {"Ann note", "Bob note"};
        for (int i = 0; i < 2; i++) {
            Student s = cls.getStudents().get(i);
            s.setGradingNotes(notes[i], app().getDateMillis());
            // Each student's notes are saved in turn before postTeacherData sends the teacher's
            // data.
            s.saveGradings();
        }
        BaseActivity.getWeb().postTeacherData();
        // Polls the server's stored grd data until it holds the second note, so both notes have
        // been sent before the statistics are opened.
        TestSupport.waitFor(() -> mServer.stored("grd").toString().contains("Bob note"));
        // Reuses the home that recorded the notes instead of recording a new one.
        Activity stats = classStatistics(home, R.string.grading);
        view(stats, true, ToolbarButton.Name.GradingView, app().isGradingView());
        RecyclerView rows = tapStudent(stats, 0).findViewById(R.id.gradings);
        assertEquals("Ann note", text(row(rows, 0), R.id.note));
        assertEquals("Bob note", text(row(rows, 1), R.id.note));
    }

    @Test
    public void oneStudentsGradingStatistics() {
        Activity stats = classStatistics(R.string.grading);
        view(stats, false, ToolbarButton.Name.GradingView, app().isGradingView());
        Activity student = tapStudent(stats, 0);
        SchoolClass cls = app().getCurrentUser().getSchoolClass();
        View row = row(pageList(student), cls.getGradingTypes().get(0).toString(cls));
        // The first grading type's row shows the value over its maximum, 90 / 100.
        assertEquals("90 / 100", text(row, R.id.value));
        row.performClick();
        Activity history = TestSupport.startNext(student).get();
        assertEquals(1, ((ListView) history.findViewById(R.id.gradings)).getAdapter().getCount());
    }

    /** As CustomizeActivity saves a class's legends after its first type was deleted. */
    private static void withoutFirstTypes(SchoolClass cls) {
        // Both lists are built from the class's current legends; the grading list is built with
        // the flag true.
        ArrayList<BehaviorLegend> behaviors = cls.initCustomBehaviorLegends();
        ArrayList<GradingLegend> gradings = cls.initCustomGradingLegends(true);
        // The first legend of each list is taken out of its list, marked deleted and saved, so the
        // lists passed to initBehaviorNames and initGradingNames no longer contain it.
        for (Legend legend : new Legend[]{behaviors.remove(0), gradings.remove(0)}) {
            legend.setDeleted(true);
            legend.save();
        }
        cls.initBehaviorNames(behaviors);
        cls.initGradingNames(gradings);
    }

    @Test
    public void detailListsShowTheTypeOfTheTappedRowWhenTypesAreCustomized() {
        Activity home = recorded(StatisticsJobsTest::withoutFirstTypes);
        Activity stats = classStatistics(home, R.string.behavior_points);
        view(stats, true, ToolbarButton.Name.BehaviorView, app().isBehaviorView());
        // With the first behavior legend deleted, Persistence is now the class's first behavior
        // type; each detail list must still show two rows.
        assertEquals(Behavior.BehaviorType.Persistence, app().getCurrentUser().getSchoolClass().getBehaviorTypes().get(0));
        RecyclerView behaviors = tapStudent(stats, 0).findViewById(R.id.behaviors);
        assertEquals(2, behaviors.getAdapter().getItemCount());
        stats = classStatistics(home, R.string.grading);
        view(stats, true, ToolbarButton.Name.GradingView, app().isGradingView());
        RecyclerView gradings = tapStudent(stats, 0).findViewById(R.id.gradings);
        assertEquals(2, gradings.getAdapter().getItemCount());
    }

    @Test
    public void activityStatisticsPerStudentWhenNoActivityTypeHasAName() {
        // A new teacher and class with two students and no recorded data.
        Activity home = TestSupport.teacherWithClass("Math", "Ann Lee A1", "Bob Ray B2");
        SchoolClass cls = app().getCurrentUser().getTeacher().getCurrentClasses().get(0);
        ArrayList<AikaLegend> legends = cls.initCustomAikaLegends();
        // Every aika legend gets an empty label and is saved before the class's aika names are
        // rebuilt from the list.
        for (AikaLegend legend : legends) {
            legend.setLabel("");
            legend.save();
        }
        cls.initAikaNames(legends);
        Activity daily = openClassRow(home, R.string.timed_aika);
        tool(daily, ToolbarButton.Name.Statistics);
        Activity stats = TestSupport.startNext(daily).get();
        view(stats, false, ToolbarButton.Name.AikaView, app().isAikaView());
        NavigationControl types = stats.findViewById(R.id.type);
        // In the per-student view the type selector must end up with exactly one item, even though
        // no type has a label.
        TestSupport.waitFor(() -> types.getItems() != null && types.getItems().size() == 1);
    }
}
