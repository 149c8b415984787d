/*
 * Opens a student's report through a home screen's Student reports row and student list, then
 * reads the Present total from its statistics view. The teacher test uses attendance from
 * recorded() and also checks the history. The admin test creates a school and lets its new teacher
 * record attendance for the first class. It then signs in as the admin and waits for sync before
 * reading the same total.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.StudentReportActivity;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** A student's report (history and statistics) from a student list, for a teacher and for an admin. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends ClassJobsBase {

    /** Opens the report of the student from the home screen's Student reports row and its list. */
    private static StudentReportActivity report(Activity home, int homeList, String student) {
        // Two hops: the row titled Student reports in the given home list, then the row with the
        // student's name.
        Activity list = ClassJobsBase.<Activity>open(home, homeList, home.getString(R.string.student_reports)).get();
        StudentReportActivity report = ClassJobsBase.<StudentReportActivity>open(list, R.id.students, student).get();
        // Settles so the report's data load is done before the caller reads it.
        settle();
        return report;
    }

    /** The report's statistics view: the row of Present shows the count. */
    private static String presentCount(StudentReportActivity report) {
        // The statistics flag lives in the App, not the screen, so the toolbar is tapped only when
        // the view is not already statistics.
        if (!app().isStatisticsView())
            tool(report, ToolbarButton.Name.ViewStatistics);
        RecyclerView rows = page(report).getView().findViewById(R.id.recycler);
        // More than one row means the statistics have been filled in.
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() > 1);
        SchoolClass cls = app().getCurrentUser().getStudent().getCurrentClass();
        // The Present label is built for the current class, so the row is found by that class's
        // wording; its total column holds the count.
        return text(row(rows, Attendance.AttendanceValue.Present.toString(cls, false, false, false)), R.id.total);
    }

    @Test
    public void teacherOpensAStudentsReport() {
        StudentReportActivity report = report(recorded(), R.id.classes, "Ann Lee");
        // The App-wide flag may still be set from earlier, so the test switches to history first.
        if (app().isStatisticsView())
            tool(report, ToolbarButton.Name.ViewHistory);
        RecyclerView feed = page(report).getView().findViewById(R.id.recycler);
        assertTrue(feed.getAdapter().getItemCount() > 1);
        assertEquals("1", presentCount(report));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // TestSupport finds the school screens' toolbar buttons by their pictures
    public void adminOpensAStudentsReportWithTheSchoolsData() {
        Activity admin = TestSupport.createSchool("ada@school.example", "secret1", "Hill School");
        TestSupport.setupSchool(admin, new String[]{"Ann Pupil", "Bob Pupil"}, new String[]{"Math"},
                new String[][]{{"Tom", "Teach", "tom@school.example"}});
        TestSupport.signOut(admin);
        Activity teacher = TestSupport.signInNewSchoolTeacher("tom@school.example", "zaldatro", "tompass1");
        record(app().getCurrentUser().getTeacher().getCurrentClasses().get(0));
        TestSupport.signOut(teacher);
        admin = TestSupport.signIn(User.Role.Admin, "ada@school.example", "secret1");
        TestSupport.waitForSync();
        StudentReportActivity report = report(admin, R.id.teachers, "Ann Pupil");
        assertEquals("1", presentCount(report));
    }
}
