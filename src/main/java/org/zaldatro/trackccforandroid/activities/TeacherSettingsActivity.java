/*
 * Builds the settings screen for a teacher or school admin and keeps a TeacherSettings object, the
 * Admin or Teacher record and the on-screen controls in step. onCreate loads the current user,
 * wires every switch, radio group and ComboBox so that each edit writes straight into mSettings or
 * the user record and raises a dirty flag, then calls _updateControls to copy the stored values
 * into the controls. _updateVisibility hides rows whose parent option is off or that belong only
 * to admins or only to teachers. The nav bar's left button saves locally, posts the changes
 * through the web service and, when a post is pending, lets PostReceiver close the screen once the
 * service broadcasts completion. onResume requests account info each time, and onGetAccountInfo
 * refreshes the controls from the reply.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.List;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;

/**
 * Relies on mApp, mAccount, mNavBar, getWeb(), showAlert, startActivity and stopActivity, all
 * inherited from BaseActivity, since none are declared here.
 */
public class TeacherSettingsActivity extends BaseActivity {

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    /////////////////////////////////////////////////////////////////////////////////////////////


    public class PostReceiver extends BroadcastReceiver {
        /**
         * Listens to the broadcasts registered in onCreate, whose action is the WebService class
         * name, and tells request types apart by the "eventtype" extra. The screen only closes
         * here when the left button set mWaitUntilWebCompletes; otherwise the broadcasts are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra is ignored by the null check below.
            String eventType = intent.getStringExtra("eventtype");

            if (eventType != null) {

                // Extra values are compared with RequestType names, so they must be produced by
                // the same toString() on the service side.
                if (eventType.equals(WebService.RequestType.PostStudentAccount.toString())) {

                    Log.d("StudentAccountReceiver", "Received");

                    if (mWaitUntilWebCompletes) {
                        // After the student account type is posted, a sync is forced so that local
                        // data reflects the new account setting before the screen closes.
                        forceSync(false);

                        // End now
                        stopActivity();
                        // Cleared after stopping so that a later broadcast, for example the school
                        // settings post when both were sent, does not call stopActivity a second
                        // time.
                        mWaitUntilWebCompletes = false;
                    }
                }
                else if (eventType.equals(WebService.RequestType.PostSchoolSettings.toString())) {
                    // If both the school settings and the student account were posted, whichever
                    // completion broadcast arrives first closes the screen and clears the flag.
                    if (mWaitUntilWebCompletes) {

                        // End now
                        stopActivity();
                        mWaitUntilWebCompletes = false;
                    }
                }
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // Class Methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Setup ends early when shouldCreate() returns false, so the controls, receiver and
        // listeners are never created in that case.
        super.onCreate(savedInstanceState);

        if (!shouldCreate())
            return;

        // School admins require connectivity to change settings
        if (mApp.isAdmin() && !WebUtils.networkAvailable()){
            // Admin changes are posted to the web service on save, so an admin without a network
            // connection is told why and the screen closes before any layout is set.
            Toast.makeText(getApplicationContext(), getString(R.string.settings_cannot_be_changed_without_an_internet_connection), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_teacher_settings);

        // The flags are reset before any listener exists. _updateControls later snapshots and
        // restores them so that loading values does not count as an edit.
        mDirty = false;
        mDirtyStudentAccount = false;
        mDirtyAdminOrTeacher = false;

        // This screen is meant for teachers and admins, not school teachers; the code below
        // assumes a Teacher object with settings.
        Utils.assertTrue(mApp.isSchoolTeacher() == false);
        mUser = mApp.getCurrentUser();
        // With no current user nothing can be loaded, so setup stops and no controls or receiver
        // are set up.
        if (mUser == null) {
            Utils.wtf();
            return;
        }

        // mAdmin is non-null only for admin users, and many branches below use that to choose
        // between admin and teacher behaviour.
        mAdmin = mUser.getAdmin();
        mTeacher = mUser.getTeacher();
        // All switches read from and write to this settings object; without it nothing else can be
        // shown.
        mSettings = mTeacher.getSettings();
        if (mSettings == null) {
            Utils.wtf();
            return;
        }

        // Only the left button is used, and it acts as both save and exit.
        mNavBar.hideRightButton(true);

        // Left button handler: validates, saves locally, posts to the web, then either closes at
        // once or waits for PostReceiver. Every path returns false.
        setLeftButtonOnClickListener(view -> {
            // Clearing focus first lets a ComboBox that is still being edited finish and fire
            // cbOnEditDone, so its value and dirty flags are in place before the save below.
            View focus = getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }

            // Admins keep the default password on the Admin record and teachers keep it on the
            // Teacher record, matching what the default password ComboBox edits.
            String password = mAdmin != null ? mAdmin.getDefaultTeacherPassword() : mTeacher.getDefaultPassword();

            // Password is required and has a minimum length
            if (mNonEmailAccounts.isChecked() == true && password.length() < 6) {
                // With non-email accounts on, a password shorter than six characters blocks the
                // save, for example "abc12" (length 5). The user stays on the screen and no dirty
                // flag is cleared.
                showAlert(getString(R.string.default_password_limit));
                return false;
            }

            // mDirty is raised by every settings control, so any edit leads to a local save of
            // mSettings.
            if (mDirty) {
                // The same settings save runs again below when the account type changed, because
                // mDirtyStudentAccount is always raised together with mDirty.
                mSettings.save();

                // Save the user changes
                if (mDirtyAdminOrTeacher) {
                    // Only the record that actually holds the edited fields is marked dirty and
                    // saved: school name and default teacher password live on Admin, while the
                    // teacher path stores the default password.
                    if (mAdmin != null) {
                        mAdmin.setDirty(true);
                        mAdmin.save();
                    }
                    else if (mTeacher != null) {
                        mTeacher.setDirty(true);
                        mTeacher.save();
                    }
                }

                // Post the settings first,
                if (mApp.isAdmin()) {
                    // For admins the school settings are posted, and closing waits for the
                    // PostSchoolSettings broadcast.
                    getWeb().postSchoolSettings();
                    mWaitUntilWebCompletes = true;
                }

                // The third gender value is in the mTeacher object
                if (mApp.isTeacherOrAdmin()) {
                    // User data is posted for teachers and admins alike because the third gender
                    // text is stored on the Teacher object, not in mSettings.
                    getWeb().postUserData();
                }
            }

            // Sample users save nothing here, so their account type change never reaches the web
            // service.
            if (mDirtyStudentAccount && mUser.isSample() == false) {
                mSettings.save();

                if (mApp.isTeacherOrAdmin()) {
                    // The two account switches map to a single letter: both on gives "B", only
                    // email gives "E", only non-email gives "N", and neither gives "O".
                    String accountType;

                    if (mEmailAccounts.isChecked() == true && mNonEmailAccounts.isChecked() == true)
                        accountType = "B";

                    else if (mEmailAccounts.isChecked() == true)
                        accountType = "E";

                    else if (mNonEmailAccounts.isChecked() == true)
                        accountType = "N";

                    else
                        accountType = "O";

                    // The chosen letter is sent to the web service; the PostStudentAccount
                    // broadcast then triggers a forced sync and closes the screen.
                    getWeb().postStudentAccount(accountType);
                    // Setting this keeps the screen open until PostReceiver sees the matching
                    // completion broadcast.
                    mWaitUntilWebCompletes = true;
                }
            }

            // Clearing the flags here means a second press before the web reply arrives does not
            // save or post again unless something new was edited.
            mDirty = false;
            mDirtyStudentAccount = false;
            mDirtyAdminOrTeacher = false;

            // If we need to stall (because we posted to web), wait for that to complete
            if (mWaitUntilWebCompletes == false)
                stopActivity();

            // The handler returns false on every path, including the blocked-password path above.
            return false;
        });

        // Controls lose clickability when the account is read-only, so users without write access
        // can see values but not change them.
        mNavBar.setTitle(getString(R.string.title_activity_settings));

        // Controls are only clickable with write access
        boolean readWriteAccess = !mAccount.isReadOnly();

        // School name
        mSchoolName = findViewById(R.id.school_name);
        // The school name is written to the Admin record only when editing ends, and it also marks
        // the admin record for saving on exit.
        mSchoolName.setListener(new ComboBox.ComboBoxListener() {
            @Override
            public void cbOnButtonClicked (ComboBox comboBox, ImageViewEx button) {}

            @Override
            public void cbOnEditDone (ComboBox comboBox, TextView textView, int id) {
                // Do cleanup and dirty on leaving
                mAdmin.setSchoolName(textView.getText().toString().trim());

                // mDirtyAdminOrTeacher tells the left button to save the Admin or Teacher object,
                // in addition to mSettings.
                mDirty = true;
                mDirtyAdminOrTeacher = true;
            }
        });

        // ComboBoxes use setReadOnly instead of setClickable to block edits without write access.
        mSchoolName.setReadOnly(mAccount.isReadOnly());

        // Active student tracking
        mAttendance = (SwitchCompat) findViewById(R.id.attendance);

        // Each switch follows the same pattern: write the new value into mSettings, refresh the
        // dependent rows, mark dirty.
        mAttendance.setClickable(readWriteAccess);
        // Turning attendance off hides checkout, time in class, self attendance, self absence and
        // parent attendance in _updateVisibility without changing their stored values.
        mAttendance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setTrackAttendance(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Track checkout
        mCheckout = (SwitchCompat) findViewById(R.id.checkout);
        mCheckoutBorder = findViewById(R.id.checkout_border);

        mCheckout.setClickable(readWriteAccess);
        mCheckout.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setShowCheckoutView(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Show time in class button
        mTimeInClass = (SwitchCompat) findViewById(R.id.time_in_class);
        mTimeInClassBorder = findViewById(R.id.time_in_class_border);

        mTimeInClass.setClickable(readWriteAccess);
        mTimeInClass.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setShowTimeInClassButton(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Self attendance
        mSelfAttendance = (SwitchCompat) findViewById(R.id.self_attendance);
        // Self attendance has no field in mSettings. Its initial state comes from the classes: it
        // is on when at least one class has both self attendance and QR attendance.
        mSelfAttendance.setChecked(_hasAnySelfAttendance());

        mSelfAttendance.setClickable(readWriteAccess);
        // Turning self attendance on only unchecks self absence and does not update the classes.
        // Turning it off clears self attendance on every class at once through _setSelfAttendance,
        // saving each class immediately rather than on exit.
        mSelfAttendance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // If self attendance, make sure self absence is unchecked
            if (isChecked == true)
                mSelfAbsence.setChecked(false);
            else
                _setSelfAttendance(isChecked);

            _updateVisibility();
            mDirty = true;
        });

        // Self attendance setup
        mSelfAttendanceSetup = (RelativeLayout) findViewById(R.id.self_attendance_settings);
        mSelfAttendanceBorder = findViewById(R.id.self_attendance_border);

        // Opens the per-class self attendance setup; onResume refreshes this screen when the user
        // returns.
        mSelfAttendanceSetup.setOnClickListener(v -> startActivity(SelfAttendanceSettingsActivity.class, null, true));

        // Allow customize self attendance
        mAllowCustomizeSelfAttendance = (SwitchCompat) findViewById(R.id.customize_attendance);
        mAllowCustomizeSelfAttendanceBorder = findViewById(R.id.customize_attendance_border);

        mAllowCustomizeSelfAttendance.setClickable(readWriteAccess);
        mAllowCustomizeSelfAttendance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCustomizeSelfAttendance(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Card attendance
        mCardAttendance = (RelativeLayout) findViewById(R.id.card_attendance);
        mCardAttendanceBorder = findViewById(R.id.card_attendance_border);

        // Card attendance is only shown to non-admins (see _updateVisibility) and is configured on
        // its own screen.
        mCardAttendance.setOnClickListener(v -> startActivity(CardAttendanceSettingsActivity.class, null, true));

        // Allow excused by student tracking
        mSelfAbsence = (SwitchCompat) findViewById(R.id.self_absence);
        mSelfAbsenceBorder = findViewById(R.id.self_absence_border);

        mSelfAbsence.setClickable(readWriteAccess);
        // Checking self absence unchecks self attendance, which fires that switch's listener with
        // false and clears self attendance on every class. The two options therefore never stay on
        // together.
        mSelfAbsence.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // If self absence, make sure self attendance is unchecked
            if (isChecked == true)
                mSelfAttendance.setChecked(false);

            // The value is stored in both directions, including the false produced when self
            // attendance unchecks this switch.
            mSettings.setSelfAbsence(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Allow parent attendance
        mParentAttendance = (SwitchCompat) findViewById(R.id.parent_attendance);
        mParentAttendanceBorder = findViewById(R.id.parent_attendance_border);

        mParentAttendance.setClickable(readWriteAccess);
        mParentAttendance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setParentAttendance(isChecked);
            mDirty = true;
        });

        // Track AIKA
        mAika = (SwitchCompat) findViewById(R.id.aika);

        mAika.setClickable(readWriteAccess);
        mAika.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setTrackAika(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Allow customize AIKA
        mAllowCustomizeAika = (SwitchCompat) findViewById(R.id.customize_aika);
        mAllowCustomizeAikaBorder = findViewById(R.id.customize_aika_border);

        mAllowCustomizeAika.setClickable(readWriteAccess);
        mAllowCustomizeAika.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCustomizeAika(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Report AIKA
        mReportAika = (SwitchCompat) findViewById(R.id.report_aika);
        mReportAikaBorder = findViewById(R.id.report_aika_border);

        mReportAika.setClickable(readWriteAccess);
        mReportAika.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setReportAika(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Active behavior tracking
        mBehavior = (SwitchCompat) findViewById(R.id.behavior);

        mBehavior.setClickable(readWriteAccess);
        mBehavior.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setTrackBehavior(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Customize behaviors
        mAllowCustomizeBehavior = (SwitchCompat) findViewById(R.id.customize_behavior);
        mAllowCustomizeBehaviorBorder = findViewById(R.id.customize_behavior_border);

        mAllowCustomizeBehavior.setClickable(readWriteAccess);
        mAllowCustomizeBehavior.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCustomizeBehavior(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Allow audible feedback
        mAudibleFeedback = (SwitchCompat) findViewById(R.id.feedback);
        mAudibleFeedbackBorder = findViewById(R.id.feedback_border);

        mAudibleFeedback.setClickable(readWriteAccess);
        mAudibleFeedback.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setAudibleBehaviorFeedback(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Active grade tracking
        mGrading = (SwitchCompat) findViewById(R.id.grading);

        mGrading.setClickable(readWriteAccess);
        mGrading.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setTrackGrading(isChecked);
            // Shows or hides the cumulative row right away; _updateVisibility then sets it again
            // from the same setting.
            mCumulativeGrading.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            _updateVisibility();

            mDirty = true;
        });

        // Customize grading
        mAllowCustomizeGrading = (SwitchCompat) findViewById(R.id.customize_grading);
        mAllowCustomizeGradingBorder = findViewById(R.id.customize_grading_border);

        mAllowCustomizeGrading.setClickable(readWriteAccess);
        mAllowCustomizeGrading.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCustomizeGrading(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Cumulative mode grading
        mCumulativeGrading = (SwitchCompat) findViewById(R.id.cumulative_grading);
        mCumulativeGradingBorder = findViewById(R.id.cumulative_grading_border);

        mCumulativeGrading.setClickable(readWriteAccess);
        // Cumulative and average form one stored flag shown as two switches. Each listener stores
        // the flag and flips the other switch. Example: turning cumulative on stores true and
        // unchecks average, whose listener stores true again and sets cumulative to true. That
        // switch is already on, so no listener fires and the loop stops.
        mCumulativeGrading.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCumulativeGrading(isChecked);
            _updateVisibility();

            mDirty = true;

            // Make sure both aren't on
            mAverageGrading.setChecked(!isChecked);
        });

        // Average mode grading
        mAverageGrading = (SwitchCompat) findViewById(R.id.average_grading);
        mAverageGradingBorder = findViewById(R.id.average_grading_border);

        mAverageGrading.setClickable(readWriteAccess);
        // Average on means cumulative off, so the stored value is the inverse of this switch.
        mAverageGrading.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCumulativeGrading(!isChecked);
            _updateVisibility();

            mDirty = true;

            // Make sure both aren't on
            mCumulativeGrading.setChecked(!isChecked);
        });

        // Grading help
        mGradingHelp = (RelativeLayout) findViewById(R.id.grading_help);
        mGradingHelpBorder = findViewById(R.id.grading_help_border);

        // Opens a grading help page under the web service domain in the in-app web view.
        mGradingHelp.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("URL", WebUtils.getWsDomain() + "blog/post/2017/03/19/HOW-GRADING-WORKS");
            startActivity(WebViewActivity.class, params, true);
        });

        // Privacy settings

        // Student notes
        mStudentNotes = (SwitchCompat) findViewById(R.id.student_notes);

        mStudentNotes.setClickable(readWriteAccess);
        mStudentNotes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setStudentNotes(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Private notes
        mPrivateNotes = (SwitchCompat) findViewById(R.id.private_notes);

        mPrivateNotes.setClickable(readWriteAccess);
        mPrivateNotes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setPrivateNotes(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Class notes
        mClassNotes = (SwitchCompat) findViewById(R.id.class_notes);

        mClassNotes.setClickable(readWriteAccess);
        mClassNotes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setClassNotes(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Calendar
        mCalendar = (SwitchCompat) findViewById(R.id.calendar);

        mCalendar.setClickable(readWriteAccess);
        mCalendar.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCalendar(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // All school calendar
        mAllSchoolCalendar = (SwitchCompat) findViewById(R.id.all_school_calendar);
        mAllSchoolCalendarBorder = findViewById(R.id.all_school_calendar_border);

        mAllSchoolCalendar.setClickable(readWriteAccess);
        mAllSchoolCalendar.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setAllSchoolCalendar(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Customize students
        mAllowAssignStudents = (SwitchCompat) findViewById(R.id.customize_students);
        mAllowAssignStudentsBorder = findViewById(R.id.customize_students_border);

        mAllowAssignStudents.setClickable(readWriteAccess);
        mAllowAssignStudents.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setCustomizeStudents(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Messages
        mMessages = (SwitchCompat) findViewById(R.id.messages);

        mMessages.setClickable(readWriteAccess);
        mMessages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only do something if different to avoid setting dirty
            if (isChecked != mSettings.isMessages()) {
                // Because of the check above, _updateControls loading the same value back does not
                // count as an edit.
                mSettings.setMessages(isChecked);
                _updateVisibility();

                mDirty = true;
            }
        });

        // Name display
        mNameFormat = (RadioGroup) findViewById(R.id.name_format);

        mNameFormat.setClickable(readWriteAccess);
        mNameFormat.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the first-last button, including last-first, stores false.
            mSettings.setFirstLastNameFormat(checkedId == R.id.first_last ? true : false);
            mDirty = true;
        });

        // Students tab

        // Grade level
        mGradeLevel = (SwitchCompat) findViewById(R.id.grade_level);

        mGradeLevel.setClickable(readWriteAccess);
        mGradeLevel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setShowGradeLevel(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Customize grade levels
        mCustomizeGradeLevels = (RelativeLayout) findViewById(R.id.customize_grade_levels);
        mCustomizeGradeLevelsBorder = findViewById(R.id.customize_grade_levels_border);

        mCustomizeGradeLevels.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("Mode", CustomizeActivity.LegendType.GradeLevel.toString());
            startActivity(CustomizeActivity.class, params, true);
        });

        // Enable email accounts
        mEmailAccounts = (SwitchCompat) findViewById(R.id.email_accounts);

        mEmailAccounts.setClickable(readWriteAccess);
        // The account flag is read from the teacher's settings rather than mSettings.
        // _updateControls reads it the same way.
        mEmailAccounts.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Get existing setting
            boolean existing = mTeacher.getSettings().isStudentEmailAccounts();

            // Only act if the value changed
            if (isChecked != existing) {
                // An admin may not turn email accounts off while any student is invited or already
                // has access. The switch is put back on, which fires this listener again with a
                // value equal to the stored one, so only the visibility refresh runs.
                if (isChecked == false && mApp.isAdmin() && _hasAnyAccount(false)) {
                    showAlert(getString(R.string.you_must_first_deactivate_existing_accounts_via_students_email_accounts));
                    // Revert only; the stored setting and dirty flags are left untouched.
                    mEmailAccounts.setChecked(true);
                } else
                    _setStudentEmailAccounts(isChecked);
            }
            _updateVisibility();
        });

        // Enable non-email accounts
        mNonEmailAccounts = (SwitchCompat) findViewById(R.id.non_email_accounts);

        mNonEmailAccounts.setClickable(readWriteAccess);
        mNonEmailAccounts.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Only act if the value changed
            if (isChecked != mSettings.isStudentNonEmailAccounts()) {
                // Admins and teachers take different routes. Admins get an informational alert
                // when turning the option on, or a block when accounts exist; teachers must
                // confirm turning it on.
                if (mApp.isAdmin()) {
                    // If changing it on, tell user
                    if (isChecked == true) {
                        showAlert(getString(R.string.activate_the_accounts_via_students_non_email_accounts));
                        _setStudentNonEmailAccounts(true);
                    }
                    // Else turning it off, warn if accounts exist
                    else {
                        // Turning off is refused while any student has a non-empty non-email
                        // value. Re-checking the switch re-enters this listener with an unchanged
                        // value, which does nothing but refresh visibility.
                        if (_hasAnyAccount(true)) {
                            showAlert(getString(R.string.you_must_first_deactivate_existing_accounts_via_students_non_email_accounts));
                            mNonEmailAccounts.setChecked(true);
                        }else {
                            _setStudentNonEmailAccounts(isChecked);
                        }
                    }
                } else {
                    if (isChecked == true) {
                        // The setting only changes once the user confirms. Until then the switch
                        // shows on while mSettings still says off.
                        showOkCancelDialog(getString(R.string.non_email_prompt),
                                new OkCancelListener() {
                                    @Override
                                    public void onOk() {
                                        _setStudentNonEmailAccounts(true);
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Cancelling unchecks the switch. The listener fires again
                                        // with a value equal to the stored false, so nothing is
                                        // marked dirty.
                                        mNonEmailAccounts.setChecked(false);
                                    }
                                });
                    } else
                        _setStudentNonEmailAccounts(false);
                }
            }

            _updateVisibility();
        });

        // Default password
        mDefaultPassword = (ComboBox) findViewById(R.id.default_password);
        // The default password is stored on Admin for admins and on Teacher otherwise, the same
        // split the left button reads back when it validates the length.
        mDefaultPassword.setListener(new ComboBox.ComboBoxListener() {
            @Override
            public void cbOnButtonClicked(ComboBox comboBox, ImageViewEx button) {
            }

            @Override
            public void cbOnEditDone(ComboBox comboBox, TextView textView, int id) {
                // Do cleanup and dirty on leaving
                if (mAdmin != null)
                    mAdmin.setDefaultTeacherPassword(textView.getText().toString().trim());
                else if (mTeacher != null)
                    mTeacher.setDefaultPassword(textView.getText().toString().trim());

                // Both flags are needed: mDirty triggers the settings save and posts, and
                // mDirtyAdminOrTeacher saves the record holding the password.
                mDirty = true;
                mDirtyAdminOrTeacher = true;
            }
        });

        mDefaultPassword.setReadOnly(mAccount.isReadOnly());

        // Customize student properties

        // Store phone
        mPhoneNumber = (SwitchCompat) findViewById(R.id.phone_number);

        mPhoneNumber.setClickable(readWriteAccess);
        mPhoneNumber.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setStudentPhone(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Store student Id
        mStudentId = (SwitchCompat) findViewById(R.id.studentid);

        mStudentId.setClickable(readWriteAccess);
        mStudentId.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setStudentId(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Date of birth
        mDateOfBirth = (SwitchCompat) findViewById(R.id.dob);

        mDateOfBirth.setClickable(readWriteAccess);
        mDateOfBirth.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setShowDateOfBirth(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Gender
        mGender = (SwitchCompat) findViewById(R.id.gender);

        mGender.setClickable(readWriteAccess);
        mGender.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setShowGender(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Third gender
        mThirdGender = (SwitchCompat) findViewById(R.id.third_gender);

        mThirdGender.setClickable(readWriteAccess);
        mThirdGender.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSettings.setThirdGender(isChecked);
            _updateVisibility();

            mDirty = true;
        });

        // Third gender value
        mThirdGenderValue = (ComboBox) findViewById(R.id.third_gender_value);
        // The third gender label text is stored on the Teacher object, which is why saving it
        // needs mDirtyAdminOrTeacher and the user data post.
        mThirdGenderValue.setListener(new ComboBox.ComboBoxListener() {
            @Override
            public void cbOnButtonClicked(ComboBox comboBox, ImageViewEx button) {
            }

            @Override
            public void cbOnEditDone(ComboBox comboBox, TextView textView, int id) {
                // Do cleanup and dirty on leaving
                String value = textView.getText().toString().trim();

                // An empty value is stored as typed. On the next load the third gender switch
                // reads as off, because _updateControls checks the switch from whether this text
                // is empty.
                mTeacher.setThirdGender(value);

                mDirty = true;
                mDirtyAdminOrTeacher = true;
            }
        });

        mThirdGenderValue.setReadOnly(mAccount.isReadOnly());

        // Student properties
        RelativeLayout studentProperties = (RelativeLayout) findViewById(R.id.student_properties);
        studentProperties.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("Mode", CustomizeActivity.LegendType.StudentProperty.toString());
            startActivity(CustomizeActivity.class, params, true);
        });

        // Non-email help
        mNonEmailHelp = (RelativeLayout) findViewById(R.id.non_email_help);

        mNonEmailHelp.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("URL", WebUtils.getWsDomain() + "blog/post/2014/10/10/HOW-TO-SHARE-TEACHER-ASSESSMENT-WITH-STUDENTS-WITHOUT-EMAIL-ADDRESSES");
            startActivity(WebViewActivity.class, params, true);

        });

        // Chooses the admin or teacher path segment for the contact and notification web pages
        // opened below.
        String prefix = mApp.isAdmin() ? "schooladmins" : "teachers";

        // Student contacts
        RelativeLayout studentContacts = (RelativeLayout) findViewById(R.id.student_contacts);

        studentContacts.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("URL", WebUtils.getWsDomain() + prefix + "/studentcontacts");
            startActivity(WebViewActivity.class, params, true);

        });

        // Parent contacts
        RelativeLayout parentContacts = (RelativeLayout) findViewById(R.id.parent_contacts);

        parentContacts.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("URL", WebUtils.getWsDomain() + prefix + "/parentcontacts");
            startActivity(WebViewActivity.class, params, true);
        });

        // Notifications
        mNotifications = (RelativeLayout) findViewById(R.id.notifications);

        mNotifications.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<>();

            params.put("URL", WebUtils.getWsDomain() + prefix + "/notificationsettings");
            startActivity(WebViewActivity.class, params, true);
        });

        // Set values
        _updateControls();

        // The stored values are loaded before the receiver is registered, so any dirty flag raised
        // while loading is restored inside _updateControls.
        addToolbarHelp();

        _setStatus();

        // Add a receiver
        mPostReceiver = new PostReceiver();

        // The filter matches broadcasts whose action is the WebService class name, the only action
        // PostReceiver is set up to handle.
        IntentFilter filter = new IntentFilter(WebService.class.getName());

        // The matching unregisterReceiver is in onDestroy.
        registerReceiver(mPostReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests fresh account info each time the screen returns to the foreground, including
        // after the sub-screens opened from here. The reply arrives through onGetAccountInfo.
        getWeb().getAccountInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is null when onCreate returned before registering it, so unregistering is
        // skipped in that case.
        if (mPostReceiver != null) {
            unregisterReceiver(mPostReceiver);

            // Clearing the field keeps a second onDestroy call from unregistering the same
            // receiver twice.
            mPostReceiver = null;
        }
    }

    private void _setStatus() {
        // Shows the version text in the status area; it is refreshed after each account info
        // reply.
        setStatusText(Utils.versionText(true));
    }

    private boolean _hasAnySelfAttendance() {
        // Admins check every class of the school and others only the user's current classes. An
        // empty list gives false.
        List<SchoolClass> classes = mApp.isAdmin() == true ? mAdmin.getClasses() : mUser.getCurrentClasses();

        for (SchoolClass schoolClass : classes) {
            // A class counts only when both its self attendance and QR attendance are on.
            if (schoolClass.isSelfAttendance() && schoolClass.isAttendanceQR())
                return true;
        }
        return false;
    }

    private void _setSelfAttendance(boolean set) {
        // Uses the same class list as _hasAnySelfAttendance, so turning the switch off and back on
        // reads the same classes it wrote.
        List<SchoolClass> classes = mApp.isAdmin() == true ? mAdmin.getClasses() : mUser.getCurrentClasses();

        for (SchoolClass schoolClass : classes) {
            // Each class is marked dirty and saved one by one, so this change is persisted at once
            // and is not part of the left button save.
            schoolClass.setSelfAttendance(set);

            schoolClass.setDirty(true);

            schoolClass.save();
        }
    }

    private boolean _hasAnyAccount(boolean nonEmail) {
        // Only admins have a student list to check here; for anyone else the method reports no
        // accounts.
        if (mAdmin != null) {
            for (Student student : mAdmin.getStudents()) {
                // Non-email mode counts students with a non-empty non-email value; email mode
                // counts students who are invited or already have access.
                if (nonEmail == true) {
                    if (!TextUtils.isEmpty(student.getNonEmail()))
                        return true;
                }
                // Email student
                else {
                    if (student.isInvited() || student.hasAccess())
                        return true;
                }
            }
        } else {
            // Reaching here without an Admin is unexpected; the method then returns false, which
            // allows the switch to be turned off.
            Utils.wtf();
        }
        return false;
    }

    /***
     * Event fired when web events have occurred
     ***/
    @Override
    public void onGetAccountInfo() {
        // Runs after the web service returns account info, requested in onResume.
        super.onGetAccountInfo();

        // If not null, make sure loaded and NOT getting update
        if (mSettings != null && mApp.isGettingUserDataUpdates() == false)
            _updateControls();

        // The status text is refreshed on every reply, even when the controls were not reloaded.
        _setStatus();
    }

    private void _setStudentEmailAccounts(Boolean value) {
        // Writes through the teacher's settings object, the same one the email switch reads from.
        mTeacher.getSettings().setStudentEmailAccounts(value);

        mDirty = true;
        mDirtyStudentAccount = true;
    }

    private void _setStudentNonEmailAccounts(Boolean value) {
        mSettings.setStudentNonEmailAccounts(value);

        // Shows or hides the default password field at once. _updateVisibility additionally
        // requires a current term before the field is shown.
        mDefaultPassword.setVisibility(value ? View.VISIBLE : View.GONE);

        mDirty = true;
        mDirtyStudentAccount = true;
    }

    private void _updateVisibility() {
        // A non-empty current term name is required before non-email accounts, the default
        // password and the non-email help are shown.
        boolean term = !TextUtils.isEmpty(mUser.getCurrentTermName());
        boolean admin = mApp.isAdmin();

        // The school name can only be edited by admins, so it is hidden for teachers.
        mSchoolName.setVisibility(admin ? View.VISIBLE : View.GONE);

        mCheckout.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mCheckoutBorder.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        // Time in class needs both attendance tracking and the checkout view. Example: attendance
        // on with checkout off hides it.
        mTimeInClass.setVisibility(mSettings.isTrackAttendance() && mSettings.isShowCheckoutView() ? View.VISIBLE : View.GONE);
        mTimeInClassBorder.setVisibility(mSettings.isTrackAttendance() && mSettings.isShowCheckoutView() ? View.VISIBLE : View.GONE);

        mSelfAttendance.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        // These read mSelfAttendance.isChecked() instead of a setting, because self attendance is
        // stored per class rather than in mSettings.
        mAllowCustomizeSelfAttendance.setVisibility(admin && mSettings.isTrackAttendance() && mSelfAttendance.isChecked() ? View.VISIBLE : View.GONE);
        mAllowCustomizeSelfAttendanceBorder.setVisibility(admin && mSettings.isTrackAttendance() && mSelfAttendance.isChecked() ? View.VISIBLE : View.GONE);

        if (admin) {
            // For admins, the setup row shows only while customizing is not allowed; when it is
            // allowed, teachers configure self attendance themselves.
            mSelfAttendanceSetup.setVisibility((mSettings.isTrackAttendance() && mSelfAttendance.isChecked()) && !mAllowCustomizeSelfAttendance.isChecked() ? View.VISIBLE : View.GONE);
        } else {
            // For teachers, the setup row needs a full-access account or the admin's permission to
            // customize self attendance.
            mSelfAttendanceSetup.setVisibility((mSettings.isTrackAttendance() && mSelfAttendance.isChecked()) && (mAccount.isFullAccess() || mSettings.allowCustomizeSelfAttendance()) ? View.VISIBLE : View.GONE);
        }
        mSelfAttendanceBorder.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        // Card attendance is a teacher-only row and is hidden for admins.
        mCardAttendance.setVisibility((admin == false) && mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mCardAttendanceBorder.setVisibility((admin == false) && mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        mSelfAbsence.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mSelfAbsenceBorder.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        mParentAttendance.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);
        mParentAttendanceBorder.setVisibility(mSettings.isTrackAttendance() ? View.VISIBLE : View.GONE);

        mAllowCustomizeAika.setVisibility(admin && mSettings.isTrackAika() ? View.VISIBLE : View.GONE);
        mAllowCustomizeAikaBorder.setVisibility(admin && mSettings.isTrackAika() ? View.VISIBLE : View.GONE);

        mReportAika.setVisibility(mSettings.isTrackAika() ? View.VISIBLE : View.GONE);
        mReportAikaBorder.setVisibility(mSettings.isTrackAika() ? View.VISIBLE : View.GONE);

        mAllowCustomizeBehavior.setVisibility(admin && mSettings.isTrackBehavior() ? View.VISIBLE : View.GONE);
        mAllowCustomizeBehaviorBorder.setVisibility(admin && mSettings.isTrackBehavior() ? View.VISIBLE : View.GONE);

        mAudibleFeedback.setVisibility((admin == false) && mSettings.isTrackBehavior() ? View.VISIBLE : View.GONE);
        mAudibleFeedbackBorder.setVisibility((admin == false) && mSettings.isTrackBehavior() ? View.VISIBLE : View.GONE);

        mAllowCustomizeGrading.setVisibility(admin && mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);
        mAllowCustomizeGradingBorder.setVisibility(admin && mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);

        mCumulativeGrading.setVisibility(mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);
        mCumulativeGradingBorder.setVisibility(mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);

        mAverageGrading.setVisibility(mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);
        mAverageGradingBorder.setVisibility(mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);

        mGradingHelp.setVisibility(mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);
        mGradingHelpBorder.setVisibility(mSettings.isTrackGrading() ? View.VISIBLE : View.GONE);

        mEmailAccounts.setVisibility(admin ? View.VISIBLE : View.GONE);

        // Non-email accounts are shown to admins and teachers alike, but only when a term is set,
        // unlike email accounts, which are admin-only.
        mNonEmailAccounts.setVisibility(term ? View.VISIBLE : View.GONE);

        // Example: term set and non-email off hides the password; switching non-email on shows it.
        mDefaultPassword.setVisibility(term && mSettings.isStudentNonEmailAccounts() ? View.VISIBLE : View.GONE);

        // The help link is also hidden in review mode.
        mNonEmailHelp.setVisibility(term && !mApp.isReviewMode() ? View.VISIBLE : View.GONE);

        mAllowAssignStudents.setVisibility(admin ? View.VISIBLE : View.GONE);
        mAllowAssignStudentsBorder.setVisibility(admin ? View.VISIBLE : View.GONE);

        mAllSchoolCalendar.setVisibility(admin && mSettings.isCalendar() ? View.VISIBLE : View.GONE);
        mAllSchoolCalendarBorder.setVisibility(admin && mSettings.isCalendar() ? View.VISIBLE : View.GONE);

        // The third gender switch depends on the gender switch, and its text field depends on both
        // being on.
        mThirdGender.setVisibility(mGender.isChecked() ? View.VISIBLE : View.GONE);

        mThirdGenderValue.setVisibility(mGender.isChecked() && mThirdGender.isChecked() ? View.VISIBLE : View.GONE);

        mCustomizeGradeLevels.setVisibility(mSettings.isShowGradeLevel() ? View.VISIBLE : View.GONE);
        mCustomizeGradeLevelsBorder.setVisibility(mSettings.isShowGradeLevel() ? View.VISIBLE : View.GONE);
    }

    private void _updateControls() {
        // Only these two flags are saved because loading values fires the switch listeners, which
        // set mDirty and, through the account setters, mDirtyStudentAccount.
        boolean savedDirty = mDirty;
        boolean savedDirtyStudentAccount = mDirtyStudentAccount;

        // Set the controls to what is defined in the object
        if (mAdmin != null)
            mSchoolName.setText(mAdmin.getSchoolName());

        // Each setChecked fires that control's listener whenever the state changes, which writes
        // the same value back into mSettings and runs _updateVisibility.
        mAttendance.setChecked(mSettings.isTrackAttendance());
        mAllowCustomizeSelfAttendance.setChecked(mSettings.allowCustomizeSelfAttendance());
        mCheckout.setChecked(mSettings.isShowCheckoutView());
        mTimeInClass.setChecked(mSettings.isShowTimeInClassButton());
        mSelfAbsence.setChecked(mSettings.isSelfAbsence());
        mParentAttendance.setChecked(mSettings.isParentAttendance());

        mAika.setChecked(mSettings.isTrackAika());
        mAllowCustomizeAika.setChecked(mSettings.allowCustomizeAika());
        mReportAika.setChecked(mSettings.isReportAika());

        mBehavior.setChecked(mSettings.isTrackBehavior());
        mAllowCustomizeBehavior.setChecked(mSettings.allowCustomizeBehavior());
        mAudibleFeedback.setChecked(mSettings.isAudibleBehaviorFeedback());

        mGrading.setChecked(mSettings.isTrackGrading());
        mAllowCustomizeGrading.setChecked(mSettings.allowCustomizeGrading());
        // Cumulative is set before average, and each is set from the same stored flag, so the
        // cross-toggling listeners land on a consistent pair.
        mCumulativeGrading.setChecked(mSettings.isCumulativeGrading());
        mAverageGrading.setChecked(!mSettings.isCumulativeGrading());

        mStudentNotes.setChecked(mSettings.isStudentNotes());
        mPrivateNotes.setChecked(mSettings.isPrivateNotes());
        mClassNotes.setChecked(mSettings.isClassNotes());

        mCalendar.setChecked(mSettings.isCalendar());
        mAllSchoolCalendar.setChecked(mSettings.isAllSchoolCalendar());

        mAllowAssignStudents.setChecked(mSettings.allowAssignStudents());
        mMessages.setChecked(mSettings.isMessages());

        // Selects the radio button matching the stored name format; its listener stores the same
        // value back.
        mNameFormat.check(mSettings.isFirstLastNameFormat() ? R.id.first_last : R.id.last_first);

        mGradeLevel.setChecked(mSettings.isShowGradeLevel());

        // The account switches are loaded after the controls they affect, and their listeners do
        // nothing when the value equals the stored one.
        mEmailAccounts.setChecked(mTeacher.getSettings().isStudentEmailAccounts());
        mNonEmailAccounts.setChecked(mSettings.isStudentNonEmailAccounts());

        if (mAdmin != null)
            mDefaultPassword.setText(mAdmin.getDefaultTeacherPassword());
        else if (mTeacher != null)
            mDefaultPassword.setText(mTeacher.getDefaultPassword());

        String thirdGenderValue = mTeacher.getThirdGender();

        // The third gender switch has no flag of its own here; it is on exactly when the teacher
        // has a non-empty third gender text.
        mThirdGender.setChecked(!TextUtils.isEmpty(thirdGenderValue));

        mThirdGenderValue.setText(thirdGenderValue);

        mPhoneNumber.setChecked(mSettings.isStudentPhone());
        mStudentId.setChecked(mSettings.isStudentId());
        mDateOfBirth.setChecked(mSettings.isShowDateOfBirth());
        mGender.setChecked(mSettings.isShowGender());

        // Visibility is refreshed once more after all values are set, because controls loaded
        // early may have run it against values not yet loaded.
        _updateVisibility();

        // Hack to keep editing from marking it dirty
        mDirty = savedDirty;
        // Restoring the snapshot undoes any dirty marks raised by the listeners while loading, so
        // only real user edits trigger a save.
        mDirtyStudentAccount = savedDirtyStudentAccount;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Data Members
    /////////////////////////////////////////////////////////////////////////////////////////////

    private PostReceiver mPostReceiver;

    /**
     * mUser, mTeacher, mAdmin and mSettings are fixed in onCreate; mAdmin stays null for users who
     * are not admins.
     */
    private User mUser;
    private Teacher mTeacher;
    private Admin mAdmin;
    /**
     * The settings object every switch edits. It is saved locally on exit and posted to the web
     * service for admins.
     */
    private TeacherSettings mSettings;

    /**
     * Raised by any settings edit. It leads to a local save of mSettings and the web posts on
     * exit.
     */
    private boolean mDirty = false;
    /**
     * Raised when either student account switch changes. It leads to posting the one-letter
     * account type.
     */
    private boolean mDirtyStudentAccount = false;
    /**
     * Raised by the ComboBox edits stored on Admin or Teacher. It makes the left button save that
     * record.
     */
    private boolean mDirtyAdminOrTeacher = false;

    /**
     * True while a web post started by the left button is pending. PostReceiver closes the screen
     * and clears it when the completion broadcast arrives.
     */
    private boolean mWaitUntilWebCompletes = false;

    private ComboBox mSchoolName;

    private SwitchCompat mAttendance;
    private SwitchCompat mAllowCustomizeSelfAttendance;
    private View mAllowCustomizeSelfAttendanceBorder;
    private SwitchCompat mCheckout;
    private View mCheckoutBorder;
    private SwitchCompat mSelfAttendance;
    private RelativeLayout mSelfAttendanceSetup;
    private View mSelfAttendanceBorder;
    private RelativeLayout mCardAttendance;
    private View mCardAttendanceBorder;
    private SwitchCompat mTimeInClass;
    private View mTimeInClassBorder;
    private SwitchCompat mSelfAbsence;
    private View mSelfAbsenceBorder;
    private SwitchCompat mParentAttendance;
    private View mParentAttendanceBorder;
    private SwitchCompat mAika;
    private SwitchCompat mAllowCustomizeAika;
    private View mAllowCustomizeAikaBorder;
    private SwitchCompat mReportAika;
    private View mReportAikaBorder;
    private SwitchCompat mBehavior;
    private SwitchCompat mAllowCustomizeBehavior;
    private View mAllowCustomizeBehaviorBorder;
    private SwitchCompat mAudibleFeedback;
    private View mAudibleFeedbackBorder;
    private SwitchCompat mGrading;
    private SwitchCompat mAllowCustomizeGrading;
    private View mAllowCustomizeGradingBorder;
    private SwitchCompat mCumulativeGrading;
    private View mCumulativeGradingBorder;
    private SwitchCompat mAverageGrading;
    private View mAverageGradingBorder;
    private RelativeLayout mGradingHelp;
    private View mGradingHelpBorder;
    private SwitchCompat mStudentNotes;
    private SwitchCompat mPrivateNotes;
    private SwitchCompat mClassNotes;
    private SwitchCompat mCalendar;
    private SwitchCompat mAllSchoolCalendar;
    private View mAllSchoolCalendarBorder;
    private SwitchCompat mAllowAssignStudents;
    private View mAllowAssignStudentsBorder;
    private SwitchCompat mMessages;
    private RadioGroup mNameFormat;
    private SwitchCompat mGradeLevel;
    private RelativeLayout mCustomizeGradeLevels;
    private View mCustomizeGradeLevelsBorder;

    /**
     * Email accounts are admin-only, while non-email accounts and their default password are shown
     * whenever a term is set.
     */
    private SwitchCompat mEmailAccounts;
    private SwitchCompat mNonEmailAccounts;
    private ComboBox mDefaultPassword;
    private RelativeLayout mNonEmailHelp;

    private RelativeLayout mNotifications;

    // Student properties
    private SwitchCompat mPhoneNumber;
    private SwitchCompat mStudentId;
    private SwitchCompat mDateOfBirth;
    private SwitchCompat mGender;
    private SwitchCompat mThirdGender;
    private ComboBox mThirdGenderValue;
}
