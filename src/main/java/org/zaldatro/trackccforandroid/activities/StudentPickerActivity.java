/*
 * Abstract base for screens that show a class roster with a day picker, a toolbar and a navigation
 * bar. The class comes from the current user, or else from the "ClassId" extra; if there is no
 * user or no class, the activity stops. Subclasses inflate their layout through the overridden
 * setContentView, which wires the optional calendar, swipe detector, list clicks and
 * pull-to-refresh. Two flags drive the UI: mSelectMode switches between a normal mode and a
 * multi-select mode, and mSelectAll chooses which selection button is offered.
 * updateToolbarButtons and updateNavigationBar rebuild the bars from these flags on every change.
 * Subclasses fill in startNextActivity and the add*Button hooks.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.GregorianCalendar;
import java.util.Random;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.SwipeDetector;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public abstract class StudentPickerActivity extends BaseActivity implements CalendarControl.CalendarAdapter, SwipeDetector.SwipeListener {
    /**
     * Request codes for startActivityForResult; onActivityResult handles only PERIODS,
     * GRADING_SYMBOLS and GRADING_WEIGHTS.
     */
    protected static final int GRADING_SYMBOLS_ACTIVITY = 2;
    protected static final int GRADING_WEIGHTS_ACTIVITY = 3;
    protected static final int STUDENT_STATISTICS_ACTIVITY = 4;
    private static final int PERIODS_ACTIVITY = 1;
    protected SchoolClass mClass;
    /**
     * 0 is normal mode, where a tap opens the next activity; 1 is select mode, where a tap toggles
     * the student's selection.
     */
    protected int mSelectMode;
    /**
     * True makes the select-mode toolbar offer SelectRandom and SelectAll; false makes it offer
     * UnselectAll.
     */
    protected boolean mSelectAll;
    /**
     * When true, the normal-mode left nav button posts teacher data and clears the flag.
     */
    protected boolean mModified;
    protected ListView mStudentList;
    protected boolean mHasPeriods = true;
    private SwipeDetector mSwipeDetector;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * X coordinate of the last touch on the list, recorded by the touch listener and read by the
     * item-click listener.
     */
    private int mTouchX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        // Stops the activity and clears shouldCreate so subclasses that check shouldCreate() after
        // super.onCreate also stop.
        if (mApp.getCurrentUser() == null) {
            stopActivity();
            setShouldCreate(false);
            return;
        }

        Intent intent = getIntent();

        // Prefers the user's current class and falls back to loading the class named by the
        // "ClassId" extra under the user's teacher.
        mClass = mApp.getCurrentUser().getSchoolClass();
        if (mClass == null) {
            long classId = intent.getLongExtra("ClassId", 0);
            mClass = SchoolClass.load(mApp.getCurrentUser().getTeacher(), classId);
            if (mClass == null) {
                stopActivity();
                setShouldCreate(false);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The wiring below has to come after inflation, because the views it looks up exist only
        // once the layout is set.
        super.setContentView(layoutResID);

        mCalendarControl = findViewById(R.id.date);

        // The calendar is optional; the swipe detector is created only with it, so the swipe
        // handlers can rely on mCalendarControl.
        if (mCalendarControl != null) {
            mCalendarControl.setSelectedDate(mApp.getDate());
            mCalendarControl.setCalendarAdapter(this);

            RelativeLayout relativeLayout = findViewById(R.id.rootlayout);
            mSwipeDetector = new SwipeDetector(this, relativeLayout);
        }

        mStudentList = findViewById(R.id.students);
        // Returns false so the list still handles the touch; the listener only records where it
        // happened.
        mStudentList.setOnTouchListener((view, motionEvent) -> {
            mTouchX = (int) motionEvent.getX();
            return false;
        });
        mStudentList.setOnItemClickListener((parent, view, position, id) -> {
            if (mSelectMode == 0) {
                // On the attendance screen, taps inside the left horizontal margin are ignored: if
                // the margin resolves to 48 px, a tap at X=30 does nothing and a tap at X=60 opens
                // the student.
                if (!(StudentPickerActivity.this instanceof ClassAttendanceActivity)
                        || mTouchX > getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin))
                    startNextActivity(position);
            } else {
                // Select mode toggles this student's selection, then redraws the list.
                Student student = mClass.getStudents().get(position);
                if (mClass.isSelected(student))
                    mClass.unselectStudent(student);
                else
                    mClass.selectStudent(student);

                ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.refresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this::_refresh);
        }
    }

    public void onStart() {
        super.onStart();

        // Every start returns to normal mode with no students selected, whatever state the screen
        // was left in.
        mSelectMode = 0; // non-select mode
        mSelectAll = true;

        // A class with deactivations has its roster forced to reload, and mRefresh is set.
        if (mClass.hasDeactivations()) {
            mClass.setReloadStudents(true);
            mRefresh = true;
        }

        mClass.loadStudents();
        mClass.clearSelectedStudents();

        updateNavigationBar();
        updateToolbarButtons();
        updateStatusText();
    }

    @Override
    public BaseActivity getActivity(CalendarControl calendarControl) {
        return this;
    }

    @Override
    public void onDateChanged(CalendarControl calendarControl, GregorianCalendar date) {
        mApp.setDate(date);

        // Date changes reload the roster only for classes with deactivations.
        if (mClass.hasDeactivations()) {
            mClass.setReloadStudents(true);
            mClass.loadStudents();
        }
    }

    @Override
    public boolean hasDataOnDate(GregorianCalendar date) {
        // No calendar date is reported as having data.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Teacher data is posted only when the child returned RESULT_OK with an intent whose
        // "modified" extra is true.
        if (resultCode == RESULT_OK && intent != null) {
            switch (requestCode) {
                case PERIODS_ACTIVITY:
                case GRADING_SYMBOLS_ACTIVITY:
                case GRADING_WEIGHTS_ACTIVITY:
                    if (intent.getBooleanExtra("modified", false))
                        getWeb().postTeacherData();
                    break;
            }
        }
    }

    /**
     * Hook for subclasses; a position of -1 comes from the Done button, when at least one student
     * is selected.
     */
    protected void startNextActivity(int position) {

    }

    protected void startSelectMode() {
        mSelectMode = 1; // select mode on
        mSelectAll = true;

        updateNavigationBar();
        updateToolbarButtons();

        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
    }

    protected void addClearAllButton() {

    }

    protected void addViewButton() {

    }

    protected void addSelectOrCustomizeButton() {

    }

    protected void addStatisticsButton() {

    }

    protected void addExportCSVButton() {

    }

    protected void addExtraToolbarButtons() {

    }

    protected void updateToolbarButtons() {
        // The toolbar is cleared and rebuilt from scratch on each call, so this can be called
        // after any state change.
        mToolBar.deleteAllButtons();

        if (mSelectMode == 0) // non-select mode

        {
            addViewButton();
            addClearAllButton();

            // Only the button order differs here: grading puts statistics before select/customize,
            // every other screen the reverse.
            if (this instanceof ClassGradingActivity) {
                addStatisticsButton();
                addSelectOrCustomizeButton();
            } else {
                addSelectOrCustomizeButton();
                addStatisticsButton();
            }

            addStudentSortButton(mClass.getStudents(), mStudentList);

            if (mHasPeriods)
                mToolBar.addButton(ToolbarButton.Name.Periods, v -> startActivityForResult(PeriodsActivity.class, PERIODS_ACTIVITY, null, false));

            addExportCSVButton();
            addExtraToolbarButtons();
        } else if (mSelectAll) {
            // Guarded because Random.nextInt needs a positive bound; for example, 25 students give
            // a position from 0 to 24.
            if (mClass.getStudents().size() > 0) {
                mToolBar.addButton(ToolbarButton.Name.SelectRandom, v -> {
                    Random random = new Random();
                    int pos = random.nextInt(mClass.getStudents().size());

                    mRefresh = true;

                    startNextActivity(pos);
                });
            }
            mToolBar.addButton(ToolbarButton.Name.SelectAll, v -> {
                mClass.selectAllStudents();
                // Flipping the flag and rebuilding the toolbar replaces SelectAll with
                // UnselectAll.
                mSelectAll = false;

                updateToolbarButtons();
                ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
            });
        } else {
            mToolBar.addButton(ToolbarButton.Name.UnselectAll, v -> {
                mClass.clearSelectedStudents();
                mSelectAll = true;

                updateToolbarButtons();
                ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
            });
        }
    }

    protected void updateNavigationBar() {
        if (mSelectMode == 0) {
            mNavBar.setDefaultImages();
            mNavBar.hideRightButton(true);
            mNavBar.setLeftButtonText("");
            mNavBar.setTitle(mClass.getName());

            // Leaving normal mode sends pending changes to the server first.
            setLeftButtonOnClickListener(v -> {
                if (mModified) {
                    getWeb().postTeacherData();
                    mModified = false;
                }
                return true;
            });

            // A manual refresh button appears only when the layout has a swipe-refresh view and
            // the user is not a sample user.
            if (mSwipeRefreshLayout != null && !mUser.isSample()) {
                mNavBar.setRightButtonText(null);
                mNavBar.hideRightButton(false);
                setRightButtonOnClickListener(v -> {
                    mSwipeRefreshLayout.setRefreshing(true);
                    _refresh();
                    return false;
                });

                setNavButtonListeners();
            }
        } else {
            mNavBar.createLeftCancelButton();
            mNavBar.createRightDoneButton();

            setNavButtonListeners();

            mNavBar.setTitle(getString(R.string.select_students));

            // Done returns to normal mode; with a selection it hands off to startNextActivity(-1),
            // otherwise it just rebuilds the UI.
            setRightButtonOnClickListener(v -> {
                mSelectMode = 0;
                mSelectAll = true;

                if (mClass.getSelectedStudents().size() > 0) {
                    mRefresh = true;
                    startNextActivity(-1);
                } else {
                    updateToolbarButtons();
                    updateNavigationBar();
                    ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
                }

                return false;
            });

            // Cancel discards the selection and rebuilds both bars and the list in normal mode.
            setLeftButtonOnClickListener(v -> {
                mSelectMode = 0;
                mSelectAll = true;
                mClass.clearSelectedStudents();
                updateToolbarButtons();
                updateNavigationBar();
                ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
                return false;
            });
        }
    }

    private void _refresh() {

        Handler handler = new Handler(Looper.getMainLooper());
        // The spinner is hidden after 1200 ms whatever happens; the sync is not waited for.
        handler.postDelayed(() -> mSwipeRefreshLayout.setRefreshing(false), 1200);

        if (!WebUtils.networkAvailable())
            showAlert(getString(R.string.error_no_network));
        else
            syncWithServer();
    }

    protected void updateStatusText() {
        mStatusBar.setText(getString(R.string.swipe_to_another_day));
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Every touch goes to the swipe detector before normal dispatch, so a swipe anywhere on
        // the screen can change the day.
        if (mSwipeDetector != null)
            mSwipeDetector.onTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean canMove(SwipeDetector swipeDetector, int direction) {
        return true;
    }

    @Override
    public boolean onSwipe(SwipeDetector swipeDetector, int direction) {
        // Direction 1 moves to the next day; any other value moves to the previous day.
        if (direction == 1)
            mCalendarControl.selectNextDay();
        else
            mCalendarControl.selectPreviousDay();

        return false;
    }

    @Override
    public Activity getActivity(SwipeDetector swipeDetector) {
        return this;
    }
}
