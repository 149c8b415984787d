/*
 * Shows, creates and edits one calendar event in a single screen that starts read-only for
 * existing events and switches to edit mode through the nav bar's right button. _updateView
 * refreshes the shared models and then fills, shows or hides every row from mEvent. Field edits,
 * pickers and switches write straight into mEvent and mark it dirty. _saveAndExit checks the
 * input, asks how to apply changes to a repeating series, may split the series with _splitEvent,
 * and ends in _saveAndExitNow, which saves and posts user data. Students can also register for an
 * event, which is confirmed once WebService broadcasts that student data was posted.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.EventSharer;
import org.zaldatro.trackccforandroid.NameObject;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.GetClassTeachersRequest;
import org.zaldatro.trackccforandroid.widgets.DatePicker;
import org.zaldatro.trackccforandroid.widgets.TimePickerFragment;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class EventActivity extends EventBaseActivity implements WebRequest.WebRequestListener, TimePickerFragment.Listener {

    /**
     * Indexes of the options in the repeating-event delete and save dialogs; they must match the
     * order of the option arrays built there.
     */
    private static final int THIS_EVENT = 0;
    private static final int ALL_EVENTS = 1;
    private static final int FUTURE_EVENTS = 2;

    /**
     * Event times are stored as milliseconds from midnight, so these bound and default them:
     * ONE_DAY is 86,400,000 and NOON is 43,200,000.
     */
    private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);
    private static final long NOON = TimeUnit.HOURS.toMillis(12);
    private static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);

    private LinearLayout mDateRow;
    private TextView mDateView;
    private LinearLayout mStartRow;
    private TextView mStartView;
    private LinearLayout mEndRow;
    private TextView mEndView;
    private LinearLayout mTimeRow;
    private LinearLayout mRepeatRow;
    private LinearLayout mClassRow;
    private LinearLayout mAdminScopeRow;
    private LinearLayout mTeacherRow;
    private LinearLayout mUrlRow;
    private EditText mUrlEdit;
    private TextView mUrlSeparator;
    private TextView mUrlHelp;
    private LinearLayout mLocationRow;
    private EditText mLocationEdit;
    private TextView mLocationSeparator;
    private SwitchCompat mNotifyView;
    private TextView mNotifyHelp;
    private TextView mNotifySeparator;
    private EditText mTitleView;
    private SwitchCompat mAllDayView;
    private TextView mAllDaySeparator;
    private boolean mAddEvent;
    private boolean mReadOnly;
    private KeyListener mTitleKeyListener;
    private KeyListener mNotesKeyListener;
    private TextView mNotesTitle;
    private EditText mNotesView;
    private TextView mAdminHelp;

    private boolean mIsDateDirty;
    /**
     * Captured in onCreate before any date change, so deleting or splitting "this event" always
     * excludes the day the user opened, not a newly picked date.
     */
    private int mOpenedDateInt; // the day of the series the screen was opened on
    /**
     * Builds the read-only time text by adding the start and end offsets to midnight of the
     * event's date. All-day events give the all_day string, and equal start and end give a single
     * time. For example, 9:00 and 10:30 become two short time strings joined by " - ".
     */
    private String _getTimeString() {
        GregorianCalendar day = Utils.dateFromDateInt(mEvent.getDateInt());
        long offset = day.getTimeInMillis();
        if (mEvent.isAllDay()) {
            return getString(R.string.all_day);
        } else if (mEvent.getStartTime() == mEvent.getEndTime()) {
            return Dates.toShortTimeString(offset + mEvent.getStartTime());
        }
        long start = offset + mEvent.getStartTime();
        long end = offset + mEvent.getEndTime();
        return Dates.toShortTimeString(start) + " - " + Dates.toShortTimeString(end);
    }

    /**
     * Formats only the start or only the end time, as offset from midnight of the event's date,
     * for the edit rows.
     */
    private String _getTimeString(boolean start) {
        GregorianCalendar day = Utils.dateFromDateInt(mEvent.getDateInt());
        long offset = day.getTimeInMillis();
        long millis = offset + (start?mEvent.getStartTime():mEvent.getEndTime());
        return Dates.toShortTimeString(millis);
    }

    private void _reloadData() {
        getEvents();
    }

    /**
     * With checkOverbook true a fresh Event is made for the current date and owner. With false the
     * existing mEvent is kept, which is how _splitEvent re-adds its copy. mEventIndex is read
     * before the add, so it equals the index of the appended event; with 3 events it becomes 3.
     */
    private void _addEvent(boolean checkOverbook) {
        switch(mScope) {
            default:
                break;
            case All:
                if (checkOverbook) {
                    // Admins create events with no teacher; others get mTeacher as the owner.
                    mEvent = new Event(mApp.isAdmin()?null:mTeacher, mApp.getDate());
                }
                mEventIndex = mTeacher.getEvents().size();
                mTeacher.getEvents().add(mEvent);
                break;
            case Student:
                if (checkOverbook) {
                    mEvent = new Event(mApp.getDate());
                    mEvent.setStudentPrivateEvent(true);
                }
                mEventIndex = mStudent.getEvents().size();
                mStudent.getEvents().add(mEvent);
                break;
            case SchoolClass:
                if (checkOverbook) {
                    mEvent = new Event(mTeacher, mApp.getDate());
                }
                // Class events are tied to mClass in the SchoolClass scope whether new or
                // re-added.
                mEvent.setSchoolClass(mClass);
                mEventIndex = mClass.getEvents().size();
                mClass.getEvents().add(mEvent);
                break;
        }
        // Marked dirty so the back button asks before discarding, and so the save path treats it
        // as changed.
        mEvent.setDirty(true);
        _reloadData();
    }

    /**
     * Remembers which action the pending registration was, for the message shown when the post
     * completes.
     */
    private boolean mRemoveRegistration;
    /**
     * Time the last registration was posted; 0 means none is pending, which
     * PostStudentDataReceiver checks.
     */
    private long mRegistrationTime;
    /**
     * Marks a registration deleted, or fills a new one for the selected student, this event and
     * the current date. It then saves it, posts student data and rebuilds the toolbar so the
     * register or remove button flips.
     */
    private void _addRegistration(Student student, EventRegistration.Repeat repeat, boolean removeRegistration) {
        // A registration must already exist only when removing one; registering twice or removing
        // a missing one fails this check.
        Utils.assertTrue(getDb().hasEventRegistration(student, mEvent.getUuid(), mApp.getDateInt()) == removeRegistration);
        EventRegistration reg = removeRegistration?getDb().loadEventRegistration(student, mEvent.getUuid(), mApp.getDateInt()):new EventRegistration();
        // Only a failed load when removing can give null here.
        if (reg != null) {
            if (removeRegistration) {
                reg.setDeleted(true);
            } else {
                reg.setEventUuid(mEvent.getUuid());
                reg.setStudentWebId(student.getWebId());
                reg.setDateInt(mApp.getDateInt());
            }
            mRemoveRegistration = removeRegistration;
            mRegistrationTime = System.currentTimeMillis();
            reg.setRepeat(repeat);
            reg.setDirty(true);
            reg.save();
            getWeb().postStudentData();
            _updateToolbarButtons();
        } else {
            Utils.wtf();
        }
    }

    /**
     * Drops unsaved edits by reloading the events of whichever owner the scope uses, then
     * rebuilding the list. It is also used before deletes and splits so those start from the
     * stored version of the event.
     */
    private void _discardChanges() {
        String uuid = mEvent.getUuid();
        switch(mScope) {
            default:
                break;
            case All:
                mTeacher.loadEvents(mApp.isStudentPrivateCalendar(), mApp.isAllSchoolCalendar());
                break;
            case Student:
                mStudent.loadEvents();
                break;
            case SchoolClass:
                mClass.loadEvents();
                break;
        }
        // The loop relies on mAllEvents having been rebuilt from the reloaded events; if the uuid
        // is not found, mEvent and mEventIndex keep their old values.
        _reloadData();
        // The owner's events come back sorted, not in the order of the list the index was taken
        // from, so the shown event is found again by its uuid.
        for (int i = 0; i < mAllEvents.size(); i++) {
            if (TextUtils.equals(mAllEvents.get(i).getUuid(), uuid)) {
                mEventIndex = i;
                mEvent = mAllEvents.get(i);
            }
        }
    }

    private void _updatePhoto() {
        if (mEvent != null) {
            // Photo editing is offered only in edit mode.
            mEvent.setPhotoInView(this, null, getString(R.string.event_photo_title), true, !mReadOnly, false, 500L);
        } else {
            Utils.wtf();
        }
    }

    /**
     * Each row layout holds a title, a value and an arrow; the value views of the date, start and
     * end rows are kept separately because their clicks and pickers use them.
     */
    private void _findViews() {
        mDateRow = findViewById(R.id.date);
        mDateView = mDateRow.findViewById(R.id.value);
        mAdminScopeRow = findViewById(R.id.admin_scope);
        mClassRow = findViewById(R.id.school_class);
        mTeacherRow = findViewById(R.id.teacher);
        mTitleView = findViewById(R.id.title);
        mLocationEdit = findViewById(R.id.location_edit);
        mLocationSeparator = findViewById(R.id.location_separator);
        mUrlEdit = findViewById(R.id.url_edit);
        mUrlSeparator = findViewById(R.id.url_separator);
        mAllDayView = findViewById(R.id.all_day);
        mAllDaySeparator = findViewById(R.id.all_day_separator);
        mStartRow = findViewById(R.id.start_time);
        mStartView = mStartRow.findViewById(R.id.value);
        mEndRow = findViewById(R.id.end_time);
        mEndView = mEndRow.findViewById(R.id.value);
        mTimeRow = findViewById(R.id.time);
        mRepeatRow = findViewById(R.id.repeat);
        mNotifyView = findViewById(R.id.notify);
        mNotifyHelp = findViewById(R.id.notify_help);
        mNotifySeparator = findViewById(R.id.notify_separator);
        mLocationRow = findViewById(R.id.location);
        mUrlRow = findViewById(R.id.url);
        mUrlHelp = findViewById(R.id.url_help);
        mNotesTitle = findViewById(R.id.notes_title);
        mNotesView = findViewById(R.id.notes);
        mAdminHelp = findViewById(R.id.admin_help);
    }

    /**
     * Sets the fixed label of a row layout through its inner R.id.title view.
     */
    private void _setTitle(LinearLayout viewGroup, int id) {
        TextView view = viewGroup.findViewById(R.id.title);
        view.setText(id);
    }

    private void _setTitles() {
        _setTitle(mAdminScopeRow, R.string.scope);
        _setTitle(mClassRow, R.string.schoolclass);
        _setTitle(mTeacherRow, R.string.Teacher);
        _setTitle(mDateRow, R.string.date);
        _setTitle(mStartRow, R.string.starts);
        _setTitle(mEndRow, R.string.ends);
        _setTitle(mTimeRow, R.string.time);
        _setTitle(mRepeatRow, R.string.repeats);
        _setTitle(mLocationRow, R.string.location);
        _setTitle(mUrlRow, R.string.more_info);
    }

    /**
     * Sets the value text of a row through its inner R.id.value view.
     */
    private void _setValue(LinearLayout viewGroup, String value) {
        TextView view = viewGroup.findViewById(R.id.value);
        view.setText(value);
    }

    /**
     * Filled once the class teachers request completes; until then class events have no teacher
     * names.
     */
    ArrayList<GetClassTeachersRequest.Response.ClassTeacherData> mClassTeachers;
    /**
     * Gives the teacher line for non-admin users. A teacher event with no class shows one name,
     * and a class event lists the loaded class teachers joined by ", ", for example "Ann Lee, Bo
     * Chan". It returns null while the class teachers are not loaded, or when the event has
     * neither class nor teacher.
     */
    private String _getTeacherNames() {
        if (mEvent.getSchoolClass() == null && mEvent.getTeacher() != null) {
            if (mApp.isOtherTeacher() && !mEvent.isOtherSchoolEvent()) {
                // I am not the teacher on this event
                return mUser.getName();
            } else {
                return mEvent.getTeacher().getName();
            }
        } else if (mEvent.getSchoolClass() != null && mClassTeachers != null) {
            // Built by concatenation with a first flag so no separator comes before the first
            // name.
            String names = "";
            boolean first = true;
            for (GetClassTeachersRequest.Response.ClassTeacherData t : mClassTeachers) {
                if (!first) {
                    names += ", ";
                }
                names += t.getName();
                first = false;
            }
            return names;
        } else {
            return null;
        }
    }

    /**
     * Copies every event field into the views. Because edit mode registers TextWatchers that set
     * the event dirty on each text change, setting the text here would mark an untouched event
     * dirty. The flag is read first and put back at the end.
     */
    private void _setValues() {
        boolean isDirty = mEvent.isDirty();
        boolean hasClass = mEvent.getSchoolClass() != null;
        mTitleView.setText(mEvent.getTitle());
        _setValue(mAdminScopeRow, mAdminScope != null?mAdminScope.menuText():getString(R.string.select_scope));
        // With no class the label reads all_classes for non-admins, except on a new event before a
        // class was picked, where it prompts to select one.
        _setValue(mClassRow, hasClass ? mEvent.getSchoolClass().getName() : getString(!mApp.isAdmin() && (!mAddEvent || mDidSelectClass)?R.string.all_classes:R.string.select_class));
        if (mApp.isAdmin()) {
            _setValue(mTeacherRow, (mEvent.getTeacher() != null) ? mEvent.getTeacher().getName() : getString(R.string.select_teacher));
        } else {
            _setValue(mTeacherRow, _getTeacherNames());
        }
        // Shows the app's current date, which the date picker also changes, rather than the
        // event's start date, so a repeating event shows the occurrence being viewed.
        _setValue(mDateRow, Dates.toWeekdayString(mApp.getDateMillis()));
        mAllDayView.setChecked(mEvent.isAllDay());
        _setValue(mStartRow, _getTimeString(true));
        _setValue(mEndRow, _getTimeString(false));
        _setValue(mTimeRow, _getTimeString());
        _setValue(mRepeatRow, mEvent.getRepeatText());
        mNotifyView.setChecked(mEvent.isNotify());
        _setValue(mLocationRow, mEvent.getLocation());
        Utils.linkify((TextView)mLocationRow.findViewById(R.id.value));
        mLocationEdit.setText(mEvent.getLocation());
        _setValue(mUrlRow, mEvent.getUrl());
        Utils.linkify((TextView)mUrlRow.findViewById(R.id.value));
        mUrlEdit.setText(mEvent.getUrl());
        mNotesView.setText(mEvent.getNotes());
        // Only read-only notes are linkified; in edit mode the EditText stays plain text.
        if (mReadOnly) {
            Utils.linkify(mNotesView);
        }
        if (mTeacher != null) {
            mAdminHelp.setText(String.format(getString(R.string.admin_help), mTeacher.getName()));
        }
        mEvent.setDirty(isDirty);
    }

    /**
     * Read-only mode shows a combined time row and the location, url and notes rows only when they
     * have text. Edit mode shows the start and end rows, edit fields, switches and help texts
     * instead. Start and end rows also hide for all-day events.
     */
    private void _setVisibility() {
        mTitleView.setGravity(mReadOnly?Gravity.CENTER:Gravity.START);
        mAdminScopeRow.setVisibility(!mApp.isAdmin() || mReadOnly?View.GONE:View.VISIBLE);
        // The class row hides for admins not using class scope, for read-only events without a
        // class and for student private events.
        mClassRow.setVisibility((mApp.isAdmin() && mAdminScope != Admin.Scope.Class) || (mReadOnly && mEvent.getSchoolClass() == null) || mEvent.isStudentPrivateEvent()?View.GONE:View.VISIBLE);
        mTeacherRow.setVisibility((mApp.isAdmin() && mAdminScope != Admin.Scope.Teacher) || (mAccount.isTeacher() && !mApp.isAllSchoolCalendar()) || mEvent.isSchoolEvent() || mEvent.isStudentPrivateEvent()?View.GONE:View.VISIBLE);
        mAllDayView.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        mAllDaySeparator.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        mStartRow.setVisibility(mEvent.isAllDay() || mReadOnly?View.GONE:View.VISIBLE);
        mEndRow.setVisibility(mEvent.isAllDay() || mReadOnly?View.GONE:View.VISIBLE);
        mTimeRow.setVisibility(mReadOnly?View.VISIBLE:View.GONE);
        // The repeat row stays visible while editing so repetition can be turned on, but read-only
        // only for repeating events.
        mRepeatRow.setVisibility(!mEvent.isRepeating() && mReadOnly?View.GONE:View.VISIBLE);
        mNotifyView.setVisibility(mReadOnly || mEvent.isStudentPrivateEvent()?View.GONE:View.VISIBLE);
        mNotifyHelp.setVisibility(!mReadOnly && mNotifyView.isChecked() && !mEvent.isStudentPrivateEvent()?View.VISIBLE:View.GONE);
        mNotifySeparator.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        mLocationRow.setVisibility(mReadOnly && !TextUtils.isEmpty(mEvent.getLocation()) ?View.VISIBLE:View.GONE);
        mLocationEdit.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        mLocationSeparator.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        mUrlRow.setVisibility(mReadOnly && !TextUtils.isEmpty(mEvent.getUrl())?View.VISIBLE:View.GONE);
        mUrlEdit.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        mUrlHelp.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        mUrlSeparator.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
        // Private student events hint plain notes; other events hint student notes only while
        // editing.
        mNotesView.setHint(mEvent.isStudentPrivateEvent()?getString(R.string.notes):mReadOnly?null:getString(R.string.student_notes_hint));
        mNotesTitle.setVisibility(mReadOnly && !TextUtils.isEmpty(mEvent.getNotes())?View.VISIBLE:View.GONE);
        mAdminHelp.setVisibility(mEvent.isSchoolEvent() && mReadOnly && mAccount.isTeacher()?View.VISIBLE:View.GONE);
    }

    /**
     * Shows the arrow drawable or clears it with resource 0.
     */
    private void _setArrow(LinearLayout viewGroup, boolean on) {
        ImageView view = viewGroup.findViewById(R.id.arrow);
        view.setImageResource(on?R.drawable.button_30arrow_no_bg:0);
    }

    private Admin.Scope mAdminScope;
    /**
     * True once a class has been chosen in this screen; new class-scope events start true because
     * their class is already mClass.
     */
    private boolean mDidSelectClass;
    /**
     * Arrows mark rows that open a picker; the class row never has one inside the SchoolClass
     * scope, where the class is fixed.
     */
    private void _setArrows() {
        _setArrow(mAdminScopeRow, !mReadOnly);
        _setArrow(mClassRow, mScope != Events.Scope.SchoolClass);
        _setArrow(mTeacherRow, !mReadOnly);
        _setArrow(mDateRow, !mReadOnly);
        _setArrow(mStartRow, !mReadOnly);
        _setArrow(mEndRow, !mReadOnly);
        _setArrow(mTimeRow, !mReadOnly);
        _setArrow(mRepeatRow, !mReadOnly);
        _setArrow(mLocationRow, false);
        _setArrow(mUrlRow, !mReadOnly);
        _setArrow(mTeacherRow, !mReadOnly);
    }

    /**
     * Reloads the shared data, then redraws in a set order: photo, toolbar, values, visibility and
     * arrows. Visibility comes after values because the notify help reads the switch state set in
     * _setValues.
     */
    private void _updateView(boolean isDirty) {
        _reloadData();
        if (mEvent != null) {
            // isDirty is true only on start and when entering edit mode, so the admin scope is
            // derived from the stored event once. It is not reset by later edits: a class gives
            // Class, a teacher gives Teacher, neither gives School.
            if (mApp.isAdmin() && !mAddEvent && isDirty) {
                if (mEvent.getSchoolClass() != null) {
                    mAdminScope = Admin.Scope.Class;
                } else if (mEvent.getTeacher() != null) {
                    mAdminScope = Admin.Scope.Teacher;
                } else {
                    mAdminScope = Admin.Scope.School;
                }
            }
            _updatePhoto();
            _updateToolbarButtons();
            _setValues();
            _setVisibility();
            _setArrows();
        } else {
            Utils.wtf();
        }
    }

    /**
     * Sets the nav bar buttons and title for the current mode and installs the click handlers. It
     * is called again when switching to edit mode.
     */
    private void _updateNavBar() {
        if (mReadOnly) {
            // Edit is hidden for read-only accounts, teachers viewing as students, other schools'
            // events, school events for non-admins, and any event a student did not create
            // privately.
            if (mAccount.isReadOnly() || mApp.isTeacherAsStudent() ||
                    mEvent.isOtherSchoolEvent() || (!mApp.isAdmin() && mEvent.isSchoolEvent()) ||
                    (mApp.isStudent() && !mEvent.isStudentPrivateEvent())) {
                mNavBar.hideRightButton(true);
            } else {
                mNavBar.createRightButton(getString(R.string.Edit));
            }
            mNavBar.setTitle(getString(R.string.event_details));
        } else {
            mNavBar.createLeftCancelButton();
            mNavBar.createRightButton(getString(mAddEvent?R.string.Add:R.string.Save));
            mNavBar.setTitle(getString(mAddEvent?R.string.new_event:R.string.edit_event));
        }

        setLeftButtonOnClickListener(v -> {
            // Asks before leaving only when editing with unsaved changes. Discarding reloads from
            // storage so the shared lists drop the edits before the activity stops.
            if (!mReadOnly && mEvent.isAnyDirty()) {
                showColoredOptionDialog(getString(mAddEvent?R.string.discard_new_event:R.string.discard_changed_event),
                        new String[]{getString(R.string.discard_changes), getString(R.string.keep_editing)},
                        new int[]{R.color.red, R.color.colorPrimary},
                        item -> {
                            if (item == 0) {
                                _discardChanges();
                                stopActivity();
                            }
                        });
            } else {
                stopActivity();
            }
            return false;
        });

        setRightButtonOnClickListener(v -> {
            // The Edit button can only appear while nothing is dirty. Switching to edit redraws
            // with isDirty true so the admin scope is re-derived, and it attaches the edit
            // listeners.
            if (mReadOnly) {
                Utils.assertTrue(!mEvent.isAnyDirty());
                if (!mAccount.isReadOnly()) {
                    mReadOnly = false;
                    _updateNavBar();
                    _updateView(true);
                    _setListeners();
                }
            } else {
                _saveAndExit();
            }
            return false;
        });
    }

    /**
     * In read-only mode the EditTexts' key listeners are stored and cleared so typing is blocked,
     * and a class tap opens the class screen. In edit mode the stored listeners are put back and
     * every picker, watcher and switch is attached. The watchers are added on every call made in
     * edit mode.
     */
    private void _setListeners() {
        if (mReadOnly) {
            mTitleKeyListener = mTitleView.getKeyListener();
            mNotesKeyListener = mNotesView.getKeyListener();
            mTitleView.setKeyListener(null);
            mNotesView.setKeyListener(null);
            mClassRow.setOnClickListener(v -> {
                if (mEvent != null && mEvent.getSchoolClass() != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("ClassId", mEvent.getSchoolClass().getLocalId());
                    if (mEvent.getSchoolClass().getTeacher() != null) {
                        params.put("TeacherId", mEvent.getSchoolClass().getTeacher().getLocalId());
                    }
                    params.put("ReadOnly", true);
                    // The class screen reads the class from the current user, so it is set before
                    // starting it.
                    mApp.getCurrentUser().setSchoolClass(mClass);
                    startActivity(mApp.isAdmin()? SchoolClassActivity.class:EditClassActivity.class, params, true);
                } else {
                    Utils.wtf();
                }
            });
        } else {
            // EditText
            if (mTitleKeyListener != null) {
                mTitleView.setKeyListener(mTitleKeyListener);
            }
            if (mNotesKeyListener != null) {
                mNotesView.setKeyListener(mNotesKeyListener);
            }
            mDateView.setOnClickListener(v -> _showDatePicker((TextView)v));
            mAdminScopeRow.setOnClickListener(v -> _showScopePicker());
            mClassRow.setOnClickListener(v -> _showClassPicker());
            if (mApp.isAdmin()) {
                mTeacherRow.setOnClickListener(v -> _showTeacherPicker());
            }
            // Text Watchers
            mTitleView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    mEvent.setTitle(s.toString());
                    mEvent.setDirty(true);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            mLocationEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    mEvent.setLocation(s.toString());
                    mEvent.setDirty(true);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            mUrlEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    mEvent.setUrl(s.toString());
                    mEvent.setDirty(true);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            mNotesView.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    mEvent.setNotes(s.toString());
                    mEvent.setDirty(true);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });
            // More listeners
            mStartRow.setOnClickListener(v -> _showTimePicker(mStartView));
            mEndRow.setOnClickListener(v -> _showTimePicker(mEndView));
            // The repeat screen finds the event by scope and index, so it edits the same shared
            // Event object shown here.
            mRepeatRow.setOnClickListener(v -> {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Scope", mScope.toInteger());
                params.put("EventIndex", mEventIndex);
                startActivity(RepeatActivity.class, 0L, params, true);
            });
            // Toggling all-day resets the times to the event's defaults and redraws so the start
            // and end rows hide or show.
            mAllDayView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mEvent.setAllDay(isChecked);
                mEvent.setDefaultTimes();
                mEvent.setDirty(true);
                _updateView(false);
            });
            // Redraws so the notify help follows the switch.
            mNotifyView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mEvent.setNotify(isChecked);
                mEvent.setDirty(true);
                _updateView(false);
            });
            mStatusBar.setText(getString(mAddEvent?R.string.add_calendar_event:R.string.edit_calendar_event));
        }
        mStatusBar.setVisibility(mReadOnly?View.GONE:View.VISIBLE);
    }

    /**
     * The order matters: a new event must exist before the views are filled. mAddEvent comes from
     * the base class's index of -1 and decides the starting mode. Existing events always open
     * read-only, and new ones do so only for read-only accounts or teachers viewing as students.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }
        setContentView(R.layout.activity_event);
        mAddEvent = mEventIndex == -1;
        mOpenedDateInt = mApp.getDateInt();
        if (mAddEvent) {
            _addEvent(true);
            mDidSelectClass = mScope == Events.Scope.SchoolClass;
        }
        mReadOnly = mAccount.isReadOnly() || mApp.isTeacherAsStudent() || !mAddEvent;
        if (mReadOnly) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        _findViews();
        _setTitles();
        _setListeners();
        if (mClass != null) {
            // The request is kept as a tagged fragment, so after a recreation the running one is
            // found again instead of being sent twice.
            mGetClassTeachersRequest = (GetClassTeachersRequest) getFragmentManager().findFragmentByTag("GetClassTeachersRequest");
            if (mGetClassTeachersRequest == null) {
                addFragment(mGetClassTeachersRequest = new GetClassTeachersRequest(), "GetClassTeachersRequest");
                mGetClassTeachersRequest.run(String.format(Locale.US, "classid=%d", mClass.getWebId()));
            }
        }
        // Only students can register, so only they listen for the post that confirms a
        // registration.
        if (mApp.isStudent()) {
            mPostStudentDataReceiver = new PostStudentDataReceiver();
            IntentFilter f = new IntentFilter(WebService.class.getName());
            registerReceiver(mPostStudentDataReceiver, f);
        }
    }

    /**
     * Redraws on each start, which covers returning from the repeat or class screens.
     */
    @Override
    public void onStart() {
        super.onStart();
        _updateView(true);
        if (mEvent != null) {
            _updateNavBar();
            // mWasRepeating records whether the stored event repeats. It is taken only while
            // nothing is dirty, so a repeat change made in RepeatActivity does not alter it.
            // Delete and save choices use it to decide whether to offer per-day options.
            if (!mEvent.isAnyDirty()) {
                mWasRepeating = mEvent.isRepeating();
            }
            View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        } else {
            Utils.wtf();
        }
    }

    private PostStudentDataReceiver mPostStudentDataReceiver;
    /**
     * Unregisters the student receiver registered in onCreate; the null check covers non-student
     * users.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mPostStudentDataReceiver != null){
            unregisterReceiver(mPostStudentDataReceiver);
            mPostStudentDataReceiver = null;
        }
    }

    /**
     * Reacts to WebService broadcasts of a completed student data post while a registration is
     * pending. It moves the user's last download time back to at most the registration time and
     * checks for updates. It then tells the user and leaves with the student private calendar
     * turned on.
     */
    public class PostStudentDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getStringExtra("eventtype");
            if (eventType != null && eventType.equals(WebService.RequestType.PostStudentData.toString())) {
                // Resetting to 0 makes later broadcasts for the same post show no second dialog.
                if (mRegistrationTime != 0) {
                    mUser.setLastDownloadTime(Math.min(mRegistrationTime, mUser.getLastDownloadTime()), true);
                    mRegistrationTime = 0;
                    checkUserDataUpdates();
                    showOkDialog(mRemoveRegistration?"This event has been removed from My Calendar":"This event has been added to My Calendar", () -> {
                        mApp.setStudentPrivateCalendar(true);
                        stopActivity();
                    });
                }
            }
        }
    }


    @Override
    public void onDataDownload(Intent intent) {
    }

    /**
     * Registration follows the event's own teacher or, failing that, the class teacher's setting;
     * events with neither refuse it.
     */
    private boolean _allowRegistration() {
        Teacher teacher = null;
        if (mEvent.getTeacher() != null) {
            teacher = mEvent.getTeacher();
        } else if (mEvent.getSchoolClass() != null) {
            teacher = mEvent.getSchoolClass().getTeacher();
        }
        return teacher != null && teacher.getSettings().isEventRegistrations();
    }

    /**
     * Rebuilds the toolbar for the user type. Teachers may delete their own existing non-school
     * events and see registrations. Admins may delete and contact the event's teachers. Students
     * may delete private events or register, and parents may contact teachers. Every existing
     * event can be shared.
     */
    private void _updateToolbarButtons() {
        mToolBar.deleteAllButtons();
        if (mApp.isTeacher()) {
            if (!mAddEvent && !mEvent.isSchoolEvent() && !mApp.isTeacherAsStudent() && !mEvent.isOtherSchoolEvent()) {
                mToolBar.addButton(ToolbarButton.Name.DeleteEvent, v -> _didTapDeleEvent());
            }
            if (mTeacher.getSettings().isEventRegistrations() && !mApp.isTeacherAsStudent()) {
                mToolBar.addButton(ToolbarButton.Name.RegisteredStudents, v -> {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("EventUUID", mEvent.getUuid());
                    startActivity(RegisteredStudentsActivity.class, params, true);
                });
            }
            // The help button fills a teacher toolbar that would otherwise be empty.
            if (mToolBar.isEmpty()) {
                addToolbarHelp();
            }
        } else if (mApp.isAdmin()) {
            if (!mAddEvent) {
                mToolBar.addButton(ToolbarButton.Name.DeleteEvent, v -> _didTapDeleEvent());
            }
            // School-wide events have no teacher to contact, so admins get the help button
            // instead.
            if (mEvent.getSchoolClass() == null && mEvent.getTeacher() == null) {
                addToolbarHelp();
            } else {
                mToolBar.addButton(ToolbarButton.Name.ContactTeacher, v -> {
                    ArrayList<Teacher> teachers = new ArrayList<>();
                    // Class events use the loaded class teachers turned into Teacher objects; this
                    // branch is skipped until the request completes.
                    if (mEvent.getSchoolClass() != null && mClassTeachers != null && !mClassTeachers.isEmpty()) {
                        for (GetClassTeachersRequest.Response.ClassTeacherData td : mClassTeachers) {
                            Teacher teacher = new Teacher();
                            teacher.setWebId(td.TeacherId);
                            teacher.setFirstName(td.FirstName);
                            teacher.setLastName(td.LastName);
                            teachers.add(teacher);
                        }
                    } else if (mEvent.getSchoolClass() == null && mEvent.getTeacher() != null) {
                        teachers.add(mEvent.getTeacher());
                    } else {
                        Utils.wtf();
                    }
                    contactTeacher(teachers);
                });
            }
        } else if (mApp.isStudent()) {
            // The selected student is the one whose registrations are checked and changed.
            Student student = mApp.getCurrentUser().getContact().getSelectedStudent();
            if (mEvent.isStudentPrivateEvent() && !mAddEvent) {
                mToolBar.addButton(ToolbarButton.Name.DeleteEvent, v -> _didTapDeleEvent());
            } else if (_allowRegistration()) {
                if (getDb().hasEventRegistration(student, mEvent.getUuid(), mApp.getDateInt())) {
                    mToolBar.addButton(ToolbarButton.Name.RemoveRegistration, v -> _didTapRegisterForEvent(true));
                } else {
                    mToolBar.addButton(ToolbarButton.Name.RegisterForEvent, v -> _didTapRegisterForEvent(false));
                }
            }
            if (!mEvent.isStudentPrivateEvent()) {
                _addContactTeacherButton();
            }
        } else if (mApp.isParent()) {
            _addContactTeacherButton();
        } else {
            Utils.wtf();
        }
        if (!mAddEvent) {
            mToolBar.addButton(ToolbarButton.Name.Share, v -> {
                EventSharer sharer = new EventSharer(mEvent, _getTeacherNames(), this);
                sharer.share();
            });
        }
    }

    /**
     * The contact screen gets the class web id when there is one and reads the selected student
     * from the current user.
     */
    private void _addContactTeacherButton() {
        mToolBar.addButton(ToolbarButton.Name.ContactTeacher, v -> {
            HashMap<String, Object> params = new HashMap<>();
            if (mEvent.getSchoolClass() != null) {
                params.put("ClassId", mEvent.getSchoolClass().getWebId());
            }
            mApp.getCurrentUser().setStudent(mApp.getCurrentUser().getContact().getSelectedStudent());
            startActivity(ContactTeacherActivity.class, params, true);
        });
    }

    /**
     * For repeating events the student picks this day only (Repeat.One) or all days (Repeat.All),
     * shown in red when removing. Non-repeating events just confirm with Repeat.None.
     */
    private void _didTapRegisterForEvent(boolean removeRegistration) {
        Utils.assertTrue(mApp.isStudent());
        Student student = mApp.getCurrentUser().getContact().getSelectedStudent();
        if (mWasRepeating) {
            String removeMsg = "Remove registration";
            String[] options = new String[]{"This day only", "All days"};
            int[] colors = new int[]{R.color.colorPrimary, R.color.colorPrimary};
            if (removeRegistration) {
                colors[0] = colors[1] = R.color.red;
            }
            showColoredOptionDialog(removeRegistration?removeMsg:"Register for event", options, colors, item -> _addRegistration(student, item == 0 ? EventRegistration.Repeat.One : EventRegistration.Repeat.All, removeRegistration));
        } else {
            showConfirmDialog(removeRegistration?"Remove registration":"Register for event", () -> _addRegistration(student, EventRegistration.Repeat.None, removeRegistration));
        }
    }

    /**
     * Repeating events offer deleting this occurrence, the whole series, or this and later ones;
     * others only confirm deleting.
     */
    private void _didTapDeleEvent() {
        if (mWasRepeating) {
            String message = getString(R.string.this_is_a_repeating_event);
            String[] options = new String[]{getString(R.string.delete_this_event_only), getString(R.string.delete_all_events), getString(R.string.delete_this_and_future_events)};
            int[] colors = new int[]{R.color.red, R.color.red, R.color.red};
            showColoredOptionDialog(message, options, colors, item -> {
                switch(item) {
                    default:
                        break;
                    case THIS_EVENT: {
                        // Reloads first so unsaved edits are not saved along with the exception
                        // date.
                        _discardChanges();
                        mEvent.getExDates().add(mOpenedDateInt);
                        mEvent.setDirty(true);
                        mEvent.save();
                        getWeb().postUserData();
                        stopActivity();
                        break;
                    }
                    case ALL_EVENTS:
                        _deleteEvent();
                        break;
                    case FUTURE_EVENTS: {
                        _discardChanges();
                        // Ends the series the day before the opened day. If that falls before the
                        // series start, nothing would remain, so the whole event is deleted. For
                        // example, a series starting on the 10th opened on the 10th gives the 9th,
                        // so it is deleted.
                        GregorianCalendar day = Utils.dateFromDateInt(mOpenedDateInt);
                        day.add(Calendar.DATE, -1);
                        int dateInt = Utils.dateIntFromDate(day);
                        if (dateInt < mEvent.getDateInt()) {
                            _deleteEvent();
                        } else {
                            mEvent.setEndDate(day);
                            mEvent.setDirty(true);
                            _saveAndExitNow();
                        }
                        break;
                    }
                }
            });
        } else {
            showConfirmDialog(getString(R.string.delete_this_event), this::_deleteEvent);
        }
    }

    /**
     * The deleted flag is saved before the reload, so the reloaded lists no longer hold the event
     * when user data is posted.
     */
    private void _deleteEvent() {
        mEvent.setDeleted(true);
        mEvent.save();
        _discardChanges();
        getWeb().postUserData();
        stopActivity();
    }

    /**
     * Changing the date moves the app's current date too, since the screen and _getPrevDate read
     * it.
     */
    private void _showDatePicker(final TextView view) {
        Intent intent = new Intent();
        intent.putExtra("Title", getString(R.string.event_date));
        intent.putExtra("InitialDate", mApp.getDateMillis());
        intent.putExtra("FirstYear", Event.getMinDate().get(Calendar.YEAR));
        intent.putExtra("LastYear", Event.getMaxDate().get(Calendar.YEAR));
        DatePicker datePicker = DatePicker.newInstance(intent, 0);

        datePicker.setListener(new DatePicker.DatePickerListener() {
            @Override
            public void onDatePicked(DatePicker datePicker, int requestCode, int resultCode, Intent data) {
                if (resultCode == RESULT_OK) {
                    long millis = data.getLongExtra("Date", 0);
                    // A missing Date extra reads as 0 and is ignored.
                    if (millis > 0) {
                        mApp.setDateMillis(millis);
                        mEvent.setDateInt(mApp.getDateInt());
                        mEvent.setDirty(true);
                        mIsDateDirty = true;
                        // If the new date passes the series end, the end moves to the new date.
                        // For example, an end on the 20th with a new date on the 25th makes the
                        // end the 25th. The repeat is marked dirty so the weekday check and save
                        // handle it.
                        if (mEvent.getEndDateInt() > 0 && mEvent.getDateInt() > mEvent.getEndDateInt()) {
                            mEvent.setEndDateInt(mEvent.getDateInt());
                            mEvent.setRepeatDirty(true);
                        }
                        _updateView(false);
                    }
                }
            }

            @Override
            public void onDateChanged(DatePicker datePicker, GregorianCalendar date) {
            }
        });

        datePicker.show(getFragmentManager(), "date_picker");
    }

    /**
     * A stored time of 0 is read as all day; both an all-day event and a midnight time give it.
     */
    private static final long ALL_DAY = 0;
    /**
     * Last start-to-end span in ms, kept so moving the start keeps the event's length; it starts
     * at one hour.
     */
    private long mInterval = ONE_HOUR;
    /**
     * Opens the time picker at the event's date plus the start or end offset, or at noon when that
     * offset is 0.
     */
    private void _showTimePicker(TextView view) {
        long time = Utils.msFromDateInt(mEvent.getDateInt());
        long msFromMidnight = view == mStartView ? mEvent.getStartTime() : mEvent.getEndTime();
        if (msFromMidnight == ALL_DAY) {
            msFromMidnight = NOON;
        }
        time += msFromMidnight;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        new TimePickerFragment(cal, this, view, false).show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Converts the picked time to ms from midnight, so 14:30 gives 52,200,000. A new start keeps
     * the current length: start 9:00 and end 10:00 moved to 14:00 gives end 15:00. A new end
     * earlier than the start pulls the start to it, giving a length of 0.
     */
    @Override
    public void onTimePicked(Object targetView, int hour, int minute, int second) {
        boolean isStarting = (TextView)targetView == mStartView;
        long msFromMidNight = hour*1000*60*60L + minute*1000*60L + second*1000L;
        if (isStarting) {
            // An end of 0 means none is set, so the remembered interval is kept.
            if (mEvent.getEndTime() > 0) {
                mInterval = mEvent.getEndTime() - mEvent.getStartTime();
            }
            mEvent.setStartTime(msFromMidNight);
            mEvent.setEndTime(msFromMidNight + mInterval);
            // If the length is negative or the end reaches midnight, the length resets to one hour
            // and the end is capped. For example, a 3-hour event moved to 22:00 would end at
            // 25:00, so the end becomes min(23:00, 23:00), that is 23:00.
            if (mInterval < 0 || mEvent.getEndTime() >= ONE_DAY) {
                mInterval = ONE_HOUR;
                mEvent.setEndTime(Math.min(mEvent.getStartTime() + mInterval, ONE_DAY - mInterval));
            }
        } else /*end*/ {
            mEvent.setEndTime(msFromMidNight);
            if (mEvent.getStartTime() > mEvent.getEndTime()) {
                mEvent.setStartTime(mEvent.getEndTime());
            }
            mInterval = mEvent.getEndTime() - mEvent.getStartTime();
        }
        mEvent.setDirty(true);

        _updateView(false);
    }

    /**
     * Request codes reuse view ids so onNamePickerResult can tell which picker answered.
     */
    private void _showScopePicker() {
        showNamePicker(NameObject.NameType.AdminScope, R.id.admin_scope, 1, mAdminScope != null?mAdminScope.menuText():null);
    }

    private void _showClassPicker() {
        boolean hasClass = mEvent.getSchoolClass() != null;
        // The preselected class is the event's class, none on a new event before a choice, and
        // all_classes otherwise.
        showNamePicker(NameObject.NameType.SchoolClass, R.id.classname, 1, hasClass ? mEvent.getSchoolClass().getName() : mAddEvent && !mDidSelectClass ? null : getString(R.string.all_classes));
    }

    private void _showTeacherPicker() {
        showNamePicker(NameObject.NameType.Teacher, R.id.teacher, 1, mEvent.getTeacher() != null ? mEvent.getTeacher().getName():null);
    }

    /**
     * Applies a picked class, admin scope or teacher by matching the picked name. Cancelled or
     * empty picks change nothing. Each accepted pick marks the event dirty and redraws.
     */
    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
        super.onNamePickerResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        String className = data.getStringExtra("Selection");
        if (!TextUtils.isEmpty(className)) {
            if (requestCode == R.id.classname) {
                SchoolClass oldSchoolClass = mEvent.getSchoolClass();
                // A name that matches no current class leaves the event with no class.
                mEvent.setSchoolClass(null);
                for (SchoolClass c : mApp.getCurrentUser().getCurrentClasses()) {
                    if (className.equals(c.getName())) {
                        mEvent.setSchoolClass(c);
                        break;
                    }
                }
                mEvent.setTeacher(mApp.isAdmin() ? null : mTeacher);
                // Moving an existing event to another class saves the stored event as deleted
                // under its old class first. Then makeNew(false) and clearing the deleted flag let
                // the final save write it under the new class. This runs only on the first class
                // change in this screen.
                if (!mAddEvent && !mDidSelectClass && mEvent.getSchoolClass() != oldSchoolClass) {
                    SchoolClass newSchoolClass = mEvent.getSchoolClass();
                    mEvent.setSchoolClass(oldSchoolClass);// mEvent's state for save
                    mEvent.setDeleted(true);
                    mEvent.save();
                    mEvent.makeNew(false);
                    mEvent.setDeleted(false);
                    mEvent.setSchoolClass(newSchoolClass);// mEvent's state for viewing
                }
                mDidSelectClass = true;
            } else if (requestCode == R.id.admin_scope) {
                Admin.Scope newScope = Admin.Scope.fromString(className);
                // Switching an existing event to school scope likewise saves a deleted copy, then
                // clears its class and teacher.
                if (!mAddEvent && mAdminScope != null && newScope == Admin.Scope.School) {
                    mEvent.setDeleted(true);
                    mEvent.save();
                    mEvent.makeNew(false);
                    mEvent.setDeleted(false);
                    mEvent.setSchoolClass(null);
                    mEvent.setTeacher(null);
                }
                mAdminScope = newScope;
                Utils.assertTrue(mAdminScope != null);
                mEvent.setSchoolEvent(mAdminScope == Admin.Scope.School);
            } else if (requestCode == R.id.teacher) {
                Teacher selectedTeacher = null;
                for (Teacher teacher : mAdmin.getTeachers()) {
                    if (className.equals(teacher.getName())) {
                        selectedTeacher = teacher;
                        break;
                    }
                }
                Utils.assertTrue(selectedTeacher != null);
                // A different teacher on an existing event also saves the old one as deleted
                // first.
                if (!mAddEvent && selectedTeacher != null && selectedTeacher.getLocalId() != mEvent.getTeacherId()) {
                    mEvent.setDeleted(true);
                    mEvent.save();
                    mEvent.makeNew(false);
                    mEvent.setDeleted(false);
                    mEvent.setSchoolClass(null);
                }
                mEvent.setTeacher(selectedTeacher);
                mEvent.setSchoolClass(null);
            }
            mEvent.setDirty(true);
            _updateView(false);
        }
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        mEvent.setPhotoInView(this, null, getString(R.string.event_photo_title), true, !mReadOnly, false, 0L);
    }

    /**
     * A new photo counts as an edit.
     */
    @Override
    protected void onPhotoEdit() {
        super.onPhotoEdit();
        _updatePhoto();
        mEvent.setDirty(true);
    }

    private GetClassTeachersRequest mGetClassTeachersRequest;
    /**
     * Only the class teachers request is handled; its result updates just the teacher row and the
     * toolbar. The fragment is then removed so a later recreation does not find it again.
     */
    @Override
    public void webRequestCompleted(WebRequest request, Object response) {
        if (request == mGetClassTeachersRequest) {
            mClassTeachers = ((GetClassTeachersRequest.Response)response).Teachers;
            _setValue(mTeacherRow, _getTeacherNames());
            _updateToolbarButtons();
            removeFragment(mGetClassTeachersRequest);
            mGetClassTeachersRequest = null;
        }
    }

    /**
     * On failure the names stay unloaded, so class events show no teacher names.
     */
    @Override
    public void webRequestFailed(WebRequest request, String error) {
        if (request == mGetClassTeachersRequest) {
            Log.e("GetClassTeachersRequest", error);
            removeFragment(mGetClassTeachersRequest);
            mGetClassTeachersRequest = null;
        }
    }

    /**
     * Set once the user confirms the weekday warning, so the retried save skips that check.
     */
    private boolean mDidAlertWeekday;
    private boolean mWasRepeating;
    /**
     * The day before the app's current date, which is where a "this and future" split ends the old
     * series.
     */
    private GregorianCalendar _getPrevDate() {
        GregorianCalendar newDate = mApp.getDate();
        newDate.add(Calendar.DATE, -1);
        return newDate;
    }
    private int _getPrevDateInt() {
        return Utils.dateIntFromDate(_getPrevDate());
    }

    /**
     * Splits a repeating series when saving. The edited Event is set aside, the stored version is
     * reloaded and ended or given an exception and saved. The edited object then becomes a new
     * event via makeNew and setFromUuid pointing at the old uuid, and is re-added to its owner
     * without being recreated.
     */
    private void _splitEvent(boolean buttonOnLeft) {
        Event originalEvent = mEvent;
        String uuid = mEvent.getUuid();
        _discardChanges();/* restores mEvent */
        // The left button means "this and future": the old series ends the day before the shown
        // date. The assert needs that day to be on or after the series start. The other choice
        // leaves the series whole and adds the day it was opened on (before any date change) as
        // an exception.
        if (buttonOnLeft) {
            GregorianCalendar date = _getPrevDate();
            Utils.assertTrue(Utils.dateIntFromDate(date) >= mEvent.getDateInt());
            mEvent.setEndDate(date);
        } else {
            mEvent.getExDates().add(mOpenedDateInt);
        }
        mEvent.setDirty(true);
        mEvent.save();
        // Restores the edited object, since _discardChanges replaced mEvent with the reloaded one.
        mEvent = originalEvent;
        mEvent.makeNew(!buttonOnLeft);
        mEvent.setFromUuid(uuid);
        _addEvent(false);
    }

    /**
     * Checks in order: nothing to save, the admin scope and its needed teacher or class, a class
     * for non-admins, the title, a date past the repeat end, and a start day not in the weekly
     * repeat days. It then decides how a repeating event's change applies. Each failed check shows
     * an alert and returns, leaving the screen in edit mode.
     */
    private void _saveAndExit() {
        if (!mAddEvent && !mEvent.isAnyDirty()) {
            stopActivity();
            return;
        }
        if (mApp.isAdmin() && mAdminScope == null) {
            showAlert(getString(R.string.scope_is_required));
            return;
        }
        if (mApp.isAdmin()) {
            // The chosen scope decides which link is kept, so stale teacher or class values from
            // other scopes are cleared before saving.
            switch (mAdminScope) {
                case School:
                    mEvent.setTeacher(null);
                    mEvent.setSchoolClass(null);
                    break;
                case Teacher:
                    if (mEvent.getTeacher() == null) {
                        showAlert(getString(R.string.teacher_is_required));
                        return;
                    }
                    mEvent.setSchoolClass(null);
                    break;
                case Class:
                    if (mEvent.getSchoolClass() == null) {
                        showAlert(getString(R.string.class_is_required));
                        return;
                    }
                    mEvent.setTeacher(null);
                    break;
            }
        } else {
            if (mAddEvent && !mDidSelectClass && !mEvent.isStudentPrivateEvent()) {
                showAlert(getString(R.string.class_is_required));
                return;
            }
        }
        if (TextUtils.isEmpty(mEvent.getTitle())) {
            showAlert(getString(R.string.title_is_required));
            return;
        }
        if (mEvent.isRepeating() && mEvent.getEndDateInt() > 0 && mEvent.getDateInt() > mEvent.getEndDateInt()) {
            showAlert(getString(R.string.date_later_than_repeat));
            return;
        }
        if (mEvent.isRepeatDirty() && !mDidAlertWeekday && mEvent.getFrequency() == Event.Frequency.Weekly && !mEvent.getWeekDays().isEmpty()) {
            GregorianCalendar date = mEvent.getDate();
            // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0 to 6; a
            // Monday start is 1 and must be in the weekday set.
            int day = date.get(Calendar.DAY_OF_WEEK) - 1;
            if (!mEvent.getWeekDays().contains(day)) {
                showConfirmDialog(getString(R.string.weekday_alert), () -> {
                    mDidAlertWeekday = true;
                    _saveAndExit();
                });
                return;
            }
        }
        // A moved date on an existing series offers only this occurrence or future ones. Future is
        // only split when the day before the current date is not earlier than the series start,
        // and the save runs either way.
        if (mIsDateDirty && mEvent.isRepeating() && !mAddEvent) {
            String[] options = new String[]{getString(R.string.save_for_this_event), getString(R.string.save_for_future_events)};
            showOptionDialog(getString(R.string.repeating_event), options, item -> {
                if (item == 0) {
                    _splitEvent(false);
                } else {
                    if (_getPrevDateInt() >= mEvent.getDateInt()) {
                        _splitEvent(true);
                    }
                }
                _saveAndExitNow();
            });
        } else if (!mEvent.isOnlyRepeatDirty() && mWasRepeating && mEvent.isRepeating() && !mAddEvent) {
            String[] options;
            if (_getPrevDateInt() >= mEvent.getDateInt()) {
                options = new String[]{getString(R.string.save_for_this_event), getString(R.string.save_for_all_events), getString(R.string.save_for_future_events)};
            } else {
                options = new String[]{getString(R.string.save_for_this_event), getString(R.string.save_for_all_events)};
            }
            showOptionDialog(getString(R.string.repeating_event), options, item -> {
                switch(item) {
                    default:
                        break;
                    case THIS_EVENT:
                        _splitEvent(false);
                        _saveAndExitNow();
                        break;
                    case ALL_EVENTS:
                        _saveAndExitNow();
                        break;
                    case FUTURE_EVENTS:
                        _splitEvent(true);
                        _saveAndExitNow();
                        break;
                }
            });
        } else {
            _saveAndExitNow();
        }
    }

    /**
     * Saves without further checks, giving an empty title the new_event text. A pending repeat
     * change is turned into the plain dirty flag so it is written by save, and then user data is
     * posted.
     */
    private void _saveAndExitNow() {
        if (TextUtils.isEmpty(mEvent.getTitle())) {
            mEvent.setTitle(getString(R.string.new_event));
            mEvent.setDirty(true);
        }
        if (mEvent.isRepeatDirty()) {
            mEvent.setRepeatDirty(false);
            mEvent.setDirty(true);
        }
        mEvent.save();
        getWeb().postUserData();
        stopActivity();
    }
}
