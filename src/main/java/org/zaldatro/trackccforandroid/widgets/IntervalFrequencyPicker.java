/*
 * Shows a dialog with two number pickers, one for a repeat interval from 1 to 999 and one for an
 * Event.Frequency, starting from the intent's Interval and Frequency extras. Each change updates
 * the fields, refreshes both pickers and at once reports the new pair to the listener. The
 * starting pair is saved separately. The left button reports that saved pair before dismissing,
 * while the right button only dismisses, so the last reported pair stands.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.zaldatro.trackccforandroid.BaseDialog;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.Event.Frequency;

public class IntervalFrequencyPicker extends BaseDialog {
	private Listener mListener;
	private int mInterval;
	private Frequency mFrequency;
	/**
	 * Set from the intent when the view is created and never changed afterwards, so the left
	 * button can report the starting values.
	 */
	private int mIntervalSav;
	private Frequency mFrequencySav;
	private NumberPicker mIntervalPicker;
	private NumberPicker mFrequencyPicker;
	private String[] mSingularFrequencies;
	private String[] mPluralFrequencies;

	public static IntervalFrequencyPicker newInstance(Intent intent) {
		IntervalFrequencyPicker dialog = new IntervalFrequencyPicker();
		dialog.setIntent(intent);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Set the view
		View view = setContentView(inflater, container, R.layout.dialog_interval_frequency_picker);

		// Wire up the nav bar
		navBar.setRightButtonOnClickListener(v -> {
			dismiss();
		});
		navBar.setLeftButtonOnClickListener(v -> {
			if (mListener != null)
				mListener.onValuesPicked(mIntervalSav, mFrequencySav);
			dismiss();
		});

		// Get the initial values
		mInterval = mIntervalSav = intent.getIntExtra("Interval", 1);
		// Defaults are interval 1 and frequency integer 0.
		mFrequency = mFrequencySav = Frequency.fromInteger(intent.getIntExtra("Frequency", 0));
		mSingularFrequencies = new String[Frequency.values().length];
		// Each Frequency's toInteger value serves as an array index and as the picker value, so it
		// must lie in 0 to values().length - 1.
		for (Frequency d : Frequency.values())
			mSingularFrequencies[d.toInteger()] = Event.getFrequencyTitle(d, true);
		mPluralFrequencies = new String[Frequency.values().length];
		for (Frequency d : Frequency.values())
			mPluralFrequencies[d.toInteger()] = Event.getFrequencyTitle(d, false);

		// Hook up the interval control
		mIntervalPicker = (NumberPicker) view.findViewById(R.id.picker1);
		mIntervalPicker.setMinValue(1);
		mIntervalPicker.setMaxValue(999);
		mIntervalPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
			mInterval = newValue;
			_refreshPickers();
			if (mListener != null)
				mListener.onValuesPicked(mInterval, mFrequency);
		});

		// Hook up the frequency control
		mFrequencyPicker = (NumberPicker) view.findViewById(R.id.picker2);
		mFrequencyPicker.setMinValue(0);
		mFrequencyPicker.setMaxValue(Frequency.values().length - 1);
		mFrequencyPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
			mFrequency = Frequency.fromInteger(newValue);
			_refreshPickers();
			if (mListener != null)
				mListener.onValuesPicked(mInterval, mFrequency);
		});

		// Set the initial values
		_refreshPickers();

		return view;
	}

	/**
	 * Called after every change and once at setup, so visibility, labels and selections always
	 * match the current pair.
	 */
	private void _refreshPickers() {
		// Only show interval for non-'Never' frequencies
		mIntervalPicker.setVisibility(mFrequency == Frequency.Never ? View.GONE : View.VISIBLE);
		mIntervalPicker.setValue(mInterval);

		// Select the appropriate singular/plural
		mFrequencyPicker.setDisplayedValues(mInterval == 1 ? mSingularFrequencies : mPluralFrequencies);
		mFrequencyPicker.setValue(mFrequency.toInteger());
	}

	public Listener getListener() {
		return mListener;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public interface Listener {
		void onValuesPicked(int interval, Frequency frequency);
	}
}
