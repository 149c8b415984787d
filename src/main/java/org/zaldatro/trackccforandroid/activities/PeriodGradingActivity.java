/*
 * Lists one student's gradings of a single grading type for the current class within the chosen
 * period. onCreate reads the GradingType and Period extras, and initGradingData collects the
 * matching gradings into mGradings. Each row shows the date, the grade, the maximum in point mode,
 * and the class and student notes. A toolbar button changes the app-wide grading unit and redraws
 * the rows, so getView reads the unit on every call.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Grading.GradingType;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class PeriodGradingActivity extends PeriodBaseActivity {
	private GradingType mGradingType;
	private ListView mGradingsList;
	SchoolClass mClass;
	ArrayList<Grading> mGradings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( !shouldCreate() ) return;
		setContentView(R.layout.activity_period_grading);

		// Both the student and the student's current class are required; the screen closes if
		// either is missing.
		mStudent = mUser.getStudent();
		if ( mStudent == null ) {
			finish();
			return;
		}
		
		mClass = mStudent.getCurrentClass();
		if ( mClass == null ) {
			finish();
			return;
		}
		
		Intent intent = getIntent();
		// A missing extra defaults to Homework.
		mGradingType = GradingType.fromInteger(intent.getIntExtra("GradingType", GradingType.Homework.toInteger()));
		mPeriod = getPeriod();
		
		initGradingData();
		mNavBar.hideRightButton(true);
		setLeftButtonOnClickListener((View view) -> {stopActivity(); return false;});
		TextView titleLabel = (TextView) findViewById(R.id.title);
		titleLabel.setText(mClass.getName() + ": " + mGradingType.toString(mClass));

		mGradingsList = (ListView) findViewById(R.id.gradings);
		mGradingsList.setAdapter(new ListViewAdapter() {
			@Override
			public int getCount() {
				return mGradings.size();
			}

			@Override
			public Object getItem(int index) {
				return mGradings.get(index);
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public View getView(int index, View reusableView, ViewGroup parent) {
				Grading grading = (Grading) getItem(index);
				
				// The class grading of the same type and date is loaded from the database each
				// time a row is drawn, and it supplies the class-wide note.
				Grading classGrading = BaseActivity.getDb().loadClassGradingByTypeAndDate(mClass, mGradingType, grading.getDate());
				String classNotes = classGrading != null ? classGrading.getNotes() : null;
				String studentNotes = grading.getNotes();
				// A comment line is shown when either note is non-empty, and getRow is asked for
				// the layout that has that line.
				boolean showComment = !TextUtils.isEmpty(classNotes) || !TextUtils.isEmpty(studentNotes);
				
				View rowView = Grading.getRow(PeriodGradingActivity.this, parent, false, false, showComment);
				
				ImageView rowimage = (ImageView) rowView.findViewById(R.id.rowimage);
		        rowimage.setImageResource(R.drawable.icon_36x36_attendance_present);
	    	    
	    	    TextView rowview = (TextView) rowView.findViewById(R.id.rowview);
	    	    rowview.setTypeface(null, Typeface.NORMAL);
		        
		        // Uses the update time, not the creation time: same-day updates show date and
		        // time, later ones only the date.
		        if ( Calendars.equalDays(grading.getDate(), grading.getUpdated()) ) {
		        	rowview.setText(Dates.toDateTimeString(grading.getUpdated()));
		        } else {
		        	rowview.setText(Dates.toAbbrevDateString(grading.getDate()));
		        }

		        TextView gradingLabel = (TextView) rowView.findViewById(R.id.grading);
	    	    gradingLabel.setBackgroundResource(R.color.clear_color);
		        // Unrecorded gradings show an empty label rather than a value.
		        if ( grading.isRecorded() ) {
		        	gradingLabel.setText(grading.getDisplayValue(mClass, false));
		        } else {
		        	gradingLabel.setText("");
		        }
		        
	    	    // The max label is filled only in point mode, and the unit is read from the app
	    	    // setting at draw time.
	    	    if ( mApp.getGradingUnit() == Grading.Unit.Point ) {
		        	TextView maxLabel = (TextView) rowView.findViewById(R.id.maxvalue);
		    	    maxLabel.setBackgroundResource(R.color.clear_color);
		        	maxLabel.setText(grading.getStringMaxValue());
		        }
	    	    
	    	    if ( showComment ) {
	    	    	TextView rowCommentLabel = (TextView) rowView.findViewById(R.id.subrowview);
	    			// The class note comes first, then the student note on a new line. For
	    			// example, class note "Quiz" and student note "Late" give two lines, "Quiz"
	    			// then "Late"; if only one note is present it is shown alone.
	    			String note = classNotes;
	    			if ( !TextUtils.isEmpty(note) ) {
	    				if ( !TextUtils.isEmpty(studentNotes) ) {
	    					classNotes += "\n" + studentNotes;
	    				}
	    			} else if ( !TextUtils.isEmpty(studentNotes) ) {
	    				classNotes = studentNotes;
	    			}
	    			rowCommentLabel.setText(classNotes);
	    		}

	    	    ImageView arrow = (ImageView) rowView.findViewById(R.id.arrow);
				if ( arrow != null ) {
					arrow.setVisibility(View.INVISIBLE);
				}
				
				return rowView;
			}
		});
		
		ListViewAdapter.setListViewHeightBasedOnChildren(mGradingsList, false);
		_updateToolbarButtons();
		upateStudentData();
	}
	
	private void _updateToolbarButtons() {
		mToolBar.deleteAllButtons();
		// The dialog preselects the current unit. Choosing an index stores the new unit app-wide
		// and notifies the adapter, so every row redraws with or without max values.
		mToolBar.addButton(ToolbarButton.Name.GradingUnit, view -> showOptionDialog(getString(R.string.select_grading_unit_title),
				Grading.getUnitMenuItems(mClass), mApp.getGradingUnit().intValue(), index -> {
			Grading.Unit gradingUnitType = Grading.Unit.fromInt(index);
			mApp.setGradingUnit(gradingUnitType);
			((ListViewAdapter) mGradingsList.getAdapter()).dataSetChanged();
		}));
	}
	
	private void initGradingData() {
		mGradings = new ArrayList<>();
		
		// Only gradings with a value or note are considered. Notes gradings are not listed
		// themselves; instead they copy their text onto the last kept grading when both have the
		// same date, so the loader's order matters. The list is sorted only after this pass.
		for ( Grading grading : Grading.loadForPeriod(mStudent, mClass, mPeriod.getStartDate(), mPeriod.getEndDate()) ) {
			if ( grading.hasValueOrNote() ) {
				if ( grading.getGradingType() == mGradingType ) {
					mGradings.add(grading);
				} else if ( grading.getGradingType() == GradingType.Notes && !mGradings.isEmpty() ) {
					Grading lastGrading = mGradings.get(mGradings.size() - 1);
					if ( grading.getDate() == lastGrading.getDate() ) {
						lastGrading.setNotes(grading.getNotes());
					}
				}
			}
		}
		
		Collections.sort(mGradings, new Grading.ReverseComparator());
	}
}
