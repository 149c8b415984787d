/*
 * Runs a setup step that collects student details in combo boxes, checks them and saves each one
 * as a Student with optional custom properties, while a list shows the students already added,
 * each with a delete button. onCreate wires the form and two adapters. _clearData resets the form
 * state that the pickers and cbOnEditDone fill and that onAdd reads. After a student with an email
 * is added, school data is posted to the server, and a broadcast receiver sends that student's
 * invitation when the upload event arrives, one student at a time. Going forward posts the data
 * again and opens class setup; going back asks for confirmation first.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.NameObject;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.StudentPropertyLegend;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.DatePicker;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;

/**
 * Receives edit-done and button-click callbacks from the grade, birth date and gender combos and
 * from editable custom property rows.
 */
public class SetupStudentsActivity extends SetupBaseActivity implements
        ComboBox.ComboBoxListener {

    private ComboBox mFirstNameCombo;
    private ComboBox mLastNameCombo;
    private ComboBox mGradeCombo;
    private ComboBox mEmailCombo;
    private ComboBox mPhoneCombo;
    private ComboBox mSsidCombo;
    private ComboBox mBirthDayCombo;
    private ComboBox mGenderCombo;

    /**
     * Set from full account access; it decides whether empty optional fields stay visible and
     * whether property rows are read-only.
     */
    private boolean mIsEditable;

    /**
     * Taken from mAdmin.getStudents() and changed in place on add and delete; it backs the student
     * list adapter and the duplicate checks.
     */
    private ArrayList<Student> mStudents;
    private RecyclerView mPropertyRecycler;

    /**
     * Zero means no birth date was chosen; _clearData resets it and the date picker sets it.
     */
    private long mBirthDayMillis;
    private Student.Gender mStudentGender;

    /**
     * Grade picked in the name picker; onAdd stores this value rather than the combo text.
     */
    private String mGradeString;
    private PostSchoolDataReceiver mPostSchoolDataReceiver;
    /**
     * Student whose invitation goes out on the next PostSchoolData broadcast; any further students
     * wait in mPendingInvites.
     */
    private Student mInviteStudent;
    private final ArrayList<Student> mPendingInvites = new ArrayList<>();
    /**
     * Custom property texts keyed by 1-based property number, which is the property combo's tag;
     * cbOnEditDone fills it and onAdd reads it.
     */
    private SparseArray<String> mPropertyStrings;

    /**
     * Row holder for the student list; the delete image is hidden, and the red X starts a delete.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageViewEx mRedX;
        private final ImageViewEx mDelImage;
        private final TextView mNameText;

        private ViewHolder(final View itemView) {
            super(itemView);

            mDelImage = (ImageViewEx) itemView.findViewById(R.id.delimage);
            mNameText = (TextView) itemView.findViewById(R.id.rowview);
            mRedX = (ImageViewEx) itemView.findViewById(R.id.redx);
        }

    }

    /**
     * A field is shown only if its setting is on and either the account is editable or the field
     * already has text; for example, an empty phone field on a non-editable account stays GONE
     * even when the phone setting is on.
     */
    private void _setVisibility(final ComboBox view, final boolean show) {
        view.setVisibility(show && (mIsEditable || !TextUtils.isEmpty(view.getText())) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * The first and last name fields are always shown; only the optional fields follow the teacher
     * settings.
     */
    private void _updateControls() {
        final TeacherSettings settings = mAdmin.getTeacherSettings();

        _setVisibility(mGradeCombo, settings.isShowGradeLevel());
        _setVisibility(mEmailCombo, settings.isStudentEmailAccounts());
        _setVisibility(mPhoneCombo, settings.isStudentPhone());
        _setVisibility(mSsidCombo, settings.isStudentId());
        _setVisibility(mBirthDayCombo, settings.isShowDateOfBirth());
        _setVisibility(mGenderCombo, settings.isShowGender());

        final TextView textView = (TextView) findViewById(R.id.help_text);
        // The help text appears, and is linkified, only while no students exist.
        textView.setVisibility(mStudents.isEmpty() ? View.VISIBLE : View.GONE);

        if (mStudents.isEmpty()) {
            Utils.linkify(textView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When shouldCreate() is false, the method returns before the layout and fields are set
        // up.
        if (!shouldCreate()) {
            return;
        }

        // suspend user data updates during setup
        mApp.setSuspendUserDataUpdates(true);

        setContentView(R.layout.activity_setup_students);

        mNavBar.setTitle(getString(R.string.add_students));

        mFirstNameCombo = (ComboBox) findViewById(R.id.fname);
        mLastNameCombo = (ComboBox) findViewById(R.id.lname);
        mGradeCombo = (ComboBox) findViewById(R.id.grade);
        mEmailCombo = (ComboBox) findViewById(R.id.email);
        mPhoneCombo = (ComboBox) findViewById(R.id.phone);
        mSsidCombo = (ComboBox) findViewById(R.id.studentid);
        mBirthDayCombo = (ComboBox) findViewById(R.id.dob);
        mGenderCombo = (ComboBox) findViewById(R.id.gender);
        mPropertyRecycler = (RecyclerView) findViewById(R.id.properties);

        mPropertyRecycler.setNestedScrollingEnabled(false);
        mPropertyRecycler.setLayoutManager(new LinearLayoutManager(this));
        mPropertyRecycler.setAdapter(new PropertyAdapter());

        // Must be set before _updateControls and before the property rows bind, because both read
        // it.
        mIsEditable = mAccount.isFullAccess();

        // The grade, birth date and gender combos report button clicks here, and cbOnButtonClicked
        // opens their pickers.
        mGradeCombo.setListener(this);
        mGradeCombo.setCustomInput(true);

        mBirthDayCombo.setListener(this);
        mBirthDayCombo.setCustomInput(true);

        mGenderCombo.setListener(this);
        mGenderCombo.setCustomInput(true);

        // Must come before _updateControls, which reads mStudents.isEmpty() for the help text.
        mStudents = mAdmin.getStudents();

        _updateControls();

        // _clearData also creates mPropertyStrings, so it must run before any property edit
        // callback.
        _clearData();

        mRecycler.setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return mStudents.size();
            }

            @Override
            public ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                 final int viewType) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View itemView = inflater.inflate(R.layout.row_list_delete, parent, false);

                return new ViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                         final int position) {
                final ViewHolder vh = (ViewHolder) holder;
                final Student student = mStudents.get(position);

                vh.mDelImage.setVisibility(View.GONE);
                vh.mNameText.setText(student.getName());
                // The row's student is kept in the tag, so the click handler acts on the student
                // bound to that row instead of a captured position.
                vh.mRedX.setTag(student);
                vh.mRedX.setOnClickListener(v -> {
                    final Student s = (Student) v.getTag();
                    showConfirmDialog(String.format(getString(R.string.delete_name), s.getName()), () -> {
                        // On confirm, the student is unlinked from each class, marked deleted and
                        // saved rather than removed from storage, and dropped from the list; the
                        // term's student count is lowered to match the increase in onAdd.
                        for (final SchoolClass sc : s.getClasses()) {
                            getDb().removeStudentFromClass(s, sc);
                        }
                        s.setDeleted(true);
                        s.save();

                        mStudents.remove(s);
                        final SchoolTerm st = mAdmin.getCurrentTerm();
                        st.setStudentCount(st.getStudentCount() - 1);
                        mRecycler.getAdapter().notifyDataSetChanged();
                    });
                });
            }
        });

        addToolbarSettings();
    }

    /**
     * One row per student property legend; row position p edits property number p + 1.
     */
    private class PropertyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class ViewHolder extends RecyclerView.ViewHolder {

            ComboBox comboBox;

            public ViewHolder(View itemView) {
                super(itemView);

                comboBox = (ComboBox) itemView.findViewById(R.id.property);

                // Only editable rows get a listener, so read-only rows never report edits into
                // mPropertyStrings.
                if (mIsEditable) {
                    comboBox.setListener(SetupStudentsActivity.this);
                } else {
                    comboBox.setReadOnly(true);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View itemView = inflater.inflate(R.layout.row_student_property, parent, false);

            return new PropertyAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PropertyAdapter.ViewHolder vh = (PropertyAdapter.ViewHolder) holder;

            final Teacher teacher = mUser.getTeacher();
            // Legends are numbered from 1, so position 0 binds legend 1.
            final StudentPropertyLegend legend = teacher.getStudentPropertyLegend(position + 1);

            final ComboBox comboBox = vh.comboBox;
            if (legend != null) {
                comboBox.setTitleText(legend.getLabel() + ":");
                // Text is cleared on every bind, so the rebind after onAdd shows empty property
                // fields to match the fresh mPropertyStrings.
                comboBox.setText(null);
                comboBox.setHint(getString(R.string.optional_hint));
            }

            // A null legend gives show == false, so that row is always GONE.
            _setVisibility(comboBox, legend != null);

            if (!mIsEditable) {
                Utils.linkify(comboBox.getEditBox());
            }

            // The 1-based number in the tag is how cbOnEditDone tells property rows apart and
            // which key it stores under.
            comboBox.setTag(position + 1);
        }

        @Override
        public int getItemCount() {
            return mUser.getTeacher().getStudentPropertyLegends().size();
        }
    }

    /**
     * Clears focus from the first or last name box, whichever has it, before a picker opens.
     */
    public void clearComboBoxFocus() {
        if (mFirstNameCombo.getEditBox().hasFocus()) {
            mFirstNameCombo.getEditBox().clearFocus();
        } else if (mLastNameCombo.getEditBox().hasFocus()) {
            mLastNameCombo.getEditBox().clearFocus();
        }
    }

    @Override
    public void cbOnEditDone(ComboBox cb, TextView view, int pos) {
        // Only combos tagged with an Integer are stored; for example, the row with tag 2 and text
        // "Blue" sets key 2, which the loop in onAdd reads when ii == 2.
        if (cb.getTag() instanceof Integer) {
            final int propertyNumber = (int) cb.getTag();
            mPropertyStrings.put(propertyNumber, cb.getText());
        }
    }

    @Override
    public void cbOnButtonClicked(ComboBox cb, ImageViewEx btn) {
        clearComboBoxFocus();

        if (cb == mGradeCombo) {
            showNamePicker(NameObject.NameType.Grade, R.id.grade, 1, null);
        } else if (cb == mGenderCombo) {
            showNamePicker(NameObject.NameType.Gender, R.id.gender, 1, null);
        } else if (cb == mBirthDayCombo) {
            final Intent intent = new Intent();
            final GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(new Date().getTime());
            // The selectable years run from 100 years before the current year up to the current
            // year.
            intent.putExtra("FirstYear", gc.get(GregorianCalendar.YEAR) - 100);
            intent.putExtra("LastYear", gc.get(GregorianCalendar.YEAR));
            intent.putExtra("InitialDate", Calendars.distantPast());
            // The current values are saved first because onDateChanged writes live values while
            // the user scrolls, and cancel must undo them.
            final long previousMillis = mBirthDayMillis;
            final String previousText = mBirthDayCombo.getText();
            DatePicker picker = DatePicker.newInstance(intent, 1);
            picker.setListener(new DatePicker.DatePickerListener() {
                @Override
                public void onDateChanged(DatePicker dialog, GregorianCalendar date) {
                    mBirthDayMillis = date.getTimeInMillis();
                    mBirthDayCombo.setText(Student.formatDateOfBirth(mBirthDayMillis));
                }

                @Override
                public void onDatePicked(DatePicker dialog, int requestCode, int resultCode, Intent intent) {
                    if (resultCode == RESULT_OK) {
                        final long timeInMillis = intent.getLongExtra("Date", 0);
                        // A returned date of zero or less is ignored, so the value last set by
                        // onDateChanged stays.
                        if (timeInMillis > 0) {
                            mBirthDayMillis = timeInMillis;
                            mBirthDayCombo.setText(Student.formatDateOfBirth(mBirthDayMillis));
                        }
                    } else {
                        // On cancel, the previous birth date is restored and field visibility is
                        // refreshed.
                        mBirthDayMillis = previousMillis;
                        mBirthDayCombo.setText(previousText);
                        _updateControls();
                    }
                }
            });
            picker.show(getFragmentManager(), "date_picker");
        }
    }

    @Override
    public void onNamePickerResult(int id, int result, Intent data) {
        super.onNamePickerResult(id, result, data);

        // A cancelled picker changes nothing, and an empty selection also leaves the current
        // value.
        if (result == RESULT_CANCELED) {
            return;
        }

        final String selection = data.getStringExtra("Selection");

        if (id == R.id.grade) {
            if (!TextUtils.isEmpty(selection)) {
                mGradeCombo.setText(selection);
                mGradeString = selection;
            }
        } else if (id == R.id.gender) {
            if (!TextUtils.isEmpty(selection)) {
                mGenderCombo.setText(selection);
                // The combo shows the raw selection, while the stored gender is converted using
                // the teacher's settings.
                mStudentGender = Student.Gender.fromString(selection, mUser.getTeacher());
            }
        }
    }

    private void _clearData() {
        mFirstNameCombo.setText(null);
        mLastNameCombo.setText(null);
        mGradeCombo.setText(null);
        mEmailCombo.setText(null);
        mEmailCombo.setHint(getString(R.string.optional_hint));
        mPhoneCombo.setText(null);
        mPhoneCombo.setHint(getString(R.string.optional_hint));
        mSsidCombo.setText(null);
        mSsidCombo.setHint(getString(R.string.optional_hint));
        // Birth date and gender show the not-specified text instead of staying empty, so
        // _setVisibility finds text and keeps them visible even on non-editable accounts.
        mBirthDayCombo.setText(getString(R.string.not_specified));
        mGenderCombo.setText(getString(R.string.not_specified));

        mGradeString = null;
        mBirthDayMillis = 0;
        mStudentGender = null;

        // A new array drops the previous student's custom property values.
        mPropertyStrings = new SparseArray<>();
    }

    private boolean _validateData() {
        final View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        final String fname = mFirstNameCombo.getText();
        final String lname = mLastNameCombo.getText();
        final String email = mEmailCombo.getText();
        final String ssid = mSsidCombo.getText();

        // Checks run in order: license limit, both names, email format, duplicate name, duplicate
        // student id; the first failure shows an alert and returns false. For example, with a
        // maximum of 30 and 30 active students, adding is blocked and mFetchLicenses is set.
        final int maxStudents = mAccount.getMaxStudents();
        final int activeStudentCount = mAdmin.getActiveStudentCount();
        if (activeStudentCount >= maxStudents) {
            String message = String.format(getString(R.string.you_have_reached_the_limit_of_max_students), maxStudents);

            // The extra help text is added only when more than one school term exists.
            if (mAdmin.getSchoolTerms().size() > 1) {
                message = message +
                        "\n\n"
                        + "You can address this in 3 different ways:\n"
                        + "\n"
                        + "1. Deactivate a previous school term\n"
                        + "   - Return to the main admin panel\n"
                        + "   - Tap existing term in blue background\n"
                        + "   - Tap \u201cTerm activation\u201d toolbar button\n"
                        + "\n"
                        + "2. Delete students from any school term\n"
                        + "\n"
                        + "3. Purchase more student licenses\n"
                ;
            }

            showProRequired(message);
            mFetchLicenses = true;

            return false;
        }

        if (TextUtils.isEmpty(fname) || TextUtils.isEmpty(lname)) {
            showAlert(getString(R.string.enter_first_last));
            return false;
        }

        // Email is optional and is checked only when entered.
        if (!TextUtils.isEmpty(email)) {
            if (!Utils.validateEmail(email)) {
                showAlert(getString(R.string.error_invalid_email) + ": " + email);
                return false;
            }
        }

        // Names are compared without case on both parts, so "ann lee" is rejected when "Ann Lee"
        // exists.
        for (final Student student : mStudents) {
            if (student.getLastName().equalsIgnoreCase(lname) &&
                    student.getFirstName().equalsIgnoreCase(fname)) {
                showAlert(getString(R.string.student_already_exists));
                return false;
            }
        }

        // Student ids must be unique only when the id setting is on and an id was entered.
        if (mAdmin.getTeacherSettings().isStudentId()) {
            for (final Student student : mStudents) {
                if (!ssid.isEmpty() && ssid.equalsIgnoreCase(student.getSSID())) {

                    showAlert(getString(R.string.duplicate_ssid));
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onAdd() {
        if (_validateData()) {
            // The student is saved before its properties are created, so each StudentProperty is
            // built from the saved student.
            final Student student = new Student(null, mFirstNameCombo.getText(), mLastNameCombo.getText(), null);

            student.setGrade(mGradeString);
            student.setEmail(mEmailCombo.getText());
            student.setPhone(mPhoneCombo.getText());
            student.setSSID(mSsidCombo.getText());
            student.setDateOfBirth(mBirthDayMillis);
            student.setGender(mStudentGender);
            student.save();

            // add any custom properties
            final int count = mUser.getTeacher().getStudentPropertyLegends().size();
            // Walks keys 1 to count to match the 1-based property numbers and skips empty values;
            // with three legends and only key 2 set, one property is saved.
            for (int ii=1; ii<=count; ii++) {
                String value = mPropertyStrings.get(ii);
                if (!TextUtils.isEmpty(value)) {
                    final StudentProperty property = new StudentProperty(student, value, ii);
                    property.save();
                    student.getStudentProperties().add(property);
                }
            }

            // Resets the form and rebinds the property rows so they also show empty.
            _clearData();
            mPropertyRecycler.getAdapter().notifyDataSetChanged();

            mStudents.add(student);

            // Re-sorted after each add so the list order follows Student.Comparator, not the order
            // students were added.
            Collections.sort(mStudents, new Student.Comparator());

            // update global stored count
            final SchoolTerm st = mAdmin.getCurrentTerm();
            // Raised here and lowered on delete, so the term's count follows list changes.
            st.setStudentCount(st.getStudentCount() + 1);

            // Hides the help text now that the list is not empty.
            _updateControls();
            mRecycler.getAdapter().notifyDataSetChanged();

            // An invitation is queued only for a student with an email while the network is
            // available. One student is pending at a time; further students wait in
            // mPendingInvites. The receiver is registered once and kept until onDestroy.
            if (!TextUtils.isEmpty(student.getEmail()) && WebUtils.networkAvailable()) {
                if (mInviteStudent == null) {
                    mInviteStudent = student;
                } else {
                    mPendingInvites.add(student);
                }
                if (mPostSchoolDataReceiver == null) {
                    mPostSchoolDataReceiver = new PostSchoolDataReceiver();
                    final IntentFilter ifilter = new IntentFilter(WebService.class.getName());
                    registerReceiver(mPostSchoolDataReceiver, ifilter);
                }
                // School data is posted for each student added with an email; the receiver sends
                // the invitation when the upload event comes back.
                getWeb().postSchoolData();
            }

            // onPrevious reads this flag to decide whether to reset the download time.
            mApp.setFetchIds(true);
        }
    }

    @Override
    public void onNext() {
        // push student list to server
        getWeb().postSchoolData();
        // Student data is posted before moving on to class setup.
        startActivity(SetupClassesActivity.class, null, true);
    }

    @Override
    public void onPrevious() {
        showConfirmDialog(getString(R.string.abort_school_setup), () -> {
            // reset download time so data is fetched again
            if (mApp.isFetchIds()) {
                mUser.resetLastDownloadTime();
                mUser.save();
            }
            SetupStudentsActivity.super.onPrevious();
        });
    }

    @Override
    public boolean canNavigate(boolean forward) {
        // Going forward needs an account that is not read-only and at least one student; in both
        // directions a half-typed name blocks navigation until it is added or erased.
        if (forward && mAccount.isReadOnly()) {
            showAlert("Account is in view-only mode");
            return false;
        }

        if (forward && mStudents.isEmpty()) {
            showAlert(getString(R.string.you_must_add_at_least_one_student_to_proceed));
            return false;
        }

        // require user to add or erase name
        if (!mFirstNameCombo.getText().isEmpty() ||
                !mLastNameCombo.getText().isEmpty()) {
            showAlert(getString(R.string.tap_add_or_erase_the_name_to_proceed));
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters only if onAdd registered the receiver, and clears the field so it is not
        // unregistered twice.
        if (mPostSchoolDataReceiver != null) {
            unregisterReceiver(mPostSchoolDataReceiver);
            mPostSchoolDataReceiver = null;
        }
    }

    /**
     * Listens for WebService broadcasts and turns each finished upload into at most one
     * invitation.
     */
    public class PostSchoolDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String eventType = intent.getStringExtra("eventtype");

            // Only PostSchoolData events send the invitation. It goes out after the upload, and
            // the next queued student then becomes pending, or none if the queue is empty.
            if (eventType != null && eventType.equals(WebService.RequestType.PostSchoolData.toString())) {
                if (mInviteStudent != null) {
                    Log.d("PostSchoolDataReceiver", "Received");
                    final Invitation recipient = new Invitation(null, mInviteStudent, Invitation.InvitationType.Student, 0);
                    recipient.setEmail(mInviteStudent.getEmail());
                    recipient.setOperation("C");
                    getWeb().postInvitation(recipient, null);
                    // For example, adding A, B and C with emails leaves A pending and B, C queued;
                    // the first event sends A and makes B pending, the second sends B, and the
                    // third sends C and leaves none pending.
                    mInviteStudent = mPendingInvites.isEmpty() ? null : mPendingInvites.remove(0);
                }
            }
        }
    }
}
