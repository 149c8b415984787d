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
import org.zaldatro.trackccforandroid.BuildConfig;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * jobsC C29: every ExportCsv export from the screens that offer it; each CSV is written to the app's external
 * Documents folder and handed on (ACTION_SEND, text/csv) through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest extends ClassJobsBase {

    /** Presses Export CSV on the screen (picking the period when asked) and returns the CSV written under that name. */
    static String export(Activity screen, String name, int period) throws Exception {
        tool(screen, ToolbarButton.Name.ExportCSV);
        if (period >= 0)
            pick(period);
        return exported(screen, name);
    }

    /** The CSV the screen handed on last, checked against the file ExportCsv wrote. */
    static String exported(Activity screen, String name) throws Exception {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", uri.getAuthority());
        File file = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name + ".csv");
        assertEquals(file.getName(), uri.getLastPathSegment());
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.startsWith("\uFEFF"));
        return csv.substring(1);
    }

    private static String all() {
        return app().getString(R.string.all_periods);
    }

    private static Activity openRow(Activity home, int row) {
        return openClassRow(home, row);
    }

    @Test
    public void c29ExportsFromTheClassScreens() throws Exception {
        Activity home = recorded();
        String csv = export(openRow(home, R.string.attendance), "Attendance - Math - " + all(), -1);
        assertTrue(csv, csv.contains("Ann Lee") && csv.contains("Bob Ray"));
        csv = export(openRow(home, R.string.timed_aika), "Activity - Math - " + all(), -1);
        assertTrue(csv, csv.contains("Ann Lee"));
        csv = export(openRow(home, R.string.behavior_points), "Behavior - Math - " + all(), -1);
        assertTrue(csv, csv.contains("Bob Ray"));
        csv = export(openRow(home, R.string.grading), "Grading - Math - " + all(), -1);
        assertTrue(csv, csv.contains("90"));
        export(openRow(home, R.string.class_notes_menu), "Class notes - Math - " + all(), -1);
        Activity roster = openRow(home, R.string.Students);
        TestSupport.waitFor(() -> hasTool(roster, ToolbarButton.Name.ExportCSV));
        csv = export(roster, "Math students", -1);
        assertTrue(csv, csv.contains("Ann") && csv.contains("Ray"));
    }
}
