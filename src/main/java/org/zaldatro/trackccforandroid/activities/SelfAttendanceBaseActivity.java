/*
 * Shared flow for screens where a student records their own check-in, check-out or absence for the
 * current class. Subclasses call setAttendance to create or update the student's record for the
 * current mode, then call postAttendance. For a sample user, postAttendance reports success at
 * once; otherwise it sends the record through a PostRequest fragment and shows progress. The web
 * callbacks drop the fragment and read the response status. On success or an already-recorded
 * answer, they save the records locally, show a timed dialog and return to the user screen.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.postrequests.PostAttendanceResponse;

public abstract class SelfAttendanceBaseActivity extends BaseActivity implements
        WebRequest.WebRequestListener
{
    protected Student mStudent;
    protected SchoolClass mClass;
    /**
     * The post fragment in flight; non-null only while a post is running, and found again by its
     * "PostRequest" tag when the activity is recreated.
     */
    private PostRequest mPostRequest;

    @Override
    public boolean isCheckout()
    {
        return mApp.isCheckoutRaw();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (shouldCreate())
        {
            if (mUser == null)
            {
                Utils.wtf();
            }
            else
            {
                mClass = mUser.getSchoolClass();
                mStudent = mUser.getStudent();
                // Picks up a post still running from before the activity was recreated; null when
                // there is none.
                mPostRequest = (PostRequest)getFragmentManager().findFragmentByTag("PostRequest");
            }
        }
    }
    @Override
    protected void onStop()
    {
        // Hides the progress indicator whenever the screen stops, even if a post is still running.
        super.onStop();
        hideProgress();
    }

    /**
     * Creates or updates the student's attendance for the current mode. Null notes or answers keep
     * the stored values. Date, updated and created times are reset to now on every call, so
     * created equals updated afterwards.
     */
    protected void setAttendance(Attendance.AttendanceValue value, String notes, ArrayList<Integer> answers)
    {
        Attendance attendance;
        if (mStudent.getAttendance(isCheckout()) == null)
        {
            // this attendance has never been entered - use today's date and
            // current time.
            attendance = new Attendance(Calendars.today(), System.currentTimeMillis(), isCheckout());
            attendance.setStudent(mStudent);
            attendance.setSchoolClass(mClass);
            mStudent.setAttendance(attendance, isCheckout());
        }
        // get the existing self attendance
        attendance = mStudent.getAttendance(isCheckout());
        attendance.setSchoolClass(mClass);
        attendance.setValue(value);
        if (notes != null)
        {
            attendance.setNotes(notes);
        }
        if (answers != null)
        {
            attendance.setAnswers(answers);
        }
        attendance.setDate(Calendars.today()); // just to be totally current
        attendance.setUpdated(System.currentTimeMillis()); // just to be totally current
        attendance.setCreated(attendance.getUpdated());
    }

    protected void postAttendance(boolean scannedQR)
    {
        // Sample users skip the server and go straight to the local save and the success message.
        if (mUser.isSample())
        {
            _reportSuccess();
        }
        else
        {
            // The fragment is tagged so onCreate can find it again after recreation; its result
            // arrives in webRequestCompleted or webRequestFailed.
            addFragment(mPostRequest = new PostRequest(), "PostRequest");
            mPostRequest.postAttendance(mStudent.getAttendance(isCheckout()), scannedQR);
            showProgress();
        }
    }

    /**
     * True while a post fragment exists, from postAttendance until either web callback clears it.
     */
    protected boolean isPostingAttendance()
    {
        return mPostRequest != null;
    }

    /**
     * Saves the records locally, then shows messageId for the given number of seconds before
     * checking for user data updates and returning to the user screen. For example, the dialog
     * stays 2 seconds after a normal report and 10 after an already-recorded answer.
     */
    private void _saveAndExit(int messageId, long seconds)
    {
        Attendance attendance = mStudent.getAttendance(isCheckout());
        if (mStudent.getAttendance(isCheckout()) != null)
        {
            // make sure the class object has a record for today with a Present value
            if (mClass.getClassAttendance(isCheckout()) == null)
            {
                // persist the default Present attendance record
                Attendance classAttendance = new Attendance(attendance.getDate(), attendance.getCreated(), attendance.isCheckout());
                // The class record copies the student record's date, created time and mode, so
                // both describe the same moment.
                classAttendance.setValue(Attendance.AttendanceValue.Present);
                classAttendance.setSchoolClass(mClass);
                classAttendance._save();
            }
            attendance._save();
        }
        else
        {
            Utils.debugWtf();
        }
        showOkDialog(getString(messageId), seconds, () ->
        {
            checkUserDataUpdates();
            returnToUserActivity();
        });
    }

    /**
     * An AbsentExcused record reports an absence; any other value reports a check-in or check-out
     * depending on the mode.
     */
    private void _reportSuccess()
    {
        int messageId;
        Attendance attendance = mStudent.getAttendance(isCheckout());
        if (attendance != null && attendance.getValue() == Attendance.AttendanceValue.AbsentExcused)
        {
            messageId = R.string.absence_reported;
        }
        else
        {
            messageId = isCheckout() ? R.string.checkout_reported : R.string.checkin_reported;
        }
        _saveAndExit(messageId, 2);
    }

    @Override
    public void webRequestCompleted(WebRequest request, Object result)
    {
        removeFragment(mPostRequest);
        mPostRequest = null;
        // Results of any other type only end the request and hide progress.
        if (result instanceof PostAttendanceResponse)
        {
            PostAttendanceResponse postAttendanceResponse = (PostAttendanceResponse)result;
            // attendance was already recorded on the server
            if (postAttendanceResponse.Status == -3)
            {
                _saveAndExit(isCheckout() ? R.string.checkout_already_recorded
                        : R.string.checkin_already_recorded, 10);
            }
            else if (postAttendanceResponse.Status != 0)
            {
                // Any other non-zero status shows a generic error and keeps the user on this
                // screen without saving.
                showAlert(getString(R.string.error_rest));
            }
            else
            {
                _reportSuccess();
            }
        }
        hideProgress();
    }

    @Override
    public void webRequestFailed(WebRequest request, String message)
    {
        // A failed request clears the fragment and shows the returned message; nothing is saved
        // locally.
        removeFragment(mPostRequest);
        mPostRequest = null;
        showAlertStripCode(message);
        hideProgress();
    }
}
