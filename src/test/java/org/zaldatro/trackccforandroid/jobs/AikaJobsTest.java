/*
 * Exercises timed activities from the teacher home through TrackingJobsBase helpers. Two taps on a
 * row's record button leave one log row, whose start and end are then changed through time
 * pickers. Out-of-order times raise an alert and are not kept. Leaving the screen with its left
 * button uploads the log, and the server's StartTime and EndTime strings are read back with
 * Utils.timeIntFromString as HHmmss integers. The last test builds the record in code under
 * another default locale, so the posted times are checked without the pickers.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.zaldatro.trackccforandroid.TestSupport.answerDialog;
import static org.zaldatro.trackccforandroid.TestSupport.dialogText;
import static org.zaldatro.trackccforandroid.TestSupport.navBar;
import static org.zaldatro.trackccforandroid.TestSupport.toolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.ClassAikaActivity;
import org.zaldatro.trackccforandroid.activities.EditClassAikaActivity;
import org.zaldatro.trackccforandroid.activities.StudentAikaActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Timed activity ("aika"). */
@RunWith(RobolectricTestRunner.class)
public class AikaJobsTest extends TrackingJobsBase {

    @Test
    public void timeAnActivityAndEditTheLog() {
        Activity home = teacherHome();
        ActivityController<Activity> classAika = openRow(home, ClassListItem.ItemType.Aika);
        assertEquals(ClassAikaActivity.class, classAika.get().getClass());
        // The AikaView toolbar button changes what a student row opens: with it, the tap starts
        // EditClassAikaActivity, and without it (next test) StudentAikaActivity.
        toolbar(classAika.get(), ToolbarButton.Name.AikaView);
        ActivityController<Activity> edit = tapRow(classAika.get(), classAika.get().findViewById(R.id.students), 0);
        assertEquals(EditClassAikaActivity.class, edit.get().getClass());
        ListView students = edit.get().findViewById(R.id.students), log = edit.get().findViewById(R.id.log);

        // The two taps on the first student's record button must leave exactly one log row, which
        // the pickers below edit.
        row(students, 0).findViewById(R.id.record).performClick();
        row(students, 0).findViewById(R.id.record).performClick();
        assertEquals(1, log.getAdapter().getCount());
        pickTime(row(log, 0).findViewById(R.id.end_time2), 23, 59, 59); // ends after now, so an earlier start is taken at any hour
        // 8:00:00 is before the end of 23:59:59, so it is accepted.
        pickTime(row(log, 0).findViewById(R.id.start_time), 8, 0, 0);
        pickTime(row(log, 0).findViewById(R.id.end_time2), 16, 30, 15);
        // 17:00:00 is after the end of 16:30:15, so the start is refused with start_before_end and
        // stays 8:00:00.
        pickTime(row(log, 0).findViewById(R.id.start_time), 17, 0, 0);
        assertEquals(edit.get().getString(R.string.start_before_end), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        navBar(edit.get(), false);
        // Waits until the server has received a non-empty Activities array.
        waitForServer("\"Activities\":[{");
        JsonObject data = serverRecords("Ann", "Activities").get(0).getAsJsonObject();
        // The kept times come back as 80000 for 08:00:00 and 163015 for 16:30:15, i.e. hours times
        // 10000 plus minutes times 100 plus seconds.
        assertEquals(80000, Utils.timeIntFromString(data.get("StartTime").getAsString()));
        assertEquals(163015, Utils.timeIntFromString(data.get("EndTime").getAsString()));
    }

    @Test
    public void timeOneStudentsActivity() {
        Activity home = teacherHome();
        ActivityController<Activity> classAika = openRow(home, ClassListItem.ItemType.Aika);
        ActivityController<Activity> student = tapRow(classAika.get(), classAika.get().findViewById(R.id.students), 0);
        assertEquals(StudentAikaActivity.class, student.get().getClass());
        View page = page(student.get());
        ListView types = page.findViewById(R.id.aikas), log = page.findViewById(R.id.log);

        row(types, 0).findViewById(R.id.record).performClick();
        row(types, 0).findViewById(R.id.record).performClick();
        assertEquals(1, log.getAdapter().getCount());
        // Same opening move as the other test: a far-late end first, so any start time picked next
        // lies before it.
        pickTime(row(log, 0).findViewById(R.id.end_time2), 23, 59, 59);
        pickTime(row(log, 0).findViewById(R.id.start_time), 9, 0, 0);
        pickTime(row(log, 0).findViewById(R.id.end_time2), 9, 45, 30);
        // 8:00:00 is before the 9:00:00 start, so the end is refused with end_before_start and
        // stays 9:45:30, sent as 94530.
        pickTime(row(log, 0).findViewById(R.id.end_time2), 8, 0, 0);
        assertEquals(student.get().getString(R.string.end_before_start), dialogText());
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        navBar(student.get(), false);
        waitForServer("\"Activities\":[{");
        JsonObject data = serverRecords("Ann", "Activities").get(0).getAsJsonObject();
        assertEquals(90000, Utils.timeIntFromString(data.get("StartTime").getAsString()));
        assertEquals(94530, Utils.timeIntFromString(data.get("EndTime").getAsString()));
    }

    /** Posted aika times come back from the server as the app reads them (HH:mm:ss), whatever the device locale. */
    @Test
    public void aikaTimesAreReadBackAsPostedInEveryLocale() {
        Activity home = teacherHome();
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally for later tests. The
        // assertions run after the restore, so only the posting happens under Locale.CHINA.
        Locale.setDefault(Locale.CHINA);
        try {
            SchoolClass math = App.getInstance().getCurrentUser().getTeacher().getCurrentClasses().get(0);
            // Students are loaded before the first one, Ann, is taken from the class list.
            math.loadStudents();
            Student ann = math.getStudents().get(0);
            Aika aika = new Aika(ann, 0);
            aika.setDate(App.getInstance().getDateMillis());
            aika.setStartTimeInt(163015);
            aika.setEndTimeInt(170000);
            // Marked dirty and saved so that postTeacherData includes the record in its upload.
            aika.setDirty(true);
            ann.addAika(aika);
            ann.saveAikas();
            BaseActivity.getWeb().postTeacherData();
            waitForServer("\"Activities\":[{");
        } finally {
            Locale.setDefault(locale);
        }
        JsonObject data = serverRecords("Ann", "Activities").get(0).getAsJsonObject();
        // 163015 and 170000 are 16:30:15 and 17:00:00 in HHmmss form and must come back unchanged.
        assertEquals(163015, Utils.timeIntFromString(data.get("StartTime").getAsString()));
        assertEquals(170000, Utils.timeIntFromString(data.get("EndTime").getAsString()));
    }
}
