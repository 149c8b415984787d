/*
 * Shared base for the school-setup wizard screens. When a subclass calls setContentView, it wires
 * swipe gestures, the nav-bar buttons, the list and the optional Add and Next buttons. Every
 * forward or backward move goes through canNavigate before onNext or onPrevious, which subclasses
 * override along with onAdd. mHideRightNavButton must be set before setContentView because it is
 * read there. When mFetchLicenses is set, the next onStart starts one school-terms request and
 * shows progress until the request completes or fails.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.SwipeDetector;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetSchoolTermsRequest;

public abstract class SetupBaseActivity extends BaseActivity implements SwipeDetector.SwipeListener,
                                                                        WebRequest.WebRequestListener {
    protected static final int SELECT_CLASSES = 1;
    protected static final int SELECT_STUDENTS = 2;

    protected RecyclerView mRecycler;
    protected Admin mAdmin;
    /**
     * Consumed by onStart: one fetch each time it is set, then cleared.
     */
    protected boolean mFetchLicenses;
    protected boolean mHideRightNavButton;
    private SwipeDetector mSwipeDetector;
    /**
     * Non-null only while a request is running; it blocks a second request and identifies this
     * request's replies.
     */
    private GetSchoolTermsRequest mGetSchoolTermsRequest = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }

        mAdmin = mUser.getAdmin();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mFetchLicenses) {
            _fetchLicenses();
            mFetchLicenses = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each touch before normal dispatch; it stays null until setContentView
        // runs, and the event is always passed on.
        if (mSwipeDetector != null) {
            mSwipeDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    // SwipeListener
    @Override
    public boolean canMove(SwipeDetector swipeDetector, int direction) {
        return true;
    }

    @Override
    public Activity getActivity(SwipeDetector swipeDetector) {
        return this;
    }

    /**
     * Direction 1 goes forward and -1 goes back. The students step cannot go back by swipe and the
     * teacher-activation step cannot go forward. The swipe is always reported as handled.
     */
    @Override
    public boolean onSwipe(SwipeDetector swipeDetector, int direction) {
        boolean stud = (this instanceof SetupStudentsActivity);
        boolean teach = (this instanceof SetupTeacherActivationActivity);

        if ((direction == 1) && !teach) {
            _startNextActivity();
        }
        else if ((direction == -1) && !stud) {
            _startPreviousActivity();
        }
        return true;
    }

    @Override
    public void onDataDownload(Intent intent) {
    }

    /**
     * Overridden so that a subclass's setContentView call also sets up the shared widgets; the
     * layout must contain the rootlayout and list views, while the add and next buttons are
     * optional.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);
        mSwipeDetector = new SwipeDetector(this, rootLayout);

        mNavBar.setTitle(getString(R.string.school_setup_title));

        if (!mHideRightNavButton) {
            mNavBar.setRightButtonImage(R.drawable.header_nav_forward);
            mNavBar.setRightButtonText(null);
            setRightButtonOnClickListener(view -> {
                _startNextActivity();
                return false;
            });
        }

        mNavBar.hideRightButton(mHideRightNavButton);

        setLeftButtonOnClickListener(view -> {
            _startPreviousActivity();
            return false;
        });

        setNavButtonListeners();

        mRecycler = (RecyclerView) findViewById(R.id.list);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));

        Button addButton = (Button) findViewById(R.id.add);
        if (addButton != null) {
            addButton.setOnClickListener(view -> onAdd());
        }

        Button nextButton = (Button) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(view -> _startNextActivity());
        }
    }

    private void _startNextActivity() {
        if (canNavigate(true)) {
            onNext();
        }
    }

    private void _startPreviousActivity() {
        if (canNavigate(false)) {
            onPrevious();
        }
    }

    public void onAdd() { }

    public boolean canNavigate(boolean forward) {
        return true;
    }

    public void onNext() { }

    /**
     * The default back step posts school data and closes this screen.
     */
    public void onPrevious() {
        getWeb().postSchoolData();
        stopActivity();
    }

    private void _fetchLicenses() {
        if (mGetSchoolTermsRequest == null) {
            mGetSchoolTermsRequest = new GetSchoolTermsRequest();
            mGetSchoolTermsRequest.setListener(this);
            mGetSchoolTermsRequest.run();
            showProgress();
        }
    }

    // WebRequest.WebRequestListener
    @Override
    public void webRequestCompleted(WebRequest request, Object response) {
        // Replies to other requests are ignored; clearing the field lets a later onStart fetch
        // again.
        if (request == mGetSchoolTermsRequest) {
            ((GetSchoolTermsRequest.Response) response).process(false, true);
            mGetSchoolTermsRequest = null;
            hideProgress();
        }
    }

    @Override
    public void webRequestFailed(WebRequest request, String error) {
        if (request == mGetSchoolTermsRequest) {
            Log.e("GetSchoolTerms", error);
            mGetSchoolTermsRequest = null;
            hideProgress();
        }
    }
}
