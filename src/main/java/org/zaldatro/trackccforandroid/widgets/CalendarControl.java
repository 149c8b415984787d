/*
 * A one-row ListView that shows the selected date, with optional previous and next arrows, and
 * opens a date-picking activity when the date text is tapped. The date starts from App's date.
 * Arrow taps and picked dates go through _changeDate, which redraws the row, tells the
 * CalendarAdapter and writes the date back to App. A broadcast receiver is registered on the
 * hosting activity only while a pick is pending. It is unregistered once a "datepicked" intent
 * arrives or the view detaches. Tapping the date does nothing until setCalendarAdapter has been
 * called.
 */
package org.zaldatro.trackccforandroid.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.CalendarBaseActivity;
import org.zaldatro.trackccforandroid.objects.Attendance;

public class CalendarControl extends ListView {
	/**
	 * Current selection; clonedDate hands out copies so callers cannot change this instance
	 * through it.
	 */
	private GregorianCalendar mSelectedDate;
    private CalendarAdapter mCalendarAdapter;
	private boolean mArrows;
	/**
	 * Non-null only from a date tap until the pick reply or detach, so at most one registration
	 * exists at a time.
	 */
	private CalendarBroadcastReceiver broadcastReceiver;

	public CalendarControl(Context context) {
		super(context);
		init();
	}

	public CalendarControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarControl);
		for (int i = 0, n = a.getIndexCount(); i < n; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			// Index 0 is the first attribute of the CalendarControl styleable and is read as the
			// arrows flag, defaulting to false.
			case 0:
				mArrows = a.getBoolean(attr, false);
			}
		}
		a.recycle();
		init();
	}

	public CalendarControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarControl, defStyle, 0);
		// Reads the same index-0 flag directly, so a layout without it shows no arrows.
		mArrows = a.getBoolean(0, false);
		a.recycle();
		init();
	}

    public GregorianCalendar clonedDate() {
        return (GregorianCalendar)mSelectedDate.clone();
    }
    
    public void setSelectedDate(GregorianCalendar date) {
        // An equal date skips the redraw, and a new date is cloned so later edits to the caller's
        // calendar do not leak in. Unlike _changeDate, this neither notifies the adapter nor
        // updates App.
        if(!date.equals(mSelectedDate)) {
            mSelectedDate = (GregorianCalendar) date.clone();
            ((ListViewAdapter)getAdapter()).dataSetChanged();
        }
    }

    public void refresh() {
		// Takes App's date, which redraws only when it differs from the shown one.
		setSelectedDate(App.getInstance().getDate());
	}

    public CalendarAdapter getCalendarAdapter() {
        return mCalendarAdapter;
    }

    public void setCalendarAdapter(CalendarAdapter adapter) {
        mCalendarAdapter = adapter;
    }

	public void selectNextDay() {
		_changeDate(Calendars.toBeginningOfNextDay(mSelectedDate));
	}

	public boolean isToday() {
		// True only when the milliseconds equal Calendars.today() exactly; no rounding to the day
		// happens here.
		return mSelectedDate.getTimeInMillis()==Calendars.today();
	}

	public void selectPreviousDay() {
		_changeDate(Calendars.toBeginningOfPreviousDay(mSelectedDate));
	}

	/**
	 * Redraws the row so the arrows appear or disappear at once.
	 */
	public void setArrows(boolean arrows) {
		mArrows = arrows;
		((ListViewAdapter)getAdapter()).dataSetChanged();
	}

	private void init() {
		// init runs last in each constructor, after mArrows has been read from attributes.
		mSelectedDate = App.getInstance().getDate();

		setAdapter(new ListViewAdapter() {
			@Override
			public int getCount() {
				// Always a single row, which is the date line.
				return 1;
			}

			@Override
			public Object getItem(int position) {
				return Attendance.formatDate(mSelectedDate.getTimeInMillis());
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated on every call instead of reusing convertView, so the
				// arrow visibility below always starts from the layout's defaults.
				final View view = inflater.inflate(R.layout.row_date, parent, false);
				final TextView dateView = view.findViewById(R.id.rowview);
				dateView.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
				dateView.setText((String)getItem(position));
				dateView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without an adapter there is no activity to register with or to start the
						// picker from, so the tap is ignored.
						if (mCalendarAdapter==null) return;
						BaseActivity activity=mCalendarAdapter.getActivity(CalendarControl.this);
						// A second tap while a pick is pending reuses the existing receiver
						// instead of registering another one.
						if (broadcastReceiver==null) {
							broadcastReceiver=new CalendarBroadcastReceiver();
							// The filter's action is CalendarBaseActivity's class name, so only
							// broadcasts sent with that action reach the receiver.
							IntentFilter filter=new IntentFilter(CalendarBaseActivity.class.getName());
							//Android 13 and above require an export flag when registering receivers
							if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
								activity.registerReceiver(broadcastReceiver, filter);
							} else {
								activity.registerReceiver(broadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
							}
						}
						App.getInstance().setCurrentCalendarAdapter(mCalendarAdapter);
						HashMap<String,Object> dateOptions = new HashMap<String,Object>();
						// The picker gets the current selection in milliseconds under the key
						// "Time".
						dateOptions.put("Time", mSelectedDate.getTimeInMillis());
						activity.startActivity(CalendarBaseActivity.class, dateOptions, false);
					}
				});
				ImageView ltarrowView = view.findViewById(R.id.ltarrow);
				ltarrowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_changeDate(Calendars.toBeginningOfPreviousDay(mSelectedDate));
					}
				});
				// Arrows are only ever hidden here; when mArrows is true they keep the layout's
				// own visibility.
				if (!mArrows) ltarrowView.setVisibility(View.GONE);
				ImageView rtarrowView = view.findViewById(R.id.button_30arrow_noBG);
				rtarrowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_changeDate(Calendars.toBeginningOfNextDay(mSelectedDate));
					}
				});
				if (!mArrows) rtarrowView.setVisibility(View.GONE);
				return view;
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// The adapter is needed to find the activity that registered the receiver, and clearing
		// the field lets a later tap register again.
		if (broadcastReceiver!=null && mCalendarAdapter!=null) {
			mCalendarAdapter.getActivity(this).unregisterReceiver(broadcastReceiver);
			broadcastReceiver=null;
		}
		super.onDetachedFromWindow();
	}

	private void _changeDate(GregorianCalendar newdate) {
		// Adopts the given calendar without cloning, then redraws the row, notifies the adapter
		// with a copy, and stores the date in App, in that order.
		mSelectedDate = newdate;
		((ListViewAdapter)getAdapter()).dataSetChanged();
		// notify the adapter that the day changed (if present)
		if (mCalendarAdapter!=null) mCalendarAdapter.onDateChanged(this,clonedDate());
		App.getInstance().setDate(mSelectedDate);
	}

	public class CalendarBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventtype=intent.getStringExtra("eventtype");
			// A broadcast whose eventtype extra is missing or not exactly "datepicked" is ignored
			// and leaves the receiver registered.
			if(eventtype==null || eventtype.compareTo("datepicked")!=0) return;
			// A missing time extra falls back to Calendars.today().
			long time=intent.getLongExtra("time",Calendars.today());
			GregorianCalendar gc=Calendars.of(time);
			_changeDate(gc);
			// The receiver handles one pick per registration and unregisters itself after acting.
			if (broadcastReceiver!=null && mCalendarAdapter!=null) {
				mCalendarAdapter.getActivity(CalendarControl.this).unregisterReceiver(broadcastReceiver);
				broadcastReceiver=null;
			}
		}
	}

	/**
	 * Host-side hooks: the control asks for the activity it uses to register receivers and start
	 * the picker, and reports date changes made by arrows or picks.
	 */
	public interface CalendarAdapter {
		boolean hasDataOnDate(GregorianCalendar date);
		BaseActivity getActivity(CalendarControl control);
		void onDateChanged(CalendarControl control,GregorianCalendar date);
	};

}
