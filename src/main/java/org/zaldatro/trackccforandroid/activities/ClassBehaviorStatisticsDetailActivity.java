/*
 * Shows every recorded behavior of one behavior type for the current class and period as a list,
 * each row with the student, date, optional creation time and any note. onCreate reads the type
 * from the launching intent and wires a RecyclerView adapter over mBehaviors. _initBehaviorData
 * then fills that list from the database and merges matching note entries into it. The Sort button
 * flips mSortByName and re-sorts the same list through BehaviorComparator, which reads the flag at
 * compare time, and the export button writes the list in its current order to CSV.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassBehaviorStatisticsDetailActivity extends PeriodBaseActivity  {
	private SchoolClass mClass;
	private ArrayList<Behavior> mBehaviors;
	private RecyclerView mRecycler;
	private Behavior.BehaviorType mBehaviorType;

	private boolean mSortByName = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When shouldCreate refuses, the method returns before any layout or field is set up.
		if (!shouldCreate()) {
			return;
		}

		setContentView(R.layout.activity_class_behavior_statistics_detail);

		Intent intent = getIntent();

		mClass = mApp.getCurrentUser().getSchoolClass();
		// The "Position" extra is the tapped row, which indexes the class's behavior type list.
		mBehaviorType = mClass.getBehaviorTypes().get(intent.getIntExtra("Position", 0));
		
		// The period must be set before _initBehaviorData runs, since the database queries are
		// limited to it.
		mPeriod   = getPeriod();
		mBehaviors = new ArrayList<Behavior>();

		mNavBar.hideRightButton(true);
		mNavBar.setTitle(mClass.getName());

		mRecycler = (RecyclerView) findViewById(R.id.behaviors);
		mRecycler.setLayoutManager(new LinearLayoutManager(this));
		mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));

		mRecycler.setAdapter(new RecyclerView.Adapter() {

			@Override
			public int getItemCount() {
				return mBehaviors.size();
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.row_class_behavior_statistics_detail, parent, false);

				ViewHolder holder = new ViewHolder(view);
				return holder;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				ViewHolder vh = (ViewHolder) holder;

				Behavior  behavior = mBehaviors.get(position);

				Behavior.setBehaviorIcon(vh.mIcon, behavior.getValue());

				// Rows are recycled, so both the plain name view and the name-with-note container
				// are set on every bind; otherwise a row that last showed a note would keep it
				// visible.
				if (TextUtils.isEmpty(behavior.getNotes())) {
					vh.mNameAndNote.setVisibility(View.GONE);
					vh.mNameText.setVisibility(View.VISIBLE);
					vh.mNameText.setText(behavior.getStudent().getName());
				} else {
					vh.mNameAndNote.setVisibility(View.VISIBLE);
					vh.mNameText.setVisibility(View.GONE);
					vh.mNameWithNoteText.setText(behavior.getStudent().getName());
				}

				vh.mDateText.setText(Dates.toAbbrevMonthString(behavior.getDate()));

				if (Calendars.equalDays(behavior.getDate(), behavior.getCreated())) {
					vh.mTimeText.setText(Dates.toTimeOnlyString(behavior.getCreated()));
				} else {
					// only show the time when the behavior was created on the day it is recorded for
					vh.mTimeText.setText(null);
				}

				vh.mNoteText.setText(behavior.getNotes());
			}

		});

		TextView titleText  = (TextView) findViewById(R.id.title);
		titleText.setText(mBehaviorType.toString(mClass));

		TextView periodText = (TextView) findViewById(R.id.period);
		periodText.setText(mPeriod.getName());

		_initBehaviorData();

		mToolBar.addButton(ToolbarButton.Name.Sort, view -> {
			// The flag is flipped first because BehaviorComparator reads mSortByName during the
			// sort, and the status text is then rewritten to match.
			mSortByName = !mSortByName;
			Collections.sort(mBehaviors, new BehaviorComparator());
			mRecycler.getAdapter().notifyDataSetChanged();

			_setStatusText();
		});

		mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> {
			// Exports the list in its current sort order, naming the file from the behavior type,
			// class and period names.
			ExportCsv.writeCsv(ExportCsv.csvOfBehaviors(mBehaviors),
					mBehaviorType.toString(mClass) + " - " + mClass.getName() + " - " + mPeriod.getName(),
					ClassBehaviorStatisticsDetailActivity.this);
		});

		_setStatusText();
	}

	private void _setStatusText() {
		setStatusText(getString(mSortByName ? R.string.sorted_by_student : R.string.sorted_by_date));
	}

	private void _initBehaviorData() {
		mBehaviors = new ArrayList<>();

		// The selected type and the Notes entries for the period go into one list so that notes
		// can be matched to behaviors after sorting.
		ArrayList<Behavior> behaviors = (ArrayList)getDb().loadBehaviorsByTypeAndPeriod(mClass, mBehaviorType, mPeriod);
		behaviors.addAll(getDb().loadBehaviorsByTypeAndPeriod(mClass, Behavior.BehaviorType.Notes, mPeriod));
		Collections.sort(behaviors, new Behavior.Comparator());

		// Walking the sorted list, each behavior of the selected type gets its student resolved
		// from the class and is kept. A Notes entry is compared only with the behavior kept just
		// before it, and when their creation times are equal its text is copied onto that
		// behavior. Notes that match nothing, and notes met before any kept behavior, are dropped.
		for (Behavior behavior : behaviors) {
			if (behavior.getBehaviorType() == mBehaviorType) {
				long studentId = behavior.getStudentId();
				behavior.setStudent(mClass.findStudent(studentId));

				mBehaviors.add(behavior);
			} else if (behavior.getBehaviorType() == Behavior.BehaviorType.Notes && !mBehaviors.isEmpty()) {
				Behavior lastBehavior = mBehaviors.get(mBehaviors.size() - 1);
				if (behavior.getCreated() == lastBehavior.getCreated()) {
					lastBehavior.setNotes(behavior.getNotes());
				}
			}
		}

		// The final order comes from BehaviorComparator, replacing the order Behavior.Comparator
		// gave for the merge.
		Collections.sort(mBehaviors, new BehaviorComparator());
	}

	/**
	 * Orders by newest date first unless mSortByName is set; then it orders by student name, with
	 * newest date as the tie-break. For dates 100 and 200, Long.compare(b2, b1) is positive when
	 * b1 is the 100 entry, so the 200 entry comes first.
	 */
	private class BehaviorComparator implements Comparator<Behavior> {
		@Override
		public int compare(Behavior b1, Behavior b2) {
			if (mSortByName) {
				int nameComp = Utils.compare(b1.getStudent().getName(), b2.getStudent().getName());
				return nameComp != 0 ? nameComp
									 : Long.compare(b2.getDate(), b1.getDate());
			} else {
				int dateComp = Long.compare(b2.getDate(), b1.getDate());
				return dateComp != 0 ? dateComp
									 : Utils.compare(b1.getStudent().getName(), b2.getStudent().getName());
			}
		}
	}

	/**
	 * Looks up the row's child views once per inflated row, so binding needs no repeated
	 * findViewById calls.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView mIcon;
		private final LinearLayout mNameAndNote;
		private final TextView mNameText;
		private final TextView mNameWithNoteText;
		private final TextView mDateText;
		private final TextView mTimeText;
		private final TextView mNoteText;

		private ViewHolder(View v) {
			super(v);

			mIcon = (TextView) v.findViewById(R.id.icon);
			mNameAndNote = (LinearLayout)v.findViewById(R.id.name_and_note);
			mNameText = (TextView) v.findViewById(R.id.name);
			mNameWithNoteText = (TextView) v.findViewById(R.id.name_with_note);
			mDateText = (TextView) v.findViewById(R.id.date);
			mTimeText = (TextView) v.findViewById(R.id.time);
			mNoteText = (TextView) v.findViewById(R.id.note);
		}
	}
}
