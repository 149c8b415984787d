/*
 * Shows the landing screen for one role. The role comes from the intent's "Role" integer, with a
 * default of 0; it picks the title and labels the sign-in button. Sign-in opens LoginActivity with
 * the role, and new-account opens CreateAccountActivity, except for teachers, who get a note
 * instead. onStart closes this screen once an account and a verified user exist, or routes an
 * unverified user to email verification.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebUtils;

public class SignInActivity extends BaseActivity {

    private User.Role role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!shouldCreate()) return;

        setContentView(R.layout.activity_sign_in);

        role = User.Role.fromInteger(getIntent().getIntExtra("Role", 0));
        String[] choices = getResources().getStringArray(R.array.home_screen_options);
        // The title is looked up by the role's integer, so the order of home_screen_options must
        // follow the Role integer values.
        mNavBar.setTitle(choices[role.toInteger()]);
        mNavBar.hideRightButton(true);

        addToolbarHelp();

        Button signInButton = findViewById(R.id.signin);
        signInButton.setText(String.format(getString(R.string.sign_in_as), role.getDisplayValue()));
        signInButton.setOnClickListener(view -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("Role", role.toInteger());
            startActivity(LoginActivity.class, map, false);
        });

        Button newAccountButton = findViewById(R.id.newaccount);
        // Teachers cannot create an account here: the button is hidden and the text explains that
        // the admin creates their account.
        if (role == User.Role.Teacher) {
            newAccountButton.setVisibility(View.GONE);
            TextView spamText = findViewById(R.id.spam);
            spamText.setText(R.string.admin_creates_account);
        }
        else {
            newAccountButton.setOnClickListener(view -> {
                HashMap<String, Object> data = new HashMap<>();
                data.put("Role", role.toInteger());
                startActivity(CreateAccountActivity.class, data, false);
            });
        }

        TextView privacyPolicy = findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(view -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("Title", getString(R.string.privacy_policy_title));
            map.put("URL", WebUtils.getWsDomain() + "privacy.html");
            startActivity(WebViewActivity.class, map, false);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, including the return from login or account creation. Both the
        // account name and the current user must be present before the screen closes or redirects.
        if (mApp.getAccountName() != null && mApp.getCurrentUser() != null) {
            if (mApp.getCurrentUser().isVerified())
                finish();
            else
                startVerifyActivity();
        }
    }

    private void startVerifyActivity() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("Email", mApp.getAccountName());
        // The stored account email and password are passed on, so verification needs no re-entry.
        map.put("Password", mApp.getAccountPassword());
        startActivity(VerifyEmailActivity.class, map, false);
    }
}
