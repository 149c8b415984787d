/*
 * Edit form for a single teacher handed over through the user object: first and last names are
 * editable, while email and classes are shown disabled in gray. Name edits change the Teacher
 * object at once and set mModified, and a photo edit also sets mImageModified. The left nav button
 * acts as save: it validates, marks the teacher dirty when edited, stamps the image time, saves
 * locally, posts user data and any new image, then closes the screen. onResume and photo events
 * reload all fields from the Teacher object.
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

public class SchoolTeacherActivity extends BaseActivity implements ComboBox.ComboBoxListener
{
    private Teacher     mTeacher;
    private boolean     mImageModified;
    private boolean     mModified;
    private ComboBox    mFirstNameCombo;
    private ComboBox    mLastNameCombo;
    private ComboBox    mEmailCombo;
    private ComboBox    mClassesCombo;

    @Override
    protected void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        if (!shouldCreate())
            return;

        // The teacher is set on the user by the caller before this activity starts. If it is
        // missing, the screen closes at once.
        mTeacher = mUser.getTeacherObject();

        if (mTeacher == null)
        {
            Utils.wtf();
            stopActivity ();
            return;
        }

        setContentView(R.layout.activity_school_teacher);

        mNavBar.setTitle(getString(R.string.title_activity_teacher_info));

        // Without full account access the status text is cleared.
        if (!mAccount.isFullAccess())
            setStatusText (null);

        _setNavButtons();

        mFirstNameCombo = findViewById(R.id.first_name);

        mFirstNameCombo.setListener(this);

        mLastNameCombo = findViewById(R.id.last_name);

        mLastNameCombo.setListener(this);

        mEmailCombo = findViewById(R.id.email);

        // Email and classes are display-only, so their edit boxes are disabled and grayed.
        mEmailCombo.getEditBox().setEnabled(false);
        mEmailCombo.getEditBox().setTextColor(mApp.getResources().getColor(R.color.gray));

        mClassesCombo = findViewById(R.id.classes);

        mClassesCombo.getEditBox().setEnabled(false);

        mClassesCombo.getEditBox().setTextColor(mApp.getResources().getColor(R.color.gray));

        _updateToolbar();
    }

    private void    _setNavButtons()
    {
        mNavBar.hideRightButton(true);

        // Set up the save button:

        setLeftButtonOnClickListener(v ->
        {
            View    currentFocus;

            currentFocus = getCurrentFocus();

            if (currentFocus != null)
                currentFocus.clearFocus();

            // On failure, validateData has already shown an alert and the screen stays open. The
            // listener returns false on both paths.
            if (!validateData())
                return (false);

            // The dirty flag is set only after an edit, but save and the user-data post run on
            // every successful save.
            if (mModified)
                mTeacher.setDirty(true);

            // The image is stamped with the current time in milliseconds; that stamp and the
            // upload below happen only when the photo was edited.
            if (mImageModified)
                mTeacher.setImageUpdated(System.currentTimeMillis());

            mTeacher.save();
            getWeb().postUserData();

            if (mImageModified)
                getWeb().postImage(mTeacher, false);

            stopActivity ();

            return (false);
        });
    }

    private void    _updateToolbar()
    {
        // Clears existing buttons first so that rebuilding never duplicates the contact button.
        mToolBar.deleteAllButtons();

        mToolBar.addButton(ToolbarButton.Name.ContactTeacher, v -> emailTeacher(mTeacher));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Every resume rewrites all fields from the Teacher object; name edits survive because
        // cbOnEditDone has already stored them there.
        updateControls();
    }

    private void    updateControls()
    {
        mFirstNameCombo.setText(mTeacher.getFirstName());
        mLastNameCombo.setText(mTeacher.getLastName());
        mEmailCombo.setText(mTeacher.getEmail());
        mTeacher.setPhotoInView (this, true);

        //  Set the classes combo:

        boolean firstEntry = true;
        StringBuilder sb = new StringBuilder();

        // Class names are joined with a comma and newline, so "Math" and "Art" give "Math,\nArt".
        // A teacher with no classes gets empty text.
        for (SchoolClass c : mTeacher.getClasses())
        {
            if (!firstEntry)
                sb.append(",\n");

            firstEntry = false;

            sb.append (c.getName());
        }

        mClassesCombo.setText(sb.toString());
    }

    @Override
    public void cbOnEditDone(ComboBox combo, TextView textView, int actionId)
    {
        if (combo == mFirstNameCombo)
        {
            // The trimmed text is stored and then written back, so the box shows the value without
            // surrounding spaces.
            mTeacher.setFirstName(textView.getText().toString().trim());
            mFirstNameCombo.setText(mTeacher.getFirstName());
        }
        else if (combo == mLastNameCombo)
        {
            mTeacher.setLastName(textView.getText().toString().trim());
            mLastNameCombo.setText(mTeacher.getLastName());
        }

        // Set for any combo that reports edit done, even if the text did not change.
        mModified = true;
    }

    @Override
    protected void onPhotoDownload(Intent msg)
    {
        updateControls();
    }

    @Override
    protected void onPhotoEdit()
    {
        super.onPhotoEdit();

        updateControls();

        mModified = true;
        // A photo edit counts as a change to the teacher as well as to the image.
        mImageModified = true;
    }

    private boolean validateData()
    {
        // Checks the names held in the Teacher object, not the text currently in the boxes.
        if (TextUtils.isEmpty(mTeacher.getFirstName()))
        {
            showAlert(getString(R.string.please_fill_in_first_name));
            return false;
        }

        if (TextUtils.isEmpty(mTeacher.getLastName()))
        {
            showAlert(getString(R.string.please_fill_in_last_name));
            return false;
        }

        // Another teacher with a different local id and exactly the same first and last name
        // blocks the save. The comparison is case-sensitive, so "ann Lee" does not clash with "Ann
        // Lee".
        for (Teacher teacher : mAdmin.getTeachers())
        {
            if (teacher.getLocalId() != mTeacher.getLocalId())
            {
                if (TextUtils.equals(teacher.getFirstName(), mTeacher.getFirstName()) &&
                    TextUtils.equals(teacher.getLastName(), mTeacher.getLastName()))
                {
                    showAlert(getString(R.string.teacher_name_already_exists));
                    return (false);
                }
            }
        }

        return true;
    }

    @Override
    public void cbOnButtonClicked(ComboBox combo, ImageViewEx button)
    {
    }
}
