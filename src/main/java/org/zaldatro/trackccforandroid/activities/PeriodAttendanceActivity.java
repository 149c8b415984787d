/*
 * Shows one student's attendance records for the current class within a chosen period. It can show
 * the days with one attendance value (check-in or check-out), or a per-day time-in-class log.
 * onCreate reads the Type, AttendanceValue and Period extras, initData fills mAttendances from the
 * student's and the class's records, and the list adapter draws each entry in one of two row
 * layouts. When the Type extra is present it overrides the app-wide check-out and time-in-class
 * settings for both loading and drawing, so _isCheckout and _isTimeInClass give the same answer in
 * initData and getView.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.StudentStatisticsActivity.ItemType;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Attendance.AttendanceValue;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class PeriodAttendanceActivity extends PeriodBaseActivity {
	/**
	 * Set only from the Type extra; null means the app-wide mode decides.
	 */
	private ItemType mType;
	private AttendanceValue mAttendanceValue;
	private SchoolClass mClass;
	/**
	 * Filled once by initData before the adapter is attached, and never reloaded while the screen
	 * is open.
	 */
	ArrayList<Attendance> mAttendances;
	
	/**
	 * An explicit Type extra wins over the app setting, so a screen opened with Type set to
	 * Checkout shows check-out data even when the app is in check-in mode.
	 */
	private boolean _isCheckout() {
		if ( mType != null ) {
			return mType == ItemType.Checkout;
		} else {
			return mApp.isCheckout();
		}
	}
	
	private boolean _isTimeInClass() {
		if ( mType != null ) {
			return mType == ItemType.TimeInClass;
		} else {
			return mApp.isTimeInClass();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( !shouldCreate() ) return;
		setContentView(R.layout.activity_period_attendance);
		
		Teacher teacher = mApp.getCurrentUser().getTeacher();
		mStudent = mApp.getCurrentUser().getStudent();
		mClass = mStudent != null ? mStudent.getCurrentClass() : null;
		// All three are needed by the loaders and the title; if any one is missing the activity
		// closes instead of opening.
		if ( teacher == null || mStudent == null || mClass == null ) {
			Utils.wtf();
			finish();
			return;
		}
		
		Intent intent = getIntent();
		String type = intent.getStringExtra("Type");
		if ( type != null ) {
			// valueOf throws IllegalArgumentException if the extra is not the exact name of an
			// ItemType constant.
			mType = ItemType.valueOf(type);
		}
		
		// A missing extra defaults to Present, which also turns on the class-only dates added in
		// initAttendanceData.
		mAttendanceValue = AttendanceValue.fromInteger(intent.getIntExtra("AttendanceValue", AttendanceValue.Present.toInteger()));
		mPeriod = getPeriod();
		
		// Must run after mPeriod is set, since both loaders read its start and end dates.
		initData();
		mNavBar.hideRightButton(true);
		setLeftButtonOnClickListener((View view) -> {stopActivity(); return false;});
		TextView titleLabel = (TextView) findViewById(R.id.title);
		// Time-in-class mode uses a fixed title; otherwise the title names the attendance value in
		// check-in or check-out wording.
		titleLabel.setText(mClass.getName() + ": " + (_isTimeInClass() ? getString(R.string.time_in_class_title) : mAttendanceValue.toString(mClass, _isCheckout(), false, false)));

		ListView behaviorsList = (ListView) findViewById(R.id.attendances);
		behaviorsList.setAdapter(new ListViewAdapter() {
			@Override
			public int getCount() {
				return mAttendances.size();
			}

			@Override
			public Object getItem(int index) {
				return mAttendances.get(index);
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public View getView(int index, View reusableView, ViewGroup parent) {
				Attendance attendance = (Attendance) getItem(index);
				View rowView;
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if ( _isTimeInClass() ) {
					rowView = inflater.inflate(R.layout.row_attendance_log, parent, false);
					TextView value = (TextView) rowView.findViewById(R.id.value);
					TextView typeLabel = (TextView) rowView.findViewById(R.id.type);
					TextView time = (TextView) rowView.findViewById(R.id.time);
					
					value.setBackgroundResource(attendance.getImageId());
					typeLabel.setText(Dates.toAbbrevDateString(attendance.getDate()));
					
					long timeInClass = attendance.getTimeInClass();
					// Zero means no span was computed (no time-out, or time-in and time-out on
					// different days), so the missing data text is shown instead of a zero
					// duration.
					time.setText(timeInClass != 0 ? Dates.toElapsedTimeString(timeInClass) : getString(R.string.missing_data));
					// A negative span, which arises when the time-out was created before the
					// time-in on the same day, is drawn in red.
					time.setTextColor(getResources().getColor(timeInClass >= 0 ? R.color.black : R.color.red));
					time.setBackground(null);
				} else {
					boolean emptyNotes = TextUtils.isEmpty(attendance.getNotes());
					// Rows with notes use a layout that has the extra subrowview line.
					rowView = inflater.inflate(emptyNotes ? R.layout.row_period_attendance : R.layout.row_period_attendance_note, parent, false);
			        
					ImageView rowimage = (ImageView) rowView.findViewById(R.id.rowimage);
					rowimage.setImageResource(attendance.getImageId());
	    	    
					TextView rowview = (TextView) rowView.findViewById(R.id.rowview);
			        rowview.setTypeface(null, Typeface.NORMAL);
			        
			        // When a record was created on the day it describes, the exact creation date
			        // and time is shown; a record entered later for an earlier day shows only that
			        // day's date.
			        if ( Calendars.equalDays(attendance.getDate(), attendance.getCreated()) ) {
			        	rowview.setText(Dates.toDateTimeString(attendance.getCreated()));
			        } else {
			        	rowview.setText(Dates.toAbbrevDateString(attendance.getDate()));
			        }
			        
    	    		if ( !emptyNotes ) {
    	    			TextView subrowview = (TextView) rowView.findViewById(R.id.subrowview);
    	    			subrowview.setText(Utils.stripCodes(attendance.getNotes()));
    	    		}

				}
				
				return rowView;
			}
		});
		
		addToolbarHelp();
		upateStudentData();
	}
	
	private void initData() {
		mAttendances = new ArrayList<>();
		if ( _isTimeInClass() ) {
			initTimeInClassData();
		} else {
			initAttendanceData();
		}
		
		// Sorting runs after merging, so class-level and student entries end up in one sequence
		// ordered by Attendance.ReverseComparator.
		Collections.sort(mAttendances, new Attendance.ReverseComparator());
	}
	
	private void initAttendanceData() {
		if ( _isTimeInClass() ) {
			initTimeInClassData();
		} else {
			// The end date is clipped to the student's last active day when the student was
			// deactivated in this class. For example, a period ending in June with a deactivation
			// in April loads only through April.
			long endDate = mPeriod.getEndDate();
			long startDate = mPeriod.getStartDate();
			Deactivation deactivation = getDb().loadDeactivation(mStudent, mClass);
			if ( deactivation != null ) {
				endDate = Math.min(endDate, deactivation.getLastActiveDateMillis());
			}
			
			ArrayList<Attendance> studentAttendances = Attendance.loadForPeriod(mStudent, mClass, startDate, endDate, _isCheckout());
			ArrayList<Attendance> classAttendances = Attendance.loadClassAttendanceForPeriod(mClass, startDate, endDate, _isCheckout());
			// Date-keyed maps let each student record find the class record of the same date, and
			// each class record find the student's.
			LongSparseArray<Attendance> sadm = Attendance.attendanceDateMap(studentAttendances);
			LongSparseArray<Attendance> cadm = Attendance.attendanceDateMap(classAttendances);
			
			for ( Attendance studentAttendance : studentAttendances ) {
				// A student record counts only if it has the requested value and the class also
				// has an attendance record on that date.
				if ( studentAttendance.getValue() == mAttendanceValue ) {
					Attendance classAttendance = cadm.get(studentAttendance.getDate());
					if ( classAttendance != null ) {
						mAttendances.add(studentAttendance);
					}
				}
			}
			
			// For Present, class attendance dates where the student has no record of their own are
			// listed as well, using the class record itself.
			if ( mAttendanceValue == AttendanceValue.Present ) {
				for ( Attendance classAttendance : classAttendances ) {
					Attendance studentAttendance = sadm.get(classAttendance.getDate());
					if ( studentAttendance == null ) {
						mAttendances.add(classAttendance);
					}
				}
			}
		}
	}
	
	/**
	 * Builds one entry per class time-in date. Time in class comes from the creation timestamps of
	 * the time-in and time-out records, and the entry is marked self reported if either student
	 * record is.
	 */
	private void initTimeInClassData() {
		long endDate = mPeriod.getEndDate();
		long startDate = mPeriod.getStartDate();
		Deactivation deactivation = getDb().loadDeactivation(mStudent, mClass);
		if ( deactivation != null ) {
			endDate = Math.min(endDate, deactivation.getLastActiveDateMillis());
		}
		
		ArrayList<Attendance> timeInAttendances = Attendance.loadClassAttendanceForPeriod(mClass, startDate, endDate, false);
		ArrayList<Attendance> studentTimeInAttendances = Attendance.loadForPeriod(mStudent, mClass, startDate, endDate, false);
		ArrayList<Attendance> timeOutAttendances = Attendance.loadClassAttendanceForPeriod(mClass, startDate, endDate, true);
		ArrayList<Attendance> studentTimeOutAttendances = Attendance.loadForPeriod(mStudent, mClass, startDate, endDate, true);
	
		LongSparseArray<Attendance> sadm = Attendance.attendanceDateMap(studentTimeInAttendances);
		LongSparseArray<Attendance> codm = Attendance.attendanceDateMap(timeOutAttendances);
		LongSparseArray<Attendance> sodm = Attendance.attendanceDateMap(studentTimeOutAttendances);
		
		for ( Attendance timeInAttendance : timeInAttendances ) {
			Attendance studentTimeInAttendance = sadm.get(timeInAttendance.getDate());
			long timeIn = 0;
			boolean selfReported = false;
			// With no student record, the class time-in moment is used. A student record without a
			// time-in-class value means the student did not time in, so that date is skipped.
			if ( studentTimeInAttendance == null ) {
				timeIn = timeInAttendance.getCreated();
			} else if ( studentTimeInAttendance.hasTimeInClassValue() ) {
				timeIn = studentTimeInAttendance.getCreated();
				selfReported = studentTimeInAttendance.isSelfReported();
			} else {
				continue; // no time in
			}
			
			long timeOut = 0;
			// Time-out is looked up by the same date. The student's own time-out is used only when
			// they also had their own time-in; otherwise timeOut stays 0 and so does the span.
			Attendance timeOutAttendance = codm.get(timeInAttendance.getDate());
			if ( timeOutAttendance != null ) {
				Attendance studentTimeOutAttendance = sodm.get(timeOutAttendance.getDate());
				if ( studentTimeOutAttendance == null ) {
					timeOut = timeOutAttendance.getCreated();
				} else if ( studentTimeInAttendance != null && studentTimeInAttendance.hasTimeInClassValue() ) {
					timeOut = studentTimeOutAttendance.getCreated();
					if ( selfReported || studentTimeOutAttendance.isSelfReported() ) {
						selfReported = true;
					}
				}
			}
			
			long timeInClass = 0;
			// Example: a time-in at 9:00 and a time-out at 9:50 on the same day give 3,000,000 ms;
			// a time-out on another day, or none, leaves 0.
			if ( timeOut > 0 && Calendars.equalDays(timeIn, timeOut) ) {
				timeInClass = timeOut - timeIn;
			}
			
			// The computed values are stored on the class time-in record, which is the object the
			// list displays.
			timeInAttendance.setTimeInClass(timeInClass);
			timeInAttendance.setSelfReported(selfReported);
			mAttendances.add(timeInAttendance);
		}
	}
}
