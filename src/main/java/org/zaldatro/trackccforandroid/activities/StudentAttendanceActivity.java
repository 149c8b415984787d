/*
 * Shows and edits the attendance of one student, or of a multi-selected group, for the app's
 * current date inside a pager that holds one AttendancePageFragment per student. The activity owns
 * the toolbar, whose buttons depend on the current student's record and on the app-wide check-in,
 * check-out and time-in-class modes. The fragment draws a selectable list of attendance values, a
 * notes field and a log, and writes through Student and SchoolClass. Tapping a value saves it at
 * once, but notes are saved and teacher data uploaded only in postData. The activity calls
 * postData before a page slides out, on stop, and before a mode or date switch, then reloads and
 * rebuilds the toolbar.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.TimePickerFragment;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Pager screen for attendance, where mPosition indexes the class's student list and so marks the
 * student whose record drives the per-student toolbar buttons.
 */
public class StudentAttendanceActivity extends PagerActivity {

  /**
   * Request codes that let onActivityResult tell the legend editor's result from the statistics
   * screen's result.
   */
  private static final int ATTENDANCE_CUSTOMIZE_REQUEST  = 1;
  private static final int ATTENDANCE_STATISTICS_REQUEST = 2;

  @Override
  public String getGroupTitle() {
    return getString(R.string.group_attendance_title);
  }

  /**
   * Flushes pending edits of every page the adapter has created, not only the visible one, so
   * edits on neighbouring pages are kept across a mode or date switch. Null slots are pages not
   * created yet.
   */
  private void _postData() {
    PageFragment[] fragments = mPagerAdapter.getFragments();
    for (PageFragment fragment : fragments) {
      if (fragment != null) {
        ((AttendancePageFragment)fragment).postData();
      }
    }
  }

  /**
   * Reloads through the current page only, since reloadData itself refreshes every attached
   * fragment. Does nothing while the adapter doesn't exist yet.
   */
  private void _reloadData() {
    if (mPagerAdapter != null) {
      final AttendancePageFragment fragment =
          (AttendancePageFragment)mPagerAdapter.getCurrentPage();
      if (fragment != null) {
        fragment.reloadData(mApp.getDate());
      }
    }
  }

  /**
   * Searches the notes with the location regex, splits the matched text on any character other
   * than a digit, dot or minus, and takes the first two non-empty numbers as latitude and
   * longitude. For a match of "12.5,-3.25" the pieces are "12.5" and "-3.25", so lat is 12.5 and
   * lng is -3.25. A third number or an unparsable piece goes to Utils.wtf and is otherwise
   * ignored.
   */
  private void _addLocationButton(Attendance attendance) {
    String location = attendance.getNotes();
    if (!TextUtils.isEmpty(location)) {
      Matcher locationMatcher =
          Pattern.compile(Utils.getLocationRegex()).matcher(location);
      if (locationMatcher.find()) {
        location = location.substring(locationMatcher.start(), locationMatcher.end());
        String[] latlng = location.split("[^0-9\\.-]");
        double lat = 0;
        double lng = 0;
        for (String ll : latlng) {
          if (!ll.isEmpty()) {
            try {
              if (lat == 0) {
                lat = Double.parseDouble(ll);
              }
              else if (lng == 0) {
                lng = Double.parseDouble(ll);
              }
              else {
                Utils.wtf();
              }
            }
            catch (NumberFormatException e) {
              Utils.wtf();
            }
          }
        }
        // The map button is added only when both coordinates came out nonzero.
        if (lat != 0 && lng != 0) {
          // Effectively final copies so the click lambda can capture them.
          final double llat = lat;
          final double llng = lng;
          mToolBar.addButton(ToolbarButton.Name.ViewLocation, (v) -> {
            // A null Locale makes String.format apply no localization, so the coordinates keep a
            // dot as the decimal separator in the map search query whatever the device locale.
            Uri gmmIntentUri =
                Uri.parse(String.format((Locale) null, "https://www.google.com/maps/search/?api=1&query=%f,%f", llat, llng));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            startActivity(mapIntent);
          });
        }
      }
    }
  }

  /**
   * Removes all buttons and re-adds them from the current state. It runs after each slide-in, mode
   * switch, date change and fragment view update, so the buttons always match the visible student
   * and mode.
   */
  void _updateToolbarButtons() {
    mToolBar.deleteAllButtons();

    Attendance attendance = null;
    // Multi-select has no single student, so the answers, legend, statistics, location and clear
    // buttons are skipped and a help button is added instead.
    if (!mMultiSelect) {
      attendance = getSchoolClass().getStudents()
          .get(mPosition).getAttendance(isCheckout());
      if (attendance != null) {
        ArrayList<AttendanceQuestion> questions =
            getDb().loadAttendanceQuestions(getSchoolClass(), isCheckout());
        // The answers button appears only when the class defines questions for the current mode
        // and this student's record holds answers.
        if (questions != null && !questions.isEmpty() &&
            attendance.getAnswers() != null && !attendance.getAnswers().isEmpty()) {
          mToolBar.addButton(ToolbarButton.Name.AttendanceAnswers,
            (v) -> {
              HashMap<String, Object> params = new HashMap<>();
              // Passes the pager position so the answers screen opens on the same student.
              params.put("Position", mPager.getCurrentItem());
              startActivity(AttendanceAnswersActivity.class, params, false);
            });
        }
      }
    }

    if (mApp.showCheckInOutButton()) {
      // On the check-out view, outside time-in-class mode and with that button enabled, the
      // time-in-class button is offered. Otherwise a toggle to the other view is shown, which also
      // leaves time-in-class mode. For example, in time-in-class mode with check-out set, the else
      // branch adds CheckinView, and tapping it clears both flags.
      if (!isTimeInClass() && isCheckout() && mApp.showTimeInClassButton()) {
        mToolBar.addButton(ToolbarButton.Name.TimeInClass, (v) -> {
          // Posting before the mode flags change matters, because postData saves notes under
          // whatever isCheckout() returns when it runs.
          _postData();
          mApp.setTimeInClass(true);
          _reloadData();
          _updateToolbarButtons();
        });
      }
      else {
        mToolBar.addButton(isCheckout() ? ToolbarButton.Name.CheckinView
                                        : ToolbarButton.Name.CheckoutView, (v) -> {
          _postData();
          mApp.setTimeInClass(false);
          mApp.setCheckout(!isCheckout());
          _reloadData();
          _updateToolbarButtons();
        });
      }
    }

    if (!mMultiSelect) {
      mToolBar.addButton(
          ToolbarButton.Name.EditAttendanceLegend,
          (v) -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("Mode", CustomizeActivity.LegendType.Attendance.toString());
            mApp.getCurrentUser().setSchoolClass(getSchoolClass());
            // The legend editor's result arrives in onActivityResult under
            // ATTENDANCE_CUSTOMIZE_REQUEST, where a "modified" extra makes the page redraw.
            startActivityForResult(CustomizeActivity.class, ATTENDANCE_CUSTOMIZE_REQUEST, params, false);
          }
      );
      mToolBar.addButton(ToolbarButton.Name.Statistics, (v) -> startNextActivity(mPager.getCurrentItem()));
      if (attendance != null) {
        _addLocationButton(attendance);
      }
      // Clear is offered only when something is recorded, meaning a value other than NotRecorded
      // or non-empty notes.
      if (attendance != null &&
          (attendance.getValue() != Attendance.AttendanceValue.NotRecorded ||
              !TextUtils.isEmpty(attendance.getNotes()))) {
        mToolBar.addButton(ToolbarButton.Name.Clear, (v) ->
            showConfirmDialog(getString(R.string.mark_student_not_recorded), () -> {
                AttendancePageFragment fragment = (AttendancePageFragment)mPagerAdapter.getCurrentPage();
                Student student = mPagerAdapter.getActiveStudent();
                if (fragment != null && student != null) {
                  // The same current time is used for both timestamps of the cleared record.
                  long now = System.currentTimeMillis();
                  student.clearAttendance(now, now, isCheckout());
                  fragment._setAttendanceValues();
                  // Emptying the notes text fires the TextWatcher. mModified is then forced so the
                  // next postData uploads the clear. _updateView redraws both lists and rebuilds
                  // the toolbar, which drops the Clear button.
                  fragment.notes.setText(null);
                  fragment.mModified = true;
                  fragment._updateView();
                }
        }));
      }
    }
    else {
      addToolbarHelp();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stops setup when the base class reports the activity should not be built.
    if (!shouldCreate()) {
      return;
    }
    setContentView(R.layout.activity_pager_layout);

    if (mMultiSelect) {
      setStatusText("");
    }

    mNavBar.hideRightButton(true);
    // The left navigation button closes the screen.
    setLeftButtonOnClickListener(view -> { stopActivity(); return false; });

    _updateToolbarButtons();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Refreshes notes and photo of the visible page on every start, since the stored data may have
    // changed while the screen was hidden.
    if (mPagerAdapter.getCurrentPage() != null) {
      ((AttendancePageFragment) mPagerAdapter.getCurrentPage()).updateStudentData();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves and uploads pending edits of all pages whenever the screen stops.
    _postData();
  }

  private void startNextActivity(int position) {
    // Records the position so onActivityResult can tell whether the statistics screen came back on
    // a different student.
    mPosition = position;
    HashMap<String, Object> params = new HashMap<>();
    params.put("Position", position);
    params.put("ClassId",  getSchoolClass().getLocalId());
    startActivityForResult(StudentAttendanceStatisticsActivity.class, ATTENDANCE_STATISTICS_REQUEST,
        position, params, false);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    AttendancePageFragment fragment = (AttendancePageFragment)mPagerAdapter.getCurrentPage();
    // A result without an intent, such as a cancelled screen, is reported through Utils.wtf and
    // otherwise ignored. So is a missing page or list.
    if (fragment == null || fragment.attendanceList == null || fragment.attendanceList.getAdapter() == null ||
            data == null) {
      Utils.wtf();
      return;
    }
    switch (requestCode) {
      case ATTENDANCE_CUSTOMIZE_REQUEST:
        if (data.getBooleanExtra("modified", false)) {
          fragment.onDataChanged();
        }
        break;
      case ATTENDANCE_STATISTICS_REQUEST:
        // The statistics screen may return another student's position, with the current one as
        // default. Only a change moves the pager, sets that student on the current user and
        // refreshes the page fetched above.
        int position = data.getIntExtra("Position", mPosition);
        if (mPosition != position) {
          mPosition = position;
          Student student = getSchoolClass().getStudents().get(mPosition);
          mApp.getCurrentUser().setStudent(student);
          mPager.setCurrentItem(mPosition);
          fragment.updateStudentData();
          fragment.onDataChanged();
        }
      default:
        break;
    }
  }

  @Override
  public PageFragment newFragmentInstance(int position, boolean multiSelect) {
    // Position and multi-select flag are passed as fragment arguments, so a fragment the system
    // recreates gets them back.
    PageFragment fragment = new AttendancePageFragment();
    Bundle args = new Bundle();
    args.putInt("Position", position);
    args.putBoolean("MultiSelect", multiSelect);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onSlideOut(Student student) {
    // Saves the leaving page's edits before the pager moves on.
    _postData();
  }

  @Override
  public void onSlideIn(Student student, int position) {
    // Checks for user data updates, then adopts the new position and rebuilds the toolbar for the
    // incoming student.
    checkUserDataUpdates();
    mPosition = position;
    _updateToolbarButtons();
  }

  @Override
  public boolean canSlideOut() {
    // Sliding away is never blocked, because onSlideOut saves pending edits.
    return true;
  }

  // Broadcast handlers.

  @Override
  protected void onPhotoDownload(Intent intent) {
    // A downloaded photo is shown only on the visible page; other pages load theirs when next
    // refreshed.
    if (mPagerAdapter.getCurrentPage() != null) {
      ((AttendancePageFragment)mPagerAdapter.getCurrentPage()).updateStudentPhoto();
    }
  }

  @Override
  public void onDataDownload(Intent intent) {
    // Downloaded data is reloaded for the app's current date.
    _reloadData();
  }

  /**
   * One pager page that renders and edits attendance for its student, or for all of mStudents in
   * multi-select mode, and also serves as calendar adapter and time-picker listener.
   */
  public static class AttendancePageFragment extends PageFragment
      implements CalendarControl.CalendarAdapter, TimePickerFragment.Listener {

    /**
     * Row indexes of the log in time-in-class mode. A time view whose row has no Attendance
     * carries its index as tag, and onTimePicked compares that tag with sCheckout.
     */
    public static final int sTimeInClass = 0;
    public static final int sCheckin  = 1;
    public static final int sCheckout = 2;

    private ListView attendanceList;
    private TextView logHelp;
    private TextView logTitle;
    private ListView logList;
    /**
     * Parallel to mSelfReported, one entry per row of the value list; _setAttendanceValues asserts
     * both have the same length.
     */
    private Attendance.AttendanceValue[] mAttendanceValues;
    private boolean[] mSelfReported;
    private EditText notes;
    /**
     * The value the student reported, cached on first read and cleared whenever the teacher sets a
     * value or notes.
     */
    private Attendance.AttendanceValue mSelfReportedValue = null;
    private boolean mIsParentReported;
    SchoolClass mSchoolClass;
    /**
     * Index of the checked row, or -1 when the current value is not in mAttendanceValues.
     */
    private int mSelectedRow;

    /**
     * Set by any edit and cleared by postData and updateStudentData; postData uploads only while
     * it is set.
     */
    private boolean mModified = false;

    private boolean isCheckout() {
      return App.getInstance().isCheckout();
    }

    @Override
    public String getTitle() {
      return App.getContext().getString(BaseActivity.isTimeInClass() ? R.string.time_in_class_title :
                                        (isCheckout() ? R.string.attendance_check_out :
                                                       R.string.attendance_check_in)) +
          " - " + mPagerActivity.getSchoolClass().getName();
    }

    private Attendance.AttendanceValue _attendanceValueForPosition(int position) {
      return mAttendanceValues[position];
    }

    private String _attendanceStringForValue(Attendance.AttendanceValue attendance,
                                                    boolean isSelfReported, boolean isParentReported) {
      // In multi-select mode the NotRecorded row means that only notes are saved for the group.
      if (mMultiSelect && attendance == Attendance.AttendanceValue.NotRecorded) {
        return getString(R.string.add_notes_only);
      }
      return attendance.toString(mPagerActivity.getSchoolClass(),
                                 isCheckout(), isSelfReported, isParentReported);
    }

    private String _getTimeString(Attendance a) {
      final long time = a.getCreated();
      // Shows only the time when the record falls on the app's selected day, else the full ISO
      // date.
      return Calendars.equalDays(mPagerActivity.mApp.getDateMillis(), time)
          ? Dates.toTimeOnlyString(time) : Dates.toISODateString(time);
    }

    /**
     * Falls back to the class-wide record when the student has no record for that mode, so the
     * result is null only when both are missing.
     */
    private Attendance _getAttendance(boolean isCheckout) {
      Student student = getStudent();
      Attendance attendance = student.getAttendance(isCheckout);
      if (attendance == null) {
        attendance = mSchoolClass.getClassAttendance(isCheckout);
      }
      return attendance;
    }

    /**
     * True only when check-in and check-out are each missing or NotRecorded. It decides whether
     * the log shows "missing data" or leaves a row blank.
     */
    private boolean _nothingRecorded() {
      Attendance checkin  = _getAttendance(false);
      Attendance checkout = _getAttendance(true);
      if (checkin == null || checkin.getValue() == Attendance.AttendanceValue.NotRecorded) {
        if (checkout == null || checkout.getValue() == Attendance.AttendanceValue.NotRecorded) {
          return true;
        }
      }
      return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

      mView = inflater.inflate(R.layout.activity_student_attendance, container, false);

      setCommonWidgets(mView);

      mCalendarControl.setCalendarAdapter(this);
      mSchoolClass = mPagerActivity.getSchoolClass();
      _setAttendanceValues();

      attendanceList = mView.findViewById(R.id.attendances);
      attendanceList.setAdapter(new ListViewAdapter() {
        @Override
        public int getCount() { return mApp.isTimeInClass() ? 0 : mAttendanceValues.length; }

        @Override
        public Object getItem(int position) {
          return _attendanceValueForPosition(position);
        }
        @Override
        public long getItemId(int position) {
          return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          LayoutInflater inflater = (LayoutInflater)mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // A new row is inflated on every call and convertView is not reused.
          convertView = inflater.inflate(R.layout.row_checklist, parent, false);
          Attendance.AttendanceValue attendance = (Attendance.AttendanceValue)getItem(position);
          // The selected row gets bold text and a visible checkmark.
          final boolean isSelected = position == mSelectedRow;
          final boolean isSelfReported = mSelfReported[position];
          TextView label = convertView.findViewById(R.id.rowview);
          label.setTypeface(label.getTypeface(), isSelected ? Typeface.BOLD : Typeface.NORMAL);
          label.setText(_attendanceStringForValue(attendance, isSelfReported,
                                                  isSelfReported && mIsParentReported));
          convertView.findViewById(R.id.checkmark).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
          ImageView image = convertView.findViewById(R.id.rowimage);
          image.setImageResource(Attendance.imageIdForAttendanceValue(attendance, isSelfReported));
          return convertView;
        }
      });
      // Sizes the list to the total height of its rows.
      ListViewAdapter.setListViewHeightBasedOnChildren(attendanceList, false);

      // A tap saves the row's value immediately with the current time. _setAttendanceValueOrNotes
      // then rebuilds the rows and recomputes mSelectedRow from the stored values.
      attendanceList.setOnItemClickListener((parent, view, position, id) -> {
        mSelectedRow = position;
        _setAttendanceValueOrNotes(_attendanceValueForPosition(position),
                                   null, System.currentTimeMillis(), isCheckout(), false, false);
        mModified = true;
        _updateView();
      });
      // Read-only accounts can view but not change the value list or notes.
      attendanceList.setEnabled(!mPagerActivity.mAccount.isReadOnly());

      notes = mView.findViewById(R.id.notes);
      notes.setHint(mPagerActivity.mAccount.isReadOnly() ? null : getString(R.string.student_notes_hint));
      scrollOnFocus(notes, mView);
      notes.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          // In multi-select mode any edit counts. For one student, only text that differs from the
          // stored notes marks the page modified.
          if (mMultiSelect) {
            mModified = true;
          }
          else {
            Attendance attendance = getStudent().getAttendance(isCheckout());
            if (attendance == null ||
                !Utils.equals(s.toString(), attendance.getNotes())) {
              mModified = true;
            }
          }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
      });
      notes.setEnabled(!mPagerActivity.mAccount.isReadOnly());

      logList = mView.findViewById(R.id.log);
      logList.setAdapter(new ListViewAdapter() {
        @Override
        public int getCount() {
            // Three fixed rows in time-in-class mode (total time, check-in, check-out). Otherwise
            // one row when a single student has a value other than NotRecorded, else none.
            return mApp.isTimeInClass() ? 3 : ((!mMultiSelect && _getAttendanceValue() != Attendance.AttendanceValue.NotRecorded) ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
          return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          LayoutInflater inflater = (LayoutInflater)mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(R.layout.row_attendance_log, parent, false);
          TextView value = convertView.findViewById(R.id.value);
          TextView type  = convertView.findViewById(R.id.type);
          TextView time  = convertView.findViewById(R.id.time);
          Attendance.AttendanceValue attendanceValue = Attendance.AttendanceValue.NotRecorded;
          boolean isSelfReported = false;
          String label = null;
          String timeString = null;
          Object data = null;
          if (mApp.isTimeInClass()) {
            Attendance checkin  = _getAttendance(false);
            Attendance checkout = _getAttendance(true);
            long timeInClass = 0;
            switch (position) {
              case sTimeInClass:
                label = getString(R.string.time_in_class_menu);
                // A duration is computed only when both records exist, both carry a time value and
                // both were created on the same day. For a check-in created at 9:00 and a
                // check-out at 10:30, timeInClass is 5,400,000 ms, shown as elapsed time with a
                // Present icon.
                if (checkin != null && checkout != null) {
                  if (checkin.hasTimeInClassValue() && checkout.hasTimeInClassValue()) {
                    if (Calendars.equalDays(checkin.getCreated(), checkout.getCreated())) {
                      timeInClass = checkout.getCreated() - checkin.getCreated();
                    }
                  }
                }
                if (timeInClass > 0) {
                  attendanceValue = Attendance.AttendanceValue.Present;
                  isSelfReported  = (checkin.isSelfReported() && checkout.isSelfReported());
                }
                // A negative duration, with check-out before check-in, is still shown, but in red.
                // Zero with anything recorded shows "missing data" in the smallest label size.
                if (timeInClass != 0) {
                  timeString = Dates.toElapsedTimeString(timeInClass);
                }
                else if (!_nothingRecorded()) {
                  timeString = getString(R.string.missing_data);
                  time.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.label_min_text_size));
                }
                time.setTextColor(getResources().getColor(
                    timeInClass >= 0 ? R.color.gray : R.color.red));
                // The total row is display only; its time view gets no background and is disabled.
                time.setBackground(null);
                time.setEnabled(false);
                break;
              case sCheckin:
              case sCheckout:
                boolean isCheckin = position == sCheckin;
                label = getString(isCheckin ? R.string.checked_in : R.string.checked_out);
                type.setTypeface(null, Typeface.NORMAL);
                Attendance attendance = isCheckin ? checkin : checkout;
                if (attendance != null) {
                  attendanceValue  = attendance.getValue();
                  isSelfReported   = attendance.isSelfReported();
                }
                // The time view is editable only when the record has a time value and the account
                // is not read-only. Otherwise it reads "missing data" or stays blank.
                if (attendance != null && attendance.hasTimeInClassValue()) {
                  timeString = _getTimeString(attendance);
                  time.setEnabled(!mAccount.isReadOnly());
                }
                else {
                  if (!_nothingRecorded()) {
                    timeString = getString(R.string.missing_data);
                    time.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.label_min_text_size));
                  }
                  time.setEnabled(false);
                  time.setBackground(null);
                }
                time.setTextColor(getResources().getColor(R.color.gray));
                // The record becomes the time view's tag, so the picker starts at its created time
                // and onTimePicked updates that record.
                data = attendance;
                break;
              default:
                Utils.wtf();
            }
            value.setBackgroundResource(Attendance.imageIdForAttendanceValue(
                attendanceValue, isSelfReported));
            type.setText(label);
            time.setText(timeString);
            if (data == null) {
              data = position; // Row index tells which time the picker sets
            }
            time.setTag(data);
            time.setOnClickListener(btn -> showTimePicker((TextView)btn));
          }
          else {
            // Outside time-in-class mode the single log row shows the student's record, or the
            // class record as a fallback.
            Attendance attendance = getStudent().getAttendance(mApp.isCheckout());
            if (attendance == null) {
                attendance = mSchoolClass.getClassAttendance(mApp.isCheckout());
            }
            if (attendance != null && attendance.getValue() != Attendance.AttendanceValue.NotRecorded) {
              value.setBackgroundResource(attendance.getImageId());
              type.setText(attendance.getValue().toString(
                  mSchoolClass, mApp.isCheckout(), attendance.isSelfReported(), attendance.isParentReported()));
              time.setText(_getTimeString(attendance));
              time.setEnabled(!mAccount.isReadOnly());
              time.setTag(attendance);
              time.setOnClickListener(btn -> showTimePicker((TextView)btn));
            }
            else {
              // With nothing recorded, the row is hidden and given zero height so it takes no
              // space in the list.
              convertView.setVisibility(View.GONE);
              convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
          }
          return convertView;
        }
      });
      ListViewAdapter.setListViewHeightBasedOnChildren(logList, !mApp.isTimeInClass());
      logTitle = mView.findViewById(R.id.log_title);
      logHelp  = mView.findViewById(R.id.log_help);

      _setVisibilities();
      updateStudentData();

      return mView;
    }

    private void _setVisibilities() {
      // Notes are hidden in time-in-class mode. The log title is hidden there and whenever the log
      // is empty, and the help text shows only in time-in-class mode.
      notes.setVisibility(mApp.isTimeInClass() ? View.GONE : View.VISIBLE);
      logTitle.setVisibility(mApp.isTimeInClass() || logList.getAdapter().getCount() == 0 ? View.GONE : View.VISIBLE);
      logHelp .setVisibility(mApp.isTimeInClass() ? View.VISIBLE : View.GONE);
    }

    /**
     * The six row values are always the same; only the self-reported flags differ. The row equal
     * to the student's reported value, Present or AbsentExcused, is flagged. For a reported
     * AbsentExcused the flags are false, true, false, false, false, false.
     */
    private void _setAttendanceValues() {
      if (!mMultiSelect && (getStudent().isAttendanceSelfReported(isCheckout()) || mSelfReportedValue != null)) {
        // The reported value is read only once. After the teacher sets a value the cache is
        // cleared and refilled only if the student is still marked as self-reported.
        if (mSelfReportedValue == null) {
            Attendance attendance = getStudent().getAttendance(isCheckout());
            mSelfReportedValue = attendance.getValue();
            mIsParentReported = attendance.isParentReported();
        }
        if (mSelfReportedValue == Attendance.AttendanceValue.AbsentExcused) {
          mAttendanceValues = new Attendance.AttendanceValue[]{
              Attendance.AttendanceValue.Present,
              Attendance.AttendanceValue.AbsentExcused,
              Attendance.AttendanceValue.AbsentUnexcused,
              Attendance.AttendanceValue.Tardy,
              Attendance.AttendanceValue.LeftEarly,
              Attendance.AttendanceValue.NotRecorded
          };
          mSelfReported = new boolean[] {
              false,
              true,
              false,
              false,
              false,
              false
          };
        }
        else {
          // Any reported value other than AbsentExcused is expected to be Present.
          Utils.assertTrue(mSelfReportedValue == Attendance.AttendanceValue.Present);
          mAttendanceValues = new Attendance.AttendanceValue[]{
              Attendance.AttendanceValue.Present,
              Attendance.AttendanceValue.AbsentExcused,
              Attendance.AttendanceValue.AbsentUnexcused,
              Attendance.AttendanceValue.Tardy,
              Attendance.AttendanceValue.LeftEarly,
              Attendance.AttendanceValue.NotRecorded
          };
          mSelfReported = new boolean[] {
              true,
              false,
              false,
              false,
              false,
              false
          };
        }
      }
      else {
        mAttendanceValues = new Attendance.AttendanceValue[] {
            Attendance.AttendanceValue.Present,
            Attendance.AttendanceValue.AbsentExcused,
            Attendance.AttendanceValue.AbsentUnexcused,
            Attendance.AttendanceValue.Tardy,
            Attendance.AttendanceValue.LeftEarly,
            Attendance.AttendanceValue.NotRecorded
        };
        mSelfReported = new boolean[] {
            false,
            false,
            false,
            false,
            false,
            false
        };
      }
      Utils.assertTrue(mAttendanceValues.length == mSelfReported.length);

      // indexOf returns -1 for a value not among the rows, leaving no row checked.
      mSelectedRow = Arrays.asList(mAttendanceValues).indexOf(_getAttendanceValue());
    }

    /**
     * Redraws both lists. The log is re-measured because its row count can change between 0 and 1,
     * and the activity's toolbar is rebuilt to match.
     */
    private void _updateView() {
      ((ListViewAdapter)attendanceList.getAdapter()).dataSetChanged();
      ListViewAdapter.setListViewHeightBasedOnChildren(logList, !mApp.isTimeInClass());
      ((ListViewAdapter)logList.getAdapter()).dataSetChanged();
      ((StudentAttendanceActivity)mPagerActivity)._updateToolbarButtons();
    }

    /**
     * The title is reset because the mode may have changed. Rows are rebuilt before redrawing, and
     * visibilities come last because the log title depends on the refreshed log count.
     */
    public void onDataChanged() {
      ((TextView)mView.findViewById(R.id.title)).setText(getTitle());
      _setAttendanceValues();
      _updateView();
      _setVisibilities();
    }

    /**
     * Returns the value shared by the page's student and every student in mStudents, and
     * NotRecorded when any differ. For Present, Present, Tardy the result is NotRecorded.
     */
    private Attendance.AttendanceValue _getAttendanceValue() {
      Attendance.AttendanceValue attendanceValue = getStudent()
          .getAttendanceValue(mPagerActivity.getSchoolClass(), isCheckout());
      for (Student student : mStudents) {
        Attendance.AttendanceValue a =
            student.getAttendanceValue(mPagerActivity.getSchoolClass(), isCheckout());
        if (a != attendanceValue) {
          attendanceValue = Attendance.AttendanceValue.NotRecorded;
          break;
        }
      }
      return attendanceValue;
    }

    /**
     * Non-null notes are saved for each student in mStudents; otherwise the value is saved. The
     * app date gives the record date and timeInClass its time. All writes run between
     * beginFastSave and endFastSave.
     */
    private void _setAttendanceValueOrNotes(Attendance.AttendanceValue value, String notes,
                                            long timeInClass, boolean isCheckout, boolean isSelfReported, boolean isParentReported) {
      long now = mApp.getDateMillis();
      mApp.beginFastSave();
      // When the class has no record yet for this mode, a class record is created and every other
      // student without a record gets a NotRecorded one with zero time.
      final boolean firstInClass =
          mSchoolClass.getClassAttendanceValue(isCheckout) == Attendance.AttendanceValue.NotRecorded;
      if (firstInClass) {
        mSchoolClass.setClassAttendance(now, timeInClass, isCheckout, true);
      }

      // Iterate over all students (not just mStudents) for first time in class.
      for (Student student : mStudents) {
        if (notes != null) {
          student.setAttendanceNotes(notes, now, timeInClass, isCheckout, !firstInClass);
        }
        else {
          student.setAttendanceValue(value, now, timeInClass, false, isCheckout, isSelfReported, isParentReported);
        }
        if (firstInClass) {
          for (Student s : mSchoolClass.getStudents()) {
            if (s != student && s.getAttendance(isCheckout) == null) {
              s.setAttendanceValue(Attendance.AttendanceValue.NotRecorded, now, 0, true, isCheckout, false, false);
            }
          }
        }
      }
      mApp.endFastSave();
      // The teacher's choice replaces any self-reported state, so the cache is cleared before the
      // rows are rebuilt.
      mSelfReportedValue = null;
      mIsParentReported = false;
      _setAttendanceValues();
    }

    /**
     * Returns the notes shared by the page's student and all of mStudents, or null when they
     * differ. For "late bus" and "late bus" it returns "late bus"; if the page's student has none,
     * the result stays null.
     */
    private String _getAttendanceNotes() {
      String notes = getStudent().getAttendanceNotes(isCheckout());
      for (Student student : mStudents) {
        String s = student.getAttendanceNotes(isCheckout());
        if (notes != null && !notes.equals(s)) {
          notes = null;
          break;
        }
      }
      return notes;
    }

    public void updateStudentData() {
      final String savedNotes = _getAttendanceNotes();
      // Text is replaced only when it differs, so an unchanged field keeps its contents and
      // cursor.
      if (!Utils.equals(notes.getText().toString(), savedNotes)) {
        notes.setText(savedNotes);
      }
      updateStudentPhoto();
      // The field now matches storage, so earlier edits no longer count as pending.
      mModified = false;
    }

    public void updateStudentPhoto() {
      if (!mMultiSelect && mPagerActivity != null) {
        getStudent().setPhotoInView(mPagerActivity, mView, false);
      }
    }

    public void postData() {
      if (mModified) {
        // Trimmed notes are saved only outside time-in-class mode and only when they differ from
        // the shared stored notes. The NotRecorded value is not used on the notes path.
        String notes = this.notes.getText().toString().trim();
        if (!mApp.isTimeInClass() && !Utils.equals(notes, _getAttendanceNotes())) {
          _setAttendanceValueOrNotes(Attendance.AttendanceValue.NotRecorded, notes, System.currentTimeMillis(), isCheckout(), false, false);
        }
        // Value changes were already saved when made, so this upload runs whenever the page was
        // modified, even without new notes.
        BaseActivity.getWeb().postTeacherData();
        mModified = false;
      }
    }

    public void reloadData(GregorianCalendar date) {
      // Loads both check-in and check-out records for the date, so switching modes needs no
      // further load.
      mPagerActivity.getSchoolClass().loadAttendance(date.getTimeInMillis(), false);
      mPagerActivity.getSchoolClass().loadAttendance(date.getTimeInMillis(), true);


      // Every attached fragment is moved to the app's date on its calendar and refreshed, not only
      // this one.
      PageFragment[] fragments = mPagerActivity.mPagerAdapter.getFragments();
      for (PageFragment fragment : fragments) {
        if (fragment != null && fragment.getActivity() != null) {
          AttendancePageFragment aFragment = (AttendancePageFragment)fragment;
          aFragment.mCalendarControl.setSelectedDate(mApp.getDate());
          aFragment.onDataChanged();
          aFragment.updateStudentData();
        }
      }
    }

    @Override
    public boolean hasDataOnDate(GregorianCalendar date) {
      // Multi-select pages never mark calendar dates.
      if (!mMultiSelect) {
        Attendance attendance =
            BaseActivity.getDb().loadClassAttendance(mSchoolClass, date.getTimeInMillis(), mApp.isCheckout());
        // A date is marked when the class has a record for the current mode and this student's
        // record is missing or not NotRecorded.
        if (attendance != null) {
          attendance =
              BaseActivity.getDb().loadAttendanceByDate(getStudent(), mSchoolClass, date.getTimeInMillis(), mApp.isCheckout());
          return attendance == null || attendance.getValue() != Attendance.AttendanceValue.NotRecorded;
        }
      }
      return false;
    }

    @Override
    public void onDateChanged(CalendarControl calendarControl, GregorianCalendar date) {
      // Edits are posted before the app date changes, so they are saved under the date they were
      // made on.
      postData();
      mApp.setDate(date);
      reloadData(date);
      ((StudentAttendanceActivity)mPagerActivity)._updateToolbarButtons();
    }

    @Override
    public BaseActivity getActivity(CalendarControl calendarControl) {
      return mPagerActivity;
    }

    private void showTimePicker(TextView tv) {
      // The picker starts from the record's created time when the tag holds an Attendance,
      // otherwise from now. The text view goes along as data and comes back in onTimePicked.
      GregorianCalendar time = new GregorianCalendar();
      if (tv.getTag() instanceof Attendance) {
          time.setTimeInMillis(((Attendance) tv.getTag()).getCreated());
      }
      final TimePickerFragment timePicker = new TimePickerFragment(
          time, this, tv, mApp.isShowSeconds());
      timePicker.show(mPagerActivity.getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void onTimePicked(Object data, int hour, int minute, int second) {
      TextView timeText = (TextView)data;
      // The picked time is applied to the app's selected date.
      GregorianCalendar time = mApp.getDate();
      time.set(Calendar.HOUR_OF_DAY, hour);
      time.set(Calendar.MINUTE, minute);
      time.set(Calendar.SECOND, second);
      if (timeText.getTag() instanceof Attendance) {
        Attendance attendance = (Attendance)timeText.getTag();
        // A record without a time value is set to Present; otherwise its value is kept and only
        // the time changes.
        Attendance.AttendanceValue value = attendance.hasTimeInClassValue()
            ? attendance.getValue() : Attendance.AttendanceValue.Present;
        getStudent().setAttendanceValue(
            value, attendance.getDate(), time.getTimeInMillis(), false, attendance.isCheckout(), false, false);
      }
      else {
          Utils.assertTrue(mApp.isTimeInClass());
          // Without an Attendance tag, the tag is the log row index, so sCheckout means the
          // check-out time and any other row means check-in.
          boolean isCheckout = ((int)timeText.getTag()) == sCheckout;
          _setAttendanceValueOrNotes(Attendance.AttendanceValue.Present, null, time.getTimeInMillis(), isCheckout, false, false);
      }
      onDataChanged();
      // Marks the page modified after the redraw, so the next postData uploads the new time.
      mModified = true;
    }
  }
}
