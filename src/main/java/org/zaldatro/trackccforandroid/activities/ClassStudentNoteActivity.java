/*
 * Lists a class's students, marking which ones have a note on the current app date. The notes
 * loaded are private or student notes, depending on the app's private-notes setting. _reloadData
 * reloads the notes and the toolbar on a date change, on a data download, after a Clear All, and
 * in onStart after a student was opened. That case is flagged by mRefresh, which startNextActivity
 * sets. Tapping a student opens StudentNoteActivity for that student. Clear All marks every
 * existing note deleted, saves each one and posts teacher data once.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.StudentListAdapter;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Lists the students of a class and whether each has a note on the current date.
 */

public class ClassStudentNoteActivity extends StudentPickerActivity implements CalendarControl.CalendarAdapter {

    /**
     * Request id for the Clear All confirmation, matched in onConfirmClicked.
     */
    private static final int CONFIRM_CLEAR_ALL = 1;

    /**
     * Builds one list row per student, showing the note icon and, in select mode, a checkmark.
     */
    private class StudentNoteListAdapter extends StudentListAdapter {

        public StudentNoteListAdapter(SchoolClass sch) {
            super(sch);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.row_attendance, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.rowview);

            Student student = (Student) getItem(position);
            student.setThumbnailInView( (ImageView) rowView.findViewById(R.id.photo) );
            textView.setText( student.getName() );

            ImageView imageView = (ImageView) rowView.findViewById(R.id.rowimage);

            // The present icon marks a student with a note on this date, and the n/a icon marks
            // one without.
            imageView.setImageResource( student.hasStudentNote() ? R.drawable.icon_36x36_attendance_present : R.drawable.icon_36x36_attendance_na );

            ImageView arrow = (ImageView) rowView.findViewById( R.id.arrow );
            // In select mode the arrow becomes a checkmark that is visible only for selected
            // students.
            if (mSelectMode != 0) {
                arrow.setImageResource( R.drawable.checkmark );
                arrow.setVisibility( !schoolClass.isSelected( student ) ? View.INVISIBLE : View.VISIBLE );
            }

            return rowView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!shouldCreate()) {
            return;
        }

        setContentView(R.layout.activity_class_student_note);

        mClass.loadStudents();

        // Students are sorted before the adapter is set, so list positions match
        // mClass.getStudents() indexes used in startNextActivity.
        Collections.sort( mClass.getStudents(), new Student.Comparator() );

        // Loads notes for the current date before the list first draws.
        mClass.loadStudentNotes( mApp.getDateMillis(), mApp.isPrivateNotes() );


        TextView tv = (TextView)findViewById( R.id.title );

        // The title follows the same private-notes flag used to load the notes.
        tv.setText( mApp.isPrivateNotes() ? R.string.private_notes_title : R.string.student_notes_title );

        mStudentList.setAdapter( new StudentNoteListAdapter(mClass) );

    }

	@Override
	public void onStart() {
		super.onStart();
        setStatusText( getString( R.string.student_notes_status ) );

		// Reloads only after returning from a student note, where notes may have changed.
		if (mRefresh)
		{
			_reloadData();
			mRefresh = false;
		}
	}

    private void _reloadData()
    {
        mClass.loadStudentNotes( mApp.getDateMillis(), mApp.isPrivateNotes() );
        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();

        // The toolbar is rebuilt because Clear All depends on whether any student now has a note.
        updateToolbarButtons();
    }

    @Override
    public boolean hasDataOnDate(GregorianCalendar calendar) {

        // Tells the calendar which dates have notes of the current kind for this class.
        return getDb().hasStudentNote( mClass, calendar.getTimeInMillis(), mApp.isPrivateNotes() );
    }

    @Override
    public void onDateChanged(final CalendarControl calendar, final GregorianCalendar date) {

        // super changes the date first, so the reload reads the new date.
        super.onDateChanged( calendar, date );

        _reloadData();
    }

    protected void startNextActivity( int viewPos )
    {

        HashMap<String, Object> args = new HashMap<>();
        args.put( "Position", viewPos );

        // Flags onStart to reload the notes when this screen is shown again.
        mRefresh = true;

        mApp.getCurrentUser().setSchoolClass( mClass );

        // Launch activity for selected student

        if (viewPos >= 0) {
            // viewPos is an index into the sorted student list; a negative value sets no student.
            mApp.getCurrentUser().setStudent( mClass.getStudents().get( viewPos ) );
        }

        startActivity( StudentNoteActivity.class, viewPos, args, true );
    }

    @Override
    protected void addSelectOrCustomizeButton () {

    	mToolBar.addButton( ToolbarButton.Name.Select, (v)-> {

            startSelectMode();
        });
    }

    @Override
    protected void addExtraToolbarButtons() {

        // Clear All is offered only when the class has at least one student note.
        if (mClass.hasStudentNote()) {

            mToolBar.addButton( ToolbarButton.Name.ClearAll, (v)-> {

                showConfirmDialog( getString( R.string.mark_all_not_recorded ), CONFIRM_CLEAR_ALL, true, false );
            } );
        }
    }

    @Override
    protected void updateToolbarButtons() {

        // Cleared before the base class builds the toolbar.
        mHasPeriods = false;

        super.updateToolbarButtons();
    }

    @Override
    protected void onPhotoDownload(Intent intent) {

        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
    }

    @Override
    public void onDataDownload(Intent data)
    {
        _reloadData();
    }

    protected void onConfirmClicked ( long id )
    {
        if (id == CONFIRM_CLEAR_ALL) {
            for (Student student : mClass.getStudents()) {
                StudentNote note = student.getStudentNote();
                // Students without a note are skipped.
                if (null != note) {
                    note.setDeleted( true );
                    note.save();
                }
            }
            // Posts once after all the deletions rather than once per note.
            getWeb().postTeacherData();
            _reloadData();
        }
    }

}
