/*
 * Lets a signed-in user confirm their email address by typing a code that the server sends.
 * onCreate reads the email and password from the launching intent, fills an HTML asset with the
 * email, and wires up the code field, the submit button and the resend button. It also requests a
 * code automatically when the current user's record says none has been sent. Submit and resend
 * both go through one PostRequest fragment held in mPostRequest, which is found again by the tag
 * "PostRequest" when the activity is recreated. The two web callbacks update the user record and
 * status text, then remove that fragment and clear the field so another request can start.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.zaldatro.trackccforandroid.FileUtils;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.postrequests.PostVerifyEmailResponse;
import org.zaldatro.trackccforandroid.web.postrequests.PostVerifyResponse;

public class VerifyEmailActivity extends BaseActivity implements WebRequest.WebRequestListener  {

    private EditText code;
    private Button submit;

    /**
     * The single in-flight request. While it is non-null, submitCode and resendCode return without
     * doing anything. Both web callbacks set it back to null.
     */
    private PostRequest mPostRequest;

    private String email, password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // When shouldCreate returns false, all of the setup below is skipped.
        if (!shouldCreate()) {
            return;
        }

		setContentView(R.layout.activity_verify_email);

		Intent intent = getIntent();
		// Both extras are passed unchanged to every server call made from this screen, and either
		// may be null.
		email = intent.getStringExtra("Email");
		password = intent.getStringExtra("Password");

		mNavBar.hideRightButton(true);
		mNavBar.setTitle(getString(R.string.title_activity_verify_email));
		setLeftButtonOnClickListener(new OnNavBarClickListener() {
			@Override
			public boolean onClick(View sender) {
				// The left nav button logs the user out instead of going back to a previous
				// screen.
				mApp.logout(false);
				return true;
			}
		});

		WebView html1 = (WebView) findViewById(R.id.html1);
		String verifyText = FileUtils.readAssetToString(this, "verify.html");
		// The "[email]" placeholder is replaced only when an email was supplied. Otherwise the
		// asset text is shown as it is.
		if (!TextUtils.isEmpty(email)) {
			verifyText = verifyText.replace("[email]", email);
		}
		html1.loadData(verifyText, "text/html", "UTF-8");

		code = (EditText) findViewById(R.id.code);
		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers Enter from a hardware keyboard. Returning false leaves the event
				// to the default handling after the code is submitted.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL) {
					// submit the code
					submitCode(v.getText().toString().trim());
				}
				return false;
			}
		});

		code.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Submit is enabled only while the field holds at least one character. The Done
				// key path has no such check, so it can submit an empty trimmed code.
				submit.setEnabled(code.getText().length() > 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// submit the code
            	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            	// A window token is needed to hide the keyboard, and getCurrentFocus can be null
            	// when no view has focus.
            	if (getCurrentFocus() != null) {
            		 imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
            				 InputMethodManager.HIDE_NOT_ALWAYS);
            	}
            	submitCode(code.getText().toString().trim());
            }
        });

		WebView html2 = (WebView) findViewById(R.id.html2);
		html2.loadUrl("file:///android_asset/verify_help.html");

		Button resend = (Button) findViewById(R.id.resend);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendCode();
			}
		});

		addToolbarHelp();

		// restore fragments
        mPostRequest = (PostRequest) getFragmentManager().findFragmentByTag("PostRequest");

		// The sent flag becomes true only after the server reports EmailSent, so every launch
		// retries until one send succeeds.
		if (!mApp.getCurrentUser().isVerifyEmailSent()) {
			resendCode();
		}
	}

	private void submitCode(String verifyCode) {
        if (mPostRequest != null) {
        	return;
        }
        mPostRequest = new PostRequest();
		addFragment(mPostRequest, "PostRequest");
		mPostRequest.verifyEmail(email, password, verifyCode);
	}

	private void resendCode() {
		if (mPostRequest != null) {
        	return;
        }
        mPostRequest = new PostRequest();
		addFragment(mPostRequest, "PostRequest");
		mPostRequest.requestVerifyCode(email, password);
	}

	@Override
	public void webRequestCompleted(WebRequest request, Object result) {
		if (result instanceof PostVerifyEmailResponse) {
			// Any nonzero Verified value counts as success. The user record is saved before
			// leaving for the main activity.
			if (((PostVerifyEmailResponse) result).Verified != 0) {
				setStatusText(getString(R.string.verification_succeeded));
				mApp.getCurrentUser().setVerified(1);
				mApp.getCurrentUser().save();
	            returnToMainActivity();
			} else {
				setStatusText(getString(R.string.verification_failed));
				showConfirmDialog(getString(R.string.incorrect_coce), 1, false, true);
			}
		} else if (result instanceof PostVerifyResponse) {
			// A zero EmailSent leaves the flag false, so the next launch of this screen requests a
			// code again.
			if (((PostVerifyResponse) result).EmailSent != 0) {
				setStatusText(getString(R.string.verification_sent));
				mApp.getCurrentUser().setVerifyEmailSent(true);
				mApp.getCurrentUser().save();
			}
		}
		// The cleanup runs for every result type, including ones that match neither branch.
		removeFragment(mPostRequest);
		mPostRequest = null;
	}

	@Override
	public void webRequestFailed(WebRequest request, String msg) {
		// Only failures of type Verify show a status and a dialog with the server message. Other
		// failures are cleared silently. The cast assumes every request here is a PostRequest.
		if (((PostRequest)request).getRequestType() == WebService.RequestType.Verify) {
			setStatusText(getString(R.string.verification_failed));
			showConfirmDialog(msg, 2, false, true);
		}
		removeFragment(mPostRequest);
		mPostRequest = null;
	}
}
