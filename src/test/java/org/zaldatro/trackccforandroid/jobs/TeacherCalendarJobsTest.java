/*
 * Robolectric tests of the teacher's calendar screens. They cover the combined and class
 * calendars, with list search, month dots and day taps, and adding, viewing, sharing, editing and
 * deleting single and repeating events through the event, repeat and custom repeat screens. They
 * also cover a student's calendar as the teacher sees it, and the date picker of the attendance
 * screen. Each test walks from the teacher home into a calendar, builds each screen the previous
 * one started with next, and returns with back. Dates are offsets from today through day(n). Saves
 * that must reach the server record uploaded() first and wait with waitForUpload. Logging out and
 * signing in again then shows what the server kept.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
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
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.activities.CalendarBaseActivity;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.activities.CustomRepeatActivity;
import org.zaldatro.trackccforandroid.activities.EditClassActivity;
import org.zaldatro.trackccforandroid.activities.EventActivity;
import org.zaldatro.trackccforandroid.activities.RepeatActivity;
import org.zaldatro.trackccforandroid.activities.SelectEventActivity;
import org.zaldatro.trackccforandroid.activities.StudentCalendarsActivity;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.Teacher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Calendars, events and their students from the teacher's home. */
@RunWith(RobolectricTestRunner.class)
public class TeacherCalendarJobsTest extends CalendarJobs {

    @Test
    public void teacherCalendarShowsListSearchDotsAndOpensDays() throws Exception {
        Activity home = teacher();
        // Opens the combined calendar of every class from its row in the classes menu.
        ActivityController<CalendarActivity> cc = open(home, home.findViewById(R.id.classes),
                home.getString(R.string.combined_calendar_menu), null);
        CalendarActivity cal = cc.get();
        assertEquals(cal.getString(R.string.combined_calendar_title), ((TextView) cal.findViewById(R.id.navbarTitle)).getText());
        GregorianCalendar today = day(0), later = day(5);
        RecyclerView list = cal.findViewById(R.id.eventView);
        assertTrue(titlesOn(cal, today).containsAll(Arrays.asList("Field trip", "Rehearsal")));
        // A list row reads as its fields joined by bars: the initials, the class name and the
        // event title.
        assertEquals("A|Art|Field trip", row(cal, "Field trip"));
        SearchView search = cal.findViewById(R.id.search);
        // The uppercase query still finds rows for Field trip, while a query that matches nothing
        // leaves the list empty.
        search.setQuery("TRIP", false);
        assertEquals(2, rows(list).size());
        search.setQuery("zz", false);
        assertEquals(0, rows(list).size());

        tool(cal, 0); // month view
        // Today has events and gets a dot. Day 5 has none and gets no dot.
        assertTrue(cal.shouldDecorate(CalendarDay.from(today)));
        assertFalse(cal.shouldDecorate(CalendarDay.from(later)));
        // Tapping a day with no events opens a new event at once, marked by EventIndex -1.
        tapDay(cal, later);
        Intent add = shadowOf(cal).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(-1, add.getIntExtra("EventIndex", 0));
        tapDay(cal, today); // two events or more: pick one
        SelectEventActivity select = CalendarJobs.<SelectEventActivity>next(cc).get();
        assertEquals(select.getString(R.string.select_event_title), ((TextView) select.findViewById(R.id.navbarTitle)).getText());
        assertEquals(titlesOn(select, today).size(), rows(select.findViewById(R.id.eventView)).size() - 1); // one date header
        assertTrue(titlesOn(select, today).containsAll(Arrays.asList("Field trip", "Rehearsal")));
        tapEvent(select, "Field trip");
        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        // An event opened from the picker carries its index, which is never negative.
        assertTrue(open.getIntExtra("EventIndex", -1) >= 0);
    }

    @Test
    public void teacherAddsAnAllClassesEventAfterTheRequiredChecks() throws Exception {
        Activity home = teacher();
        ActivityController<CalendarActivity> cal = open(home, home.findViewById(R.id.classes),
                home.getString(R.string.combined_calendar_menu), null);
        settle();
        // The toolbar holds the view switch at index 0 and add at index 1.
        tool(cal.get(), 1); // Add event
        EventActivity event = CalendarJobs.<EventActivity>next(cal).get();
        assertEquals(event.getString(R.string.select_class), value(event, R.id.school_class));
        // Saving checks the class before the title, so the class error comes first and the title
        // error appears only after All classes is picked.
        navRight(event);
        assertEquals(event.getString(R.string.class_is_required), message(dialog()));
        ok();
        event.findViewById(R.id.school_class).performClick();
        pickName(event, event.getString(R.string.all_classes));
        navRight(event);
        assertEquals(event.getString(R.string.title_is_required), message(dialog()));
        ok();
        ((EditText) event.findViewById(R.id.title)).setText("Staff meeting");
        // Leaving a new event with a title asks whether to discard it. Option 1 keeps the editor
        // open.
        navLeft(event);
        assertEquals(event.getString(R.string.discard_new_event), title(dialog()));
        option(1); // keep editing
        assertFalse(event.isFinishing());
        // Records the upload mark before the save so that the wait below matches this save only.
        long since = uploaded();
        navRight(event);
        assertTrue(event.isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
        // An all-classes event lists the teacher in place of a class.
        assertEquals("ST|Sample Teacher|Staff meeting", row(cal.get(), "Staff meeting"));
    }

    @Test
    public void classEventRepeatsUntilAnEndDateWithACustomInterval() throws Exception {
        Activity home = teacher();
        ActivityController<CalendarActivity> cal = classCalendar(home, "Art");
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
        // The frequency list starts with seven rows. Picking Every week at row 3 adds two, so row
        // 8 is the End row.
        assertEquals(7, frequencies.getAdapter().getCount());
        tapRow(frequencies, 3); // Every week
        assertEquals(9, frequencies.getAdapter().getCount());
        // A weekly rule cannot be left without an end date.
        navLeft(repeat);
        assertEquals(repeat.getString(R.string.end_date_is_required), message(dialog()));
        ok();
        tapRow(frequencies, 8); // End
        // An end date before the event's start, here yesterday, is rejected with an alert. Day 20
        // is accepted next.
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
        // NumberPicker.setValue does not notify its listener, so the change is passed to the
        // listener by hand, as a tap would do.
        interval.setValue(2);
        shadowOf(interval).getOnValueChangeListener().onValueChange(interval, 1, 2);
        // The right label of the picker dialog confirms the interval.
        fragment(custom, "interval_frequency_picker").findViewById(R.id.rightlabel).performClick();
        // The summary is built from today's weekday symbol and the abbreviated end date, since the
        // series starts today.
        String every2Weeks = "Every 2 weeks on " + Event.weekdaySymbols[day(0).get(Calendar.DAY_OF_WEEK)] + " until "
                + Dates.toAbbrevMonthString(day(20).getTimeInMillis());
        assertEquals(every2Weeks, text.getText().toString());
        navLeft(custom);
        assertTrue(custom.isFinishing());
        back(rc);
        // Returning from the custom screen puts its summary on row 6 and moves the checkmark there
        // from Every week at row 3.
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
        // A series starting today, every 2 weeks until day 20, falls on days 0 and 14. Day 7 is
        // skipped by the interval and day 28 is past the end date.
        assertTrue(cal.get().shouldDecorate(CalendarDay.from(day(14))));
        assertFalse(cal.get().shouldDecorate(CalendarDay.from(day(7))));
        assertFalse(cal.get().shouldDecorate(CalendarDay.from(day(28))));
    }

    @Test
    public void viewEventShareItAndOpenItsClass() throws Exception {
        Activity home = teacher();
        ActivityController<CalendarActivity> cal = classCalendar(home, "Art");
        tapEvent(cal.get(), "Field trip");
        EventActivity event = CalendarJobs.<EventActivity>next(cal).get();
        settle();
        assertEquals(event.getString(R.string.event_details), ((TextView) event.findViewById(R.id.navbarTitle)).getText());
        // An existing event opens read-only, with Edit as the right label.
        assertEquals(event.getString(R.string.Edit), ((TextView) event.findViewById(R.id.rightlabel)).getText());
        assertEquals("Field trip", ((TextView) event.findViewById(R.id.title)).getText().toString());
        assertEquals("Art", value(event, R.id.school_class));
        assertEquals(View.GONE, event.findViewById(R.id.all_day).getVisibility());
        // Waits for the teachers request to finish before sharing.
        TestSupport.waitFor(() -> event.getFragmentManager().findFragmentByTag("GetAllTeachersDataRequest") == null);

        // Share asks first, and then starts an insert into the device calendar carrying the title
        // and a description naming the teacher and the class.
        tool(event, 2); // Share
        assertEquals(event.getString(R.string.copy_event), message(dialog()));
        ok();
        Intent share = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, share.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, share.getData());
        assertEquals("Field trip", share.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Teacher: Sample Teacher\nClass: Art\n", share.getStringExtra(CalendarContract.Events.DESCRIPTION));

        // In the details view, the class row opens that class read-only by its local id.
        event.findViewById(R.id.school_class).performClick();
        Intent open = shadowOf(event).getNextStartedActivity();
        assertEquals(EditClassActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("ReadOnly", false));
        assertEquals(App.getInstance().getCurrentUser().getTeacher().getCurrentClasses().get(0).getLocalId(), open.getLongExtra("ClassId", 0));
    }

    @Test
    public void editOneDayOfARepeatingEventThenDeleteFutureDaysAndASingleEvent() throws Exception {
        Activity home = teacher();
        Teacher teacher = App.getInstance().getCurrentUser().getTeacher();
        // Adds a daily series on days 0 to 4 straight to the database, without going through the
        // screens.
        saveDailySeries(teacher, "Reading");
        ActivityController<CalendarActivity> cal = classCalendar(home, "Art");

        tapEvent(cal.get(), "Reading", day(2));
        ActivityController<EventActivity> ec = next(cal);
        // The first right tap switches to edit mode and the second saves.
        navRight(ec.get()); // Edit
        assertEquals(ec.get().getString(R.string.edit_event), ((TextView) ec.get().findViewById(R.id.navbarTitle)).getText());
        ((EditText) ec.get().findViewById(R.id.title)).setText("Reading aloud");
        navRight(ec.get()); // Save
        assertEquals(ec.get().getString(R.string.repeating_event), title(dialog()));
        // This event only renames day 2 and leaves day 3 as Reading.
        option(0); // this event only
        assertTrue(ec.get().isFinishing());
        back(cal);
        settle();
        assertTrue(titlesOn(cal.get(), day(2)).contains("Reading aloud"));
        assertFalse(titlesOn(cal.get(), day(2)).contains("Reading"));
        assertTrue(titlesOn(cal.get(), day(3)).contains("Reading"));

        tapEvent(cal.get(), "Reading", day(3));
        ec = next(cal);
        tool(ec.get(), 0); // Delete
        assertEquals(ec.get().getString(R.string.this_is_a_repeating_event), title(dialog()));
        // Option 2, this and future events, removes days 3 and 4 and keeps day 1.
        option(2); // this and future events
        assertTrue(ec.get().isFinishing());
        back(cal);
        settle();
        assertTrue(titlesOn(cal.get(), day(1)).contains("Reading"));
        assertFalse(titlesOn(cal.get(), day(3)).contains("Reading"));
        assertFalse(titlesOn(cal.get(), day(4)).contains("Reading"));

        tapEvent(cal.get(), "Reading aloud", day(2));
        ec = next(cal);
        tool(ec.get(), 0); // Delete
        // A day split off a series deletes with a plain confirmation instead of the
        // repeating-event choice.
        assertEquals(ec.get().getString(R.string.delete_this_event), message(dialog()));
        long since = uploaded();
        ok();
        waitForUpload(since);
        back(cal);
        settle();
        assertFalse(titlesOn(cal.get(), day(2)).contains("Reading aloud"));

        // Signing in again reloads the events, so days 0 and 1 remain and days 2 to 4 stay gone
        // only if every change was uploaded.
        App.getInstance().logout();
        cal = classCalendar(teacher(), "Art");
        assertTrue(titlesOn(cal.get(), day(0)).contains("Reading"));
        assertTrue(titlesOn(cal.get(), day(1)).contains("Reading"));
        assertFalse(titlesOn(cal.get(), day(2)).contains("Reading aloud"));
        assertFalse(titlesOn(cal.get(), day(2)).contains("Reading"));
        assertFalse(titlesOn(cal.get(), day(3)).contains("Reading"));
    }

    @Test
    public void deleteThisEventOnlyAfterPickingAnotherDateInEditRemovesTheOpenedDay() throws Exception {
        Activity home = teacher();
        Teacher teacher = App.getInstance().getCurrentUser().getTeacher();
        saveDailySeries(teacher, "Spelling");
        ActivityController<CalendarActivity> cal = classCalendar(home, "Art");

        tapEvent(cal.get(), "Spelling", day(3));
        ActivityController<EventActivity> ec = next(cal);
        navRight(ec.get()); // Edit
        ((TextView) ec.get().findViewById(R.id.date).findViewById(R.id.value)).performClick();
        pickDate(ec.get(), "date_picker", day(1));
        tool(ec.get(), 0); // Delete
        long since = uploaded();
        option(0); // this event only
        assertTrue(ec.get().isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
        // This event only removes the day that was opened, day 3, not the date picked in the
        // editor, so days 1 and 4 keep the series.
        assertFalse(titlesOn(cal.get(), day(3)).contains("Spelling"));
        assertTrue(titlesOn(cal.get(), day(1)).contains("Spelling"));
        assertTrue(titlesOn(cal.get(), day(4)).contains("Spelling"));
    }

    @Test
    public void afterAddsOneDayOfASeriesIsEditedAndDeletedOnThatSeriesOnly() throws Exception {
        Activity home = teacher();
        ActivityController<CalendarActivity> cal = open(home, home.findViewById(R.id.classes),
                home.getString(R.string.combined_calendar_menu), null);
        settle();
        // A single Music event on day 2, then a weekly one from today until day 21, which falls on
        // days 0, 7, 14 and 21.
        addMusicEvent(cal, "Microscope lab", day(2), null);
        addMusicEvent(cal, "Field journal", day(0), day(21));

        tapEvent(cal.get(), "Field journal", day(7));
        ActivityController<EventActivity> ec = next(cal);
        navRight(ec.get()); // Edit
        ((EditText) ec.get().findViewById(R.id.title)).setText("Field journal: pond survey");
        long since = uploaded();
        navRight(ec.get()); // Save
        // Renames only the day 7 occurrence. Adding another single event before deleting day 14
        // checks that the changes stay on the series.
        option(0); // this event only
        waitForUpload(since);
        back(cal);
        settle();
        addMusicEvent(cal, "Staff breakfast", day(2), null);
        tapEvent(cal.get(), "Field journal", day(14));
        ec = next(cal);
        tool(ec.get(), 0); // Delete
        since = uploaded();
        option(0); // this event only
        waitForUpload(since);
        back(cal);
        settle();

        App.getInstance().logout();
        home = teacher();
        cal = open(home, home.findViewById(R.id.classes), home.getString(R.string.combined_calendar_menu), null);
        settle();
        assertTrue(titlesOn(cal.get(), day(7)).contains("Field journal: pond survey"));
        assertFalse(titlesOn(cal.get(), day(7)).contains("Field journal"));
        assertFalse(titlesOn(cal.get(), day(14)).contains("Field journal"));
        assertTrue(titlesOn(cal.get(), day(21)).contains("Field journal"));
        assertTrue(titlesOn(cal.get(), day(2)).containsAll(Arrays.asList("Microscope lab", "Staff breakfast")));
        // The single events on day 2 must have no exception dates. The day 7 and 14 changes belong
        // to the weekly series only.
        for (Event e : App.getInstance().getCurrentUser().getTeacher().getEvents())
            if (e.getTitle().equals("Microscope lab") || e.getTitle().equals("Staff breakfast"))
                assertEquals(e.getTitle(), 0, e.getExDates().size());
    }

    /** A class picked just before Home is pressed stays picked, and its picker is gone on return. */
    @Test
    public void pickedClassSurvivesLeavingTheScreen() throws Exception {
        Activity home = teacher();
        ActivityController<CalendarActivity> cal = open(home, home.findViewById(R.id.classes),
                home.getString(R.string.combined_calendar_menu), null);
        settle();
        tool(cal.get(), 1); // Add event
        ActivityController<EventActivity> ec = next(cal);
        ec.get().findViewById(R.id.school_class).performClick();
        ListView names = fragment(ec.get(), "NamePicker").findViewById(R.id.list);
        // Music, tapped without idling: idling draws frames, which move the clock past the picker's close
        names.performItemClick(names.getAdapter().getView(2, null, names), 2, 2);
        // Pauses, saves state and stops the editor as pressing Home would.
        ec.pause().saveInstanceState(new Bundle()).stop(); // Home
        // Runs 300 ms of main-looper time while the screen is stopped, so the picker's close runs
        // before the editor returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        back(ec);
        // The class picked before leaving is still shown, and no picker is left open.
        assertEquals("Music", ((TextView) ec.get().findViewById(R.id.school_class).findViewById(R.id.value)).getText().toString());
        assertNull(ec.get().getFragmentManager().findFragmentByTag("NamePicker"));
    }

    /** Adds a Music event on this day from the calendar's toolbar, weekly until the end day if one is given. */
    private static void addMusicEvent(ActivityController<CalendarActivity> cal, String title, GregorianCalendar day, GregorianCalendar end) {
        tool(cal.get(), 1); // Add event
        ActivityController<EventActivity> ec = next(cal);
        EventActivity event = ec.get();
        event.findViewById(R.id.school_class).performClick();
        pickName(event, "Music");
        ((EditText) event.findViewById(R.id.title)).setText(title);
        ((TextView) event.findViewById(R.id.date).findViewById(R.id.value)).performClick();
        // Sets the event's date through the date row's picker fragment.
        pickDate(event, "date_picker", day);
        // Row 3 is Every week and row 8 is End, the same rows the repeat test uses.
        if (end != null) {
            event.findViewById(R.id.repeat).performClick();
            ActivityController<RepeatActivity> rc = next(ec);
            ListView frequencies = rc.get().findViewById(R.id.frequencies);
            tapRow(frequencies, 3); // Every week
            tapRow(frequencies, 8); // End
            pickDate(rc.get(), "date_picker", end);
            navLeft(rc.get());
            back(ec);
        }
        // Waits for the upload and settles the calendar so the new event is listed before the next
        // step.
        long since = uploaded();
        navRight(event);
        waitForUpload(since);
        back(cal);
        settle();
    }

    /** The sample teacher is in no school: the calendar still opens on all the student's class events. */
    @Test
    public void teacherOpensOneStudentsCalendarWithItsRegistrations() throws Exception {
        student();
        // A student registers for Concert before the teacher signs in, so the teacher later sees
        // it among the registrations.
        register("Concert");
        Activity home = teacher();
        ActivityController<StudentCalendarsActivity> students = open(home, home.findViewById(R.id.classes),
                home.getString(R.string.student_calendar_menu), null);
        ListView list = students.get().findViewById(R.id.students);
        assertEquals("2 students", ((TextView) students.get().findViewById(R.id.statusbar)).getText().toString());
        // The student rows are not in a fixed order, so Sam's row is looked up by name.
        int sam = ((Student) list.getAdapter().getItem(0)).getName().equals("Sam Pupil") ? 0 : 1;
        tapRow(list, sam);
        // Choosing a student turns on teacher-as-student mode before the calendar opens.
        assertTrue(App.getInstance().isTeacherAsStudent());
        ActivityController<CalendarActivity> cal = next(students);
        settle();
        // Waits until the calendar's request for the student's events has ended.
        TestSupport.waitFor(() -> field(cal.get(), "mGetTeacherStudentEventsRequest") == null);
        assertEquals("Sam Pupil", ((TextView) cal.get().findViewById(R.id.navbarTitle)).getText());
        assertEquals(View.GONE, cal.get().findViewById(R.id.calendar_type).getVisibility());
        assertEquals(3, tools(cal.get())); // list/month, registered events, search: no add
        assertTrue(titlesOn(cal.get(), day(0)).containsAll(Arrays.asList("Field trip", "Rehearsal")));
        assertTrue(titlesOn(cal.get(), day(3)).contains("Rehearsal"));
        // Toggles to registered events, where only Concert on day 1 is listed. The same button
        // toggles back.
        tool(cal.get(), 1); // Registered events
        assertTrue(App.getInstance().isRegistrationsView());
        assertTrue(titlesOn(cal.get(), day(0)).isEmpty());
        assertEquals(Collections.singletonList("Concert"), titlesOn(cal.get(), day(1)));
        tool(cal.get(), 1); // School events
        tapEvent(cal.get(), "Field trip");
        ActivityController<EventActivity> ec = next(cal);
        // An event opened from a student's calendar hides Edit.
        assertEquals(View.INVISIBLE, ec.get().findViewById(R.id.rightlabel).getVisibility()); // no Edit
        cal.get().finish();
        back(students);
        // Leaving the student list turns teacher-as-student mode off again.
        assertFalse(App.getInstance().isTeacherAsStudent());
    }

    @Test
    public void dataScreenDatePickedOnTheMonthCalendar() throws Exception {
        Activity home = teacher();
        ListView menu = home.findViewById(R.id.classes);
        expand(menu, "Art");
        ActivityController<Activity> attendance = open(home, menu, home.getString(R.string.attendance), "Art");
        CalendarControl control = attendance.get().findViewById(R.id.date);
        // The date row of the attendance screen opens a calendar picker that starts on today.
        control.getAdapter().getView(0, null, control).findViewById(R.id.rowview).performClick();
        ActivityController<CalendarBaseActivity> picker = next(attendance);
        assertEquals(day(0).getTimeInMillis(), picker.get().getIntent().getLongExtra("Time", 0));
        assertEquals(picker.get().getString(R.string.select_date_title), ((TextView) picker.get().findViewById(R.id.navbarTitle)).getText());
        // Picking day -2 closes the picker and sets the app's date int, which the date row then
        // shows.
        tapDay(picker.get(), day(-2));
        assertTrue(picker.get().isFinishing());
        back(attendance);
        assertEquals(Utils.dateIntFromDate(day(-2)), App.getInstance().getDateInt());
        assertEquals(Attendance.formatDate(day(-2).getTimeInMillis()), control.getAdapter().getItem(0));

        control.getAdapter().getView(0, null, control).findViewById(R.id.rowview).performClick();
        picker = next(attendance);
        // Leaving the picker without a pick keeps day -2.
        navLeft(picker.get()); // back without a pick
        assertTrue(picker.get().isFinishing());
        back(attendance);
        assertEquals(Utils.dateIntFromDate(day(-2)), App.getInstance().getDateInt());
    }

    @Test
    public void repeatRulesOnSaveWeekdayWarningAndMovingOneDayOfASeries() throws Exception {
        Activity home = teacher();
        Teacher teacher = App.getInstance().getCurrentUser().getTeacher();
        Event chess = new Event(teacher, day(0)); // weekly on another weekday, as the web site can set it
        chess.setSchoolClass(teacher.getCurrentClasses().get(0));
        chess.setTitle("Chess club");
        chess.setFrequency(Event.Frequency.Weekly);
        // Calendar.DAY_OF_WEEK runs from 1 to 7, so subtracting one gives a 0 to 6 weekday.
        // Tomorrow's weekday differs from the start day's.
        chess.setWeekDays(new ArrayList<>(Collections.singletonList(day(1).get(Calendar.DAY_OF_WEEK) - 1)));
        chess.setEndDate(day(20));
        chess.setDirty(true);
        chess.save();
        saveDailySeries(teacher, "Choir");
        ActivityController<CalendarActivity> cal = classCalendar(home, "Art");

        tapEvent(cal.get(), "Chess club", day(0));
        ActivityController<EventActivity> ec = next(cal);
        navRight(ec.get()); // Edit
        ec.get().findViewById(R.id.repeat).performClick();
        ActivityController<RepeatActivity> rc = next(ec);
        tapRow(rc.get().findViewById(R.id.frequencies), 3); // Every week, again
        navLeft(rc.get());
        back(ec);
        navRight(ec.get()); // Save
        // Saving a weekly rule whose weekday differs from the start date warns. The negative
        // button keeps the editor open, and OK saves anyway.
        assertEquals(ec.get().getString(R.string.weekday_alert), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dismissed dialog go before checking that the editor is still open.
        idle();
        assertFalse(ec.get().isFinishing());
        navRight(ec.get());
        ok(); // save anyway
        assertTrue(ec.get().isFinishing());
        back(cal);
        settle();

        tapEvent(cal.get(), "Choir", day(2));
        ec = next(cal);
        navRight(ec.get()); // Edit
        ((TextView) ec.get().findViewById(R.id.date).findViewById(R.id.value)).performClick();
        pickDate(ec.get(), "date_picker", day(6));
        long since = uploaded();
        navRight(ec.get()); // Save
        assertEquals(ec.get().getString(R.string.repeating_event), title(dialog()));
        // Moving one day of a series offers two choices, this event and future events.
        assertEquals(2, dialog().getListView().getAdapter().getCount()); // this event, future events
        option(0);
        assertTrue(ec.get().isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
        // This event only moves day 2 to day 6 and leaves day 3 of the series in place.
        assertFalse(titlesOn(cal.get(), day(2)).contains("Choir"));
        assertTrue(titlesOn(cal.get(), day(3)).contains("Choir"));
        assertTrue(titlesOn(cal.get(), day(6)).contains("Choir"));
    }

    /** Saves a new daily event of the teacher's first class, from today to day 4. */
    private static void saveDailySeries(Teacher teacher, String title) {
        Event event = new Event(teacher, day(0));
        event.setSchoolClass(teacher.getCurrentClasses().get(0));
        event.setTitle(title);
        // Daily until day(4) gives occurrences on days 0 to 4, which the tests above edit, move or
        // delete one at a time.
        event.setFrequency(Event.Frequency.Daily);
        event.setEndDate(day(4));
        event.setDirty(true);
        event.save();
    }
}
