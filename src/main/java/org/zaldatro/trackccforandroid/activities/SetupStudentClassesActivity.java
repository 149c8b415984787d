/*
 * Lists either every school class or every student, switched by the app-wide class-view flag. Each
 * row's button shows how many students or classes are assigned and opens the matching selection
 * screen. The chosen item is passed through mUser, and the list is redrawn when that screen
 * returns, because the screen changes the shared objects directly. Student view adds a name filter
 * over mAllStudents and a sort button. Moving on requires some student with a class, then posts
 * the school data and opens the teacher step.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SetupStudentClassesActivity extends SetupBaseActivity {

    // Request codes for the selection screens
    private static final int REQUEST_SELECT_CLASSES = 1;
    private static final int REQUEST_SELECT_STUDENTS = 2;

    /**
     * Full student list from mAdmin. mStudents is either this same list or a filtered copy built
     * by _refreshQuery.
     */
    private ArrayList<Student> mAllStudents;
    private ArrayList<Student> mStudents;
    private ArrayList<SchoolClass> mClasses;

    private SearchView mSearchView;
    /**
     * Current search text; null or empty means no filter.
     */
    private String mSearchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        setContentView(R.layout.activity_setup_student_classes);
        mNavBar.setTitle(getString(R.string.assign_student_classes));
        mAllStudents = mAdmin.getStudents();
        mClasses = mAdmin.getClasses();

        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                // The count follows whichever list the class-view flag picks, so every flip of the
                // flag is followed by a full redraw.
                return (mApp.isClassView() ? mClasses : mStudents).size();
            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.row_assign_class, parent, false);
                return new ViewHolder(v);
            }
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder vh = (ViewHolder) holder;
                String buttonName;
                int buttonImage = R.drawable.rounded_gray;
                if (mApp.isClassView()) {
                    SchoolClass sc = mClasses.get(position);
                    vh.mNameText.setText(sc.getName());
                    // Both the button and the arrow open the selection screen for this row's
                    // class.
                    vh.mAssignButton.setOnClickListener(view -> onAssignStudents(sc));
                    vh.mArrowView.setOnClickListener(view -> onAssignStudents(sc));
                    // Button text depends on the count. 0 gives the gray unassigned label and 1
                    // the singular string. Anything more formats the plural with n, e.g. 3
                    // students, on a green background.
                    int n = sc.getStudents().size();
                    if (n == 0) buttonName = getString(R.string.unassigned);
                    else {
                        buttonName = (n == 1) ? getString(R.string.student_count_1) :
                                String.format(getString(R.string.student_count), n);
                        buttonImage = R.drawable.rounded_green;
                    }
                } else {
                    Student s = mStudents.get(position);
                    vh.mNameText.setText(s.getName());
                    vh.mAssignButton.setOnClickListener(view -> onAssignClasses(s));
                    vh.mArrowView.setOnClickListener(view -> onAssignClasses(s));
                    int n = s.getClasses().size();
                    if (n == 0) buttonName = getString(R.string.unassigned);
                    else {
                        buttonName = (n == 1) ? getString(R.string.class_count_1) :
                                String.format(getString(R.string.class_count), n);
                        buttonImage = R.drawable.rounded_green;
                    }
                }
                vh.mAssignButton.setText(buttonName);
                vh.mAssignButton.setBackground(AppCompatResources.getDrawable(getApplicationContext(), buttonImage));
            }
        });
        
        mSearchView = findViewById(R.id.search);
        mSearchView.setQueryHint(getString(R.string.search_students_by_name));
        // Expanded but unfocused, so the field shows without taking focus at start.
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }
            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchText = newText;
                _refreshQuery();
                _updateView();
                return true;
            }
        });
        
        _updateToolbar();
        // First assignment of mStudents; no text has been typed yet, so it becomes mAllStudents.
        _refreshQuery();
    }

    private void _refreshQuery() {
        // Case-insensitive substring match: typing "an" keeps "Plan" and "ANT" but drops "Box".
        // With no text, mStudents is mAllStudents itself, not a copy.
        if (TextUtils.isEmpty(mSearchText)) mStudents = mAllStudents;
        else {
            mStudents = new ArrayList<>();
            for (Student s : mAllStudents)
                if (s.getName().toLowerCase().contains(mSearchText.toLowerCase())) mStudents.add(s);
        }
    }

    private void _updateToolbar() {
        mToolBar.deleteAllButtons();
        // The toggle is labeled with the view it switches to. Flipping the flag redraws, which
        // also rebuilds this toolbar.
        mToolBar.addButton((mApp.isClassView()) ? ToolbarButton.Name.StudentView : ToolbarButton.Name.ClassView,
                view -> {
                    mApp.setClassView(!mApp.isClassView());
                    _updateView();
                });
        // Search and sort apply only to students, so they appear only in student view.
        if (!mApp.isClassView()) {
            mToolBar.addButton(ToolbarButton.Name.Search, view -> {
                // Each press flips the box's visibility and clears both the query and the stored
                // text.
                mSearchView.setVisibility((mSearchView.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
                mSearchView.setQuery("", false);
                mSearchText = "";
                mSearchView.requestFocus();
            });
            // Sorts the full list; onStudentsSorted then reapplies the filter.
            addStudentSortButton(mAllStudents, null);
        }
    }

    private void _updateView() {
        mRecycler.getAdapter().notifyDataSetChanged();
        _updateToolbar();
    }

    @Override
    protected void onStudentsSorted() {
        // Re-filters so that a filtered copy of mStudents picks up the new order of mAllStudents.
        _refreshQuery();
        _updateView();
    }

    @Override
    public void onNext() {
        // Posts the school data before starting the teacher-classes step.
        getWeb().postSchoolData();
        startActivity(SetupTeacherClassesActivity.class, null, true);
    }

    @Override
    public boolean canNavigate(boolean mustValidate) {
        if (mustValidate) {
            // Validation passes once any student has at least one class. With no students, or none
            // assigned, it shows the alert and blocks navigation.
            for (Student s : mAllStudents) if (!s.getClasses().isEmpty()) return true;
            showAlert(getString(R.string.you_must_assign_at_least_one_student_to_a_class_to_proceed));
            return false;
        }
        return true;
    }

    private void onAssignClasses(Student s) {
        HashMap<String, Object> extras = new HashMap<>();
        // The student is passed through mUser, which SetupSelectClassesActivity reads back with
        // getStudent; only the role goes in the extras.
        mUser.setStudent(s);
        extras.put("Role", User.Role.Student.toInteger());
        startActivityForResult(SetupSelectClassesActivity.class, REQUEST_SELECT_CLASSES, extras, true);
    }

    private void onAssignStudents(SchoolClass s) {
        // The class is passed through mUser, which SetupSelectStudentsActivity reads back with
        // getSchoolClass.
        mUser.setSchoolClass(s);
        startActivityForResult(SetupSelectStudentsActivity.class, REQUEST_SELECT_STUDENTS, null, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws for any result code, since the selection screens change the shared objects this
        // list reads.
        _updateView();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mNameText;
        private final Button mAssignButton;
        private final ImageView mArrowView;
        private ViewHolder(View v) {
            super(v);
            mNameText = v.findViewById(R.id.name);
            mAssignButton = v.findViewById(R.id.assign);
            mArrowView = v.findViewById(R.id.arrow);
        }
    }
}
