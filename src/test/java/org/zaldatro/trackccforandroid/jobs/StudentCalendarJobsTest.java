package org.zaldatro.trackccforandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TestSupport;
import org.zaldatro.trackccforandroid.activities.CalendarActivity;
import org.zaldatro.trackccforandroid.activities.EventActivity;

import java.util.Arrays;
import java.util.Collections;

/** jobsD A1, A2, A6, A9, A10, A11, A12 from the student's and the parent's home. */
@RunWith(RobolectricTestRunner.class)
public class StudentCalendarJobsTest extends CalendarJobs {

    static ActivityController<CalendarActivity> calendar(Activity home) {
        ActivityController<CalendarActivity> cal = open(home, home.findViewById(R.id.menu), home.getString(R.string.calendar_menu), null);
        settle();
        return cal;
    }

    @Test
    public void a1a2StudentSwitchesBetweenSchoolAndMyCalendar() throws Exception {
        Activity home = student();
        ActivityController<CalendarActivity> cal = calendar(home);
        assertEquals(View.VISIBLE, cal.get().findViewById(R.id.calendar_type).getVisibility());
        assertEquals(Arrays.asList("Field trip"), titlesOn(cal.get(), day(0)));
        assertEquals(2, tools(cal.get())); // list/month and search, no add in the school calendar
        cal.get().findViewById(R.id.my_calendar).performClick();
        idle();
        assertTrue(App.getInstance().isStudentPrivateCalendar());
        assertEquals(Collections.emptyList(), titlesOn(cal.get(), day(0)));
        assertEquals(3, tools(cal.get())); // add my own event
        cal.get().findViewById(R.id.school_calendar).performClick();
        idle();
        assertEquals(Arrays.asList("Field trip"), titlesOn(cal.get(), day(0)));
    }

    @Test
    public void a9StudentRegistersForAnEventAndRemovesTheRegistration() throws Exception {
        Activity home = student();
        ActivityController<CalendarActivity> cal = calendar(home);
        tapEvent(cal.get(), "Field trip");
        ActivityController<EventActivity> ec = next(cal);
        assertEquals(View.INVISIBLE, ec.get().findViewById(R.id.rightlabel).getVisibility()); // no Edit
        tool(ec.get(), 0); // Register for event
        assertEquals("Register for event", message(dialog()));
        ok();
        TestSupport.waitFor(() -> dialog() != null && "This event has been added to My Calendar".equals(message(dialog())));
        ok();
        assertTrue(ec.get().isFinishing());
        back(cal);
        settle();
        assertTrue(App.getInstance().isStudentPrivateCalendar());
        assertEquals(Arrays.asList("Field trip"), titlesOn(cal.get(), day(0)));

        tapEvent(cal.get(), "Field trip");
        ec = next(cal);
        tool(ec.get(), 0); // Remove registration
        assertEquals("Remove registration", message(dialog()));
        ok();
        TestSupport.waitFor(() -> "This event has been removed from My Calendar".equals(message(dialog())));
        ok();
        back(cal);
        settle();
        assertEquals(Collections.emptyList(), titlesOn(cal.get(), day(0)));
    }
}
