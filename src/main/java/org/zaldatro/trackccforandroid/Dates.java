/*
 * Converts between epoch milliseconds and text: a few fixed US and ISO patterns, plus
 * locale-dependent display strings from DateFormat and Android's DateUtils. Every formatter is
 * created inside the call, so no SimpleDateFormat instance is shared between calls or threads. The
 * parse methods catch all exceptions and return a fallback instead of throwing. The
 * GregorianCalendar overloads pass getTimeInMillis() to the long versions, and several display
 * helpers depend on App.getInstance() or App.getContext().
 */
package org.zaldatro.trackccforandroid;

import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Dates {
  /**
   * Z renders the zone as a numeric offset such as -0500, so strings in this form carry their own
   * zone.
   */
  private final static String US_TIME_FORMAT_WITH_TIMEZONE = "MM/dd/yyyy hh:mm:ss a Z";
  private final static String US_TIME_FORMAT = "MM/dd/yyyy hh:mm:ss a";
  /**
   * The trailing +00:00 is literal text: formatting always appends it, and parsing accepts only
   * input that ends with it.
   */
  private final static String UTC_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss +00:00";
  private final static String US_DATE_FORMAT = "MM/dd/yyyy";
  private final static String ISO_DATE_FORMAT = "yyyy-MM-dd";
  private final static String ISO_TIME_FORMAT = "HH:mm:ss";

  public static long parseUTCTime(String time) {
    // Fallback returned when the text is null or does not match, so callers must check for it
    // rather than expect an exception.
    long result = Calendars.distantPast();
    SimpleDateFormat inputFormat = new SimpleDateFormat(UTC_TIME_FORMAT,
                                                        Locale.US);
    // The zone must be set here because the offset in the pattern is literal text and would
    // otherwise be read in the device zone; "1970-01-01 00:00:00 +00:00" parses to 0.
    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      result = inputFormat.parse(time).getTime();
    } catch (Exception e) {
    }
    return result;
  }

  public static long parseTimeWithTimeZone(String time) {
    long result = Calendars.distantPast();
    // No zone is set because the Z field supplies the offset; a value round-trips through
    // toStringWithTimeZone to the second, losing milliseconds.
    SimpleDateFormat inputFormat = new SimpleDateFormat(US_TIME_FORMAT_WITH_TIMEZONE, Locale.US);
    try {
      result = inputFormat.parse(time).getTime();
    } catch (Exception e) {
    }
    return result;
  }

  public static long secondsFromDate(long date) {
    // Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
    return date / 1000;
  }

  public static long parseDate(String dateStr) {
    GregorianCalendar date = Dates.toDate(dateStr);
    return date.getTimeInMillis();
  }

  // Parses "MM/dd/yyyy..."; falls back to the epoch on failure
  public static GregorianCalendar toDate(String dateStr) {
    try {
      if (dateStr != null) {
        String[] fields = dateStr.split("/");
        // Worked case: "03/15/2021 10:00:00 AM" splits into "03", "15" and "2021 10:00:00 AM"; the
        // first four characters of the last part give the year, any time is ignored, and the month
        // is lowered by one because GregorianCalendar months start at 0, giving March 15, 2021 at
        // local midnight.
        int m = Integer.parseInt(fields[0]);
        int d = Integer.parseInt(fields[1]);
        int y = Integer.parseInt(fields[2].substring(0, 4));
        return new GregorianCalendar(y, m - 1, d);
      }
      else {
        Log.e("parseDate", "Null string");
      }
    } catch (Exception nex) {
      Log.e("parseDate", nex.getLocalizedMessage());
    }
    // Null, too few fields and non-numeric parts all end here with the epoch, so parseDate returns
    // 0 for bad input.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTimeInMillis(0);
    return cal;
  }

  public static String toStringWithTimeZone(long timeInMillis) {
    SimpleDateFormat df = new SimpleDateFormat(US_TIME_FORMAT_WITH_TIMEZONE, Locale.US);
    return df.format(new Date(timeInMillis));
  }

  public static String toStringWithDateOnly(long timeInMillis) {
    SimpleDateFormat df = new SimpleDateFormat(US_DATE_FORMAT, Locale.US);
    return df.format(new Date(timeInMillis));
  }

  public static String toUTCTimeString(long timeInMillis) {
    SimpleDateFormat df = new SimpleDateFormat(UTC_TIME_FORMAT, Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    return df.format(new Date(timeInMillis));
  }

  public static String toISODateString(long timeInMillis) {
    // Formats in the device's default zone, unlike toUTCTimeString.
    SimpleDateFormat df = new SimpleDateFormat(ISO_DATE_FORMAT);
    return df.format(new Date(timeInMillis));
  }

  public static String toISOTimeString(long timeInMillis) {
    SimpleDateFormat df = new SimpleDateFormat(ISO_TIME_FORMAT);
    return df.format(new Date(timeInMillis));
  }

  public static String toTimeOnlyString(long timeInMillis) {
    App app = App.getInstance();
    boolean showSeconds = app.isShowSeconds();
    // The app's show-seconds setting picks between the MEDIUM and SHORT time styles.
    int style = showSeconds ? DateFormat.MEDIUM : DateFormat.SHORT;
    return DateFormat.getTimeInstance(style).format(new Date(timeInMillis));
  }

  public static String toShortTimeString(long timeInMillis) {
    return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timeInMillis));
  }

  public static String toDateOnlyString(long timeInMillis) {
    // A numeric date with year, ordered by DateUtils for the device settings through the app
    // context.
    final int flags = DateUtils.FORMAT_SHOW_DATE |
                      DateUtils.FORMAT_SHOW_YEAR |
                      DateUtils.FORMAT_NUMERIC_DATE;
    return DateUtils.formatDateTime(App.getContext(), timeInMillis, flags);
   }

  public static String toMonthOnlyString(GregorianCalendar cal) {
    return new SimpleDateFormat("MMM", Locale.getDefault()).format(cal.getTimeInMillis());
  }

  public static String toYearOnlyString(GregorianCalendar cal) {
    return new SimpleDateFormat("yyy", Locale.getDefault()).format(cal.getTimeInMillis());
  }

  public static String toMediumDateOnlyString(long timeInMillis) {
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timeInMillis));
  }

  public static String toDateOnlyString(GregorianCalendar cal) {
    return Dates.toDateOnlyString(cal.getTimeInMillis());
  }

  public static String toAbbrevMonthString(long timeInMillis) {
    int flags = DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_MONTH;
    return DateUtils.formatDateTime(App.getContext(), timeInMillis, flags);
   }

  public static String toAbbrevMonthString(GregorianCalendar cal) {
    return Dates.toAbbrevMonthString(cal.getTimeInMillis());
  }

  public static String toWeekdayString(long timeInMillis) {
    final int flags = DateUtils.FORMAT_SHOW_WEEKDAY |
                      DateUtils.FORMAT_SHOW_YEAR |
                      DateUtils.FORMAT_SHOW_DATE;
    return DateUtils.formatDateTime(App.getContext(), timeInMillis, flags);
  }

  public static String toWeekdayString(GregorianCalendar cal) {
    return Dates.toWeekdayString(cal.getTimeInMillis());
  }

  public static String toDateTimeString(long timeInMillis) {
    return DateFormat.getDateTimeInstance().format(new Date(timeInMillis));
  }

  public static String toDateTimeString(GregorianCalendar cal) {
    return toDateTimeString(cal.getTimeInMillis());
  }

  public static String toAbbrevDateString(long timeInMillis) {
    int flags = DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_WEEKDAY |
                DateUtils.FORMAT_ABBREV_MONTH;
    return DateUtils.formatDateTime(App.getContext(), timeInMillis, flags);
  }

  public static String toLongDateString(long timeInMillis) {
    int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
    return DateUtils.formatDateTime(App.getContext(), timeInMillis, flags);
  }

  public static String toAbbrevDateString(GregorianCalendar cal) {
    return toAbbrevDateString(cal.getTimeInMillis());
  }

  public static String toElapsedTimeString(long milliseconds) {
    String result = "";
    // Hours are not wrapped at 24, so long spans show as, for example, 27:00.
    if (milliseconds >= 0) {
      // The sub-second remainder is dropped; 3725000 ms gives 3725 s, then s 5, m 62 and h 1, and
      // m 2 after the modulo, shown as 1:02:05 or, without seconds, 1:02.
      long seconds = milliseconds / 1000;
      long h, m, s;
      s = seconds % 60;
      m = seconds / 60;
      h = m / 60;
      m %= 60;
      App app = App.getInstance();
      boolean showSeconds = app.isShowSeconds();
      if (showSeconds)
        result = String.format(Locale.getDefault(),"%d:%02d:%02d", h, m, s);
      else
        result = String.format(Locale.getDefault(),"%d:%02d", h, m);
    }
    else
      result = App.getContext().getString(R.string.negative_number);
    return result;
  }

  /**
   * Takes whole seconds, not milliseconds, and always shows seconds; 3725 gives 1:02:05.
   */
  public static String toDurationString(int duration, boolean hideZeroDuration) {
    String result = "";
    if (duration > 0) {
      int s, m, h;
      s = duration % 60;
      m = duration / 60;
      h = m / 60;
      m %= 60;
      result = String.format(Locale.getDefault(),"%d:%02d:%02d", h, m, s);
    }
    else if (duration == 0) {
      // hideZeroDuration lets callers show a blank instead of 0:00:00 for zero.
      result = hideZeroDuration ? "" : "0:00:00";
    }
    else {
      result = App.getContext().getString(R.string.negative_number);
    }
    return result;
  }

  public static long dateFromSeconds(long seconds) {
    // Inverts secondsFromDate only for whole seconds, since that method drops the remainder.
    return seconds * 1000;
  }
}
