/*
 * Checks the Calendars helpers against fixed dates in 2024, which is a leap year. This makes day
 * steps and month ends cross February 29 rather than the usual 28.
 */
package org.zaldatro.trackccforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;

public class CalendarsTest {

    @Test
    public void dayStepsKeepTheTimeOfDayAndStopAtTheDistantPast() {
        long noon = new GregorianCalendar(2024, Calendar.FEBRUARY, 28, 12, 0).getTimeInMillis();
        // From noon on February 28, the next day is February 29, not March 1. Both steps keep
        // 12:00.
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 12, 0).getTimeInMillis(), Calendars.nextDay(noon));
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 27, 12, 0).getTimeInMillis(), Calendars.previousDay(noon));
        long past = Calendars.distantPast();
        // Stepping back from distantPast returns the same value, so the lower bound is clamped
        // rather than passed.
        assertEquals(past, Calendars.previousDay(past));
        assertTrue(Calendars.isDistantFuture(Calendars.distantFuture()));
        assertFalse(Calendars.isDistantFuture(noon));
    }

    @Test
    public void dayAndMonthBoundaries() {
        GregorianCalendar c = new GregorianCalendar(2024, Calendar.FEBRUARY, 10, 14, 30);
        Calendars.toEndOfTheDay(c);
        // The expected time comes from a constructor with zero milliseconds, so exact equality
        // means the end of the day is 23:59:59 and nothing more.
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 10, 23, 59, 59).getTimeInMillis(), c.getTimeInMillis());
        GregorianCalendar end = Calendars.getEndOfMonth(new GregorianCalendar(2024, Calendar.FEBRUARY, 10));
        assertEquals(29, end.get(Calendar.DAY_OF_MONTH));
        assertTrue(Calendars.isLastDayOfMonth(end));
        // In a 29-day month the boundary lies between day 22 and day 23. The 23rd is the first day
        // less than seven days from the 29th.
        assertTrue(Calendars.isLastWeekOfMonth(new GregorianCalendar(2024, Calendar.FEBRUARY, 23)));
        assertFalse(Calendars.isLastWeekOfMonth(new GregorianCalendar(2024, Calendar.FEBRUARY, 22)));
        assertTrue(Calendars.equalDays(new GregorianCalendar(2024, Calendar.MARCH, 1, 0, 5).getTimeInMillis(),
                new GregorianCalendar(2024, Calendar.MARCH, 1, 23, 55).getTimeInMillis()));
        // 129,600,000 ms is 36 hours, or 1.5 days, and the expected 1 shows the half day is
        // dropped.
        assertEquals(1, Calendars.days(129_600_000L));
    }
}
