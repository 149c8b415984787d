/*
 * Lets a teacher view and clear gradings for the selected date in one of two modes held by
 * mApp.isGradingView(). The student view lists each student with their grading for the chosen
 * grading type, and the grading view lists the class's grading types with their percentage totals.
 * initGradings loads the date's gradings and rebuilds the navigation items, whose tag sets
 * mGradingType; GradingListAdapter, the toolbar buttons and updateStatusText all read mGradingType
 * and the mode. Screens launched from here set mRefresh so that onStart reloads, and date changes,
 * downloads, mode switches and clears reload through _reloadData.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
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
import java.util.Locale;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassGradingActivity extends StudentPickerActivity implements CalendarControl.CalendarAdapter, NavigationControl.NavigationListener {
	/**
	 * Request code passed when opening the grading legend customizer.
	 */
	private static final int CUSTOMIZE_GRADINGS   = 1;

	private NavigationControl mGradingTypeControl;
	private ArrayList<NavigationControl.NavigationItem> navigationItems;
	private Grading.GradingType mGradingType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!shouldCreate()) {
			return;
		}

		setContentView(R.layout.activity_class_grading);

		mGradingType = null;                        // Default to "Grading" Total entry

		navigationItems = new ArrayList<>();

		// Students are loaded and sorted before the adapter is attached, because startNextActivity
		// picks a student by list position in this same order.
		mClass.loadStudents();
		Collections.sort(mClass.getStudents(), new    Student.Comparator());

		// At this first call mGradingTypeControl is still null, so initGradings skips pushing the
		// items and the control receives them on the next lines.
		initGradings();

		mGradingTypeControl = (NavigationControl) findViewById(R.id.grading);
		mGradingTypeControl.setItems(navigationItems);
		mGradingTypeControl.setListener(this);

		mStudentList.setAdapter(new GradingListAdapter(mClass));
	}

	@Override
	public void onStart() {
		super.onStart();

		// refresh after returning from another screen
		if (mRefresh) {
			_reloadData();

			mRefresh = false;
		}
	}

	@Override
	protected void updateToolbarButtons() {
		super.updateToolbarButtons();
		// Every toolbar rebuild also refreshes the status text, which depends on the mode, the
		// select state and the selected type.
		updateStatusText();
	}

	@Override
	protected void startNextActivity(final int index) {
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("Position", index);

		mRefresh = true;
		
		// In grading view the index is a position in the class's grading types and goes to the
		// editor; otherwise it is a student position, and a negative index leaves the current
		// student unchanged.
		if (mApp.isGradingView()) {
			startActivity(EditClassGradingActivity.class, index, extras, true);
		} else {
			mApp.getCurrentUser().setSchoolClass(mClass);
			if (index >= 0) {
				mApp.getCurrentUser().setStudent(mClass.getStudents().get(index));
			}
			startActivity(StudentGradingActivity.class, index, extras, true);
		}
	}

	@Override
	public boolean hasDataOnDate(GregorianCalendar date) {
		// Lets the calendar mark days that have gradings stored for this class.
		return getDb().hasGradings(mClass, date.getTimeInMillis());
	}

	@Override
	public void onDateChanged(CalendarControl control, GregorianCalendar date) {
		super.onDateChanged(control, date);
		_reloadData();
	}

	@Override
	public void onChanged(NavigationControl control, NavigationControl.NavigationItem selectedItem) {
		// The tag is a grading type, or null for the single total item built by initGradings.
		mGradingType = (Grading.GradingType) selectedItem.tag;
		((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
		updateToolbarButtons();
	}

	private void _reloadData() {
		initGradings();
		((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
		updateToolbarButtons();
	}

	private void initGradings() {
		boolean gradingsLoaded = mClass.loadGradings(mApp.getDateMillis());

		// Per-type navigation appears only in student view, when gradings loaded for the date and
		// at least one type was recorded, and the first recorded type becomes selected. Every
		// other case shows one Grading item with a null type, so each reload resets the selection
		// to the first entry.
		if (gradingsLoaded && !mApp.isGradingView() && mClass.getRecordedGradingTypes().size() > 0) {
			initGradeNavigation(mClass.getRecordedGradingTypes());
			mGradingType = mClass.getRecordedGradingTypes().get(0);
		} else {
			navigationItems.clear();
			navigationItems.add(new NavigationControl.NavigationItem  (getString(R.string.grading), null));
			mGradingType = null;
		}
		if (mGradingTypeControl != null)
			mGradingTypeControl.setItems(navigationItems);
	}

	@Override
	protected void onConfirmClicked(long tag) {
		mApp.beginFastSave();

		// A null type is the total entry, so everything for the class is cleared; otherwise only
		// the selected type's student gradings and class grading are cleared. The clears sit
		// between beginFastSave and endFastSave, and the screen reloads before the data is posted.
		if (mGradingType == null) {
			mClass.clearGradings();
			mClass.clearClassGradings();
		} else {
			mClass.clearGradings(mGradingType);
			mClass.clearClassGrading(mGradingType);
		}

		mApp.endFastSave();

		_reloadData();

		getWeb().postTeacherData();
	}

	private void initGradeNavigation(ArrayList<Grading.GradingType> gradingTypes) {
		navigationItems.clear();
		for (Grading.GradingType type : gradingTypes) {
			String userInfo;

			// The label suffix follows the grading unit: none for Symbol, a percent-of-max note
			// for Percent, and for any other unit the type's maximum points, shown as ? when the
			// class has no grading for that type.
			switch (mApp.getGradingUnit()) {
			case Symbol:
				userInfo  = "";
				break;
			case Percent:
				userInfo  = getString(R.string.percent_of_max);
				break;
			default:
				Utils.assertTrue(mClass.getClassGrading(type) != null);
				String max = mClass.getClassGrading(type) != null ? mClass.getGradingMaxStringValue(type) : "?";
				userInfo  = String.format(getString(R.string.max_points), max);
				break;
			}

			navigationItems.add(new NavigationControl.NavigationItem(type.toString(mClass) + " " + userInfo, type));
		}
	}

	@Override
	protected void addViewButton() {
		mToolBar.addButton(mApp.isGradingView() ? ToolbarButton.Name.StudentView : ToolbarButton.Name.GradingView, view -> {
			// The button shows the mode it switches to; after toggling, _reloadData rebuilds the
			// navigation and the toolbar for the new mode.
			mApp.setGradingView(!mApp.isGradingView());
			_reloadData();
		});
	}

	@Override
	protected void addStudentSortButton(ArrayList<Student> list, ListView listView) {
		// no sort in grading view
		if (!mApp.isGradingView()) {
			super.addStudentSortButton(list, listView);
		}
	}

	@Override
	protected void addClearAllButton() {
		// The clear button is offered only when some student has a grading of the selected type,
		// and its prompt names that type when one is selected.
		if (_anyGradings()) {
			mToolBar.addButton(ToolbarButton.Name.ClearAll, view -> {
				String message = mGradingType != null ? (mGradingType.toString(mClass) + "\n\n") : "";
				message += getString(R.string.mark_all_not_recorded);
				showConfirmDialog(message, 1, true, false);
			});
		}

		// no adjusting units in grading view
		if (!mApp.isGradingView() && _anyGradings()) {
			mToolBar.addButton(ToolbarButton.Name.GradingUnit, view -> {
				showOptionDialog(getString(R.string.select_grading_unit_title),
								 Grading.getUnitMenuItems(mClass),
								 mApp.getGradingUnit().intValue(), (position) -> {
					Grading.Unit unit = Grading.Unit.fromInt(position);
					mApp.setGradingUnit(unit);

					// force a regeneration of the grades in the newly selected unit,
					// attempting to keep the current selected index
					if (mGradingType != null) {
						int index = mGradingTypeControl.getSelected();
						initGradeNavigation(mClass.getRecordedGradingTypes());
						mGradingTypeControl.setSelected(index);
					}
					
					((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
					updateStatusText();
			    });
			});
		}
	}

	@Override
	protected void addSelectOrCustomizeButton() {
		if (mApp.isGradingView()) {
			mToolBar.addButton(ToolbarButton.Name.EditGradingLegend, view -> {
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("Mode", CustomizeActivity.LegendType.Grading.toString());

				mApp.getCurrentUser().setSchoolClass(mClass);
				startActivityForResult(CustomizeActivity.class, CUSTOMIZE_GRADINGS, extras, false);

				mRefresh = true;
			});
		} else {
			mToolBar.addButton(ToolbarButton.Name.Select, view -> startSelectMode());
		}
	}

	@Override
	protected void addExtraToolbarButtons() {
		mToolBar.addButton(ToolbarButton.Name.GradingSymbols, view -> {
			startActivityForResult(GradingSymbolsActivity.class, GRADING_SYMBOLS_ACTIVITY, null, false);
			// mRefresh is set so that onStart reloads the grades after the symbols screen closes.
			mRefresh = true;
		});
	}

	@Override
	protected void addStatisticsButton() {
		mToolBar.addButton(ToolbarButton.Name.Statistics, view -> {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("ClassId", mClass.getLocalId());
			startActivity(ClassGradingStatisticsActivity.class, extras, false);
			mRefresh = true;
		});
	}

	@Override
	protected void addExportCSVButton() {
		mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> {
			// The user picks a period first; exportCsvForPeriod then writes that period's gradings
			// for the class.
			ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this);
		});
	}

	@Override
	public void exportCsvForPeriod(Period period) {
		ExportCsv.writeCsv(ExportCsv.csvOfGradingsForClass(mClass, period),
						   "Grading - " + mClass.getName() + " - " + period.getName(),
						   ClassGradingActivity.this);
	}

	private boolean _anyGradings() {
		// Stops at the first student holding a grading of mGradingType; with no students the
		// result is false.
		for (Student student : mClass.getStudents()) {
			if (student.hasGrading(mGradingType))
				return true;
		}

		return false;
	}

	@Override
	protected void onPhotoDownload(Intent intent) {
		// Only the student view shows photos, so the grading view has nothing to redraw.
		if (!mApp.isGradingView()) {
			((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
		}
	}

	@Override
	public void onDataDownload(Intent intent) {
		_reloadData();
	}

	public class GradingListAdapter extends StudentListAdapter {
		public GradingListAdapter(SchoolClass schoolClass) {
			super(schoolClass);
		}

		@Override
		public int getCount() {
			// Count and items both follow the current mode: grading types with their display names
			// in grading view, students otherwise.
			return mApp.isGradingView() ? schoolClass.getGradingTypes().size() : super.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mApp.isGradingView() ? schoolClass.getGradingTypes().get(position).toString(schoolClass)
									    :  schoolClass.getStudents().get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position, so the text size changes below cannot
			// carry over to other rows.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View           view     = inflater.inflate(R.layout.row_grading_photo, parent, false);
			ImageView      photo    = (ImageView) view.findViewById(R.id.photo);
			TextView       rowview  = (TextView ) view.findViewById(R.id.rowview);

			if (mApp.isGradingView()) {
				Grading.GradingType type = schoolClass.getGradingTypes().get(position);
				int         icon = schoolClass.hasGradingType(type) ? R.drawable.icon_36x36_attendance_present : R.drawable.icon_36x36_attendance_na;
				photo.setImageResource(icon);

				rowview.setText((String)getItem(position));

				TextView  total = (TextView) view.findViewById(R.id.total);

				// Both period bounds are set to the selected date, which limits the totals to that
				// day; a total of zero leaves the circle empty with the not-available background.
				Period         period = new Period(null, null, null, mApp.getDateMillis(), mApp.getDateMillis());
				Grading.Totals totals = Grading.gradingTotalsForType(type, schoolClass, period);
				boolean        have   = totals.total != 0;

				String text  = have ? (Grading.formatValue(totals.percentage, false) + "%") : "";

				// Longer values get a smaller font to fit the circle; for example 85% has three
				// characters and drops to 14sp.
				if (text.length() > 2)
					total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

				total.setText(text);
				total.setBackgroundResource(!have ? R.drawable.icon_36x36_attendance_na : R.drawable.oval_green);
			} else {
				Student student = (Student)getItem(position);
   				student.setThumbnailInView(photo);
 				rowview.setText(student.getName());

				TextView total = (TextView) view.findViewById(R.id.total);
				Grading grading = student.getGrading(mGradingType);

				// Only recorded gradings are shown; in Percent unit the % sign is appended before
				// the length check, so 85 becomes 85% and gets the smaller font.
				if (grading != null && grading.isRecorded()) {
					String text = grading.getDisplayValue(schoolClass, false);

					if (mApp.getGradingUnit() == Grading.Unit.Percent)
						text += "%";

					if (text.length() > 2)
						total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					total.setText(text);
					total.setBackgroundResource(R.drawable.oval_green);
				} else {
					total.setText("");
					total.setBackgroundResource(R.drawable.icon_36x36_attendance_na);
				}

				ImageView arrowIcon = (ImageView) view.findViewById(R.id.arrow);
	
				// In select mode the arrow becomes a checkmark that is visible only for selected
				// students.
				if (mSelectMode != 0) {
					arrowIcon.setImageResource(R.drawable.checkmark);
					arrowIcon.setVisibility(!schoolClass.isSelected(student) ? View.INVISIBLE : View.VISIBLE);
				}
			}

			return view;
		}
	}

	private static class PointsClassAverage {
		double average;
		int studentCount;
	}

	/**
	 * Sums the values of students whose grading of the selected type has a value and divides by
	 * how many there are. Values 8 and 10 plus one unrecorded grading give total 18, count 2 and
	 * average 9.0.
	 */
	private PointsClassAverage _pointsClassAverage() {
		double total = 0.0;
		int    count = 0;

		for (Student student : mClass.getStudents()) {
			Grading grading = student.getGrading(mGradingType);

			// -9999 marks a grading without a value
			if (grading != null && grading.getValue() != Grading.NOT_RECORDED) {
				total += grading.getValue();
				count++;
			} 
		}

		PointsClassAverage classAverage = new PointsClassAverage();
		classAverage.average = total / count;
		classAverage.studentCount = count;

		return classAverage;
	}

	private PointsClassAverage _pointsClassPercentAverage() {
		PointsClassAverage classAverage = _pointsClassAverage();
		// Turns the points average into a percentage of the type's maximum: 9.0 with a maximum of
		// 20 gives 45.0.
		classAverage.average  = classAverage.average * 100 / mClass.getGradingMaxValue(mGradingType);

		return classAverage;
	}

	@Override
	public void updateStatusText() {
		// Messages are chosen in priority order: grading view, select mode, no gradings, then an
		// average in the current unit. The average needs a selected type with a class grading;
		// otherwise the text is left as it was.
		if (mApp.isGradingView()) {
			mStatusBar.setText(R.string.select_grading_item);
		} else if (mSelectMode != 0) {
			mStatusBar.setText(R.string.select_one_or_more_students);
		} else if (!_anyGradings()) {
			mStatusBar.setText(R.string.tap_student_to_record_grading);
		} else if (mGradingType != null && mClass.getClassGrading(mGradingType) != null) {
			switch (mApp.getGradingUnit()) {
			case Point: {
				PointsClassAverage classAverage = _pointsClassAverage();
				// With 2 students averaging 9.0 out of 20, this reads 2 students - average 9.0 /
				// 20.0.
				mStatusBar.setText(String.format(Locale.getDefault(), "%d students - average %.1f / %.1f",
												classAverage.studentCount,
												classAverage.average,
												mClass.getGradingMaxValue(mGradingType)));
				break;
			}
			case Symbol: {
				PointsClassAverage classAverage = _pointsClassPercentAverage();
				// Grading.getSymbol maps the percentage average to a grading symbol.
				String symbol = Grading.getSymbol(mClass, classAverage.average, false);
				mStatusBar.setText(String.format(Locale.getDefault(), "%d students - average %s",
												classAverage.studentCount,
												symbol));
				break;
			}
			case Percent: {
				PointsClassAverage classAverage = _pointsClassPercentAverage();
				mStatusBar.setText(String.format(Locale.getDefault(), "%d students - average %.1f%%",
												 classAverage.studentCount,
												 classAverage.average));
				break;
			}
			}
		}
	}
}
