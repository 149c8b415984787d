/*
 * Records timed per-student entries (Aika objects) in a pager. Each page is an AikaPageFragment
 * that shows one student, or a multi-select group, for the app's selected date. The fragment's
 * record buttons create and stop entries, and a one-second timer refreshes elapsed times while a
 * recording runs. The activity's _saveData persists the current page on stop, slide-out, date
 * change, confirmed deletions and the left nav button, then posts teacher data when any dirty flag
 * is set. The fragment and the activity share state directly: mGroupAika, mNotes, mNotesDirty and
 * mSlideDirty.
 */
package org.zaldatro.trackccforandroid.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.TimePickerFragment;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class StudentAikaActivity extends PagerActivity {

    /**
     * Request codes let onActivityResult tell the two launched screens apart. CONFIRM_CLEAR_ALL is
     * negative so onConfirmClicked can tell it apart from a single-entry delete, whose id is a
     * 1-based index (0 is ignored).
     */
    private static final int CUSTOMIZE_AIKAS = 1;
    private static final int AIKA_STATISTICS = 2;
    private static final int CONFIRM_CLEAR_ALL = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class declines creation, the method returns before any layout or toolbar
        // setup.
        if (!shouldCreate()) { return; }
        setContentView(R.layout.activity_pager_layout);

        if (mMultiSelect) {
            setStatusText("");
        }

        mNavBar.hideRightButton(true);
        // The left nav button saves the current page first and then returns true.
        setLeftButtonOnClickListener(v -> { _saveData(); return true; });
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a live page, its notes and photo are refreshed and the toolbar is built now.
        // Otherwise the toolbar build is deferred, because initToolbar reads the current page.
        if (mPagerAdapter.getCurrentPage() != null) {
            ((AikaPageFragment) mPagerAdapter.getCurrentPage())._updateStudentData();
            initToolbar();
        } else {
            postInitToolbar();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on stop persists pending records and notes whenever the activity leaves the
        // foreground.
        _saveData();
    }

    @Override
    public String getGroupTitle() {
        return getString(R.string.group_aika_title);
    }

    private void postInitToolbar() {
        // The no-argument Handler posts to the calling thread's looper, so initToolbar runs on the
        // main thread after 50 ms. It runs once and does not retry.
        final Handler handler = new Handler();
        handler.postDelayed(this::initToolbar, 50);
    }

    protected void initToolbar() {
        // The toolbar is cleared before it is rebuilt, so the frequent calls from _onDataChanged
        // and onSlideIn never stack duplicate buttons.
        mToolBar.deleteAllButtons();
        addToolbarSettings();

        if (!mMultiSelect) {
            // Clear All appears only in single-student mode, and only when the current student has
            // at least one entry of a type this class uses.
            if (mPagerAdapter.getCurrentPage() != null && showClearAll()) {
                mToolBar.addButton(ToolbarButton.Name.ClearAll,
                        v -> showConfirmDialog(getString(R.string.mark_all_not_recorded), CONFIRM_CLEAR_ALL, true, false));
            }
            mToolBar.addButton(ToolbarButton.Name.EditAikaLegend, v -> {
                HashMap<String,Object> params = new HashMap<>();
                params.put("Mode", CustomizeActivity.LegendType.Aika.toString());
                // The current user's school class is set to this class before the legend editor
                // opens; the result returns as CUSTOMIZE_AIKAS.
                mApp.getCurrentUser().setSchoolClass(getSchoolClass());
                startActivityForResult(CustomizeActivity.class, CUSTOMIZE_AIKAS, params, false);
            });
            mToolBar.addButton(ToolbarButton.Name.Statistics, v -> startNextActivity(mPager.getCurrentItem()));
        }
    }

    /**
     * Checks only the first of the current students. It returns on the first class type the
     * student has; for example, types [2, 5] with the student holding type 5 gives true.
     */
    private boolean showClearAll() {
        if (mMultiSelect) { return false; }
        Student student = mPagerAdapter.getCurrentStudents().get(0);
        for (int aikaType : getSchoolClass().getAikaTypes()) {
            if (student.hasAikaType(aikaType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AikaPageFragment currentPage = (AikaPageFragment) mPagerAdapter.getCurrentPage();
        // A result without an Intent is reported through Utils.wtf, and nothing is reloaded.
        if (data == null) {
            Utils.wtf();
        } else if (requestCode == CUSTOMIZE_AIKAS) {
            // Only a legend edit flagged "modified" triggers a reload, and every created fragment
            // reloads for the app date because its rows depend on the legend.
            if (data.getBooleanExtra("modified", false)) {
                PageFragment[] fragments = mPagerAdapter.getFragments();
                for (PageFragment fragment: fragments) {
                    if (fragment != null) {
                        ((AikaPageFragment)fragment).loadAikasForDate(mApp.getDate());
                    }
                }
            }
        } else if (requestCode == AIKA_STATISTICS && currentPage != null) {
            // The statistics screen may return another student's position, and a missing extra
            // falls back to mPosition, which means no change. On a change, the student becomes
            // current, their entries are loaded for the app date, the pager moves, and the page
            // captured above is refreshed.
            int position = data.getIntExtra("Position", mPosition);
            if (position != mPosition) {
                mPosition = position;
                Student student = getSchoolClass().getStudents().get(mPosition);
                mApp.getCurrentUser().setStudent(student);
                student.setAikas(student.loadAikasForDate(mApp.getDateMillis()), mApp.getDateMillis());
                mPager.setCurrentItem(mPosition);
                currentPage._updateStudentData();
                currentPage._onDataChanged();
            }
        }
    }

    /**
     * Reloads every created page from storage for the app date and re-syncs its notes and photo;
     * it runs after data downloads and date changes.
     */
    private void _reloadData() {
        for (PageFragment fragment: mPagerAdapter.getFragments()) {
            if (fragment != null) {
                AikaPageFragment aikaFragment = (AikaPageFragment)fragment;
                aikaFragment.loadAikasForDate(mApp.getDate());
                aikaFragment._updateStudentData();
            }
        }
    }

    /**
     * Persists the current page and then clears the dirty flags, so the next call posts to the web
     * only when something new has changed.
     */
    private void _saveData() {
        AikaPageFragment page = (AikaPageFragment) mPagerAdapter.getCurrentPage();
        if (page == null) {
            Utils.wtf();
            return;
        }
        // The trimmed notes are read once; in multi-select mode the same text goes to every
        // student.
        String notes = page.mNotes.getText().toString().trim();

        if (mMultiSelect) {
            // Each pending group entry is cloned per student with a fresh UUID, so every student
            // gets a separate record. For example, 2 pending types × 3 students gives 6 clones.
            // The group map is cleared afterwards so a later save cannot add them again.
            for (Aika groupAika: page.mGroupAika.values()) {
                for (Student student: mPagerAdapter.getCurrentStudents()) {
                    Aika aika = groupAika.getClone();
                    aika.setUuid(UUID.randomUUID().toString());
                    aika.setStudent(student);
                    aika.setNotes(notes);
                    aika.setDirty(true);
                    student.addAika(aika);
                    student.saveAikas();
                    mDirty = true;
                }
            }
            page.mGroupAika.clear();
        } else {
            Student student = page.getStudent();
            if (student != null) {
                // Notes are written only when edited since the last load, so an unchanged field
                // never overwrites stored notes.
                if (page.mNotesDirty) {
                    student.setAikaNotes(notes);
                }
                // The student's entries are saved only if at least one is dirty. mDirty is OR-ed
                // so an earlier change is not lost.
                boolean dirty = student.anyDirtyAika();
                mDirty = mDirty || dirty;
                if (dirty) {
                    student.saveAikas();
                }
            } else {
                Utils.wtf();
            }
        }

        // mSlideDirty covers deletions and time edits made outside this method, which also need a
        // post even when no entry here is dirty.
        if (mDirty || mSlideDirty) {
            getWeb().postTeacherData();
        }
        page.mNotesDirty = false;
        mSlideDirty = false;
        mDirty = false;
    }

    /**
     * Passes the pager position and class id. The statistics screen's result comes back through
     * the AIKA_STATISTICS branch.
     */
    private void startNextActivity(int position) {
        mPosition = position;
        HashMap<String, Object> params = new HashMap<>();
        params.put("Position", mPosition);
        params.put("ClassId", getSchoolClass().getLocalId());
        startActivityForResult(StudentAikaStatisticsActivity.class, AIKA_STATISTICS, mPosition, params, false);
    }

    @Override
    public PageFragment newFragmentInstance(int position, boolean multiSelect) {
        PageFragment fragment = new AikaPageFragment();

        // Position and mode travel in the fragment arguments, which Android keeps when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putInt("Position", position);
        args.putBoolean("MultiSelect", multiSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean canSlideOut() {
        return true;
    }

    @Override
    public void onSlideOut(Student student) {
        // Saving on slide-out persists the leaving student's edits before the pager shows the next
        // one.
        _saveData();
    }

    @Override
    public void onSlideIn(Student student, int position) {
        // The toolbar is rebuilt for the incoming student because Clear All depends on that
        // student's entries.
        if (!mMultiSelect) {
            initToolbar();
        }
        checkUserDataUpdates();
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        if (mPagerAdapter.getCurrentPage() != null) {
            ((AikaPageFragment) mPagerAdapter.getCurrentPage())._updateStudentPhoto();
        }
    }

    @Override
    public void onDataDownload(Intent intent) {
        _reloadData();
    }

    @Override
    protected void onConfirmClicked(long alertId) {
        // alertId 0 does nothing. A positive id is the 1-based index built by a log row's delete
        // button, and a negative id means delete all. Afterwards the page is saved, which posts
        // because mSlideDirty is set, and it reloads from storage so deleted entries drop out.
        if (alertId != 0) {
            AikaPageFragment currentPage = (AikaPageFragment) mPagerAdapter.getCurrentPage();
            Student student = currentPage.getStudent();
            if (student != null) {
                if (alertId >= 0) {
                    currentPage._deleteAika(student.getAikas().get((int)alertId - 1));
                } else {
                    currentPage._deleteAllAikas();
                }
                mSlideDirty = true;
                _saveData();
                currentPage.loadAikasForDate(mApp.getDate());
            } else {
                Utils.wtf();
            }
        }
    }

    /**
     * One pager page: a row per class entry type with a record/stop button, a newest-first log of
     * the student's entries for the date, a notes field, and a calendar whose adapter is this
     * fragment.
     */
    public static class AikaPageFragment extends PagerActivity.PageFragment
            implements CalendarControl.CalendarAdapter, TimePickerFragment.Listener {

        /**
         * Non-null exactly while the one-second refresh is scheduled; _startTimer and _stopTimer
         * keep that true.
         */
        private Timer mTimer;
        private ListView mLogList;
        public EditText mNotes;
        private ListView mAikaList;
        /**
         * Multi-select only: pending entries keyed by type index, at most one per type, not
         * attached to any student until _saveData clones them.
         */
        private HashMap<Integer, Aika> mGroupAika;
        private RelativeLayout mLogTitle;
        /**
         * Set by every text change, including programmatic setText calls, so code that sets the
         * text itself resets it afterwards.
         */
        private boolean mNotesDirty;

        @Override
        public String getTitle() {
            return getString(R.string.aika) + " - " + mPagerActivity.getSchoolClass().getName();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.activity_student_aika, container, false);
            setCommonWidgets(mView);
            mCalendarControl.setCalendarAdapter(this);

            mGroupAika = new HashMap<>();
            _resetGroupAika();
            mAikaList = mView.findViewById(R.id.aikas);
            ListViewAdapter adapter = new ListViewAdapter() {

                @Override
                public int getCount() {
                    // One row per entry type of the class, and no rows while there is no current
                    // student.
                    return getStudent() != null ? mClass.getAikaTypes().size() : 0;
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
                    LayoutInflater inflater = (LayoutInflater) mPagerActivity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View row = inflater.inflate(R.layout.row_student_aika, parent, false);
                    if (getStudent() != null) {
                        Integer typeIndex = mClass.getAikaTypes().get(position);
                        Aika aika;
                        if (mMultiSelect) {
                            // In multi-select the row shows the pending group entry of that type.
                            // Otherwise it shows the last entry in the student's list for the
                            // type, or null when there is none.
                            aika = mGroupAika.get(typeIndex);
                        } else {
                            ArrayList<Aika> aikas = getStudent().getAikaMap().get(typeIndex);
                            if (aikas != null && !aikas.isEmpty()) {
                                aika = aikas.get(aikas.size() - 1);
                            } else {
                                aika = null;
                            }
                        }
                        TextView nameView = row.findViewById(R.id.rowview);
                        nameView.setText(Aika.getString(typeIndex, mPagerActivity.getSchoolClass()));
                        TextView commentView = row.findViewById(R.id.subrowview);

                        // A running recording shows seconds elapsed since its start, recomputed on
                        // each timer refresh; for example, a start at 36000 s and a current time
                        // of 36065 s shows 65. A stopped entry shows its stored duration, and no
                        // entry shows 0.
                        int duration = 0;
                        int drawable = R.drawable.icon_36x36_playback;
                        if (aika != null) {
                            if (aika.isRecording()) {
                                duration = Utils.currentTimeSeconds() - aika.getStartTimeSeconds();
                                drawable = R.drawable.icon_36x36_record_stop;
                            } else {
                                duration = aika.getDuration();
                            }
                        }
                        commentView.setText(Dates.toDurationString(duration, false));
                        ImageView button = row.findViewById(R.id.record);
                        button.setImageResource(drawable);

                        TextView aikaValue = row.findViewById(R.id.value);
                        Aika.setAikaIcon(aikaValue, aika);
                        button.setTag(typeIndex);
                        // The lambda needs an effectively final copy. A click stops this entry if
                        // it is recording and otherwise starts a new entry of the row's type.
                        Aika frozenAika = aika;
                        button.setOnClickListener(v -> {
                            if (frozenAika != null && frozenAika.isRecording()) {
                                _stopRecording(frozenAika);
                            } else {
                                _startRecording(typeIndex);
                            }
                        });

                        // Read-only accounts get no record button.
                        button.setVisibility(mAccount.isReadOnly() ? View.GONE : View.VISIBLE);
                    }

                    return row;
                }
            };

            mAikaList.setAdapter(adapter);
            ListViewAdapter.setListViewHeightBasedOnChildren(mAikaList, false);

            mNotes = mView.findViewById(R.id.notes);
            mNotes.setHint(mAccount.isReadOnly() ? null : getString(R.string.student_notes_hint));
            scrollOnFocus(mNotes, mView);
            mNotes.setEnabled(!mAccount.isReadOnly());
            mNotes.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mNotesDirty = true;
                }
            });
            // The notes field is hidden here, even though its text is still loaded and saved.
            mNotes.setVisibility(View.GONE);

            mLogList = mView.findViewById(R.id.log);
            mLogList.setAdapter(new ListViewAdapter() {

                @Override
                public int getCount() {
                    // The log is empty in multi-select mode because group entries exist only in
                    // mGroupAika until saved.
                    return (! mMultiSelect && getStudent() != null) ? getStudent().getAikas().size() : 0;
                }

                @Override
                public Object getItem(int position) {
                    Student student = getStudent();
                    if (student != null) {
                        // Reverses the order so the last stored entry comes first; with 4 entries,
                        // position 0 maps to index 3.
                        return getStudent().getAikas().get(student.getAikas().size() - position - 1);
                    }
                    Utils.wtf();
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Aika aika = (Aika) getItem(position);
                    LayoutInflater inflater = (LayoutInflater) mPagerActivity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View row = inflater.inflate(R.layout.row_aika_log, parent, false);
                    if (aika != null) {
                        TextView nameView = row.findViewById(R.id.rowview);
                        nameView.setText(Aika.getString(aika.getTypeIndex(), mPagerActivity.getSchoolClass()));

                        TextView subrowView = row.findViewById(R.id.subrowview);
                        subrowView.setText(aika.isRecorded() ? aika.getDurationString() : null);

                        TextView startTimeView = row.findViewById(R.id.start_time);
                        startTimeView.setText(aika.getStartTimeString());
                        startTimeView.setTag(aika);
                        startTimeView.setOnClickListener(v -> _showTimePicker((TextView) v, true));

                        TextView endTime = row.findViewById(R.id.end_time2);
                        endTime.setText(aika.getEndTimeString());
                        endTime.setTag(aika);
                        endTime.setOnClickListener(v -> _showTimePicker((TextView) v, false));

                        ImageView deleteButton = row.findViewById(R.id.delete);
                        deleteButton.setOnClickListener(v -> {
                            final String message = mApp.getString(R.string.delete_this_aika);
                            // Converts the row to the 1-based index onConfirmClicked expects. With
                            // 3 entries, row 0 gives 3, which maps back to getAikas().get(2).
                            int aikaIndex = getStudent().getAikas().size() - position;
                            mPagerActivity.showConfirmDialog(message, aikaIndex,true, true);
                        });
                        deleteButton.setEnabled(!mAccount.isReadOnly());
                    } else {
                        // A null item gives a hidden, zero-height row.
                        row.setVisibility(View.GONE);
                        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 0));
                    }
                    return row;
                }
            });

            ListViewAdapter.setListViewHeightBasedOnChildren(mLogList, true);

            mLogTitle = mView.findViewById(R.id.log_title);
            // The log heading is shown only while the log has rows; _onDataChanged repeats this
            // check.
            mLogTitle.setVisibility(mLogList.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);

            _updateStudentData();
            return mView;
        }

        @Override
        public void onStart() {
            super.onStart();
            // A recording that is still running restarts the refresh whenever the page becomes
            // visible; onStop cancels it so no timer outlives the page.
            if (_isRecording()) {
                _startTimer();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            _stopTimer();
        }

        private boolean _isRecording() {
            // Checks only the current student's entries, not pending group entries.
            return getStudent() != null && getStudent().isRecordingAika();
        }

        /**
         * The new entry gets the app's selected date and the current time as its start. In
         * multi-select it replaces any pending group entry of the same type; otherwise it is
         * attached to the student at once. No-op without a current student.
         */
        private void _startRecording(int typeIndex) {
            Student student = getStudent();
            if (student != null) {
                Aika aika = new Aika();
                aika.setTypeIndex(typeIndex);
                aika.setDate(mApp.getDateMillis());
                aika.setStartTimeInt(Utils.currentTimeInt());
                aika.setDirty(true);
                if (mMultiSelect && mGroupAika != null) {
                    mGroupAika.put(typeIndex, aika);
                } else {
                    aika.setStudent(student);
                    student.addAika(aika);
                }
                _startTimer();
                _onDataChanged();
            }
        }

        private void _stopRecording(Aika aika) {
            int endTime = Utils.currentTimeInt();
            if (endTime >= aika.getStartTimeInt()) {
                aika.setEndTimeInt(endTime);
            } else {
                // Recording ran past midnight: cap at end of day
                aika.setEndTimeInt(Aika.MAX_TIME_INT);
            }
            // Marked dirty so _saveData persists the new end time.
            aika.setDirty(true);

            // The refresh keeps running while any other entry of the student is still recording.
            if (! _isRecording()) {
                _stopTimer();
            }
            _onDataChanged();
        }

        private void _startTimer() {
            if (mTimer == null) {
                mTimer = new Timer();
                // TimerTask runs on the Timer's own thread, so the refresh is posted to the main
                // looper, where list views may be touched. The first run is immediate, then one
                // runs every 1000 ms.
                TimerTask update = new TimerTask() {
                    @Override
                    public void run() {
                        android.os.Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> ((ListViewAdapter) mAikaList.getAdapter()).dataSetChanged());
                    }
                };
                mTimer.schedule(update, 0, 1000);
            }
        }

        private void _stopTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        /**
         * Refreshes both lists, the log heading and the log height, then rebuilds the activity
         * toolbar, because Clear All visibility follows the data.
         */
        private void _onDataChanged() {
            ((ListViewAdapter) mAikaList.getAdapter()).dataSetChanged();
            mLogTitle.setVisibility(mLogList.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);
            ListViewAdapter.setListViewHeightBasedOnChildren(mLogList, true);
            ((ListViewAdapter) mLogList.getAdapter()).dataSetChanged();
            ((StudentAikaActivity) mPagerActivity).initToolbar();
        }

        /**
         * Loads every student on the page for the date, drops pending group entries, and starts or
         * stops the refresh to match whether a recording is running.
         */
        public void loadAikasForDate(GregorianCalendar date) {
            mCalendarControl.setSelectedDate(date);
            for (Student student: mStudents) {
                student.setAikas(student.loadAikasForDate(date.getTimeInMillis()), date.getTimeInMillis());
            }
            _resetGroupAika();
            if (_isRecording()) {
                _startTimer();
            } else {
                _stopTimer();
            }
            _onDataChanged();
        }

        private void _resetGroupAika() {
            mGroupAika.clear();
        }

        /**
         * Each entry is deleted and saved on its own. The notes are cleared with the dirty flag
         * reset, so the following _saveData does not write the cleared text.
         */
        private void _deleteAllAikas() {
            Student student = getStudent();
            if (student != null) {
                for (Aika aika : student.getAikas()) {
                    _deleteAika(aika);
                }
                mNotes.setText(null);
                mNotesDirty = false;
            }
        }

        /**
         * Deletion is a soft delete saved immediately with the current time. The activity's
         * mSlideDirty makes the next _saveData post to the web.
         */
        private void _deleteAika(Aika aika) {
            final long now = System.currentTimeMillis();
            aika.setDeleted(true);
            aika.setDirty(true);
            aika.save(now);
            mPagerActivity.mSlideDirty = true;
        }

        /**
         * Shows notes only when every student on the page has the same text; one mismatch shows
         * nothing. For example, "x" and "x" show "x", while "x" and "y" show empty. The text is
         * replaced only when it differs, and mNotesDirty is reset because setText fires the
         * watcher.
         */
        private void _updateStudentData() {
            if (getStudent() != null) {
                String aikaNotes = getStudent().getAikaNotes();
                for (Student s: mStudents) {
                    String notes = s.getAikaNotes();
                    if (aikaNotes != null && ! aikaNotes.equals(notes)) {
                        aikaNotes = null;
                        break;
                    }
                }
                if (! Utils.equals(mNotes.getText().toString(), aikaNotes)) {
                    mNotes.setText(aikaNotes);
                    mNotesDirty = false;
                }
            }
            _updateStudentPhoto();
        }

        private void _updateStudentPhoto() {
            if (! mMultiSelect && mPagerActivity != null && getStudent() != null) {
                getStudent().setPhotoInView(mPagerActivity, mView, false);
            }
        }

        @Override
        public boolean hasDataOnDate(GregorianCalendar date) {
            // Marks calendar days that have stored entries for the student; days are never marked
            // in multi-select.
            return ! mMultiSelect && getStudent() != null && BaseActivity.getDb()
                    .hasAikas(getStudent(), mPagerActivity.getSchoolClass(), date.getTimeInMillis());
        }

        @Override
        public void onDateChanged(CalendarControl calendar, GregorianCalendar date) {
            StudentAikaActivity activity = (StudentAikaActivity) mPagerActivity;
            activity._saveData();
            mApp.setDate(date);
            activity._reloadData();
        }

        @Override
        public BaseActivity getActivity(CalendarControl calendar) {
            return mPagerActivity;
        }

        private void _showTimePicker(TextView view, boolean isStart) {
            // The entry travels in the view tag, and its editing flag tells onTimePicked which end
            // is being changed. An unset time, stored as 0, opens the picker at the current time.
            Aika aika = (Aika)view.getTag();
            aika.setEditingStart(isStart);
            int time = isStart ? aika.getStartTimeInt() : aika.getEndTimeInt();
            if (time == 0) {
                time = Utils.currentTimeInt();
            }
            GregorianCalendar initial = Utils.calendarFromTimeInt(time);

            new TimePickerFragment(initial, this, view, true).show(mPagerActivity.getSupportFragmentManager(), "timePicker");
        }

        @Override
        public void onTimePicked(Object context, int hour, int minute, int second) {
            TextView view = (TextView)context;
            Aika aika = (Aika) view.getTag();
            int time = Utils.timeIntFromHms(hour, minute, second);
            if (aika.isEditingStart() && aika.getEndTimeInt() != 0 && time >= aika.getEndTimeInt()) {
                mPagerActivity.showAlert(getString(R.string.start_before_end));
            } else if (! aika.isEditingStart() && time <= aika.getStartTimeInt()) {
                mPagerActivity.showAlert(getString(R.string.end_before_start));
            } else {
                if (aika.isEditingStart()) {
                    aika.setStartTimeInt(time);
                } else {
                    aika.setEndTimeInt(time);
                }
                aika.setEditingStart(false);
                aika.setDirty(true);
                _onDataChanged();
                mPagerActivity.mSlideDirty = true;
            }
        }
    }
}
