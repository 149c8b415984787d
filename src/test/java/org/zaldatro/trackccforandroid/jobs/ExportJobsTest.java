/*
 * Robolectric tests that press Export CSV on each screen offering it and check the CSV that screen
 * shares. export presses the toolbar button and, when asked, picks an entry in the period chooser.
 * exported then takes the next started intent and checks its action, MIME type and provider
 * authority. It reads the named file from the external Documents folder, requires the byte-order
 * mark and returns the text after it. The tests expect a class named Math with the students Ann
 * Lee and Bob Ray, and they match both the file names and snippets of CSV rows.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.zaldatro.trackccforandroid.BuildConfig;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Every ExportCsv export from the screens that offer it; each CSV is written to the app's external
 * Documents folder and handed on (ACTION_SEND, text/csv) through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest extends ClassJobsBase {

    /** Presses Export CSV on the screen (picking the period when asked) and returns the CSV written under that name. */
    static String export(Activity screen, String name, int period) throws Exception {
        tool(screen, ToolbarButton.Name.ExportCSV);
        // A period of -1 means no chooser is expected. Any other value is the chooser entry to
        // pick: in the tests below, 0 gives the all-periods file name and 1 gives the first saved
        // period's name.
        if (period >= 0)
            pick(period);
        return exported(screen, name);
    }

    /** The CSV the screen handed on last, checked against the file ExportCsv wrote. */
    static String exported(Activity screen, String name) throws Exception {
        // getNextStartedActivity consumes the intent, so two exports in a row each see their own
        // share, in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be served by the app's FileProvider, whose authority is the application
        // id plus ".provider".
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", uri.getAuthority());
        // Looking the file up by the expected name also checks the naming scheme, which is usually
        // "<kind> - <class or student> - <period>".
        File file = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name + ".csv");
        assertEquals(file.getName(), uri.getLastPathSegment());
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file must begin with U+FEFF; substring(1) drops it so callers can match CSV text
        // directly.
        assertTrue(csv.startsWith("\uFEFF"));
        return csv.substring(1);
    }

    /**
     * The period label that goes into file names when an export covers every period.
     */
    private static String all() {
        return app().getString(R.string.all_periods);
    }

    /** Saves a period of the teacher's as PeriodsActivity saves one. */
    private static void period(String name, long start, long end) {
        Period period = app().getCurrentUser().getTeacher().createPeriod();
        period.setName(name);
        period.setStartDate(start);
        period.setEndDate(end);
        period.setDirty(true);
        period.save();
    }

    /** Ann Lee's report from the home screen's Student reports row, in the History view. */
    private static Activity history(Activity home) {
        // Opens the Student reports row of the home class list, then Ann Lee's row in the student
        // list.
        Activity list = ClassJobsBase.<Activity>open(home, R.id.classes, home.getString(R.string.student_reports)).get();
        Activity report = ClassJobsBase.<Activity>open(list, R.id.students, "Ann Lee").get();
        // The report may open in its statistics view, so it is switched to history to give callers
        // one known starting view.
        if (app().isStatisticsView())
            tool(report, ToolbarButton.Name.ViewHistory);
        return report;
    }

    /**
     * Thin alias of openClassRow, kept so the tests read alike.
     */
    private static Activity openRow(Activity home, int row) {
        return openClassRow(home, row);
    }

    @Test
    public void exportsFromTheClassScreens() throws Exception {
        Activity home = recorded();
        // Class screens export every period without asking, hence -1.
        String csv = export(openRow(home, R.string.attendance), "Attendance - Math - " + all(), -1);
        assertTrue(csv, csv.contains("Ann Lee") && csv.contains("Bob Ray"));
        csv = export(openRow(home, R.string.timed_aika), "Activity - Math - " + all(), -1);
        assertTrue(csv, csv.contains("Ann Lee"));
        csv = export(openRow(home, R.string.behavior_points), "Behavior - Math - " + all(), -1);
        assertTrue(csv, csv.contains("Bob Ray"));
        csv = export(openRow(home, R.string.grading), "Grading - Math - " + all(), -1);
        assertTrue(csv, csv.contains("90"));
        Activity notes = openRow(home, R.string.class_notes_menu);
        ((android.widget.EditText) notes.findViewById(R.id.notes)).setText("=1+1 said \"ok\"");
        // Cycling the notes screen through pause, stop, restart and resume makes it store the
        // typed text before the export reads it.
        TestSupport.controller(notes).pause().stop().restart().resume();
        csv = export(notes, "Class notes - Math - " + all(), -1);
        // Trace: =1+1 said "ok" is written as "'=1+1 said ""ok""": an apostrophe is put before the
        // '=', each quote is doubled and the whole field is quoted.
        assertTrue(csv, csv.contains("\"'=1+1 said \"\"ok\"\"\""));
        Activity roster = openRow(home, R.string.Students);
        // The roster's export button only appears after the screen has loaded, so the test waits
        // for it before pressing.
        TestSupport.waitFor(() -> hasTool(roster, ToolbarButton.Name.ExportCSV));
        // The roster file is named "<class> students", with no period part.
        csv = export(roster, "Math students", -1);
        assertTrue(csv, csv.contains("Ann") && csv.contains("Ray"));
    }

    @Test
    public void exportsFromTheClassStatisticsAndTheirDetailLists() throws Exception {
        Activity home = recorded();
        SchoolClass cls = app().getCurrentUser().getTeacher().getCurrentClasses().get(0);
        Activity stats = classStatistics(home, R.string.attendance);
        assertTrue(export(stats, "Attendance statistics - Math - " + all(), -1).contains("Bob Ray"));
        // Switches attendance statistics to the per-value view. Tapping row 0 then opens the list
        // for that value, and its file is named after the value's label as the class shows it.
        tool(stats, ToolbarButton.Name.AttendanceView);
        String present = Attendance.AttendanceValue.Present.toString(cls, false, false, false);
        assertTrue(export(tapStudent(stats, 0), present + " - Math - " + all(), -1).contains("Ann Lee"));
        stats = classStatistics(home, R.string.timed_aika);
        assertTrue(export(stats, "Activity statistics - Math - " + all(), -1).contains("Ann Lee"));
        // Each per-type list file is named after the type's display string, which is fetched from
        // the class as the screen renders it.
        view(stats, true, ToolbarButton.Name.AikaView, app().isAikaView());
        String aika = Aika.getString(cls.getAikaTypes().get(0), cls);
        assertTrue(export(tapStudent(stats, 0), aika + " - Math - " + all(), -1).contains("Ann Lee"));
        stats = classStatistics(home, R.string.behavior_points);
        assertTrue(export(stats, "Behavior statistics - Math - " + all(), -1).contains("Bob Ray"));
        view(stats, true, ToolbarButton.Name.BehaviorView, app().isBehaviorView());
        String behavior = cls.getBehaviorTypes().get(0).toString(cls);
        assertTrue(export(tapStudent(stats, 0), behavior + " - Math - " + all(), -1).contains("Bob Ray"));
        stats = classStatistics(home, R.string.grading);
        assertTrue(export(stats, "Grading statistics - Math - " + all(), -1).contains("Ann Lee"));
        view(stats, true, ToolbarButton.Name.GradingView, app().isGradingView());
        String grading = cls.getGradingTypes().get(0).toString(cls);
        assertTrue(export(tapStudent(stats, 0), grading + " - Math - " + all(), -1).contains("Bob Ray"));
    }

    @Test
    public void exportsFromOneStudentsStatistics() throws Exception {
        Activity home = recorded();
        int[] rows = {R.string.attendance, R.string.timed_aika, R.string.behavior_points, R.string.grading};
        String[] names = {"Attendance", "Activity", "Behavior", "Grading"}, values = {"\"Present\"", ",0:30:00,", ",2,", ",90%,"};
        for (int n = 0; n < rows.length; n++) {
            Activity stats = classStatistics(home, rows[n]);
            // Attendance (n == 0) needs no view change. The other three screens are passed their
            // current view setting before Ann, the first student, is tapped.
            if (n > 0)
                view(stats, false, null, n == 1 ? app().isAikaView() : n == 2 ? app().isBehaviorView() : app().isGradingView());
            // Per kind, the expected snippet is a quoted "Present", a 0:30:00 duration, a count of
            // 2 and a grade of 90%.
            String csv = export(tapStudent(stats, 0), names[n] + " - Ann Lee - " + all(), -1);
            assertTrue(names[n] + ": " + csv, csv.contains(values[n]));
        }
    }

    @Test
    public void exportsOfNotesAndReportsForAChosenPeriod() throws Exception {
        Activity home = recorded();
        // The period runs from the day before the app date to the day after, so it contains
        // today's records.
        period("This week", Calendars.previousDay(app().getDateMillis()), Calendars.nextDay(app().getDateMillis()));
        Activity notes = openRow(home, R.string.student_notes_menu);
        Activity note = ClassJobsBase.<Activity>open(notes, R.id.students, "Ann Lee").get();
        ((android.widget.EditText) page(note).getView().findViewById(R.id.notes)).setText("Reads well");
        TestSupport.controller(note).pause().stop().restart().resume();
        // Entry 1 of the chooser is "This week", the only saved period.
        assertTrue(export(note, "Student notes - Ann Lee - Math - This week", 1).contains("Reads well"));
        // Turning on the Report activity switch makes activity rows appear in the history export.
        app().getCurrentUser().getTeacher().getSettings().setReportAika(true);      // the settings' Report activity switch
        app().getCurrentUser().getTeacher().getSettings().save();
        Activity report = history(home);
        String history = export(report, "History - Ann Lee - This week", 1);
        // A note row leaves the columns before the note empty and quotes the note.
        assertTrue(history, history.contains(",Student note,,,,\"Reads well\"\n"));
        // Ann's activity row ends with an empty quoted notes field.
        assertTrue(history, history.contains(",0:30:00,,\"\",\n"));    // Ann's activity, which has no notes
        // After switching to statistics, the same period gives a file named Statistics instead of
        // History.
        tool(report, ToolbarButton.Name.ViewStatistics);
        assertTrue(export(report, "Statistics - Ann Lee - This week", 1).contains("Attendance in \"Math\""));
    }

    @Test
    public void exportsAStudentsHistoryOnceForThePeriodChosen() throws Exception {
        Activity home = recorded(cls -> {
            long today = app().getDateMillis();
            // Moving the app date back a day, recording and then restoring it gives the class two
            // days of data.
            app().setDateMillis(Calendars.previousDay(today));
            record(cls);
            app().setDateMillis(today);
        });
        long yesterday = Calendars.previousDay(app().getDateMillis());
        period("Just yesterday", yesterday, yesterday);
        Activity report = history(home);
        // The history list's size before exporting, compared at the end.
        int shown = pageList(report).getAdapter().getItemCount();
        String all = export(report, "History - Ann Lee - " + all(), 0);
        String day = export(report, "History - Ann Lee - Just yesterday", 1);
        String[] rows = all.trim().split("\n");
        assertEquals(all, 7, rows.length);      // the header, then three items a day, today's first
        // The one-day export keeps the header and yesterday's three rows (4, 5 and 6), proving it
        // filters rather than appends.
        assertEquals(String.join("\n", rows[0], rows[4], rows[5], rows[6]), day.trim());
        // Exporting for a period must leave the list on screen unchanged.
        assertEquals(shown, pageList(report).getAdapter().getItemCount());
    }

    @Test
    public void exportsTheClassBehaviorsOneRowADate() throws Exception {
        Activity home = recorded();
        SchoolClass cls = app().getCurrentUser().getTeacher().getCurrentClasses().get(0);
        long today = app().getDateMillis(), yesterday = Calendars.previousDay(today);
        Student bob = cls.getStudents().get(1);     // Bob -1 yesterday too, as the behavior screen saves a tap
        // Yesterday's behaviors are loaded into Bob first, so the decrement and save add to that
        // date instead of replacing it.
        bob.setBehaviors(bob.loadBehaviorsForDate(yesterday), yesterday);
        bob.decrementBehavior(cls.getBehaviorTypes().get(0), yesterday);
        bob.saveBehaviors();
        String csv = export(openRow(home, R.string.behavior_points), "Behavior - Math - " + all(), -1);
        String type = ",\"" + cls.getBehaviorTypes().get(0).toString(cls) + "\",";
        // Today's row ends with the values 2 and -1. Yesterday's row is the last line, with an
        // empty field before -1 and no trailing newline, so dates run newest first.
        assertTrue(csv, csv.contains("\n" + Dates.toISODateString(today) + type + "2,-1\n"));
        assertTrue(csv, csv.endsWith("\n" + Dates.toISODateString(yesterday) + type + ",-1"));
    }

    @Test
    public void exportsFromTheClassLogScreens() throws Exception {
        Activity home = recorded();
        int[] rows = {R.string.attendance, R.string.timed_aika, R.string.behavior_points, R.string.grading};
        ToolbarButton.Name[] views = {ToolbarButton.Name.AttendanceView, ToolbarButton.Name.AikaView,
                ToolbarButton.Name.BehaviorView, ToolbarButton.Name.GradingView};
        String[] names = {"Attendance", "Activity", "Behavior", "Grading"};
        for (int n = 0; n < rows.length; n++) {
            Activity daily = openRow(home, rows[n]);
            // The view toggle is pressed only on screens that offer it.
            if (hasTool(daily, views[n]))
                tool(daily, views[n]);
            ListView list = daily.findViewById(R.id.students);
            // a tap away from the row's left edge, which attendance keeps for marking
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 200, 5, 0));
            shadowOf(list).performItemClick(0);
            Activity log = TestSupport.startNext(daily).get();
            // Lets the log screen finish loading before its data is exported.
            settle();
            String csv = export(log, names[n] + " - Math - " + all(), -1);
            assertTrue(names[n] + ": " + csv, csv.contains("Ann Lee"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // TestSupport finds the school screens' toolbar buttons by their pictures
    public void adminExportsTheSchoolsStudents() throws Exception {
        Activity admin = TestSupport.createSchool("ada@school.example", "secret1", "Hill School");
        TestSupport.setupSchool(admin, new String[]{"Ann Pupil", "Bob Pupil"}, new String[]{"Math"},
                new String[][]{{"Tom", "Teach", "tom@school.example"}});
        // Drains the intents started during school setup, so that exported reads the CSV share.
        while (shadowOf(admin).getNextStartedActivity() != null)
            ;
        tool(admin, ToolbarButton.Name.ExportCSV);
        // The export is awaited with peek, which leaves the intent in place for exported to
        // consume.
        TestSupport.waitFor(() -> shadowOf(admin).peekNextStartedActivity() != null);
        // The school export's file is named after the school.
        String csv = exported(admin, "Hill School");
        assertTrue(csv, csv.contains("Ann") && csv.contains("Pupil") && csv.contains("Bob"));
    }
}
