/*
 * Subclass of ClassStatisticsActivity that shows aika times over mPeriod. In aika view each row is
 * an aika type with its average time in the class; in student view each row is a student with the
 * total time for the selected type in mTypeIndex. initTypeData builds the type selector into
 * _typeItems and _typeIndex, and postInitStatistics copies these into the inherited mTypeItems and
 * mTypeIndex. Rows whose time is not positive show no arrow and cannot be opened.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name;

public class ClassAikaStatisticsActivity extends ClassStatisticsActivity {

    public class AikaListAdapter extends StudentListAdapter {

        AikaListAdapter(SchoolClass schoolClass) {
            super(schoolClass);
        }

        @Override
        public int getCount() {
            return mApp.isAikaView() ? schoolClass.getAikaTypes().size() : super.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (mApp.isAikaView()) {
                return Aika.getString(schoolClass.getAikaTypes().get(position), schoolClass);
            }
            else {
                return super.getItem(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_attendance_statistics, parent, false);
            ImageView photoView = (ImageView) rowView.findViewById(R.id.rowimage);
            TextView nameView = (TextView) rowView.findViewById(R.id.rowview);
            TextView totalView = (TextView) rowView.findViewById(R.id.total);
            // Computed once per row; it drives the icon in aika view, the total text and the
            // arrow.
            int time = _getTime(position);

            if (mApp.isAikaView()) {
                photoView.setImageResource((time > 0 ?
                        R.drawable.icon_36x36_attendance_present :
                        R.drawable.icon_36x36_attendance_na));
                nameView.setText((String) getItem(position));
            }
            else {
                Student student = (Student) getItem(position);
                student.setThumbnailInView(photoView);
                nameView.setText(student.getName());
                // Students not active in this class are drawn in gray.
                nameView.setTextColor(student.isActive(schoolClass) ? Color.BLACK : mApp.getResources().getColor(R.color.gray));
            }

            totalView.setText(Dates.toDurationString(time, true));
            // The arrow is hidden when time is 0 or less, matching startNextActivity, which
            // ignores such rows.
            rowView.findViewById(R.id.arrow).setVisibility(time <= 0 ?
                    View.INVISIBLE : View.VISIBLE);
            return rowView;
        }
    }

    private ArrayList<NavigationControl.NavigationItem> _typeItems;
    private int mTypeIndex;
    /**
     * Holds the type number found by initTypeData until postInitStatistics copies it into
     * mTypeIndex.
     */
    private int _typeIndex;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_class_aika_statistics;
    }

    @Override
    protected Class<?> getNextActivityClass() {
        // A type row opens the per-type detail screen; a student row opens that student's
        // statistics.
        return mApp.isAikaView() ?
                ClassAikaStatisticsDetailActivity.class : StudentAikaStatisticsActivity.class;
    }

    @Override
    protected ListAdapter getStudentListAdapter() {
        return new AikaListAdapter(mClass);
    }

    @Override
    protected void setType(Object type) {
        mTypeIndex = (int) type;
    }

    @Override
    protected void initStatistics(ArrayList<Student> students) {
    }

    private int _getTime(int position) {
        // Aika view averages the type at this position over the class; student view totals the
        // selected type for that student, both over mPeriod.
        if (mApp.isAikaView()) {
            int type = mClass.getAikaTypes().get(position);
            return Aika.averageTimeForTypeInClassDuringPeriod(type, mClass, mPeriod);
        }
        else {
            Student student = mClass.getStudents().get(position);
            return Aika.totalTimeForTypeInClassDuringPeriod(mTypeIndex, student, mClass, mPeriod);
        }
    }

    @Override
    boolean hasRecord(Period period) {
        return getDb().hasAikas(mClass, period);
    }

    @Override
    protected void initTypeControl() {
        if (mApp.isAikaView()) {
            // The type selector is hidden in aika view, since each row already is a type.
            mTypeControl.setVisibility(View.GONE);
        }
        else {
            mTypeControl.setVisibility(View.VISIBLE);
            super.initTypeControl();
        }
    }

    @Override
    protected void initTypeData() {
        _typeItems = new ArrayList<>();

        if (!mApp.isAikaView()) {
            // Only named types are added, each tagged with its type number rather than its list
            // position; if types 0 and 2 have names, the tags are 0 and 2.
            for (int i = 0; i < Aika.MAX_INDEX; i++) {
                String type = Aika.getString(i, mClass);
                if (!TextUtils.isEmpty(type)) {
                    _typeItems.add(new NavigationControl.NavigationItem(type, i));
                }
            }
            // A placeholder keeps the selector non-empty when no type has a name; it stands for
            // type 0, where mTypeIndex starts.
            if (_typeItems.isEmpty()) {
                _typeItems.add(new NavigationControl.NavigationItem(getString(R.string.aika), 0));
            }
            // Finds the item matching mTypeString and keeps its tag as the type number; in aika
            // view this is skipped and _typeIndex keeps its earlier value.
            _typeIndex = (int) _typeItems.get(getTypeIndex(mTypeString, _typeItems)).tag;
        }
    }

    @Override
    void postInitStatistics() {
        mTypeItems = _typeItems;
        mTypeIndex = _typeIndex;
    }

    @Override
    protected void addViewButton() {
        mToolBar.addButton(mApp.isAikaView() ? Name.StudentView : Name.AikaView, view -> {
            mApp.setAikaView(!mApp.isAikaView());
            // After flipping the mode, the data, status text and toolbar are all rebuilt for it.
            initData();
            updateStatusText();
            updateToolbarButtons();
        });
    }

    @Override
    protected void addStudentSortButton(ArrayList<Student> students, ListView lv) {
        if (!mApp.isAikaView()) {
            super.addStudentSortButton(students, null);
        }
    }

    @Override
    protected void addExtraToolbarButtons() {
        mToolBar.addButton(Name.Share, view -> shareScreen());
    }

    @Override
    protected void addExportCSVButton() {
        mToolBar.addButton(Name.ExportCSV, view -> ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this));
    }

    @Override
    protected void addStatisticsButton() {
    }

    @Override
    public void exportCsvForPeriod(Period period) {
        String csv = ExportCsv.csvOfAikaStatisticsForClass(mClass, period);
        ExportCsv.writeCsv(csv, "Activity statistics - " + mClass.getName() + " - " + period.getName(), this);
    }

    @Override
    protected void updateStatusText() {
        mStatusBar.setText(getString(mApp.isAikaView() ?
                R.string.average_time_for_all_students : R.string.total_time_for_each_student));
    }

    @Override
    protected void startNextActivity(int itemIndex) {
        if (_getTime(itemIndex) > 0) {
            super.startNextActivity(itemIndex);
        }
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        if (!mApp.isAikaView()) {
            ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
        }
    }
}
