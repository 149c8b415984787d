/*
 * Shows grading statistics for one class in two modes, switched from the toolbar. Grading view
 * lists the class's grading types. Student view lists each student's totals for the selected
 * grading type, or for the overall weighted grade. initTypeData and initStatistics fill the
 * underscore-prefixed fields, and postInitStatistics then copies them into the fields that
 * GradingListAdapter and updateStatusText read. Changing the unit only rebinds rows and reformats
 * the stored totals; switching mode reloads everything through initData.
 */
package org.zaldatro.trackccforandroid.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Grading.GradingType;
import org.zaldatro.trackccforandroid.objects.Grading.Totals;
import org.zaldatro.trackccforandroid.objects.Grading.Unit;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.NavigationControl.NavigationItem;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassGradingStatisticsActivity extends ClassStatisticsActivity {

	/**
	 * One Totals per student, in student list order. It starts empty, so rows and the status bar
	 * have a fallback before the first load.
	 */
	private ArrayList<Totals> mItems = new ArrayList<>();
	/**
	 * Staging list filled by initStatistics and published by postInitStatistics.
	 */
	private ArrayList<Totals> _items;
	private ArrayList<NavigationItem> _typeItems;
	private GradingType _type;
	/**
	 * A null value means the overall weighted grade rather than a single grading type.
	 */
	private GradingType mType;

	/**
	 * Rows are grading types in grading view and students otherwise, so count, item and binding
	 * all branch on the same mode flag.
	 */
	public class GradingListAdapter extends StudentListAdapter {

		public GradingListAdapter(SchoolClass schoolClass) {
			super(schoolClass);
		}

		@Override
		public int getCount() {
			return mApp.isGradingView() ? schoolClass.getGradingTypes().size() : super.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mApp.isGradingView() ? schoolClass.getGradingTypes().get(position) : super.getItem(position);
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {

			boolean isOverall = false;

			// A new row is inflated on every bind; the recycled view passed in is ignored.
			view = Grading.getRow(ClassGradingStatisticsActivity.this, parent, false, true, false);
			TextView rowview = (TextView) view.findViewById(R.id.rowview);
			TextView grading = (TextView) view.findViewById(R.id.grading);
			ImageView rowImage = (ImageView) view.findViewById(R.id.rowimage);
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

			Totals totals;
			boolean hasValue;
			if (mApp.isGradingView())
			{
				GradingType type = (GradingType) getItem(index);
				rowview.setText(type.toString(schoolClass));

				// Type totals are recomputed on each bind. A type counts as having a value only
				// when its total is non-zero.
				totals = Grading.gradingTotalsForType(type, schoolClass, mPeriod);
				hasValue = totals.total != 0;

				if (hasValue)
					rowImage.setImageResource(R.drawable.icon_36x36_attendance_present);
				else
					rowImage.setImageResource(R.drawable.icon_36x36_attendance_na);
			}
			else
			{
				Student student = (Student) getItem(index);
				student.setThumbnailInView(rowImage);
				rowview.setText(student.getName());
				rowview.setTextColor(student.isActive(schoolClass) ? Color.BLACK : mApp.getResources().getColor(R.color.gray));
				// Guards rows bound before mItems matches the student list. An empty Totals has a
				// total of 0, so such a row shows no grade.
				if (index < mItems.size())
					totals = mItems.get(index);
				else
					totals = new Totals();
				isOverall = mType == null;
				// The overall grade is shown only when the totals mark it valid, except in Point
				// unit. For example, an overall row in Percent unit with isOverallValid false
				// shows "*".
				hasValue = totals.total != 0 && (!isOverall || totals.isOverallValid || mApp.getGradingUnit() == Unit.Point);
			}

			grading.setBackgroundResource(R.color.clear_color);

			if (hasValue)
				grading.setText(totals.getValue(schoolClass, isOverall));
			else
				grading.setText(isOverall ? "*" : "");

			// All rows share one help text, so it ends up reflecting the hasValue of the most
			// recently bound row.
			_updateHelp(hasValue);

			// Point unit shows "value / max". Both the max value and the slash are hidden when
			// there is no value.
			if (mApp.getGradingUnit() == Unit.Point)
			{
				TextView maxValueText = (TextView) view.findViewById(R.id.maxvalue);
				if (hasValue)
				{
					maxValueText.setBackgroundResource(R.color.clear_color);
					maxValueText.setText(Grading.formatValue(totals.maxValue));
				}
				else
				{
					maxValueText.setVisibility(View.INVISIBLE);
					((TextView) view.findViewById(R.id.slash)).setVisibility(View.INVISIBLE);
				}
			}
			else if (mApp.getGradingUnit() == Unit.Percent && (!hasValue || TextUtils.isEmpty(grading.getText())))
			{
				((TextView) view.findViewById(R.id.pctsign)).setVisibility(View.INVISIBLE);
			}

			arrow.setVisibility(hasValue ? View.VISIBLE : View.INVISIBLE);

			return view;
		}

	}

	@Override
	protected Class<?> getNextActivityClass() {
		// A grading-type row opens the per-type detail list, and a student row opens that
		// student's statistics.
		return mApp.isGradingView() ? ClassGradingStatisticsDetailActivity.class : StudentGradingStatisticsActivity.class;
	}

	@Override
	protected ListAdapter getStudentListAdapter() {
		return new GradingListAdapter(mClass);
	}

	@Override
	protected void setType(Object type) { mType = (GradingType) type; }

	@Override
	boolean hasRecord(Period period) {
		return getDb().hasGradings(mClass, period);
	}

	@Override
	protected void initTypeControl() {
		// The type selector is hidden in grading view because each row is already a type.
		if (mApp.isGradingView())
			mTypeControl.setVisibility(View.GONE);
		else {
			mTypeControl.setVisibility(View.VISIBLE);
			super.initTypeControl();
		}
	}

	@Override
	protected void initTypeData() {
		_typeItems = new ArrayList<>();
		// Student view offers one item per grading type. With weights, the overall item is added
		// at index 0.
		if (!mApp.isGradingView())
		{
			for (GradingType type : mClass.getGradingTypes())
				_typeItems.add(new NavigationItem(type.toString(mClass), type));

			// a null tag stands for the overall (weighted) grade
			if (mClass.hasGradingWeights())
				_typeItems.add(0, new NavigationItem(getString(R.string.overall_grade), null));
			// Restores the selection named by mTypeString. The overall item's null tag yields a
			// null _type.
			_type = (GradingType) _typeItems.get(getTypeIndex(mTypeString, _typeItems)).tag;
		}
	}

	@Override
	protected void initStatistics(ArrayList<Student> students) {
		// Grading view leaves _items empty, which makes updateStatusText fall back to the base
		// status.
		_items = new ArrayList<>();
		if (!mApp.isGradingView()) {
			for (Student student : students) {
				Totals totals = Grading.gradingTotalsForType(_type, student, mClass, mPeriod);
				_items.add(totals);
			}
		}
	}

	@Override
	void postInitStatistics() {
		// mType changes here together with mItems, so the rows, help text and status always
		// describe the same type.
		mItems = _items;
		mTypeItems = _typeItems;
		mType = _type;
		updateStatusText();
	}

	/**
	 * Picks the help string. For a single type or grading view, only Percent unit gets help,
	 * chosen by the teacher's cumulative setting. For the overall grade, missing values get the
	 * recorded help and Percent gets the overall help. A zero res clears the text.
	 */
	void _updateHelp(boolean hasValue) {
		TextView helpText = (TextView) findViewById(R.id.percentage_help);
		int res = 0;
		if (mApp.isGradingView() || mType != null)
		{
			if (App.getInstance().getGradingUnit() == Unit.Percent) {
				if (mClass.getTeacher().getSettings().isCumulativeGrading())
					res = R.string.percent_help_cumulative;
				else
					res = R.string.percent_help_average;
			}
		}
		else
		{
			if (!hasValue)
				res = R.string.overall_recorded_help;
			else if (App.getInstance().getGradingUnit() == Unit.Percent)
				res = R.string.percent_help_overall;
		}
		if (res > 0)
			helpText.setText(res);
		else
			helpText.setText(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!shouldCreate())
			return;
	}

	@Override protected int getLayoutResource() { return R.layout.activity_class_grading_statistics; }

	@Override
	protected void updateToolbarButtons() {
		updateStatusText();

		mToolBar.deleteAllButtons();

		// The button set differs by mode, so toggling reloads the data and rebuilds the whole
		// toolbar.
		mToolBar.addButton(mApp.isGradingView() ? ToolbarButton.Name.StudentView : ToolbarButton.Name.GradingView, view -> {
			mApp.setGradingView(!mApp.isGradingView());
			initData();
			updateToolbarButtons();
		});

		if (!mApp.isGradingView()) {
			addStudentSortButton(mClass.getStudents(), null);
		}

		mToolBar.addButton(ToolbarButton.Name.GradingUnit, view -> {
			// Changing the unit rebinds the rows and refreshes the status text. The stored totals
			// are reused and formatted in the new unit.
			showOptionDialog(getString(R.string.select_grading_unit_title), Grading.getUnitMenuItems(mClass), mApp.getGradingUnit().intValue(), index -> {
				Unit unit = Unit.fromInt(index);
				mApp.setGradingUnit(unit);
				((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
				updateStatusText();
			});
		});

		mToolBar.addButton(ToolbarButton.Name.GradingWeights, view -> {
			mApp.getCurrentUser().setSchoolClass(mClass);
			startActivityForResult(GradingWeightsActivity.class, GRADING_WEIGHTS_ACTIVITY, null, false);
		});

		mToolBar.addButton(ToolbarButton.Name.Periods, view -> {
			startActivityForResult(PeriodsActivity.class, PERIODS_ACTIVITY, null, false);
		});

		mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> {
			ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this);
		});

		mToolBar.addButton(ToolbarButton.Name.Share, view -> {
			shareScreen();
		});

		addToolbarSettings();
	}


	@Override
	protected void updateStatusText() {
		// The average needs exactly one Totals per student. In grading view, or before the totals
		// match the student list, or with no students, the base status is used.
		if (mApp.isGradingView() || mItems.isEmpty() || mItems.size() != mClass.getStudents().size()) {
			super.updateStatusText();
			return;
		}
		double sum = 0;
		switch (mApp.getGradingUnit()) {
			case Point:
				// Earned points and max points are both averaged over students. For example, 8/10
				// and 6/10 give "2 students - average 7.0 / 10.0".
				double total = 0, maxPoints = 0;
				for (Totals totals : mItems) {
					total += totals.total;
					maxPoints += totals.maxValue;
				}
				total /= mItems.size();
				maxPoints /= mItems.size();
				mStatusBar.setText(String.format("%d students - average %.1f / %.1f", mItems.size(), total, maxPoints));
				break;
			// Percent and Symbol both average totals.percentage. Symbol then converts the average,
			// treating it as overall when mType is null.
			case Percent:
			case Symbol:
				for (Totals totals : mItems)
					sum += totals.percentage;
				sum /= mItems.size();
				if (mApp.getGradingUnit() == Unit.Percent)
					mStatusBar.setText(String.format("%d students - average %.1f%%", mItems.size(), sum));
				else
					mStatusBar.setText(String.format("%d students - average %s", mItems.size(), Grading.getSymbol(mClass, sum, mType == null)));
				break;
		}
	}

	@Override
	public void exportCsvForPeriod(Period period) {
		ExportCsv.writeCsv(ExportCsv.csvOfGradingStatisticsForClass(mClass, period), "Grading statistics - " + mClass.getName() + " - " + period.getName(), this);
	}

	@Override
	protected void startNextActivity(int index) {
		// This repeats the zero-total test that hides a type row's arrow, so a tap on an empty
		// type does nothing.
		if (mApp.isGradingView())
		{
			// grading types without any recorded value have no detail to show
			Totals totals = Grading.gradingTotalsForType(mClass.getGradingTypes().get(index), mClass, mPeriod);
			if (totals.total == 0)
				return;
		}
		super.startNextActivity(index);
	}

}
