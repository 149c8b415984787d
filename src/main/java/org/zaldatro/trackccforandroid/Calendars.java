package org.zaldatro.trackccforandroid;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Helpers work in the default time zone, except distantPast() and distantFuture(), which are fixed
 * UTC instants used as sentinels.
 */
public final class Calendars
{
	private Calendars()
	{
	}

	public static GregorianCalendar of()
	{
		return new GregorianCalendar();
	}

	public static GregorianCalendar of(Date date)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return calendar;
	}

	public static GregorianCalendar of(long millis)
	{
		return of(new Date(millis));
	}

	public static long nextDay(long millis)
	{
		GregorianCalendar calendar = of(millis);
		// This is calendar-day arithmetic: the local time of day is kept, so across a DST change
		// the step is not exactly 86,400,000 ms.
		calendar.add(Calendar.DAY_OF_MONTH, +1);
		return calendar.getTimeInMillis();
	}

	public static long previousDay(long millis)
	{
		// Values at or before the distant-past sentinel are returned unchanged, so stepping back
		// never moves below it.
		if (isDistantPast(millis)) return millis;
		GregorianCalendar calendar = of(millis);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTimeInMillis();
	}

	public static void toBeginningOfTheDay(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static void toBeginningOfMonth(Calendar calendar)
	{
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		toBeginningOfTheDay(calendar);
	}

	public static GregorianCalendar toBeginningOfToday()
	{
		GregorianCalendar calendar = new GregorianCalendar();
		toBeginningOfTheDay(calendar);
		return calendar;
	}

	/**
	 * The result is 23:59:59.000, not the last millisecond; for example, 14:30 on some day becomes
	 * 23:59:59 that same day.
	 */
	public static void toEndOfTheDay(Calendar calendar)
	{
		toBeginningOfTheDay(calendar);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.SECOND, -1);
	}

	public static GregorianCalendar toEndOfToday()
	{
		GregorianCalendar calendar = toBeginningOfToday();
		toEndOfTheDay(calendar);
		return calendar;
	}

	public static long today()
	{
		return toBeginningOfToday().getTimeInMillis();
	}

	public static long distantPast()
	{
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.set(1800, Calendar.JANUARY, 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static long distantFuture()
	{
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.set(2600, Calendar.JANUARY, 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static boolean isDistantPast(long when)
	{
		return when <= distantPast();
	}

	public static boolean isDistantFuture(long when)
	{
		return when >= distantFuture();
	}

	/**
	 * This only adds a day and keeps the time of day, so pass a calendar that is already at
	 * midnight.
	 */
	public static GregorianCalendar toBeginningOfNextDay(GregorianCalendar calendar)
	{
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}

	public static GregorianCalendar toBeginningOfPreviousDay(GregorianCalendar calendar)
	{
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar;
	}

	/**
	 * The actual maximum follows the month length and leap years, e.g. 29 for February 2024. The
	 * time of day is unchanged and the argument is modified.
	 */
	public static GregorianCalendar toEndOfMonth(GregorianCalendar calendar)
	{
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return calendar;
	}

	public static GregorianCalendar toBeginningOfYear(GregorianCalendar calendar)
	{
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, 0);
		return calendar;
	}

	public static GregorianCalendar toEndOfYear(GregorianCalendar calendar)
	{
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		calendar.set(Calendar.MONTH, 11);
		return calendar;
	}

	/**
	 * Works on a clone, so the caller's calendar is left as it was.
	 */
	public static GregorianCalendar getEndOfMonth(GregorianCalendar calendar)
	{
		return toEndOfMonth((GregorianCalendar) calendar.clone());
	}

	public static boolean equalDays(long millis1, long millis2)
	{
		Calendar c1 = of(millis1);
		GregorianCalendar c2 = of(millis2);

		toBeginningOfTheDay(c1);
		toBeginningOfTheDay(c2);

		return c1.equals(c2);
	}

	/**
	 * Counts whole 86,400,000 ms periods from the epoch, truncated toward zero, with no time-zone
	 * adjustment. For example, 129,600,000 gives 1.
	 */
	public static int days(long millis)
	{
		return (int) (millis / (24 * 60 * 60 * 1000));
	}

	/**
	 * True when the same weekday one week later falls in another month, i.e. the date is within
	 * the month's last seven days.
	 */
	public static boolean isLastWeekOfMonth(GregorianCalendar calendar)
	{
		GregorianCalendar c = (GregorianCalendar) calendar.clone();
		c.add(Calendar.WEEK_OF_MONTH, +1);
		return c.get(Calendar.MONTH) != calendar.get(Calendar.MONTH);
	}

	public static boolean isLastDayOfMonth(GregorianCalendar calendar)
	{
		GregorianCalendar c = (GregorianCalendar) calendar.clone();
		c.add(Calendar.DAY_OF_MONTH, +1);
		return c.get(Calendar.MONTH) != calendar.get(Calendar.MONTH);
	}
}
