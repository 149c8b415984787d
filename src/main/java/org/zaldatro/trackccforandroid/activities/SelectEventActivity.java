/*
 * Lists the events of the single date mDate for selection, using the list built by
 * EventViewBaseActivity and hiding its search, scroll view and calendar-type controls. Users
 * allowed to create events also get an add button.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** Lists the events of a single date to select one.
 */

public class SelectEventActivity extends EventViewBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The add button needs a non-student or a student private calendar, no teacher-as-student
        // view, and an account that is not read-only.
        if ((!mApp.isStudent()  || mApp.isStudentPrivateCalendar()) && !mApp.isTeacherAsStudent() && !mAccount.isReadOnly()) {
            mToolBar.addButton(ToolbarButton.Name.AddEvent, view -> {
                startEventActivity(-1);
            });
        }
    }

    protected void onStart() {
        super.onStart();
        mNavBar.setTitle(getString(R.string.select_event_title));
        setStatusText(getString(R.string.select_an_event));
        getEvents();
        // Start and end are both mDate, so the range is one day; it is rebuilt each time the
        // screen starts.
        mEventsByDate = Event.getEventsByDate(mDate, mDate, mAllEvents, mApp.isStudentPrivateCalendar(),
                mApp.isTeacherAsStudent(), mApp.isRegistrationsView(), mStudent);
        initListItems(mDate, mDate, mAllEvents);
        mSearchView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.calendar_type)).setVisibility(View.GONE);
    }
}
