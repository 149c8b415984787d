package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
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
import org.zaldatro.trackccforandroid.activities.CustomRepeatActivity;
import org.zaldatro.trackccforandroid.activities.EventActivity;
import org.zaldatro.trackccforandroid.activities.RepeatActivity;
import org.zaldatro.trackccforandroid.objects.Event;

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
        EventActivity event = CalendarJobs.<EventActivity>next(cal).get();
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

    @Test
    public void a8ClassEventRepeatsUntilAnEndDateWithACustomInterval() throws Exception {
        Activity home = teacher();
        ListView menu = home.findViewById(R.id.classes);
        expand(menu, "Art");
        ActivityController<CalendarActivity> cal = open(home, menu, home.getString(R.string.calendar_menu), "Art");
        settle();
        assertEquals("Art", ((TextView) cal.get().findViewById(R.id.navbarTitle)).getText());
        tool(cal.get(), 1); // Add event
        ActivityController<EventActivity> ec = next(cal);
        EventActivity event = ec.get();
        assertEquals("Art", value(event, R.id.school_class));
        ((EditText) event.findViewById(R.id.title)).setText("Clay day");
        event.findViewById(R.id.repeat).performClick();
        ActivityController<RepeatActivity> rc = next(ec);
        RepeatActivity repeat = rc.get();
        ListView frequencies = repeat.findViewById(R.id.frequencies);
        assertEquals(7, frequencies.getAdapter().getCount());
        tapRow(frequencies, 3); // Every week
        assertEquals(9, frequencies.getAdapter().getCount());
        navLeft(repeat);
        assertEquals(repeat.getString(R.string.end_date_is_required), message(dialog()));
        ok();
        tapRow(frequencies, 8); // End
        pickDate(repeat, "date_picker", day(-1));
        assertEquals(repeat.getString(R.string.end_date_alert), message(dialog()));
        ok();
        tapRow(frequencies, 8);
        pickDate(repeat, "date_picker", day(20));

        tapRow(frequencies, 6); // Custom
        ActivityController<CustomRepeatActivity> cc = next(rc);
        CustomRepeatActivity custom = cc.get();
        TextView text = custom.findViewById(R.id.text);
        text.performClick();
        NumberPicker interval = fragment(custom, "interval_frequency_picker").findViewById(R.id.picker1);
        interval.setValue(2);
        shadowOf(interval).getOnValueChangeListener().onValueChange(interval, 1, 2);
        fragment(custom, "interval_frequency_picker").findViewById(R.id.rightlabel).performClick();
        String every2Weeks = "Every 2 weeks on " + Event.weekdaySymbols[day(0).get(Calendar.DAY_OF_WEEK)] + " until "
                + Dates.toAbbrevMonthString(day(20).getTimeInMillis());
        assertEquals(every2Weeks, text.getText().toString());
        navLeft(custom);
        assertTrue(custom.isFinishing());
        back(rc);
        assertEquals(every2Weeks, CalendarJobs.texts(frequencies.getAdapter().getView(6, null, frequencies)));
        assertEquals(View.VISIBLE, frequencies.getAdapter().getView(6, null, frequencies).findViewById(R.id.checkmark).getVisibility());
        assertEquals(View.GONE, frequencies.getAdapter().getView(3, null, frequencies).findViewById(R.id.checkmark).getVisibility());
        navLeft(repeat);
        assertTrue(repeat.isFinishing());

        back(ec);
        assertEquals(every2Weeks, value(event, R.id.repeat));
        long since = uploaded();
        navRight(event);
        assertTrue(event.isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
        assertTrue(cal.get().shouldDecorate(CalendarDay.from(day(14))));
        assertFalse(cal.get().shouldDecorate(CalendarDay.from(day(7))));
        assertFalse(cal.get().shouldDecorate(CalendarDay.from(day(28))));
    }
}
