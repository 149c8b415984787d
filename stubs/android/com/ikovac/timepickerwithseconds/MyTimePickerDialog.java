// Stand-in for timepickerwithseconds' MyTimePickerDialog (library not served): a dialog with hour, minute and second
// pickers whose OK button reports the chosen time to the listener.
package com.ikovac.timepickerwithseconds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyTimePickerDialog extends AlertDialog {
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    public MyTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int seconds, boolean is24HourView) {
        super(context);
        TimePicker picker = new TimePicker(context, hourOfDay, minute, seconds, is24HourView);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (dialog, which) -> {
            picker.clearFocus();
            if (listener != null)
                listener.onTimeSet(picker, picker.mHour.getValue(), picker.mMinute.getValue(), picker.mSecond.getValue());
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
