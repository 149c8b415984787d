/*
 * Lists the admin's school terms, each with a switch that is on while the term is not read-only,
 * and the term's student count. Toggling a switch saves that term locally at once. Turning a term
 * on is undone with a purchase prompt when the admin's active student count then exceeds the
 * license count. The status bar compares active students with licenses. The left button posts all
 * school terms only after an accepted toggle; both request callbacks clear the request and close
 * the screen.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;

/** Lets the admin mark school terms active or inactive.
 */

public class SchoolTermActivationActivity extends BaseActivity implements WebRequest.WebRequestListener {
    /**
     * Non-null only while the post of the school terms is pending; the callbacks compare against
     * it to recognize their own request.
     */
    private PostRequest mPostSchoolTerms;
    private ArrayList<SchoolTerm> mSchoolTerms;
    /**
     * A toggle rejected by the license check does not set it; only a successful post clears it.
     */
    boolean mIsDirty; // Set once any switch was toggled

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_school_term_activation);
        mSchoolTerms = mAdmin.getSchoolTerms();
        mNavBar.setTitle(getString(R.string.school_term_activation));
        mNavBar.hideRightButton(true);
        // With accepted changes and no pending post, this starts the post and leaves closing to
        // the callbacks; a second tap while the post is pending takes the else branch and closes
        // at once.
        setLeftButtonOnClickListener(view -> {
            if (mIsDirty && mPostSchoolTerms == null) {
                mPostSchoolTerms = new PostRequest();
                mPostSchoolTerms.setListener(SchoolTermActivationActivity.this);
                mPostSchoolTerms.postSchoolTerms();
            } else
                stopActivity();
            return false;
        });
        ListView listView = (ListView)findViewById(R.id.schoolterms);
        listView.setAdapter(new ListViewAdapter() {
            public int getCount() {
                return mSchoolTerms.size();
            }
            public Object getItem(int position) {
                return mSchoolTerms.get(position);
            }
            public long getItemId(int position) {
                return position;
            }
            public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) SchoolTermActivationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated for every position; convertView is never reused.
                View view = inflater.inflate(R.layout.row_count_switch, parent, false);
                final SchoolTerm term = mSchoolTerms.get(position);
                AppCompatTextView label = (AppCompatTextView) view.findViewById(R.id.name);
                label.setText(term.getName());
                label = (AppCompatTextView) view.findViewById(R.id.count);
                label.setText(String.valueOf(term.getStudentCount()));
                final SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.switch_view);
                // Checked means the term is active, so the switch shows the inverse of isReadOnly.
                switchView.setChecked(!term.isReadOnly());
                switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    term.setReadOnly(!isChecked);
                    // Only activation is checked against licenses; turning a term off always
                    // saves. Example: 30 active students and 25 licenses rejects the activation.
                    if (isChecked && mAdmin.getActiveStudentCount() > mAdmin.getStudentLicenseCount()) {
                        showProRequired(getString(R.string.you_must_purchase_more_student_licenses_to_activate_the_term));
                        // Reset
                        switchView.setChecked(false);
                        // setChecked(false) re-enters this listener with isChecked false, which
                        // takes the else branch.
                        term.setReadOnly(true);
                    } else {
                        term.setDirty(true);
                        term.save();
                        mIsDirty = true;
                        _setStatus();
                    }
                });
                return view;
            }
        });
        _setStatus();
        addToolbarHelp();
    }

    /**
     * Colors the bar normally only while active students are strictly below licenses, so 25
     * students and 25 licenses already shows yellow.
     */
    private void _setStatus() {
        int activeStudentCount = mAdmin.getActiveStudentCount();
        int licenseCount = mAdmin.getStudentLicenseCount();
        String status = String.format(Locale.getDefault(),"Active students: %d   Licenses: %d",
                activeStudentCount, licenseCount);
        setStatusText(status);
        int color = activeStudentCount < licenseCount ? R.color.statusbar : R.color.yellow;
        mStatusBar.setBackgroundColor(getResources().getColor(color));
    }

    @Override
    public void webRequestCompleted(WebRequest webRequest, Object results) {
        // Clears the request and dirty flag before closing so the left button would start fresh.
        if (webRequest == mPostSchoolTerms) {
            mPostSchoolTerms = null;
            mIsDirty = false;
            stopActivity();
        } else {
            Utils.wtf();
        }
    }

    @Override
    public void webRequestFailed(WebRequest webRequest, String message) {
        // On failure the user is told and the screen still closes; the terms saved locally by the
        // toggles stay saved.
        if (webRequest == mPostSchoolTerms) {
            mPostSchoolTerms = null;
            Toast.makeText(getApplicationContext(), R.string.school_term_activation_failed,
                    Toast.LENGTH_LONG).show();
            stopActivity();
        } else {
            Utils.wtf();

        }
    }

    protected void onPhotoDownload(Intent data) {
    }
}
