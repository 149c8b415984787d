/*
 * Lets the user write feedback, a bug report or a feature request and send it. The "Type" intent
 * extra sets the title, hint and button text, and users without an account also see an email
 * field. Submit is enabled only while the note has text. Sending adds a PostRequest fragment under
 * the tag "PostRequest", and both listener callbacks remove it again. A success dialog with tag 0
 * closes the screen when confirmed, while a failure dialog with tag 1 keeps it open and re-enables
 * submit.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;

public class FeedbackActivity extends BaseActivity implements WebRequest.WebRequestListener {

    /**
     * Integer codes map both ways through a static table filled from values(); fromInteger returns
     * null for a code with no constant.
     */
    public enum FeedbackType {
        Feedback(0),
        BugReport(1),
        FeatureRequest(2);

        private final int intValue;
        private static final Map<Integer, FeedbackType> intToEnum = new HashMap<Integer, FeedbackType>();
        static {
            for (FeedbackType type : values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }
        private FeedbackType(int value) {
            intValue = value;
        }
        public static FeedbackType fromInteger(int n) {
            return intToEnum.get(Integer.valueOf(n));
        }
        public int toInteger() {
            return intValue;
        }
    }

    private PostRequest mPostRequest;
    private FeedbackType feedbackType;
    private EditText note;
    private EditText email;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;
        setContentView(R.layout.activity_feedback);

        feedbackType = FeedbackType
                .fromInteger(getIntent().getIntExtra("Type", 0));
        // A missing extra defaults to 0, which is Feedback; an unknown code falls back to
        // BugReport.
        if (feedbackType == null) feedbackType = FeedbackType.BugReport;

        setLeftButtonOnClickListener(view -> {
            stopActivity();
            return false;
        });

        int titleResId = 0, hintResId = 0, buttonResId = 0;
        switch (feedbackType) {
            case Feedback:  titleResId = R.string.send_feedback;
                            hintResId = R.string.feedback_note;
                            buttonResId = R.string.submit_feedback;
                            break;
            case FeatureRequest: titleResId = R.string.request_feature;
                                 hintResId = R.string.feature_note;
                                 buttonResId = R.string.submit_feature;
                                 break;
            case BugReport: titleResId = R.string.report_bug;
                            hintResId = R.string.bug_note;
                            buttonResId = R.string.submit_bug;
                            break;
        }

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(titleResId));

        TextView noteTitle = (TextView) findViewById(R.id.feedback_title);
        noteTitle.setText(hintResId);
        // Without an account, the reply address has to come from the email field, so the prompt
        // asks for it.
        if (!mApp.hasAccount()) {
            noteTitle.setText(noteTitle.getText() + "\n" + getString(R.string.provide_email));
        }

        TextView emailTitle = (TextView) findViewById(R.id.email_title);
        emailTitle.setVisibility(mApp.hasAccount() ? View.GONE : View.VISIBLE);

        email = (EditText) findViewById(R.id.email);
        email.setVisibility(mApp.hasAccount() ? View.GONE : View.VISIBLE);

        note = (EditText) findViewById(R.id.note);
        note.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // submit is assigned further down in onCreate; this watcher runs only on later
                // edits to the note.
                submit.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        submit = (Button) findViewById(R.id.submit);
        submit.setText(buttonResId);
        // Starts disabled until the note has at least one character.
        submit.setEnabled(false);

        submit.setOnClickListener(view -> submitFeedback());

        addToolbarHelp();

        String requestTag = "PostRequest";
        // Picks up an existing request fragment by its tag, such as one left over when the
        // activity is recreated.
        mPostRequest = (PostRequest)getFragmentManager().findFragmentByTag(requestTag);
    }

    private void submitFeedback() {
        // Checked before disabling submit, so the button stays usable when there is no network.
        if (!WebUtils.networkAvailable()) {
            setStatusText(getResources()
                    .getString(R.string.error_no_network));
            return;
        }

        // Disabled so the feedback cannot be sent twice; only webRequestFailed enables it again.
        submit.setEnabled(false);

        mPostRequest = new PostRequest();
        addFragment(mPostRequest, "PostRequest");

        mPostRequest.sendFeedback(feedbackType, note.getText().toString().trim(), email
                .getText().toString().trim());
    }

    @Override
    public void webRequestCompleted(WebRequest request, Object result) {
        // Tag 0 makes onConfirmClicked close the screen once the user confirms.
        showConfirmDialog(getString(R.string.feedback_submitted), 
                0L, false, true);
        removeFragment(mPostRequest);
        mPostRequest = null;
    }

    @Override
    public void webRequestFailed(WebRequest request, String error) {
        // Tag 1 keeps the screen open, so the user can edit the note and try again.
        showConfirmDialog(error, 1L, false, false);
        removeFragment(mPostRequest);
        mPostRequest = null;
        submit.setEnabled(true);
    }

    @Override
    protected void onConfirmClicked(long tag) {
        // Any tag other than 1 closes the activity.
        if (tag != 1L) stopActivity();
    }
}
