/*
 * Tests a guardian's screens, starting from parentHome with one student. The report test first
 * reports an absence so that the history has more than one row. It then opens the student report,
 * checks its toolbar in the history and statistics views, and exports a CSV that it reads back
 * from the app's documents folder. The settings tests change a notification switch and save with
 * the left button. They check the stored preferences, the server's answer on reopening, a pause
 * and resume before saving, and a failed post.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.StudentReportActivity;
import org.zaldatro.trackccforandroid.objects.Parent;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The student report a guardian reads and the guardian's notification preferences. */
public class ReportAndSettingsJobsTest extends UserHomeJobs {

    @Test
    public void reportShowsTheHistoryAndStatisticsAndExportsCsv() throws Exception {
        // The callback turns on the parent_attendance switch on the settings screen it is given.
        Activity home = parentHome(settings -> ((CompoundButton) settings.findViewById(R.id.parent_attendance)).setChecked(true), ANN);
        tapRow(home, "Absence");
        // On the screen behind the Absence row, the right button sends the report.
        TestSupport.startNext(home).get().findViewById(R.id.rightBtn_layout).performClick();
        TestSupport.waitFor(() -> shownMessage().equals(home.getString(R.string.absence_reported)));
        // The confirmation dialog has to be closed and the return to home settled before the next
        // row is tapped.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        tapRow(home, "StudentReport");
        Activity report = TestSupport.startNext(home).get();
        assertEquals(StudentReportActivity.class, report.getClass());
        assertEquals("Ann Lee", title(report));
        assertEquals(List.of(ToolbarButton.Name.ViewStatistics, ToolbarButton.Name.ExportCSV, ToolbarButton.Name.Share), toolbar(report));
        RecyclerView rows = report.findViewById(R.id.recycler);
        int history = rows.getAdapter().getItemCount();
        // More than one row means the reported absence reached the history.
        assertTrue(history > 1);

        TestSupport.clickToolbar(report, ToolbarButton.Name.ViewStatistics);
        assertTrue(App.getInstance().isStatisticsView());
        // In statistics view, ViewHistory takes the place of ViewStatistics and AttendanceUnit is
        // added.
        assertEquals(List.of(ToolbarButton.Name.ViewHistory, ToolbarButton.Name.AttendanceUnit, ToolbarButton.Name.ExportCSV,
                ToolbarButton.Name.Share), toolbar(report));
        // Drains every queued started intent so that the next one read is the export's share.
        while (shadowOf(report).getNextStartedActivity() != null)
            ; // screens started before (the return to the home after the absence)
        TestSupport.clickToolbar(report, ToolbarButton.Name.ExportCSV);
        Intent share = shadowOf(report).getNextStartedActivity();
        // No share intent yet but a list dialog showing means the export waits for a period
        // choice; All periods is picked and the share is read again.
        if (share == null && dialog().getListView() != null) {
            // the teacher has statistics periods: the export asks for one
            pick(dialog(), report.getString(R.string.all_periods));
            share = shadowOf(report).getNextStartedActivity();
        }
        assertNotNull("toast " + ShadowToast.getTextOfLatestToast(), share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is found by the share URI's last path segment in the app's external documents
        // folder, so that segment must equal the file name.
        File file = new File(report.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), uri.getLastPathSegment());
        String csv = Files.readString(file.toPath());
        assertTrue(csv, csv.contains("Attendance in \"Math\""));
    }

    /** The guardian's settings screen from the home toolbar, after it asked the server for the current choices. */
    static Activity openSettings(Activity home) {
        TestSupport.clickToolbar(home, ToolbarButton.Name.Settings);
        Activity settings = TestSupport.startNext(home).get();
        settle();
        return settings;
    }

    @Test
    public void notificationPreferencesAreSavedLocallyAndPosted() throws Exception {
        Activity home = parentHome(null, ANN);
        Activity settings = openSettings(home);
        CompoundButton tardy = settings.findViewById(R.id.notify_tardy);
        assertTrue(tardy.isChecked());
        tardy.setChecked(false);
        // The left button saves; the post is asynchronous, so the test polls until the screen
        // finishes.
        settings.findViewById(R.id.leftBtn_layout).performClick();
        TestSupport.waitFor(settings::isFinishing);
        // the stored preferences (as the next start loads them) and the server's answer both keep the choice
        assertFalse(Parent.loadParent(App.getInstance().getCurrentUser().getParentId()).getSettings().isNotifyTardy());
        // Setting the in-memory value back to true means a cleared switch after reopening can only
        // come from the server's answer that openSettings waits for.
        App.getInstance().getCurrentUser().getContact().getSettings().setNotifyTardy(true);
        assertFalse(((CompoundButton) openSettings(home).findViewById(R.id.notify_tardy)).isChecked());
    }

    @Test
    public void pendingNotificationChangesSurviveAPauseAndArePosted() throws Exception {
        Activity home = parentHome(null, ANN);
        Activity settings = openSettings(home);
        ((CompoundButton) settings.findViewById(R.id.notify_tardy)).setChecked(false);
        // A full pause, stop, restart, resume cycle; the unsaved change must still be shown after
        // resuming.
        TestSupport.controller(settings).pause().stop().restart().resume();
        TestSupport.settle();   // the refresh the screen asks for on resuming has come
        assertFalse(((CompoundButton) settings.findViewById(R.id.notify_tardy)).isChecked());
        settings.findViewById(R.id.leftBtn_layout).performClick();
        TestSupport.waitFor(settings::isFinishing);
        // the server's answer keeps the choice
        App.getInstance().getCurrentUser().getContact().getSettings().setNotifyTardy(true);
        assertFalse(((CompoundButton) openSettings(home).findViewById(R.id.notify_tardy)).isChecked());
    }

    @Test
    public void aFailedPostDiscardsTheChange() throws Exception {
        Activity home = parentHome(null, ANN);
        Activity settings = openSettings(home);
        ((CompoundButton) settings.findViewById(R.id.notify_present)).setChecked(false);
        // With the server down, the post on the next save fails.
        stopServer();
        settings.findViewById(R.id.leftBtn_layout).performClick();
        TestSupport.waitFor(() -> shownMessage().equals("Failed to update settings!"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(settings::isFinishing);
        // The in-memory setting keeps its old true value, so the failed change was dropped.
        assertTrue(App.getInstance().getCurrentUser().getContact().getSettings().isNotifyPresent());
    }
}
