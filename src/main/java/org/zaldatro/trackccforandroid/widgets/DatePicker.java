/*
 * Shows a date picker in a dialog and reports the chosen date to a DatePickerListener, set up from
 * intent extras. onCreateView reads the title, first and last years and initial date from the
 * intent, then wires the nav bar. The right button sends the picked day as local-midnight
 * milliseconds with RESULT_OK, the left button sends a cancel result, and both then dismiss. Each
 * date change is also reported as it happens, but only while a listener is set.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.zaldatro.trackccforandroid.BaseDialog;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class DatePicker extends BaseDialog {
	private DatePickerListener listener;
	private Object userContext;
	private android.widget.DatePicker datePicker;

	/**
	 * The request code is passed back in onDatePicked, so a caller with several pickers can tell
	 * the results apart.
	 */
	public static DatePicker newInstance(Intent intent, int requestCode) {
		DatePicker dialog = new DatePicker();
		dialog.setIntent(intent);
		dialog.setRequestCode(requestCode);
		return dialog;
	}

	public Object getUserContext() {
		return userContext;
	}

	public void setUserContext(Object userContext) {
		this.userContext = userContext;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Set the view
		View view = setContentView(inflater, container, R.layout.dialog_date_picker);

		// Wire up the nav bar
		navBar.setRightButtonOnClickListener(v -> {
			if (listener != null) {
				Intent resultIntent = new Intent(Intent.ACTION_PICK);
				// Months are zero-based in both the widget and GregorianCalendar, so the value
				// passes through unchanged; the time is 00:00 in the default time zone.
				resultIntent.putExtra("Date", new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0).getTimeInMillis());
				listener.onDatePicked(DatePicker.this, requestCode, Activity.RESULT_OK, resultIntent);
			}
			dismiss();
		});
		navBar.setLeftButtonOnClickListener(v -> {
			if (listener != null) {
				Intent resultIntent = new Intent(Intent.ACTION_PICK);
				resultIntent.putExtra("Cancelled", true);
				listener.onDatePicked(DatePicker.this, requestCode, Activity.RESULT_CANCELED, resultIntent);
			}
			dismiss();
		});

		// Wire up the controls
		datePicker = view.findViewById(R.id.picker);
		GregorianCalendar initialDate = null;
		if (intent != null) {
			String title = intent.getStringExtra("Title");
			if (title != null)
				navBar.setTitle(title);
			// A missing or non-positive year leaves that bound unset; when given, the range runs
			// from January 1 of the first year to December 31 of the last.
			int firstYear = intent.getIntExtra("FirstYear", 0);
			if (firstYear > 0) {
				GregorianCalendar minimumDate = new GregorianCalendar(firstYear, Calendar.JANUARY, 1, 0, 0);
				datePicker.setMinDate(minimumDate.getTimeInMillis());
			}
			int lastYear = intent.getIntExtra("LastYear", 0);
			if (lastYear > 0) {
				GregorianCalendar maximumDate = new GregorianCalendar(lastYear, Calendar.DECEMBER, 31, 0, 0);
				datePicker.setMaxDate(maximumDate.getTimeInMillis());
			}
			initialDate = new GregorianCalendar();
			// Calendars.distantPast() is the default that means no initial date, in which case the
			// calendar keeps the current date.
			long time = intent.getLongExtra("InitialDate", Calendars.distantPast());
			if (!Calendars.isDistantPast(time))
				initialDate.setTimeInMillis(time);
		}
		else {
			Utils.wtf();
			initialDate = new GregorianCalendar();
		}

		// The change listener is attached together with the initial date, so only later user
		// changes are reported.
		datePicker.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH),
			new android.widget.DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(android.widget.DatePicker datePicker, int year, int month, int day) {
					if (listener != null) {
						GregorianCalendar date = new GregorianCalendar(year, month, day, 0, 0);
						listener.onDateChanged(DatePicker.this, date);
					}
				}
			});

		return view;
	}

	public DatePickerListener getListener() {
		return listener;
	}

	public void setListener(DatePickerListener listener) {
		this.listener = listener;
	}

	public interface DatePickerListener {
		void onDateChanged(DatePicker datePicker, GregorianCalendar date);
		void onDatePicked(DatePicker datePicker, int requestCode, int resultCode, Intent data);
	}
}
