/*
 * Lets the user pick a day on a month calendar and reports it to the rest of the app by broadcast.
 * onCreate opens the calendar at the time passed in the "Time" extra, or today if there is none.
 * It registers the activity as the calendar's own decorator, so days for which the app's current
 * calendar adapter has data get a dot. Picking a day rebuilds mCalendar at midnight, broadcasts it
 * through _sendDate and closes the activity.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.GregorianCalendar;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;

public class CalendarBaseActivity extends BaseActivity implements DayViewDecorator {

    private DotSpan mDotSpan;
    private CalendarControl.CalendarAdapter mCalendarAdapter;
    private GregorianCalendar mCalendar;
    private boolean mModified;

    /**
     * Only days backed by a GregorianCalendar are checked against the adapter; with no adapter, no
     * day is marked.
     */
    public boolean shouldDecorate(CalendarDay day) {
        if (mCalendarAdapter != null && day.getCalendar() instanceof GregorianCalendar)
            return mCalendarAdapter.hasDataOnDate((GregorianCalendar)day.getCalendar());
        return false;
    }

    public void decorate(DayViewFacade view) {
        // The dot, 3 dp converted to pixels, is built once and reused for every decorated day; the
        // status text is set on that first pass only.
        if (mDotSpan == null) {
            mDotSpan = new DotSpan(Utils.dp2px(this, 3));
            setStatusText(getString(R.string.data_recorded));
        }
        view.addSpan(mDotSpan);
    }

    private void _sendDate() {
        // The action string is this class's fully qualified name, so receivers must filter on it;
        // "time" carries the picked day in epoch milliseconds.
        Intent intent = new Intent(CalendarBaseActivity.class.getName());
        intent.putExtra("eventtype", "datepicked");
        intent.putExtra("time", mCalendar.getTimeInMillis());
        mApp.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!shouldCreate()) return;

        setContentView(R.layout.activity_calendar_base);

        mCalendarAdapter = mApp.getCurrentCalendarAdapter();
        mCalendar = Calendars.of(getIntent().getLongExtra("Time", Calendars.today()));
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.select_date_title));
        setLeftButtonOnClickListener(v -> {
            if (mModified) _sendDate();
            stopActivity();
            return false;
        });

        MaterialCalendarView calendarView = findViewById(R.id.calendarView);
        calendarView.setCurrentDate(mCalendar.getTime());
        calendarView.setSelectedDate(mCalendar.getTime());
        calendarView.addDecorator(this);
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            // Hours and minutes are set to zero, so the broadcast time is the start of the picked
            // day.
            mCalendar = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDay(), 0, 0);
            mModified = true;
            _sendDate();
            stopActivity();
        });

        addToolbarHelp();
    }
}
