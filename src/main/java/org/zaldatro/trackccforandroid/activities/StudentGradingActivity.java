package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class StudentGradingActivity extends PagerActivity 
{
	/**
	 * The confirm tag and the request codes are compared in different places (onConfirmClicked and
	 * onActivityResult), so the value 1 is used for both without conflict.
	 */
	private static final int CONFIRM_CLEAR_ALL = 1;
	private static final int CUSTOMIZE_GRADINGS = 1;
	private static final int GRADING_STATISTICS = 2;
	private static final int GRADING_SYMBOLS = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		// When shouldCreate() is false, no layout or listeners are set up, and every later use of
		// the views depends on that.
		if (!shouldCreate()) return;
		
		setContentView(R.layout.activity_pager_layout);	
		if (mMultiSelect)
		{
			setStatusText("");
		}
		mNavBar.hideRightButton(true);
		setLeftButtonOnClickListener(view -> {
			View currentFocus = getCurrentFocus();						// if user is editing, clear focus to trigger save
			if (currentFocus != null) currentFocus.clearFocus();	
			_saveData();
			stopActivity();
			return false;
		});
	}

	@Override public void onStart()
	{
		super.onStart();
		if (mPagerAdapter.getCurrentPage() != null)
		{
			((GradingPageFragment)mPagerAdapter.getCurrentPage()).updateStudentData();
			initToolbar();
		}
		else
		{
			postInitToolbar();	// the onStart() of the pager might not be finished
		}
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		_saveData();
	}

	@Override
	public String getGroupTitle()
	{
		return getString(R.string.group_grading_title);
	}
	
	/**
	 * Saves the gradings to the data base and sends them to the server. If data was not modified,
	 * nothing is saved or sent.
	 */
	private void _saveData()
	{
		// Clearing focus first lets the focus-loss listeners commit a field still being edited, so
		// its value is in the gradings before the dirty check.
		if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		
		// Every path from here reaches endFastSave() unless a call in between throws.
		mApp.beginFastSave();
		
		for (Student student : mPagerAdapter.getCurrentStudents())
		{
			// The notes of the current page are written to every current student, so in
			// multi-select they all get the same text once the shown text is edited.
			if (mPagerAdapter.getCurrentPage() != null)
			{
				// update student notes
				GradingPageFragment page = (GradingPageFragment)mPagerAdapter.getCurrentPage();
				String notes = page.notes.getText().toString().trim();
				if (!mMultiSelect || !notes.equals(page.mShownNotes))
				{
					student.setGradingNotes(notes, mApp.getDateMillis());
				}
			}
			// Once mDirty is true, the || short-circuits and anyDirtyGradings() is not called for
			// the remaining students.
			mDirty = mDirty || student.anyDirtyGradings();
		}

		if (mDirty || mSlideDirty)
		{
			// A single dirty student causes the gradings of all students in the class to be saved,
			// not only the current ones.
			getSchoolClass().saveClassGradings();
			
			// save the gradings of all students in the class
			for (Student student : getSchoolClass().getStudents())
			{
				student.saveGradings();
			}
			getWeb().postTeacherData();
		}
		// Both flags are reset even when nothing was saved.
		mDirty = false;
		mSlideDirty = false;
		
		mApp.endFastSave();
	}
	
	/**
	 * The pager's onStart() may not have run before the first getCurrentPage() call of this activity,
	 * so the toolbar setup is delayed by 50ms in that case.
	 */
	private void postInitToolbar()
	{
		// The Handler is bound to the calling thread's looper. There is no retry, and
		// initToolbar() skips the clear-all button if the page is still null.
		new Handler().postDelayed(()-> initToolbar(), 50);
	}
	
	private void startNextActivity(int position)
	{
		HashMap<String,Object> extras = new HashMap<String,Object>();
		extras.put("Position", position);
    	extras.put("ClassId", getSchoolClass().getLocalId());
		startActivityForResult(StudentGradingStatisticsActivity.class, GRADING_STATISTICS, position, extras, false);
	}	

	@Override protected void onConfirmClicked(long tag)
	{
		if (tag == CONFIRM_CLEAR_ALL) 
		{
			// Only single-select reaches here, because the clear-all button is added only when
			// mMultiSelect is false, so index 0 is the one student.
			Student student = mPagerAdapter.getCurrentStudents().get(0);
			student.clearGradings();  // clear all gradings for this student
			// After clearing, showClearAll() returns false, so the rebuilt toolbar has no
			// clear-all button.
			initToolbar();  // refresh (hide) the clear button
			
			// update the list view
			ListViewAdapter adapter = (ListViewAdapter)((GradingPageFragment)mPagerAdapter.getCurrentPage()).gradingList.getAdapter(); 
			adapter.dataSetChanged();
			getWeb().postTeacherData();
		}		
	}

	/**
	 * Sets up the toolbar per the current class selection and other condition.
	 */
	public void initToolbar()
	{
		mToolBar.deleteAllButtons();
		
		// Toolbar: change grading unit
		mToolBar.addButton(ToolbarButton.Name.GradingUnit
			 , v -> { showOptionDialog(getString(R.string.select_grading_unit_title), Grading.getUnitMenuItems(getSchoolClass()), mApp.getGradingUnit().intValue(), value -> {
				// Saving before the unit changes keeps pending edits from being interpreted in the
				// new unit.
				_saveData();  // save the gradings first
    			Grading.Unit unit = Grading.Unit.fromInt(value);
    			mApp.setGradingUnit(unit);
        		// redraw layouts of all pages
        		for (PageFragment view : mPagerAdapter.getFragments())
        		{
        			if (view != null)
        			{
        				ListViewAdapter adapter = (ListViewAdapter)((GradingPageFragment)view).gradingList.getAdapter();
        				adapter.dataSetChanged();
        			}
        		}
			});}
		);
		
		if (!mMultiSelect)
		{
			// Toolbar: clear all grading data for current student
			if (mPagerAdapter.getCurrentPage() != null && showClearAll())	// current student maybe null if this user has no data at all
			{
				mToolBar.addButton(ToolbarButton.Name.ClearAll
					 , v->{ showConfirmDialog(getString(R.string.mark_all_not_recorded), CONFIRM_CLEAR_ALL, true, false); });
			}
			
			// Toolbar: customize grading types button
			mToolBar.addButton(ToolbarButton.Name.EditGradingLegend
				 , view -> {
						HashMap<String,Object> extras = new HashMap<String,Object>(); 
						extras.put("Mode", CustomizeActivity.LegendType.Grading.toString());
						// The current user's class is set before CustomizeActivity starts.
						mApp.getCurrentUser().setSchoolClass(getSchoolClass());
						startActivityForResult(CustomizeActivity.class, CUSTOMIZE_GRADINGS, extras, false);
				});

			mToolBar.addButton(ToolbarButton.Name.GradingSymbols
				 , view->{startActivityForResult(GradingSymbolsActivity.class, GRADING_SYMBOLS, null, false);});
			
			// Toolbar: run grading statistics for current student
			mToolBar.addButton(ToolbarButton.Name.Statistics
        		,view->{startNextActivity(mPager.getCurrentItem());});
		}
	}
	
	/**
	 * If there is data associated with a single student.
	 * 
	 * @return true to show the button.
	 */
	private boolean showClearAll()
	{
		if (mMultiSelect) return false;
		// Returns true as soon as any grading type of the class has a grading. An empty type list
		// gives false.
		Student student = mPagerAdapter.getCurrentStudents().get(0);
		for (Grading.GradingType gt : getSchoolClass().getGradingTypes())
		{
			if (student.hasGrading(gt))  // if no data at all, we don't show the button
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// resultCode is not checked. A result without an Intent, or with no current page, is
		// reported and ignored.
		GradingPageFragment view = ((GradingPageFragment)mPagerAdapter.getCurrentPage()); 
		if (view == null || data == null)
		{
			Utils.wtf();
			return;
		}
		
		if (requestCode == CUSTOMIZE_GRADINGS || requestCode == GRADING_SYMBOLS)
		{
			if (data.getBooleanExtra("modified", false))
			{
				// refresh the grading list
        		ListViewAdapter adapter = (ListViewAdapter)view.gradingList.getAdapter();
        		adapter.dataSetChanged();
			}
		}
		else if (requestCode == GRADING_STATISTICS)
		{
			// A missing "Position" extra defaults to mPosition, which means no change.
			int position = data.getIntExtra("Position", mPosition);
			if (mPosition != position)
			{
				mPosition = position;
				// current student is changed - refresh the pager
				Student student = getSchoolClass().getStudents().get(mPosition);
				mApp.getCurrentUser().setStudent(student);
    			if (student.getGradings().isEmpty())
    			{
    				student.initGradingsForDate(mApp.getDateMillis());
    			}
				initToolbar();
				mPager.setCurrentItem(mPosition);
				// setCurrentItem() may do nothing if the selected item is the same as the existing one, so update manually
				view.updateStudentData();
				ListViewAdapter adapter = (ListViewAdapter)view.gradingList.getAdapter();
				adapter.dataSetChanged();
			}
		}
	}
	
	/**
	 * Creates a grading page for the pager.
	 */
	@Override
	public PageFragment newFragmentInstance(int position, boolean multiSelect)
	{
		PageFragment page = new GradingPageFragment();
		Bundle bundle = new Bundle();
		// Position and mode are passed as fragment arguments rather than through the constructor.
		bundle.putInt("Position", position);
		bundle.putBoolean("MultiSelect", multiSelect);
		page.setArguments(bundle);
		return page;
	}
    
	public static class GradingPageFragment extends PageFragment implements CalendarControl.CalendarAdapter
	{
		private ListView gradingList;
        private EditText notes;
        /**
         * This flag is shared by all rows of the fragment.
         */
        private boolean mInUndoEdit = false;
        /**
         * The trimmed notes text last shown by updateStudentData().
         */
        private String mShownNotes = "";
		
		private SchoolClass mClass;
		/**
		 * Used only in multi-select. It holds one shared Grading per type that stands for all
		 * selected students.
		 */
		private HashMap<Grading.GradingType, Grading> groupGrades;  
		
        @Override
        public String getTitle()
        {
        	return getString(R.string.grading) + " - " + mPagerActivity.getSchoolClass().getName();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
    		mView = inflater.inflate(R.layout.activity_student_grading, container, false);

    		setCommonWidgets(mView);
    		mCalendarControl.setCalendarAdapter(this);

			mClass = mPagerActivity.getSchoolClass();
			groupGrades = new HashMap<Grading.GradingType, Grading>();
			resetGroupGrades();
    		
    		for (Student student : mStudents)
    		{
    			// A student with no gradings gets a set created for the current date.
    			if (student.getGradings().isEmpty())
    			{
    				student.initGradingsForDate(mApp.getDateMillis());
    			}
    		}
    		
			gradingList = (ListView) mView.findViewById(R.id.gradings);			
			gradingList.setAdapter(new ListViewAdapter() {

				@Override
				public int getCount()
				{
					return mClass.getGradingTypes().size();
				}

				@Override
				public Object getItem(int position)
				{
					Grading.GradingType gradingType = mClass.getGradingTypes().get(position);
					Grading grading;
					if (!mMultiSelect)
					{
						// In single-select a missing grading is created and added to the student,
						// using the class max value for its type.
						grading = getStudent().getGradings().get(gradingType);
						if (grading == null)
						{
							grading = getStudent().addGradingForDate(gradingType, mApp.getDateMillis());	// UI purpose only
							grading.setMaxValue(mPagerActivity.getSchoolClass().getGradingMaxValue(gradingType));	// UI purpose only
						}
					}
					else
					{
						// resetGroupGrades() fills every type, so a missing entry is unexpected.
						grading = groupGrades.get(gradingType);
						if (grading == null)
						{
							Utils.debugWtf();
							grading = new Grading(null, gradingType, mApp.getDateMillis());	// UI purpose only; will be changed by pointsEditText
							groupGrades.put(gradingType, grading);
						}
					}
					return grading;
				}

				@Override
				public long getItemId(int position)
				{
					return position;
				}

				@Override
				public View getView(int position, View view, ViewGroup parent)
				{
					// A new row is inflated on every call and the recycled view is ignored, so
					// listeners never pile up on reused widgets.
					View row = Grading.getRow((BaseActivity)mPagerActivity, parent, true, false, false);
					Grading grading = (Grading) getItem(position);
					
					ImageView imageView = (ImageView) row.findViewById(R.id.rowimage);
					if (grading.isRecorded())
					{
						imageView.setImageResource(R.drawable.icon_36x36_attendance_present);
					}
					else
					{
						imageView.setImageResource(R.drawable.icon_36x36_attendance_na);
					}
					
					TextView label = (TextView) row.findViewById(R.id.rowview);
					label.setText(grading.getGradingType().toString(mClass));
					
					EditText pointsEditText = (EditText) row.findViewById(R.id.edit_grading);
					// A grading that is not recorded shows as an empty field.
					String displayValue = grading.isRecorded() ? grading.getDisplayValue(mClass, false) : "";
					// In Symbol unit the value is shown as plain text, and no edit listeners are
					// attached.
					if (App.getInstance().getGradingUnit() == Grading.Unit.Symbol)
					{
						TextView displayText = (TextView) row.findViewById(R.id.grading);
						displayText.setBackgroundColor(Color.TRANSPARENT);
						displayText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						displayText.setText(displayValue);
					}
					else
					{
						pointsEditText.setText(displayValue);
						pointsEditText.setTag(grading);
						Grading.setPointsListeners(pointsEditText, false, new OnPointsEditDoneListener());
						pointsEditText.setEnabled(!mAccount.isReadOnly());
					}
					
					if (App.getInstance().getGradingUnit() == Grading.Unit.Point)
					{
						EditText maxValueEditText = (EditText) row.findViewById(R.id.edit_maxvalue);
						// This is captured once per row build. An attempt to delete the max value
						// restores this text.
						final String prevMaxPoints = grading.getStringMaxValueForEdit(); // may be empty
						
						maxValueEditText.setText(prevMaxPoints);
						maxValueEditText.setTag(grading);
				    	Grading.setPointsListeners(maxValueEditText, true, new OnPointsEditDoneListener());
				    	maxValueEditText.setEnabled(!mAccount.isReadOnly());
						
						pointsEditText.addTextChangedListener(new TextWatcher() 
						{
	            
		    				@Override
		    				public void afterTextChanged(Editable s) 
		    				{
								// the max points could not be missed
								if (mApp.getGradingUnit() == Grading.Unit.Point 
								&& TextUtils.isEmpty(maxValueEditText.getText().toString().trim()) && !s.toString().isEmpty())
								{
									mPagerActivity.showAlert(getString(R.string.fill_in_max_points_first));
									s.clear();
								}
		    				}
		    
		    				@Override
		    				public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    
		    				@Override
		    				public void  onTextChanged(CharSequence s, int start, int before, int count) {}
			    		});
						
						maxValueEditText.addTextChangedListener(new TextWatcher() 
						{
	            
		    				@Override
		    				public void afterTextChanged(Editable editable) 
		    				{
		    					if (!mInUndoEdit) // the undo below triggers a text change, and might cause infinite loop without the flag
		    					{
		    						int pointsLen = pointsEditText.getText().toString().trim().length();
		    						int maxPointsLen = editable.toString().trim().length();
			    					int prevPointsLen = prevMaxPoints.trim().length();
			    					// if there are points, the max points could not be deleted
			    					if (mApp.getGradingUnit() == Grading.Unit.Point && maxPointsLen == 0 && (prevPointsLen > 0 || pointsLen > 0))
			    					{
			    						mPagerActivity.showAlert(getString(R.string.max_points_cant_be_deleted));
			    						mInUndoEdit = true;  // prevent calling into here again
			    						maxValueEditText.setText(prevMaxPoints);
			    						mInUndoEdit = false;
			    					}
		    					}
		    				}
		    
		    				@Override
		    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    
		    				@Override
		    				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			    		});
					}
					
					return row;
				}

			});
			ListViewAdapter.setListViewHeightBasedOnChildren(gradingList, false);
				
			notes = (EditText)mView.findViewById(R.id.notes);
			// Read-only accounts get no hint.
			notes.setHint(mAccount.isReadOnly() ? null : getString(R.string.student_notes_hint));
			scrollOnFocus(notes, mView);
    		notes.setEnabled(!mAccount.isReadOnly());
			updateStudentData();
    		
        	return mView;
        }
 
    	@Override
    	public void  setUserVisibleHint(boolean isVisibleToUser)
    	{
    		super.setUserVisibleHint(isVisibleToUser);
    	}
        
        /**
         * Rebuilds the gradings shown when several students share this page fragment.
         * A value common to all students is kept; otherwise the grading is not recorded (empty).
         */
    	private void resetGroupGrades()
    	{
    		groupGrades.clear();
    		
			for (Grading.GradingType gradingType : mClass.getGradingTypes())
			{
    			// -9999.0 is the value the code treats as not recorded (see onPointsEditDone), so
    			// an unmatched type shows empty.
    			double init = Grading.NOT_RECORDED;
    			double commonPoints = init;	// if not all students have the same num. of points, the default is not recorded, i.e., empty
    			// With no students, every type stays not recorded.
    			if (!mStudents.isEmpty())
    			{
    				Grading grading = mStudents.get(0).getGrading(gradingType);
    				if (grading != null)
    				{
    					commonPoints = grading.getValue();
    				}
    				else
    				{
        				Utils.wtf();
    				}
    			}
    			for (Student student : mStudents)
    			{
    				Grading grading = student.getGrading(gradingType);
    				// Values are compared as exact doubles. For example, 8.0 and 8.0 give a shared
    				// 8.0, while 8.0 and 7.5 give -9999.0.
    				if (grading == null || grading.getValue() != commonPoints)
    				{
    					commonPoints = init;
    					break;
    				}
    			}
    			Grading grading = new Grading(null, gradingType, mApp.getDateMillis());	// UI purpose only; will be changed by pointsEditText
    			grading.setValue(commonPoints);
    			groupGrades.put(gradingType, grading);
			}
    		
    	}
    	
    	/**
    	 * Update student notes & and photo.
    	 */
    	private void updateStudentData()
    	{
    		String gradingNotes = getStudent().getGradingNotes();
    		for (Student student : mStudents)
    		{
    			String notes = student.getGradingNotes();
    			// Notes that differ between students leave the field empty.
    			if (gradingNotes != null && !Utils.equals(notes, gradingNotes))
    			{
    				gradingNotes = null;
    				break;
    			}
    		}
    		mShownNotes = gradingNotes == null ? "" : gradingNotes.trim();
			// setText() runs only when the text differs, so identical text does not reset the
			// cursor or fire the text watchers.
			if (!Utils.equals(notes.getText().toString(), gradingNotes))
			{
				notes.setText(gradingNotes); 
			}
	    	updateStudentPhoto();
    	}
    	
    	/**
    	 * Update student photo.
    	 */
    	private void updateStudentPhoto()
    	{
    		// The photo is shown only for a single student.
    		if (!mMultiSelect && mPagerActivity != null)
    		{
    			getStudent().setPhotoInView(mPagerActivity, mView, false);
    		}
    	}
    	
    	public void initGradingsForDate(GregorianCalendar dateTime)
		{
			mCalendarControl.setSelectedDate(dateTime);
			// Group values are rebuilt so multi-select rows reflect the newly loaded date.
			resetGroupGrades();

			for (Student student : mStudents)
			{
    			if (student.getGradings().isEmpty())
    			{
    				student.initGradingsForDate(dateTime.getTimeInMillis());
    			}
			}
			
			ListViewAdapter adapter = (ListViewAdapter)gradingList.getAdapter(); 
			adapter.dataSetChanged();
		}
        
		@Override
		public boolean hasDataOnDate(GregorianCalendar dateTime)
		{
			if (!mMultiSelect)
			{
				// In multi-select, no date is marked as having data.
				return BaseActivity.getDb().hasGradings(getStudent(), mClass, dateTime.getTimeInMillis());
			}
			else return false;
		}
        
	    @Override 
	    public void onDateChanged(CalendarControl calendar, GregorianCalendar dateTime)
	    {
			// The order matters. Data is saved under the old date, then the date is switched, then
			// data is reloaded for the new date.
			View currentFocus = mPagerActivity.getCurrentFocus();		// if user is editing, clear focus to trigger save
			if (currentFocus != null) currentFocus.clearFocus();
	    	((StudentGradingActivity)mPagerActivity)._saveData();	// save the current student data before changing to the new date
	    	mApp.setDate(dateTime);
	    	((StudentGradingActivity)mPagerActivity)._reloadData();
	    }

	    @Override public BaseActivity getActivity(CalendarControl calender) 
	    {
	    	return mPagerActivity;
	    }
	    
	    /**
		 * Saves the points grading after the user finishes editing a points or max points field.
		 */
	    private class OnPointsEditDoneListener implements Grading.OnPointsEditDoneListener
	    {
			
	    	/**
	    	 * @param editText the EditText widget for entering points data
	    	 * @param editingMax true if "Max:" edit field is being edited; false if the points edit field is being edited
	    	 */
			public void onPointsEditDone(EditText editText, boolean editingMax)
			{
				// The tag is the Grading bound to this field in getView().
				Grading orig = (Grading)editText.getTag();
				double value = Grading.doubleValue(editText.getText().toString().trim(),  editingMax);

				// The edited value is written to every student on the page. In multi-select they
				// all receive the same value.
				for (Student student : mStudents)
				{
					Grading.GradingType gradingType = orig.getGradingType();
        			Grading grading = student.getGradings().get(gradingType);
        			if (grading == null)
        			{
        				// the record might not be in "student" yet
        				grading = student.addGradingForDate(gradingType, mApp.getDateMillis());
        				grading.setMaxValue(mClass.getGradingMaxValue(gradingType));
        			}
        			
        			Grading groupGrading = groupGrades.get(gradingType);
        			
					if (editingMax)
					{
		    			// The max value is stored per class, so it is set once per student with
		    			// the same value.
		    			mClass.setGradingMaxValue(grading.getGradingType(), value, mApp.getDateMillis()); 
					}
					else // normal points or percentage
					{
						if (App.getInstance().getGradingUnit() == Grading.Unit.Percent)
						{
		    				grading.setPercentage(value);
		    				if (groupGrading != null)
		    				{
		    					groupGrading.setPercentage(value);
		    				}
		    				else Utils.assertTrue(!mMultiSelect);
						}
						else
						{
		    				grading.setValue(value, true);
		    				if (groupGrading != null)
		    				{
		    					groupGrading.setValue(value, true);
		    				}
		    				else Utils.assertTrue(!mMultiSelect);
						}
					}
				}
				// redraw the possible "not recorded" icon
				if (!editingMax)
				{
					// This relies on the EditText's direct parent holding the row image.
					ViewGroup rowLayout = (ViewGroup)editText.getParent();
					ImageView imageView = (ImageView)rowLayout.findViewById(R.id.rowimage);
					// -9999.0 from doubleValue() means not recorded.
					if (value != Grading.NOT_RECORDED)
					{
						imageView.setImageResource(R.drawable.icon_36x36_attendance_present);
					}
					else
					{
						imageView.setImageResource(R.drawable.icon_36x36_attendance_na);
					}
				}
				
				((StudentGradingActivity)mPagerActivity).initToolbar();	// enable/disable the clear-all button if necessary
			}
		};
		
	}
	
	protected void onPhotoDownload(Intent intent)
	{
		if (mPagerAdapter.getCurrentPage() != null)
		{
			((GradingPageFragment)mPagerAdapter.getCurrentPage()).updateStudentPhoto();
		}
	}
	
	public void onDataDownload(Intent intent)
	{
		_reloadData();
	}
	
	/**
	 * Reloads the activity data when:
	 *   1. user changes the date in the calender widget.
	 *   2. at download when class has new updates to the gradings.
	 */
	private void _reloadData()
	{
		// Gradings are loaded for the app date before the fragments refresh from them.
		getSchoolClass().loadGradings(mApp.getDate().getTimeInMillis());
		for (PageFragment view : mPagerAdapter.getFragments())
		{
			if (view != null)
			{
				GradingPageFragment gfView = (GradingPageFragment)view;
				gfView.initGradingsForDate(mApp.getDate());	// updates the calender widget and list view to the new date
				gfView.updateStudentData();
			}
		}
		initToolbar();	// refresh the clear-all button which depends on the data
	}

	@Override
	public boolean canSlideOut()
	{
		return true;
	}
	
	/**
	 * The call-back from when the user slides out of a student's personal page in the Pager.
	 */
	@Override
	public void onSlideOut(Student oldStudent)
	{
		// Saving here stores the previous student's edits before the pager shows the next student.
		_saveData();
	}
	
	@Override
	public void onSlideIn(Student newStudent, int newPosition)
	{
		// refresh the list view so that the recorded/not recorded icon becomes correct
		if (!mMultiSelect)
		{
			((ListViewAdapter)((GradingPageFragment)mPagerAdapter.getCurrentPage()).gradingList.getAdapter()).dataSetChanged();
			initToolbar();	// "clear all" button changes with the data of a single student
		}
		checkUserDataUpdates();
	}	
}
