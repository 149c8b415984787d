/*
 * Lets a user reset a password, either by asking the server to mail a new one or, for a student
 * who has no email, by setting it to the teacher's default password. onCreate reads the "Email"
 * and "NonEmail" extras, then picks the help text and whether the button shows. A tap runs
 * attemptResetPassword, which adds a PostRequest fragment and starts the call. The result arrives
 * through webRequestCompleted or webRequestFailed. Both remove the fragment and clear
 * mPostRequest, so a non-null mPostRequest means a request is in flight.
 */
package org.zaldatro.trackccforandroid.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;

@SuppressWarnings("unused")
public class ResetPasswordActivity extends BaseActivity implements WebRequest.WebRequestListener {

    private String mEmail;
    /**
     * Identifier of a student without an email. When it is non-empty, attemptResetPassword makes
     * the change-password call instead of the reset call.
     */
    private String mNonEmail;
    private View mProgressView;
    private View mResetPasswordFormView;
    private PostRequest mPostRequest;
    /**
     * Set once in onCreate and used only for the help text and the success toast.
     * attemptResetPassword checks mNonEmail on its own.
     */
    private boolean isNonEmail;

    //================================================================================
    // Activity overrides
    //================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }
        setContentView(R.layout.activity_reset_password);

        Intent intent = getIntent();
        mEmail = intent.getStringExtra("Email");
        mNonEmail = intent.getStringExtra("NonEmail");
        // True only in a teacher or admin session with a non-empty NonEmail extra. A student
        // session that carries the extra still gets false here.
        isNonEmail = mApp.isTeacherOrAdmin() && !TextUtils.isEmpty(mNonEmail);

        // A student whose stored email passes emailLooksLikeNonEmail cannot reset it here. This
        // flag hides the button further down and shows the teacher hint instead.
        boolean isStudentWithNoEmail = mAccount.isStudent() &&
            mEmail != null && Utils.emailLooksLikeNonEmail(mEmail) ? true : false;

        String helpText;
        if (isStudentWithNoEmail) {
            helpText = "Your teacher can reset your password for you";
        } else if (isNonEmail) {
            helpText = "Reset this student's password to:\n\n" + _defaultPassword();
        } else {
            helpText = "Tap the button to receive a new password for:\n\n" + mEmail;
        }
        TextView help = (TextView) findViewById(R.id.help);
        help.setText(helpText);

        // Set up the navigation bar.
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.reset_pasword_title));
        addToolbarHelp();

        Button buttonResetPassword = (Button) findViewById(R.id.reset_password);
        buttonResetPassword.setOnClickListener(v -> attemptResetPassword());
        buttonResetPassword.setVisibility(isStudentWithNoEmail ? View.GONE : View.VISIBLE);

        mResetPasswordFormView = findViewById(R.id.reset_password_form);
        mProgressView = findViewById(R.id.reset_password_progress);

        // Picks up a fragment already registered under the "PostRequest" tag. A request started
        // before the activity was recreated then still blocks a second one in
        // attemptResetPassword.
        mPostRequest = (PostRequest) getFragmentManager().findFragmentByTag("PostRequest");
    }

    private String _defaultPassword() {
        return mApp.getCurrentUser().getTeacher().getDefaultPassword();
    }

    private void attemptResetPassword() {
        // Ignores taps while a request is pending.
        if (mPostRequest != null) {
            return;
        }
        showProgress(true);

        mPostRequest = new PostRequest();
        addFragment(mPostRequest, "PostRequest");

        // Branches on mNonEmail alone. A non-empty value changes that student's password to the
        // teacher default, using the signed-in account's name and password. Otherwise a reset is
        // requested for mEmail.
        if (!TextUtils.isEmpty(mNonEmail)) {
            mPostRequest.changePassword(mApp.getAccountName(), mNonEmail, mApp.getAccountPassword(),
                _defaultPassword(), 1);
        } else {
            mPostRequest.resetPassword(mEmail);
        }
    }

    /**
     * Shows the progress UI and hides the reset form, or the reverse.
     */
    private void showProgress(final boolean show) {
        final int shortAnimTime = getResources().getInteger(
            android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when each fade ends, so the final state matches show
        // once the animation finishes.
        mResetPasswordFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mResetPasswordFormView.animate().setDuration(shortAnimTime)
            .alpha(show ? 0 : 1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mResetPasswordFormView.setVisibility(show ? View.GONE
                        : View.VISIBLE);
                }
            });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime)
            .alpha(show ? 1 : 0)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE
                        : View.GONE);
                }
            });
    }

    //================================================================================
    // WebRequest.WebRequestListener
    //================================================================================

    @Override
    public void webRequestCompleted(WebRequest source, Object extra) {
        Log.d("ResetPasswordActivity", "Completed");
        if (isNonEmail) {
            Toast.makeText(this, "This student\u2019s password is now: " + _defaultPassword(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.new_password_sent) + " " + mEmail, Toast.LENGTH_SHORT).show();
        }
        // The request is dropped before stopActivity closes the screen, so no pending fragment is
        // left behind.
        removeFragment(mPostRequest);
        mPostRequest = null;
        stopActivity();
    }

    @Override
    public void webRequestFailed(WebRequest source, String errMsg) {

        showProgress(false);

        Log.d("ResetPasswordActivity", errMsg);

        String friendlyErrMsg;

        // A message containing "403" is reported as a missing account, naming mNonEmail when set
        // and mEmail otherwise. Any other failure gets the generic request_failed text.
        if (errMsg.contains("403")) {
            friendlyErrMsg = (!TextUtils.isEmpty(mNonEmail) ? mNonEmail : mEmail) + " doesn't exist in ExampleCo";
        } else {
            friendlyErrMsg = getString(R.string.request_failed);
        }

        Toast.makeText(this, friendlyErrMsg, Toast.LENGTH_SHORT).show();

        // showProgress(false) above has already restored the form, so nulling mPostRequest lets
        // the user tap the button again.
        removeFragment(mPostRequest);
        mPostRequest = null;
    }
}
