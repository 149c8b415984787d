/*
 * Shows a class's attendance statistics for the selected period in one of three modes, chosen by
 * app settings: one row per attendance value with its class-wide count or percentage, one row per
 * student with elapsed time in class, or one row per student with totals for five attendance
 * values. initStatistics loads the period's attendance and fills either per-student totals or a
 * student-day count, and postInitStatistics publishes the totals to the list. Toolbar buttons flip
 * the mode, check-in/check-out, or unit settings, then call _updateAll to reload data and rebuild
 * the toolbar for the new state.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassAttendanceStatisticsActivity extends ClassStatisticsActivity
{
    /**
     * Totals the adapter reads, one per student in list order; replaced only in
     * postInitStatistics, or emptied when the unit changes.
     */
    private ArrayList<AttendanceListItem> mItems = new ArrayList<>();
    /**
     * Totals built by initStatistics; postInitStatistics copies them into mItems.
     */
    private ArrayList<AttendanceListItem> _items = new ArrayList<>();
    /**
     * Number of (attendance record, active student) pairs in the period, e.g. 4 records with 25
     * students active on each gives 100; it is passed to countOfAttendanceValue and stays 0 after
     * a per-student-totals load.
     */
    private int _dayCount;

    @Override protected int getLayoutResource()
        { return R.layout.activity_class_attendance_statistics; }

    @Override protected void initTypeData() { }

    @Override protected void setType(Object object) { }

    /**
     * Attendance view opens the record list for the tapped value, time-in-class view opens
     * per-period attendance, and the per-student totals view opens that student's statistics.
     */
    @Override
    @Nullable protected Class<?> getNextActivityClass()
        { return mApp.isAttendanceView() ? ClassAttendanceStatisticsDetailActivity.class
            : mApp.isTimeInClass() ? PeriodAttendanceActivity.class : StudentAttendanceStatisticsActivity.class; }

    @Override protected ListAdapter getStudentListAdapter()
        { return new AttendanceListAdapter(mClass); }

    /**
     * A period counts as having a record when the class has any attendance stored within it.
     */
    @Override boolean hasRecord(Period period) { return getDb().hasAttendances(mClass, period); }

    @Override
    protected void initStatistics(@NonNull ArrayList<Student> students)
    {
        ArrayList<Attendance> attendances =
            Attendance.loadClassAttendanceForPeriod(mClass, mPeriod.getStartDate(), mPeriod.getEndDate(), isCheckout());
        // Per-student totals are built only in the totals view; the other two views need just the
        // student-day count, so they leave _items empty.
        if (!mApp.isAttendanceView() && !mApp.isTimeInClass()) {
            // Date-keyed map of the loaded records, passed with the list to the per-student count
            // so lookups by date need no search.
            LongSparseArray<Attendance> attendanceMap = Attendance.attendanceDateMap(attendances);
            _items = new ArrayList<>();
            _dayCount = 0;
            AttendanceListItem item;
            for (Student student : students) {
                item = new AttendanceListItem();
                item.totalsMap =
                      Attendance.attendanceCountsForStudentInPeriod(student, mClass, mPeriod, attendances, attendanceMap, isCheckout());
                _items.add(item);
            }
        } else {
            _dayCount = 0;
            _items = new ArrayList<>();
            // Each record's date is checked against every student, so students who joined or left
            // the class mid-period add nothing for dates when they were inactive.
            for (Attendance attendance : attendances) {
                for (Student student : students) {
                    if (student.isActive(mClass, attendance.getDate()))
                        { ++ _dayCount; }
                }
            }
        }
    }

    @Override void postInitStatistics()
    {
        mItems = _items;
        TextView txt = (TextView)findViewById(R.id.title);
        // Title suffix: time in class takes priority over check-out, and check-in is the fallback.
        txt.setText(getString(R.string.title_activity_attendance_statistics) + " - " + getString(isTimeInClass() ? R.string.time_in_class_title
            : isCheckout() ? R.string.check_out_title : R.string.check_in_title));
    }

    /**
     * Order matters: data is reloaded before the toolbar is rebuilt, so the buttons reflect the
     * new settings.
     */
    private void _updateAll() { initData(); updateToolbarButtons(); }

    protected void updateToolbarButtons()
    {
        mToolBar.deleteAllButtons();
        mToolBar.addButton(mApp.isAttendanceView() ? ToolbarButton.Name.StudentView : ToolbarButton.Name.AttendanceView,
                view -> {
                    // Flipping the view needs a full reload whenever the new view's data is
                    // absent: per-student totals exist only after a totals-view load, and
                    // _dayCount is nonzero only after the other views load.
                    mApp.setAttendanceView(!mApp.isAttendanceView());
                    if (mItems.isEmpty() || _dayCount == 0)
                            { _updateAll(); }
                    else {
                        ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
                        updateToolbarButtons();
                    }
                });
        if (mApp.showCheckInOutButton()) {
            // From check-out in the totals view, this slot offers time in class; otherwise it
            // toggles check-in/check-out and also leaves time in class, so repeated presses cycle
            // check-in, check-out, time in class.
            if (!mApp.isAttendanceView() && !isTimeInClass() && isCheckout() && mApp.showTimeInClassButton()) {
                mToolBar.addButton(ToolbarButton.Name.TimeInClass, view -> {
                    mApp.setTimeInClass(true); _updateAll(); });
            } else {
                mToolBar.addButton(isCheckout() ? ToolbarButton.Name.CheckinView : ToolbarButton.Name.CheckoutView,
                        view -> {
                            mApp.setTimeInClass(false);
                            mApp.setCheckout(!isCheckout());
                            _updateAll();
                        });
            }
        }
        mToolBar.addButton(ToolbarButton.Name.AttendanceUnit, view ->
            showOptionDialog(getString(R.string.select_attendance_unit_title), Attendance.getUnitMenuItems(),
                                 mApp.isShowPercent() ? 1 : 0, item -> {
                    mApp.setShowPercent(item == 1);
                    // Old totals are cleared before the reload, so rows drawn before it finishes
                    // show no numbers in the wrong unit.
                    mItems = new ArrayList<>();
                    _dayCount = 0;
                    _updateAll();
            }));
        // Student sorting applies only when rows are students; the attendance view lists
        // attendance values instead.
        if (!mApp.isAttendanceView())
            { addStudentSortButton(mClass.getStudents(), null); }
        mToolBar.addButton(ToolbarButton.Name.Periods,
                view -> startActivityForResult(PeriodsActivity.class, PERIODS_ACTIVITY, null, false));
        mToolBar.addButton(ToolbarButton.Name.ExportCSV,
                view -> ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this));
        mToolBar.addButton(ToolbarButton.Name.Share, view -> shareScreen());
    }

    @Override public void exportCsvForPeriod(Period period)
    {
        String title;
        String csv;
        if (mApp.isTimeInClass()) {
            title = "Time in class statistics"; csv = ExportCsv.csvOfTimeInClassStatisticsForClass(mClass, period);
        } else {
            title = "Attendance statistics"; csv = ExportCsv.csvOfAttendanceStatisticsForClass(mClass, period, isCheckout());
        }
        // The file name joins the title, class and period, e.g. "Attendance statistics - Math -
        // Term 1".
        ExportCsv.writeCsv(csv, title + " - " + mClass.getName() + " - " + period.getName(), this);
    }

    @Override protected void updateStatusText()
    {
        // Uses the plural resource so the word agrees with the count, e.g. "1 student" or "3
        // students".
        mStatusBar.setText(String.format("%d %s", mClass.getStudents().size(),
                getResources().getQuantityString(R.plurals.students, mClass.getStudents().size())));
    }

    @Override protected void startNextActivity(int position)
    {
        if (mApp.isAttendanceView()) {
            // Row positions start at attendance value 1, matching getItem, so position 0 is value
            // 1.
            int value = position + 1;
            // Values with zero occurrences are not opened, matching the hidden arrow on such rows.
            if (Attendance.countOfAttendanceValue(Attendance.AttendanceValue.fromInteger(value), mClass, mPeriod,
                            _dayCount, mApp.isShowPercent(), isCheckout()) > 0)
                { super.startNextActivity(position); }
        } else
            { super.startNextActivity(position); }
    }

    //----------------------------------------------------------------------------------------------

    public static class AttendanceListItem
    {
        /**
         * Counts indexed by AttendanceValue.toInteger(), so the array must be sized to hold every
         * value's index.
         */
        public int[] totalsMap;
    }

    //----------------------------------------------------------------------------------------------

    private class AttendanceListAdapter extends StudentListAdapter
    {
        public AttendanceListAdapter(SchoolClass schoolClass) { super(schoolClass); }

        @Override public Object getItem(int position)
        {
            // In the attendance view the row position is shifted by one to the attendance value,
            // so value 0 never gets a row.
            if (mApp.isAttendanceView())
                { return Attendance.AttendanceValue.fromInteger(position + 1); }
                else { return super.getItem(position); }
        }

        private void displayTotal(@NonNull View view, int resId, @NonNull AttendanceListItem item, @NonNull Attendance.AttendanceValue value)
        {
            TextView total = (TextView)view.findViewById(resId);
            // The total text is set even when zero; visibility then hides zero totals, so empty
            // columns stay blank while keeping their layout width.
            Integer i = item.totalsMap[value.toInteger()];
            total.setText(i.toString() + (mApp.isShowPercent() ? "%" : ""));
            total.setVisibility((i != null && i != 0) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override public int getCount()
        {
            // Returns no rows while data is loading; in the attendance view the row count is one
            // less than the number of values, covering values 1 and up.
            return inInitData ? 0
                : (mApp.isAttendanceView() ? Attendance.AttendanceValue.values().length - 1 : super.getCount());
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            if (mApp.isAttendanceView()) {
                rowView = inflater.inflate(R.layout.row_attendance_statistics, parent, false);
                Attendance.AttendanceValue attendanceValue = (Attendance.AttendanceValue)getItem(position);
                TextView textView = (TextView)rowView.findViewById(R.id.rowview);
                textView.setText(attendanceValue.toString(schoolClass, isCheckout(), false, false));
                ImageView imageView = (ImageView)rowView.findViewById(R.id.rowimage);
                imageView.setImageResource(Attendance.imageIdForAttendanceValue(attendanceValue));
                TextView total = (TextView)rowView.findViewById(R.id.total);
                // Zero is used while loading or when there are no student-days, so no count is
                // computed from an empty period.
                double d = inInitData || _dayCount == 0 ? 0
                        : Attendance.countOfAttendanceValue(attendanceValue, schoolClass, mPeriod, _dayCount, mApp.isShowPercent(),
                                isCheckout());
                // Percent shows one decimal, e.g. 12.5 gives "12.5 %"; counts show whole numbers,
                // e.g. 7 gives "7".
                if (mApp.isShowPercent())
                    { total.setText(new DecimalFormat("0.0").format(d) + " %"); }
                else
                    { total.setText(new DecimalFormat("0").format(d)); }
                ImageView img = (ImageView)rowView.findViewById(R.id.arrow);
                img.setVisibility(d == 0 ? View.INVISIBLE : View.VISIBLE);
            } else if (mApp.isTimeInClass()) {
                rowView = inflater.inflate(R.layout.row_attendance_statistics, parent, false);
                Student student = (Student)getItem(position);
                student.setThumbnailInView((ImageView)rowView.findViewById(R.id.rowimage));
                TextView textView = (TextView)rowView.findViewById(R.id.rowview);
                textView.setText(student.getName());
                textView.setTextColor(student.isActive(schoolClass) ? Color.BLACK :
                        mApp.getResources().getColor(R.color.gray));
                TextView total = (TextView)rowView.findViewById(R.id.total);
                long totalTime = Attendance.timeInClassForStudentInPeriod(student, schoolClass, mPeriod);
                // A negative time from timeInClassForStudentInPeriod is shown as missing data
                // rather than as a duration.
                total.setText(totalTime >= 0 ? Dates.toElapsedTimeString(totalTime) : getString(R.string.missing_data));
            } else {
                rowView = inflater.inflate(R.layout.row_class_attendance_statistics, parent, false);
                Student student = (Student)getItem(position);
                ImageView imageView = (ImageView)rowView.findViewById(R.id.photo);
                // Photos appear only on screens wider than 410 dp; on narrower ones the photo
                // view's margins are zeroed to give the totals more room.
                if (Utils.px2dp(ClassAttendanceStatisticsActivity.this, Resources.getSystem().getDisplayMetrics().widthPixels) > 410)
                    { student.setThumbnailInView(imageView); }
                else {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)imageView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                }
                TextView nameTxt = (TextView)rowView.findViewById(R.id.rowview);
                nameTxt.setText(student.getName());
                nameTxt.setTextColor(student.isActive(schoolClass) ? Color.BLACK : mApp.getResources().getColor(R.color.gray));
                AttendanceListItem item;
                // A row beyond the loaded totals, e.g. after the unit change emptied mItems, gets
                // an all-zero placeholder, so every total is hidden.
                if (position < mItems.size())
                    { item = mItems.get(position); }
                else {
                    item = new AttendanceListItem();
                    item.totalsMap = new int[Attendance.AttendanceValue.values().length];
                }
                displayTotal(rowView, R.id.present, item, Attendance.AttendanceValue.Present);
                displayTotal(rowView, R.id.absentExcused, item, Attendance.AttendanceValue.AbsentExcused);
                displayTotal(rowView, R.id.absentUnexcused, item, Attendance.AttendanceValue.AbsentUnexcused);
                displayTotal(rowView, R.id.tardy, item, Attendance.AttendanceValue.Tardy);
                displayTotal(rowView, R.id.leftEarly, item, Attendance.AttendanceValue.LeftEarly);
            }
            return rowView;
        }
    }
}
