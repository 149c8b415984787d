package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.widgets.IntervalFrequencyPicker;

/**
 * Sets a custom repeat ("every N days/weeks/months/years") on the event that RepeatActivity
 * edits, in place. Nothing is saved here; back returns to RepeatActivity, which shows the result.
 */
public class CustomRepeatActivity extends EventBaseActivity {
    private TextView mRepeatText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_custom_repeat);
        getEvents();

        mNavBar.hideRightButton(true);
        mNavBar.setTitle("Custom");

        mRepeatText = findViewById(R.id.text);
        mRepeatText.setText(mEvent.getRepeatText());
        mRepeatText.setOnClickListener(view -> _showPicker());
    }

    private void _showPicker() {
        Intent intent = new Intent();
        intent.putExtra("Interval", mEvent.getInterval());
        intent.putExtra("Frequency", mEvent.getFrequency().toInteger());
        IntervalFrequencyPicker picker = IntervalFrequencyPicker.newInstance(intent);
        picker.setListener((interval, frequency) -> {
            // The interval goes first, because Never resets it.
            mEvent.setInterval(interval);
            mEvent.setFrequency(frequency);
            mEvent.setRepeatDirty(true);
            mRepeatText.setText(mEvent.getRepeatText());
        });
        picker.show(getFragmentManager(), "interval_frequency_picker");
    }
}
