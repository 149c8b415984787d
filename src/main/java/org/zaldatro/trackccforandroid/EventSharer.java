/*
 * Copies one app event into the device calendar: share asks the user to confirm, then _share fills
 * an ACTION_INSERT intent with CalendarContract extras and starts it. Begin and end times are the
 * app's selected date plus the event's start and end offsets. A repeat rule from _getRepeatRule is
 * added only for repeating events.
 */
package org.zaldatro.trackccforandroid;

import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Locale;

import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.objects.Event;

public class EventSharer {
  private final Event mEvent;
  private final String mTeacherNames;
  private final BaseActivity mActivity;

  public EventSharer(Event e, String teacherNames, BaseActivity activity) {
    mEvent = e;
    mTeacherNames = teacherNames;
    mActivity = activity;
  }

  public void share() {
    // The confirmation text differs when the recurrence uses exception dates or a week number,
    // which _getRepeatRule does not encode; _share runs only after the user confirms.
    mActivity.showConfirmDialog(mActivity.getString(_hasComplexRecurrence() ? R.string.complex_repeat : R.string.copy_event), this::_share);
  }

  /**
   * True only for repeating events with exception dates or a non-zero week number; a non-repeating
   * event never counts as complex.
   */
  private boolean _hasComplexRecurrence() {
    if (!mEvent.isRepeating())
      return false;
    if (!mEvent.getExDates().isEmpty())
      return true;
    if (mEvent.getWeekNumber() != 0)
      return true;
    return false;
  }

  private void _share() {
    long startDate = App.getInstance().getDateMillis();

    Intent intent = new Intent(Intent.ACTION_INSERT);
    intent.setData(CalendarContract.Events.CONTENT_URI);
    intent.putExtra(CalendarContract.Events.TITLE, mEvent.getTitle());
    intent.putExtra(CalendarContract.Events.ALL_DAY, mEvent.isAllDay());
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate + mEvent.getStartTime());
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startDate + mEvent.getEndTime());
    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, mEvent.getLocation());
    if (mEvent.isRepeating()) {
      intent.putExtra(CalendarContract.Events.RRULE, _getRepeatRule());
      // An end date of 0 or less means no end, so LAST_DATE is left out.
      if (mEvent.getEndDateInt() > 0)
        intent.putExtra(CalendarContract.Events.LAST_DATE, mEvent.getEndDate().getTimeInMillis());
    }

    String desc = "";
    if (!TextUtils.isEmpty(mTeacherNames))
      desc += mActivity.getString(R.string.Teacher) + ": " + mTeacherNames + "\n";
    if (mEvent.getSchoolClass() != null)
      desc += mActivity.getString(R.string.schoolclass) + ": " + mEvent.getSchoolClass().getName() + "\n";
    // A blank line separates the notes from the teacher and class lines, and it is left out when
    // neither line is present.
    if (mEvent.getNotes() != null) {
      if (!desc.isEmpty())
        desc += "\n";
      desc += mEvent.getNotes();
    }
    intent.putExtra(CalendarContract.Events.DESCRIPTION, desc);

    mActivity.startActivity(intent);
  }

  private String _getRepeatRule() {
    StringBuilder sb = new StringBuilder();
    boolean complexRecurrence = _hasComplexRecurrence();
    Utils.assertTrue(!complexRecurrence);

    switch (mEvent.getFrequency()) {
      case Never:
        Utils.wtf();
        break;
      case Daily:
        sb.append("FREQ=DAILY;");
        break;
      case Weekly:
        sb.append("FREQ=WEEKLY;");
        break;
      case Monthly:
        sb.append("FREQ=MONTHLY;");
        break;
      case Yearly:
        sb.append("FREQ=YEARLY;");
        break;
    }
    // Example: weekly, interval 2, weekdays 1 and 3 give FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
    sb.append(String.format(Locale.ENGLISH, "INTERVAL=%d;", mEvent.getInterval()));

    if (!mEvent.getWeekDays().isEmpty()) {
      // Index 0 is Sunday, matching the order of the day codes; values outside 0 to 6 go to
      // Utils.wtf and are not appended.
      String[] days = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
      boolean first = true;

      sb.append("BYDAY=");
      for (int d : mEvent.getWeekDays()) {
        if (d >= 0 && d < 7) {
          if (!first)
            sb.append(",");
          sb.append(days[d]);
          first = false;
        }
        else
          Utils.wtf();
      }
    }

    return sb.toString();
  }

}
