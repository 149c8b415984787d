/*
 * Edits behavior points and notes for one or several students on the date selected in the app,
 * inside a pager whose pages are BehaviorPageFragment instances. Plus and minus taps change the
 * students' behavior values in memory. Pending notes and dirty behaviors are written when a page
 * slides out, the date changes, the left nav button is pressed or the activity stops. _saveData
 * then posts teacher data to the web if anything was dirty. Two flags carry that state: mDirty is
 * set inside _saveData, while mSlideDirty is raised by slide-outs, deletes, time edits and date
 * changes; _saveData clears both.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Behavior.BehaviorType;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.TimePickerFragment;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class StudentBehaviorActivity extends PagerActivity {

	/**
	 * Confirm-dialog position that means "clear all". It is negative so onConfirmClicked can tell
	 * it apart from a log row index, which is zero or more.
	 */
	private static final int CONFIRM_CLEAR_ALL = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base activity reports the screen should not be built, nothing below runs.
		if (!shouldCreate())
			return;

		setContentView(R.layout.activity_pager_layout);

		if (mMultiSelect)
			setStatusText("");

        mNavBar.hideRightButton(true);

        // The left nav button saves first, so notes and dirty behaviors are flushed before the
        // lambda returns true.
        setLeftButtonOnClickListener(v -> { _saveData(); return true; });
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the current page already exists, its notes and photo are refreshed and the toolbar
		// is built at once. Otherwise the build is retried 50 ms later, by which time the page may
		// exist.
		if (mPagerAdapter.getCurrentPage() != null) {
            ((BehaviorPageFragment) mPagerAdapter.getCurrentPage()).updateStudentData();
            initToolbar();
        }
		else
			postInitToolbar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving on stop keeps pending notes and behavior changes whichever way the user leaves
		// the screen.
		_saveData();
	}
	
	@Override
	public String getGroupTitle() {
		return getString(R.string.group_behavior_title);
	}

	/**
	 * Request codes for the legend editor and the statistics screen; onActivityResult dispatches
	 * on them.
	 */
	private static final int CUSTOMIZE_BEHAVIORS = 1;
	private static final int BEHAVIOR_STATISTICS = 2;
	
	private void postInitToolbar() {
		Handler handler = new Handler();
		// Runs initToolbar 50 ms later on the looper of the calling thread; the Clear All check
		// inside it needs a current page.
		handler.postDelayed(StudentBehaviorActivity.this::initToolbar, 50);
	}
	
	protected void initToolbar() {
		
		// Buttons are removed first because this runs after every data change and slide-in;
		// without it the same buttons would pile up.
		mToolBar.deleteAllButtons();
		addToolbarSettings();
		
		if (!mMultiSelect) {

			// Clear All appears only when a page exists and the student has at least one of the
			// class's behavior types. Its dialog carries CONFIRM_CLEAR_ALL, so confirming deletes
			// everything on the page.
			if (mPagerAdapter.getCurrentPage() != null && showClearAll())
                mToolBar.addButton(ToolbarButton.Name.ClearAll, v -> showConfirmDialog(
                        getString(R.string.mark_all_not_recorded), CONFIRM_CLEAR_ALL, true, false));

            mToolBar.addButton(ToolbarButton.Name.EditBehaviorLegend, v -> {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Mode", CustomizeActivity.LegendType.Behavior.toString());
                // The class is stored on the current user before the legend editor opens; its
                // result returns under CUSTOMIZE_BEHAVIORS.
                mApp.getCurrentUser().setSchoolClass(getSchoolClass());
                startActivityForResult(CustomizeActivity.class, CUSTOMIZE_BEHAVIORS, params, false);
            });

            // Statistics opens for the pager's current item, which startNextActivity records in
            // mPosition.
            mToolBar.addButton(ToolbarButton.Name.Statistics, v -> startNextActivity(mPager.getCurrentItem()));
		}
	}

	/**
	 * Checks only the first current student and returns true as soon as that student has any of
	 * the class's behavior types. A class with no behavior types gives false.
	 */
	private boolean showClearAll() {
		
		if (mMultiSelect)
			return false;

		ArrayList<Student> students = mPagerAdapter.getCurrentStudents();
		Student student = students.get(0);

		ArrayList<BehaviorType> behaviorTypes = getSchoolClass().getBehaviorTypes();
		for (BehaviorType bt : behaviorTypes)
			if (student.hasBehaviorType(bt))
				return true;
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// bpf may be null when no page is current; only the statistics branch depends on it.
		BehaviorPageFragment bpf = ((BehaviorPageFragment) mPagerAdapter.getCurrentPage());

		if (data == null)
			Utils.wtf();
		else if (requestCode == CUSTOMIZE_BEHAVIORS) {
			// When the legend editor reports "modified", every created page reloads behaviors for
			// the app's date. An unmodified result leaves the pages untouched.
			boolean modified = data.getBooleanExtra("modified", false);
			if (modified) {
				for (PageFragment pf: mPagerAdapter.getFragments()) {
					if (pf != null)
						((BehaviorPageFragment) pf).loadBehaviorsForDate(mApp.getDate());
				}
			}
		}
		else if (requestCode == BEHAVIOR_STATISTICS && bpf != null) {
			// A missing "Position" extra defaults to mPosition, so nothing changes. Example:
			// returning 3 while on 1 makes student 3 current, loads their behaviors for the date,
			// moves the pager to 3, and refreshes notes and both lists.
			int position = data.getIntExtra("Position", mPosition);
			if (position != mPosition) {
				mPosition = position;
				Student student = getSchoolClass().getStudents().get(mPosition);
				mApp.getCurrentUser().setStudent(student);
				student.setBehaviors(student.loadBehaviorsForDate(mApp.getDateMillis()), mApp.getDateMillis());
				mPager.setCurrentItem(mPosition);
				bpf.updateStudentData();
				bpf._onDataChanged();
			}
		}
	}

	/**
	 * Refreshes every created page for the app's current date, loading behaviors first and then
	 * notes and photo; null entries are pages not created yet.
	 */
	private void _reloadData() {
		for (PageFragment pf: mPagerAdapter.getFragments()) {
			if (pf != null) {
				BehaviorPageFragment bpf = (BehaviorPageFragment) pf;
				bpf.loadBehaviorsForDate(mApp.getDate());
				bpf.updateStudentData();
			}
		}
	}
	
	/**
	 * sameNotes is computed once, before any notes are written, so changes made inside the loop
	 * cannot alter the check.
	 */
	private void _saveData() {
		boolean sameNotes = _sameNotes();
		for (Student student: mPagerAdapter.getCurrentStudents()) {
			// The notes of the current page are applied to every current student. In multi-select
			// mode this makes the shared text everyone's notes. An empty field over differing
			// notes leaves each student's notes as they are.
			String text = ((BehaviorPageFragment) mPagerAdapter.getCurrentPage()).notes.getText().toString().trim();
			if (!text.isEmpty() || sameNotes)
				student.setBehaviorNotes(text, mApp.getDateMillis());
			// Only students with dirty behaviors are saved; mDirty accumulates, so one dirty
			// student is enough to trigger the post.
			boolean bhDirty = student.anyDirtyBehavior();
			mDirty = mDirty || bhDirty;
			if (bhDirty)
				student.saveBehaviors();
		}
		// Posts once for the whole batch if this save, or an earlier slide, delete or time edit,
		// left anything dirty. Both flags are then cleared, so the next save posts only new
		// changes.
		if (mDirty || mSlideDirty)
			getWeb().postTeacherData();
		mDirty = mSlideDirty = false;
	}
	
	/**
	 * True when every current student's notes equal the first student's by Utils.equals; one
	 * student, or an empty list where the loop never runs, also gives true.
	 */
	private boolean _sameNotes() {
		ArrayList<Student> students = mPagerAdapter.getCurrentStudents();
		for (Student student : students)
			if (!Utils.equals(student.getBehaviorNotes(), students.get(0).getBehaviorNotes()))
				return false;
		return true;
	}

	/**
	 * Passes the position and the class's local id to the statistics screen; its answer comes back
	 * under BEHAVIOR_STATISTICS.
	 */
	private void startNextActivity(int currentItem) {
		mPosition = currentItem;
		HashMap<String, Object> params = new HashMap<>();
		params.put("Position", mPosition);
		params.put("ClassId", getSchoolClass().getLocalId());
        startActivityForResult(StudentBehaviorStatisticsActivity.class, BEHAVIOR_STATISTICS, mPosition, params, false);
    }

	/**
	 * Each page receives its pager position and the multi-select flag as arguments.
	 */
	@Override
	public PageFragment newFragmentInstance(int position, boolean multiSelect) {
		PageFragment stf = new BehaviorPageFragment();
		Bundle b = new Bundle();
		b.putInt("Position", position);
		b.putBoolean("MultiSelect", multiSelect);
		stf.setArguments(b);
		return stf;
	}

	@Override
	public void onSlideOut(Student student) {
		if (mPagerAdapter.getCurrentPage() != null) {
			student.setBehaviorNotes(((BehaviorPageFragment) mPagerAdapter.getCurrentPage()).notes.getText().toString().trim(), mApp.getDateMillis());
		}
		boolean bhDirty = student.anyDirtyBehavior();
		mSlideDirty = mSlideDirty || bhDirty;
		if (bhDirty)
			student.saveBehaviors();
	}

	@Override
	public void onSlideIn(Student student, int position) {
		// The toolbar is rebuilt only in single mode, since Clear All depends on the student now
		// shown.
		if (!mMultiSelect)
			initToolbar();
		checkUserDataUpdates();
	}

	@Override
	public boolean canSlideOut() {
		return true;
	}

	@Override
	protected void onPhotoDownload(Intent intent) {
		if (mPagerAdapter.getCurrentPage() != null) {
			((BehaviorPageFragment) mPagerAdapter.getCurrentPage()).updateStudentPhoto();
		}
	}

	@Override
	public void onDataDownload(Intent intent) {
		_reloadData();
	}

	/**
	 * A confirmPosition of zero or more is a log row picked by a delete button; a negative value
	 * is CONFIRM_CLEAR_ALL. A missing student or log, or an out-of-range row, is reported through
	 * Utils.wtf and nothing is deleted.
	 */
	@Override
	protected void onConfirmClicked(long confirmPosition) {
		BehaviorPageFragment bpf = (BehaviorPageFragment) mPagerAdapter.getCurrentPage();
		Student student = bpf.getStudent();
		if (confirmPosition >= 0) {
			if (student == null || student.getBehaviorLog() == null || confirmPosition >= student.getBehaviorLog().size()) {
				Utils.wtf();
				return;
			}
			bpf.deleteBehavior(student.getBehaviorLog().get((int) confirmPosition), false);
		}
		else
			bpf.deleteAllBehaviors();
		// Marks the deletion for posting, then reloads the student's behaviors for the date so the
		// aggregate rows reflect it before redrawing.
		mSlideDirty = true;
		student.setBehaviors(student.loadBehaviorsForDate(mApp.getDateMillis()), mApp.getDateMillis());
		bpf._onDataChanged();
	}

	/**
	 * One pager page with aggregated behavior rows, the day's log and a notes field; it also
	 * serves as the calendar's adapter and the time picker's listener. Rows and the log are read
	 * from getStudent(), while plus and minus taps apply to every student in mStudents.
	 */
	public static class BehaviorPageFragment extends PageFragment implements
			CalendarControl.CalendarAdapter, TimePickerFragment.Listener {

		@Override
		public String getTitle() {
			return getString(R.string.behavior) + " - " + mPagerActivity.getSchoolClass().getName();
		}

		private ListView behaviorList;
		private ListView logList;
		private TextView logTitle;
		public EditText notes;
		/**
		 * Multi-select only: one shared value per behavior type, shown in the rows instead of a
		 * single student's value. It is reset to not recorded on create and on each date load.
		 */
		private HashMap<BehaviorType, Integer> groupBehavior;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			mView = inflater.inflate(R.layout.activity_student_behavior, container, false);
			setCommonWidgets(mView);

			mCalendarControl.setCalendarAdapter(this);

			groupBehavior = new HashMap<>();
			resetGroupBehavior();

			behaviorList = mView.findViewById(R.id.behaviors);
            // Rows are the keys of the student's aggregate behavior map, in its iteration order.
            // getItem walks the keys to reach an index and returns null past the end.
            behaviorList.setAdapter(new ListViewAdapter() {
                @Override
                public int getCount() {
                    return getStudent().getAggregateBehaviors().size();
                }

                @Override
                public Object getItem(int position) {
                    int i = 0;
                    for (BehaviorType key : getStudent().getAggregateBehaviors().keySet()) {
                        if (i == position)
                            return key;
                        i++;
                    }
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A fresh row is inflated on every call, so tags and listeners are always set
                    // on a new view.
                    convertView = inflater.inflate(R.layout.row_student_behavior, parent, false);

                    BehaviorType bt = (BehaviorType) getItem(position);

                    TextView tv = convertView.findViewById(R.id.rowview);
                    tv.setText(bt.toString(mPagerActivity.getSchoolClass()));
                    TextView value = convertView.findViewById(R.id.value);
                    // Single mode shows the student's aggregate value; multi-select shows the
                    // shared group value.
                    int behavior = (!mMultiSelect ? getStudent().getAggregateBehaviors().get(bt).getValue() : groupBehavior.get(bt));
                    Behavior.setBehaviorIcon(value, behavior);
                    ImageView minus = convertView.findViewById(R.id.minus);
                    minus.setTag(bt);
                    minus.setOnClickListener(v -> {
                        if (mPagerActivity.mApp.getCurrentUser().getTeacher().getSettings().isAudibleBehaviorFeedback())
                            mPagerActivity.mApp.getSpp().playNegativeBeep();
                        BehaviorType bt1 = (BehaviorType) v.getTag();
                        // The group value moves first. Then each student's value is decremented
                        // only if it is not recorded or above MIN_VALUE, so a student already at
                        // MIN_VALUE stays there.
                        updateGroupBehaviorType(bt1, -1);
                        for (Student student: mStudents) {
                            int value1 = student.getAggregateBehaviors().get(bt1).getValue();
                            if (value1 == Behavior.NOT_RECORDED || value1 > Behavior.MIN_VALUE)
                                student.decrementBehavior(bt1, mPagerActivity.mApp.getDateMillis());
                        }
                        _onDataChanged();
                    });
                    // Read-only accounts get no plus or minus buttons.
                    minus.setVisibility(mAccount.isReadOnly() ? View.GONE : View.VISIBLE);
                    ImageView plus = convertView.findViewById(R.id.plus);
                    plus.setTag(bt);
                    plus.setOnClickListener(v -> {
                        if (mPagerActivity.mApp.getCurrentUser().getTeacher().getSettings().isAudibleBehaviorFeedback())
                            mPagerActivity.mApp.getSpp().playPositiveBeep();
                        BehaviorType bt12 = (BehaviorType) v.getTag();
                        // Mirrors minus: a student is incremented only while not recorded or below
                        // MAX_VALUE.
                        updateGroupBehaviorType(bt12, 1);
                        for (Student student: mStudents) {
                            int value12 = student.getAggregateBehaviors().get(bt12).getValue();
                            if (value12 == Behavior.NOT_RECORDED || value12 < Behavior.MAX_VALUE)
                                student.incrementBehavior(bt12, mPagerActivity.mApp.getDateMillis());
                        }
                        _onDataChanged();
                    });
                    plus.setVisibility(mAccount.isReadOnly() ? View.GONE : View.VISIBLE);

                    return convertView;
                }
            });
			ListViewAdapter.setListViewHeightBasedOnChildren(behaviorList, false);

			notes = mView.findViewById(R.id.notes);
			// Read-only accounts get no hint and a disabled notes field.
			notes.setHint(mAccount.isReadOnly() ? null : getString(R.string.student_notes_hint));
			scrollOnFocus(notes, mView);
			notes.setEnabled(!mAccount.isReadOnly());

			logList = mView.findViewById(R.id.log);

			logList.setAdapter(new ListViewAdapter() {
                @Override
                public int getCount() {
                    // Multi-select shows no log, which also keeps the log title hidden.
                    if (mMultiSelect)
                        return 0;
                    return getStudent().getBehaviorLog().size();
                }

                @Override
                public Object getItem(int position) {
                    return getStudent().getBehaviorLog().get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final Behavior bl = (Behavior) getItem(position);

                    LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_behavior_log, parent, false);

                    // Only recorded entries get a visible row. Others are hidden at zero height,
                    // so row positions still match getBehaviorLog indexes, which the delete dialog
                    // relies on.
                    if (bl.isRecorded()) {

                        TextView type = convertView.findViewById(R.id.type);
                        type.setText(bl.getBehaviorType().toString(mPagerActivity.getSchoolClass()));

                        TextView value = convertView.findViewById(R.id.value);
                        Behavior.setBehaviorIcon(value, bl.getValue());

                        TextView time = convertView.findViewById(R.id.time);
                        long created = bl.getCreated();
                        String dateTime;
                        // Entries created on the app's selected day show only the time; others
                        // show an ISO date. Tapping the time opens a picker for that entry.
                        if (Calendars.equalDays(mPagerActivity.mApp.getDateMillis(), created))
                            dateTime = Dates.toTimeOnlyString(created);
                        else
                            dateTime = Dates.toISODateString(created);
                        time.setText(dateTime);
                        time.setTag(bl);
                        time.setOnClickListener(v -> showTimePicker((TextView) v));

                        ImageView delete = convertView.findViewById(R.id.delete);
                        delete.setOnClickListener(v -> {
                            // The dialog carries the row position, and onConfirmClicked deletes
                            // getBehaviorLog().get(position) on confirm.
                            String text = MessageFormat.format(getString(R.string.delete_behavior_points), bl.getValue(), dateTime);
                            mPagerActivity.showConfirmDialog(text, position, true, true);
                        });
                        delete.setEnabled(!mAccount.isReadOnly());
                    } else {
                        convertView.setVisibility(View.GONE);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
                    }

                    return convertView;
                }
            });

			ListViewAdapter.setListViewHeightBasedOnChildren(logList, true);
			logTitle = mView.findViewById(R.id.log_title);
			// The log title is shown only when the log adapter has rows.
			logTitle.setVisibility(logList.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);

			// Notes and photo are filled only after every view above exists.
			updateStudentData();

			return mView;
		}

		/**
		 * Redraws both lists, updates the log title and height, and rebuilds the activity's
		 * toolbar, so Clear All follows whether behaviors remain.
		 */
		private void _onDataChanged() {
			((ListViewAdapter) behaviorList.getAdapter()).dataSetChanged();
			logTitle.setVisibility(logList.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);
			ListViewAdapter.setListViewHeightBasedOnChildren(logList, true);
			((ListViewAdapter) logList.getAdapter()).dataSetChanged();
			((StudentBehaviorActivity) mPagerActivity).initToolbar();
		}
		
		/**
		 * Moves the calendar selection and loads each student's behaviors for that day. Group
		 * values are then reset to not recorded, and the page is redrawn.
		 */
		public void loadBehaviorsForDate(GregorianCalendar date) {
			mCalendarControl.setSelectedDate(date);
			for (Student student: mStudents)
				student.setBehaviors(student.loadBehaviorsForDate(date.getTimeInMillis()), date.getTimeInMillis());
			resetGroupBehavior();
			_onDataChanged();
		}
		
		private void resetGroupBehavior() {
			groupBehavior.clear();
			SchoolClass sc = mPagerActivity.getSchoolClass();
			// -9999 marks a group value that has not been set yet
			for (Object bt: sc.getBehaviorTypes())
				groupBehavior.put((BehaviorType) bt, Behavior.NOT_RECORDED);
		}
		
		/**
		 * Ignored outside multi-select. An unrecorded group value takes the step itself, so a
		 * first plus stores 1 and a first minus stores -1. Otherwise the step is applied only if
		 * the result stays within MIN_VALUE to MAX_VALUE: a plus at MAX_VALUE keeps MAX_VALUE. A
		 * zero step keeps the existing value.
		 */
		private void updateGroupBehaviorType(BehaviorType bt, int value) {
            if (!mMultiSelect || groupBehavior == null)
                return;
            int existingValue = groupBehavior.get(bt);
            if (existingValue != Behavior.NOT_RECORDED) {
                if (value > 0) {
                    int newValue = existingValue + value;
                    value = (newValue <= Behavior.MAX_VALUE ? newValue : existingValue);
                } else if (value < 0) {
                    int newValue = existingValue + value;
                    value = (newValue >= Behavior.MIN_VALUE ? newValue : existingValue);
                }
                else
                    value = existingValue;
            }
            groupBehavior.put(bt, value);
		}
		
		/**
		 * Passes deleteAll as true, so only log entries are marked dirty, then clears both the
		 * notes field and the student's notes for the date.
		 */
		private void deleteAllBehaviors() {
            for (Behavior behavior : getStudent().getBehaviorLog())
                deleteBehavior(behavior, true);
            notes.setText(null);
            getStudent().setBehaviorNotes(null, mApp.getDateMillis());
		}
		
		/**
		 * Marks entries sharing the behavior's uuid dirty in the log and, for a single delete,
		 * also in the behaviors list. The behavior is then flagged deleted and dirty, saved, and
		 * mSlideDirty is raised so the next save posts it.
		 */
		private void deleteBehavior(Behavior behavior, boolean deleteAll) {
			Student student = getStudent();
			long now = System.currentTimeMillis();
			student.dirtyBehaviorsWithUuid(behavior.getUuid(), student.getBehaviorLog(), System.currentTimeMillis());
			if (!deleteAll)
				student.dirtyBehaviorsWithUuid(behavior.getUuid(), student.getBehaviors(), System.currentTimeMillis());
			behavior.setDeleted(true);
			behavior.setDirty(true);
			behavior.save(now);
			mPagerActivity.mSlideDirty = true;
		}

		/**
		 * The notes field shows text only when every student in mStudents has the shown student's
		 * notes; any difference leaves it empty. The field is rewritten only when its text
		 * differs.
		 */
		private void updateStudentData() {
			String allNotes = getStudent().getBehaviorNotes();
			for (Student student: mStudents) {
				String notes = student.getBehaviorNotes();
				if (allNotes != null && !Utils.equals(notes, allNotes)) {
					allNotes = null;
					break;
				}
			}
			if (!Utils.equals(notes.getText().toString(), allNotes))
				notes.setText(allNotes);
			updateStudentPhoto();
		}

		private void updateStudentPhoto() {
			// The photo is shown only in single mode and only while the page is attached to an
			// activity.
			if (!mMultiSelect && mPagerActivity != null)
				getStudent().setPhotoInView(mPagerActivity, mView, false);
		}
		
		/**
		 * The calendar marks days with stored behaviors for the shown student; multi-select marks
		 * none.
		 */
		@Override
		public boolean hasDataOnDate(GregorianCalendar dt) {
			if (!mMultiSelect)
				return getDb().hasBehaviors(getStudent(), mPagerActivity.getSchoolClass(), dt.getTimeInMillis());
			else
				return false;
		}

		@Override
		public void onDateChanged(CalendarControl cal, GregorianCalendar date) {
			// Notes and dirty behaviors are saved before mApp.setDate, so they land on the
			// previous date. Empty text over differing notes is skipped, as in _saveData.
			String text = notes.getText().toString().trim();
			boolean sameNotes = ((StudentBehaviorActivity) mPagerActivity)._sameNotes();
			for (Student student: mStudents) {
				if (!text.isEmpty() || sameNotes)
					student.setBehaviorNotes(text, mApp.getDateMillis());
				boolean bhDirty = student.anyDirtyBehavior();
				mPagerActivity.mSlideDirty = mPagerActivity.mSlideDirty || bhDirty;
				if (bhDirty)
					student.saveBehaviors();
			}
			// Only after saving does the app date change; every page then reloads for the new day.
			mApp.setDate(date);
			((StudentBehaviorActivity) mPagerActivity)._reloadData();
		}
		
		@Override
		public BaseActivity getActivity(CalendarControl calendar) {
			return mPagerActivity;
		}

		/**
		 * The picker starts at the entry's creation time, and the TextView is the object handed
		 * back to onTimePicked.
		 */
		private void showTimePicker(TextView tv) {
			Behavior bl = (Behavior) tv.getTag();
			GregorianCalendar dt = new GregorianCalendar();
			dt.setTimeInMillis(bl.getCreated());
			TimePickerFragment newFragment = new TimePickerFragment(dt, this, tv, mApp.isShowSeconds());
			newFragment.show(mPagerActivity.getSupportFragmentManager(), "timePicker");
		}
		
		@Override
		public void onTimePicked(Object object, int h, int m, int s) {
			TextView tv = (TextView) object;
			Behavior bl = (Behavior) tv.getTag();
			bl.getStudent().changeBehaviorCreatedTime(bl, h, m, s);
			tv.setText(Dates.toTimeOnlyString(bl.getCreated()));
			mPagerActivity.mSlideDirty = true;
		}

	}
	
}
