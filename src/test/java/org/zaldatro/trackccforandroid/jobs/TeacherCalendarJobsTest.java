package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.activities.EventActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** jobsD A1-A8, A11, A13 and jobsC C28, C30 from the teacher's home. */
@RunWith(RobolectricTestRunner.class)
public class TeacherCalendarJobsTest extends CalendarJobs {

    @Test
    public void a1TeacherCalendarShowsListSearchDotsAndOpensDays() throws Exception {
        Activity home = teacher();
        CalendarActivity cal = CalendarJobs.<CalendarActivity>open(home, home.findViewById(R.id.classes),
                home.getString(R.string.combined_calendar_menu), null).get();
        assertEquals(cal.getString(R.string.combined_calendar_title), ((TextView) cal.findViewById(R.id.navbarTitle)).getText());
        GregorianCalendar today = Calendars.toBeginningOfToday(), later = Calendars.toBeginningOfToday();
        later.add(Calendar.DATE, 3);
        RecyclerView list = cal.findViewById(R.id.eventView);
        List<String> rows = rows(list);
        assertEquals(Dates.toWeekdayString(today.getTimeInMillis()), rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("A|Art|Field trip"));
        SearchView search = cal.findViewById(R.id.search);
        search.setQuery("TRIP", false);
        assertEquals(2, rows(list).size());
        search.setQuery("zz", false);
        assertEquals(0, rows(list).size());

        tool(cal, 0); // month view
        assertTrue(cal.shouldDecorate(CalendarDay.from(today)));
        assertFalse(cal.shouldDecorate(CalendarDay.from(later)));
        tapDay(cal, today);
        Intent open = shadowOf(cal).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getIntExtra("EventIndex", -1) >= 0);
        tapDay(cal, later);
        assertEquals(-1, shadowOf(cal).getNextStartedActivity().getIntExtra("EventIndex", 0));
    }

    @Test
    public void a4TeacherAddsAnAllClassesEventAfterTheRequiredChecks() throws Exception {
        Activity home = teacher();
        ActivityController<CalendarActivity> cal = open(home, home.findViewById(R.id.classes),
                home.getString(R.string.combined_calendar_menu), null);
        settle();
        tool(cal.get(), 1); // Add event
        EventActivity event = TestSupport.<EventActivity>startNext(cal.get()).get();
        assertEquals(event.getString(R.string.select_class), value(event, R.id.school_class));
        navRight(event);
        assertEquals(event.getString(R.string.class_is_required), message(dialog()));
        ok();
        event.findViewById(R.id.school_class).performClick();
        pickName(event, event.getString(R.string.all_classes));
        navRight(event);
        assertEquals(event.getString(R.string.title_is_required), message(dialog()));
        ok();
        ((EditText) event.findViewById(R.id.title)).setText("Staff meeting");
        navLeft(event);
        assertEquals(event.getString(R.string.discard_new_event), title(dialog()));
        option(1); // keep editing
        assertFalse(event.isFinishing());
        long since = uploaded();
        navRight(event);
        assertTrue(event.isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
        assertEquals("ST|Sample Teacher|Staff meeting", row(cal.get(), "Staff meeting"));
    }
}
