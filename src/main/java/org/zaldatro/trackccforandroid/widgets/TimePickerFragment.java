/*
 * A dialog fragment that shows a time picker seeded from a calendar and passes the chosen time,
 * with the caller's opaque context object, to a Listener. When seconds are requested it builds the
 * seconds-capable MyTimePickerDialog; otherwise it builds the platform TimePickerDialog, using the
 * device's 12/24-hour setting. Hour, minute, second and the seconds flag are saved and restored
 * across recreation. The listener and context object are not, so after the framework recreates the
 * fragment the pick is silently dropped.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.ikovac.timepickerwithseconds.MyTimePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, MyTimePickerDialog.OnTimeSetListener {

    /************************************* Static Nested class ***************************************/

    public interface Listener {
        public void onTimePicked(Object userContext, int hour, int min, int second);
    }

    /****************************************** State variables **************************************/

    private Listener                  mListener;
    /**
     * Passed back unchanged in onTimePicked so one listener can tell several pickers apart.
     */
    private Object                    mUserContext;
    private int                       mHour;
    private int                       mMinute;
    private int                       mSecond;
    private boolean                   mShowSeconds;

    /************************************** Constructor **********************************************/

    private static final String KEY_HOUR         = "hour";
    private static final String KEY_MINUTE       = "minute";
    private static final String KEY_SECOND       = "second";
    private static final String KEY_SHOW_SECONDS = "showSeconds";

    /**
     * Used by the framework when it recreates the fragment. The time is restored from the saved
     * state; the listener and user context cannot be restored.
     */
    public TimePickerFragment() {
    }

    public TimePickerFragment(final GregorianCalendar calendar, final Listener listener, final Object userContext, final boolean showSeconds ) {

        // HOUR_OF_DAY gives 0..23 regardless of the calendar's AM/PM state.
        mHour   = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        mSecond = calendar.get(Calendar.SECOND);
        mListener    = listener;
        mUserContext = userContext;
        mShowSeconds = showSeconds;
    }

    /****************************************** Dialog ***********************************************/

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved values win over constructor values; each getter falls back to the current field if
        // its key is missing.
        if (savedInstanceState != null) {
            mHour        = savedInstanceState.getInt(KEY_HOUR, mHour);
            mMinute      = savedInstanceState.getInt(KEY_MINUTE, mMinute);
            mSecond      = savedInstanceState.getInt(KEY_SECOND, mSecond);
            mShowSeconds = savedInstanceState.getBoolean(KEY_SHOW_SECONDS, mShowSeconds);
        }

        if (mShowSeconds) {
            return new com.ikovac.timepickerwithseconds.MyTimePickerDialog(getActivity(), this, mHour, mMinute, mSecond, DateFormat.is24HourFormat(getActivity()));
        } else {
            return new TimePickerDialog(getActivity(), this, mHour, mMinute, DateFormat.is24HourFormat(getActivity()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_HOUR, mHour);
        outState.putInt(KEY_MINUTE, mMinute);
        outState.putInt(KEY_SECOND, mSecond);
        outState.putBoolean(KEY_SHOW_SECONDS, mShowSeconds);
    }

    /************************************** Callbacks ************************************************/

    @Override
    public void onTimeSet(TimePicker view, int hour, int min) {
        if (mListener != null) {
            mListener.onTimePicked(mUserContext, hour, min, 0);
        }
    }

    @Override
    public void onTimeSet(com.ikovac.timepickerwithseconds.TimePicker view, int hour, int min, int sec) {
        if (mListener != null) {
            mListener.onTimePicked(mUserContext, hour, min, sec);
        }
    }

}
