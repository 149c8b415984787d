/*
 * Searches the text of class notes live as the user types. Each query change calls _refreshQuery,
 * which picks the classes to search by role. For a teacher that is the current class. Otherwise it
 * is the current-term classes of the student given by the StudentId extra. Results are then sorted
 * with ClassNote.Comparator. Tapping a row sets the current class and the app date to the note's
 * own, then opens ClassNoteActivity with navigation turned off. Because that changes the shared
 * app date, the date is saved in onCreate and put back in onStart when the user returns.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.User;

public class ClassNoteSearchActivity extends BaseActivity {

    SearchView                              mSearchView;
    RecyclerView                            mRecycler;
    /**
     * Starts empty, and the first refresh runs the query with this term.
     */
    String                                  mSearchTerm = "";
    ArrayList<ClassNote>                    mClassNotes;
    /**
     * App date at creation, restored in onStart after a note has been opened.
     */
    private long                            mDateSav;

    // --------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        if (!shouldCreate()) {
            return;
        }

        setContentView(R.layout.activity_class_note_search);

        mNavBar.hideRightButton( true );
        mNavBar.setTitle( getString( R.string.search_class_notes_title ) );

        addToolbarHelp();

        mSearchView = (SearchView)findViewById( R.id.search );
        mSearchView.setQueryHint( getString(R.string.enter_text_to_search) );
        // Expands the search field and focuses it so the user can type at once.
        mSearchView.setIconified( false );
        mSearchView.requestFocus();

        // Setup the new listener
        mSearchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
           // Returning false leaves Enter to SearchView's default handling; results already update
           // on each keystroke.
           @Override
            public boolean onQueryTextSubmit(String query) {
                // this is Enter button
                return false;
            }

           @Override
           public boolean onQueryTextChange( String newText ) {
               // this is after each keystroke
               mSearchTerm = newText;
               // The query replaces the whole list, so the adapter is told that all of its data
               // changed.
               _refreshQuery();
               mRecycler.getAdapter().notifyDataSetChanged();
               return true;
           }
        });

        // Save the date, since opening a note changes it.  Restored in onStart()

        mDateSav = mApp.getDateMillis();

        // Runs the first query before the adapter is attached, so getItemCount never reads a null
        // list.
        _refreshQuery();

        mRecycler = findViewById( R.id.notes );
        mRecycler.setLayoutManager( new LinearLayoutManager( this ) );
        mRecycler.addItemDecoration( new DividerItemDecoration( mRecycler.getContext(), DividerItemDecoration.VERTICAL ) );

        mRecycler.setAdapter( new RecyclerView.Adapter() {

            @Override
            public int getItemCount () {
                // Reads the field on each call because each refresh replaces the list object.
                return mClassNotes.size();
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.row_class_note_search, parent, false);
                return new ViewHolder( v );
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

                // Show the note's date and text; clicking opens the class note.
                ViewHolder h = (ViewHolder)holder;

                // position indexes the sorted results of the latest query.
                final ClassNote note = mClassNotes.get( position );
                h.mDateText.setText( Dates.toAbbrevMonthString( note.getDate() ) );
                // A note with null text shows as an empty row instead of failing.
                h.mNoteText.setText( Utils.emptyIfNull( note.getText() ).trim() );
                h.itemView.setOnClickListener((View v) -> {

                    // ClassNoteActivity loads its note from the current class and app date, so
                    // both are set to the note's own before it opens.
                    mApp.getCurrentUser().setSchoolClass( note.getSchoolClass() );
                    mApp.setDateMillis( note.getDate() );

                    HashMap<String, Object> args = new HashMap<>();
                    args.put( "Position", position );
                    // false makes the opened note screen show only help, so no search can be
                    // started from inside it.
                    args.put( "AllowNavigation", false );
                    startActivity( ClassNoteActivity.class, position, args, true, true );
                });
            }

        });
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Restore the date, which opening a note may have changed.

        mApp.setDateMillis( mDateSav );

        // Clears focus from any view that still holds it when the user comes back from a note.
        View focusView = getCurrentFocus();
        if (null != focusView) {
            focusView.clearFocus();
        }
    }

    private void _refreshQuery()
    {
        // Capacity 1 fits the teacher case, which adds a single class.
        ArrayList<SchoolClass> classes = new ArrayList<>(1);
        if (mApp.getCurrentRole() == User.Role.Teacher) {

            classes.add( mApp.getCurrentUser().getSchoolClass() );

        } else {

            // On parent side, search classes the student is in.

            Student student = Student.load( getIntent().getLongExtra( "StudentId", 0L ) );
            // Replaces the list with the student's classes for the current term.
            classes = mApp.getCurrentUser().getContact().getClassesForCurrentTerm( student, true );
        }

        // Loads notes from the chosen classes that match the current term.
        mClassNotes = getDb().loadClassNotesMatchingString( classes, mSearchTerm );
        Collections.sort( mClassNotes, new ClassNote.Comparator() );
    }

    /**
     * Holds the date and text views of one result row.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView  mDateText;
        private final TextView  mNoteText;

        /**
         * Constructor.
         *
         * @param view        ViewHolder view.
         */
        private ViewHolder (View view)
        {
            super(view);
            // The date goes to R.id.date and the note text to R.id.rowview.
            mDateText = view.findViewById( R.id.date );
            mNoteText = view.findViewById( R.id.rowview );
        }
    }
}
