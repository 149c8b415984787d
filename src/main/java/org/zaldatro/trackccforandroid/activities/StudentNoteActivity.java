/*
 * Edits student notes for one class and date in a pager. Each page shows the note text and photo
 * of one student, or of several students at once in multi-select. Pages read notes that reloadData
 * loads into the class's students for the chosen date. Page text is saved by postData when
 * leaving, stopping, sliding away or changing the date, and any save triggers one teacher-data
 * post to the web. Non-teacher or read-only accounts get a read-only view with multi-select
 * switched off.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class StudentNoteActivity extends PagerActivity {
    /**
     * Message id given to showConfirmDialog and matched in onConfirmClicked to clear the current
     * note.
     */
    private static final int CONFIRM_CLEAR = 1;

    protected boolean                  mReadOnly;
    /**
     * Defaults to true and is replaced in onCreate by the "AllowNavigation" extra. Pages copy it
     * when their view is created.
     */
    protected boolean                  mAllowNavigation = true;

    @Override
    public String getGroupTitle() {
        return getString(R.string.student_notes_title);
    }

    /**
     * The cast relies on newFragmentInstance creating only StudentNotePageFragment pages.
     */
    protected StudentNotePageFragment getPage() {
        return (StudentNotePageFragment)mPagerAdapter.getCurrentPage();
    }

    private void _postData() {
        // Pages not yet created appear as null and are skipped; every other page saves its own
        // text.
        for (PageFragment f : mPagerAdapter.getFragments()) {
            if (f != null) {
                ((StudentNotePageFragment)f).postData();
            }
        }
    }

    protected void updateToolbar(StudentNotePageFragment page) {
        // The buttons are rebuilt from scratch on each slide and data update, so Clear tracks
        // whether the page currently has data.
        mToolBar.deleteAllButtons();
        // Search, Clear and CSV export are offered only for single-student pages with navigation
        // allowed. Otherwise the status bar is hidden and only the help button is added.
        if (mAllowNavigation && !mMultiSelect) {
            mToolBar.addButton(ToolbarButton.Name.Search, view -> {
                HashMap<String, Object> params = new HashMap<>();
                // The search screen receives the current page position, student local id and class
                // local id.
                params.put("Position", getPage().mPosition);
                params.put("StudentId", getPage().getStudent().getLocalId());
                params.put("ClassId", getSchoolClass().getLocalId());
                startActivity(StudentNoteSearchActivity.class, params, false);
            });
            if (page.hasData()) {
                mToolBar.addButton(ToolbarButton.Name.Clear, (view) -> {
                    showConfirmDialog(getString(R.string.clear_this_note),
                                      CONFIRM_CLEAR, true, false);
                });
            }

            mToolBar.addButton(ToolbarButton.Name.ExportCSV, (view) ->
                ExportCsv.exportCsvPromptingForPeriod(getSchoolClass().getTeacher(),this));
        } else {
            mStatusBar.setVisibility(View.GONE);
            addToolbarHelp();
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;
        // Notes are editable only for teacher accounts that are not read-only. A read-only teacher
        // or any non-teacher gets mReadOnly true, which also switches multi-select off.
        mReadOnly = !(mAccount.isTeacher() && !mAccount.isReadOnly());
        if (mReadOnly) mMultiSelect = false;
        if (mReadOnly) {
            // Read-only notes cannot be typed into, so the soft keyboard starts hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        setContentView(R.layout.activity_pager_layout);
        mNavBar.hideRightButton(true);
        setLeftButtonOnClickListener(view -> {
            // Pages are saved before the activity stops, so leaving by this button keeps the
            // edits.
            _postData();
            stopActivity();
            return false;
        });

        mAllowNavigation = getIntent().getBooleanExtra("AllowNavigation", true);
        mShowStudentPhoto = false;

        // The photo can be edited exactly when the notes can.
        mEditablePhoto = !mReadOnly;
    }

    //-------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        if (getPage() != null) {
            // Refreshes the visible page when the activity becomes visible again, for example
            // after returning from the search screen.
            getPage().updateData();
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop keeps edits when the app goes to the background.
        _postData();
    }

    @Override
    public PageFragment newFragmentInstance(int position, boolean multiSelect) {
        PageFragment fragment = new StudentNotePageFragment();
        Bundle args = new Bundle();
        args.putInt("Position", position);
        args.putBoolean("MultiSelect", multiSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean canSlideOut() {
        return true;
    }

    @Override
    public void onSlideOut(Student student) {
        // Every page is saved before the pager moves, so the outgoing student's text is written
        // while it is still that student's.
        _postData();
    }

    @Override
    public void onSlideIn(Student student, int position) {
        // The incoming page gets its photo and a freshly built toolbar before user-data updates
        // are checked.
        getPage().updatePhoto();
        updateToolbar(getPage());
        checkUserDataUpdates();
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        if (getPage() != null) {
            getPage().updatePhoto();
        }
    }

    @Override
    public void onDataDownload(Intent intent) {
        // Reloads using the date held by the App instance rather than any date carried in the
        // intent.
        reloadData(mApp.getDate());
    }

    public void reloadData(GregorianCalendar date) {
        // Loads the whole class's notes for the date into the students. Then each created page
        // moves its calendar to the App date and re-reads its note.
        getSchoolClass().loadStudentNotes(date.getTimeInMillis(), mApp.isPrivateNotes());
        for (PageFragment f : mPagerAdapter.getFragments()) {
            if (f != null) {
                StudentNotePageFragment page = (StudentNotePageFragment)f;
                page.mCalendarControl.setSelectedDate(mApp.getDate());
                page.updateData();
            }
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public void exportCsvForPeriod(Period period) {
        // Exports notes only for the student shown on the current page.
        Student student = getPage().getStudent();
        String table = ExportCsv.csvOfNotesForStudent(student, getSchoolClass(), period);
        String filename = "Student notes - " + student.getName() + " - " +
                              getSchoolClass().getName() + " - " + period.getName();
        ExportCsv.writeCsv(table, filename, this);
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    @Override
    protected void onPhotoEdit() {
        getPage().onPhotoEdit();
    }


    //-------------------------------------------------------------------------
    @Override
    protected void onConfirmClicked(long messageId) {
        if (messageId == CONFIRM_CLEAR) {
            // Clears only the note of the current page.
            getPage().clearData();
        }
    }

    //=================================================================================
    public static class StudentNotePageFragment extends PageFragment
        implements CalendarControl.CalendarAdapter {
        private EditText                              mNotes;
        private StudentNoteActivity                   mActivity;
        private SchoolClass                           mClass;
        private boolean                               mAllowNavigation;
        /**
         * Set by onPhotoEdit. It makes postData save even when the text is unchanged, and is reset
         * after each postData.
         */
        private boolean                               mPhotoModified;

        @Override
        public String getTitle() {
            return getString(mApp.isPrivateNotes()
                              ? R.string.private_notes_title
                              : R.string.student_notes_title);
        }

        //---------------------------------------------------------------------
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            mView = inflater.inflate(R.layout.activity_student_note, container, false);

            mActivity = (StudentNoteActivity)mPagerActivity;
            setCommonWidgets(mView);
            mCalendarControl.setCalendarAdapter(this);
            mAllowNavigation = mActivity.mAllowNavigation;

            // In multi-select or without navigation the calendar arrows are hidden, and the prompt
            // tells the user to tap the date instead.
            if (mMultiSelect || !mAllowNavigation) {
                mCalendarControl.setArrows(false);
                TextView text = (TextView)mView.findViewById(R.id.date_prompt);
                text.setText(R.string.tap_date_to_change);
                text.setTextColor(getResources().getColor(R.color.gray));
            }

            mClass = mPagerActivity.getSchoolClass();
            mNotes = (EditText)mView.findViewById(R.id.notes);

            // Editable pages get a hint matching the note kind, and load the note here only when
            // navigation is off. Read-only pages always load the note, and dropping the key
            // listener stops typing while the text stays visible.
            if (!mActivity.mReadOnly) {
                int hintId = mApp.isPrivateNotes()
                                 ? (mApp.isSchoolTeacher()
                                        ? R.string.private_notes_school_hint
                                        : R.string.private_notes_hint)
                                 : R.string.student_notes_hint;
                mNotes.setHint(getString(hintId));
                scrollOnFocus(mNotes, mView);
                if (!mAllowNavigation) {
                    getStudent().loadStudentNote(mClass, mApp.getDateMillis(),
                                                 mApp.isPrivateNotes());
                }
            } else {
                getStudent().loadStudentNote(mClass, mApp.getDateMillis(), mApp.isPrivateNotes());
                mNotes.setHint(null);
                mNotes.setKeyListener(null);
            }

            updateData();
            return mView;
        }

        //---------------------------------------------------------------------
        private StudentNote _getStudentNote() {
            // Starts from the current student's note and gives every selected student a note,
            // creating empty ones where missing. If any text differs, a new empty note is returned
            // instead. For example, students with "late" and "absent" share no text, so the page
            // shows an empty note.
            StudentNote note = getStudent().getStudentNote();

            for (Student student : mStudents) {
                StudentNote note2 = student.getStudentNote();
                if (note2 == null) {
                    student.setStudentNote(note2 = new StudentNote(student, mClass, null,
                                                                   mApp.getDateMillis(),
                                                                   mApp.isPrivateNotes()));
                }
                if ((note != null) && !Utils.equals(note.getText(), note2.getText())) {
                    note = null;
                }
            }
            if (note == null) {
                note = new StudentNote(getStudent(), mClass, null, mApp.getDateMillis(),
                                       mApp.isPrivateNotes());
            }

            return note;
        }

        //---------------------------------------------------------------------
        public void updateData() {
            StudentNote note = _getStudentNote();

            // The text is set only when it differs, so a page whose text already matches is left
            // as it is.
            if (!Utils.equals(mNotes.getText().toString(), note.getText())) {
                mNotes.setText(note.getText());
            }
            updatePhoto();

            // Only the page on screen drives the shared toolbar.
            if (mActivity.getPage() == this) {
                mActivity.updateToolbar(this);
            }
        }

        //---------------------------------------------------------------------
        public void onPhotoEdit() {
            mPhotoModified = true;
            // A data download while the photo was taken reloads the notes (onDataDownload); the
            // note that got the photo is the one to keep.
            if (!mMultiSelect && mApp.getCurrentImageObject() instanceof StudentNote)
                getStudent().setStudentNote((StudentNote) mApp.getCurrentImageObject());
            // In multi-select, the combined note's photo is copied to every other selected
            // student, or deleted from them when the combined note has none.
            if (mMultiSelect) {
                Photo photo = _getStudentNote().getPhoto();
                for (Student student : mStudents) {
                    if (student != getStudent()) {
                        StudentNote note = student.getStudentNote();
                        if (photo != null) {
                            note.copyPhoto(photo);
                        } else {
                            note.deletePhoto();
                        }
                    }
                }
            }
        }

        //---------------------------------------------------------------------
        public void updatePhoto() {
            if (mPagerActivity != null) {
                StudentNote note = _getStudentNote();
                Student student = getStudent();
                // Multi-select pages show the notes title instead of one student's name.
                String name = (mMultiSelect ? getString(R.string.student_notes_title)
                                            : student.getName());
                note.setPhotoInView(mPagerActivity, mView, name, true,
                                    mPagerActivity.mEditablePhoto,
                                    mMultiSelect && !mPhotoModified, 500);
            }
        }

        //---------------------------------------------------------------------
        public boolean hasData() {
            // Text that is only whitespace counts as empty, so a page has data only with real text
            // or an image.
            return !TextUtils.isEmpty(mNotes.getText().toString().trim()) ||
                   _getStudentNote().hasImage();
        }

        //---------------------------------------------------------------------
        public void postData() {
            // A null mNotes means the page's view was never created. Read-only pages never write.
            if (mNotes == null || mActivity.mReadOnly) return;
            String notes = mNotes.getText().toString().trim();
            boolean changed = false;

            for (Student student : mStudents) {
                StudentNote note = student.getStudentNote();
                // A note is saved when the photo changed or its text differs from the trimmed
                // field. Clearing the text of a note without an image marks that note deleted as
                // it is saved.
                if ((note != null) && (mPhotoModified || !Utils.equals(notes, note.getText()))) {
                    note.setDeleted(TextUtils.isEmpty(notes) && !note.hasImage());
                    note.setText(notes);
                    note.save();
                    changed = true;
                }
            }
            // However many students were saved, the web post is made at most once per call.
            if (changed) {
                BaseActivity.getWeb().postTeacherData();
            }
            mPhotoModified = false;
        }

        //---------------------------------------------------------------------
        public void clearData() {
            StudentNote note = _getStudentNote();
            // Marks the note deleted, saves and posts it, then reloads the class so every page
            // shows the cleared state.
            note.setDeleted(true);
            note.save();
            BaseActivity.getWeb().postTeacherData();
            ((StudentNoteActivity)mPagerActivity).reloadData(mApp.getDate());
        }

        //-------------------------------------------------------------------------
        //------------------------------ Calendar data ----------------------------
        //-------------------------------------------------------------------------
        @Override
        public boolean hasDataOnDate(GregorianCalendar date) {
            // Calendar days are marked only for single-student pages, using the database's note
            // lookup for the current note kind.
            return !mMultiSelect &&
                   BaseActivity.getDb().hasStudentNote(getStudent(), mClass, date.getTimeInMillis(),
                                                       mApp.isPrivateNotes());
        }

        @Override
        public void onDateChanged(CalendarControl calendar, GregorianCalendar date) {
            // The current text is saved under the old date before the App date changes and
            // reloadData replaces the students' notes.
            postData();
            mApp.setDate(date);
            ((StudentNoteActivity)mPagerActivity).reloadData(date);
        }

        @Override
        public BaseActivity getActivity(CalendarControl calendar) {
            return mPagerActivity;
        }
    }
}
