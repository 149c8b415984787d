/*
 * Shows a class's students with plus and minus behavior totals for the date held in mApp, or, in
 * behavior view, one row per behavior type of the class with class-wide totals. _reloadData drives
 * each refresh. initBehaviors reloads the day's behaviors and rebuilds the type navigation items,
 * the adapter is told to redraw, and the toolbar is rebuilt. mBehaviorType is the shared filter
 * that onChanged sets and that getView and the status average read. mRefresh is set whenever a
 * child activity is launched, so onStart reloads on return.
 */
package org.zaldatro.trackccforandroid.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassBehaviorActivity extends StudentPickerActivity implements CalendarControl.CalendarAdapter, NavigationControl.NavigationListener {

    /**
     * Request code passed to startActivityForResult when the behavior legend editor is opened.
     */
    private static final int CUSTOMIZE_BEHAVIORS = 1;
    /**
     * Null means no filter, so totals cover all behavior types; otherwise only the chosen type's
     * aggregate is shown.
     */
    private Behavior.BehaviorType mBehaviorType;
    private NavigationControl mBehaviorTypeControl;
    private ArrayList<NavigationControl.NavigationItem> navigationItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) { return; }
        setContentView(R.layout.activity_class_behavior);
        // Must exist before initBehaviors, which clears and refills it.
        navigationItems = new ArrayList<>();
        mClass.loadStudents();
        // Sorting fixes the row order, and the row index passed to startNextActivity indexes this
        // same sorted list.
        Collections.sort(mClass.getStudents(), new Student.Comparator());
        initBehaviors();
        // The control is looked up only after initBehaviors, so the null check there skips
        // setItems on this first pass and the items are pushed here instead.
        mBehaviorTypeControl = findViewById(R.id.behavior_type);
        mBehaviorTypeControl.setItems(navigationItems);

        mBehaviorTypeControl.setListener(this);
        mStudentList.setAdapter(new BehaviorListAdapter(mClass));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before child activities are launched, so edits made there show on return; cleared so
        // a plain resume does not reload.
        if (mRefresh) {
            _reloadData();
            mRefresh = false;
        }
    }

    @Override
    protected void startNextActivity(int studentIndex) {
        // In behavior view the index is a behavior-type row position, not a student, because the
        // adapter then lists types.
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("Position", studentIndex);
        mRefresh = true;
        User u = this.mApp.getCurrentUser();
        if (u != null) {
            u.setSchoolClass(this.mClass);
            if (mApp.isBehaviorView())
                this.startActivity(EditClassBehaviorActivity.class, studentIndex, extras, true);
            else {
                // A negative index launches without selecting a student.
                if (studentIndex >= 0) u.setStudent(this.mClass.getStudents().get(studentIndex));
                this.startActivity(StudentBehaviorActivity.class, studentIndex, extras, true);
            }
        } else {
            Utils.wtf();
        }
    }

    @Override
    public boolean hasDataOnDate(GregorianCalendar date) {
        // Lets the calendar mark days on which this class has any stored behavior.
        return (this.getDb().hasBehaviors(this.mClass, date.getTimeInMillis()));
    }

    @Override
    public void onDateChanged(CalendarControl calendarControl, GregorianCalendar calendar) {
        super.onDateChanged(calendarControl, calendar);
        // Behaviors are loaded for mApp's date, so a new date needs a full reload.
        _reloadData();
    }

    @Override
    public void onChanged(NavigationControl control, NavigationControl.NavigationItem navigationItem) {
        // The "all types" item carries a null tag, which clears the filter.
        mBehaviorType = (Behavior.BehaviorType) navigationItem.tag;
        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
        updateStatusText();
    }

    private void _reloadData() {
        // initBehaviors runs first so the redraw and the toolbar (whose clear-all button depends
        // on loaded behaviors) see fresh data.
        initBehaviors();
        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
        updateToolbarButtons();
    }

    private void initBehaviors() {
        // Each reload resets the filter to all types, even if a type was chosen before.
        mBehaviorType = null;
        // Type navigation appears only if behaviors loaded, the student view is active and at
        // least one type was recorded; otherwise there is a single untagged item.
        if (mClass.loadBehaviors(this.mApp.getDateMillis()) && !mApp.isBehaviorView() && (mClass.getRecordedBehaviorTypes().size() > 0))
            initBehaviorNavigation(mClass.getRecordedBehaviorTypes());
        else {
            navigationItems.clear();
            navigationItems.add(new NavigationControl.NavigationItem(getString(mApp.isBehaviorView() ? R.string.behavior : R.string.all_behavior_types), null));
        }
        if (mBehaviorTypeControl != null) mBehaviorTypeControl.setItems(navigationItems);
        updateStatusText();
    }

    @Override
    protected void onConfirmClicked(long action) {
        // Clears every student's behaviors for the current date, redraws, then posts teacher data
        // to the web.
        for (Student s : mClass.getStudents()) s.clearBehaviors(mApp.getDateMillis());
        _reloadData();
        getWeb().postTeacherData();
    }

    private void initBehaviorNavigation(ArrayList<Behavior.BehaviorType> behaviorTypes) {
        navigationItems.clear();
        // The untagged "all" item stays first, followed by one item per recorded type, labelled
        // with the class-specific name.
        navigationItems.add(new NavigationControl.NavigationItem(getString(R.string.all_behavior_types), null));
        for (Behavior.BehaviorType behaviorType : behaviorTypes) {
            navigationItems.add(new NavigationControl.NavigationItem(behaviorType.toString(mClass), behaviorType));
        }
    }


    @Override
    protected void addViewButton() {
        // The button is labelled with the view it switches to; pressing it flips the flag and
        // reloads.
        mToolBar.addButton(mApp.isBehaviorView() ? ToolbarButton.Name.StudentView : ToolbarButton.Name.BehaviorView, view -> {
            mApp.setBehaviorView(!(mApp.isBehaviorView()));
            _reloadData();
        });
    }


    @Override
    protected void addStudentSortButton(ArrayList<Student> data, ListView listView) {
        // Sorting applies only to student rows, so behavior view gets no sort button.
        if (!(mApp.isBehaviorView())) super.addStudentSortButton(data, listView);
    }

    @Override
    protected void addClearAllButton() {
        // Shown only when some student has a behavior; the check runs each time the toolbar is
        // built.
        if (showClearAll()) mToolBar.addButton(ToolbarButton.Name.ClearAll, (View view) -> {
            // Action id 1 comes back through onConfirmClicked.
            this.showConfirmDialog(this.getString(R.string.mark_all_not_recorded), 1L, true, false);
        });
    }

    @Override
    protected void addSelectOrCustomizeButton() {
        if (mApp.isBehaviorView()) {
            mToolBar.addButton(ToolbarButton.Name.EditBehaviorLegend, view -> {
                HashMap<String, Object> extras = new HashMap<>();
                extras.put("Mode", CustomizeActivity.LegendType.Behavior.toString());
                mApp.getCurrentUser().setSchoolClass(mClass);
                this.startActivityForResult(CustomizeActivity.class, CUSTOMIZE_BEHAVIORS, extras, false);
                // Set so the edited legend is reloaded when this activity starts again.
                mRefresh = true;
            });
        } else {
            mToolBar.addButton(ToolbarButton.Name.Select, (View view) -> startSelectMode());
        }

    }

    @Override
    protected void addExportCSVButton() {
        mToolBar.addButton(ToolbarButton.Name.ExportCSV, (View view) -> ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this));
    }

    @Override
    protected void addStatisticsButton() {
        mToolBar.addButton(ToolbarButton.Name.Statistics, (View view) -> {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("ClassId", mClass.getLocalId());
            this.startActivity(ClassBehaviorStatisticsActivity.class, extras, false);
            mRefresh = true;
        });
    }

    @Override
    protected void addExtraToolbarButtons() {
    }

    @Override
    public void exportCsvForPeriod(Period period) {
        // File name takes the form "Behavior - <class name> - <period name>".
        ExportCsv.writeCsv(ExportCsv.csvOfBehaviorsForClass(mClass, period), "Behavior - " + mClass.getName() + " - " + period.getName(), this);
    }

    /**
     * Returns true at the first student with any behavior, false for an empty class.
     */
    private boolean showClearAll() {
        for (Student student : mClass.getStudents()) {
            if (student.hasBehavior()) return (true);
        }
        return (false);
    }


    @Override
    protected void onPhotoDownload(Intent intent) {
        // Photos appear only in student rows.
        if (!mApp.isBehaviorView()) {
            ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
        }
    }

    @Override
    public void onDataDownload(Intent intent) {
        _reloadData();
    }

    /**
     * Each call checks the behavior-view flag afresh, so toggling the view and calling
     * dataSetChanged switches the list between types and students.
     */
    public class BehaviorListAdapter extends StudentListAdapter {

        public BehaviorListAdapter(SchoolClass sc) {
            super(sc);
        }

        @Override
        public int getCount() {
            return mApp.isBehaviorView() ? schoolClass.getBehaviorTypes().size() : super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return (mApp.isBehaviorView()) ? (schoolClass.getBehaviorTypes()).get(position).toString(schoolClass) : schoolClass.getStudents().get(position);
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) ClassBehaviorActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.row_behavior_plus_minus, parent, false);
            int plus;
            int minus;
            ImageView thumbnail = row.findViewById(R.id.photo);
            TextView rowText = row.findViewById(R.id.rowview);
            TextView totalPlusView = row.findViewById(R.id.plus);
            TextView totalMinusView = row.findViewById(R.id.minus);
            ImageView arrow = row.findViewById(R.id.arrow);
            if (mApp.isBehaviorView()) {
                Behavior.BehaviorType behaviorType = (schoolClass.getBehaviorTypes()).get(position);
                plus = schoolClass.getTotalValueForBehaviorType(behaviorType, true);
                minus = schoolClass.getTotalValueForBehaviorType(behaviorType, false);

                // The not-recorded icon is used when both class totals for the type are zero.
                thumbnail.setImageResource((plus == 0 && minus == 0) ? R.drawable.icon_36x36_attendance_na : R.drawable.icon_36x36_attendance_present);
                rowText.setText(((String) getItem(position)));
            } else {
                Student s = (Student) getItem(position);
                s.setThumbnailInView(thumbnail);
                rowText.setText(s.getName());
                // With a filter, students lacking that type show 0 and 0 rather than their overall
                // totals.
                if (mBehaviorType != null) {
                    plus = s.hasBehaviorType(mBehaviorType) ? (s.getAggregateBehaviors()).get(mBehaviorType).getPlusValue() : 0;
                    minus = s.hasBehaviorType(mBehaviorType) ? (s.getAggregateBehaviors()).get(mBehaviorType).getMinusValue() : 0;
                } else {
                    plus = s.hasBehavior() ? s.getTotalPlusBehavior() : 0;
                    minus = s.hasBehavior() ? s.getTotalMinusBehavior() : 0;
                }

                // In select mode the arrow becomes a checkmark visible only on selected students.
                if (mSelectMode != 0) {
                    arrow.setImageResource(R.drawable.checkmark);
                    arrow.setVisibility(schoolClass.isSelected(s) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            totalPlusView.setText(Behavior.formatValue(plus));
            totalMinusView.setText(Behavior.formatValue(minus));

            totalPlusView.setBackgroundResource(R.drawable.oval_green);
            totalMinusView.setBackgroundResource(R.drawable.oval_red);
            return row;
        }
    }

    /**
     * Result pair for the status bar: mean net points and how many students contributed.
     */
    private static class PointsClassAverage {
        double average;
        int studentCount;
    }


    /**
     * Averages net points over students with recorded data, honouring mBehaviorType. Example:
     * totals 3 and -1 plus one unrecorded student give total 2, count 2, average 1.0.
     */
    private ClassBehaviorActivity.PointsClassAverage _pointsClassAverage() {
        int total = 0;
        int studentCount = 0;

        for (Student s : mClass.getStudents()) {
            int points;
            if (mBehaviorType != null) {
                if (s.hasBehaviorType(mBehaviorType)) {
                    points = (s.getAggregateBehaviors()).get(mBehaviorType).getValue();
                } else {
                    points = Behavior.NOT_RECORDED;
                }
            } else {
                if (s.hasBehavior()) points = s.getTotalBehavior();
                else points = Behavior.NOT_RECORDED;
            }
            if (points != Behavior.NOT_RECORDED) {
                total += points;
                ++studentCount;
            }
        }

        PointsClassAverage a = new PointsClassAverage();
        // With no contributing students the average is 0.0 instead of a division by zero.
        a.average = studentCount == 0 ? 0.0 : ((double) total) / studentCount;
        a.studentCount = studentCount;
        return (a);
    }

    @Override
    public void updateStatusText() {
        if (mApp.isBehaviorView()) {
            mStatusBar.setText("Select behavior item");
        } else {
            if (mSelectMode != 0) {
                mStatusBar.setText("Select one or more students");
            } else if (!this.getDb().hasBehaviors(mClass, mApp.getDateMillis())) {
                mStatusBar.setText("Tap student to record behavior");
            } else {
                ClassBehaviorActivity.PointsClassAverage a = _pointsClassAverage();
                mStatusBar.setText(String.format("%d students - average %.1f", a.studentCount, a.average));
            }
        }
    }
}
