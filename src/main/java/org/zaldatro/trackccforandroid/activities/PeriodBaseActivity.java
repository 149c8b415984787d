/*
 * Shared base for the period detail screens: it holds the displayed student and period, resolves
 * the period named in the Period extra, and shows the student's name and photo. Subclasses set
 * mStudent and call getPeriod before loading data.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;

public abstract class PeriodBaseActivity extends BaseActivity {
	protected Student mStudent;
	protected Period mPeriod;
	
	protected Period getPeriod() {
		Teacher teacher = mApp.getCurrentUser().getTeacher();
		ArrayList<Period> periods = new ArrayList<>(teacher.getPeriods());
		Period allPeriods = new Period(teacher, getString(R.string.all_periods), teacher.getCurrentTermName(), 
				Calendars.distantPast(), Calendars.distantFuture());
		
		// Inserted first, so it wins a tie with a teacher period of the same name. It is also the
		// fallback when the extra is missing or matches no period.
		periods.add(0, allPeriods);
		String periodname = getIntent().getStringExtra("Period");
		
		for ( Period period : periods ) {
			if ( period.getName().equals(periodname) ) {
				return period;
			}
		}
		
		return allPeriods;
	}
	
	protected void upateStudentData() {
		mNavBar.setTitle(mStudent.getName());
		updateStudentPhoto(mStudent, false);
	}

	@Override
	protected void onPhotoDownload(Intent response) {
		updateStudentPhoto(mStudent, false);
	}
}
