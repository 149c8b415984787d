/*
 * Shows and edits the signed-in user's account: first and last name fields, read-only email,
 * account type, admin email and expiration, plus buttons for upgrading, changing email or
 * password, signing out and deleting the account. onCreate wires the views and listeners, and both
 * onResume and onGetAccountInfo refill the controls from mUser and mAccount. Done either saves
 * locally when the names are unchanged, or sends a GetAccountRequest and leaves closing to
 * webRequestCompleted. Sign-out and deletion each pass through two confirm dialogs, chained by
 * request ids in onConfirmClicked. Pending web requests live in tagged fragments, so onCreate can
 * pick them up again after the activity is recreated.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.DeleteAccountRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetAccountRequest;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class MyAccountActivity extends BaseActivity  implements ComboBox.ComboBoxListener, WebRequest.WebRequestListener
{
    /**
     * Ids passed to showConfirmDialog and switched on in onConfirmClicked; confirming
     * LOGOUT_REQUEST can lead to REALLY_LOGOUT_REQUEST, and confirming DELETE_ACCOUNT_REQUEST
     * always leads to REALLY_DELETE_ACCOUNT_REQUEST.
     */
    private static final int LOGOUT_REQUEST = 1;
    private static final int REALLY_LOGOUT_REQUEST = 2;
    private static final int DELETE_ACCOUNT_REQUEST = 3;
    private static final int REALLY_DELETE_ACCOUNT_REQUEST = 4;

    /**
     * Fetched once in onCreate; it stays null if onCreate returned early, which onResume checks
     * for.
     */
    private User mUser;
    private ComboBox mFirstName;
    private ComboBox mLastName;
    private ComboBox mEmail;
    private ComboBox mSubscriptionType;
    private ComboBox mAdminEmail;
    private ComboBox mExpirationDate;
    private Button mProTrialButton;
    /**
     * Set by cbOnEditDone and onPhotoEdit; mImageModified only by onPhotoEdit. Nothing in this
     * class resets either flag.
     */
    private boolean mModified;
    private boolean mImageModified;

    /**
     * A non-null request field means that request is in flight; webRequestFailed relies on this to
     * decide which fragment to remove.
     */
    private DeleteAccountRequest mDeleteRequest;
    private GetAccountRequest mGetAccountRequest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Returning here leaves mUser null, so onResume stops the activity.
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_my_account);

        mUser = mApp.getCurrentUser();
        if (mUser == null)
        {
            Utils.wtf();
            stopActivity();
            return;
        }

        mNavBar.createLeftCancelButton();
        mNavBar.createRightDoneButton();
        mNavBar.setTitle(getString(R.string.title_activity_my_account));

        setRightButtonOnClickListener( v -> {
            View view = getCurrentFocus();
            if (view != null)
                view.clearFocus();

            // Names are compared after trimming, so a stored "Ann" and a field holding " Ann "
            // count as equal and no server request is made.
            if (Utils.equals(mUser.getFirstName(), mFirstName.getText().trim()) &&
                    Utils.equals(mUser.getLastName(), mLastName.getText().trim()))
            {
                if (mModified)
                {
                    // Teachers acting as another teacher save and upload only when the photo
                    // changed; other teachers mark their record dirty, save it and post all
                    // teacher data.
                    if (mUser.getCurrentRole() == User.Role.Teacher)
                    {
                        Teacher teacher = mUser.getTeacher();
                        if (mApp.isOtherTeacher())
                        {
                            if (mImageModified)
                            { // No extra upload required unless image was modified
                                teacher._save();
                                getWeb().postImage(mUser, false);
                            }
                        }
                        else
                        {
                            teacher.setDirty(true);
                            teacher.save();
                            getWeb().postTeacherData();
                        }
                    }
                    else if (mUser.getCurrentRole() != User.Role.Guest)
                    {
                        mUser.save();
                        if (mImageModified)
                        {
                            getWeb().postImage(mUser, false);
                            SystemClock.sleep(100);
                        }
                    }
                }
                // Else no change to name
                stopActivity();
            }
            else
            {
                // Sends the trimmed new names together with the account email and password; the
                // screen stays open until webRequestCompleted sees status 0.
                mGetAccountRequest = new GetAccountRequest();
                addFragment(mGetAccountRequest, "GetAccountRequest");
                mGetAccountRequest.run(
                        "FirstName=" + WebUtils.URLEncode(mFirstName.getText().trim()),
                        "LastName=" + WebUtils.URLEncode(mLastName.getText().trim()),
                        "EmailAddress=" + WebUtils.URLEncode(mAccount.getEmail()),
                        "password=" + WebUtils.URLEncode(mAccount.getPassword()));
            }
            return false;
        });
        setLeftButtonOnClickListener( v -> {
            stopActivity();
            return false;
        });

        mFirstName = findViewById(R.id.fname);
        mFirstName.setListener(this);
        mLastName = findViewById(R.id.lname);
        mLastName.setListener(this);

        mEmail = findViewById(R.id.email);
        mEmail.setReadOnly(true);

        mSubscriptionType = findViewById(R.id.subscription_type);
        // Admins see the subscription title and everyone else sees the account-type title; the
        // text itself is filled in by _updateControls.
        mSubscriptionType.setTitleText(getString(mApp.isAdmin() ?
                R.string.subscription : R.string.account_type));
        mSubscriptionType.setReadOnly(true);
        mSubscriptionType.setVisibility(mApp.isReviewMode() ? View.GONE : View.VISIBLE);

        mAdminEmail = findViewById(R.id.admin_email);
        mAdminEmail.setReadOnly(true);
        mAdminEmail.setVisibility(mApp.isSchoolTeacher() ? View.VISIBLE : View.GONE);

        mExpirationDate = findViewById(R.id.expiration_date);
        mExpirationDate.setReadOnly(true);
        // Visibility is set again in _updateControls, because account info arriving later can
        // change the conditions.
        mExpirationDate.setVisibility(_showExpiration() ? View.VISIBLE : View.GONE);

        mProTrialButton = findViewById(R.id.pro_trial);
        mProTrialButton.setText(R.string.pro_trial);
        mProTrialButton.setOnClickListener(v -> requestProTrial());
        mProTrialButton.setVisibility(_showProTrial() ? View.VISIBLE : View.GONE);

        Button upgradeButton = findViewById(R.id.update_subscription);
        upgradeButton.setText(mAccount.getProPurchaseText());
        upgradeButton.setOnClickListener(v -> {
            HashMap<String, Object> extras = new HashMap();
            extras.put("Title", mAccount.getProPurchaseText());
            extras.put("URL", mApp.getProPurchasePath());
            startActivity(WebViewActivity.class, extras, false);
        });
        // Shown only to a teacher or admin who is not acting as another teacher and not in review
        // mode, and only when the user is an admin or holds a teacher account.
        upgradeButton.setVisibility(mApp.isTeacherOrAdmin() && !mApp.isOtherTeacher()
                && !mApp.isReviewMode() && (mApp.isAdmin() || mAccount.isTeacherAccount()) ?
                View.VISIBLE : View.GONE);

        Button devicesButton = findViewById(R.id.manage_devices);
        devicesButton.setOnClickListener( v -> {
            HashMap<String, Object> extras = new HashMap();
            extras.put("Title", Utils.toTitleCase(getString(R.string.manage_devices)));
            // Admin accounts get an extra query flag on the device-management page URL.
            extras.put("URL", WebUtils.getWsDomain() +
                    "members/managedevices" + (mAccount.isAdmin() ? "?isadm=1" : ""));
            startActivity(WebViewActivity.class, extras, false);
        });
        devicesButton.setVisibility(View.GONE);

        Button emailButton = findViewById(R.id.changeemail);
        // Users with a positive self-assess-only value cannot change their email.
        emailButton.setVisibility(mUser.getSelfAssessOnly() > 0 ? View.GONE : View.VISIBLE);
        emailButton.setOnClickListener( v -> {
           startActivity(ChangeEmailActivity.class, 0, null, false);
        });
        Button passwordButton = findViewById(R.id.changepassword);
        passwordButton.setOnClickListener( v -> {
            startActivity(ChangePasswordActivity.class, 0, null, false);
        });
        Button signOutButton = findViewById(R.id.signout);
        signOutButton.setOnClickListener( v -> showConfirmDialog(getString(
                R.string.confirm_sign_out), LOGOUT_REQUEST, true, false));

        // Deletion is offered only for non-sample users whose self-assess-only value is 0.
        if (!mUser.isSample() && mUser.getSelfAssessOnly() == 0)
            mToolBar.addButton(ToolbarButton.Name.DeleteAccount, v ->
                showConfirmDialog(getString(R.string.delete_account),
                        DELETE_ACCOUNT_REQUEST, true, true));

        addToolbarHelp();

        // Resume web requests if activity was recreated
        mDeleteRequest = (DeleteAccountRequest)
                getFragmentManager().findFragmentByTag("DeleteAccountRequest");
        // findFragmentByTag returns null when no request was pending, so the fields keep their
        // "nothing in flight" meaning.
        mGetAccountRequest = (GetAccountRequest)
                getFragmentManager().findFragmentByTag("GetAccountRequest");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume()
    {
        super.onResume();
        if (mUser == null)
        {
            Utils.wtf();
            stopActivity();
        }
        else
        {
            _updateControls();
            // The reply reaches onGetAccountInfo, which runs _updateControls a second time with
            // fresh account data.
            getWeb().getAccountInfo();
        }
    }

    private boolean _showExpiration()
    {
        // Example: a paid, non-sample admin account with an expiration of 0 still hides the row.
        return mAccount.isAdmin() && !mAccount.isFree() && !mUser.isSample() &&
                            mAccount.getExpiration() != 0 && !mApp.isReviewMode();
    }

    private boolean _showProTrial()
    {
        // The trial is offered only to teacher accounts that allow it, outside review mode and not
        // while acting as another teacher.
        return mAccount.allowTrial() && mAccount.isTeacher() &&
                !mApp.isOtherTeacher() && !mApp.isReviewMode();
    }

    private void _setStatus()
    {
        // && binds tighter than ||, so the flag is true for any admin, or for a teacher who is not
        // a school teacher.
        setStatusText(Utils.versionText(true, mApp.isAdmin() ||
                mApp.isTeacher() && !mApp.isSchoolTeacher()));
    }

    private void _updateControls()
    {
        // The fields are overwritten from mUser on every resume and account-info reply, so text
        // typed but not yet saved is replaced.
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getLastName());
        mEmail.setText(mUser.getEmail());
        if (mApp.isSchoolTeacher())
        {
            // A school teacher without a teacher record is unexpected; the admin email is left
            // unchanged.
            if (mUser.getTeacher() != null)
                mAdminEmail.setText(mUser.getTeacher().getAdminEmail());
            else
                Utils.wtf();
        }
        // Admins see the school free or pro label based on mAccount.isFree(); other users see
        // their role's display value in title case.
        String title = mApp.isAdmin() ?
                getString(mAccount.isFree() ? R.string.school_free : R.string.school_pro) :
                Utils.toTitleCase(mApp.getCurrentRole().getDisplayValue());
        mSubscriptionType.setText(title);
        mExpirationDate.setVisibility(_showExpiration() ? View.VISIBLE : View.GONE);
        if (_showExpiration())
            mExpirationDate.setText(Dates.toAbbrevDateString(mAccount.getExpiration()));

        mProTrialButton.setVisibility(_showProTrial() ? View.VISIBLE : View.GONE);

        _updateImage();
        _setStatus();
    }

    @Override
    public void onGetAccountInfo()
    {
        super.onGetAccountInfo();
        _updateControls();
    }

    @Override
    public void cbOnButtonClicked(ComboBox sender, ImageViewEx button) {}

    @Override
    public void cbOnEditDone(ComboBox sender, TextView view, int vkey)
    {
        // Any finished edit counts, even one that leaves the text unchanged; the flag only matters
        // on Done's equal-names path.
        mModified = true;
    }

    @Override
    protected void onConfirmClicked(long requestId)
    {
        // The request id arrives as a long and is narrowed to match the int constants.
        switch ((int)requestId)
        {
            case REALLY_LOGOUT_REQUEST:
                mApp.logout();
                // The unregistered-device flag is cleared only on this path, not on the direct
                // logout in LOGOUT_REQUEST.
                mApp.setUnregisteredDevice(false);
                returnToMainActivity();
                break;

            case LOGOUT_REQUEST:
                // For non-teachers, the update time is reset to the distant past and the upload
                // and download times are cleared, then saved before logging out.
                if (mUser.getCurrentRole() != User.Role.Teacher)
                {
                    mUser.setUpdated(Calendars.distantPast());
                    mUser.resetLastUploadTime();
                    mUser.resetLastDownloadTime();
                    mUser.save();
                }
                // A second warning appears only when a real, writable account has modified data;
                // otherwise logout happens at once.
                if (mUser.isModified() && !mUser.isSample() && !mAccount.isReadOnly())
                    showConfirmDialog(getString(R.string.data_lost_alert), REALLY_LOGOUT_REQUEST, true, true);
                else
                {
                    mApp.logout();
                    returnToMainActivity();
                }
                break;

            case DELETE_ACCOUNT_REQUEST:
                showConfirmDialog(getString(R.string.really_delete_account),
                        REALLY_DELETE_ACCOUNT_REQUEST, true, true);
                break;

            case REALLY_DELETE_ACCOUNT_REQUEST:
                mDeleteRequest = new DeleteAccountRequest();
                // The tag matches the one onCreate searches for, so the request can be recovered
                // after recreation.
                addFragment(mDeleteRequest, "DeleteAccountRequest");
                mDeleteRequest.run(
                        "EmailAddress=" + WebUtils.URLEncode(mAccount.getEmail()),
                        "password=" + WebUtils.URLEncode(mAccount.getPassword()));
                break;
        }
    }

    private void _updateImage()
    {
        // A student without their own image shows the selected student's photo when one exists; in
        // every other case the user's own photo is shown.
        if (mApp.getCurrentRole() == User.Role.Student &&
                mUser.getSelf() != null && !mUser.getSelf().hasImage())
        {
            Student student = mUser.getContact().getSelectedStudent();
            if (student != null)
                updateStudentPhoto(student, true);
            else
                mUser.setPhotoInView(this, true);
        }
        else
            mUser.setPhotoInView(this, true);
    }

    @Override
    public void onDataDownload(Intent intent) {}

    @Override
    protected void onPhotoDownload(Intent intent)
    {
        _updateImage();
    }

    @Override
    protected void onPhotoEdit()
    {
        super.onPhotoEdit();

        _updateImage();
        // A photo edit counts as a change even when the names are untouched, so Done takes the
        // local-save path with an upload.
        mImageModified = true;
        mModified = true;
    }

    @Override
    public void webRequestCompleted(WebRequest request, Object result)
    {
        // Responses are told apart by request type; each branch clears its own fragment and field
        // before reading the result.
        if (request instanceof DeleteAccountRequest)
        {
            removeFragment(mDeleteRequest);
            mDeleteRequest = null;

            DeleteAccountRequest.DeleteAccountResponse response = (DeleteAccountRequest.DeleteAccountResponse)result;
            // Only status 0 logs the user out and returns to the main activity; otherwise the
            // screen stays open with an error.
            if (response.Status == 0)
            {
                mApp.logout();
                returnToMainActivity();
            }
            else
                setStatusText(getString(R.string.error_rest));
        }
        else if (request instanceof GetAccountRequest)
        {
            removeFragment(mGetAccountRequest);
            mGetAccountRequest = null;

            GetAccountRequest.GetAccountResponse response = (GetAccountRequest.GetAccountResponse)result;
            if (response.Status == 0)
            {
                // The names stored are the ones the server returned, not the field text.
                User user = mApp.getCurrentUser();
                user.setFirstName(response.FirstName);
                user.setLastName(response.LastName);
                WebService.updateSyncState(response.UpMs, response.SyncRequired);
                if (user.getCurrentRole() == User.Role.Teacher)
                {
                    Teacher teacher = user.getTeacher();
                    teacher.setFirstName(user.getFirstName());
                    teacher.setLastName(user.getLastName());
                    // The split is the same as on Done: another teacher's record is saved locally
                    // only, while the user's own teacher record is marked dirty, saved and posted.
                    if (mApp.isOtherTeacher())
                        teacher._save();
                    else
                    {
                        teacher.setDirty(true);
                        teacher.save();
                        getWeb().postTeacherData();
                    }
                }
                else
                    user.save();

                stopActivity();
            }
            else
                setStatusText(getString(R.string.error_rest));
        }
    }

    @Override
    public void webRequestFailed(WebRequest request, String reason)
    {
        // Only one request is cleared per failure, and a pending delete is checked first.
        setStatusText(reason);
        if (mDeleteRequest != null)
        {
            removeFragment(mDeleteRequest);
            mDeleteRequest = null;
        }
        else if (mGetAccountRequest != null)
        {
            removeFragment(mGetAccountRequest);
            mGetAccountRequest = null;
        }
    }
}
