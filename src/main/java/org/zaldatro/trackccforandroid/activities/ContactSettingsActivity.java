/*
 * Shows and edits the current contact's notification preferences, one switch per event type, and
 * writes every toggle straight into the contact's in-memory settings object while marking the
 * screen dirty. On resume the screen asks the web service for the server's copy, and
 * SettingsReceiver redraws the switches when the GetContactNotify broadcast arrives. Which
 * switches appear depends on what the selected student's current-term teachers track and on
 * whether system notifications are enabled. Leaving with unsent edits posts them through a
 * PostRequest fragment. Success saves them locally and closes the screen; failure shows a dialog,
 * then reloads the stored settings and closes.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.AttendanceLegend;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class ContactSettingsActivity extends BaseActivity implements WebRequest.WebRequestListener {

    private StudentContact mContact;
    /**
     * Set by every switch listener, so it also turns true when updateControls sets the switches
     * programmatically; updateControls saves and restores it around those calls. It decides
     * whether the back button posts and whether onResume fetches from the server.
     */
    private boolean mDirty = false;
    /**
     * Tagged "PostRequest" in the fragment manager so that a request still running survives
     * activity recreation and is found again at the end of onCreate.
     */
    private PostRequest mPostRequest;
    /**
     * Exists only between onStart and onStop, so server replies that arrive while the screen is
     * stopped are not seen.
     */
    private SettingsReceiver mSettingsReceiver;

    private RelativeLayout mSystemNotifications;
    private SwitchCompat mNotifyAbsentUnexcused;
    private SwitchCompat mNotifyAbsentExcused;
    private SwitchCompat mNotifyTardy;
    private SwitchCompat mNotifyLeftEarly;
    private SwitchCompat mNotifyPresent;
    private SwitchCompat mNotifyAika;
    private SwitchCompat mNotifyBehavior;
    private SwitchCompat mNotifyGrading;
    private TextView mAttendanceTitle;
    private SwitchCompat mNotifyStudentNotes;
    private SwitchCompat mNotifyClassNotes;
    private SwitchCompat mNotifyCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When shouldCreate refuses, nothing below runs and no layout is set.
        if (!this.shouldCreate()) {
            return;
        }

        // Both a current user and its contact are required, because every switch listener and
        // updateControls work on the contact's settings object.
        User user = mApp.getCurrentUser();
        if (user == null) {
            Utils.wtf();
            return;
        }
        mContact = user.getContact();
        if (mContact == null) {
            Utils.wtf();
            return;
        }

        this.setContentView(R.layout.activity_contact_settings);

        // Edits by a sample user are never sent. With a post under way the activity stays open
        // until webRequestCompleted or webRequestFailed closes it.
        this.setLeftButtonOnClickListener(v -> {
            if (mDirty && !user.isSample()) {
                mPostRequest = new PostRequest();
                this.addFragment(mPostRequest, "PostRequest");
                mPostRequest.postContactNotify(mContact.getSettings());
            } else {
                this.stopActivity();
            }
            return false;
        });

        mNavBar.hideRightButton(true);

        mNavBar.setTitle(getString(R.string.title_activity_settings));

        mSystemNotifications = this.findViewById(R.id.system_notifications);
        mSystemNotifications.setOnClickListener(v -> _startSystemNotificationSettings());

        mAttendanceTitle = this.findViewById(R.id.attendance_title);
        // The layout's default labels are indexed by attendance type number, and each stored
        // legend overrides the label at its own type number. For example, a legend whose type int
        // is 3 replaces values[3], which becomes the text of the unexcused-absent switch. Each
        // legend's type int must be a valid index into this array.
        String[] values = this.getResources().getStringArray(R.array.attendance_values);
        List<AttendanceLegend> alegends = this.getDb().loadAttendanceLegends(null, false, false);
        for (AttendanceLegend legend : alegends) {
            values[legend.getTypeInt()] = legend.getLabel();
        }

        // The five attendance switches take labels 1 to 5. Label 0 is not shown on any switch.
        mNotifyPresent = this.findViewById(R.id.notify_present);
        mNotifyPresent.setText(values[1]);
        // The listener changes the live settings object rather than a copy, so unsent edits exist
        // only in memory until save() or until onConfirmClicked reloads them from the database.
        mNotifyPresent.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyPresent(isChecked);
            mDirty = true;
        });

        mNotifyAbsentExcused = this.findViewById(R.id.notify_absent_excused);
        mNotifyAbsentExcused.setText(values[2]);
        mNotifyAbsentExcused.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyAbsentExcused(isChecked);
            mDirty = true;
        });

        mNotifyAbsentUnexcused = this.findViewById(R.id.notify_absent_unexcused);
        mNotifyAbsentUnexcused.setText(values[3]);
        mNotifyAbsentUnexcused.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyAbsentUnexcused(isChecked);
            mDirty = true;
        });

        mNotifyTardy = this.findViewById(R.id.notify_tardy);
        mNotifyTardy.setText(values[4]);
        mNotifyTardy.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyTardy(isChecked);
            mDirty = true;
        });

        mNotifyLeftEarly = this.findViewById(R.id.notify_left_early);
        mNotifyLeftEarly.setText(values[5]);
        mNotifyLeftEarly.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyLeftEarly(isChecked);
            mDirty = true;
        });

        // These switches keep the text from the layout, since they have no legend-driven label.
        mNotifyAika = this.findViewById(R.id.notify_aika);
        mNotifyAika.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyAika(isChecked);
            mDirty = true;
        });

        mNotifyBehavior = this.findViewById(R.id.notify_behavior);
        mNotifyBehavior.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyBehavior(isChecked);
            mDirty = true;
        });

        mNotifyGrading = this.findViewById(R.id.notify_grading);
        mNotifyGrading.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyGrading(isChecked);
            mDirty = true;
        });

        mNotifyStudentNotes = this.findViewById(R.id.notify_student_notes);
        mNotifyStudentNotes.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyStudentNotes(isChecked);
            mDirty = true;
        });

        mNotifyClassNotes = this.findViewById(R.id.notify_class_notes);
        mNotifyClassNotes.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyClassNotes(isChecked);
            mDirty = true;
        });

        mNotifyCalendar = this.findViewById(R.id.notify_calendar);
        mNotifyCalendar.setOnCheckedChangeListener((view, isChecked) -> {
            mContact.getSettings().setNotifyCalendar(isChecked);
            mDirty = true;
        });

        // The sample note is chosen by role: a student account gets the student wording and any
        // other role gets the parent wording.
        if (user.isSample()) {
            TextView sample = this.findViewById(R.id.sample_help);
            sample.setVisibility(View.VISIBLE);
            if (mApp.isStudent()) {
                sample.setText(R.string.note_notifications_do_not_work_for_the_sample_student_account);
            } else {
                sample.setText(R.string.note_notifications_do_not_work_for_the_sample_parent_account);
            }
        }

        // Draws from whatever settings are in memory now; onResume then requests fresh values,
        // unless edits are pending.
        this.updateControls();

        this.addToolbarHelp();

        this.setStatusText(Utils.versionText(true));

        mPostRequest = (PostRequest) this.getFragmentManager().findFragmentByTag("PostRequest");
    }

    @Override
    public void onStart() {
        super.onStart();

        mSettingsReceiver = new SettingsReceiver();
        IntentFilter filter = new IntentFilter(WebService.class.getName());
        this.registerReceiver(mSettingsReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mSettingsReceiver != null) {
            this.unregisterReceiver(mSettingsReceiver);
            mSettingsReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the server for current settings on resume unless an edit is pending; the reply
        // arrives as a GetContactNotify broadcast handled by SettingsReceiver.
        if (mDirty) {
            // A pending edit must not be overwritten by a server fetch, so only the controls are
            // redrawn from memory.
            this.updateControls();
        } else {
            this.getWeb().getContactNotify();
        }
    }

    /**
     * Combines the feature flags of every current-term class's teacher with OR, so a group is
     * shown when at least one teacher tracks it. For example, with two classes where only one
     * teacher tracks grading, the grading switch is shown. Classes without a teacher or without
     * teacher settings contribute nothing.
     */
    private void updateControls() {
        boolean track_attendance = false;
        boolean track_aika = false;
        boolean track_behavior = false;
        boolean track_grading = false;
        boolean track_student_notes = false;
        boolean track_class_notes = false;
        boolean track_calendar = false;

        // With no selected student, every flag stays false, and only the calendar can be turned on
        // by the database check below.
        Student student = mContact.getSelectedStudent();
        if (student != null) {
            List<SchoolClass> classes = mContact.getClassesForCurrentTerm(student, true);
            for (SchoolClass clazz : classes) {
                Teacher teacher = clazz.getTeacher();
                if (teacher != null) {
                    TeacherSettings settings = teacher.getSettings();
                    if (settings != null) {
                        track_attendance |= settings.isTrackAttendance();
                        track_aika |= settings.isTrackAika();
                        track_behavior |= settings.isTrackBehavior();
                        track_grading |= settings.isTrackGrading();
                        track_student_notes |= settings.isStudentNotes();
                        track_class_notes |= settings.isClassNotes();
                        track_calendar |= settings.isCalendar();
                    }
                }
            }
        }

        // The calendar switch also appears when the database reports events not tied to a class,
        // even if no teacher enables the calendar.
        track_calendar |= this.getDb().hasNoClassEvents();

        NotificationManagerCompat systemNotificationManager = NotificationManagerCompat.from(App.getContext());
        boolean notificationsEnabled = systemNotificationManager.areNotificationsEnabled();
        // When system notifications are off, only the banner linking to the system settings is
        // shown and every switch below is hidden.
        mSystemNotifications.setVisibility(notificationsEnabled ? View.GONE : View.VISIBLE);

        mAttendanceTitle.setVisibility(track_attendance && notificationsEnabled ? View.VISIBLE : View.GONE);
        mNotifyPresent.setVisibility(track_attendance && notificationsEnabled ? View.VISIBLE : View.GONE);
        mNotifyAbsentExcused.setVisibility(track_attendance && notificationsEnabled ? View.VISIBLE : View.GONE);
        mNotifyAbsentUnexcused.setVisibility(track_attendance && notificationsEnabled ? View.VISIBLE : View.GONE);
        mNotifyTardy.setVisibility(track_attendance && notificationsEnabled ? View.VISIBLE : View.GONE);
        mNotifyLeftEarly.setVisibility(track_attendance && notificationsEnabled ? View.VISIBLE : View.GONE);

        // Hidden whatever the teachers' flags say; its checked state is still synced below.
        mNotifyAika.setVisibility(View.GONE);

        mNotifyBehavior.setVisibility(track_behavior && notificationsEnabled ? View.VISIBLE : View.GONE);

        mNotifyGrading.setVisibility(track_grading && notificationsEnabled ? View.VISIBLE : View.GONE);

        mNotifyStudentNotes.setVisibility(track_student_notes && notificationsEnabled ? View.VISIBLE : View.GONE);

        mNotifyClassNotes.setVisibility(track_class_notes && notificationsEnabled ? View.VISIBLE : View.GONE);

        mNotifyCalendar.setVisibility(track_calendar && notificationsEnabled ? View.VISIBLE : View.GONE);

        // setChecked fires a switch's listener when its state changes, and that listener sets
        // mDirty to true. The flag is restored afterwards so that syncing the controls with the
        // stored values does not count as a user edit.
        if (notificationsEnabled) {
            boolean dirty = mDirty;
            mNotifyPresent.setChecked(mContact.getSettings().isNotifyPresent());
            mNotifyAbsentExcused.setChecked(mContact.getSettings().isNotifyAbsentExcused());
            mNotifyAbsentUnexcused.setChecked(mContact.getSettings().isNotifyAbsentUnexcused());
            mNotifyTardy.setChecked(mContact.getSettings().isNotifyTardy());
            mNotifyLeftEarly.setChecked(mContact.getSettings().isNotifyLeftEarly());
            mNotifyAika.setChecked(mContact.getSettings().isNotifyAika());
            mNotifyBehavior.setChecked(mContact.getSettings().isNotifyBehavior());
            mNotifyGrading.setChecked(mContact.getSettings().isNotifyGrading());
            mNotifyStudentNotes.setChecked(mContact.getSettings().isNotifyStudentNotes());
            mNotifyClassNotes.setChecked(mContact.getSettings().isNotifyClassNotes());
            mNotifyCalendar.setChecked(mContact.getSettings().isNotifyCalendar());
            mDirty = dirty;
        }
    }

    /**
     * On API levels above N_MR1 the platform's app notification settings action and package extra
     * are used. Older levels get a literal action with package and uid extras.
     */
    private void _startSystemNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", this.getPackageName());
            intent.putExtra("app_uid", this.getApplicationInfo().uid);
        }
        this.startActivity(intent);
    }

    /////////////////
    // BaseActivity
    /////////////////

    @Override
    protected void onPhotoDownload(Intent intent) {
    }

    /////////////////////////////
    // WebRequest.WebRequestListener
    /////////////////////////////

    @Override
    public void webRequestCompleted(WebRequest request, Object response) {
        // The server accepted the settings, so they are persisted locally before the fragment is
        // dropped and the screen closes.
        mContact.getSettings().save();

        this.removeFragment(mPostRequest);
        mPostRequest = null;
        this.stopActivity();
    }

    @Override
    public void webRequestFailed(WebRequest request, String error) {
        // The dialog id is 1; onConfirmClicked handles it by discarding the edits.
        showConfirmDialog("Failed to update settings!", 1, false, false);
    }

    @Override
    protected void onConfirmClicked(long id) {
        // Reloads the stored settings into the same settings object the switches edited, which
        // throws away the unsent changes before the screen closes.
        this.removeFragment(mPostRequest);
        mPostRequest = null;
        this.getDb().loadSettings(mContact.getLocalId(), mApp.getCurrentRole(), mContact.getSettings());
        this.stopActivity();
    }

    //////////
    // Inner Classes
    //////////

    public class SettingsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an event type are ignored.
            String typeString = intent.getStringExtra("eventtype");
            if (typeString == null) {
                return;
            }

            if (typeString.equals(WebService.RequestType.GetContactNotify.toString())) {
                ContactSettingsActivity.this.updateControls();
                // Cleared after updateControls, because updateControls restores the previous flag.
                // The switches now match the server's values.
                ContactSettingsActivity.this.mDirty = false;
            }
        }
    }
}
