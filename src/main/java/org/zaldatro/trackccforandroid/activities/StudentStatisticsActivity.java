/*
 * Builds per-student statistics pages for a teacher and keeps the shared state they read: the
 * selected period, the selected class and the teacher. The activity sets up the period list,
 * handles the toolbar and returns its position and period to the caller. Each page is a nested
 * fragment that builds a flat list of ListItem rows from the attendance, time-in-class, Aika,
 * behavior and grading helpers, then creates and binds a view holder for each row kind. The header
 * row's class and period controls report to onChanged, which updates the selection and rebuilds
 * the current page. Tapping a row stores student, class and teacher on mUser, opens a detail
 * activity and sets mRefresh so that onStart rebinds the list on return.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Subclasses supply hasRecord, addToolbarButtons and the page fragments. The activity is the
 * NavigationListener for both header controls, so every class or period pick arrives in onChanged.
 */
public abstract class StudentStatisticsActivity extends PagerActivity implements NavigationControl.NavigationListener {
    /**
     * Request codes for startActivityForResult. onActivityResult reacts to either one in the same
     * way.
     */
    protected final static int PERIODS_ACTIVITY = 1;
    protected final static int GRADING_WEIGHTS_ACTIVITY = 2;
    /**
     * Tags set on the header's two NavigationControls. onChanged reads the tag back to tell which
     * control fired.
     */
    protected final static int CLASS_CONTROL = 3;
    protected final static int PERIOD_CONTROL = 4;

    /**
     * Selected period, read by every page through getPeriod. initPeriods first sets it to a
     * synthetic "all periods" entry that spans distant past to distant future, then replaces it
     * with the period named in the intent, if any.
     */
    protected Period mPeriod;
    /**
     * One navigation item per period, in the same order as the teacher's periods, with the
     * synthetic entry first. The item tags are the Period objects themselves, so the header can
     * match mPeriod by identity.
     */
    protected ArrayList<NavigationControl.NavigationItem> mPeriodItems;
    /**
     * True when the launching intent has no "ClassId" extra or carries 0.
     */
    protected boolean mCombined;
    protected Teacher mTeacher;
    /**
     * Class chosen in the header's class control. A null value matches the "all classes" item,
     * whose tag is null.
     */
    protected SchoolClass mClass;

    public StudentStatisticsActivity() {
    }

    /**
     * Runs only when shouldCreate allows it. initPeriods runs last, so mPeriod and mPeriodItems
     * exist before any page binds its header and before the left button can read mPeriod.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldCreate()) {
            // Everything below dereferences the teacher, so setup stops here when the user has
            // none.
            if (mUser == null || mUser.getTeacher() == null) { Utils.wtf(); return; }
            mTeacher = mUser.getTeacher();
            mMultiSelect = false;
            // With no class id the screen starts in the all-classes mode.
            mCombined = (getIntent().getLongExtra("ClassId", 0) == 0);
            setContentView(R.layout.activity_pager_layout);
            mNavBar.setTitle(mUser.getStudent().getName());
            mNavBar.hideRightButton(true);
            // Returns ACTION_PICK with the current page position and the selected period's name,
            // so the caller can reopen on the same student and period.
            setLeftButtonOnClickListener(view -> {
                Intent data = new Intent(Intent.ACTION_PICK);
                data.putExtra("Position", mPosition);
                data.putExtra("Period", mPeriod.getName());
                setResult(RESULT_OK, data);
                stopActivity();
                return false;
            });
            mShowStudentPhoto = false;
            initPeriods();
        }
    }

    /**
     * mRefresh is set by row taps just before a detail activity opens. When this screen comes back
     * to the front, the current page is rebound so any edits made there show up.
     */
    @Override public void onStart() {
        super.onStart();
        if (mRefresh) {
            getCurrentPage().mRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Casts without checking, so every page created by newFragmentInstance has to be a
     * StatisticsFragment.
     */
    StatisticsFragment getCurrentPage() {
        return (StatisticsFragment) mPagerAdapter.getCurrentPage();
    }

    /**
     * Rebuilds the period list from a fresh teacher reload each time it is called.
     * onActivityResult calls it again after periods or weights change, so the selection is
     * re-derived from the launching intent's "Period" name, not from the previous choice.
     */
    protected void initPeriods() {
        mTeacher.reloadPeriods();
        ArrayList<Period> periods = mTeacher.getPeriods();
        mPeriod = new Period(mTeacher, getString(R.string.all_periods), mTeacher.getCurrentTermName(), Calendars.distantPast(), Calendars.distantFuture());
        // Inserting at index 0 makes "all periods" the first control item and the fallback when no
        // name matches.
        periods.add(0, mPeriod);
        String period = getIntent().getStringExtra("Period");
        // The first period whose name equals the intent's "Period" extra wins. A null extra never
        // matches, so the synthetic entry stays selected.
        for (Period aPeriod : periods) {
            if (aPeriod.getName().equals(period)) {
                mPeriod = aPeriod;
                break;
            }
        }
        // A new list is built on each call, so after a reload the period control shows the current
        // periods.
        mPeriodItems = new ArrayList<>();
        for (Period aPeriod : periods) {
            mPeriodItems.add(new NavigationControl.NavigationItem(aPeriod.getName(), aPeriod));
        }
    }

    private void _shareOrPrint() {
        // scroll to the top and render the list in printing mode before sharing
        RecyclerView recycler = getCurrentPage().mRecycler;
        // Records the first visible row and its pixel offset before the list is scrolled for
        // sharing, so the view can be put back afterwards.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View view = layoutManager.getChildAt(0);
        // Example: the first child's top at 40 px with a top padding of 16 px gives an offset of
        // 24. An empty list has no child and uses 0.
        int offset = (view == null ? 0 : view.getTop() - layoutManager.getPaddingTop());
        // While printing is on, onBindHeaderViewHolder shows the student's name. Rebinding applies
        // that change before shareView captures the list from the top.
        mApp.setPrinting(true);
        recycler.getAdapter().notifyDataSetChanged();
        layoutManager.scrollToPositionWithOffset(0, 0);
        shareView(recycler);
        // and change back
        mApp.setPrinting(false);
        recycler.getAdapter().notifyDataSetChanged();
        // Returns the user to the row and offset that were visible before sharing.
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Rebuilds the whole toolbar. It is called from every initView and from onDataDownload, and
     * deleteAllButtons keeps repeated calls from stacking buttons. Subclass buttons come first,
     * then Periods (not on StudentReportActivity), Export CSV and Share.
     */
    protected void updateToolbarButtons() {
        mToolBar.deleteAllButtons();
        addToolbarButtons();
        boolean isReport = (this instanceof StudentReportActivity);
        if (!isReport) {
            mToolBar.addButton(ToolbarButton.Name.Periods, v -> {
                startActivityForResult(PeriodsActivity.class, PERIODS_ACTIVITY, null, false);
            });
        }
        mToolBar.addButton(ToolbarButton.Name.ExportCSV, v -> {
            ExportCsv.exportCsvPromptingForPeriod(mTeacher, this);
        });
        mToolBar.addButton(ToolbarButton.Name.Share, v -> {
            // The threshold counts every adapter row, headers included. With more than 100 rows
            // the user must confirm the dialog before _shareOrPrint runs.
            if (getCurrentPage().mRecycler.getAdapter().getItemCount() > 100) {
                showConfirmDialog(String.format(Locale.getDefault(),
                    "Report includes the %d most recent items (use Periods to share/print full history).", 100), this::_shareOrPrint);
            }
            else {
                _shareOrPrint();
            }
        });
        // On a report seen from a parent or student account, the status text is cleared.
        if (isReport && (mAccount.isParent() || mAccount.isStudent())) {
            setStatusText("");
        }
    }

    /**
     * Reacts only to RESULT_OK with a non-null result whose "modified" flag is true. Periods are
     * rebuilt first because initStatistics reads mPeriod. The current page is then rebound, and
     * the teacher data is posted to the web last.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == RESULT_OK && result != null) {
            if (requestCode == PERIODS_ACTIVITY || requestCode == GRADING_WEIGHTS_ACTIVITY) {
                if (result.getBooleanExtra("modified", false)) {
                    initPeriods();
                    getCurrentPage().initStatistics();
                    getCurrentPage().mRecycler.getAdapter().notifyDataSetChanged();
                    getWeb().postTeacherData();
                }
            }
        }
    }

    /**
     * Always allows sliding to another student. onSlideOut keeps no per-student state to clear.
     */
    @Override public boolean canSlideOut() {
        return true;
    }

    @Override public void onSlideOut(Student student) {
    }

    /**
     * The page already shows the new student, so its rows are rebuilt from scratch. The adapter is
     * notified only once the page has a RecyclerView, then user data updates are checked.
     */
    @Override public void onSlideIn(Student newStudent, int position) {
        getCurrentPage().initStatistics();
        if (getCurrentPage().mRecycler != null) {
            getCurrentPage().mRecycler.getAdapter().notifyDataSetChanged();
        }
        checkUserDataUpdates();
    }

    /**
     * source.getTag() is unboxed to int, which works because HeaderViewHolder always sets an
     * Integer tag on both controls.
     */
    @Override public void onChanged(NavigationControl source, NavigationControl.NavigationItem newItem) {
        StatisticsFragment fragment = getCurrentPage();
        if ((int) source.getTag() == CLASS_CONTROL) {
            // A class pick is written to both the fragment and the activity. _initClassControl
            // reads the activity's copy when it restores the selection on the next bind.
            fragment.mClass = mClass = (SchoolClass) newItem.tag;
        }
        else if ((int) source.getTag() == PERIOD_CONTROL) {
            // A period pick changes only the activity field, which every page reads through
            // getPeriod.
            mPeriod = (Period) newItem.tag;
        }
        else {
            Utils.wtf();
        }
        // Either kind of change rebuilds and rebinds only the current page.
        fragment.initStatistics();
        fragment.mRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override public String getGroupTitle() {
        return null;
    }

    @Override protected void onPhotoDownload(Intent intent) {
        if (getCurrentPage() != null) {
            getCurrentPage().updateStudentPhoto();
        }
    }

    /**
     * A report page outside the statistics view rebuilds only the current page. Otherwise every
     * fragment that is added to the activity is rebuilt and rebound, and the toolbar is redone
     * once for each such fragment.
     */
    @Override public void onDataDownload(Intent intent) {
        if ((this instanceof StudentReportActivity) && !mApp.isStatisticsView()) {
            if (getCurrentPage() != null) {
                getCurrentPage().initStatistics();
                getCurrentPage().mRecycler.getAdapter().notifyDataSetChanged();
            }
            else {
                Utils.wtf();
            }
        }
        else {
            for (PageFragment fragment : mPagerAdapter.getFragments()) {
                // Pager slots can be null or detached. Only attached fragments have a recycler to
                // rebind.
                if (fragment != null && fragment.isAdded()) {
                    StatisticsFragment statistics = (StatisticsFragment) fragment;
                    statistics.initStatistics();
                    statistics.mRecycler.getAdapter().notifyDataSetChanged();
                    updateToolbarButtons();
                }
            }
        }
    }

    abstract boolean hasRecord(Period period);
    abstract void addToolbarButtons();
    @Override public abstract PageFragment newFragmentInstance(int position, boolean isSelected);

    /**
     * Base row of every page list. mType picks the view holder kind, and mClass names the class
     * the row was counted for (null for the header). The attendance, Aika, behavior and grading
     * item types from the sibling activities extend it.
     */
    public static class ListItem {
        public ItemType mType;
        public SchoolClass mClass;
        protected ListItem() {
        }
        ListItem(ItemType type, SchoolClass schoolClass) {
            mType = type;
            mClass = schoolClass;
        }
    }

    /**
     * One entry per row layout a page can show. Every init*Statistics helper tags its rows with
     * one of these.
     */
    public enum ItemType {
        Header,
        SectionHeader,
        FeedItem,
        Attendance,
        Checkout,
        TimeInClass,
        Aika,
        Behavior,
        Grading,
        GradingHelp,
    }

    /**
     * Page for one student. A subclass's initStatistics fills mListItems, usually by concatenating
     * the lists returned by the init*Statistics helpers, and this class supplies the create and
     * bind step for each row kind plus the header controls. Helpers that take a SchoolClass call
     * setCurrentClass on the student before loading records.
     */
    abstract static class StatisticsFragment extends PagerActivity.PageFragment {
        /**
         * Rows in display order. Adapter positions index straight into this list, as the click
         * handlers show.
         */
        protected ArrayList<ListItem> mListItems;
        protected Teacher mTeacher;
        protected boolean mMultiClass;
        /**
         * Classes of the current student, filled by _initClasses.
         */
        protected ArrayList<SchoolClass> mStudentClasses;
        /**
         * Built lazily on the first header bind and kept afterwards, so the class list is not
         * reloaded on every rebind.
         */
        protected ArrayList<NavigationControl.NavigationItem> mClassItems;
        protected RecyclerView mRecycler;
        /**
         * Kept so addDividers and removeDividers never add a second decoration or remove one that
         * is absent.
         */
        private DividerItemDecoration _dividerItemDecoration;

        abstract void initStatistics();
        public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        public StatisticsFragment() {
        }

        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.row_report_header, parent, false);
            return new HeaderViewHolder(v);
        }

        /**
         * Holds the student name, photo and the class and period controls. The tags are set once
         * here, so onChanged can tell the two controls apart.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView mName;
            ImageView mArrow, mPhoto;
            NavigationControl mClassControl, mPeriodControl;

            HeaderViewHolder(View itemView) {
                super(itemView);
                mName = (TextView) itemView.findViewById(R.id.name);
                mPhoto = (ImageView) itemView.findViewById(R.id.photo);
                mArrow = itemView.findViewById(R.id.arrow);
                mClassControl = (NavigationControl) itemView.findViewById(R.id.schoolclass);
                mClassControl.setTag(CLASS_CONTROL);
                mPeriodControl = (NavigationControl) itemView.findViewById(R.id.period);
                mPeriodControl.setTag(PERIOD_CONTROL);
            }

            /**
             * Sets the selection with false as the second argument, then posts reload to the main
             * looper. The reload therefore runs after the current bind pass finishes.
             */
            private void _setSelected(int position, NavigationControl navigator) {
                navigator.setSelected(position, false);
                new Handler(Looper.getMainLooper()).post(navigator::reload);
            }

            /**
             * Finds the selected class by identity among the item tags. A null activity class
             * matches the "all classes" item. Example: with three items and no match, the loop
             * ends at 3 and the position falls back to 0. This also covers a single-class list
             * where only the fragment's mClass was set.
             */
            void _initClassControl() {
                if (mClassItems == null) {
                    _initClasses();
                }
                mClassControl.setItems(mClassItems);
                mClassControl.setListener(getPagerActivity());
                int position = 0;
                SchoolClass schoolClass = getPagerActivity().mClass;
                for (NavigationControl.NavigationItem item : mClassItems) {
                    if (schoolClass == item.tag) {
                        break;
                    }
                    position++;
                }
                position = (position < mClassItems.size() ? position : 0);
                _setSelected(position, mClassControl);
            }

            /**
             * Same identity search for the period. It matches because mPeriodItems were built from
             * the very Period objects that mPeriod is chosen from.
             */
            void _initPeriodControl() {
                mPeriodControl.setItems(getPagerActivity().mPeriodItems);
                mPeriodControl.setListener(getPagerActivity());
                int position = 0;
                Period period = getPagerActivity().mPeriod;
                for (NavigationControl.NavigationItem item : getPagerActivity().mPeriodItems) {
                    if (period == item.tag) {
                        break;
                    }
                    position++;
                }
                position = (position < getPagerActivity().mPeriodItems.size() ? position : 0);
                _setSelected(position, mPeriodControl);
            }
        }

        /**
         * The name line shows only while printing, so shared output names the student. The photo
         * listener and both controls are refreshed on each bind, so they follow student and
         * selection changes.
         */
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            Student student = getStudent();
            if (student != null) {
                header.mName.setText(student.getName());
                header.mName.setVisibility(mApp.isPrinting() ? View.VISIBLE : View.GONE);
                header.mPhoto.setOnClickListener(mPagerActivity.new PhotoClickListener(student, mPagerActivity.mEditablePhoto));
                mPagerActivity.updateStudentPhoto(student, header.itemView, false);
                header._initClassControl();
                header._initPeriodControl();
            }
            else {
                Utils.wtf();
            }
        }

        public RecyclerView.ViewHolder onCreateAttendanceViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.row_attendance_statistics, parent, false);
            return new AttendanceViewHolder(v);
        }

        /**
         * TimeInClass rows show the elapsed time or a missing-data string when the total is not
         * positive. Other rows show either a count or a percentage of the class total that
         * initAttendanceStatistics stored. Example: 3 of 20 recorded days gives round(15.0) = 15%.
         * A zero class total shows 0% rather than dividing by zero.
         */
        public void onBindAttendanceViewHolder(RecyclerView.ViewHolder holder, int position) {
            AttendanceViewHolder normal = (AttendanceViewHolder) holder;
            StudentAttendanceStatisticsActivity.AttendanceListItem item = (StudentAttendanceStatisticsActivity.AttendanceListItem) mListItems.get(position);
            normal.mImage.setImageResource(Attendance.imageIdForAttendanceValue(item.attendance));
            if (item.mType == ItemType.TimeInClass) {
                normal.mText.setText(getText(R.string.time_in_class_menu));
                normal.mTotal.setText(item.total > 0 ? Dates.toElapsedTimeString(item.total) : getString(R.string.missing_data));
            }
            else {
                normal.mText.setText(item.attendance.toString(item.mClass, item.mType == ItemType.Checkout, false, false));
                if (mApp.isShowPercent()) {
                    int total = item.mClass.getTotalAllAttendanceTypes(item.mType == ItemType.Checkout);
                    int percent = (total != 0 ? (int) Math.round(100.0 * item.total / total) : 0);
                    normal.mTotal.setText(String.format(Locale.getDefault(), "%d%%", percent));
                }
                else {
                    normal.mTotal.setText(String.format(Locale.getDefault(), "%d", item.total));
                }
                // Rows with a zero count hide the arrow, matching onClick, which ignores them.
                normal.mArrow.setVisibility(item.total == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        }

        public class AttendanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView mImage, mArrow;
            TextView mText, mTotal;

            AttendanceViewHolder(View itemView) {
                super(itemView);
                mImage = (ImageView) itemView.findViewById(R.id.rowimage);
                mText = (TextView) itemView.findViewById(R.id.rowview);
                mTotal = (TextView) itemView.findViewById(R.id.total);
                mArrow = itemView.findViewById(R.id.arrow);
                itemView.setOnClickListener(this);
            }

            /**
             * NO_POSITION occurs when the row is no longer in the adapter, such as during a data
             * change, so the tap is dropped.
             */
            @Override public void onClick(View v) {
                int position = mRecycler.getChildViewHolder(v).getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) { Utils.wtf(); return; }
                StudentAttendanceStatisticsActivity.AttendanceListItem item = (StudentAttendanceStatisticsActivity.AttendanceListItem) mListItems.get(position);
                // TimeInClass rows always open the detail screen. Their attendance value is
                // Present, set in initTimeInClassStatistics. Other rows open it only when they
                // counted something.
                if (item.mType == ItemType.TimeInClass || item.total > 0) {
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("AttendanceValue", item.attendance.toInteger());
                    extras.put("Period", getPeriod().getName());
                    extras.put("Type", item.mType.name());
                    // The detail activity gets its student, class and teacher from mUser, so these
                    // are set before starting it.
                    getStudent().setCurrentClass(item.mClass);
                    mUser.setTeacher(mTeacher);
                    mUser.setStudent(getStudent());
                    mPagerActivity.startActivity(PeriodAttendanceActivity.class, extras, true);
                    // Makes onStart rebind this page when the user comes back.
                    getPagerActivity().mRefresh = true;
                }
            }
        }

        StudentStatisticsActivity getPagerActivity() {
            return (StudentStatisticsActivity) mPagerActivity;
        }

        Period getPeriod() {
            return getPagerActivity().mPeriod;
        }

        protected ArrayList<SchoolClass> getStudentClasses() {
            return mStudentClasses;
        }

        /**
         * Picks the class source in order: the contact's selected student, then the page's
         * student. For admins the page student's classes are loaded from the database. Otherwise
         * the teacher's current classes are filtered to the ones the student is in. With no
         * student at all, it returns an empty list.
         */
        private ArrayList<SchoolClass> _getStudentClasses() {
            if (mUser.getContact() != null && mUser.getContact().getSelectedStudent() != null) {
                return mUser.getContact().getSelectedStudent().getClasses();
            }
            else if (getStudent() != null) {
                ArrayList<SchoolClass> studentClasses;
                Student student = getStudent();
                if (mApp.isAdmin()) {
                    studentClasses = BaseActivity.getDb().loadStudentClasses(student, null, false);
                }
                else {
                    studentClasses = new ArrayList<>();
                    for (SchoolClass schoolClass : mTeacher.getCurrentClasses()) {
                        if (student.isInClass(schoolClass)) {
                            studentClasses.add(schoolClass);
                        }
                    }
                }
                return studentClasses;
            }
            else {
                Utils.wtf();
                return new ArrayList<>();
            }
        }

        /**
         * A positive "ClassId" limits the control to that single class, which becomes the
         * fragment's mClass. Otherwise an "all classes" item with a null tag comes first, and
         * individual classes are listed only when there are at least two. A single-class student
         * therefore sees only "all classes".
         */
        protected void _initClasses() {
            long classId = getPagerActivity().getIntent().getLongExtra("ClassId", 0);
            mClassItems = new ArrayList<>();
            mStudentClasses = _getStudentClasses();
            if (mApp.isAdmin()) {
                // Admin class lists come from the database, so their legends are loaded here
                // before any row text uses them.
                for (SchoolClass schoolClass : mStudentClasses) {
                    BaseActivity.getDb().loadClassLegends(schoolClass);
                }
            }
            if (classId > 0) {
                SchoolClass schoolClass = SchoolClass.classFromClassId(classId, mStudentClasses);
                // If the id is not among the student's classes, no item is added and the class
                // control gets an empty list.
                if (schoolClass != null) {
                    mClass = schoolClass;
                    mClassItems.add(new NavigationControl.NavigationItem(schoolClass.getName(), schoolClass));
                }
                else {
                    Utils.wtf();
                }
            }
            else {
                mClassItems.add(new NavigationControl.NavigationItem(getPagerActivity().getString(R.string.all_classes), null));
                if (mStudentClasses.size() > 1) {
                    for (SchoolClass schoolClass : mStudentClasses) {
                        mClassItems.add(new NavigationControl.NavigationItem(schoolClass.getName(), schoolClass));
                    }
                }
            }
        }

        /**
         * Header rows carry no class. Subclasses call this before adding statistic rows so the
         * header comes first.
         */
        protected void addHeaderItem() {
            mListItems.add(new ListItem(ItemType.Header, null));
        }

        /**
         * Counts each attendance value except NotRecorded for one class in the selected period, in
         * one row per value. startDate holds the period's end and endDate its start, and the
         * loaders receive them as (endDate, startDate). hideEmpty returns an empty list when there
         * are no class records or every count is zero.
         */
        ArrayList<ListItem> initAttendanceStatistics(SchoolClass schoolClass, boolean checkOut, boolean hideEmpty) {
            ArrayList<ListItem> listItems = new ArrayList<>();
            // The class total is reset and then rebuilt row by row, because
            // onBindAttendanceViewHolder divides by it for percentages.
            schoolClass.setTotalAllAttendanceTypes(0, checkOut);
            HashMap<Attendance.AttendanceValue, Integer> totalMap = new HashMap<>();
            // Every counted value starts at 0, so the increments below can unbox the map value.
            for (Attendance.AttendanceValue value : Attendance.AttendanceValue.values()) {
                if (value != Attendance.AttendanceValue.NotRecorded) {
                    totalMap.put(value, 0);
                }
            }
            Student student = getStudent();
            Period period = getPeriod();
            long startDate = period.getEndDate();
            long endDate = period.getStartDate();
            Deactivation deactivation = BaseActivity.getDb().loadDeactivation(student, schoolClass);
            if (deactivation != null) {
                // For a deactivated student, the upper bound moves back to the last active date,
                // so later class days are not counted.
                startDate = Math.min(startDate, deactivation.getLastActiveDateMillis());
            }
            student.setCurrentClass(schoolClass);
            ArrayList<Attendance> studentAttendance = Attendance.loadForPeriod(student, schoolClass, endDate, startDate, checkOut);
            ArrayList<Attendance> classAttendance = Attendance.loadClassAttendanceForPeriod(schoolClass, endDate, startDate, checkOut);
            if (!classAttendance.isEmpty()) {
                setDateRange(classAttendance.get(0).getDate(), classAttendance.get(classAttendance.size() - 1).getDate(), true);
            }
            else {
                if (hideEmpty) {
                    return listItems;
                }
                else {
                    setDateRange(0, 0, false);
                }
            }
            LongSparseArray<Attendance> classAttendanceMap = Attendance.attendanceDateMap(classAttendance);
            LongSparseArray<Attendance> studentAttendanceMap = Attendance.attendanceDateMap(studentAttendance);
            // count the student's recorded values on dates the class was recorded
            for (Attendance attendance : studentAttendance) {
                if (attendance.getValue() != Attendance.AttendanceValue.NotRecorded &&
                    classAttendanceMap.get(attendance.getDate()) != null) {
                    totalMap.put(attendance.getValue(), totalMap.get(attendance.getValue()) + 1);
                }
            }
            // on class dates without a student record, count the class value
            for (Attendance attendance : classAttendance) {
                Attendance studentAttendanceValue = studentAttendanceMap.get(attendance.getDate());
                if (studentAttendanceValue == null) {
                    totalMap.put(attendance.getValue(), totalMap.get(attendance.getValue()) + 1);
                }
            }
            for (Attendance.AttendanceValue value : Attendance.AttendanceValue.values()) {
                if (value != Attendance.AttendanceValue.NotRecorded) {
                    StudentAttendanceStatisticsActivity.AttendanceListItem item = new StudentAttendanceStatisticsActivity.AttendanceListItem(
                        checkOut ? ItemType.Checkout : ItemType.Attendance, schoolClass);
                    listItems.add(item);
                    item.attendance = value;
                    item.total = totalMap.get(value);
                    // Running sum of every row's count, so the class total equals the days counted
                    // above.
                    schoolClass.setTotalAllAttendanceTypes(schoolClass.getTotalAllAttendanceTypes(checkOut) + (int) item.total, checkOut);
                }
            }
            if (hideEmpty) {
                for (ListItem item : listItems) {
                    if (((StudentAttendanceStatisticsActivity.AttendanceListItem) item).total > 0) {
                        return listItems;
                    }
                }
                return new ArrayList<>();
            }
            return listItems;
        }

        /**
         * Produces at most one TimeInClass row. With hideEmpty, the row is kept when the total is
         * positive or -1 and dropped when it is 0. The bind step shows missing data for -1.
         */
        ArrayList<ListItem> initTimeInClassStatistics(SchoolClass schoolClass, boolean hideEmpty) {
            ArrayList<ListItem> listItems = new ArrayList<>();
            StudentAttendanceStatisticsActivity.AttendanceListItem item = new StudentAttendanceStatisticsActivity.AttendanceListItem(ItemType.TimeInClass, schoolClass);
            item.attendance = Attendance.AttendanceValue.Present;
            item.total = Attendance.timeInClassForStudentInPeriod(getStudent(), schoolClass, getPeriod());
            if (hideEmpty) {
                if (item.total == -1 || item.total > 0) {
                    listItems.add(item);
                }
            }
            else {
                listItems.add(item);
            }
            return listItems;
        }

        /**
         * Sums durations per Aika type index into 26 slots, so every getTypeIndex value must lie
         * in 0..25. It then emits one row per type the class defines, in the class's order, with
         * that slot's sum. Here the period's start and end are passed in their usual order.
         */
        ArrayList<ListItem> initAikaStatistics(SchoolClass schoolClass, boolean hideEmpty) {
            ArrayList<ListItem> listItems = new ArrayList<>();
            int[] aikaTotals = new int[26];
            getStudent().setCurrentClass(schoolClass);
            ArrayList<Aika> studentAika = Aika.loadForPeriod(getStudent(), schoolClass, getPeriod().getStartDate(), getPeriod().getEndDate());
            if (!studentAika.isEmpty()) {
                setDateRange(studentAika.get(0).getDate(), studentAika.get(studentAika.size() - 1).getDate(), true);
            }
            else {
                if (hideEmpty) {
                    return listItems;
                }
                else {
                    setDateRange(0, 0, false);
                }
            }
            for (Aika aika : studentAika) {
                // Example: two records of type 3 lasting 60 and 90 give aikaTotals[3] = 150.
                aikaTotals[aika.getTypeIndex()] += aika.getDuration();
            }
            for (int aikaType : schoolClass.getAikaTypes()) {
                StudentAikaStatisticsActivity.AikaListItem item = new StudentAikaStatisticsActivity.AikaListItem(schoolClass);
                listItems.add(item);
                item.aikaItemType = StudentAikaStatisticsActivity.AikaListItem.AikaItemType.Aika;
                item.name = Aika.getString(aikaType, schoolClass);
                item.typeIndex = aikaType;
                item.totalSeconds = aikaTotals[aikaType];
            }
            return listItems;
        }

        public RecyclerView.ViewHolder onCreateAikaViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.row_attendance_statistics, parent, false);
            return new AikaViewHolder(v);
        }

        /**
         * Shares the attendance row layout. The icon shows present only when the summed seconds
         * are positive, and notRecorded rows hide the arrow that onClick also ignores.
         */
        public void onBindAikaViewHolder(RecyclerView.ViewHolder holder, int position) {
            AikaViewHolder normal = (AikaViewHolder) holder;
            StudentAikaStatisticsActivity.AikaListItem item = (StudentAikaStatisticsActivity.AikaListItem) mListItems.get(position);
            normal.mPhoto.setImageResource(item.totalSeconds > 0 ? R.drawable.icon_36x36_attendance_present : R.drawable.icon_36x36_attendance_na);
            String time = Dates.toDurationString(item.totalSeconds, true);
            normal.mTime.setText(time);
            normal.mText.setText(item.name);
            normal.mArrow.setVisibility(item.notRecorded() ? View.INVISIBLE : View.VISIBLE);
        }

        class AikaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageView mPhoto, mArrow;
            private final TextView mText, mTime;

            private AikaViewHolder(View itemView) {
                super(itemView);
                mPhoto = (ImageView) itemView.findViewById(R.id.rowimage);
                mText = (TextView) itemView.findViewById(R.id.rowview);
                mTime = (TextView) itemView.findViewById(R.id.total);
                mArrow = (ImageView) itemView.findViewById(R.id.arrow);
                itemView.setOnClickListener(this);
            }

            /**
             * Only Aika rows that have records open PeriodAikaActivity, using the same mUser setup
             * and mRefresh flag as the attendance rows.
             */
            @Override public void onClick(View v) {
                int position = mRecycler.getChildViewHolder(v).getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) { Utils.wtf(); return; }
                StudentAikaStatisticsActivity.AikaListItem item = (StudentAikaStatisticsActivity.AikaListItem) mListItems.get(position);
                if (item.aikaItemType == StudentAikaStatisticsActivity.AikaListItem.AikaItemType.Aika && !item.notRecorded()) {
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("AikaType", item.typeIndex);
                    extras.put("Period", getPeriod().getName());
                    getStudent().setCurrentClass(item.mClass);
                    mUser.setTeacher(mTeacher);
                    mUser.setStudent(getStudent());
                    mPagerActivity.startActivity(PeriodAikaActivity.class, extras, true);
                    getPagerActivity().mRefresh = true;
                }
            }
        }

        /**
         * Emits a bold Total row first, then one row per behavior type of the class. Records whose
         * type the class does not define, or whose value is NOT_RECORDED, are skipped. Positive
         * values add to the plus sum. Zero and negative values add to the minus sum, which stays
         * negative.
         */
        ArrayList<ListItem> initBehaviorStatistics(SchoolClass schoolClass, boolean hideEmpty) {
            ArrayList<ListItem> listItems = new ArrayList<>();
            getStudent().setCurrentClass(schoolClass);
            ArrayList<Behavior> studentBehavior = Behavior.loadForPeriod(getStudent(), schoolClass, getPeriod().getStartDate(), getPeriod().getEndDate());
            if (!studentBehavior.isEmpty()) {
                setDateRange(studentBehavior.get(0).getDate(), studentBehavior.get(studentBehavior.size() - 1).getDate(), true);
            }
            else {
                if (hideEmpty) {
                    return listItems;
                }
                else {
                    setDateRange(0, 0, false);
                }
            }
            StudentBehaviorStatisticsActivity.BehaviorListItem item = new StudentBehaviorStatisticsActivity.BehaviorListItem(schoolClass);
            listItems.add(item);
            item.behaviorItemType = StudentBehaviorStatisticsActivity.BehaviorListItem.BehaviorItemType.Total;
            item.name = mApp.getString(R.string.total);
            // Each type starts with an empty Points. The first value replaces it, and later values
            // are added to the stored sums.
            HashMap<Behavior.BehaviorType, Behavior.Points> totalMap = new HashMap<>();
            for (Behavior.BehaviorType type : schoolClass.getBehaviorTypes()) {
                totalMap.put(type, new Behavior.Points());
            }
            for (Behavior behaviour : studentBehavior) {
                int value = behaviour.getValue();
                if (value != Behavior.NOT_RECORDED && totalMap.containsKey(behaviour.getBehaviorType())) {
                    Behavior.BehaviorType key = behaviour.getBehaviorType();
                    // Example: +2, +1 and -3 for one type give Points(3, -3), and the Total row
                    // gets plus 3 and minus -3.
                    if (value > 0) {
                        if (!totalMap.get(key).isRecorded()) {
                            totalMap.put(key, new Behavior.Points(value, 0));
                        }
                        else {
                            totalMap.put(key, new Behavior.Points(totalMap.get(key).getPlusValue() + value, totalMap.get(key).getMinusValue()));
                        }
                        item.totalPlus += value;
                    }
                    else {
                        if (!totalMap.get(key).isRecorded()) {
                            totalMap.put(key, new Behavior.Points(0, value));
                        }
                        else {
                            totalMap.put(key, new Behavior.Points(totalMap.get(key).getPlusValue(), totalMap.get(key).getMinusValue() + value));
                        }
                        item.totalMinus += value;
                    }
                }
            }
            // The per-type rows follow the class's type order and copy the sums gathered above.
            for (Behavior.BehaviorType type : schoolClass.getBehaviorTypes()) {
                StudentBehaviorStatisticsActivity.BehaviorListItem subItem = new StudentBehaviorStatisticsActivity.BehaviorListItem(schoolClass);
                listItems.add(subItem);
                subItem.behaviorItemType = StudentBehaviorStatisticsActivity.BehaviorListItem.BehaviorItemType.Behavior;
                subItem.name = type.toString(schoolClass);
                subItem.behaviorType = type;
                subItem.totalPlus = totalMap.get(type).getPlusValue();
                subItem.totalMinus = totalMap.get(type).getMinusValue();
            }
            return listItems;
        }

        public RecyclerView.ViewHolder onCreateBehaviorViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.row_behavior_plus_minus, parent, false);
            return new BehaviorViewHolder(v);
        }

        /**
         * Values longer than three formatted characters drop from 18sp to 14sp so they fit inside
         * the ovals. The Total row is bold and never shows an arrow, because onClick opens details
         * only for Behavior rows.
         */
        public void onBindBehaviorViewHolder(RecyclerView.ViewHolder holder, int position) {
            BehaviorViewHolder normal = (BehaviorViewHolder) holder;
            StudentBehaviorStatisticsActivity.BehaviorListItem item = (StudentBehaviorStatisticsActivity.BehaviorListItem) mListItems.get(position);
            boolean isTotal = item.behaviorItemType == StudentBehaviorStatisticsActivity.BehaviorListItem.BehaviorItemType.Total;
            normal.mPhoto.setImageResource(item.totalPlus == 0 && item.totalMinus == 0 ? R.drawable.icon_36x36_attendance_na : R.drawable.icon_36x36_attendance_present);
            String plusValue = Behavior.formatValue(item.totalPlus);
            normal.mPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP, (plusValue.length() > 3 ? 14.0f : 18.0f));
            normal.mPlus.setText(plusValue);
            String minusValue = Behavior.formatValue(item.totalMinus);
            normal.mMinus.setTextSize(TypedValue.COMPLEX_UNIT_SP, (minusValue.length() > 3 ? 14.0f : 18.0f));
            normal.mMinus.setText(minusValue);
            normal.mPlus.setBackgroundResource(R.drawable.oval_green);
            normal.mMinus.setBackgroundResource(R.drawable.oval_red);
            normal.mText.setText(item.name);
            normal.mText.setTypeface(null, isTotal ? Typeface.BOLD : Typeface.NORMAL);
            normal.mArrow.setVisibility(item.notRecorded() || isTotal ? View.INVISIBLE : View.VISIBLE);
        }

        class BehaviorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageView mPhoto, mArrow;
            private final TextView mPlus, mMinus, mText;

            private BehaviorViewHolder(View itemView) {
                super(itemView);
                mPhoto = (ImageView) itemView.findViewById(R.id.photo);
                mPlus = (TextView) itemView.findViewById(R.id.plus);
                mMinus = (TextView) itemView.findViewById(R.id.minus);
                mText = (TextView) itemView.findViewById(R.id.rowview);
                mArrow = (ImageView) itemView.findViewById(R.id.arrow);
                itemView.setOnClickListener(this);
            }

            /**
             * Only per-type rows with records open PeriodBehaviorActivity. The behavior type is
             * passed as its integer form.
             */
            @Override public void onClick(View v) {
                int position = mRecycler.getChildViewHolder(v).getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) { Utils.wtf(); return; }
                StudentBehaviorStatisticsActivity.BehaviorListItem item = (StudentBehaviorStatisticsActivity.BehaviorListItem) mListItems.get(position);
                if (item.behaviorItemType == StudentBehaviorStatisticsActivity.BehaviorListItem.BehaviorItemType.Behavior && !item.notRecorded()) {
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("BehaviorType", item.behaviorType.toInteger());
                    extras.put("Period", getPeriod().getName());
                    getStudent().setCurrentClass(item.mClass);
                    mUser.setTeacher(mTeacher);
                    mUser.setStudent(getStudent());
                    mPagerActivity.startActivity(PeriodBehaviorActivity.class, extras, true);
                    getPagerActivity().mRefresh = true;
                }
            }
        }

        /**
         * Builds one row per grading type with points earned, points possible and a percentage. It
         * adds an overall row when any points were earned and some type has a nonzero weight, and
         * a help row when showGradingHelp allows it. With hideEmpty and no grades, it returns an
         * empty list.
         */
        ArrayList<ListItem> initGradingStatistics(SchoolClass schoolClass, boolean hideEmpty) {
            ArrayList<ListItem> listItems = new ArrayList<>();
            HashMap<Grading.GradingType, Double> totalPercentMap = new HashMap<>();
            HashMap<Grading.GradingType, Double> totalMaxPercentMap = new HashMap<>();
            HashMap<Grading.GradingType, ArrayList<Double>> cumulativePercentMap = new HashMap<>();
            getStudent().setCurrentClass(schoolClass);
            ArrayList<Grading> studentGrading = Grading.loadForPeriod(getStudent(), schoolClass, getPeriod().getStartDate(), getPeriod().getEndDate());
            if (!studentGrading.isEmpty()) {
                setDateRange(studentGrading.get(0).getDate(), studentGrading.get(studentGrading.size() - 1).getDate(), true);
            }
            else {
                if (hideEmpty) {
                    return listItems;
                }
                else {
                    setDateRange(0, 0, false);
                }
            }
            for (Grading.GradingType type : schoolClass.getGradingTypes()) {
                // -1 marks a type with no recorded grade. The first recorded grade resets it to 0
                // before adding.
                totalPercentMap.put(type, -1.0);
                totalMaxPercentMap.put(type, (double) 0);
                cumulativePercentMap.put(type, new ArrayList<>());
            }
            for (Grading grade : studentGrading) {
                if (grade.isRecorded()) {
                    Grading.GradingType key = grade.getGradingType();
                    Double total = totalPercentMap.get(key);
                    if (total == null || total < 0) {
                        total = (double) 0;
                    }
                    total += grade.getValue();
                    totalPercentMap.put(key, total);
                    Double maxTotal = totalMaxPercentMap.get(key);
                    if (maxTotal == null) {
                        maxTotal = (double) 0;
                    }
                    maxTotal += grade.getMaxValue();
                    totalMaxPercentMap.put(key, maxTotal);
                    ArrayList<Double> cumulative = cumulativePercentMap.get(key);
                    if (cumulative == null) {
                        cumulative = new ArrayList<>();
                        cumulativePercentMap.put(key, cumulative);
                    }
                    // Each grade's own ratio, kept for the averaging mode.
                    cumulative.add(grade.getValue() / grade.getMaxValue());
                }
            }
            double overallPoints = 0;
            double maxPoints = 0;
            for (Grading.GradingType type : schoolClass.getGradingTypes()) {
                StudentGradingStatisticsActivity.GradingListItem item = new StudentGradingStatisticsActivity.GradingListItem(schoolClass);
                listItems.add(item);
                item.name = type.toString(schoolClass);
                item.mGradingType = type;
                // Types without recorded grades keep -1 and get no percentage, total or maximum.
                if (totalPercentMap.get(type) >= 0) {
                    double totalPercent = totalPercentMap.get(type);
                    double maxTotal = totalMaxPercentMap.get(type);
                    ArrayList<Double> cumulative = cumulativePercentMap.get(type);
                    // Example: grades of 8/10 and 45/50. Cumulative mode gives 53/60 × 100 ≈ 88.3.
                    // Averaging mode gives (0.8 + 0.9) / 2 × 100 = 85.
                    if (mTeacher.getSettings().isCumulativeGrading()) {
                        item.percentage = (totalPercent / maxTotal * 100.0);
                    }
                    else {
                        double total = 0.0;
                        for (double percent : cumulative) {
                            total += percent;
                        }
                        item.percentage = (total / cumulative.size() * 100.0);
                    }
                    item.total = totalPercent;
                    item.maxValue = maxTotal;
                    overallPoints += totalPercent;
                    maxPoints += maxTotal;
                }
            }
            if (overallPoints > 0) {
                StudentGradingStatisticsActivity.GradingListItem overallItem = new StudentGradingStatisticsActivity.GradingListItem(schoolClass);
                overallItem.name = getPagerActivity().getString(R.string.overall_grade);
                overallItem.mGradingType = null;
                boolean forward = false;
                // Each weighted type must have grades and a nonzero maximum. Otherwise the overall
                // row is marked invalid and the loop stops, so later types add nothing. forward
                // becomes true once a nonzero weight is met, so a class whose weights are all zero
                // gets no overall row.
                for (Grading.GradingType type : schoolClass.getGradingTypes()) {
                    double total = totalPercentMap.get(type);
                    double maxTotal = totalMaxPercentMap.get(type);
                    double weight = schoolClass.loadGradingWeight(type);
                    if (weight != 0) {
                        if (total < 0 || maxTotal == 0) {
                            overallItem.isOverallValid = false;
                            forward = true;
                            break;
                        }
                        forward = true;
                    }
                    if (mTeacher.getSettings().isCumulativeGrading()) {
                        // unweighted types add nothing; skipping them avoids 0 * infinity
                        if (weight != 0) {
                            // Adds weight × ratio with no ×100 factor. Example: weights 0.6 and
                            // 0.4 with ratios 0.9 and 0.8 give 0.54 + 0.32 = 0.86.
                            overallItem.percentage += weight * (total/maxTotal);
                        }
                    }
                    else {
                        double totals = 0;
                        ArrayList<Double> cumulative = cumulativePercentMap.get(type);
                        for (double percent : cumulative) {
                            totals += percent;
                        }
                        // In averaging mode, a type whose ratios sum to zero adds nothing.
                        if (totals > 0) {
                            overallItem.percentage += weight * (totals/cumulative.size());
                        }
                    }
                }
                overallItem.total = overallPoints;
                overallItem.maxValue = maxPoints;
                if (forward) {
                    listItems.add(overallItem);
                }
            }
            if (showGradingHelp()) {
                // hasOverall follows overallPoints, so the help text mentions the overall grade
                // only when an overall row could have been built.
                listItems.add(new StudentGradingStatisticsActivity.GradingHelpListItem(schoolClass, overallPoints > 0));
            }
            return listItems;
        }

        /**
         * Help appears only for the teacher role with percent grading, and never on
         * StudentReportActivity.
         */
        boolean showGradingHelp() {
            return (
                mApp.getCurrentRole() == User.Role.Teacher &&
                mApp.getGradingUnit() == Grading.Unit.Percent &&
                !(getPagerActivity() instanceof StudentReportActivity)
            );
        }

        public RecyclerView.ViewHolder onCreateGradingViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.row_grading_statistics, parent, false);
            return new GradingViewHolder(v);
        }

        /**
         * The value text shows only for recorded rows. The help line appears only on an overall
         * row that was marked invalid during the weight check.
         */
        public void onBindGradingViewHolder(RecyclerView.ViewHolder holder, int position) {
            GradingViewHolder normal = (GradingViewHolder) holder;
            StudentGradingStatisticsActivity.GradingListItem item = (StudentGradingStatisticsActivity.GradingListItem) mListItems.get(position);
            normal.mImage.setImageResource(item.isRecorded() ? R.drawable.icon_36x36_attendance_present : R.drawable.icon_36x36_attendance_na);
            normal.mText.setText(item.name);
            normal.mText.setTypeface(null, item.isOverall() ? Typeface.BOLD : Typeface.NORMAL);
            normal.mValue.setBackgroundResource(R.color.clear_color);
            normal.mValue.setText(item.isRecorded() ? item.getValue() : "");
            normal.mArrow.setVisibility(item.isClickable() ? View.VISIBLE : View.INVISIBLE);
            normal.mOverallHelp.setVisibility(item.isOverall() && !item.isOverallValid ? View.VISIBLE : View.GONE);
        }

        class GradingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView mText, mValue, mOverallHelp;
            private final ImageView mImage, mArrow;

            private GradingViewHolder(View itemView) {
                super(itemView);
                mImage = (ImageView) itemView.findViewById(R.id.rowimage);
                mText = (TextView) itemView.findViewById(R.id.rowview);
                mValue = (TextView) itemView.findViewById(R.id.value);
                mArrow = (ImageView) itemView.findViewById(R.id.arrow);
                mOverallHelp = (TextView) itemView.findViewById(R.id.overall_help);
                itemView.setOnClickListener(this);
            }

            /**
             * isClickable decides both the arrow and this handler. The grading type's integer form
             * and the period name go to PeriodGradingActivity.
             */
            @Override public void onClick(View v) {
                int position = mRecycler.getChildViewHolder(v).getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) { Utils.wtf(); return; }
                StudentGradingStatisticsActivity.GradingListItem item = (StudentGradingStatisticsActivity.GradingListItem) mListItems.get(position);
                if (item.isClickable()) {
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("GradingType", item.mGradingType.toInteger());
                    extras.put("Period", getPeriod().getName());
                    getStudent().setCurrentClass(item.mClass);
                    mUser.setStudent(getStudent());
                    mUser.setTeacher(mTeacher);
                    mPagerActivity.startActivity(PeriodGradingActivity.class, extras, true);
                    getPagerActivity().mRefresh = true;
                }
            }
        }

        public RecyclerView.ViewHolder onCreateGradingHelpViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mPagerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.row_simple, parent, false);
            return new GradingHelpViewHolder(v);
        }

        /**
         * The text size comes from a dimension in pixels, so COMPLEX_UNIT_PX is used. The help
         * text matches the current grading mode, and a paragraph about the overall grade is
         * appended when the list had one.
         */
        public void onBindGradingHelpViewHolder(RecyclerView.ViewHolder holder, int position) {
            GradingHelpViewHolder normal = (GradingHelpViewHolder) holder;
            StudentGradingStatisticsActivity.GradingHelpListItem item = (StudentGradingStatisticsActivity.GradingHelpListItem) mListItems.get(position);
            normal.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.label_min_text_size));
            normal.mText.setTypeface(null, Typeface.NORMAL);
            normal.mText.setTextColor(getResources().getColor(R.color.gray));
            if (mTeacher.getSettings().isCumulativeGrading()) {
                normal.mText.setText(R.string.percent_help_cumulative);
            }
            else {
                normal.mText.setText(R.string.percent_help_average);
            }
            if (item.hasOverall) {
                normal.mText.setText(normal.mText.getText() + "\n\n" + getString(R.string.percent_help_overall));
            }
        }

        static class GradingHelpViewHolder extends RecyclerView.ViewHolder {
            private final TextView mText;

            private GradingHelpViewHolder(View itemView) {
                super(itemView);
                mText = (TextView) itemView.findViewById(R.id.rowview);
            }
        }

        /**
         * Every init*Statistics helper calls this with its first and last record dates, or with
         * (0, 0, false) when the period has no records.
         */
        void setDateRange(long startDate, long endDate, boolean isSet) {
            App.getContext().getString(R.string.all_periods);
        }

        /**
         * Needs mView, so it only works after initView has inflated the page.
         */
        public void updateStudentPhoto() {
            mPagerActivity.updateStudentPhoto(getStudent(), mView, false);
        }

        /**
         * mTeacher must be copied before initStatistics, because the helpers read it. mRecycler
         * must exist before addDividers. The toolbar is rebuilt after the rows exist, because the
         * Share button reads the adapter count. Pull to refresh only starts an update check and
         * clears the spinner at once, and the rebuild follows through onDataDownload.
         */
        public void initView(LayoutInflater inflater, ViewGroup container, boolean divideItemsEvenly) {
            mView = inflater.inflate(R.layout.activity_recycler_page, container, false);
            mTeacher = getPagerActivity().mTeacher;
            mRecycler = (RecyclerView) mView.findViewById(R.id.recycler);
            mRecycler.setLayoutManager(new LinearLayoutManager(mPagerActivity));
            if (divideItemsEvenly) {
                addDividers();
            }
            initStatistics();
            getPagerActivity().updateToolbarButtons();
            SwipeRefreshLayout refreshLayout = mView.findViewById(R.id.refresh);
            refreshLayout.setOnRefreshListener(() -> {
                mPagerActivity.checkUserDataUpdates();
                refreshLayout.setRefreshing(false);
            });
        }

        /**
         * Adds the vertical divider at most once.
         */
        protected void addDividers() {
            if (_dividerItemDecoration == null) {
                _dividerItemDecoration = new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL);
                mRecycler.addItemDecoration(_dividerItemDecoration);
            }
        }

        /**
         * Removes the divider only when one was added and clears the reference, so it can be added
         * again later.
         */
        protected void removeDividers() {
            if (_dividerItemDecoration != null) {
                mRecycler.removeItemDecoration(_dividerItemDecoration);
                _dividerItemDecoration = null;
            }
        }
    }
}
