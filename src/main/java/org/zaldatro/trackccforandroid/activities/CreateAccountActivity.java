package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.widget.EditText;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.CreateAccountRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetAccountRequest;

/**
 * Creates an account for the role in the "Role" extra. On success the new user is signed in as
 * in LoginActivity and the screen closes, so SignInActivity sends it on to verification or home.
 */
public class CreateAccountActivity extends BaseActivity implements WebRequest.WebRequestListener {
    private CreateAccountRequest mCreateAccountRequest;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private User.Role mRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;
        setContentView(R.layout.activity_create_account);

        mRole = User.Role.fromInteger(getIntent().getIntExtra("Role", 0));
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getResources().getStringArray(R.array.home_screen_options)[mRole.toInteger()]);
        addToolbarHelp();

        mFirstNameView = findViewById(R.id.first_name);
        mLastNameView = findViewById(R.id.last_name);
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        findViewById(R.id.newaccount).setOnClickListener(view -> attemptCreateAccount());

        mCreateAccountRequest = (CreateAccountRequest) getFragmentManager().findFragmentByTag("CreateAccountRequest");
    }

    private static String _text(EditText view) {
        return view.getText().toString().trim();
    }

    private void attemptCreateAccount() {
        if (mCreateAccountRequest != null) return;

        mEmailView.setError(null);
        String email = _text(mEmailView);
        String password = _text(mPasswordView);
        if (!Utils.validateEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
        } else if (password.length() < 6) {
            showAlert(getString(R.string.error_invalid_password));
            mPasswordView.requestFocus();
        } else {
            showProgress();
            addFragment(mCreateAccountRequest = new CreateAccountRequest(), "CreateAccountRequest");
            mCreateAccountRequest.run("EmailAddress=" + WebUtils.URLEncode(email),
                    "password=" + WebUtils.URLEncode(password),
                    "FirstName=" + WebUtils.URLEncode(_text(mFirstNameView)),
                    "LastName=" + WebUtils.URLEncode(_text(mLastNameView)));
        }
    }

    @Override
    public void webRequestCompleted(WebRequest request, Object obj) {
        hideProgress();
        GetAccountRequest.GetAccountResponse account = (GetAccountRequest.GetAccountResponse) obj;
        String email = _text(mEmailView);

        User user = getDb().loadUserByEmail(email);
        if (user == null)
            user = new User(email);
        user.setWebId(account.UserId);
        user.setFirstName(account.FirstName);
        user.setLastName(account.LastName);
        user.setCurrentRole(mRole);
        user.setVerified(account.Verified);
        user.setSelfAssessOnly(account.SelfAssessOnly);
        user.setNeedChangePassword(account.NeedChangePwd);
        user.resetLastDownloadTime();
        user.save();

        mApp.setAccountName(email);
        mApp.setAccountPassword(_text(mPasswordView));
        mApp.setCurrentRole(mRole);
        mApp.commitAccount();
        mApp.setCurrentUser(user);
        mApp.setLatestAppVersion(account.LatestAppVersion);

        // as in LoginActivity, another account's preferences are not kept
        String prevUser = mApp.getPreferences().getString("LastAccountName", null);
        if (prevUser == null || !prevUser.equalsIgnoreCase(email))
            mApp.clearPreviousUserPreferences();

        removeFragment(mCreateAccountRequest);
        mCreateAccountRequest = null;
        finish();
    }

    @Override
    public void webRequestFailed(WebRequest request, String error) {
        hideProgress();
        if (error.contains("409"))
            error = getString(R.string.account_already_exists);
        if (!error.equals(getString(R.string.error_cancelled)))
            showAlertStripCode(error);
        removeFragment(mCreateAccountRequest);
        mCreateAccountRequest = null;
    }
}
