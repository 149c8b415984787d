/*
 * Shows a class's aika records for the app's current date in one list that switches, by
 * mApp.isAikaView(), between one row per aika type and one row per student. onCreate loads and
 * sorts the students, runs initAikas to load that date's aikas, and installs AikaListAdapter. Date
 * changes, data downloads, the view toggle and onStart (after a launched screen has set mRefresh)
 * all go through _reloadData, which reloads aikas, refreshes the adapter and rebuilds the toolbar.
 * Tapping a row opens EditClassAikaActivity for a type or StudentAikaActivity for a student. The
 * toolbar buttons offered depend on the current mode.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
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
import java.util.List;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name;

public class ClassAikaActivity extends StudentPickerActivity
        implements CalendarControl.CalendarAdapter, NavigationControl.NavigationListener {

    /**
     * Count, items and rows follow the view mode on each call, so switching modes needs only
     * dataSetChanged rather than a new adapter.
     */
    public class AikaListAdapter extends StudentListAdapter {

        public AikaListAdapter(SchoolClass schoolClass) {
            super(schoolClass);
        }

        @Override
        public int getCount() {
            return mApp.isAikaView() ? schoolClass.getAikaTypes().size() : super.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (mApp.isAikaView()) {
                // Items are the type's display string in aika view and Student objects otherwise;
                // getView casts to match.
                return Aika.getString(schoolClass.getAikaTypes().get(position), schoolClass);
            }
            else {
                return schoolClass.getStudents().get(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_aika, parent, false);
            ImageView photoView =  (ImageView) rowView.findViewById(R.id.photo);
            TextView nameView = (TextView) rowView.findViewById(R.id.rowview);
            ImageView timerView =  (ImageView) rowView.findViewById(R.id.rowimage);
            ImageView arrowView =  (ImageView) rowView.findViewById(R.id.arrow);

            if (mApp.isAikaView()) {
                int type = schoolClass.getAikaTypes().get(position);
                // A type gets the present icon when the class has a recorded entry of that type,
                // and the active timer when one is being recorded.
                photoView.setImageResource(schoolClass.hasRecordedAikaType(type) ?
                        R.drawable.icon_36x36_attendance_present : R.drawable.icon_36x36_attendance_na);
                nameView.setText((String) getItem(position));
                if (schoolClass.isRecordingAika(type)) {
                    timerView.setImageResource(R.drawable.icon_36x36_timer_active);
                }
            }

            else {
                Student student = (Student) getItem(position);
                student.setThumbnailInView(photoView);
                nameView.setText(student.getName());

                // An active recording takes precedence over an existing aika; with neither, the
                // timer image keeps whatever the layout gives it.
                if (student.isRecordingAika()) {
                    timerView.setImageResource(R.drawable.icon_36x36_timer_active);
                }
                else if (student.hasAika()) {
                    timerView.setImageResource(R.drawable.icon_36x36_attendance_present);
                }

                // In select mode the arrow becomes a checkmark, visible only on selected students.
                if (mSelectMode != 0) {
                    arrowView.setImageResource(R.drawable.checkmark);
                    arrowView.setVisibility((!schoolClass.isSelected(student) ? View.INVISIBLE : View.VISIBLE));
                }
            }
            return rowView;
        }
    }

    /**
     * Request code for the customize screen started from the legend button.
     */
    private static final int CUSTOMIZE_AIKAS = 1;

    private ArrayList<NavigationControl.NavigationItem> navigationItems;
    private NavigationControl mAikaTypeControl;
    /**
     * Reset to 0 by initAikas and set from the chosen selector item's tag.
     */
    private int mTypeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }
        setContentView(R.layout.activity_class_aika);

        navigationItems = new ArrayList<>();

        // Students are loaded and sorted before initAikas; mAikaTypeControl is still null here, so
        // initAikas skips setItems and the items are attached just below.
        mClass.loadStudents();
        Collections.sort(mClass.getStudents(), new Student.Comparator());
        initAikas();

        mAikaTypeControl =  findViewById(R.id.aika_type);
        mAikaTypeControl.setItems(navigationItems);
        mAikaTypeControl.setListener(this);

        StudentListAdapter studentListAdapter = new AikaListAdapter(mClass);
        mStudentList.setAdapter(studentListAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mRefresh is set whenever another screen is opened, so returning reloads the data once
        // and then clears the flag.
        if (mRefresh) {
            _reloadData();
            mRefresh = false;
        }
    }

    @Override
    protected void startNextActivity(int itemIndex) {
        HashMap<String, Object> users = new HashMap<>();
        users.put("Position", itemIndex);

        mRefresh = true;
        mApp.getCurrentUser().setSchoolClass(mClass);
        if (mApp.isAikaView()) {
            startActivity(EditClassAikaActivity.class, itemIndex, users, true);
        }
        else {
            if (itemIndex >= 0) {
                mApp.getCurrentUser().setStudent(mClass.getStudents().get(itemIndex));
            }
            startActivity(StudentAikaActivity.class, itemIndex, users, true);
        }
        mRefresh = true;
    }

    @Override
    public boolean hasDataOnDate(GregorianCalendar date) {
        // Lets the calendar mark dates that have aikas for this class.
        return getDb().hasAikas(mClass, date.getTimeInMillis());
    }

    @Override
    public void onDateChanged(CalendarControl calendarView, GregorianCalendar date) {
        super.onDateChanged(calendarView, date);
        _reloadData();
    }

    @Override
    public void onChanged(NavigationControl navigationControl, NavigationControl.NavigationItem item) {
        mTypeIndex = (int) item.tag;
        ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
        updateStatusText();
    }

    private void _reloadData() {
        initAikas();
        ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
        updateToolbarButtons();
    }

    private void initAikas() {
        // Resets the type selector to a single aika item and the index to 0 before loading the
        // app's current date.
        mTypeIndex = 0;
        navigationItems.clear();
        navigationItems.add(new NavigationControl.NavigationItem(getString(R.string.aika), null));
        if (mAikaTypeControl != null) {
            mAikaTypeControl.setItems(navigationItems);
        }
        mClass.loadAikas(mApp.getDateMillis());
        updateStatusText();
    }

    @Override
    protected void addExtraToolbarButtons() {

    }

    @Override
    protected void onConfirmClicked(long date) {
        List<Student> students = mClass.getStudents();
        for (Student student : students) {
            student.clearAikas(mApp.getDateMillis());
        }
        _reloadData();
        getWeb().postTeacherData();
    }

    @Override
    protected void addViewButton() {
        // The button names the mode it switches to; _reloadData rebuilds the toolbar, so its label
        // flips with each tap.
        mToolBar.addButton(mApp.isAikaView() ? Name.StudentView : Name.AikaView, view -> {
            mApp.setAikaView(!mApp.isAikaView());
            _reloadData();
        });
    }

    @Override
    protected void addStudentSortButton(ArrayList<Student> students, ListView lv) {
        // Sorting applies only to student rows; the aika view gets no sort button.
        if (!mApp.isAikaView()) {
            super.addStudentSortButton(students, lv);
        }
    }

    @Override
    protected void addClearAllButton() {
        // Clear All is offered only when at least one student has an aika.
        if (showClearAll()) {
            mToolBar.addButton(Name.ClearAll, v ->
                    showConfirmDialog(getString(R.string.mark_all_not_recorded),
                            1, true, false));
        }
    }

    @Override
    protected void addSelectOrCustomizeButton() {
        // In aika view the button opens CustomizeActivity in Aika legend mode with
        // CUSTOMIZE_AIKAS; mRefresh makes onStart reload the edited types.
        if (mApp.isAikaView()) {
            mToolBar.addButton(Name.EditAikaLegend, v -> {
                HashMap<String, Object> users = new HashMap<>();
                users.put("Mode", CustomizeActivity.LegendType.Aika.toString());
                mApp.getCurrentUser().setSchoolClass(mClass);
                startActivityForResult(CustomizeActivity.class, CUSTOMIZE_AIKAS, users, false);
                mRefresh = true;
            });
        }
        else {
            mToolBar.addButton(Name.Select, v -> startSelectMode());
        }
    }

    @Override
    protected void addExportCSVButton() {
        mToolBar.addButton(Name.ExportCSV, view -> ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this));
    }

    @Override
    protected void addStatisticsButton() {
        mToolBar.addButton(Name.Statistics, v -> {
            HashMap<String, Object> users = new HashMap<>();
            users.put("ClassId", mClass.getLocalId());
            startActivity(ClassAikaStatisticsActivity.class, users, false);
            mRefresh = true;
        });
    }

    @Override
    public void exportCsvForPeriod(Period period) {
        String csv = ExportCsv.csvOfAikasForClass(mClass, period);
        // The file name is built as "Activity - class name - period name".
        ExportCsv.writeCsv(csv, "Activity - " + mClass.getName() + " - " + period.getName(), this);
    }

    /**
     * Returns true at the first student with an aika; an empty class gives false.
     */
    private boolean showClearAll() {
        List<Student> students = mClass.getStudents();
        for (Student student : students) {
            if (student.hasAika()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        if (!mApp.isAikaView()) {
            ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
        }
    }

    @Override
    public void onDataDownload(Intent intent) {
        _reloadData();
    }

    @Override
    public void updateStatusText() {
        if (mApp.isAikaView()) {
            mStatusBar.setText(R.string.select_activity_item);
        }
        else if (mSelectMode != 0) {
            mStatusBar.setText(R.string.select_multiple_students);
        }
        else {
            if (!getDb().hasAikas(mClass, mApp.getDateMillis())) {
                mStatusBar.setText(R.string.tap_student_to_record_activity);
            }
        }
    }
}
