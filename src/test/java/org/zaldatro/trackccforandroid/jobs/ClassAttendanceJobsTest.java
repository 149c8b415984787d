/*
 * Robolectric tests that drive the teacher's class attendance screen end to end. Each test signs
 * in as the teacher, opens the Attendance row from the home screen and acts through row icons,
 * toolbar buttons, dialogs and the screens these open. It then leaves the screen and checks what
 * the replacement server stored. `tapIcon` presses a student's row image a given number of times.
 * The assertions show that the press count becomes the stored value: one press stores 1 and two
 * store 2.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.ClassAttendanceActivity;
import org.zaldatro.trackccforandroid.activities.ClassAttendanceDetailActivity;
import org.zaldatro.trackccforandroid.activities.CustomizeActivity;
import org.zaldatro.trackccforandroid.activities.StudentAttendanceActivity;
import org.zaldatro.trackccforandroid.activities.TeacherActivity.ClassListItem.ItemType;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name;

/** Class attendance by date. */
@RunWith(RobolectricTestRunner.class)
public class ClassAttendanceJobsTest extends AttendanceJobsBase {

    /**
     * Clicks the row image of the student at this list position `times` times, so the value moves
     * one step per click; zero clicks change nothing.
     */
    static void tapIcon(Activity att, int student, int times) {
        for (int n = 0; n < times; n++)
            rowView(att, student).findViewById(R.id.rowimage).performClick();
    }

    @Test
    public void takeAttendanceForAClassOnADate() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        assertEquals(ClassAttendanceActivity.class, att.get().getClass());
        // Before any value is set, the status line shows the swipe hint instead of a count.
        assertEquals("Swipe to go to another day.", status(att.get()));
        tapIcon(att.get(), 0, 1);
        tapIcon(att.get(), 1, 2);
        // Only Ann, tapped once, counts as present, so value 1 is the present value; the class has
        // three students.
        assertEquals("3 students - 1 present", status(att.get()));
        leave(att, home);
        uploaded();
        // The map holds only students who have a value, so Cal, never tapped, is absent.
        assertEquals("{Ann=1, Bob=2}", serverAttendance(false).toString());
    }

    @Test
    public void bulkButtonsClearAllCheckOutAndTimeInClass() throws Exception {
        Activity home = teacher();
        // Check-out and time in class are turned on before the screen opens, so their toolbar
        // buttons appear.
        leave(settings(home, R.id.checkout, R.id.time_in_class), home);
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        // Clear All is hidden while no value is recorded.
        assertNull(toolbarButton(att.get(), Name.ClearAll));
        toolbar(att.get(), Name.AllAbsent);
        toolbar(att.get(), Name.ClearAll);
        // Clear All asks for confirmation before marking every student as not recorded.
        assertEquals(att.get().getString(R.string.mark_all_not_recorded), dialogText());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        toolbar(att.get(), Name.AllPresent);
        // Once values exist, Clear All is shown again.
        assertNotNull(toolbarButton(att.get(), Name.ClearAll));
        toolbar(att.get(), Name.CheckoutView);
        assertEquals(att.get().getString(R.string.attendance_check_out), ((TextView) att.get().findViewById(R.id.title)).getText().toString());
        // The check-out view drops the All Absent button.
        assertNull(toolbarButton(att.get(), Name.AllAbsent));
        // One tap in the check-out view gives Cal a check-out, which the server shows as {Cal=1}.
        tapIcon(att.get(), 2, 1);
        toolbar(att.get(), Name.TimeInClass);
        // Ann has a check-in but no check-out, so her time in class reads as missing data; Cal has
        // both, so he gets a total.
        assertEquals(att.get().getString(R.string.missing_data), ((TextView) rowView(att.get(), 0).findViewById(R.id.total)).getText().toString());
        assertNotEquals("", ((TextView) rowView(att.get(), 2).findViewById(R.id.total)).getText().toString());
        toolbar(att.get(), Name.CheckinView);
        leave(att, home);
        uploaded();
        assertEquals("{Ann=1, Bob=1, Cal=1}", serverAttendance(false).toString());
        assertEquals("{Cal=1}", serverAttendance(true).toString());
    }

    @Test
    public void whoHasAGivenValueOnADate() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        tapIcon(att.get(), 1, 1);
        toolbar(att.get(), Name.AttendanceView);
        // Only Bob has value 1, so the first legend row counts 1.
        assertEquals("1", ((TextView) rowView(att.get(), 0).findViewById(R.id.total)).getText().toString());
        tapStudentRow(att.get(), 0);
        ActivityController<Activity> detail = open(att.get());
        assertEquals(ClassAttendanceDetailActivity.class, detail.get().getClass());
        assertEquals(1, detail.get().getIntent().getIntExtra("Position", -1));
        ListView list = detail.get().findViewById(R.id.students);
        // The detail screen lists just the one student, Bob, who holds that value.
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.rowview);
        assertEquals("Bob Ray", name.getText().toString());
    }

    @Test
    public void customizeTheAttendanceLabels() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        toolbar(att.get(), Name.AttendanceView);
        toolbar(att.get(), Name.EditAttendanceLegend);
        ActivityController<Activity> custom = open(att.get());
        assertEquals(CustomizeActivity.class, custom.get().getClass());
        assertEquals("Attendance", custom.get().getIntent().getStringExtra("Mode"));
        RecyclerView items = custom.get().findViewById(R.id.items);
        EditText present = items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rowview);
        present.setText("Here");
        // Setting the text alone does not commit the label; the screen saves it when the field
        // loses focus, so the listener is called directly.
        present.getOnFocusChangeListener().onFocusChange(present, false);
        navBar(custom.get(), true);
        close(custom, att.get());
        assertEquals("Here", ((TextView) rowView(att.get(), 0).findViewById(R.id.rowview)).getText().toString());
        uploaded();
        // Asking with LastUpMs=0 returns all of the teacher's data, so the new label must be in
        // it.
        assertTrue(ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").toString().contains("\"Here\""));
    }

    @Test
    public void oneStudentsAttendanceForADay() throws Exception {
        Activity home = teacher();
        ActivityController<Activity> att = openRow(home, ItemType.Attendance);
        tapStudentRow(att.get(), 1);
        ActivityController<Activity> one = open(att.get());
        assertEquals(StudentAttendanceActivity.class, one.get().getClass());
        assertEquals(1, one.get().getIntent().getIntExtra("Position", -1));
        ListView values = one.get().findViewById(R.id.attendances);
        // The value row at position 3 is stored as 4 below, one more than its position, as with
        // the tap counts.
        tap(values, 3);
        ((EditText) one.get().findViewById(R.id.notes)).setText("Bus late");
        // Leaving the screen uploads both the value and the note.
        leave(one, att.get());
        uploaded();
        assertEquals("{Bob=4}", serverAttendance(false).toString());
        assertTrue(ask("GetTeacherDataUpdates", TEACHER, "LastUpMs=0", "Role=Teacher").toString().contains("Bus late"));
    }
}
