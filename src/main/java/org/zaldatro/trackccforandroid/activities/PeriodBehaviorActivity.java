/*
 * Lists one student's behavior records of a single behavior type for the current class within the
 * chosen period. onCreate reads the BehaviorType and Period extras, and initBehaviorData loads and
 * filters the records into mBehaviors. The adapter then draws each record as a row with a colored
 * point total, a date and any notes.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Behavior.BehaviorType;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class PeriodBehaviorActivity extends PeriodBaseActivity {
	private BehaviorType mBehaviorType;
	ArrayList<Behavior> mBehaviors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( !shouldCreate() ) return;
		setContentView(R.layout.activity_period_behavior);
		
		Teacher teacher = mApp.getCurrentUser().getTeacher();

		mStudent = mApp.getCurrentUser().getStudent();
		// The student is needed for loading and for the title; without a teacher or a student the
		// screen closes.
		if ( teacher == null || mStudent == null ) {
			finish();
			return;
		}
		
		Intent intent = getIntent();
		// A missing extra defaults to TeamWork.
		mBehaviorType = BehaviorType.fromInteger(intent.getIntExtra("BehaviorType", BehaviorType.TeamWork.toInteger()));
		mPeriod = getPeriod();
		
		initBehaviorData();
		mNavBar.hideRightButton(true);
		setLeftButtonOnClickListener((View view) -> {stopActivity(); return false;});
		TextView titleLabel = (TextView) findViewById(R.id.title);
		titleLabel.setText(mStudent.getCurrentClass().getName() + ": " + mBehaviorType.toString(mStudent.getCurrentClass()));

		ListView behaviorsList = (ListView) findViewById(R.id.behaviors);
		behaviorsList.setAdapter(new ListViewAdapter() {
			@Override
			public int getCount() {
				return mBehaviors.size();
			}

			@Override
			public Object getItem(int index) {
				return mBehaviors.get(index);
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public View getView(int index, View reusableView, ViewGroup parent) {
				Behavior behavior = (Behavior) getItem(index);
				boolean emptyNotes = TextUtils.isEmpty(behavior.getNotes());
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(emptyNotes ? R.layout.row_behavior : R.layout.row_behavior_note, parent, false);
			    
				TextView totalLabel = (TextView) rowView.findViewById(R.id.total);
				String total = Behavior.formatValue(behavior.getValue());
				// A formatted total longer than three characters, such as a four-character value,
				// switches to the smaller label size so it fits the oval.
				if ( total.length() > 3 ) {
					totalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.label_small_text_size));
				}
				totalLabel.setText(total);
				
				// Positive totals get a green oval and negative ones a red oval; zero keeps the
				// layout's default background.
				if ( behavior.getValue() > 0 ) {
					totalLabel.setBackgroundResource(R.drawable.oval_green);
				} else if ( behavior.getValue() < 0) {
					totalLabel.setBackgroundResource(R.drawable.oval_red);
				}
		        
	    	    TextView rowview = (TextView) rowView.findViewById(R.id.rowview);
	    	    rowview.setTypeface(null, Typeface.NORMAL);
	    	    // Entries created on the day they describe show the creation date and time;
	    	    // entries recorded later for an earlier day show only the date.
	    	    if ( Calendars.equalDays(behavior.getDate(), behavior.getCreated()) ) {
	    	        rowview.setText(Dates.toDateTimeString(behavior.getCreated()));
	    	    } else {
	    	        rowview.setText(Dates.toAbbrevDateString(behavior.getDate()));
	    	    }
		        
	    	    if ( !emptyNotes ) {
	    	    	TextView subrowview = (TextView) rowView.findViewById(R.id.subrowview);
	    	    	subrowview.setText(behavior.getNotes());
	    	    }
	    	    
	    	    // The arrow may be absent from the inflated layout, hence the null check; when
	    	    // present it is hidden but still takes its space.
	    	    ImageView arrow = (ImageView) rowView.findViewById(R.id.arrow);
				if ( arrow != null ) {
					arrow.setVisibility(View.INVISIBLE);
				}
				
				return rowView;
			}
		});
		
		addToolbarHelp();
		upateStudentData();
	}
	
	/**
	 * Notes records are not listed themselves. A Notes record whose creation time equals that of
	 * the last kept behavior copies its text onto that behavior. This depends on the loader
	 * returning each note right after its behavior, because only the most recently added behavior
	 * is checked, and sorting happens only afterwards.
	 */
	private void initBehaviorData() {
		mBehaviors = new ArrayList<>();
		for ( Behavior behavior : Behavior.loadForPeriod(mStudent, mStudent.getCurrentClass(), mPeriod.getStartDate(), mPeriod.getEndDate()) ) {
			if ( behavior.getBehaviorType() == mBehaviorType ) {
				mBehaviors.add(behavior);
			} else if ( behavior.getBehaviorType() == BehaviorType.Notes && !mBehaviors.isEmpty() ) {
				Behavior lastBehavior = mBehaviors.get(mBehaviors.size() - 1);
				if ( behavior.getCreated() == lastBehavior.getCreated() ) {
					lastBehavior.setNotes(behavior.getNotes());
				}
			}
		}
		
		Collections.sort(mBehaviors, new Behavior.ReverseComparator());
	}
}
