/*
 * Lets the user write a message to a teacher about the selected student and send it through a
 * PostRequest fragment. The teacher's web id comes from the intent or is resolved through a chain
 * of steps. If a class id is given, the class's teachers are fetched. If a student user gives
 * neither a teacher nor a class, the student first picks a class and the teachers are then
 * fetched. When more than one class or teacher fits, a dialog asks the user to pick one. Both the
 * teacher lookup and the post report to the WebRequestListener callbacks, which tell them apart by
 * object identity. A successful send shows a confirmation whose dialog id 0 closes the screen.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetClassTeachersRequest;

public class ContactTeacherActivity extends BaseActivity implements WebRequest.WebRequestListener  {

    private EditText mMessage;
    private Button mSubmit;

    /**
     * Web ids use 0 to mean unknown or not given.
     */
    private long mTeacherWebId;
    private long mStudentWebId;
    private long mClassWebId;
    private Student mStudent;

    private GetClassTeachersRequest mGetClassTeachersRequest = null;
    private PostRequest mPostRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!this.shouldCreate()) {
            return;
        }

        this.setContentView(R.layout.activity_contact_teacher);

        Intent intent = this.getIntent();
        mTeacherWebId = intent.getLongExtra("TeacherId", 0);
        mClassWebId = intent.getLongExtra("ClassId", 0);
        // The student id is 0 when the user has no contact or no selected student.
        if (mApp.getCurrentUser().getContact() != null && mApp.getCurrentUser().getContact().getSelectedStudent() != null) {
            mStudentWebId = mApp.getCurrentUser().getContact().getSelectedStudent().getWebId();
        } else {
            mStudentWebId = 0;
        }
        String teacherName = intent.getStringExtra("TeacherName");

        // A class id takes priority. Without one, a student user picks a class, and with no
        // teacher id and no student the screen closes at once.
        if (mClassWebId != 0) {
            this._getTeachers();
        } else {
            if ((mTeacherWebId == 0) && (mApp.getCurrentUser().getStudent() != null)) {
                mStudent = mApp.getCurrentUser().getStudent();
                this._selectClass();
            } else {
                if (mTeacherWebId == 0) {
                    // The screen returns before the views are set up, because it is being closed.
                    this.stopActivity();
                    return;
                }
            }
        }

        mNavBar.hideRightButton(true);

        if (teacherName != null) {
            mNavBar.setTitle(String.format(getString(R.string.email_to), teacherName));
        } else {
            mNavBar.setTitle(getString(R.string.title_activity_compose_email));
        }

        mMessage = this.findViewById(R.id.message);
        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // mSubmit is assigned after this watcher is registered, which works because the
                // watcher only runs on later edits.
                mSubmit.setEnabled(editable.length() > 0);
            }
        });

        mSubmit = this.findViewById(R.id.submit);
        // Disabled at the start because the message is empty; the watcher enables it once the text
        // is non-empty.
        mSubmit.setEnabled(false);
        mSubmit.setOnClickListener(view -> ContactTeacherActivity.this.submitMessage());

        this.addToolbarHelp();

        mPostRequest = (PostRequest) this.getFragmentManager().findFragmentByTag("PostRequest");
    }

    private void _getTeachers() {
        // An existing tagged fragment is reused so that recreation does not start a second lookup.
        // A new request is run only when none is found, for example with the query "classid=42".
        // Locale.US keeps the digits ASCII.
        mGetClassTeachersRequest = (GetClassTeachersRequest) this.getFragmentManager().findFragmentByTag("GetClassTeachersRequest");
        if (mGetClassTeachersRequest == null) {
            mGetClassTeachersRequest = new GetClassTeachersRequest();
            this.addFragment(mGetClassTeachersRequest, "GetClassTeachersRequest");
            mGetClassTeachersRequest.run(String.format(Locale.US, "classid=%d", mClassWebId));
        }
    }

    private void _setClass(int which)
    {
        // which indexes the student's class list in the same order as the names in the selection
        // dialog.
        mClassWebId = mStudent.getClasses().get(which).getWebId();
        this._getTeachers();
    }

    private void _selectClass() {
        int count = mStudent.getClasses().size();
        // No classes closes the screen, and exactly one class is chosen without asking.
        if (count == 0) {
            Utils.wtf();
            this.stopActivity();
        } else if (count == 1) {
            this._setClass(0);
        } else {
            String array[] = new String[mStudent.getClasses().size()];
            int i = 0;
            for (SchoolClass clazz : mStudent.getClasses()) {
                array[i++] = clazz.getName();
            }

            this.showOptionDialog(getString(R.string.select_class), array, new OptionCancelListener() {
                @Override public void onOptionSelected(int which) { ContactTeacherActivity.this._setClass(which); }
                @Override public void onOptionCanceled() { ContactTeacherActivity.this.stopActivity(); }
            });
        }
    }

    private void _setClassTeacher(GetClassTeachersRequest.Response.ClassTeacherData teacher)
    {
        // This id is the teacher that submitMessage later sends to.
        mTeacherWebId = teacher.getId();
        mNavBar.setTitle(String.format(getString(R.string.email_to), teacher.getName()));
    }

    private void _selectTeacher(final ArrayList<GetClassTeachersRequest.Response.ClassTeacherData> teachers) {
        int count = teachers.size();
        // A single teacher is chosen without asking. Any other count, zero included, shows the
        // dialog, and cancelling it closes the screen.
        if (count == 1) {
            this._setClassTeacher(teachers.get(0));
        } else {
            String array[] = new String[teachers.size()];
            int i = 0;
            for (GetClassTeachersRequest.Response.ClassTeacherData teacher : teachers) {
                array[i++] = teacher.getName();
            }

            this.showOptionDialog(getString(R.string.select_teacher), array, new OptionCancelListener() {
                @Override public void onOptionSelected(int which) { ContactTeacherActivity.this._setClassTeacher(teachers.get(which)); }
                @Override public void onOptionCanceled() { ContactTeacherActivity.this.stopActivity(); }
            });
        }
    }

    private void submitMessage() {
        // Checks run in order: network first, then sample user, then the send. Only the send
        // disables the button.
        if (!WebUtils.networkAvailable()) {
            this.showAlert(getString(R.string.error_no_network));
        } else if (mUser.isSample()) {
            this.showAlert(getString(R.string.sample_no_email));
        } else {
            mSubmit.setEnabled(false);     // Re-enabled during failure processing
            mPostRequest = new PostRequest();
            this.addFragment(mPostRequest, "PostRequest");
            // The subject comes from a string resource, and the student id may be 0.
            mPostRequest.contactTeacher(mTeacherWebId, mStudentWebId, getString(R.string.email_regarding), mMessage.getText().toString());
        }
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
        if (request == mGetClassTeachersRequest) {
            GetClassTeachersRequest.Response classTeachers = (GetClassTeachersRequest.Response) response;
            this._selectTeacher(classTeachers.Teachers);
            this.removeFragment(mGetClassTeachersRequest);
            mGetClassTeachersRequest = null;
        } else if (request == mPostRequest) {
            // Dialog id 0 marks success, and onConfirmClicked closes the screen for it.
            this.showConfirmDialog(getString(R.string.your_message), 0, false, true);
            this.removeFragment(mPostRequest);
            mPostRequest = null;
        }
    }

    @Override
    public void webRequestFailed(WebRequest request, String error) {
        if (request == mGetClassTeachersRequest) {
            // A failed teacher lookup is logged; without a known teacher the screen is closed.
            Log.e("GetClassTeachersRequest", error);
            this.removeFragment(mGetClassTeachersRequest);
            mGetClassTeachersRequest = null;
            // A teacher id that came from the intent keeps the screen usable after a failed
            // lookup.
            if (mTeacherWebId == 0) {
                this.stopActivity();
            }
        } else if (request == mPostRequest) {
            // Dialog id 1 leaves the screen open, and re-enabling the button allows a retry.
            this.showConfirmDialog(error, 1, false, false);
            this.removeFragment(mPostRequest);
            mPostRequest = null;
            mSubmit.setEnabled(true);
        } else {
            Utils.wtf();
        }
    }

    /////////////////
    // BaseActivity
    /////////////////

    @Override
    protected void onConfirmClicked(long id) {
        // Only the success dialog (id 0) closes the screen; the error dialog just dismisses.
        if (id == 0) {
            this.stopActivity();
        }
    }
}
