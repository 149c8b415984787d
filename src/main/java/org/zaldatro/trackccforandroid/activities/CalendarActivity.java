/*
 * Shows the events of a teacher, class or student either as a month calendar with dots on event
 * days or as a searchable scrolling list, depending on the app-wide event-view flag. _loadEvents
 * picks the source by mScope and sets the title. _getEvents then groups mAllEvents into
 * mEventsByDate, and _updateView redraws the calendar or list and the toolbar. Users other than
 * students can switch to an all-school calendar, which is fetched by a web request kept as a
 * tagged fragment. Its result goes into mOtherClasses and the load, group and redraw steps run
 * again. The all-school flag and its cached data are cleared both on create and on destroy.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetAllSchoolEventsRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetTeacherStudentEventsRequest;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class CalendarActivity extends EventViewBaseActivity implements DayViewDecorator, WebRequest.WebRequestListener
{
  // Calendar stuff
  private MaterialCalendarView mCalendarView;
  /**
   * Holds either the tapped day's events or the search-filtered list, whichever method wrote it
   * last.
   */
  private ArrayList<Event> mEvents;
  /**
   * Created on the first decorate call and reused for every decorated day.
   */
  private DotSpan mDotSpan;

  // Calendar Type stuff
  private Button mSchoolCalendarButton;
  private Button mMyCalendarButton;

  // Search stuff
  private String mSearchText = "";

  /**
   * Non-null while a request is outstanding, and the null checks stop a second one from starting.
   * Both fields are reloaded from the fragment manager in onCreate, so a pending request survives
   * recreation.
   */
  private GetAllSchoolEventsRequest       mGetAllSchoolEventsRequest       = null;
  private GetTeacherStudentEventsRequest  mGetTeacherStudentEventsRequest  = null;

  private boolean _hasEvent(GregorianCalendar date)
  {
    ArrayList<Event> events = mEventsByDate.get(Utils.dateIntFromDate(date));
    // A day with no entry or an empty list gets no dot.
    return ((null != events) && (!events.isEmpty()));
  }

  @Override
  public boolean shouldDecorate(CalendarDay day)
  {
    return _hasEvent((GregorianCalendar)day.getCalendar());
  }

  @Override
  public void decorate(DayViewFacade view)
  {
    if (null == mDotSpan)
    {
      // The first decoration also sets the status hint to match the current view mode.
      mDotSpan = new DotSpan(Utils.dp2px(this, 3));
      setStatusText(getString(mApp.isEventView() ? R.string.select_event : R.string.has_event));
    }
    view.addSpan(mDotSpan);
  }

  private void _loadEvents()
  {
    switch (mScope)
    {
      case All:
        mNavBar.setTitle(getString(mApp.isAdmin() ? R.string.school_calendar_title : R.string.combined_calendar_title));
        mTeacher.loadEvents(mApp.isStudentPrivateCalendar(), mApp.isAllSchoolCalendar());
        break;
      case SchoolClass:
        mNavBar.setTitle(mClass.getName());
        mClass.loadEvents();
        break;
      case Student:
        if (mApp.isStudentOrParent())
        {
          // For students and parents, a qualified name that begins with the student name plus " -
          // " loses that prefix: name "X" and qualified name "X - Y" give the title "Y".
          String hack = mStudent.getName() + " - ";
          if (mStudent.getQualifiedName().startsWith(hack))
          {
            String subStr = mStudent.getQualifiedName().substring(hack.length());
            mNavBar.setTitle(subStr);
          }
          else
          {
            mNavBar.setTitle(mStudent.getQualifiedName());
          }
        }
        else
        {
          mNavBar.setTitle(mStudent.getName());
        }
        mStudent.loadEvents();
        break;
    }
  }

  private String[] _getAllSchoolEventsParams() // school teachers all school classes
  {
    ArrayList<String> params = new ArrayList<>();
    // The role is chosen in order: admin-as-teacher, then other teacher, then TEACHER by default.
    String role =  "Role=";
    if      (mApp.isAdminAsTeacher()) role += "ADMINASTEACHER";
    else if (mApp.isOtherTeacher())   role += "SCHOOL";
    else                              role += "TEACHER";
    params.add(role);
    params.add("TeacherId=" + mApp.getSchoolTeacherWebId());
    // StudentId is sent only in teacher-as-student mode, and only when a student is set.
    if (mApp.isTeacherAsStudent())
    {
      if (null != mStudent)
        params.add("StudentId=" + mStudent.getWebId());
      else
        Utils.wtf();
    }
    params.add("LastUpMs=" + 0);
    // The current term name is mapped to its uuid, which is URL-encoded before it is added.
    String uuid = mUser.uuidFromTermName(mTeacher.getCurrentTermName());
    if (null != uuid)
      params.add("Term=" + WebUtils.URLEncode(uuid));
    else
      Utils.wtf();
    String[] ret = new String[params.size()];
    params.toArray(ret);
    return ret;
  }

  private void _getAllSchoolEvents()
  {
    if (null == mGetAllSchoolEventsRequest)
    {
      mGetAllSchoolEventsRequest = new GetAllSchoolEventsRequest();
      addFragment(mGetAllSchoolEventsRequest, "GetAllSchoolEventsRequest");
      String[] params = _getAllSchoolEventsParams();
      mGetAllSchoolEventsRequest.run(params);
    }
  }

  private void _getTeacherStudentEvents()
  {
    if (null == mGetTeacherStudentEventsRequest)
    {
      mGetTeacherStudentEventsRequest = new GetTeacherStudentEventsRequest();
      addFragment(mGetTeacherStudentEventsRequest, "GetTeacherStudentEventsRequest");
      // The teacher-student request reuses the same parameter builder as the all-school request.
      String[] params = _getAllSchoolEventsParams();
      mGetTeacherStudentEventsRequest.run(params);
    }
  }

  private void _switchCalendarType(boolean studentPrivate)
  {
    // Students only flip their private-calendar flag and regroup events from local data.
    if (mApp.isStudent())
    {
      mApp.setStudentPrivateCalendar(studentPrivate);
      _loadEvents();
      _getEvents();
      checkUserDataUpdates();
    }
    else
    {
      mApp.setAllSchoolCalendar(!studentPrivate);
      if (mApp.isAllSchoolCalendar())
      {
        // The fetch starts only if none is pending, and its result arrives in webRequestCompleted,
        // which reloads the view.
        if (null == mGetAllSchoolEventsRequest)
        {
          _getAllSchoolEvents();
          showProgress();
        }
      }
      else
      {
        // Switching back to the own calendar drops the other-school data before reloading.
        getDb().clearOtherSchoolCalendarData();
        _loadEvents();
        _getEvents();
        checkUserDataUpdates();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (!shouldCreate())
      return;

    // Each opening starts on the user's own calendar, with any leftover all-school data cleared.
    if (mApp.isAllSchoolCalendar())
    {
      mApp.setAllSchoolCalendar(false);
      getDb().clearOtherSchoolCalendarData();
    }

    if (!mApp.isStudent())
      mApp.setStudentPrivateCalendar(false);
    boolean show = mApp.isStudent();
    if (mApp.isTeacher())
      show = (show || (mTeacher.getSettings().isAllSchoolCalendar() && (Events.Scope.All == mScope) && !mApp.isTeacherAsStudent()));

    LinearLayout calendarType = findViewById(R.id.calendar_type);
    calendarType.setVisibility(show ? View.VISIBLE : View.GONE);

    mSchoolCalendarButton = findViewById(R.id.school_calendar);
    mSchoolCalendarButton.setOnClickListener(view -> _switchCalendarType(false));

    mMyCalendarButton = findViewById(R.id.my_calendar);
    mMyCalendarButton.setOnClickListener(view -> _switchCalendarType(true));

    mSearchView.setQueryHint(getString(R.string.search_events));
    mSearchView.setIconified(false);
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextSubmit(String s)
      {
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s)
      {
        // Comparing with the stored text skips unchanged queries, and any change switches to list
        // mode.
        if (!TextUtils.equals(s, mSearchText))
        {
          mApp.setEventView(true); // searching in calendar mode goes to event mode
          mSearchText = s;
          _updateView();
        }
        return true;
      }
    });

    mScrollView = findViewById(R.id.scrollView);

    mCalendarView = findViewById(R.id.calendarView);
    // The calendar is limited to the same minimum and maximum dates used when grouping events.
    mCalendarView.state().edit()
      .setMinimumDate(Event.getMinDate())
      .setMaximumDate(Event.getMaxDate())
      .commit();
    mCalendarView.addDecorator(this);
    mCalendarView.setOnDateChangedListener((view, day, selected) ->
    {
      mDate = new GregorianCalendar(day.getYear(), day.getMonth(), day.getDay());
      _showEvents();
    });

    _loadEvents();

    mGetAllSchoolEventsRequest = (GetAllSchoolEventsRequest)getFragmentManager().findFragmentByTag("GetAllSchoolEventsRequest");
    mGetTeacherStudentEventsRequest = (GetTeacherStudentEventsRequest)getFragmentManager().findFragmentByTag("GetTeacherStudentEventsRequest");
  }

  private void _getEvents()
  {
    getEvents();
    // Groups events by date int, taking private-calendar, teacher-as-student and registrations
    // modes and the student into account.
    mEventsByDate = Event.getEventsByDate(Event.getMinDate(), Event.getMaxDate(), mAllEvents, mApp.isStudentPrivateCalendar(), mApp.isTeacherAsStudent(), mApp.isRegistrationsView(),  mStudent);
    _updateView();
    // Focus is cleared so the search view does not keep focus after a reload.
    View focusedView = getCurrentFocus();
    if (null != focusedView)
      focusedView.clearFocus();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // In teacher-as-student mode, each start fetches events unless a request is already pending.
    if (mApp.isTeacherAsStudent() && (null == mGetTeacherStudentEventsRequest))
    {
      mApp.setAllSchoolCalendar(true); // teacher as student always goes to other school calendar view
      getDb().clearOtherSchoolCalendarData();
      _getTeacherStudentEvents();
      showProgress();
    }

    _getEvents();
  }

  private int _getTodayPosition()
  {
    // Returns the index of the first item dated today or later, or the last index if every item is
    // earlier. With item dates 10, 12 and 15 and today 13, it returns 2.
    int ret = 0;
    for (ListItem listItem : mListItems)
    {
      if (listItem.dateInt >= mTodayDateInt)
        return ret;
      ++ret;
    }
    return mListItems.size() - 1;
  }

  private void _setCalendarButton(Button button, boolean selected)
  {
    button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(selected ? R.color.colorAccent : R.color.whiter_gray)));
    button.setTextColor(getResources().getColor(selected ? R.color.white : R.color.black));
    button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
  }

  private void _updateView()
  {
    if (mApp.isStudent())
    {
      _setCalendarButton(mSchoolCalendarButton, !mApp.isStudentPrivateCalendar());
      _setCalendarButton(mMyCalendarButton, mApp.isStudentPrivateCalendar());
    }
    else if(mApp.isTeacher() && mTeacher.getSettings().isAllSchoolCalendar())
    {
      _setCalendarButton(mSchoolCalendarButton, mApp.isAllSchoolCalendar());
      _setCalendarButton(mMyCalendarButton, !mApp.isAllSchoolCalendar());
    }

    // List mode hides the calendar scroll view, and calendar mode hides the list.
    mScrollView.setVisibility(mApp.isEventView() ? View.GONE : View.VISIBLE);
    mEventView.setVisibility(mApp.isEventView() ? View.VISIBLE : View.GONE);
    if (mApp.isEventView())
    {
      _searchEvents();
      mEventView.getAdapter().notifyDataSetChanged();
      LinearLayoutManager layoutManager = (LinearLayoutManager)mEventView.getLayoutManager();
      // The list scrolls so that today's position is at the top.
      layoutManager.scrollToPositionWithOffset(_getTodayPosition(), 0);
    }
    else
    {
      mCalendarView.setCurrentDate(mDate.getTime());
      mCalendarView.setSelectedDate(mDate.getTime());
      // The decorators are invalidated so the dots follow the newly grouped mEventsByDate.
      mCalendarView.invalidateDecorators();
    }
    _updateToolbar();
  }

  private void _updateToolbar()
  {
    mToolBar.deleteAllButtons();

    mToolBar.addButton(mApp.isEventView() ? ToolbarButton.Name.CalendarView : ToolbarButton.Name.EventView, view ->
    {
      mApp.setEventView(!mApp.isEventView());
      // Switching modes resets mDate to today, and leaving list mode with a search active also
      // clears the query.
      mDate = Calendars.toBeginningOfToday();
      if (!mApp.isEventView() && !TextUtils.isEmpty(mSearchText))
      {
        mSearchText = "";
        mSearchView.setQuery("", false);
        mApp.setEventView(false);
      }
      mSearchView.clearFocus();
      _updateView();
    });

    // add event button if:
    //   - teacher, parent or student and showing student private calendar
    if (    ((!mApp.isStudent())  ||    mApp.isStudentPrivateCalendar()) &&
        !mApp.isTeacherAsStudent() &&
        !mApp.isAllSchoolCalendar())
    {
      mToolBar.addButton(ToolbarButton.Name.AddEvent, view ->
      {
        if (mApp.isEventView())
          mDate = Calendars.toBeginningOfToday();
        _addEvent();
      });
    }

    // The registrations toggle shows only for teachers whose settings enable event registrations.
    if (mApp.isTeacher() && (null != mTeacher) && (null != mTeacher.getSettings()) && mTeacher.getSettings().isEventRegistrations())
      mToolBar.addButton(mApp.isRegistrationsView() ? ToolbarButton.Name.SchoolEvents : ToolbarButton.Name.Registrations, view ->
      {
        mApp.setRegistrationsView(!mApp.isRegistrationsView());
        _loadEvents();
        _getEvents();
      });

    mToolBar.addButton(ToolbarButton.Name.Search, view ->
    {
      // The search button toggles the search view and always resets the query before redrawing.
      mSearchView.setVisibility(mSearchView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
      mSearchText = "";
      mSearchView.setQuery("", false);
      _updateView();
      mSearchView.requestFocus();
    });

    setStatusText(getString(mApp.isEventView() ? R.string.select_event : R.string.has_event));
  }

  private void _showEvents()
  {
    // A day with no events starts adding one, a single event opens directly, and several events
    // open SelectEventActivity.
    mEvents = mEventsByDate.get(Utils.dateIntFromDate(mDate));
    if ((null == mEvents) || mEvents.isEmpty())
    {
      _addEvent();
    }
    else if (mEvents.size() == 1)
    {
      Event event = mEvents.get(0);
      int eventIndex = mAllEvents.indexOf(event);
      // startEventActivity takes a position in mAllEvents, so the day's event must be found there.
      Utils.assertTrue(eventIndex >= 0);
      startEventActivity(eventIndex);
    }
    else
    {
      // The chosen date is passed through the app object, while the scope and student id go in the
      // bundle.
      mApp.setDate(mDate);
      HashMap<String, Object> bundle = new HashMap<>();
      bundle.put("Scope", mScope.toInteger());
      if (null != mStudent)
        bundle.put("StudentId", mStudent.getLocalId());
      startActivity(SelectEventActivity.class, 0L, bundle, false);
    }
  }

  private void _addEvent()
  {
    // Read-only accounts and teacher-as-student mode cannot add events; index -1 asks for a new
    // event.
    if (!mAccount.isReadOnly() && !mApp.isTeacherAsStudent())
      startEventActivity(-1);
  }

  private void _searchEvents()
  {
    if (TextUtils.isEmpty(mSearchText))
    {
      mEvents = mAllEvents;
    }
    else
    {
      mEvents = new ArrayList<>();
      String text = mSearchText.toLowerCase();
      for (Event event : mAllEvents)
      {
        String title = Utils.emptyIfNull(event.getTitle());
        String notes = Utils.emptyIfNull(event.getNotes());
        // The match is case-insensitive against title and notes joined together, so title "ab"
        // with notes "cd" matches the search "bc".
        if ((title + notes).toLowerCase().contains(text))
        {
          mEvents.add(event);
        }
      }
    }
    initListItems(Event.getMinDate(), Event.getMaxDate(), mEvents);
  }

  @Override
  public void onDataDownload(Intent data)
  {
    _loadEvents();
    _getEvents();
  }

  @Override
  public void webRequestCompleted(WebRequest webRequest, Object response)
  {
    if (webRequest == mGetAllSchoolEventsRequest)
    {
      // The response is processed into mOtherClasses, and the field is cleared so a later switch
      // can fetch again.
      mOtherClasses = ((GetAllSchoolEventsRequest.Response)response).process();
      mGetAllSchoolEventsRequest = null;
    }
    if (webRequest == mGetTeacherStudentEventsRequest)
    {
      mOtherClasses = ((GetTeacherStudentEventsRequest.Response)response).process();
      mGetTeacherStudentEventsRequest = null;
    }

    hideProgress();
    _loadEvents();
    _getEvents();
  }

  @Override
  public void webRequestFailed(WebRequest webRequest, String error)
  {
    // On failure the matching field is cleared so a later attempt can start a new request.
    if (webRequest == mGetAllSchoolEventsRequest)
      mGetAllSchoolEventsRequest = null;

    if (webRequest == mGetTeacherStudentEventsRequest)
      mGetTeacherStudentEventsRequest = null;

    hideProgress();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // safety valve in case the other calendar stuff isn't cleared
    if ((null != mApp) && (null != getDb()))
    {
      // The all-school flag and its data are cleared again on destroy, in case a switch left them
      // set.
      mApp.setAllSchoolCalendar(false);
      getDb().clearOtherSchoolCalendarData();
    }
    else
    {
      Utils.debugWtf();
    }
  }
}
