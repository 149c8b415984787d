/*
 * Shows behavior statistics for a class over the period mPeriod, as plus and minus totals per
 * student or, in behavior view, per behavior type. Computation uses staged fields. initTypeData
 * builds the type filter items and _type, initStatistics sums each student's recorded values into
 * _items using that filter, and postInitStatistics copies the staged values into mItems,
 * mTypeItems and mType for the adapter. In behavior view, no per-student data is built; the
 * adapter asks Behavior for each type's class totals as rows are drawn.
 */
package org.zaldatro.trackccforandroid.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Behavior.BehaviorType;
import org.zaldatro.trackccforandroid.objects.Behavior.Points;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassBehaviorStatisticsActivity extends ClassStatisticsActivity {

    /**
     * totalMinus gathers values at or below zero, so it stays zero or negative. Example: values 2,
     * -1 and 3 give totalPlus 5 and totalMinus -1.
     */
    public static class BehaviorListItem {
        int totalPlus = 0;
        int totalMinus = 0;
    }

    /**
     * Starts empty so the adapter can draw before statistics are published.
     */
    private ArrayList<BehaviorListItem> mItems = new ArrayList<>();

    /**
     * Staging fields filled by initTypeData and initStatistics and published by
     * postInitStatistics.
     */
    private ArrayList<BehaviorListItem> _items;
    private ArrayList<NavigationControl.NavigationItem> _typeItems;

    private BehaviorType _type;
    private BehaviorType mType;

    @Override
    protected Class<?> getNextActivityClass() {
        // Behavior-type rows open a class detail screen; student rows open that student's
        // statistics.
        return mApp.isBehaviorView() ? ClassBehaviorStatisticsDetailActivity.class : StudentBehaviorStatisticsActivity.class;
    }

    @Override
    protected ListAdapter getStudentListAdapter() {
        return new BehaviorListAdapter(mClass);
    }

    @Override
    protected void setType(Object t) {
        // Receives the tag of a navigation item, which is null for the "all types" item.
        mType = (BehaviorType) t;
    }

    /**
     * Uses the map as a set: each behavior type recorded in the period maps to itself, so repeats
     * collapse.
     */
    private HashMap<Behavior.BehaviorType, Behavior.BehaviorType> _recordedBehaviorTypes() {
        HashMap<Behavior.BehaviorType, Behavior.BehaviorType> types = new HashMap<>();

        for (Behavior behavior : this.getDb().loadBehaviorsByPeriod(mClass, mPeriod.getStartDate(), mPeriod.getEndDate())) {
            if (behavior.getValue() != Behavior.NOT_RECORDED) {
                Behavior.BehaviorType t = behavior.getBehaviorType();
                types.put(t, t);
            }
        }
        return (types);
    }

    boolean hasRecord(Period period) {
        return (this.getDb().hasBehaviors(mClass, period));
    }

    protected void initTypeControl() {
        // The type filter is hidden in behavior view, where the rows are already types.
        if (mApp.isBehaviorView()) mTypeControl.setVisibility(View.GONE);
        else {
            mTypeControl.setVisibility(View.VISIBLE);
            super.initTypeControl();
        }
    }

    protected void initTypeData() {
        _typeItems = new ArrayList<>();

        if (!mApp.isBehaviorView()) {
            for (BehaviorType behaviorType : BehaviorType.values()) {
                // Notes and types without a label in this class are left out of the filter.
                if (behaviorType != BehaviorType.Notes && !TextUtils.isEmpty(behaviorType.toString(mClass))) {
                    _typeItems.add(new NavigationControl.NavigationItem(behaviorType.toString(mClass), behaviorType));
                }
            }
            // If no type qualifies, a single untagged "Behavior" item is shown; otherwise an
            // untagged "all types" item goes first.
            if (_typeItems.isEmpty()) {
                _typeItems.add(new NavigationControl.NavigationItem(this.getString(R.string.behavior), null));
            } else {
                _typeItems.add(0, new NavigationControl.NavigationItem(this.getString(R.string.all_behavior_types), null));
            }
            // The selected item's tag becomes the filter, found by getTypeIndex from mTypeString.
            _type = (BehaviorType) _typeItems.get(this.getTypeIndex(mTypeString, _typeItems)).tag;
        }
    }

    protected void initStatistics(ArrayList<Student> students) {
        // One item per student in list order, so adapter positions line up with students.
        _items = new ArrayList<>();
        if (!mApp.isBehaviorView()) {
            for (Student student : students) {
                BehaviorListItem item = new BehaviorListItem();
                // Set before loading, giving the per-student load this class context.
                student.setCurrentClass(mClass);
                for (Behavior behavior : Behavior.loadForPeriod(student, mClass, mPeriod.getStartDate(), mPeriod.getEndDate())) {
                    int points = behavior.getValue();
                    if (points != Behavior.NOT_RECORDED) {
                        BehaviorType t = behavior.getBehaviorType();
                        // When a type is chosen, values of other types are skipped.
                        if (_type != null && t != _type) continue;
                        if (points > 0) item.totalPlus += points;
                        else item.totalMinus += points;
                    }
                }
                _items.add(item);
            }
        }
    }

    /**
     * Publishes the staged results in one step for the adapter and type control.
     */
    void postInitStatistics() {
        mItems = _items;
        mTypeItems = _typeItems;
        mType = _type;
    }

    @Override
    protected void addViewButton() {
        mToolBar.addButton(mApp.isBehaviorView() ? ToolbarButton.Name.StudentView : ToolbarButton.Name.BehaviorView, view -> {
            mApp.setBehaviorView(!(mApp.isBehaviorView()));
            // Rebuilds data and toolbar because both depend on the view flag.
            initData();
            updateToolbarButtons();
        });
    }

    @Override
    protected void addStudentSortButton(ArrayList<Student> data, ListView listView) {
        // No ListView is passed to the base sort button.
        if (!(mApp.isBehaviorView())) super.addStudentSortButton(data, null);
    }

    @Override
    protected void addExtraToolbarButtons() {
        mToolBar.addButton(ToolbarButton.Name.Share, (View view) -> {
            shareScreen();
        });
    }

    @Override
    protected void addExportCSVButton() {
        mToolBar.addButton(ToolbarButton.Name.ExportCSV, (View view) -> ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this));
    }


    public void exportCsvForPeriod(Period period) {
        ExportCsv.writeCsv(ExportCsv.csvOfBehaviorStatisticsForClass(mClass, period), "Behavior statistics - " + mClass.getName() + " - " + period.getName(), this);
    }


    public class BehaviorListAdapter extends StudentListAdapter {

        BehaviorListAdapter(SchoolClass sc) {
            super(sc);
        }

        @Override
        public int getCount() {
            return mApp.isBehaviorView() ? schoolClass.getBehaviorTypes().size() : super.getCount();
        }

        @Override
        public Object getItem(int position) {
            // In behavior view the item is the type's class-specific label; getView casts it to
            // String.
            return (mApp.isBehaviorView()) ? (schoolClass.getBehaviorTypes()).get(position).toString(schoolClass) : super.getItem(position);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ClassBehaviorStatisticsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.row_behavior_plus_minus, parent, false);
            int plus;
            int minus;
            ImageView thumbnail = row.findViewById(R.id.photo);
            TextView rowText = row.findViewById(R.id.rowview);
            TextView totalPlusView = row.findViewById(R.id.plus);
            TextView totalMinusView = row.findViewById(R.id.minus);
            if (mApp.isBehaviorView()) {
                BehaviorType behaviorType = (schoolClass.getBehaviorTypes()).get(position);
                // Type totals are computed per drawn row from the class and period.
                Points points = Behavior.behaviorPointsForTypeInClassDuringPeriod(behaviorType, schoolClass, mPeriod);
                plus = points.getPlusValue();
                minus = points.getMinusValue();
                thumbnail.setImageResource((plus == 0 && minus == 0) ? R.drawable.icon_36x36_attendance_na : R.drawable.icon_36x36_attendance_present);
                rowText.setText(((String) getItem(position)));
            } else {
                Student s = (Student) getItem(position);
                s.setThumbnailInView(thumbnail);
                rowText.setText(s.getName());
                // Students inactive in this class are drawn in gray.
                rowText.setTextColor(s.isActive(schoolClass) ? Color.BLACK : mApp.getResources().getColor(R.color.gray));
                // Falls back to zero totals when the position is beyond the published items.
                BehaviorListItem item = (position < mItems.size()) ? mItems.get(position) : new BehaviorListItem();
                plus = item.totalPlus;
                minus = item.totalMinus;
            }

            String plusString;
            String minusString;

            totalPlusView.setText((plusString = Behavior.formatValue(plus)));
            totalMinusView.setText((minusString = Behavior.formatValue(minus)));
            totalPlusView.setBackgroundResource(R.drawable.oval_green);
            totalMinusView.setBackgroundResource(R.drawable.oval_red);
            // Labels longer than three characters use 14sp instead of 18sp so they fit the oval.
            totalPlusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, plusString.length() > 3 ? 14 : 18);
            totalMinusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, minusString.length() > 3 ? 14 : 18);
            return row;
        }
    }

    @Override
    protected void updateStatusText() {
        // Shows the class size with a localized plural, e.g. "12 students".
        mStatusBar.setText(String.format((Locale.getDefault()), "%d %s", mClass.getStudents().size(), getResources().getQuantityString(R.plurals.students, mClass.getStudents().size())));
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        if (!mApp.isBehaviorView()) {
            ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
        }
    }

    protected int getLayoutResource() {
        return R.layout.activity_class_behavior_statistics;
    }

    /**
     * No statistics button here, since this screen is the statistics view.
     */
    @Override
    protected void addStatisticsButton() {
        // do nothing
    }

}
