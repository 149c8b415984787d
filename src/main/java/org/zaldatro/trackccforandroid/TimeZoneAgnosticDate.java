package org.zaldatro.trackccforandroid;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * a time zone agnostic date, stored as the local year, month and day in a single int
 */
public class TimeZoneAgnosticDate {

    private int mIntValue;
    public TimeZoneAgnosticDate(long epochMillis) {
        // Uses the default time zone in effect when the object is created.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(epochMillis);
        // e.g. 20230106
        mIntValue = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getIntValue() {
        return mIntValue;
    }

    /**
     * Reverses the constructor: 20230106 gives year 2023, month 1, day 6. Returns local midnight
     * of that date in the current default time zone.
     */
    public long getLocalTimeInMillis() {
        int year = mIntValue / 10000;
        int month = (mIntValue - year * 10000) / 100;
        int day = (mIntValue - year * 10000) - month * 100;
        GregorianCalendar dateTime = new GregorianCalendar(year, month - 1, day);
        return dateTime.getTimeInMillis();
    }
}
