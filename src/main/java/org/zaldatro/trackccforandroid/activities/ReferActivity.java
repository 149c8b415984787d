package org.zaldatro.trackccforandroid.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;

public class ReferActivity extends BaseActivity
    implements WebRequest.WebRequestListener {

    private final static int REQUEST_READ_CONTACTS = 0;

    private PostRequest mPostRequest = null;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private View mProgressView;
    private View mReferFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_refer);

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.refer_colleague_title));
        addToolbarHelp();

        // Set up the refer form.
        mEmailView = findViewById(R.id.email);

        Button referButton = findViewById(R.id.refer);
        referButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRefer();
            }
        });

        mReferFormView = findViewById(R.id.refer_form);
        mProgressView = findViewById(R.id.refer_progress);

        // Picks up a request fragment left under the same tag, so a post started before the
        // activity was recreated still counts as in progress.
        mPostRequest = (PostRequest)getFragmentManager().findFragmentByTag("PostRequest");
    }

    /**
     * Attempts to post a referral for the email address in the form.
     * If the email is missing or invalid, the error is presented and
     * no post is made.
     */
    private void attemptRefer() {

        // A non-null request means a post is still outstanding, so further taps are ignored until
        // it completes or fails.
        if (mPostRequest != null)
            // Request in progress
            return;

        // Reset errors.
        mEmailView.setError(null);

        // Store values at the time of the attempt.
        String email = mEmailView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the post and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to post
            // the suggestion.
            showProgress(true);

            mPostRequest = new PostRequest();
            // The fragment is added under the tag that onCreate looks up, and before the post
            // starts, so a recreated activity can find the request.
            addFragment(mPostRequest, "PostRequest");
            mPostRequest.suggestApp(email);
        }
    }

    private boolean isEmailValid(String email) {

        return (Utils.validateEmail(email));
    }

    /**
     * Shows the progress UI and hides the post form, or the reverse.
     */
    private void showProgress(final boolean show) {
        // Fade between the form and the progress spinner.

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The final visibility is set both now and when the fade ends, so the view ends in the
        // state that matches show.
        mReferFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mReferFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mReferFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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

    // Implementation of WebRequest.WebRequestListener
    @Override
    public void webRequestCompleted(WebRequest webRequest, Object error) {

        Log.d("ReferActivity", "Completed");

        // Clearing the request lets a later attempt post again.
        removeFragment(mPostRequest);
        mPostRequest = null;

        // Return to Home activity with no more work to do.
        stopActivity();
    }

    @Override
    public void webRequestFailed(WebRequest webRequest, String message) {

        showProgress(false);

        Log.d("ReferActivity", message);

        // A cancellation is told apart from other failures only by its message text. It restores
        // the form without marking the email field.
        if (!message.equals(getString(R.string.error_cancelled))) {
            // This was not a user cancellation - show the error
            mEmailView.setError(message);
            mEmailView.requestFocus();
        }

        removeFragment(mPostRequest);
        mPostRequest = null;
    }
}
