/*
 * Collects the school name and a first term, saves both locally, then runs three web requests in a
 * fixed order. makeSchoolFree goes first; when it completes, the account is marked as an admin
 * account and the settings and terms posts start together. Each request field is set to null when
 * its request ends, and the activity stops once all three are null. Any single failure shows a
 * toast and returns to the main activity.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.ComboBox;

/*
  Asks for the school name and the first term's name and dates, then
  activates the school as free and posts the school settings and terms.
*/
public class SchoolInitActivity extends BaseActivity implements WebRequest.WebRequestListener {
  private PostRequest mPostMakeSchoolFree;
  private PostRequest mPostSchoolSettings;
  private PostRequest mPostSchoolTerms;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
    if (!shouldCreate()) {
      return;
    }
    mPostMakeSchoolFree = new PostRequest();
    mPostSchoolSettings = new PostRequest();
    mPostSchoolTerms = new PostRequest();
    setContentView(R.layout.activity_school_init);

    final ComboBox schoolNameEdit = (ComboBox)findViewById(R.id.school_name);
    final ComboBox termNameEdit = (ComboBox)findViewById(R.id.term_name);
    final TextView startEdit = (TextView)findViewById(R.id.start);
    final TextView endEdit = (TextView)findViewById(R.id.end);
    final Button activateBtn = (Button)findViewById(R.id.activate);
    TextView explainer = (TextView)findViewById(R.id.limit_help);
    TextView signup = (TextView)findViewById(R.id.pricing_help);

    mNavBar.setTitle(getString(R.string.school_settings_title));
    mNavBar.hideRightButton(true);

    setLeftButtonOnClickListener(
        v -> {
          mApp.logout();
          returnToMainActivity();
          return false;
        });

    final SchoolTerm term = new SchoolTerm(null, true);
    schoolNameEdit.setText(mAdmin.getSchoolName());
    termNameEdit.setText(term.getName());
    startEdit.setText(Dates.toAbbrevDateString(term.getStartDate()));
    // Both date views carry the same term object as their tag, and the activate handler later
    // validates and saves that same object.
    startEdit.setTag(term);
    startEdit.setOnClickListener(
        v -> {
          SchoolTerm.showDatePicker((TextView)v, true, getFragmentManager());
        });
    endEdit.setText(Dates.toAbbrevDateString(term.getEndDate()));
    endEdit.setTag(term);
    endEdit.setOnClickListener(
        v -> {
          SchoolTerm.showDatePicker((TextView)v, false, getFragmentManager());
        });
    activateBtn.setOnClickListener(
        v -> {
          // Focus is cleared before the fields are read, so a field still being edited gives up
          // focus first.
          View focusedView = getCurrentFocus();
          if (focusedView != null) {
            focusedView.clearFocus();
          }
          if (TextUtils.isEmpty(schoolNameEdit.getText())) {
            showAlert(getString(R.string.school_name_is_required));
            return;
          }
          term.setName(termNameEdit.getText());
          // Nothing is saved or sent while the term is invalid; any message is left to isValid,
          // which receives this activity.
          if (!term.isValid(this)) {
            return;
          }
          mAdmin.setSchoolName(schoolNameEdit.getText());
          // The admin and the term are both saved locally before any network request is sent.
          mAdmin.getSchoolTerms().add(term);
          mAdmin.save();
          term.save();
          mPostMakeSchoolFree.setListener(this);
          mPostMakeSchoolFree.makeSchoolFree();
          // Removing the listener makes the button inert after the first valid tap, so it cannot
          // send a second makeSchoolFree while requests are running.
          activateBtn.setOnClickListener(null);
        });
    // Review mode relabels the button and hides the explainer and pricing link; otherwise the
    // pricing link opens a web view on a page under the resource domain.
    if (mApp.isReviewMode()) {
      activateBtn.setText(R.string.activate_school);
      explainer.setVisibility(View.GONE);
      signup.setVisibility(View.GONE);
    } else {
      signup.setOnClickListener(
          v -> {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("Title", "School FREE vs. PRO");
            params.put(
                "URL", WebUtils.getResourceDomain() + "pricinginfo?apphost=1");
            startActivity(WebViewActivity.class, params, false);
          });
    }
    addToolbarHelp();
  }

  @Override public void webRequestCompleted(WebRequest request, Object result) {
    if (request == mPostMakeSchoolFree) {
      // Settings and terms are only posted after the school is made free, and they run at the same
      // time, so they may finish in either order.
      mPostMakeSchoolFree = null;
      mAccount.setAdminAccount(true);
      mPostSchoolSettings.setListener(this);
      mPostSchoolSettings.postSchoolSettings();
      mPostSchoolTerms.setListener(this);
      mPostSchoolTerms.postSchoolTerms();
    } else if (request == mPostSchoolSettings) {
      mPostSchoolSettings = null;
    } else if (request == mPostSchoolTerms) {
      mPostSchoolTerms = null;
    } else {
      // A request that matches no field is reported through Utils.wtf and leaves every field as it
      // was.
      Utils.wtf();
    }
    // Example: after the first request completes, the settings and terms fields are still set;
    // when the later of the two completes, all three are null and the activity stops.
    if ((mPostMakeSchoolFree == null) && (mPostSchoolSettings == null)
        && (mPostSchoolTerms == null))
      stopActivity();
  }

  @Override public void webRequestFailed(WebRequest request, String errMsg) {
    if (request == mPostMakeSchoolFree) {
      mPostMakeSchoolFree = null;
    } else if (request == mPostSchoolSettings) {
      mPostSchoolSettings = null;
    } else if (request == mPostSchoolTerms) {
      mPostSchoolTerms = null;
    } else {
      Utils.wtf();
    }
    // Any failure ends the flow whichever request it was: the toast shows and the user returns to
    // the main activity without waiting for requests still running.
    Toast toast =
        Toast.makeText(getApplicationContext(), getString(R.string.school_creation_failed),
                       Toast.LENGTH_LONG);
    toast.show();
    returnToMainActivity();
  }
}
