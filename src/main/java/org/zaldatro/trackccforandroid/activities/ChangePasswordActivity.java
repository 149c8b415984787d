/*
 * Lets the signed-in user set a new password, either by choice or when launched with an
 * "OldPassword" extra that forces a change. The Done key and the button both call
 * attemptChangePassword. It checks the typed old password against the stored account password and
 * the new one for length, then creates a PostRequest fragment and sends the change. The result
 * comes back through webRequestCompleted or webRequestFailed, and both remove the fragment and
 * clear mPostRequest so another attempt can start. While the request is pending, showProgress
 * swaps the form for a progress view.
 */
package org.zaldatro.trackccforandroid.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;

public class ChangePasswordActivity extends BaseActivity implements WebRequest.WebRequestListener {

    // UI references.
    private View mChangePasswordFormView;
    private View mProgressView;
    private EditText mOldPasswordView;
    private EditText mNewPasswordView;

    private PostRequest mPostRequest;
    /**
     * True only when launched with an OldPassword extra; in that forced mode the left button logs
     * out instead of simply leaving, and a success also clears the user's need-change flag.
     */
    private boolean mNeedChangePassword;
    private String mOldPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class declines creation, all setup is skipped and every view field stays
        // null.
        if (!shouldCreate()) {
            return;
        }
        setContentView(R.layout.activity_change_password);

        Intent intent = getIntent();
        mOldPassword = intent.getStringExtra("OldPassword");
        mNeedChangePassword = (mOldPassword != null);

        mNavBar.hideRightButton(true);
        // In forced mode the left button logs out, returns to the main activity and returns false;
        // otherwise it returns true.
        setLeftButtonOnClickListener(v -> {
            if (mNeedChangePassword) {
                mApp.logout();
                returnToMainActivity();
                return false;
            }
            return true;
        });

        mNavBar.setTitle(getString(R.string.title_activity_change_password));
        addToolbarHelp();

        // Set up the change password form.
        mOldPasswordView = (EditText) findViewById(R.id.old_password);
        mNewPasswordView = (EditText) findViewById(R.id.new_password);
        // The old-password row is hidden but filled with the extra, so attemptChangePassword still
        // compares that value with the stored account password.
        if (mNeedChangePassword) {
            LinearLayout layout = findViewById(R.id.old_password_layout);
            layout.setVisibility(View.GONE);
            mOldPasswordView.setText(mOldPassword);
        }

        mNewPasswordView
                .setOnEditorActionListener((textView, id, keyEvent) -> {
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                        attemptChangePassword();
                        return true;
                    }
                    return false;
                });

        Button mChangePasswordButton = (Button) findViewById(R.id.change_password);
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptChangePassword();
            }
        });

        mChangePasswordFormView = findViewById(R.id.change_password_form);
        mProgressView = findViewById(R.id.change_password_progress);

        // Picks up a PostRequest fragment still registered under that tag, so
        // attemptChangePassword treats a request already in flight as pending.
        mPostRequest = (PostRequest) getFragmentManager().findFragmentByTag("PostRequest");
    }

    private void attemptChangePassword() {
        // Only one request at a time: any attempt is ignored while mPostRequest is set.
        if (mPostRequest != null) {
            return;
        }

        // Both values are trimmed, so leading and trailing spaces never count toward a match or
        // the length rule.
        String oldPassword = mOldPasswordView.getText().toString().trim();
        String newPassword = mNewPasswordView.getText().toString().trim();

        View focusView = null;
        boolean cancel = false;

        String accountPassword = mApp.getAccountPassword();
        // Calling equals on the typed text means a null stored password simply counts as a
        // mismatch.
        if (!oldPassword.equals(accountPassword)) {
            showAlert(getString(R.string.error_incorrect_password));
            focusView = mOldPasswordView;
            cancel = true;
        }

        if (!isPasswordValid(newPassword)) {
            showAlert(getString(R.string.error_invalid_password));
            // Both alerts may show, but focus goes to the first failing field, the old password
            // when both fail.
            if (!cancel) {
                focusView = mNewPasswordView;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);

            mPostRequest = new PostRequest();
            addFragment(this.mPostRequest, "PostRequest");
            mPostRequest.changePassword(mApp.getAccountName(), null, oldPassword, newPassword, 0);
        }
    }

    private boolean isPasswordValid(String password) {
        // Requires at least six characters after trimming: "abc123" passes, "abc12" fails.
        return password.length() > 5;
    }

    /**
     * Shows the progress UI and hides the change password form.
     */
    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and set again when the fade ends, so the form and the spinner
        // finish in the right state.
        mChangePasswordFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mChangePasswordFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mChangePasswordFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void webRequestCompleted(WebRequest webRequest, Object result) {
        Log.d("ChangePasswordActivity", "Completed");
        Toast.makeText(this, getString(R.string.password_changed), Toast.LENGTH_SHORT).show();

        // The new password is read back from the field, which stays unchanged during the request,
        // then stored and committed on the account.
        String newPassword = mNewPasswordView.getText().toString().trim();
        mApp.setAccountPassword(newPassword);
        mApp.commitAccount();

        // Only a forced change clears the user's need-change flag and saves the user.
        if (mNeedChangePassword) {
            User user = mApp.getCurrentUser();
            user.setNeedChangePassword(false);
            user.save();
        }
        removeFragment(this.mPostRequest);
        mPostRequest = null;

        stopActivity();
    }

    @Override
    public void webRequestFailed(WebRequest webRequest, String reason) {
        showProgress(false);
        Log.d("ChangePasswordActivity", reason);
        // A cancelled request fails silently; any other reason is shown through
        // showAlertStripCode, with focus back on the new password.
        if (!reason.equals(getString(R.string.error_cancelled))) {
            showAlertStripCode(reason);
            mNewPasswordView.requestFocus();
        }
        removeFragment(this.mPostRequest);
        mPostRequest = null;
    }
}
