/*
 * Settings screen for a school teacher: a self-attendance switch with a setup entry, a
 * card-attendance entry, and switches for audible behavior feedback and upload popups. The switch
 * listeners change app settings or class flags and set mDirty. The left nav button saves the
 * teacher's settings and any dirty classes only when mDirty is set. Which rows show depends on
 * whether attendance or behavior is tracked and on the account's permissions. _updateControls
 * syncs the switches without letting their listeners count as a change.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class OtherTeacherSettingsActivity extends BaseActivity
{
    private Teacher mTeacher;

    private TextView mAttendanceTitle;
    private SwitchCompat mSelfAttendance;
    private RelativeLayout mSelfAttendanceSetup;
    private View mSelfAttendanceBorder;
    private RelativeLayout mCardAttendance;
    private View mCardAttendanceBorder;
    private SwitchCompat mAudibleFeedback;
    private View mAudibleFeedbackBorder;
    private SwitchCompat mUploadPopup;

    /**
     * Set only by the switch listeners; _updateControls restores it, so changes made by code are
     * not counted.
     */
    private boolean mDirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_other_teacher_settings);

        mDirty = false;

        // Only school teachers are expected here; the record is read from the current user.
        Utils.assertTrue(mApp.isSchoolTeacher());
        mTeacher = mApp.getCurrentUser().getTeacher();
        // Without a teacher or settings, the layout is shown but no listeners or controls are set
        // up.
        if (mTeacher == null || mTeacher.getSettings() == null)
        {
            Utils.wtf();
            return;
        }

        mNavBar.hideRightButton(true);
        setLeftButtonOnClickListener( v -> {
            View view = getCurrentFocus();
            if (view != null)
                view.clearFocus();

            // Settings, and classes whose self attendance was switched off, are saved only here,
            // and only after a listener changed something.
            if (mDirty) {
                getDb().saveUserSettings(mTeacher.getSettings());
                for (SchoolClass schoolClass : mTeacher.getCurrentClasses())
                    if (schoolClass.isDirty())
                        schoolClass.save();
            }

            return true;
        });
        mNavBar.setTitle(getString(R.string.title_activity_settings));

        mAttendanceTitle = findViewById(R.id.attendance_title);
        mSelfAttendance = findViewById(R.id.self_attendance);
        // The initial state is set before a listener is attached, so it does not mark the screen
        // dirty.
        mSelfAttendance.setChecked(_hasSelfAttendance());
        mSelfAttendance.setClickable(true);
        mSelfAttendance.setOnCheckedChangeListener( (button, checked) -> {
            // Turning the switch on changes no class; it only reveals the setup row. Turning it
            // off clears both self-attendance and QR on every current class and marks each one
            // dirty for saving on exit.
            if (!checked)
            { // If toggle is turned off then adjust class settings.
                for (SchoolClass schoolClass : mTeacher.getCurrentClasses())
                {
                    schoolClass.setSelfAttendance(false);
                    schoolClass.setAttendanceQR(false);
                    schoolClass.setDirty(true);
                }
                mDirty = true;
            }
            _updateControls();
        });

        mSelfAttendanceSetup = findViewById(R.id.self_attendance_settings);
        mSelfAttendanceSetup.setOnClickListener(v ->
                startActivity(SelfAttendanceSettingsActivity.class, null, true));
        mSelfAttendanceBorder = findViewById(R.id.self_attendance_border);

        mCardAttendance = findViewById(R.id.card_attendance);
        mCardAttendance.setOnClickListener(v ->
                startActivity(CardAttendanceSettingsActivity.class, null, true));
        mCardAttendanceBorder = findViewById(R.id.card_attendance_border);

        mAudibleFeedback = findViewById(R.id.feedback);
        mAudibleFeedbackBorder = findViewById(R.id.feedback_border);
        mAudibleFeedback.setClickable(true);
        mAudibleFeedback.setOnCheckedChangeListener( (button, checked) -> {
            // mDirty causes saveUserSettings to run when the left button is pressed.
            mApp.setAudibleBehaviorFeedback(checked);
            mDirty = true;
        });

        mUploadPopup = findViewById(R.id.upload_popup);
        mUploadPopup.setClickable(true);
        mUploadPopup.setOnCheckedChangeListener( (button, checked) -> {
            mApp.setUploadPopup(checked);
            mDirty = true;
        });

        _updateControls();

        addToolbarHelp();
        _setStatus();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getWeb().getAccountInfo();
    }

    private void _setStatus()
    {
        setStatusText(Utils.versionText(true));
    }

    @Override
    public void onGetAccountInfo()
    {
        super.onGetAccountInfo();
        _setStatus();
    }

    private boolean _hasSelfAttendance()
    {
        // Example: with attendance tracking on and one current class that has self attendance but
        // not QR, the result is false.
        if (mTeacher.getSettings().isTrackAttendance())
        {
            for (SchoolClass schoolClass : mTeacher.getCurrentClasses())
                if (schoolClass.isSelfAttendance() && schoolClass.isAttendanceQR())
                    return true;
        }
        return false;
    }

    private void _updateVisibility()
    {
        TeacherSettings settings = mTeacher.getSettings();

        mAttendanceTitle.setVisibility(settings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        mSelfAttendance.setVisibility(mAccount.allowCustomizeSelfAttendance() ? View.VISIBLE : View.GONE);
        // The setup row needs both the account permission and a checked switch; its border always
        // follows the row's visibility.
        mSelfAttendanceSetup.setVisibility(mAccount.allowCustomizeSelfAttendance() && mSelfAttendance.isChecked() ?
                View.VISIBLE : View.GONE);
        mSelfAttendanceBorder.setVisibility(mSelfAttendanceSetup.getVisibility());

        // Card attendance and its border follow attendance tracking alone, unlike the
        // self-attendance rows.
        mCardAttendance.setVisibility(settings.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mCardAttendanceBorder.setVisibility(settings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        mAudibleFeedback.setVisibility(settings.isTrackBehavior() ? View.VISIBLE : View.GONE);
        mAudibleFeedbackBorder.setVisibility(settings.isTrackBehavior() ? View.VISIBLE : View.GONE);
    }

    private void _updateControls()
    {
        boolean dirty = mDirty; // Preserve dirty state; setChecked fires the change listeners
        mAudibleFeedback.setChecked(mTeacher.getSettings().isAudibleBehaviorFeedback());
        mUploadPopup.setChecked(mTeacher.getSettings().isUploadPopup());
        _updateVisibility();
        mDirty = dirty;
    }
}
