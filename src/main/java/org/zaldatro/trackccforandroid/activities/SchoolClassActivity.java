/*
 * Shows and edits the current user's school class: its name, notes and photo, plus read-only
 * teacher names and a student count that opens the student list. Edits from the combo boxes are
 * written straight into the SchoolClass object and recorded in mModified and mImageModified.
 * Nothing is saved until the left navigation button is pressed, which validates the name, saves
 * the class, posts user data and, if the photo changed, posts the image. updateControls refills
 * every field from the object and runs on each resume and after photo changes.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

@SuppressWarnings("unused")
public class SchoolClassActivity extends BaseActivity implements ComboBox.ComboBoxListener {

    /**
     * The class being edited, taken from the current user. The screen closes at once when there is
     * none.
     */
    private SchoolClass mClass;
    /**
     * Set by any edit or photo change. On leaving, it marks the class dirty.
     */
    private boolean mModified;
    /**
     * Set only by onPhotoEdit. On leaving, it stamps the image time and uploads the photo.
     */
    private boolean mImageModified;
    private ComboBox mClassCombo;
    private ComboBox mStudentsCombo;
    private ComboBox mNotesCombo;
    private ComboBox mTeachersCombo;

    //================================================================================
    // Activity overrides
    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }
        mClass = mApp.getCurrentUser().getSchoolClass();
        if (mClass == null) {
            Utils.wtf();
            stopActivity();
            return;
        }

        setContentView(R.layout.activity_school_class);

        // Set up the navigation bar.
        mNavBar.setTitle(getString(R.string.title_activity_class_info));
        if (!mAccount.isFullAccess()) {
            setStatusText(null);
        }
        _setNavButtons();

        mClassCombo = (ComboBox) findViewById(R.id.name);
        mClassCombo.setListener(this);

        mTeachersCombo = (ComboBox) findViewById(R.id.teachers);
        // Teacher names are display-only, so the edit box is disabled and grayed.
        mTeachersCombo.getEditBox().setEnabled(false);
        mTeachersCombo.getEditBox().setTextColor(mApp.getResources().getColor(R.color.gray));

        mStudentsCombo = (ComboBox) findViewById(R.id.students);
        // The students box shows a count rather than typed text. Its button opens the student
        // list.
        mStudentsCombo.setCustomInput(true);
        mStudentsCombo.getEditBox().setTextColor(mApp.getResources().getColor(R.color.gray));
        mStudentsCombo.setListener(this);

        mNotesCombo = (ComboBox) findViewById(R.id.notes);
        mNotesCombo.setListener(this);

        _updateToolbar();
    }

    private void _setNavButtons() {
        mNavBar.hideRightButton(true);
        setLeftButtonOnClickListener(view -> {
            View current = getCurrentFocus();
            if (current != null) {
                current.clearFocus();
            }
            // A failed validation keeps the screen open, with the alert shown by validateData. The
            // handler returns false either way.
            if (!validateData()) return false;
            if (mModified) {
                // The dirty flag and the image timestamp are set before save, so the stored copy
                // carries them.
                mClass.setDirty(true);
            }
            if (mImageModified) {
                mClass.setImageUpdated(System.currentTimeMillis());
            }
            mClass.save();
            // postUserData runs on every exit that passes validation, even when nothing was
            // modified. postImage follows only for a photo change.
            getWeb().postUserData();
            if (mImageModified) {
                getWeb().postImage(mClass, false);
            }
            stopActivity();
            return false;
        });
    }

    private void _updateToolbar() {
        mToolBar.deleteAllButtons();
        mToolBar.addButton(ToolbarButton.Name.ContactTeacher, view -> {
            emailTeacher(mClass);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up changes made in SchoolStudentsActivity, such as a new
        // student count.
        updateControls();
    }

    private void updateControls() {
        mClassCombo.setText(mClass.getName());
        mNotesCombo.setText(mClass.getNotes());
        mClass.setPhotoInView(this, true);

        // Teachers
        StringBuilder sbTeachers = new StringBuilder();
        boolean first = true;
        for (Teacher teacher : getDb().loadClassTeachers(mClass)) {
            // Names are joined with a comma and newline, so teachers A and B show as "A," and "B"
            // on two lines, and no teachers gives an empty box.
            if (!first) sbTeachers.append(",\n");
            sbTeachers.append(teacher.getName());
            first = false;
        }
        mTeachersCombo.setText(sbTeachers.toString());

        // Students
        int numStudents = mClass.getStudents().size();
        // One student shows only the singular string. Three shows "3 " followed by the plural
        // string. Zero hides the box on the next line.
        String studentText = numStudents == 1 ? getString(R.string.student) :
            numStudents + " " + getString(R.string.students);
        mStudentsCombo.setText(studentText);
        mStudentsCombo.setVisibility(numStudents > 0 ? View.VISIBLE : View.GONE);
    }

    //================================================================================
    // ComboBox.ComboBoxListener
    //================================================================================

    @Override
    public void cbOnButtonClicked(ComboBox sender, ImageViewEx button) {
        View current = getCurrentFocus();
        if (current != null) {
            current.clearFocus();
        }
        // Only the students box reacts. The class is set on the user first so the student list
        // knows which class to load.
        if (sender == mStudentsCombo) {
            mUser.setSchoolClass(mClass);
            startActivity(SchoolStudentsActivity.class, 0L, null, true);
        }
    }

    @Override
    public void cbOnEditDone(ComboBox sender, TextView edit, int actionId) {
        if (sender == mClassCombo) {
            // Trimmed text is written to the class and echoed back, so the box shows exactly what
            // will be saved.
            mClass.setName(edit.getText().toString().trim());
            mClassCombo.setText(mClass.getName());
        } else if (sender == mNotesCombo) {
            mClass.setNotes(edit.getText().toString().trim());
            mNotesCombo.setText(mClass.getNotes());
        }
        // Set for any combo that reports an edit, including the students box.
        mModified = true;
    }

    //================================================================================
    // BaseActivity overrides
    //================================================================================

    @Override
    protected void onPhotoDownload(Intent data) {
        updateControls();
    }

    @Override
    protected void onPhotoEdit() {
        super.onPhotoEdit();
        updateControls();
        // A photo edit sets both flags, so leaving the screen saves the class, updates the image
        // time and uploads the image.
        mModified = true;
        mImageModified = true;
    }

    //================================================================================
    // Private methods
    //================================================================================

    private boolean validateData() {
        String name = mClass.getName();
        // An empty or null name is rejected before the duplicate check.
        if (TextUtils.isEmpty(name)) {
            showAlert(getString(R.string.fill_class_name));
            return false;
        }
        // Verify that there is no existing class with the same name.
        for (SchoolClass sc : mAdmin.getClasses()) {
            // The class itself is skipped by local id. Example: editing id 5 named "Math" while id
            // 3 is also "Math" is rejected, but id 5 compared with itself is not. TextUtils.equals
            // makes the match case-sensitive.
            if (sc.getLocalId() != mClass.getLocalId()) {
                if (TextUtils.equals(sc.getName(), mClass.getName())) {
                    showAlert(getString(R.string.class_name_already_exists));
                    return false;
                }
            }
        }
        return true;
    }
}
