/*
 * Lists one student's notes that match a typed search term and opens the chosen note for viewing.
 * The student comes from the "StudentId" intent extra. The classes searched depend on the current
 * role: a teacher searches only their current class, anyone else searches the contact's
 * current-term classes for that student. Each keystroke re-runs the database query through
 * _refreshQuery, which replaces mStudentNotes with a freshly sorted list, and then redraws the
 * whole RecyclerView. Tapping a row changes the app-wide class and date, so onStart writes back
 * the date saved in onCreate whenever this screen becomes visible again.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.User;

public class StudentNoteSearchActivity extends BaseActivity {

    /**
     * Replaced on every text change; the first query, run from onCreate, uses this initial value.
     */
    private String mSearchTerm = "";
    private Student mStudent;
    private SearchView mSearchView;
    /**
     * App date captured in onCreate and restored in onStart, because tapping a note overwrites the
     * app-wide date with that note's date.
     */
    private long mDateSav;
    /**
     * Replaced, not mutated, by each _refreshQuery call; the adapter always reads the current
     * list.
     */
    private ArrayList<StudentNote> mStudentNotes;
    private ArrayList<SchoolClass> mClasses;
    private RecyclerView mRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_student_note_search);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        long studentId = intent.getLongExtra("StudentId", 0);
        mStudent = Student.load(studentId);

        // Capacity 1 fits the teacher branch; the other branch swaps in the contact's list
        // instead.
        mClasses = new ArrayList<>(1);
        if (mApp.getCurrentRole() == User.Role.Teacher) {
            SchoolClass schoolClass = mApp.getCurrentUser().getSchoolClass();

            mClasses.add(schoolClass);
        } else
            mClasses = mApp.getCurrentUser().getContact().getClassesForCurrentTerm(mStudent, true);

        mNavBar.hideRightButton(true);

        mNavBar.setTitle("Notes for " + mStudent.getName());

        addToolbarHelp();

        mSearchView = this.findViewById(R.id.search);
        mSearchView.setQueryHint(getString(R.string.enter_text_to_search));
        // Opens the search field expanded and focused so the user can type at once.
        mSearchView.setIconified(false);
        mSearchView.requestFocus();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default handling; results
                // already update on every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mSearchTerm = s;

                _refreshQuery();

                // The whole list is replaced, so the entire data set is invalidated rather than
                // individual rows.
                mRecycler.getAdapter().notifyDataSetChanged();

                return true;
            }
        });

        mDateSav = mApp.getDateMillis();

        // Must run before the adapter is attached, since getItemCount reads mStudentNotes and it
        // would otherwise still be null.
        _refreshQuery();

        mRecycler = this.findViewById(R.id.notes);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration divider = new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL);
        mRecycler.addItemDecoration(divider);

        //add adapter
        mRecycler.setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return mStudentNotes.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.row_class_note_search, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;

                StudentNote note = mStudentNotes.get(position);
                viewHolder.mDateText.setText(Dates.toAbbrevMonthString(note.getDate()));
                // Trimmed so leading or trailing whitespace in the stored note does not show in
                // the row.
                viewHolder.mNoteText.setText(note.getText().trim());

                viewHolder.itemView.setOnClickListener(v -> {
                    // Switches the current user's class and the app date to the note's before
                    // StudentNoteActivity starts; onStart puts the date back when this screen
                    // returns.
                    mApp.getCurrentUser().setSchoolClass(note.getSchoolClass());
                    mApp.setDateMillis(note.getDate());

                    HashMap<String, Object> intentVariables = new HashMap<>();
                    // Forwards the Position this screen received, or -1 if none was passed.
                    intentVariables.put("Position", getIntent().getIntExtra("Position", -1));
                    intentVariables.put("AllowNavigation", false); //turns off navigation

                    startActivity(StudentNoteActivity.class, intentVariables, true);
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Undoes the date change made by a row tap.
        mApp.setDateMillis(mDateSav);
        View view = getCurrentFocus();
        if (view != null)
            view.clearFocus();
    }

    private void _refreshQuery() {
        // The app's private-notes flag is passed through to the query, and the result is sorted
        // with StudentNote.Comparator before display.
        mStudentNotes = getDb().loadStudentNotesMatchingString(mStudent, mClasses, mSearchTerm, mApp.isPrivateNotes());
        Collections.sort(mStudentNotes, new StudentNote.Comparator());
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mDateText;
        private final TextView mNoteText;

        private ViewHolder(View view) {
            super(view);

            mDateText = view.findViewById(R.id.date);
            mNoteText = view.findViewById(R.id.rowview);
        }
    }
}
