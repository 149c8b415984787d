/*
 * Lists the recorded gradings of one grading type for the current class and period, sortable by
 * date, student or grade. onCreate takes the type from the tapped row position, wires a
 * RecyclerView adapter over mGradings, and then loads the data, sets the status text and builds
 * the toolbar, in that order. _initGradingData merges the type's gradings with Notes gradings.
 * Student-less entries become per-date descriptions, and notes attach to same-date, same-student
 * gradings. GradingComparator reads mSortBy at compare time, so the sort button only has to change
 * mSortBy and re-sort.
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

import androidx.collection.LongSparseArray;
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
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Grading.GradingType;
import org.zaldatro.trackccforandroid.objects.Grading.Unit;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassGradingStatisticsDetailActivity extends PeriodBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!shouldCreate())
			return;
		setContentView(R.layout.activity_class_grading_statistics_detail);

		Intent intent = getIntent();
		mClass = mApp.getCurrentUser().getSchoolClass();

		// The "Position" extra is the tapped row, which indexes the class's grading type list.
		mGradingType = mClass.getGradingTypes().get(intent.getIntExtra("Position", 0));
		mPeriod = getPeriod();

		mNavBar.hideRightButton(true);
		mNavBar.setTitle(mClass.getName());

		mRecycler = (RecyclerView) findViewById(R.id.gradings);
		mRecycler.setLayoutManager(new LinearLayoutManager(this));
		mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), RecyclerView.VERTICAL));
		// The adapter reads mGradings and mDescriptionMap directly, so both must be filled before
		// the first layout pass.
		mRecycler.setAdapter(new RecyclerView.Adapter() {
			@Override
			public int getItemCount() {
				return mGradings.size();
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View itemView = inflater.inflate(R.layout.row_class_grading_statistics_detail, parent, false);
				return new ViewHolder(itemView);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
				ViewHolder holder = (ViewHolder) viewHolder;
				Grading grading = mGradings.get(index);
				// The date's description comes first and the grading's own notes follow on a new
				// line. For example, "Quiz 3" and "late" give "Quiz 3\nlate"; if either is empty,
				// the other is used alone.
				String notes, note2 = mDescriptionMap.get(grading.getDate());
				notes = grading.getNotes();
				if (!TextUtils.isEmpty(note2)) {
					if (!TextUtils.isEmpty(notes))
						note2 += "\n" + notes;
				} else
					note2 = notes;
				// With no note text the plain name view is shown; otherwise the name moves into
				// the name-and-note layout.
				if (TextUtils.isEmpty(note2)) {
					holder.mNameAndNoteLayout.setVisibility(View.GONE);
					holder.mName.setVisibility(View.VISIBLE);
					holder.mName.setText(grading.getStudent().getName());
				}
				else {
					holder.mNameAndNoteLayout.setVisibility(View.VISIBLE);
					holder.mName.setVisibility(View.GONE);
					holder.mNameWithNote.setText(grading.getStudent().getName());
				}
				holder.mNote.setText(note2);
				holder.mPoints.setText(grading.getCompleteStringValue(mClass, false));
				holder.mDate.setText(Dates.toAbbrevMonthString(grading.getDate()));
				// The update time is shown only when the grading was edited on the same day as its
				// date.
				if (Calendars.equalDays(grading.getDate(), grading.getUpdated()))
					holder.mTime.setText(Dates.toTimeOnlyString(grading.getUpdated()));
				else
					holder.mTime.setText(null);
			}
		});

		((TextView) findViewById(R.id.title)).setText(mGradingType.toString(mClass));
		((TextView) findViewById(R.id.period)).setText(mPeriod.getName());

		_initGradingData();
		_setStatusText();
		_initToolbar();
	}

	private SchoolClass mClass;
	private GradingType mGradingType;
	private ArrayList<Grading> mGradings;
	private LongSparseArray<String> mDescriptionMap;
	private RecyclerView mRecycler;

	private enum SortBy { Date, Name, Points }
	/**
	 * Date order is the initial sort and the one _initGradingData applies.
	 */
	private SortBy mSortBy = SortBy.Date;

	private void _setStatusText() {
		int res;
		switch (mSortBy) {
			case Name:
				res = R.string.sorted_by_student;
				break;
			case Points:
				res = R.string.sorted_by_grade;
				break;
			default:
				res = R.string.sorted_by_date;
				break;
		}
		setStatusText(getString(res));
	}

	private void _initToolbar() {
		mToolBar.deleteAllButtons();
		// Each tap advances the cycle Date, Name, Points and back to Date, then re-sorts in place
		// and rebinds.
		mToolBar.addButton(ToolbarButton.Name.Sort, view -> {
			switch (mSortBy)
			{
				case Date:
					mSortBy = SortBy.Name;
					break;
				case Name:
					mSortBy = SortBy.Points;
					break;
				case Points:
					mSortBy = SortBy.Date;
					break;
			}
			Collections.sort(mGradings, new GradingComparator());
			mRecycler.getAdapter().notifyDataSetChanged();
			_setStatusText();
		});
		mToolBar.addButton(ToolbarButton.Name.GradingUnit, view -> {
			// Only rebinds the rows; the loaded gradings are reused and formatted in the new unit.
			showOptionDialog(getString(R.string.select_grading_unit_title), Grading.getUnitMenuItems(mClass), mApp.getGradingUnit().intValue(), index -> {
				Unit unit = Unit.fromInt(index);
				mApp.setGradingUnit(unit);
				mRecycler.getAdapter().notifyDataSetChanged();
			});
		});
		mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> {
			// The description map is passed along so that per-date descriptions reach the CSV.
			ExportCsv.writeCsv(ExportCsv.csvOfGradings(mGradings, mClass, mDescriptionMap), mGradingType.toString(mClass) + " - " + mClass.getName() + " - " + mPeriod.getName(), this);
		});

	}

	private void _initGradingData() {
		mGradings = new ArrayList<>();
		mDescriptionMap = new LongSparseArray<>();
		ArrayList<Grading> temp = getDb().loadGradingsForTypeInClassDuringPeriod(mClass, mGradingType, mPeriod);
		temp.addAll(getDb().loadGradingsForTypeInClassDuringPeriod(mClass, GradingType.Notes, mPeriod));
		// Sorting both lists together with Grading.Comparator is what the Notes branch depends on
		// to find same-date gradings at the end of mGradings.
		Collections.sort(temp, new Grading.Comparator());
		for (Grading grading : temp) {
			if (grading.getGradingType() == mGradingType) {
				long studentId = grading.getStudentId();
				// A zero student id marks a class-wide entry for that date, not a student's grade.
				if (studentId != 0) {
					Student student = mClass.findStudent(studentId);
					if (student != null) {
						// Gradings that are not recorded are skipped even when their student
						// exists.
						if (grading.isRecorded()) {
							grading.setStudent(student);
							mGradings.add(grading);
						}
					} else
						Utils.wtf();
				} else if (!TextUtils.isEmpty(grading.getNotes()))
					// gradings without a student carry the description for that date
					mDescriptionMap.put(grading.getDate(), grading.getNotes());
			}
			else if (grading.getGradingType() == GradingType.Notes) {
				// a note belongs to the kept grading of the same date and student. The kept
				// gradings of the note's date are the last ones in the list; a note with none is dropped.
				for (int i = mGradings.size() - 1; i >= 0 && mGradings.get(i).getDate() == grading.getDate(); i--) {
					Grading g = mGradings.get(i);
					if (grading.getStudentId() == g.getStudentId())
						g.setNotes(grading.getNotes());
				}
			}
		}

		// Replaces the load order with the current mSortBy order for display.
		Collections.sort(mGradings, new GradingComparator());
	}

	private class GradingComparator implements Comparator<Grading> {
		@Override
		public int compare(Grading lhs, Grading rhs) {
			int res;
			switch (mSortBy) {
				case Name:
					res = Utils.compare(lhs.getStudent().getName(), rhs.getStudent().getName());
					if (res == 0)
						res = Long.compare(rhs.getDate(), lhs.getDate());
					break;
				case Points:
					res = Double.compare(rhs.getPercentage(), lhs.getPercentage());
					if (res == 0) {
						// equal grades fall back to name order
						SortBy sortBy = mSortBy;
						mSortBy = SortBy.Name;
						res = compare(lhs, rhs);
						mSortBy = sortBy;
					}
					break;
				default:
					res = Long.compare(rhs.getDate(), lhs.getDate());
					if (res == 0)
						res = Utils.compare(lhs.getStudent().getName(), rhs.getStudent().getName());
					break;
			}

			return res;
		}
	}

	/**
	 * Holds the row's views, looked up once per inflated row.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {

		private final LinearLayout mNameAndNoteLayout;
		private final TextView mName;
		private final TextView mNameWithNote;
		private final TextView mPoints;
		private final TextView mDate;
		private final TextView mTime;
		private final TextView mNote;

		private ViewHolder(View itemView) {
			super(itemView);
			mNameAndNoteLayout = (LinearLayout) itemView.findViewById(R.id.name_and_note);
			mName = (TextView) itemView.findViewById(R.id.name);
			mNameWithNote = (TextView) itemView.findViewById(R.id.name_with_note);
			mPoints = (TextView) itemView.findViewById(R.id.points);
			mDate = (TextView) itemView.findViewById(R.id.date);
			mTime = (TextView) itemView.findViewById(R.id.time);
			mNote = (TextView) itemView.findViewById(R.id.note);
		}
	}

}
