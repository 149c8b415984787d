/*
 * Drives the periods screen reached from a teacher's class behavior list. periods() builds a
 * signed-in teacher with one class and two students, opens the behavior points list and taps
 * Periods; it keeps that list's controller in mList so the result can be handed back. addPeriod
 * appends a row with the AddPeriod button and fills only the fields it is given, always on the
 * last row. One test saves a valid period and checks both the teacher model and the server; the
 * other walks the screen's checks in the order it reports them.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.ClassBehaviorActivity;
import org.zaldatro.trackccforandroid.activities.PeriodsActivity;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Statistics periods, with their name and date checks. */
@RunWith(RobolectricTestRunner.class)
public class PeriodsJobsTest extends ClassJobsBase {

    /**
     * Set only by periods(), so a test must call that first; defineAStatisticsPeriod returns the
     * periods screen's result to this list.
     */
    private ActivityController<ClassBehaviorActivity> mList;

    private PeriodsActivity periods() {
        Activity home = TestSupport.teacherWithClass("Math", "Ann Lee A1", "Bob Ray B2");
        mList = open(home, R.id.classes, home.getString(R.string.behavior_points));
        tool(mList.get(), ToolbarButton.Name.Periods);
        return TestSupport.<PeriodsActivity>startNext(mList.get()).get();
    }

    /** Adds a period row and fills in what is given (null leaves a field as it is). */
    private static void addPeriod(PeriodsActivity a, String name, int[] start, int[] end) {
        tool(a, ToolbarButton.Name.AddPeriod);
        RecyclerView list = a.findViewById(R.id.periods);
        // AddPeriod appends, so the new row has the last index: with no earlier periods the count
        // is 1 and last is 0.
        int last = list.getAdapter().getItemCount() - 1;
        if (name != null)
            enter(row(list, last).findViewById(R.id.name), name);
        if (start != null) {
            row(list, last).findViewById(R.id.start).performClick();
            pickDate(a, start[0], start[1], start[2]);
        }
        if (end != null) {
            row(list, last).findViewById(R.id.end).performClick();
            pickDate(a, end[0], end[1], end[2]);
        }
    }

    @Test
    public void defineAStatisticsPeriod() {
        PeriodsActivity periods = periods();
        addPeriod(periods, "First half", new int[]{2026, 0, 5}, new int[]{2026, 5, 30});
        // Confirming alone does not update the model; returnResult hands the result back to the
        // list, after which the teacher's first period carries the name.
        navButton(periods.getWindow().getDecorView(), true);
        returnResult(periods, mList.get());
        assertEquals("First half", app().getCurrentUser().getTeacher().getPeriods().get(0).getName());
        // The upload runs apart from the UI, so the test polls the server until exactly one period
        // is stored.
        TestSupport.waitFor(() -> mServer.stored("period").size() == 1);
        assertEquals("First half", mServer.stored("period").get(0).get("Name").getAsString());
    }

    @Test
    public void periodNameAndDateChecks() {
        PeriodsActivity periods = periods();
        View root = periods.getWindow().getDecorView();
        addPeriod(periods, null, new int[]{2026, 0, 5}, new int[]{2026, 5, 30});
        navButton(root, true);
        assertEquals(periods.getString(R.string.period_name_missing), alertText());
        RecyclerView list = periods.findViewById(R.id.periods);
        // Each confirm reports only the first failing check, so the missing name is filled in to
        // reach the next check: missing dates, then an end before the start, then a name already
        // used.
        enter(row(list, 0).findViewById(R.id.name), "Spring");
        addPeriod(periods, "Autumn", new int[]{2026, 8, 1}, null);
        navButton(root, true);
        assertEquals(periods.getString(R.string.period_start_end_missing), alertText());
        row(list, 1).findViewById(R.id.end).performClick();
        pickDate(periods, 2026, 7, 1);
        navButton(root, true);
        assertEquals(periods.getString(R.string.period_begin_later_than_end), alertText());
        enter(row(list, 1).findViewById(R.id.name), "Spring");
        navButton(root, true);
        assertEquals(periods.getString(R.string.already_exists, "Spring"), alertText());
        // All four failed confirms leave the screen open and send nothing to the server.
        assertFalse(periods.isFinishing());
        assertTrue(mServer.stored("period").isEmpty());
    }
}
