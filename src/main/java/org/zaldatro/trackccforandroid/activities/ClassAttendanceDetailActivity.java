/*
 * Shows the students of the class whose attendance value on the app's selected date matches one
 * chosen value, using checkout values when the app is in checkout mode. A navigation control lists
 * the values that can be picked. onCreate takes the starting value from the "Position" extra,
 * sorts the class's students in place and calls _initData. _initData rebuilds the navigation
 * items, reloads the class attendance for the date and filters the students into mStudents, which
 * the list adapter reads. A date change, or returning from a student's attendance screen, rebuilds
 * everything, while picking a value in the navigator only refilters the list. The CSV button asks
 * for a period and exports either time-in-class or attendance data for the whole class.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassAttendanceDetailActivity extends StudentPickerActivity
		implements CalendarControl.CalendarAdapter, NavigationControl.NavigationListener {
	private Attendance.AttendanceValue mAttendanceValue;
	private int mPosition;
	private ArrayList<Student> mStudents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!shouldCreate()) {
			return;
		}
		
		setContentView(R.layout.activity_class_attendance_detail);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// The same int first serves as the attendance value's integer code. _initData later
		// overwrites it with the index of that value among the navigator items.
		mPosition = extras.getInt("Position");
		mAttendanceValue = Attendance.AttendanceValue.fromInteger(mPosition);

		// Sorting the class's own list in place sets the order of mStudents. The click handler
		// also looks students up in this same list.
		Collections.sort(mClass.getStudents(), new Student.Comparator());
		mStudents = new ArrayList<>();
		// dataChanged is false because the list adapter is not attached yet. requestData is true
		// so the value from the extra stays in the navigator even when no student has it on this
		// date.
		_initData(false, true, true);

		mStudentList.setAdapter(new AttendanceListAdapter());
		ListViewAdapter.setListViewHeightBasedOnChildren(mStudentList, false);

		mStudentList.setOnItemClickListener((parent, view, position, id) -> {
			// convert position to student position in class
			Student student = mStudents.get(position);
			// mStudents holds only the filtered part of the class, so the tapped position is
			// mapped back to the student's index in the full class list before it is passed on.
			int studentPosition = mClass.getStudents().indexOf(student);

			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("Position", studentPosition);

			mApp.getCurrentUser().setStudent(student);

			startActivity(StudentAttendanceActivity.class, studentPosition, paramsMap, true);
			// This flag makes onStart rebuild all data when this screen becomes visible again
			// after the student screen.
			mRefresh = true;
		});

		mHasPeriods = false;
	}
	
	@Override
	public void
	onStart() {
		super.onStart();
		if (mRefresh) {
			_initData(true, true, true);
			mRefresh = false;
		}
	}

	private boolean
	_hasDataOnDate(GregorianCalendar date, Attendance.AttendanceValue attendanceValue) {
		Attendance a = getDb().loadClassAttendance(mClass, date.getTimeInMillis(), mApp.isCheckout());

		if (a == null) {
			return attendanceValue == Attendance.AttendanceValue.NotRecorded;
		}

		// return true if any student has the given attendance value on this date
		if (getDb().hasStudentAttendances(mClass, attendanceValue, date.getTimeInMillis(), mApp.isCheckout())) {
			return true;
		}

		// return true if the given attendance value is Present
		return attendanceValue == Attendance.AttendanceValue.Present;
	}

	@Override
	public boolean
	hasDataOnDate(GregorianCalendar date) {
		return _hasDataOnDate(date, mAttendanceValue);
	}

	@Override
	public void
	onDateChanged(CalendarControl calendar, GregorianCalendar date) {
		super.onDateChanged(calendar, date);

		// get new attendance data
		_initData(true, true, true);
	}

	// implement NavigationControl.onChanged
	@Override
	public void
	onChanged(NavigationControl navigator, NavigationControl.NavigationItem navigationItem) {
		// The tag is the AttendanceValue that _initData stored with each navigation item.
		Attendance.AttendanceValue attendanceValue = (Attendance.AttendanceValue)navigationItem.tag;
		mAttendanceValue = attendanceValue;

		// get new attendance data
		_initData(true, false, false);
	}
	
	private void
	_initData(boolean dataChanged, boolean requestData, boolean doNavigation) {
		if (doNavigation) {
			ArrayList<NavigationControl.NavigationItem> navItems = new ArrayList<>();
			
			// use the navigation control to display the different attendance values
			NavigationControl navigator = (NavigationControl)
					findViewById(R.id.attendance_type);
			navigator.setItems(navItems);
			navigator.setListener(this);
			
			for (Attendance.AttendanceValue value : Attendance.AttendanceValue.values()) {
				// if we have a student with the specified attendance type, allow selection
				if (_hasDataOnDate(mApp.getDate(), value) || (requestData && (value == mAttendanceValue))) {
					navItems.add(new NavigationControl.NavigationItem(value.toString(mClass, mApp.isCheckout(), false, false), value));
					if (value == mAttendanceValue) {
						// mPosition becomes the value's index among the shown items. The check
						// below guards against a stale index when the current value is left out.
						mPosition = navItems.size() - 1;
					}
				}
			}
			
			// select the last selected value
			navigator.setItems(navItems);
			if (mPosition < navItems.size()) {
				navigator.setSelected(mPosition);
			}
			else {
				Utils.wtf();
			}
		}
		
		// Attendance for the selected date must be loaded before each student's getAttendanceValue
		// is read below.
		mClass.loadAttendance(mApp.getDateMillis(), mApp.isCheckout());
		
		// reset the list of students with the selected attendance value
		mStudents.clear();
		
		for (Student student : mClass.getStudents()) {
			Attendance.AttendanceValue value = student.getAttendanceValue(mClass, mApp.isCheckout());
			if (value == mAttendanceValue) {
				mStudents.add(student);
			}
		}

		// if any data has changed, show it
		if (dataChanged) {
			// Calls made from onCreate pass false because the adapter is set only after them.
			_onDataChanged();
		}
	}
	
	private void
	_onDataChanged() {
		ListViewAdapter adapter = (ListViewAdapter)mStudentList.getAdapter();
		adapter.dataSetChanged(false);

		updateToolbarButtons();
	}
	
	@Override
	protected void addExportCSVButton() {
		// This replaces the base activity's export button with one that asks for a period first.
		mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> {
			ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this);
		});
	}

	@Override
	public void exportCsvForPeriod(Period period) {
		String notes, csv;

		// Time-in-class mode exports class times; otherwise attendance or checkout data is
		// exported, following isCheckout(). The notes label becomes part of the file name.
		if (mApp.isTimeInClass()) {
			csv = ExportCsv.csvOfTimesInClassForClass(mClass, period);
			notes = "Time in Class";
		}
		else {
			csv = ExportCsv.csvOfAttendancesForClass(mClass, period, isCheckout());
			notes = "Attendance";
		}

		ExportCsv.writeCsv(csv, notes + " - " + mClass.getName() + " - " + period.getName(), this);
	}

	@Override
	protected void
	addExtraToolbarButtons() {

	}
	
	@Override
	protected void
	addStatisticsButton() {
		// do not add button
	}
	
	public class AttendanceListAdapter extends ListViewAdapter {
		@Override
		public int
		getCount() {
			return mStudents.size();
		}

		@Override
		public Object
		getItem(int position) {
			return mStudents.get(position);
		}

		@Override
		public long
		getItemId(int position) {
			return position;
		}
		
		@Override
		public View
		getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.row_time_arrow, parent, false);
			
			Student student = (Student)getItem(position);
			
			TextView textView = (TextView)row.findViewById(R.id.rowview);
			textView.setText(student.getName());
			
			ImageView imageView = (ImageView)row.findViewById(R.id.rowimage);
			student.setThumbnailInView(imageView);
			
			TextView timeView = (TextView)row.findViewById(R.id.time);
			long created = student.getAttendanceCreated(mClass, isCheckout());
			// A time is shown only for a recorded value whose creation timestamp falls on the
			// selected day. NotRecorded rows, and values created on another day, get their time
			// text cleared.
			if (mAttendanceValue != Attendance.AttendanceValue.NotRecorded &&
					Calendars.equalDays(mApp.getDateMillis(), created)) {
				timeView.setText(Dates.toTimeOnlyString(created));
			}
			else {
				timeView.setText(null);
			}
			return row;
		}
	}
}
