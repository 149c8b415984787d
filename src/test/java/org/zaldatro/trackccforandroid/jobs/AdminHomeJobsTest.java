/*
 * Drives the admin home screen end to end in Robolectric against a WebServiceReplacement server
 * started by each test. A school is created through the app and, in most tests, set up with
 * pupils, a subject and a teacher. The tests then check the screen's title, term list, menu,
 * status bar, toolbar and row taps. The server is kept in mServer so the @After hook can stop it,
 * and _school bundles the start, creation and setup that three tests share. _menu and _statusColor
 * read the menu labels and the status bar colour back from the views.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldatro.trackccforandroid.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.AdminActivity;
import org.zaldatro.trackccforandroid.server.WebServiceReplacement;
import org.zaldatro.trackccforandroid.widgets.NavigationBar;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.util.ArrayList;

/** Admin home: a school created and set up through the app, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AdminHomeJobsTest {
    /**
     * Account email used both to create the school and to set that school's licence on the server.
     */
    static final String ADMIN = "ada@school.example";
    private WebServiceReplacement mServer;

    @After
    public void stopServer() throws InterruptedException {
        // The class's own stopServer shadows the statically imported TestSupport.stopServer, so
        // the call names TestSupport in full.
        if (mServer != null)
            org.zaldatro.trackccforandroid.TestSupport.stopServer(mServer);
    }

    /**
     * The server must be running before createSchool. The school gets two pupils, one subject and
     * one teacher row given as first name, last name and email, so two pupils are on file for the
     * licence and CSV tests.
     */
    private Activity _school() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        setupSchool(admin, new String[]{"Sam Pupil", "Tia Pupil"}, new String[]{"Math"},
                new String[][]{{"Tom", "Teach", "tom@school.example"}});
        return admin;
    }

    /**
     * The admin menu lives in the list with id teachers. Each adapter item is cast to
     * AdminActivity.ListItem, so any other item type there throws ClassCastException.
     */
    private static ArrayList<String> _menu(Activity admin) {
        ListView menu = admin.findViewById(R.id.teachers);
        ArrayList<String> rows = new ArrayList<>();
        for (int n = 0; n < menu.getAdapter().getCount(); n++)
            rows.add(((AdminActivity.ListItem) menu.getAdapter().getItem(n)).name);
        return rows;
    }

    /**
     * Casts the status bar background to ColorDrawable, so a background of any other drawable type
     * fails the test with ClassCastException.
     */
    private static int _statusColor(Activity a) {
        return ((ColorDrawable) a.findViewById(R.id.statusbar).getBackground()).getColor();
    }

    @Test
    public void adminHomeShowsTheSchoolItsTermAndTheMenuOnceSetUp() throws Exception {
        mServer = startServer();
        Activity admin = createSchool(ADMIN, "secret1", "Hill School");
        assertEquals("Hill School", ((NavigationBar) admin.findViewById(R.id.navbar)).getTitle());
        ListView term = admin.findViewById(R.id.school_term);
        // The first term row is expected to be the current calendar year as a plain string, e.g.
        // "2024" rendered by String.valueOf.
        assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), term.getAdapter().getItem(0));
        // Before setup, the menu holds exactly one row, the school setup entry, and the status bar
        // keeps its default colour.
        assertEquals(java.util.Collections.singletonList(admin.getString(R.string.school_setup_menu)), _menu(admin));
        assertEquals(admin.getColor(R.color.statusbar), _statusColor(admin));

        setupSchool(admin, new String[]{"Sam Pupil"}, new String[]{"Math"}, new String[][]{{"Tom", "Teach", "tom@school.example"}});
        ArrayList<String> rows = _menu(admin);
        // containsAll ignores order and extra rows; the list's toString is the failure message, so
        // a miss shows every row that was present.
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList(admin.getString(R.string.Teachers),
                admin.getString(R.string.classes), admin.getString(R.string.Students), admin.getString(R.string.student_reports))));
    }

    @Test
    public void refreshFetchesTheLicenceAgainAndAnExceededLicenceTurnsTheHomeViewOnly() throws Exception {
        Activity admin = _school();
        JsonObject licence = new JsonObject();
        // One student licence against the two pupils added by _school puts the school over its
        // licence.
        licence.addProperty("NumStudentLicenses", 1);
        mServer.setSchoolLicense(ADMIN, licence);
        SwipeRefreshLayout refresh = admin.findViewById(R.id.refresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field so the
        // app's own refresh handler runs without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Lets the refresh round trip with the server finish before the status bar is read.
        settle();
        assertEquals(admin.getString(R.string.admin_expired), ((TextView) admin.findViewById(R.id.statusbar)).getText().toString());
        assertEquals(admin.getColor(R.color.yellow), _statusColor(admin));
    }

    @Test
    public void toolbarOpensSettingsCustomizeAndMyAccountAndExportsTheStudentsAsCsv() throws Exception {
        Activity admin = _school();
        toolbar(admin, ToolbarButton.Name.Settings);
        // getNextStartedActivity consumes the intent, so each assertion sees the screen started by
        // the tap just before it. The regex strips everything up to the last dot, leaving the
        // simple class name.
        assertEquals("TeacherSettingsActivity", shadowOf(admin).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        toolbar(admin, ToolbarButton.Name.Customize);
        assertEquals("SchoolCustomizeActivity", shadowOf(admin).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        toolbar(admin, ToolbarButton.Name.MyAccount);
        assertEquals("MyAccountActivity", shadowOf(admin).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));

        toolbar(admin, ToolbarButton.Name.ExportCSV);
        // The share intent arrives asynchronously. peekNextStartedActivity is polled without
        // consuming it, and the wait ends only once it is an ACTION_SEND.
        waitFor(() -> shadowOf(admin).peekNextStartedActivity() != null
                && Intent.ACTION_SEND.equals(shadowOf(admin).peekNextStartedActivity().getAction()));
        Intent share = shadowOf(admin).getNextStartedActivity();
        assertEquals("text/csv", share.getType());
        // The export is expected as a file named after the school, "Hill School.csv", in the app's
        // external Documents folder, read as UTF-8.
        java.io.File csv = new java.io.File(admin.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "Hill School.csv");
        String text = new String(java.nio.file.Files.readAllBytes(csv.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Sam") && text.contains("Tia"));
    }

    @Test
    public void everyMenuRowAndTheTermRowOpenTheirScreens() throws Exception {
        Activity admin = _school();
        // Each pair maps a menu label to the simple class name of the screen its tap must start.
        String[][] rows = {{admin.getString(R.string.school_setup_menu), "SetupStudentsActivity"},
                {admin.getString(R.string.calendar), "CalendarActivity"},
                {admin.getString(R.string.messages_menu), "MessageRecipientsActivity"},
                {admin.getString(R.string.Teachers), "SchoolTeachersActivity"},
                {admin.getString(R.string.classes), "SchoolClassesActivity"},
                {admin.getString(R.string.Students), "SchoolStudentsActivity"},
                {admin.getString(R.string.student_reports), "StudentReportListActivity"},
                {admin.getString(R.string.student_calendar_menu), "StudentCalendarsActivity"},
                {admin.getString(R.string.zaldatro_info), "ResourcesActivity"}};
        for (String[] row : rows) {
            tapListRow(admin, R.id.teachers, row[0]);
            Intent next = shadowOf(admin).getNextStartedActivity();
            // The label is the failure message, so a mismatch names the row that opened the wrong
            // screen.
            assertEquals(row[0], row[1], next.getComponent().getClassName().replaceAll(".*\\.", ""));
            // Both extras default to -1 when absent, so a missing ReceiverRole or Scope fails
            // against the expected enum integer.
            if (row[1].equals("MessageRecipientsActivity"))
                assertEquals(org.zaldatro.trackccforandroid.objects.User.Role.Teacher.toInteger(), next.getIntExtra("ReceiverRole", -1));
            if (row[1].equals("StudentCalendarsActivity"))
                assertEquals(org.zaldatro.trackccforandroid.objects.Events.Scope.Student.toInteger(), next.getIntExtra("Scope", -1));
        }
        // Position 0 of the term list, the current year row, opens the term picker.
        shadowOf((ListView) admin.findViewById(R.id.school_term)).performItemClick(0);
        assertEquals("SelectSchoolTermActivity", shadowOf(admin).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", ""));
    }
}
