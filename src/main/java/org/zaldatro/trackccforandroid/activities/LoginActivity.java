/*
 * Signs a user in for the role given by the launching intent's "Role" extra. attemptLogin checks
 * the fields, then either handles a few fixed email and password pairs on the device, switching
 * the web-service domain or generating a fake id and closing, or adds a GetAccountRequest fragment
 * and shows a progress spinner. The request reports back through webRequestCompleted or
 * webRequestFailed. Success stores or updates the local User and the app's account settings and
 * finishes unless an account restriction applies. Both callbacks remove the fragment and clear
 * mGetAccountRequest, which serves as the guard against a second attempt while one is running.
 */
package org.zaldatro.trackccforandroid.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetAccountRequest;

public class LoginActivity extends BaseActivity implements WebRequest.WebRequestListener
{
    private static final int REQUEST_READ_CONTACTS = 0;
    /**
     * Non-null while a request is running; attemptLogin returns at once in that case.
     */
    private GetAccountRequest mGetAccountRequest = null;
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Stored on the user and the app when sign-in succeeds; also named on the sign-in button.
     */
    private User.Role role;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;
        setContentView(R.layout.activity_login);

        role = User.Role.fromInteger(this.getIntent().getIntExtra("Role", 0));
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.title_activity_sign_in));
        setLeftButtonOnClickListener(view ->
        {
            // Leaving the screen with the left button clears any stored account name and password.
            mApp.setAccountName(null);
            mApp.setAccountPassword(null);
            return true;
        });
        addToolbarHelp();

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) ->
        {
            // Both the keyboard's Done action and a plain Enter key (IME_NULL) submit the form.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL)
            {
                attemptLogin();
                return true;
            }
            return false;
        });

        final Button mEmailSignInButton = (Button) findViewById(R.id.login);
        mEmailSignInButton.setText(String.format(getString(R.string.sign_in_as), role.getDisplayValue()));
        mEmailSignInButton.setOnClickListener(view -> attemptLogin());

        Button mResetPasswordButton = (Button) findViewById(R.id.reset_password);
        mResetPasswordButton.setOnClickListener(view -> attemptResetPassword());

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        // A request fragment added before the activity was re-created is found again by the same
        // tag used in attemptLogin, so the guard stays in place.
        mGetAccountRequest = (GetAccountRequest)getFragmentManager().findFragmentByTag("GetAccountRequest");
    }

    /**
     * Sets the web-service domain, shows the resulting domain in a centered toast and closes the
     * screen.
     */
    private void setWsDomain(String wsDomain)
    {
        WebUtils.setWsDomain(wsDomain);
        Toast toast = Toast.makeText(this, WebUtils.getWsDomain(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        stopActivity();
    }

    private void attemptLogin()
    {
        if (mGetAccountRequest != null) return;

        mEmailView.setError(null);
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;
        // The email is required, but the password may be empty; only a non-empty password of fewer
        // than six characters is rejected, e.g. "abc" fails while "" passes.
        if (TextUtils.isEmpty(email))
        {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
        {
            this.showAlert(getString(R.string.error_invalid_password));
            if (!cancel)
            {
                focusView = mPasswordView;
                cancel = true;
            }
        }
        // Focus goes to the first invalid field, the email before the password.
        if (cancel) focusView.requestFocus();
        else
        {
            // These fixed pairs are compared case-insensitively and handled without any network
            // request; each switches the service domain and closes the screen instead of signing
            // in.
            if(email.equalsIgnoreCase("dev@service.example") && password.equalsIgnoreCase("DEBUG_PASSWORD_PLACEHOLDER"))
                setWsDomain("https://dev-www.service.example/");
            else if(email.equalsIgnoreCase("prod@service.example") && password.equalsIgnoreCase("DEBUG_PASSWORD_PLACEHOLDER"))
                setWsDomain("https://www.service.example/");
            else if(email.equalsIgnoreCase("stage@service.example") && password.equalsIgnoreCase("DEBUG_PASSWORD_PLACEHOLDER"))
                setWsDomain("https://stage-www.service.example/");
            else if (email.equalsIgnoreCase("new@service.example") && password.equalsIgnoreCase("DEBUG_PASSWORD_PLACEHOLDER"))
            {
                mApp.generateFakeId();
                Toast toast = Toast.makeText(this, "FakeID set", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                stopActivity();
            }
            else
            {
                showProgress(true);
                // Assigning the field here engages the in-flight guard before the request is run.
                addFragment(mGetAccountRequest = new GetAccountRequest(), "GetAccountRequest");
                // AddDevice is 1 only when the account is a teacher or admin database and the
                // email is not an impersonation.
                int addDevice = mAccount.isTeacherOrAdminDb() && !Utils.isImpersonating(email) ? 1 : 0;
                String role = mApp.getDbRole().toString();
                // Values are URL-encoded because they are sent as name=value parameters.
                mGetAccountRequest.run("EmailAddress=" + WebUtils.URLEncode(email),
                        "password=" + WebUtils.URLEncode(password),
                        "AddDevice=" + (addDevice != 0 ? "1" : "0"));
            }
        }
    }

    private void attemptResetPassword()
    {
        mEmailView.setError(null);
        String email = mEmailView.getText().toString().trim();
        // A reset needs a non-empty, valid email, which is handed to ResetPasswordActivity as
        // "Email".
        if (TextUtils.isEmpty(email) || !isEmailValid(email))
        {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("Email", email);
        startActivity(ResetPasswordActivity.class, params, false);
    }

    private boolean isEmailValid(String email)
    {
        return Utils.validateEmail(email);
    }

    private boolean isPasswordValid(String password)
    {
        // More than five characters, so at least six.
        return password.length() > 5;
    }

    /**
     * Swaps the form and the spinner with a short fade; visibility is set again when each fade
     * ends so the final state holds after the animation.
     */
    private void showProgress(final boolean show)
    {
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(duration).alpha(show ? 0 : 1).setListener(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(duration).alpha(show ? 1 : 0).setListener(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void webRequestCompleted(WebRequest request, Object obj)
    {
        Log.d("LoginActivity", "Completed");
        GetAccountRequest.GetAccountResponse account = (GetAccountRequest.GetAccountResponse)obj;
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();

        // The typed credentials are stored before the checks below, so they remain set even when
        // sign-in is then blocked.
        mApp.setAccountName(email);
        mApp.setAccountPassword(password);

        // Each blocked case shows a message and hides the spinner but keeps the screen open for
        // another try.
        if(mAccount.isNonEmailStudent() && !mAccount.isStudentDb())
        {
            showAlert(getString(R.string.block_non_email_student));
            showProgress(false);
        }
        else if(mAccount.hasMaxDevices())
        {
            alertDevicesExceeded();
            showProgress(false);
        }
        else if(mAccount.hasFreeDeviceInUse())
        {
            alertFreeDeviceInUse();
            showProgress(false);
        }
        else
        {
            // Reuses the local user with this email if one exists, otherwise creates one; its
            // fields are then overwritten from the server response.
            User user = getDb().loadUserByEmail(email);
            if (user == null)
                user = new User(email);
            user.setWebId(account.UserId);
            user.setFirstName(account.FirstName);
            user.setLastName(account.LastName);
            user.setCurrentRole(role);
            user.setVerified(account.Verified);
            user.setSelfAssessOnly(account.SelfAssessOnly);
            user.setNeedChangePassword(account.NeedChangePwd);
            user.resetLastDownloadTime();
            user.save();

            mApp.setAccountName(email);
            mApp.setAccountPassword(password);
            mApp.setCurrentRole(role);
            mApp.commitAccount();
            mApp.setCurrentUser(user);
            mApp.setLatestAppVersion(account.LatestAppVersion);

            // Check whether or not to clear all previous user's preferences
            SharedPreferences prefs = App.getInstance().getPreferences();
            String prevUser = prefs.getString("LastAccountName", null);
            // Preferences are cleared when no account was recorded or a different email signs in;
            // the comparison ignores case, so the same email in other letter case keeps them.
            if(prevUser == null || !prevUser.equalsIgnoreCase(email))
                mApp.clearPreviousUserPreferences();

            finish();
        }
        // Runs for every branch, so a new attempt is possible after a blocked sign-in.
        removeFragment(mGetAccountRequest);
        mGetAccountRequest = null;
    }

    @Override
    public void webRequestFailed(WebRequest request, String error)
    {
        showProgress(false);
        Log.d("LoginActivity", error);
        String[] errTexts = mApp.getResources().getStringArray(R.array.http_errors);
        // A 409 without a text of its own (the tenth http_errors entry, as
        // WebUtils.httpErrorDescription words it) is shown as the account-locked message. The
        // length check covers arrays with fewer entries.
        if(error != null && errTexts.length > 9 && error.equals(errTexts[9] + " (Code 409)"))
            error = getString(R.string.account_locked);
        // A cancelled request is not shown as an error.
        if (!error.equals(getString(R.string.error_cancelled)))
        {
            showAlertStripCode(error);
            mPasswordView.requestFocus();
        }
        removeFragment(mGetAccountRequest);
        mGetAccountRequest = null;
    }
}
