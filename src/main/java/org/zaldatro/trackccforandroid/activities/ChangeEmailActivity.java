/*
 * Changes the account's sign-in email after checking the new address's format and that the typed
 * password matches the stored one. attemptChangeEmail validates the input, swaps the form for a
 * spinner and starts a PostRequest held in a fragment tagged "PostRequest". That request reports
 * back through webRequestCompleted or webRequestFailed. On success, the new address is stored on
 * the account and the current user and the activity closes; on failure, the form returns with an
 * alert.
 */
package org.zaldatro.trackccforandroid.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;

public class ChangeEmailActivity extends BaseActivity implements WebRequest.WebRequestListener {

    private EditText mNewEmailView;
    private EditText mConfirmPasswordView;

    private View mChangeEmailFormView;
    private View mProgressView;

    private PostRequest mPostRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!shouldCreate()) return;

        setContentView(R.layout.activity_change_email);

        getIntent();

        mNavBar.hideRightButton(true);

        mNavBar.setTitle(getString(R.string.change_email_title));

        addToolbarHelp();

        EditText oldEmail = findViewById(R.id.old_email);
        oldEmail.setText(mApp.getAccountName());

        mNewEmailView = findViewById(R.id.new_email);

        mConfirmPasswordView = findViewById(R.id.confirm_password);
        mConfirmPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptChangeEmail();
                return true;
            }
            return false;
        });

        Button changeEmailButton = findViewById(R.id.change_email);
        changeEmailButton.setOnClickListener(view -> attemptChangeEmail());

        mChangeEmailFormView = findViewById(R.id.change_email_form);
        mProgressView = findViewById(R.id.change_email_progress);

        // Picks up a request fragment left under the same tag, so attemptChangeEmail keeps
        // ignoring taps while that request is pending.
        mPostRequest = (PostRequest)getFragmentManager().findFragmentByTag("PostRequest");
    }

    private void attemptChangeEmail() {
        // A non-null request means one is in flight; this blocks a second submission until a
        // callback clears it.
        if (mPostRequest != null)
            return;

        String newEmail = mNewEmailView.getText().toString().trim();
        String confirmPassword = mConfirmPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (!isEmailValid(newEmail)) {
            showAlert(getString(R.string.error_invalid_email));
            focusView = mNewEmailView;
            cancel = true;
        }

        // Check that the password matches the account's password.
        if (!confirmPassword.equals(mApp.getAccountPassword())) {
            showAlert(getString(R.string.error_incorrect_password));
            // Both checks run and each failure shows its own alert, but focus goes to the first
            // failing field, the new email if both fail.
            if (!cancel) {
                focusView = mConfirmPasswordView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the change request.
            showProgress(true);

            mPostRequest = new PostRequest();
            addFragment(mPostRequest, "PostRequest");

            // The current account name and stored password go with the request alongside the
            // trimmed new address.
            mPostRequest.changeEmail(mApp.getAccountName(), mApp.getAccountPassword(), newEmail);
        }
    }

    private boolean isEmailValid(String email) {
        return Utils.validateEmail(email);
    }

    /**
     * Shows the progress UI and hides the change email form.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The fade runs over the platform's short animation time; visibility is set at once and
        // again when the fade ends.
        mChangeEmailFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mChangeEmailFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mChangeEmailFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void webRequestCompleted(WebRequest request, Object response) {
        Log.d("ChangeEmailActivity", "Completed");

        Toast.makeText(this, getString(R.string.email_changed), Toast.LENGTH_SHORT).show();

        // The new address is read again from the field, which stays hidden while the request runs.
        // It is then stored as the account name, committed, and saved on the current user.
        String newEmail = mNewEmailView.getText().toString().trim();
        mApp.setAccountName(newEmail);
        mApp.commitAccount();
        mApp.getCurrentUser().setEmail(newEmail);
        mApp.getCurrentUser().save();

        removeFragment(mPostRequest);
        mPostRequest = null;

        stopActivity();
    }

    public void webRequestFailed(WebRequest request, String e) {
        showProgress(false);

        Log.d("ChangeEmailActivity", e);

        // Any message containing "409" is replaced by the account-already-exists text before it is
        // shown.
        if (e.contains("409"))
            e = getString(R.string.account_already_exists);

        // A cancellation shows no alert; any other message is shown through showAlertStripCode,
        // and focus returns to the new email field.
        if (!e.equals(getString(R.string.error_cancelled))) {
            showAlertStripCode(e);
            mNewEmailView.requestFocus();
        }

        // Clearing the reference lets attemptChangeEmail accept a new submission.
        removeFragment(mPostRequest);
        mPostRequest = null;
    }
}
