/*
 * Records timed activity entries of one type for every student in a class on the app's selected
 * date. Student rows show each student's latest entry with a live duration and a start/stop
 * button, and a log list below shows the type's entries with editable start and end times and a
 * delete button. _initData is the central reload: it saves pending entries, reloads them for the
 * date, rebuilds the log and starts or stops a one-second timer that redraws the student rows
 * while any recording runs. Edits set mModified so that _saveChanges also posts teacher data;
 * saving happens on stop, on the left navigation button, before leaving for another screen and
 * before every reload.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.TimePickerFragment;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class EditClassAikaActivity extends StudentPickerActivity implements CalendarControl.CalendarAdapter,
        NavigationControl.NavigationListener, TimePickerFragment.Listener {

    /**
     * Confirm-dialog tag for clearing all entries. Single deletes use log position plus one, which
     * is always positive, so onConfirmClicked can tell the two apart by sign.
     */
    private static final int CONFIRM_CLEAR_ALL = -1;

    /**
     * The activity type value taken from mClass.getAikaTypes(), not its position in that list; the
     * navigation items carry it as their tag.
     */
    private int mTypeIndex;
    /**
     * Entries of the current type for the loaded date, read directly by LogListAdapter; new
     * recordings are inserted at index 0 so they appear first.
     */
    private ArrayList<Aika> mAikaLog;
    /**
     * Null whenever no timer is running, which lets _startTimer skip creating a second one.
     */
    private Timer mTimer;
    private ListView mLogList;
    private RelativeLayout mLogTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before the layout is set when the base class decides the screen should not be
        // built.
        if (!shouldCreate()) return;

        setContentView(R.layout.activity_edit_class_aika);

        Bundle extras = getIntent().getExtras();
        // "Position" indexes the type list; for example, types [3, 7] with position 1 give
        // mTypeIndex 7 and select the second navigation item.
        int position = extras.getInt("Position");
        mTypeIndex = mClass.getAikaTypes().get(position);

        ArrayList<NavigationControl.NavigationItem> items = new ArrayList<>();
        NavigationControl navigationControl = (NavigationControl)findViewById(R.id.aika_type);
        navigationControl.setItems(items);
        navigationControl.setListener(this);

        // Items follow the order of getAikaTypes(), so the position passed to setSelected matches,
        // and each tag holds the type value that onChanged reads back.
        for (int index: mClass.getAikaTypes()) {
            items.add(new NavigationControl.NavigationItem(Aika.getString(index, mClass), index));
        }

        navigationControl.setItems(items);
        navigationControl.setSelected(position);

        // Sorts the class's own student list in place, so row positions and the index used by
        // startNextActivity refer to the same order.
        Collections.sort(mClass.getStudents(), new Student.Comparator());
        // Passes false because the adapters and mLogTitle are not set yet, and _onDataChanged
        // would dereference them.
        _initData(false);

        AikaListAdapter adapter = new AikaListAdapter(mClass);
        mStudentList.setAdapter(adapter);
        ListViewAdapter.setListViewHeightBasedOnChildren(mStudentList, false);

        mLogList = findViewById(R.id.log);
        mLogList.setAdapter(new LogListAdapter());
        ListViewAdapter.setListViewHeightBasedOnChildren(mLogList, false);
        mLogTitle = findViewById(R.id.log_title);
        mLogTitle.setVisibility(mLogList.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mRefresh is set before opening the statistics or student screen, so entries are reloaded
        // on return.
        if (mRefresh) {
            _initData(true);
            mRefresh = false;
        }
        // onStop cancels the timer, so it is restarted here if a recording is still running.
        if (_isRecording()) _startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        _stopTimer();
        _saveChanges();
    }

    @Override
    protected void updateNavigationBar() {
        super.updateNavigationBar();
        setLeftButtonOnClickListener(v -> {
            _saveChanges();
            return true;
        });
    }

    /**
     * Saves every student's entries inside one fast-save bracket; the upload is posted only when
     * something was edited, so a plain reload posts nothing.
     */
    private void _saveChanges() {
        mApp.beginFastSave();
        for (Student student : mClass.getStudents()) student.saveAikas();
        mApp.endFastSave();
        if (mModified) {
            getWeb().postTeacherData();
            mModified = false;
        }
    }

    @Override
    protected void onConfirmClicked(final long confirmTag) {
        // Marks every entry in the current log deleted with one shared timestamp, posts at once
        // and clears mModified because the change is already sent, then reloads.
        if (confirmTag == CONFIRM_CLEAR_ALL) {
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            long now = System.currentTimeMillis();
            mApp.beginFastSave();
            for (Aika aika : mAikaLog) {
                aika.setDeleted(true);
                aika.setDirty(true);
                aika.save(now);
            }
            mApp.endFastSave();
            getWeb().postTeacherData();
            mModified = false;
            _initData(true);

        } else if (confirmTag > 0) {
            // Converts the tag back to a log index, e.g. tag 3 deletes entry 2.
            _deleteAika((int)confirmTag - 1);
        }
    }

    @Override
    public boolean hasDataOnDate(GregorianCalendar date) {
        // Lets the calendar mark dates that have entries of the current type.
        return getDb().hasAikas(this.mClass, this.mTypeIndex, date.getTimeInMillis());
    }

    @Override
    public void onDateChanged(CalendarControl calendar, GregorianCalendar newDate) {
        super.onDateChanged(calendar, newDate);
        _initData(true);
    }

    @Override
    public void    onChanged(NavigationControl control, NavigationControl.NavigationItem currentItem) {
        mTypeIndex = (Integer)currentItem.tag;
        _initData(true);
    }

    private void _initData(boolean notifyChanged) {
        // Saves first so pending edits are written before loadAikas reads the new date's entries.
        _saveChanges();
        mClass.loadAikas(mApp.getDateMillis());
        _initLog(notifyChanged);
        // The timer runs only while some student's latest entry of this type is still recording.
        if (_isRecording()) _startTimer();
        else _stopTimer();
    }

    private void _initLog(boolean notifyChanged) {
        mAikaLog = mClass.getAikas(mTypeIndex);
        if (notifyChanged) _onDataChanged();
    }

    private void     _onDataChanged() {
        ListViewAdapter adapter = ((ListViewAdapter)mStudentList.getAdapter());
        adapter.dataSetChanged(false);

        mLogTitle.setVisibility(mLogList.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);
        // The log list is sized from its rows, so its height must be recomputed whenever the entry
        // count changes.
        ListViewAdapter.setListViewHeightBasedOnChildren(mLogList, true);
        ((ListViewAdapter)mLogList.getAdapter()).dataSetChanged();
        // Rebuilds the toolbar so that Clear All appears only while showClearAll holds.
        updateToolbarButtons();
    }

    /**
     * True as soon as any student has an entry of the current type.
     */
    private boolean     showClearAll() {
        for (Student student : mClass.getStudents()) {
            if (student.hasAikaType(mTypeIndex)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void addStatisticsButton() {
        mToolBar.addButton(ToolbarButton.Name.Statistics, v -> {
            HashMap<String, Object> data = new HashMap<>();
            data.put("ClassId", mClass.getLocalId());
            // Saves before opening statistics so they include current entries, and flags a reload
            // for the return.
            _saveChanges();
            startActivity(ClassAikaStatisticsActivity.class, data, false);
            mRefresh = true;
        });
    }

    @Override
    protected void addClearAllButton() {
        super.addClearAllButton();
        if (showClearAll()) {
            mToolBar.addButton(ToolbarButton.Name.ClearAll, v ->
                    showConfirmDialog(getString(R.string.mark_all_not_recorded), CONFIRM_CLEAR_ALL, true, false));
        }
    }

    @Override
    protected void addExportCSVButton() {
        mToolBar.addButton(ToolbarButton.Name.ExportCSV, v -> ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this));
    }

    @Override
    protected void addExtraToolbarButtons() {
    }

    @Override
    public void exportCsvForPeriod(Period period) {
        // The CSV name combines the class name and the chosen period's name.
        ExportCsv.writeCsv(ExportCsv.csvOfAikasForClass(mClass, period), "Activity - " + mClass.getName() + " - " + period.getName(), this);
    }

    /**
     * Checks only the last entry of each student's list for this type, the same entry the student
     * row displays.
     */
    private boolean _isRecording() {
        ArrayList<Aika> aikas;
        for (Student student : mClass.getStudents()) {
            aikas = student.getAikaMap().get(mTypeIndex);
            if (aikas != null) {
                if (!aikas.isEmpty() && aikas.get(aikas.size() - 1).isRecording()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void _startRecording(Student student) {
        // The new entry is dated the selected date, starts at the current time and has no end time
        // yet.
        Aika aika = new Aika(student, mTypeIndex);
        aika.setDate(mApp.getDateMillis());
        aika.setStartTimeInt(Utils.currentTimeInt());
        aika.setDirty(true);
        student.addAika(aika);

        mAikaLog.add(0, aika);
        mModified = true;
        // Starts the one-second refresh so the row's elapsed time updates live.
        _startTimer();
        _onDataChanged();
    }

    private void _stopRecording(Aika aika) {
        int timeInt = Utils.currentTimeInt();
        if (timeInt >= aika.getStartTimeInt()) {
            aika.setEndTimeInt(timeInt);
        } else {
            // The current time is earlier than the start, as when a recording runs past midnight.
            // The end is pinned to MAX_TIME_INT so it never comes before the start.
            aika.setEndTimeInt(Aika.MAX_TIME_INT);
        }
        aika.setDirty(true);
        mModified = true;
        // The timer keeps running while another student is still recording.
        if (!_isRecording()) _stopTimer();
        _onDataChanged();
    }

    private void _startTimer() {
        // Fires immediately and then every 1000 ms on the timer's thread; the redraw is posted to
        // the main looper because views may only be touched on the UI thread.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() ->
                            ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged());
                }
            }, 0, 1000);
        }
    }

    private void _stopTimer() {
        if (mTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and _startTimer
            // will build a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void _deleteAika(int index) {
        // An index past the log's end goes to Utils.wtf instead of deleting.
        if (index < mAikaLog.size()) {
            Aika aika = mAikaLog.get(index);
            long now = System.currentTimeMillis();
            aika.setDeleted(true);
            aika.setDirty(true);
            aika.save(now);
            mModified = true;
            // Reloads from storage rather than removing the item from the list.
            _initData(true);

        } else Utils.wtf();
    }

    private void    showTimePicker(TextView timeButton, boolean startTime) {

        final Aika aika = (Aika)timeButton.getTag();
        // The edited end is stored on the entry itself, which the button carries as its tag, so
        // onTimePicked knows which time to change.
        aika.setEditingStart(startTime);

        int time = startTime ? aika.getStartTimeInt() : aika.getEndTimeInt();
        // An unset time of zero opens the picker at the current time.
        if (time == 0) time = Utils.currentTimeInt();
        GregorianCalendar calendar = Utils.calendarFromTimeInt(time);

        TimePickerFragment timePicker = new TimePickerFragment(calendar, this, timeButton, true);
        timePicker.show(getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void onTimePicked(Object buttonObject, int hour, int minute, int second) {
        TextView button = (TextView)buttonObject;

        Aika aika = (Aika)button.getTag();
        int newTimeInt = Utils.timeIntFromHms(hour, minute, second);

        // Start Time must be earlier than end time
        if (aika.isEditingStart() && aika.getEndTimeInt() != 0 && newTimeInt >= aika.getEndTimeInt()) {
            showAlert(getString(R.string.start_before_end));
            return;
        }
        // End Time must be later than start time
        if (!aika.isEditingStart() && newTimeInt <= aika.getStartTimeInt()) {
            showAlert(getString(R.string.end_before_start));
            return;
        }
        if (aika.isEditingStart()) {
            aika.setStartTimeInt(newTimeInt);
        } else {
            aika.setEndTimeInt(newTimeInt);
        }
        // Clears the flag so a later picker opening starts from a known state.
        aika.setEditingStart(false);
        aika.setDirty(true);
        mModified = true;
        _onDataChanged();
    }

    @Override
    protected void startNextActivity(int position) {
        // Positions outside the student list go to Utils.wtf.
        if (position >= 0 && position < mClass.getStudents().size()) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("Position", position);
            _saveChanges();
            mRefresh = true;
            // Sets the current class and student on the current user before the student screen
            // opens.
            mApp.getCurrentUser().setSchoolClass(mClass);
            mApp.getCurrentUser().setStudent(mClass.getStudents().get(position));
            startActivity(StudentAikaActivity.class, position, data, true);

        } else Utils.wtf();
    }

    /**
     * Lists mAikaLog in its order; each delete button's confirm tag is its position plus one.
     */
    public class LogListAdapter extends ListViewAdapter {

        @Override
        public int getCount() {
            return mAikaLog.size();
        }

        @Override
        public Object getItem(int position) {
            return mAikaLog.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Aika     aika = (Aika)getItem(position);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View     theView = inflater.inflate(R.layout.row_aika_log, parent, false);
            if (aika != null) {
                TextView nameView = theView.findViewById(R.id.rowview);
                nameView.setText(aika.getStudent().getName());

                TextView subrowView = theView.findViewById(R.id.subrowview);
                // Shows a duration only for entries that are recorded, and leaves the subrow empty
                // otherwise.
                subrowView.setText(aika.isRecorded() ? aika.getDurationString() : null);

                TextView startTimeView = theView.findViewById(R.id.start_time);
                startTimeView.setText(aika.getStartTimeString());
                startTimeView.setTag(aika);
                startTimeView.setOnClickListener(v -> showTimePicker((TextView)v, true));

                TextView endTimeView = theView.findViewById(R.id.end_time2);
                endTimeView.setText(aika.getEndTimeString());
                endTimeView.setTag(aika);
                endTimeView.setOnClickListener(v -> showTimePicker((TextView)v, false));

                ImageView deleteView = theView.findViewById(R.id.delete);
                deleteView.setOnClickListener(v -> {
                    String message = mApp.getString(R.string.delete_this_aika);
                    showConfirmDialog(message, position + 1, true, true);
                });
                // The delete button stays visible but is disabled for read-only accounts.
                deleteView.setEnabled(!mAccount.isReadOnly());

            } else {
                // A null entry yields a hidden zero-height row instead of an empty one.
                theView.setVisibility(View.GONE);
                theView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
            return theView;
        }
    }

    public class AikaListAdapter extends StudentListAdapter {

        public AikaListAdapter(SchoolClass c) {
            super(c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View    theView = inflater.inflate(R.layout.row_aika_arrow, parent, false);
            Student student = (Student)getItem(position);

            TextView nameView = theView.findViewById(R.id.rowview);
            nameView.setText(student.getName());

            ArrayList<Aika> aikas = student.getAikaMap().get(mTypeIndex);
            Aika aika = null;
            if (aikas != null && !aikas.isEmpty()) {
                aika = aikas.get(aikas.size() - 1);
            }
            TextView subrowView = theView.findViewById(R.id.subrowview);
            ImageView recordView = theView.findViewById(R.id.record);
            int duration = 0;
            int icon = R.drawable.icon_36x36_playback;

            // A running entry shows seconds elapsed since its start, e.g. started 10:00:00 and now
            // 10:02:05 gives 125; a finished one shows its stored duration; with no entry the row
            // shows zero and the play icon.
            if (aika != null) {
                if (aika.isRecording()) {
                    duration = Utils.currentTimeSeconds() - aika.getStartTimeSeconds();
                    icon = R.drawable.icon_36x36_record_stop;
                } else {
                    duration = aika.getDuration();
                }
            }
            subrowView.setText(Dates.toDurationString(duration, false));
            recordView.setImageResource(icon);

            // Final copy of the entry for the click lambda.
            final Aika aika0 = aika;
            TextView timeView = theView.findViewById(R.id.value);
            Aika.setAikaIcon(timeView, aika);

            recordView.setTag(student);
            // Stops the shown entry if it is recording, otherwise starts a new one for this
            // student.
            recordView.setOnClickListener(v -> {
                if (aika0 != null && aika0.isRecording()) {
                    _stopRecording(aika0);
                } else {
                    _startRecording(student);
                }
            });
            // Read-only accounts cannot start or stop recordings.
            recordView.setVisibility(mAccount.isReadOnly() ? View.GONE : View.VISIBLE);

            ImageView arrowView = theView.findViewById(R.id.arrow);
            // The tag carries the row position to startNextActivity.
            arrowView.setTag(position);
            arrowView.setOnClickListener(v ->
                    startNextActivity((int)v.getTag()));

            return theView;
        }
    }

    @Override
    protected void onPhotoDownload(Intent data) {
    }
}
