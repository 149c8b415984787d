/*
 * Checks behavior points from the teacher home through TrackingJobsBase helpers, both per student
 * on the edit screen and for a group picked in select mode. Points change through plus and minus
 * buttons, and leaving a screen uploads them. The server's Behaviors records are then read back:
 * values returns the Values object of a student's first record, keyed by behavior letter such as O
 * or P. The tests cover the -99 floor, a group change reaching every selected student, and each
 * student keeping their earlier notes.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.zaldatro.trackccforandroid.TestSupport.navBar;
import static org.zaldatro.trackccforandroid.TestSupport.toolbar;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.ClassBehaviorActivity;
import org.zaldatro.trackccforandroid.activities.EditClassBehaviorActivity;
import org.zaldatro.trackccforandroid.activities.StudentBehaviorActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Behavior points. */
@RunWith(RobolectricTestRunner.class)
public class BehaviorJobsTest extends TrackingJobsBase {

    @Test
    public void giveBehaviorPointsByTypeCappedAt99() {
        Activity home = teacherHome();
        ActivityController<Activity> classBehavior = openRow(home, ClassListItem.ItemType.Behavior);
        assertEquals(ClassBehaviorActivity.class, classBehavior.get().getClass());
        toolbar(classBehavior.get(), ToolbarButton.Name.BehaviorView);
        // After BehaviorView the status bar prompts for a behavior item, and a student row tap
        // then opens EditClassBehaviorActivity.
        assertEquals("Select behavior item", ((TextView) classBehavior.get().findViewById(R.id.statusbar)).getText().toString());
        ActivityController<Activity> edit = tapRow(classBehavior.get(), classBehavior.get().findViewById(R.id.students), 0);
        assertEquals(EditClassBehaviorActivity.class, edit.get().getClass());
        ListView students = edit.get().findViewById(R.id.students);

        for (int i = 0; i < 3; i++)
            row(students, 0).findViewById(R.id.plus).performClick();
        // 101 taps of minus on the second student stop at -99 rather than going on to -101.
        for (int i = 0; i < 101; i++)
            row(students, 1).findViewById(R.id.minus).performClick();
        assertEquals("3", ((TextView) row(students, 0).findViewById(R.id.value)).getText().toString());
        assertEquals("-99", ((TextView) row(students, 1).findViewById(R.id.value)).getText().toString());

        close(edit);
        waitForServer("\"Behaviors\":[{");
        // Row 0 is Ann and row 1 is Bob; each holds only letter O, the behavior the edit screen
        // changed.
        assertEquals("{\"O\":3}", values("Ann").toString());
        assertEquals("{\"O\":-99}", values("Bob").toString());
    }

    @Test
    public void giveBehaviorPointsToAGroup() {
        Activity home = teacherHome();
        ActivityController<Activity> classBehavior = openRow(home, ClassListItem.ItemType.Behavior);
        // Select mode turns the two item clicks below into a selection of Ann and Bob, and the
        // right navigation button opens one screen for both.
        toolbar(classBehavior.get(), ToolbarButton.Name.Select);
        ListView list = classBehavior.get().findViewById(R.id.students);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        navBar(classBehavior.get(), true);
        ActivityController<Activity> group = TestSupport.startNext(classBehavior.get());
        assertEquals(StudentBehaviorActivity.class, group.get().getClass());
        View page = page(group.get());
        ListView types = page.findViewById(R.id.behaviors);
        row(types, 0).findViewById(R.id.plus).performClick();
        row(types, 0).findViewById(R.id.plus).performClick();
        row(types, 1).findViewById(R.id.minus).performClick();
        ((TextView) page.findViewById(R.id.notes)).setText("Helped clean up");
        navBar(group.get(), false);
        // Waiting for the note text means the group upload has reached the server.
        waitForServer("Helped clean up");
        for (String name : new String[]{"Ann", "Bob"}) {
            // Two plus taps on the first behavior row and one minus tap on the second give every
            // selected student O 2 and P -1.
            assertEquals(2, values(name).get("O").getAsInt());
            assertEquals(-1, values(name).get("P").getAsInt());
        }
    }

    @Test
    public void groupPointsKeepEachStudentsOwnNotes() {
        Activity home = teacherHome();
        ActivityController<Activity> classBehavior = openRow(home, ClassListItem.ItemType.Behavior);
        ListView list = classBehavior.get().findViewById(R.id.students);
        String[] notes = {"Late", "Early"};
        // Each student first gets their own note, saved by leaving their single-student screen and
        // waited for on the server.
        for (int i = 0; i < 2; i++) {
            ActivityController<Activity> one = tapRow(classBehavior.get(), list, i);
            ((TextView) page(one.get()).findViewById(R.id.notes)).setText(notes[i]);
            navBar(one.get(), false);
            waitForServer(notes[i]);
        }
        toolbar(classBehavior.get(), ToolbarButton.Name.Select);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        navBar(classBehavior.get(), true);
        ActivityController<Activity> group = TestSupport.startNext(classBehavior.get());
        row((ListView) page(group.get()).findViewById(R.id.behaviors), 0).findViewById(R.id.plus).performClick();
        navBar(group.get(), false);
        // The group then adds one point of O, and the check is that no Behaviors record of either
        // student lost its own note to the group screen.
        waitForServer("{\"O\":1}");
        String[] names = {"Ann", "Bob"};
        for (int i = 0; i < 2; i++)
            for (JsonElement record : serverRecords(names[i], "Behaviors"))
                assertEquals(notes[i], record.getAsJsonObject().get("Notes").getAsString());
    }

    /** The points by behavior letter that the server holds for the student's day. */
    private JsonObject values(String firstName) {
        // Only the first Behaviors record is read; get(0) throws if the student has none.
        return serverRecords(firstName, "Behaviors").get(0).getAsJsonObject().getAsJsonObject("Values");
    }
}
