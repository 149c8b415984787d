/*
 * Lets the user view or edit the one class note for the current class and app date, made of text
 * plus an optional photo. onCreate loads the note through _reloadData, and onStart fills the
 * editor. _saveChanges writes edits on stop, before a date change, before opening search, and
 * after a photo is edited or cancelled. Each write marks the note dirty, saves it and posts
 * teacher data. The screen is read-only when the account is read-only or is not a teacher; in that
 * case typing is disabled and saving is skipped.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassNoteActivity extends StudentPickerActivity implements CalendarControl.CalendarAdapter {
    /**
     * Request id passed to showConfirmDialog and matched in onConfirmClicked to clear the note.
     */
    private static final int        CONFIRM_CLEAR = 1;

    private EditText                mEditText;
    private ClassNote               mClassNote;
    protected boolean               mReadOnly;

    protected boolean               mAllowNavigation = true;   // Disabled when opened from class notes search.

    public boolean hasData ()
    {
        // Whitespace-only text with no image counts as no data, so the Clear button is not offered
        // for it.
        return !TextUtils.isEmpty( mEditText.getText().toString().trim() ) || mClassNote.hasImage();
    }

    private void _reloadData ()
    {
        // Loads notes for the current app date and keeps only the first one. If there are none, a
        // new note for this class and date is built, so later code always has a non-null
        // mClassNote.
        mClass.loadClassNotes( mApp.getDateMillis() );

        ArrayList<ClassNote> notes = mClass.getClassNotes();
        if (null != notes && !notes.isEmpty()) {

            mClassNote = notes.get(0);

        } else {

            mClassNote = new ClassNote( mClass, null, mApp.getDateMillis() );
        }
    }

    private void _updatePhoto()
    {
        // Passes !mReadOnly so the photo can be changed only when the note is writable.
        mClassNote.setPhotoInView( this, null, null, true, !mReadOnly, false, 500L );
    }

    private void _updateView ( boolean reloadData )
    {

        if (reloadData) {

            _reloadData();
        }

        _updatePhoto();

        // Text is set before updateToolbarButtons because hasData reads the editor, which decides
        // whether Clear is shown.
        mEditText.setText( mClassNote.getText() );

        updateToolbarButtons();
    }

    private void _saveChanges()
    {
        if (mReadOnly) {
            return;
        }

        String old = mClassNote.getText();
        String new_ = mEditText.getText().toString().trim();

        // Saves when the trimmed text differs from the stored text, or when mModified was set by a
        // photo edit. For example, stored "Quiz" and typed "Quiz  " trims to "Quiz", so nothing is
        // saved.
        if (!Utils.equals( old, new_ ) || mModified) {
            // A note whose text is emptied and that has no image is marked deleted rather than
            // saved as blank.
            mClassNote.setDeleted( TextUtils.isEmpty( new_ ) && !mClassNote.hasImage() );
            mClassNote.setText( new_ );
            mClassNote.setDirty(true);
            mClassNote.save();
            getWeb().postTeacherData();

            // Reset so the next call with unchanged text does not save again.
            mModified = false;
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (!shouldCreate()) {
            return;
        }

        Intent intent = getIntent();
        // Defaults to true; the search screen passes false.
        mAllowNavigation = intent.getBooleanExtra("AllowNavigation", true);

        mReadOnly = mAccount.isReadOnly() || !mAccount.isTeacher() ;
        if (mReadOnly) {
            // Keeps the soft keyboard hidden for read-only users.
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        }

        setContentView( R.layout.activity_class_note );

        // Saving happens before stopActivity so the edit is written while this screen still holds
        // the note.
        setLeftButtonOnClickListener( (v)-> {   // Save notes.
                _saveChanges();

                stopActivity();

                return false;
            });


        mEditText = findViewById( R.id.notes );
        if (mReadOnly) {

        	mEditText.setHint(null);
            // A null key listener stops typing while the text stays visible.
            mEditText.setKeyListener(null);
        }
    	
        // Only loads the data here; onStart puts it in the view.
        _reloadData();

    }

	public void onStart() {

		super.onStart();

        // false because the note was already loaded in onCreate or by a date change.
        _updateView( false );
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		
		_saveChanges();
	}

    @Override
    public boolean hasDataOnDate(GregorianCalendar calendar) {

        // Lets the calendar mark dates that have a class note in the database.
        return getDb().hasClassNote( mClass, calendar.getTimeInMillis() );
    }

    @Override
    public void onDateChanged(CalendarControl calendar, GregorianCalendar date) {

        // Saves before super switches the date, so edits go to the old date's note; the note for
        // the new date is then reloaded.
        _saveChanges();

        super.onDateChanged( calendar, date );

        _updateView( true );
    }

    protected void updateToolbarButtons() {

        // The toolbar is rebuilt from scratch, so Clear appears or disappears as hasData changes.
        mToolBar.deleteAllButtons();
        if (mAllowNavigation) {
            mToolBar.addButton(ToolbarButton.Name.Search, (v) -> {
                _saveChanges();
                startActivity(ClassNoteSearchActivity.class, null, false);
            });
            if (hasData()) {
                mToolBar.addButton(ToolbarButton.Name.Clear, (v) -> {
                    showConfirmDialog(getString(R.string.clear_this_note), CONFIRM_CLEAR, true, false);
                });
            }
            mToolBar.addButton(ToolbarButton.Name.ExportCSV, (v) -> {
                ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this);
            });
        } else {
            addToolbarHelp();
        }
    }

    @Override
    public void exportCsvForPeriod(Period period) {
        // The CSV file name combines the class name and the period name.
        ExportCsv.writeCsv(ExportCsv.csvOfNotesForClass(mClass, period), "Class notes - " + mClass.getName() + " - " + period.getName(), this);
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        mClassNote.setPhotoInView(this, !mReadOnly);
    }

    @Override
    protected void onPhotoEdit() {

        super.onPhotoEdit();
        // Forces a save even though the text is unchanged, since only the photo changed.
        mModified = true;
        _saveChanges();
        _updatePhoto();
    }

    @Override
    protected void onPhotoCancel() {

        super.onPhotoCancel();
        // Saves any pending text edits when the photo edit is cancelled.
        _saveChanges();
    }
    @Override
    protected void onConfirmClicked ( long id )
    {
        if (id == CONFIRM_CLEAR) {

            // Clearing deletes the stored note whatever the editor holds. It then reloads, so the
            // editor shows whatever the database now has for this date.
            mClassNote.setDeleted( true );
            mClassNote.save();
            getWeb().postTeacherData();
            _updateView( true );
            mModified = false;
        }
    }
}
