// Stand-in for timepickerwithseconds' TimePicker (library not served): hour, minute and second NumberPickers in a row.
package com.ikovac.timepickerwithseconds;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends LinearLayout {
    final NumberPicker mHour, mMinute, mSecond;

    TimePicker(Context context, int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context);
        setGravity(Gravity.CENTER);
        mHour = _addPicker(23, hourOfDay);
        mMinute = _addPicker(59, minute);
        mSecond = _addPicker(59, second);
        if (!is24HourView) {
            String[] hours = new String[24];
            for (int i = 0; i < 24; i++)
                hours[i] = (i % 12 == 0 ? 12 : i % 12) + (i < 12 ? " AM" : " PM");
            mHour.setDisplayedValues(hours);
        }
    }

    private NumberPicker _addPicker(int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(v -> String.format("%02d", v));
        picker.setValue(value);
        addView(picker);
        return picker;
    }
}
