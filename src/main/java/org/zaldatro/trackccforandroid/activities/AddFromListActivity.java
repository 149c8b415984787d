/*
 * Lets the user pick students who are not yet in the current class and add copies of them to it.
 * On creation it loads candidate students, either from the school list or from the local database
 * for the chosen term. It shows a one-row term selector above a checklist and tracks a
 * None/Some/All selection state that decides which toolbar buttons appear. Done checks the
 * per-term student limit, clones and saves the selected students inside one database transaction,
 * then posts teacher data and requests non-email accounts. For school teachers the candidates come
 * from a web request fragment, and its completion rebuilds the list; picking another term in a
 * child activity reloads the list too.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetSchoolStudentsRequest;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class AddFromListActivity extends BaseActivity 
				                 implements WebRequest.WebRequestListener {
	/**
	 * Request code passed when opening SelectSchoolTermActivity from the term row.
	 */
	private static final int CHANGE_YEAR = 1;

	/**
	 * Non-null only while a student fetch is in flight; onCreate looks it up again by fragment tag
	 * so a running request is reused rather than started twice.
	 */
	private GetSchoolStudentsRequest mGetSchoolStudentsRequest = null;    
    
	/**
	 * Summary of the checklist that updateToolbar reads, so it must be recomputed or set after
	 * every selection change.
	 */
	private SelectedState mAllSelected;
	/**
	 * Starts as the class's own term and is replaced when the term picker returns a non-empty
	 * TermName.
	 */
	private String        mTermName;
	private SchoolClass   mClass;
	private Teacher       mTeacher;
	private ListView      mSchoolYearList;
	private ListView      mStudentList;
	private ArrayList<Student> mStudents;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
        // When shouldCreate fails, nothing below runs and every field stays null.
        if (!shouldCreate())
        	return;

        setContentView(R.layout.activity_add_from_list);

        mClass    = mApp.getCurrentUser().getSchoolClass();
        mTermName = mClass.getTermName();
        mTeacher  = mClass.getTeacher();

        // Must run before the adapters are attached, because the student adapter's getCount reads
        // mStudents.
        initStudentList();
        mAllSelected = SelectedState.None;

        mNavBar.createLeftCancelButton();
        mNavBar.createRightDoneButton();
        mNavBar.setTitle(getString(R.string.title_activity_add_from_list));
        
        setLeftButtonOnClickListener(view -> {
			// Cancel returns RESULT_CANCELED with no changes saved.
			setResult(RESULT_CANCELED, new Intent(Intent.ACTION_EDIT));
			stopActivity();
			return false;
		});

        setRightButtonOnClickListener(view -> {
			// If the limit check fails, an alert is shown and the activity stays open.
			// addSelectedStudentsToClass returns false only for an empty list, which skips the
			// upload and account requests, but the result is still RESULT_OK.
			if (_checkStudentLimit()) {
				if (addSelectedStudentsToClass()) {
					getWeb().postTeacherData();
					_getNonEmailAccounts();
				}
				setResult(RESULT_OK, new Intent(Intent.ACTION_EDIT));
				stopActivity();
			}
			return false;
		});
        
        mSchoolYearList = (ListView) findViewById(R.id.school_term);
        mSchoolYearList.setAdapter(new ListViewAdapter() {

			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Object getItem(int position) {
				return String.format("%s: %s",
						             getString(R.string.school_term),
						             mTermName);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.row_single, parent, false);
				TextView  termName   = (TextView)  view.findViewById(R.id.rowview);
				ImageView arrow      = (ImageView) view.findViewById(R.id.arrow);

				String value = (String) getItem(position);
				termName.setText(value);
				
				// hide the arrow when there is only one term to choose from
				if (!mTeacher.hasMultipleSchoolTerms() &&
					(mTeacher.getClasses().isEmpty() || 
				     Utils.equals(mTeacher.getClasses().get(0).getTermName(), mTermName)))
				{	
					// The arrow is hidden when the teacher has a single term and either has no
					// classes or the first class already uses the shown term.
					arrow.setVisibility(View.INVISIBLE);
				} else {
					arrow.setVisibility(View.VISIBLE);
				}

				return view;
			}
        });
        // School teachers get their candidates from the school list, so the term selector is
        // hidden for them.
        mSchoolYearList.setVisibility(mApp.isSchoolTeacher() ? View.GONE : View.VISIBLE);

        mSchoolYearList.setOnItemClickListener((parent, view, position, id) -> {
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("TeacherId", mTeacher.getLocalId());
			// The current user's teacher is set before launch, and the teacher's local id travels
			// as the TeacherId extra.
			mApp.getCurrentUser().setTeacher(mTeacher);
			startActivityForResult(SelectSchoolTermActivity.class, CHANGE_YEAR, extras, true);
		});
		
		mStudentList = (ListView) findViewById(R.id.students);
        mStudentList.setAdapter(new ListViewAdapter() {

			@Override
			public int getCount() {
				return mStudents.size();
			}

			@Override
			public Object getItem(int position) {
				return mStudents.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Recycles convertView here, whereas the term row inflates a new view on every
				// call.
				View view = convertView;
				if (view == null)
					view = inflater.inflate(R.layout.row_checklist_bold, parent, false);
				TextView  name  	  = (TextView)  view.findViewById(R.id.rowview);
				ImageView thumbnail   = (ImageView) view.findViewById(R.id.rowimage);
				ImageView checkmark   = (ImageView) view.findViewById(R.id.checkmark);

				Student student = (Student) getItem(position);
				name.setText(student.getName());
				student.setThumbnailInView(thumbnail);
				// INVISIBLE rather than GONE keeps the checkmark's space, so row layout does not
				// shift when toggled.
				checkmark.setVisibility(student.isSelected() ? View.VISIBLE : View.INVISIBLE);

	        	return view;
			}
        });

        mStudentList.setOnItemClickListener((parent, view, position, id) -> {
			Student student = mStudents.get(position);
			// Order matters: toggle first, redraw, then recompute the state the toolbar depends
			// on.
			student.setSelected(!student.isSelected());
			((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
			mAllSelected = setSelectState();
			updateToolbar();
		});
        
		updateToolbar();
		
		// Recovers a fetch fragment that survived recreation, so its completion still matches the
		// identity check in webRequestCompleted.
		mGetSchoolStudentsRequest = 
				(GetSchoolStudentsRequest) getFragmentManager().findFragmentByTag("GetSchoolStudentsRequest");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
        // Runs on every start; the null check in _getSchoolStudents prevents a second concurrent
        // request.
        if (mApp.isSchoolTeacher())		
        	_getSchoolStudents();
	}
	
	private void updateToolbar() {
		// The toolbar is rebuilt from scratch each time: None shows only SelectAll, All shows only
		// UnselectAll, and Some shows both.
		mToolBar.deleteAllButtons();
        if (mAllSelected == SelectedState.Some || mAllSelected == SelectedState.None) {
        	// add select all button
            mToolBar.addButton(ToolbarButton.Name.SelectAll, view -> {
				for (Student student : mStudents) 
					student.setSelected(true);
				((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
				mAllSelected = SelectedState.All;
				updateToolbar();
			});
        }

        if (mAllSelected == SelectedState.Some || mAllSelected == SelectedState.All) {
        	// add unselectall button
            mToolBar.addButton(ToolbarButton.Name.UnselectAll, view -> {
				for (Student student : mStudents) 
					student.setSelected(false);
				((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
				mAllSelected = SelectedState.None;
				updateToolbar();
			});
        }
	}
	
	public enum SelectedState {
		None,
		Some,
		All,
	}
	
	/**
	 * Scans until both a selected and an unselected student are seen. For example, [selected,
	 * unselected] clears both flags at the second item, giving Some. An empty list leaves both
	 * flags true and returns All.
	 */
	private SelectedState setSelectState() {
		boolean all  = true;
		boolean none = true;
		for (Student student : mStudents) {
			if (student.isSelected())
				none = false;
			else 
				all = false;
			if (!all && !none)
				break;
		}
		if (!all && !none)
			return SelectedState.Some;
		else if (all)
			return SelectedState.All;
		else 
			return SelectedState.None;
	}
	
	private void _initView() {
		initStudentList();
		mAllSelected = SelectedState.None;
		((ListViewAdapter) mSchoolYearList.getAdapter()).dataSetChanged();
		((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
		updateToolbar();
	}
	
	private void initStudentList() {
		// get all students not currently in the class
		if (mApp.isSchoolTeacher()) {
			// The non-school path below must remove current class members explicitly.
			mStudents = mClass.getOtherStudents();  // students from school-list not in class
		} else {
			mStudents = getDb().loadStudentsForTerm(mClass.getTeacher(), mTermName);
			SchoolClass.removeStudentsFromStudents(mClass.getStudents(), mStudents); // Remove existing class students
		}
		// Both sources are sorted with Student.Comparator so rows appear in a stable order.
		Collections.sort(mStudents, new Student.Comparator());
	}
	
	private int _checkedCount() {
		int total = 0;
		for (Student student : mStudents)
			if (student.isSelected())
				total++;
		return total;
	}
	
	private boolean _checkStudentLimit() {
		// The limit applies only when the chosen term differs from the class's term. For example,
		// 20 current students plus 15 checked against a maximum of 30 gives 35 > 30, so the check
		// fails.
		if (!mClass.getTermName().equalsIgnoreCase(mTermName)) {
			if (mClass.getStudents().size() + _checkedCount() > mAccount.getMaxStudents()) {
				String message = String.format(getString(R.string.max_students_per_term_reached), 
							                   mAccount.getTypeLabel(), mAccount.getMaxStudents());
				// Non-pro accounts get the upgrade prompt; pro accounts get a plain alert.
				if (!mAccount.isPro())
					showProRequired(message);
				else
					showAlert(message);
				return false;
			}
		}
		return true;
	}
	
	private boolean addSelectedStudentsToClass() {
		// Returns true even when nothing is checked; in that case only the class itself is
		// re-saved.
		if (mStudents.isEmpty())
			return false;
		getDb().beginTransaction();
		try {
			for (Student student : mStudents) {
				if (student.isSelected()) {
					// Cloning keeps the student shown in the list, and any record it came from,
					// untouched by the class and term changes below.
					student = student.cloneme(); // must clone student first
					student.setCurrentClass(mClass);
					// A student from another term becomes a new record: web and local ids are
					// zeroed and a fresh UUID is assigned, so saving does not overwrite the
					// original.
					if (!student.getTermName().equals(mClass.getTermName())) {
						student.setWebId(0);
						student.setLocalId(0);
						student.setUuid(UUID.randomUUID().toString());
						student.setTermName(mClass.getTermName());
						student.setNonEmail(null);
						if (student.hasImage())
							student.setImageUpdated(System.currentTimeMillis());
					}
					student.setDirty(true);
					student.save();
					mClass.addExistingStudent(student);	
					// Attendance is cleared after the student joins the class, so the copy starts
					// without attendance.
					student.clearAllAttendances(mClass);
				}
			}
			mClass.setDirty(true);
			mClass.save();
			// Reached only if every save finished without throwing; endTransaction in finally runs
			// in both cases.
			getDb().setTransactionSuccessful();
		} finally {
			getDb().endTransaction();
		}
		return true;
	}
	
	private void _getSchoolStudents() {
		Utils.assertTrue(mApp.isSchoolTeacher());
		
		// The fragment is added under the same tag that onCreate searches for.
		if (mGetSchoolStudentsRequest == null) {
			mGetSchoolStudentsRequest = new GetSchoolStudentsRequest();
			addFragment(mGetSchoolStudentsRequest, "GetSchoolStudentsRequest");
	  		List<String> webargs = new ArrayList<String>();
	  		String role = mApp.isAdminAsTeacher() ? "ADMINASTEACHER" : "SCHOOL";
	  		webargs.add("Role=" + role);
	  		webargs.add("TeacherId=" + mApp.getSchoolTeacherWebId());
	  		// When the teacher's current term maps to no UUID, Utils.wtf is called and the request
	  		// is sent without a Term argument.
	  		String term = mUser.uuidFromTermName(mTeacher.getCurrentTermName());
	  		if (term != null)
	  			webargs.add("Term=" + WebUtils.URLEncode(term));
	  		else
	  			Utils.wtf();
	  		String[] args = new String[webargs.size()];
	  		webargs.toArray(args);
	  		mGetSchoolStudentsRequest.run(args);
   			showProgress();
		}
	}
	
	private void _getNonEmailAccounts() {
		SchoolClass clazz = mClass;
		Teacher     teacher = clazz.getTeacher();
		if (teacher.getSettings().isStudentNonEmailAccounts()) {
			// Only students with an empty non-email value are requested; cross-term copies qualify
			// because setNonEmail(null) was applied to them.
			for (Student student : clazz.getStudents()) {
				if (TextUtils.isEmpty(student.getNonEmail()))
					getWeb().getNonEmailAccount(student);
			}
		}
	}
	
	@Override
	public void webRequestCompleted(WebRequest webRequest, Object response) {
		// Compared by identity, so a stale or foreign request is ignored.
		if (webRequest == mGetSchoolStudentsRequest) {
			((GetSchoolStudentsRequest.Response) response).process();
			removeFragment(mGetSchoolStudentsRequest);
			mGetSchoolStudentsRequest = null;
			hideProgress();
			_initView();  
	  	} 
    }

    @Override
    public void webRequestFailed(WebRequest webRequest, String error) {
    	// On failure the fragment is released and progress hidden, but the list is left as it was.
    	if (webRequest == mGetSchoolStudentsRequest) {
	  		Log.e("GetSchoolStudents", error);
	  		removeFragment(mGetSchoolStudentsRequest);
	  		mGetSchoolStudentsRequest = null;
	  		hideProgress();
	  	}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data counts. For school teachers a new fetch starts, and the list
		// is also rebuilt at once from the data already loaded.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				String termName = data.getStringExtra("TermName");
				if (!TextUtils.isEmpty(termName))
					mTermName = termName;
				if (mApp.isSchoolTeacher()) 
					_getSchoolStudents();
				
				_initView();
			}
		}
	}
	
	@Override
	protected void onPhotoDownload(Intent data) {
		((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
	}
}
