/*
 * Shows the attendance value being reported for the current user's class and lets the user add
 * notes. The value comes from an "AttendanceValue" intent extra that defaults to Present. Done
 * records the value with the trimmed notes and no answers through the base class, then posts it;
 * Cancel closes without saving.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.SchoolClass;

public class SelfAttendanceActivity extends SelfAttendanceBaseActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (shouldCreate())
        {
            setContentView(R.layout.activity_self_attendance);
            SchoolClass schoolClass = mApp.getCurrentUser().getSchoolClass();
            Attendance.AttendanceValue attendanceValue = Attendance.AttendanceValue.fromInteger(
                    getIntent().getIntExtra("AttendanceValue",
                            Attendance.AttendanceValue.Present.toInteger()));
            mNavBar.createLeftCancelButton();
            mNavBar.createRightDoneButton();
            mNavBar.setTitle(schoolClass.getName());
            TextView output = findViewById(R.id.rowview);
            // The label follows check-in or check-out mode through isCheckout().
            output.setText(attendanceValue.toString(schoolClass, isCheckout(), false, false));
            setRightButtonOnClickListener(view ->
            {
                // Notes are trimmed, so an entry of only spaces is stored as an empty string; null
                // answers leave any stored answers unchanged.
                setAttendance(attendanceValue, ((EditText)findViewById(R.id.notes))
                        .getText().toString().trim(), null);
                // No QR code is scanned on this screen.
                postAttendance(false);
                return false;
            });
            setLeftButtonOnClickListener(view ->
            {
                stopActivity();
                return false;
            });
        }
    }
}
