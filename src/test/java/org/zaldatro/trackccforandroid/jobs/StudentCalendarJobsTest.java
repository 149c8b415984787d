/*
 * Robolectric tests of the calendars opened from the student's and the parent's home menu, and of
 * the event screens reached from them. They cover switching between the school calendar and My
 * Calendar, registering and unregistering for events (including one day of a repeating event),
 * adding a private event, sharing an event, writing to the teacher, and a teacher listing the
 * students registered for an event. Every calendar here is opened through the calendar helper
 * below; the other helpers, such as student, parent, teacher, tool, tools, dialog, ok, next, back,
 * titlesOn and day, are inherited from CalendarJobs. The toolbar tool counts are checked because
 * they change with the calendar type and the user's role.
 */
package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.activities.ContactTeacherActivity;
import org.zaldatro.trackccforandroid.activities.RegisteredStudentsActivity;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.activities.EventActivity;

import java.util.Arrays;

/** Calendars and events from the student's and the parent's home. */
@RunWith(RobolectricTestRunner.class)
public class StudentCalendarJobsTest extends CalendarJobs {

    /**
     * Opens the calendar entry of the home's menu and calls settle() before returning the
     * controller, so each test reads a settled calendar.
     */
    static ActivityController<CalendarActivity> calendar(Activity home) {
        ActivityController<CalendarActivity> cal = open(home, home.findViewById(R.id.menu), home.getString(R.string.calendar_menu), null);
        settle();
        return cal;
    }

    @Test
    public void studentSwitchesBetweenSchoolAndMyCalendar() throws Exception {
        Activity home = student();
        ActivityController<CalendarActivity> cal = calendar(home);
        // A student gets the calendar_type switch; the parent test expects it to be GONE.
        assertEquals(View.VISIBLE, cal.get().findViewById(R.id.calendar_type).getVisibility());
        assertEquals(Arrays.asList("Field trip", "Rehearsal"), titlesOn(cal.get(), day(0)));
        assertEquals(2, tools(cal.get())); // list/month and search, no add in the school calendar
        // Switching to My Calendar sets isStudentPrivateCalendar and takes Rehearsal off day 0.
        // Switching back to the school calendar restores both titles.
        cal.get().findViewById(R.id.my_calendar).performClick();
        idle();
        assertTrue(App.getInstance().isStudentPrivateCalendar());
        assertFalse(titlesOn(cal.get(), day(0)).contains("Rehearsal"));
        assertEquals(3, tools(cal.get())); // add my own event
        cal.get().findViewById(R.id.school_calendar).performClick();
        idle();
        assertEquals(Arrays.asList("Field trip", "Rehearsal"), titlesOn(cal.get(), day(0)));
    }

    /**
     * Registering asks for confirmation, then reports that the event was added to My Calendar and
     * finishes the event screen. Back on the calendar, now showing My Calendar, Field trip is
     * listed on day 0; removing the registration the same way takes it off again.
     */
    @Test
    public void studentRegistersForAnEventAndRemovesTheRegistration() throws Exception {
        Activity home = student();
        ActivityController<CalendarActivity> cal = calendar(home);
        tapEvent(cal.get(), "Field trip");
        ActivityController<EventActivity> ec = next(cal);
        assertEquals(View.INVISIBLE, ec.get().findViewById(R.id.rightlabel).getVisibility()); // no Edit
        tool(ec.get(), 0); // Register for event
        assertEquals("Register for event", message(dialog()));
        ok();
        // The result dialog appears only after the confirm has been handled, so the test polls
        // until it is shown with the added message.
        TestSupport.waitFor(() -> dialog() != null && "This event has been added to My Calendar".equals(message(dialog())));
        ok();
        assertTrue(ec.get().isFinishing());
        back(cal);
        settle();
        assertTrue(App.getInstance().isStudentPrivateCalendar());
        assertTrue(titlesOn(cal.get(), day(0)).contains("Field trip"));

        tapEvent(cal.get(), "Field trip");
        ec = next(cal);
        tool(ec.get(), 0); // Remove registration
        assertEquals("Remove registration", message(dialog()));
        ok();
        TestSupport.waitFor(() -> "This event has been removed from My Calendar".equals(message(dialog())));
        ok();
        back(cal);
        settle();
        assertFalse(titlesOn(cal.get(), day(0)).contains("Field trip"));
    }

    /**
     * In My Calendar the second tool adds an event, and the event screen hides the class and
     * notify fields for it.
     */
    @Test
    public void studentAddsAPrivateEventToMyCalendar() throws Exception {
        ActivityController<CalendarActivity> cal = calendar(student());
        cal.get().findViewById(R.id.my_calendar).performClick();
        idle();
        tool(cal.get(), 1); // Add my own event
        EventActivity event = CalendarJobs.<EventActivity>next(cal).get();
        assertEquals(View.GONE, event.findViewById(R.id.school_class).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.notify).getVisibility());
        // Saving with an empty title shows title_is_required and keeps the screen open.
        navRight(event);
        assertEquals(event.getString(R.string.title_is_required), message(dialog()));
        ok();
        ((EditText) event.findViewById(R.id.title)).setText("Dentist");
        // The upload mark is read before the valid save, so waitForUpload waits for an upload made
        // after that point.
        long since = uploaded();
        navRight(event);
        assertTrue(event.isFinishing());
        waitForUpload(since);
        back(cal);
        settle();
        assertTrue(titlesOn(cal.get(), day(0)).contains("Dentist"));

        // Logging out and signing the student in again checks that the private event was kept, and
        // that no exception logs reached the server.
        App.getInstance().logout();
        cal = calendar(student());
        cal.get().findViewById(R.id.my_calendar).performClick();
        idle();
        assertTrue(titlesOn(cal.get(), day(0)).contains("Dentist"));
        assertTrue(server().exceptionLogs().isEmpty());
    }

    /**
     * A parent sees the child's school calendar without the type switch and with only two tools.
     * Tapping a day in month view starts nothing. The event's Email teacher tool starts
     * ContactTeacherActivity for the child's first class.
     */
    @Test
    public void parentSeesTheChildsCalendarAddsNothingAndWritesToTheTeacher() throws Exception {
        ActivityController<CalendarActivity> cal = calendar(parent());
        assertEquals(View.GONE, cal.get().findViewById(R.id.calendar_type).getVisibility());
        assertEquals(Arrays.asList("Field trip", "Rehearsal"), titlesOn(cal.get(), day(0)));
        assertEquals(2, tools(cal.get())); // a parent's account is read-only: no add event
        tool(cal.get(), 0); // month view
        // Empties the started-activity queue, so the null check after tapDay covers only what that
        // tap started.
        while (shadowOf(cal.get()).getNextStartedActivity() != null)
            ; // the home's earlier requests
        tapDay(cal.get(), day(5));
        assertNull(shadowOf(cal.get()).getNextStartedActivity());
        tool(cal.get(), 0); // list view
        tapEvent(cal.get(), "Field trip");
        ActivityController<EventActivity> ec = next(cal);
        assertEquals(2, tools(ec.get()));
        tool(ec.get(), 0); // Email teacher
        Intent mail = shadowOf(ec.get()).getNextStartedActivity();
        assertEquals(ContactTeacherActivity.class.getName(), mail.getComponent().getClassName());
        // ClassId must be the web id of the selected student's first class; 0 is the default when
        // the extra is absent.
        assertEquals(App.getInstance().getCurrentUser().getContact().getSelectedStudent().getClasses().get(0).getWebId(),
                mail.getLongExtra("ClassId", 0));
    }

    /**
     * Share must start an ACTION_INSERT intent whose begin time is day(1)'s millis plus the first
     * event's start time, so start times are offsets within the day. Email teacher opens
     * ContactTeacherActivity for the student's first class.
     */
    @Test
    public void studentViewsAnEventSharesItAndWritesToItsTeacher() throws Exception {
        ActivityController<CalendarActivity> cal = calendar(student());
        tapEvent(cal.get(), "Concert");
        ActivityController<EventActivity> ec = next(cal);
        EventActivity event = ec.get();
        assertEquals("Concert", ((TextView) event.findViewById(R.id.title)).getText().toString());
        tool(event, 2); // Share
        ok();
        Intent share = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, share.getAction());
        assertEquals(day(1).getTimeInMillis() + App.getInstance().getCurrentUser().getContact().getSelectedStudent().getEvents()
                .get(0).getStartTime(), share.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        tool(event, 1); // Email teacher
        ActivityController<ContactTeacherActivity> mail = next(ec);
        assertEquals(App.getInstance().getCurrentUser().getContact().getSelectedStudent().getClasses().get(0).getWebId(),
                mail.get().getIntent().getLongExtra("ClassId", 0));
        // The title is only filled in once the teacher's name is known, so the test polls until it
        // reads email_to with Sample Teacher.
        TestSupport.waitFor(() -> mail.get().getString(R.string.email_to, "Sample Teacher")
                .equals(((TextView) mail.get().findViewById(R.id.navbarTitle)).getText().toString()));
        ((EditText) mail.get().findViewById(R.id.message)).setText("Do we need a ticket?");
        mail.get().findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> dialog() != null && mail.get().getString(R.string.your_message).equals(message(dialog())));
        // The last message in the server outbox must end with the text typed above.
        assertTrue(server().outbox().get(server().outbox().size() - 1).endsWith("Do we need a ticket?"));
    }

    /**
     * A student registers for Concert first. The teacher's Art class calendar then lists exactly
     * that student, and the status bar reads 1 student.
     */
    @Test
    public void teacherSeesTheStudentsRegisteredForAnEvent() throws Exception {
        student();
        register("Concert");

        ActivityController<CalendarActivity> cal = classCalendar(teacher(), "Art");
        tapEvent(cal.get(), "Concert");
        ActivityController<EventActivity> ec = next(cal);
        tool(ec.get(), 1); // Registered students
        RegisteredStudentsActivity registered = CalendarJobs.<RegisteredStudentsActivity>next(ec).get();
        ListView list = registered.findViewById(R.id.students);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sam Pupil", ((Student) list.getAdapter().getItem(0)).getName());
        assertEquals("1 student", ((TextView) registered.findViewById(R.id.statusbar)).getText().toString());
    }

    /**
     * Registering for Rehearsal on day 1 with option 0 stores a registration with Repeat.One for
     * that date. My Calendar then shows Rehearsal on day 1 but not day 2, and the event screen
     * offers Remove registration on day 1 but Register on day 2.
     */
    @Test
    public void registrationForOneDayOfARepeatingEventCoversThatDayOnly() throws Exception {
        ActivityController<CalendarActivity> cal = calendar(student());
        tapEvent(cal.get(), "Rehearsal", day(1));
        ActivityController<EventActivity> ec = next(cal);
        tool(ec.get(), 0); // Register for event
        assertEquals("Register for event", title(dialog()));
        option(0); // This day only
        TestSupport.waitFor(() -> "This event has been added to My Calendar".equals(message(dialog())));
        ok();
        back(cal);
        settle();
        assertTrue(titlesOn(cal.get(), day(1)).contains("Rehearsal")); // My calendar
        assertFalse(titlesOn(cal.get(), day(2)).contains("Rehearsal"));
        // The registration is looked up by the selected student, the uuid of the event read from
        // the screen's mEvent field, and day 1 as a date int.
        EventRegistration reg = BaseActivity.getDb().loadEventRegistration(
                App.getInstance().getCurrentUser().getContact().getSelectedStudent(), ((Event) field(ec.get(), "mEvent")).getUuid(),
                Utils.dateIntFromDate(day(1)));
        assertEquals(EventRegistration.Repeat.One, reg.getRepeat());
        tapEvent(cal.get(), "Rehearsal", day(1));
        ec = next(cal);
        // On the registered day the event screen has three tools.
        assertEquals(3, tools(ec.get()));
        tool(ec.get(), 0); // Remove registration: offered on the registered day
        assertEquals("Remove registration", title(dialog()));
        // Dismisses the dialog and finishes the event screen without removing anything, so the
        // registration is still there for the day 2 check.
        dialog().dismiss();
        ec.get().finish();
        back(cal);
        // Switches to the school calendar, where Rehearsal is listed on day 2 and can be tapped.
        cal.get().findViewById(R.id.school_calendar).performClick();
        idle();
        tapEvent(cal.get(), "Rehearsal", day(2));
        ec = next(cal);
        tool(ec.get(), 0); // on another day it is Register again
        assertEquals("Register for event", title(dialog()));
    }
}
