/*
 * Home screen for a signed-in student or parent contact. It builds a menu of messages, calendar,
 * student report and per-class check-in, check-out and absence rows for the selected student's
 * classes in the current term, and sends each tap to another activity. onCreate wires two adapters
 * that read mItems and the contact's current term name. onStart, the download callbacks and the
 * term picker result then rebuild mItems through initItemList and refresh the adapters and
 * toolbar. The selected student is cached in mCachedStudent and must be reset whenever the
 * selection or the student list changes. Expanded class headers survive rebuilds through
 * mExpandedClassNames, and subclasses supply initUser.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.StudentWebId;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.PostRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.postrequests.PostDeletePermitStudentResponse;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public abstract class UserActivity extends SelfAttendanceBaseActivity {

    /**
     * Request code for the term picker launched from the term row; onActivityResult acts on a
     * result only when it carries this code.
     */
    private static final int CHANGE_SCHOOL_TERM = 1;

    /**
     * One row of the menu list. The type picks the layout, icon and tap action. schoolClass is
     * null for Messages, Calendar, StudentReport and Help rows. state is set only for ClassHeader
     * rows, and count is set only for the Messages row.
     */
    public static class MenuListItem {

        /**
         * Collapsed headers hide their class's action rows and Expanded ones show them. Static is
         * assigned when the current term has exactly one class, and a tap on such a header does
         * not toggle it.
         */
        public enum State {
            Collapsed,
            Expanded,
            Static       // a single class to display: always expanded
        }

        public enum ItemType {
            Help,
            Messages,
            Calendar,
            ClassHeader,
            Checkin,
            Checkout,
            Absence,
            StudentReportHeader,
            StudentReport,
        }

        /**
         * hasExtraRow is stored as indent. Rows built with true (check-in, check-out and absence
         * rows under a header) get their image indented by 20. state, count and student keep their
         * defaults until the caller sets them.
         */
        public MenuListItem(ItemType type, String name, SchoolClass schoolClass, boolean hasExtraRow) {
            this.type = type;
            this.name = name;
            this.schoolClass = schoolClass;
            this.indent = hasExtraRow;
        }

        public ItemType type;
        public String name;
        public boolean indent;
        public long count;
        public State state;
        public Student student;
        public SchoolClass schoolClass;
    }

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Filled lazily by getStudent from the contact's selection. It is set to null wherever the
     * selection or the student list changes, so the next getStudent call reads the contact again.
     */
    private Student mCachedStudent;
    /**
     * Names of class headers the user has expanded. The set survives initItemList rebuilds, which
     * recreate every MenuListItem, so expanded headers stay expanded. It is keyed by name, so
     * classes with the same name share one state.
     */
    private final HashSet<String> mExpandedClassNames = new HashSet<>();
    private ListView mMenuList;
    private StudentContact mContact;
    /**
     * Stays null until initItemList gets past its synchronization check. Both adapters report zero
     * rows while it is null.
     */
    private ArrayList<MenuListItem> mItems;

    private ListView mSchoolTermList;

    /**
     * If the contact has no selected student, this returns null and nothing is cached, so each
     * later call asks the contact again.
     */
    public Student getStudent() {
        if (mCachedStudent == null) {
            mCachedStudent = mContact.getSelectedStudent();
        }
        return mCachedStudent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class can decide not to build this screen; returning here skips the layout and
        // every listener.
        if (!shouldCreate()) {
            return;
        }
        setContentView(R.layout.activity_user);

        // initUser must succeed and the user must have a contact before anything else reads
        // mContact. Otherwise the session is logged out and the activity stops before any adapter
        // is attached.
        if (mUser == null || !initUser() || mUser.getContact() == null) {
            mApp.logout();
            stopActivity();
            return;
        }
        mContact = mUser.getContact();

        // A sample user gets only a left button, which drops the menu items, logs out and returns
        // to the main screen. A real user gets only a right button that shows the spinner and runs
        // the same refresh as pull-to-refresh.
        if (mUser.isSample()) {
            setLeftButtonOnClickListener((view) -> {
                mItems = null;
                mApp.logout();
                returnToMainActivity();
                return false;
            });
            mNavBar.hideRightButton(true);
        } else {
            mNavBar.hideLeftButton(true);
            setRightButtonOnClickListener((view) -> {
                        mSwipeRefreshLayout.setRefreshing(true);
                        _refresh();
                        return false;
                    }
            );
        }
        mSystemBackButtonShouldExitApp = !mUser.isSample();

        mSchoolTermList = findViewById(R.id.school_term);
        mSchoolTermList.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // The term header shows one row as soon as mItems has been built and no rows before that,
        // so the term name never appears ahead of the menu. _updateView also hides the row when
        // the student has a single term.
        mSchoolTermList.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                return mItems != null ? 1 : 0;
            }

            @Override
            public Object getItem(final int index) {
                // The index is ignored because the list has at most one row: the contact's current
                // term name, or null when none is set.
                if (mContact.getCurrentTermName() != null) {
                    return mContact.getCurrentTermName();
                }
                return null;
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getView(final int position, View contentView, final ViewGroup parent) {
                // A fresh row is inflated on every call; the recycled contentView is not reused.
                LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = inflator.inflate(R.layout.row_school_term, parent, false);
                TextView textView = contentView.findViewById(R.id.rowview);
                textView.setText((String)getItem(position));
                return contentView;
            }
        });
        // The contact is put back on the user before launch, and its local id is passed so the
        // picker opens the right contact. The chosen name comes back through onActivityResult
        // under CHANGE_SCHOOL_TERM.
        mSchoolTermList.setOnItemClickListener((adaptorView, view, index, row) -> {
            final HashMap<String, Object> extras = new HashMap<>();
            extras.put("ContactId", mContact.getLocalId());
            mUser.setContact(mContact);
            startActivityForResult(SelectSchoolTermActivity.class, CHANGE_SCHOOL_TERM, extras, true);
        });

        mMenuList = findViewById(R.id.menu);
        mMenuList.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                return mItems != null ? mItems.size() : 0;
            }

            @Override
            public Object getItem(final int index) {
                return mItems.get(index);
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            // Every call inflates a new row. Help rows use the help layout, Static headers the
            // single-line layout, report headers the section layout. Every other type, including
            // Messages, Calendar and expandable headers, uses the count layout.
            @Override
            public View getView(final int position, View contentView, final ViewGroup parent) {
                LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final MenuListItem item = (MenuListItem)getItem(position);

                int resId = R.layout.row_list_count;
                switch (item.type) {
                case Help:
                    resId = R.layout.row_double_help;
                    break;
                case StudentReport:
                case Checkin:
                case Checkout:
                case Absence:
                     resId = R.layout.row_list_count;
                    break;
                case ClassHeader:
                    if (item.state == MenuListItem.State.Static) {
                        resId = R.layout.row_single_left;
                    }
                    break;
                case StudentReportHeader:
                    resId = R.layout.row_section;
                    break;
                default:
                    break;
                }
                contentView = inflator.inflate(resId, parent, false);
                TextView rowView = contentView.findViewById(R.id.rowview);
                rowView.setText(item.name);
                ImageView imageView = contentView.findViewById(R.id.rowimage);
                if (item.indent) {
                    Utils.setIndent(imageView, 20);
                }

                // Only some layouts contain a count view. A count of 0 hides it; for example, a
                // Messages row with 3 unread messages shows "3".
                TextView countText = contentView.findViewById(R.id.count);
                if (countText != null) {
                    if (item.count > 0) {
                        countText.setText(String.valueOf(item.count));
                        countText.setVisibility(View.VISIBLE);
                    } else {
                        countText.setVisibility(View.GONE);
                    }
                }

                // Every row with an arrow starts with the plain arrow. The attendance cases below
                // may swap it for a checkmark.
                ImageView arrow = contentView.findViewById(R.id.arrow);
                if (arrow != null) {
                    arrow.setImageResource(R.drawable.button_30arrow_no_bg);
                }
                switch (item.type) {
                case StudentReport:
                    imageView.setImageResource(R.drawable.icon_36x36_studentreports);
                    rowView.setTypeface(null, Typeface.BOLD);
                    break;
                case Messages:
                    imageView.setImageResource(R.drawable.icon_46x46_messages);
                    rowView.setTypeface(null, Typeface.BOLD);
                    break;
                case Calendar:
                    imageView.setImageResource(R.drawable.icon_36x36_calendar);
                    rowView.setTypeface(null, Typeface.BOLD);
                    break;
                // Expandable headers show an expand or collapse icon that matches their state. The
                // arrow opens the class details, while a tap on the row itself toggles the header
                // in the item click listener.
                case ClassHeader:
                    if (item.state != MenuListItem.State.Static) {
                        imageView.setImageResource(item.state == MenuListItem.State.Collapsed
                                ? R.drawable.icon_46x46_expand : R.drawable.icon_46x46_collapse);
                    }
                    if (arrow != null) {
                        arrow.setOnClickListener((view) -> startNextActivity(item));
                    }
                    rowView.setTypeface(null, Typeface.BOLD);
                    break;
                // When a database is present, the check-in attendance for the app's current date
                // is loaded for the class. The arrow becomes a checkmark if any value, not only
                // Present, is recorded for the selected student.
                case Checkin:
                    imageView.setImageResource(R.drawable.icon_46x46_checkin);
                    if (BaseActivity.getDb() != null) {
                        item.schoolClass.loadAttendance(mApp.getDateMillis(), false);
                        final Attendance.AttendanceValue av = getStudent().getAttendanceValue(item.schoolClass, false);
                        if (av != Attendance.AttendanceValue.NotRecorded) {
                            arrow.setImageResource(R.drawable.checkmark);
                        }
                    }
                    rowView.setTypeface(null, Typeface.NORMAL);
                    break;
                // Same as the check-in row, but it loads and reads the check-out record (flag
                // true).
                case Checkout:
                    imageView.setImageResource(R.drawable.icon_46x46_checkout);
                    if (BaseActivity.getDb() != null) {
                        item.schoolClass.loadAttendance(mApp.getDateMillis(), true);
                        final Attendance.AttendanceValue av = getStudent().getAttendanceValue(item.schoolClass, true);
                        if (av != Attendance.AttendanceValue.NotRecorded) {
                            arrow.setImageResource(R.drawable.checkmark);
                        }
                    }
                    rowView.setTypeface(null, Typeface.NORMAL);
                    break;
                // The absence row reads the check-in record (flag false), not a separate one, so a
                // recorded check-in also puts a checkmark on the absence row.
                case Absence:
                    imageView.setImageResource(R.drawable.icon_46x46_absent);
                    if (BaseActivity.getDb() != null) {
                        item.schoolClass.loadAttendance(mApp.getDateMillis(), false);
                        final Attendance.AttendanceValue av = getStudent().getAttendanceValue(item.schoolClass, false);
                        if (av != Attendance.AttendanceValue.NotRecorded) {
                            arrow.setImageResource(R.drawable.checkmark);
                        }
                    }
                    break;
                default:
                    break;
                }
                return contentView;
            }
        });
        // For an expandable header, collapse is true when the header was collapsed. The tap then
        // expands it and adds its name to the set; otherwise the name is removed. The whole list
        // is then rebuilt. Taps on other rows go to startNextActivity only while a student is
        // selected.
        mMenuList.setOnItemClickListener((adaptorView, view, index, row) -> {
            final MenuListItem item = mItems.get(index);
            if (item.type == MenuListItem.ItemType.ClassHeader && item.state != MenuListItem.State.Static) {
                final boolean collapse = item.state == MenuListItem.State.Collapsed;
                item.state = collapse ? MenuListItem.State.Expanded : MenuListItem.State.Collapsed;
                // remember this setting
                if (collapse) {
                    mExpandedClassNames.add(item.schoolClass.getName());
                } else {
                    mExpandedClassNames.remove(item.schoolClass.getName());
                }
                initItemList();
                ((ListViewAdapter)mMenuList.getAdapter()).dataSetChanged();
            } else if (getStudent() != null) {
                startNextActivity(item);
            }
        });

        // Pull-to-refresh shares the refresh path with the right toolbar button.
        mSwipeRefreshLayout = findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                this::_refresh
        );

        // The student's terms and all of the contact's terms are loaded from the database up
        // front. setListAllTerm(true) makes the first successful download after this run one extra
        // forceSync; onDataDownload then clears the flag.
        final Student student = getStudent();
        if (student != null) {
            student.loadSchoolTerms();
        }
        mContact.setSchoolTerms(getDb().loadAllSchoolTerms());
        mApp.setListAllTerm(true);            // default selection
    }

    @Override
    public void onStart() {
        super.onStart();

        // The app date is reset to the start of today, so attendance lookups and checkmarks refer
        // to today's records.
        mApp.setDate(Calendars.toBeginningOfToday());
        _setStatus();

        // The sync popup appears when updates are arriving or there is no data, but not once a
        // download has already been recorded.
        if ((mApp.isGettingUserDataUpdates() || !_hasData()) && !_didDownloadData()) {
            showSyncPopupDelayed();
        }

        // Rebuilding the menu also reads the unread message count from the database into the
        // Messages row.
        _updateAll();               // get messages count

        // When the first class's teacher does not enable messaging, a pending shared document
        // cannot be sent. The user is told why, and the pending file name and data are dropped.
        if (_hasMessages()) {
            getWeb().getMessages();
        } else if (mApp.getMessageFileName() != null) {
            showAlert(getString(R.string.document_sharing_requires_messaging));
            mApp.setMessageFileName(null);
            mApp.setMessageData(null);
        }

        requestPostNotificationsPermission();
    }

    /**
     * A sample user gets a yellow bar saying nothing is saved; anyone else sees the version text
     * on the normal status bar colour.
     */
    private void _setStatus() {
        String statusText;
        int statusColor;
        if (mUser.isSample()) {
            statusText = getString(R.string.sample_not_saved);
            statusColor = R.color.yellow;
        } else {
            statusText = Utils.versionText(false);
            statusColor = R.color.statusbar;
        }
        setStatusText(statusText);
        mStatusBar.setBackgroundColor(getResources().getColor(statusColor));
    }

    /**
     * The spinner is turned off after 1200 ms no matter how the sync goes. Without a network, only
     * an alert is shown and no sync is started.
     */
    private void _refresh() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
            () -> {
                mSwipeRefreshLayout.setRefreshing(false);
            }, 1200
        );

        if (!WebUtils.networkAvailable()) {
            showAlert(getString(R.string.error_no_network));
        } else {
            forceSync(_hasMessages());
        }
    }

    /**
     * Returns 0 when no student is selected, so the Messages row count and the mark-all-read check
     * stay quiet.
     */
    private long _countUnreadMessages() {
        if (getStudent() != null) {
            return getDb().countUnreadMessagesForStudent(getStudent());
        } else {
            return 0;
        }
    }

    /**
     * Returns an empty list when no student is selected, which makes the mark-all-read tap send
     * nothing.
     */
    private ArrayList<Message> _loadUnreadMessages() {
        if (getStudent() != null) {
            return getDb().loadUnreadMessagesForStudent(getStudent());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The title puts the part after the first " - " of the qualified name on a second line; for
     * example, "Ann - North High" becomes two lines. All buttons are removed and added again on
     * each call, so the toolbar follows the current selection.
     */
    void updateToolbar() {
        final Student student = getStudent();
        if (student != null) {
            String studentName = student.getQualifiedName().replaceFirst(" - ", "\n");
            mNavBar.setTitle(studentName);
        }

        mToolBar.deleteAllButtons();
        // The switch button appears only when the contact has more than one student. Student
        // accounts label it as selecting a school, other accounts as selecting a student.
        if (mContact.getStudents().size() > 1) {
            mToolBar.addButton(mAccount.isStudent() ? ToolbarButton.Name.SelectSchool :
                                                      ToolbarButton.Name.SelectStudent,
                               v -> _showStudentSelection());
        }

        mToolBar.addButton(ToolbarButton.Name.MyAccount, v -> {
             startActivity(MyAccountActivity.class, null, false);
        });
        if (getStudent() != null) {
            if (_hasNotificationSettings()) {
                addToolbarSettings();
            }
            if (!getStudent().getClasses().isEmpty()) {
                mToolBar.addButton(ToolbarButton.Name.ContactTeacher, v -> {
                    contactTeacher();
                });
            }
            // Sample users and non-email student accounts get no delete button. Student accounts
            // get the school wording, others the student wording, and both run _deleteStudent.
            if (!mUser.isSample() && !mAccount.isNonEmailStudent()) {
                if (mAccount.isStudent()) {
                    mToolBar.addButton(ToolbarButton.Name.DeleteSchool, v -> {
                        _deleteStudent();
                    });
                } else {
                    mToolBar.addButton(ToolbarButton.Name.DeleteStudent, v -> {
                        _deleteStudent();
                    });
                }
            }
        }
        // Mark-all-read appears only when messaging is on and there are unread messages. The list
        // is reloaded at tap time, and nothing is posted if it has become empty.
        if (_hasMessages()) {
            if (_countUnreadMessages() > 0) {
                mToolBar.addButton(ToolbarButton.Name.MarkAllRead, v -> {
                    final ArrayList<Message> messages = _loadUnreadMessages();
                    if (!messages.isEmpty()) {
                        getWeb().postReadMessages(messages);
                    }
                });
            }
        }
    }

    /**
     * Returns the teacher of the selected student's first class, or null when there is no student,
     * no class list, no classes or a null first class. The feature checks below all rely on this
     * one teacher's settings.
     */
    private Teacher _getTeacher() {
        final Student student = getStudent();
        if (student != null) {
            final ArrayList<SchoolClass> schoolClasses = student.getClasses();
            if (schoolClasses != null && !schoolClasses.isEmpty()) {
                final SchoolClass schoolClass = schoolClasses.get(0);
                if (schoolClass != null) {
                    return schoolClass.getTeacher();
                }
            }
        }
        return null;
    }

    /**
     * Returns false when system notifications are off or no student is selected. Otherwise it
     * returns true if the teacher tracks any of the six listed features, and falls back to the
     * database's hasNoClassEvents when there is no teacher, no settings or none of those features.
     */
    private boolean _hasNotificationSettings() {
        final Student student = getStudent();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(App.getContext());
        final boolean enabled = notificationManager.areNotificationsEnabled();
        boolean hasSettings = enabled && student != null;

        if (hasSettings) {
            final Teacher teacher = _getTeacher();
            if (teacher != null) {
                final TeacherSettings settings = teacher.getSettings();
                if (settings != null && (settings.isTrackAttendance() || settings.isTrackBehavior() ||
                        settings.isTrackGrading() || settings.isStudentNotes() ||
                        settings.isClassNotes() || settings.isCalendar())) {
                    return true;
                }
            }
            hasSettings = getDb().hasNoClassEvents();
        }

        return hasSettings;
    }

    /**
     * True when the teacher's calendar setting is on; otherwise the answer comes from the
     * database's hasNoClassEvents.
     */
    private boolean _hasCalendar() {
        final Teacher teacher = _getTeacher();
        if (teacher != null) {
            final TeacherSettings settings = teacher.getSettings();
            if (settings != null && settings.isCalendar()) {
                return true;
            }
        }
        return getDb().hasNoClassEvents();
    }

    /**
     * Returns false when there is no teacher or no settings, which hides the Messages row, skips
     * message fetches and passes false to forceSync.
     */
    private boolean _hasMessages() {
        final Teacher teacher = _getTeacher();
        if (teacher != null) {
            final TeacherSettings settings = teacher.getSettings();
            if (settings != null) {
                return settings.isMessages();
            }
        }
        return false;
    }

    /**
     * Returns false when there is no teacher or no settings, which hides the Student Report row.
     */
    private boolean _hasStudentReport() {
        final Teacher teacher = _getTeacher();
        if (teacher != null) {
            final TeacherSettings settings = teacher.getSettings();
            if (settings != null) {
                return settings.isStudentReport();
            }
        }
        return false;
    }

    /**
     * Requires a selected student, since its class list is read directly. A student account
     * qualifies for a class with self-attendance and without parent attendance; any other account
     * must be a parent and needs both flags. For checkout, the class teacher must also show the
     * checkout view. The method returns on the first class that qualifies.
     */
    private boolean _hasSelfAttendance(boolean checkout) {
        final List<SchoolClass> classes = getStudent().getClasses();
        for (final SchoolClass schoolClass: classes) {
            boolean canCheckinTeacher = false;
            boolean canCheckinParent = false;

            if (mAccount.isStudent()) {
                canCheckinTeacher = schoolClass.isSelfAttendance() && !schoolClass.isParentAttendance();
            } else {
                Utils.assertTrue(mAccount.isParent());
                canCheckinParent = schoolClass.isSelfAttendance() && schoolClass.isParentAttendance();
            }
            if (!canCheckinParent && !canCheckinTeacher) {
                continue;
            }

            if (checkout && !schoolClass.getTeacher().getSettings().isShowCheckoutView()) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * Only student accounts qualify, and only through the first class's teacher; that teacher's
     * settings are dereferenced without a null check.
     */
    private boolean _hasSelfAbsence() {
        final Teacher teacher = _getTeacher();
        return mAccount.isStudent() && teacher != null &&
                teacher.getSettings().isSelfAbsence();
    }

    /**
     * Only parent accounts qualify, and only through the first class's teacher; that teacher's
     * settings are dereferenced without a null check.
     */
    private boolean _hasParentAttendance() {
        final Teacher teacher = _getTeacher();
        return mAccount.isParent() && teacher != null &&
                teacher.getSettings().isParentAttendance();
    }

    /**
     * && binds tighter than ||. A student account qualifies through any self check-in, check-out
     * or absence option, and any account through _hasParentAttendance, which itself requires a
     * parent.
     */
    private boolean _showComplexUI() {
        return mAccount.isStudent() && (_hasSelfAttendance(false) || _hasSelfAttendance(true) || _hasSelfAbsence()) ||
                _hasParentAttendance();
    }

    /**
     * Downloads are asynchronous, so while updates are being processed or before the first
     * download the old mItems is kept unchanged. Otherwise the list is rebuilt from scratch. With
     * data, feature rows are added; without data, there is a single Help row asking for an
     * invitation.
     */
    public void initItemList() {
        // remember download is asynchronous and slow
        // initialize only if synchronized:
        if (mApp.isProcessingUserDataUpdates() ||
                !_didDownloadData()) {
            return;
        }
        mItems = new ArrayList<>();
        if (_hasData()) {
            final Student student = getStudent();
            if (student != null) {
                student.loadSchoolTerms();
            }
            // The current term's classes are stored on the student before any feature check,
            // because _getTeacher and _hasSelfAttendance read the student's classes.
            final ArrayList<SchoolClass> schoolClasses = mContact.getClassesForCurrentTerm(student, true);
            student.setClasses(schoolClasses);

            // order: messages, calendar, student report, class-related self-attendance items
            if (_hasMessages()) {
                final MenuListItem item = new MenuListItem(MenuListItem.ItemType.Messages, getString(R.string.messages_menu), null, false);
                item.count = _countUnreadMessages();
                mItems.add(item);
            }
            if (_hasCalendar()) {
                final MenuListItem item = new MenuListItem(MenuListItem.ItemType.Calendar, getString(R.string.calendar_menu), null, false);
                mItems.add(item);
            }

            if (_hasStudentReport()) {
                final MenuListItem item = new MenuListItem(MenuListItem.ItemType.StudentReport,
                        getString(R.string.student_report_menu), null, false);
                mItems.add(item);
            }

            // Each class gets a header. A single class gets a Static header with its rows always
            // shown. In a multi-class term, a class not in mExpandedClassNames gets a Collapsed
            // header and no action rows.
            if (_showComplexUI()) {
                for (final SchoolClass schoolClass : schoolClasses) {
                    final TeacherSettings settings = schoolClass.getTeacher().getSettings();
                    MenuListItem item = new MenuListItem(MenuListItem.ItemType.ClassHeader, schoolClass.getName(), schoolClass, false);
                    mItems.add(item);

                    if (schoolClasses.size() == 1) {
                        item.state = MenuListItem.State.Static;
                    } else if (!mExpandedClassNames.contains(schoolClass.getName())) {
                        item.state = MenuListItem.State.Collapsed;
                        continue;
                    } else {
                        item.state = MenuListItem.State.Expanded;
                    }

                    boolean canCheckinTeacher = false;
                    boolean canCheckinParent = false;

                    if (mAccount.isStudent()) {
                        canCheckinTeacher = schoolClass.isSelfAttendance() && !schoolClass.isParentAttendance();
                    } else {
                        Utils.assertTrue(mAccount.isParent());
                        canCheckinParent = schoolClass.isSelfAttendance() && schoolClass.isParentAttendance();
                    }

                    // Check-in is offered only when the account may check in for this class and
                    // the student is active in it.
                    if ((canCheckinParent || canCheckinTeacher) && getStudent().isActive(schoolClass)) {
                        item = new MenuListItem(MenuListItem.ItemType.Checkin, getString(R.string.checkin_menu), schoolClass, true);
                        mItems.add(item);
                    }

                    // Check-out is offered only after today's check-in is Present or Tardy. For
                    // example, a class whose check-in is NotRecorded or an absence gets no
                    // check-out row.
                    if ((canCheckinParent || canCheckinTeacher) && settings.isShowCheckoutView() && getStudent().isActive(schoolClass)) {
                        schoolClass.loadAttendance(mApp.getDateMillis(), false);
                        final Attendance.AttendanceValue attendanceValue = getStudent().getAttendanceValue(schoolClass, false);
                        if (attendanceValue == Attendance.AttendanceValue.Present || attendanceValue == Attendance.AttendanceValue.Tardy) {
                            item = new MenuListItem(MenuListItem.ItemType.Checkout, getString(R.string.checkout_menu), schoolClass, true);
                            mItems.add(item);
                        }
                    }

                    // The absence row depends on the first class's teacher settings, not this
                    // class's, so each expanded class gets one when they allow it. Its label
                    // follows whether the app user is a student or a parent.
                    if (_hasSelfAbsence() || _hasParentAttendance()) {
                        item = new MenuListItem(MenuListItem.ItemType.Absence,
                                getString(mApp.isStudent() ? R.string.student_absence_menu : R.string.parent_absence_menu), schoolClass, true);
                        mItems.add(item);
                    }
                }
            }
        } else {
            final MenuListItem item = new MenuListItem(MenuListItem.ItemType.Help, getString(R.string.ask_invitation), null, false);
            mItems.add(item);
        }
    }

    abstract boolean initUser();

    /**
     * Clearing the cached student and both term names lets the next sync choose the term for the
     * new student. The forceSync call that follows rebuilds the screen through onDataDownload.
     */
    private void _selectStudent(final Student student) {
        mContact.setSelectedStudent(student);
        mCachedStudent = null;
        mContact.setSelectedTermName(null);
        mContact.setCurrentTermName(null);
        forceSync(_hasMessages());
    }

    /**
     * Names are listed in contact order, so the chosen option index maps back into the same
     * students list. Cancelling while no student is selected logs out and closes the screen.
     */
    private void _showStudentSelection() {
        final List<String> formattedNames = new ArrayList<>();
        final List<Student> students = mContact.getStudents();
        for (final Student student : students) {
            formattedNames.add(student.getQualifiedName());
        }
        final String title = getString(mAccount.isStudent() ? R.string.select_school : R.string.select_student);
        showOptionDialog(title, formattedNames.toArray(new String[0]), new BaseActivity.OptionCancelListener() {
            @Override
            public void onOptionSelected(int option) {
                _selectStudent(students.get(option));
            }
            
            @Override
            public void onOptionCanceled() {
                if (getStudent() == null) {
                    mApp.logout();
                    stopActivity();
                }
            }
        });
    }

    /**
     * Number of delete requests still waiting for a successful reply. It is set when the deletes
     * are sent, and webRequestCompleted lowers it on each Status 0 reply.
     */
    private int mDeletePermitCount;

    /**
     * After confirmation, one delete request is sent for each web id stored for the student, with
     * this activity as listener. The contact is cleared only when the count reaches zero in
     * webRequestCompleted.
     */
    private void _deleteStudent() {
        final Student student = getStudent();
        if (student != null) {
            final String title = String.format(getString(R.string.remove_access), student.getQualifiedName());
            showConfirmDialog(title, () -> {
                final ArrayList<StudentWebId> studentWebIds = getDb().loadStudentWebIds(student);
                mDeletePermitCount = studentWebIds.size();
                for (StudentWebId studentWebId : studentWebIds) {
                    studentWebId.setWebRequestListener(this);
                    getWeb().deletePermitStudent(studentWebId);
                }
            });
        } else {
            Utils.wtf();
        }
    }

    /**
     * Reads the check-in or check-out record according to the app's checkout flag, which
     * startNextActivity sets before calling. It alerts and returns true when any value is already
     * recorded for the selected student, so the attendance screen is not opened.
     */
    private boolean _checkAttendanceExists(final Student student, final SchoolClass schoolClass) {
        // get updated attendances:
        schoolClass.loadAttendance(mApp.getDateMillis(), isCheckout());
        // check only for the current student, not the entire class:
        final Attendance.AttendanceValue av = getStudent().getAttendanceValue(schoolClass, isCheckout());
        if (av != Attendance.AttendanceValue.NotRecorded) {
            showAlert(getString(isCheckout() ? R.string.checkout_already_recorded : R.string.checkin_already_recorded));
            return true;
        }
        return false;
    }

    /**
     * The selected student and the item's class are published on the app's current user, the base
     * fields and the student before dispatch. The checkout flag is reset to false, so only the
     * Checkout case turns it on.
     */
    private void startNextActivity(final MenuListItem item) {
        if (getStudent() == null || !_hasData()) {
            return;
        }

        mStudent = getStudent();
        mClass = item.schoolClass;

        final HashMap<String, Object> extras = new HashMap<>();

        mApp.getCurrentUser().setStudent(mStudent);
        mApp.getCurrentUser().setSchoolClass(item.schoolClass);
        mStudent.setCurrentClass(item.schoolClass);
        mApp.setCheckout(false);

        switch (item.type) {
        case Messages:
            Utils.assertTrue(_hasData());
            extras.put("ReceiverRole", User.Role.Teacher.toInteger());
            final SchoolTerm term = mContact.getCurrentTerm();
            // When the current term's IsSchoolVal is False and the student has classes, the
            // message goes straight to the first class's teacher, with web ids narrowed to int.
            // Otherwise the recipient chooser opens with the teacher role preset.
            if (term != null && term.getIsSchoolVal() == SchoolTerm.IsSchoolVal.False
                    && !mStudent.getClasses().isEmpty())
            {
                // message the teacher of the first class directly
                final Teacher teacher = mStudent.getClasses().get(0).getTeacher();
                final ArrayList<String> teacherNames = new ArrayList<>();
                final ArrayList<Integer> teacherIds = new ArrayList<>();
                final ArrayList<Integer> studentIds = new ArrayList<>();
                teacherNames.add(teacher.getName());
                teacherIds.add((int)teacher.getWebId());
                studentIds.add((int)mStudent.getWebId());
                extras.put("ReceiverNames", teacherNames);
                extras.put("ReceiverIds", teacherIds);
                extras.put("StudentIds", studentIds);
                startActivity(MessageActivity.class, extras, true);
            } else {
                startActivity(MessageRecipientsActivity.class, extras, true);
            }
            break;
        case Calendar:
            Utils.assertTrue(_hasData());
            extras.put("Scope", Events.Scope.Student.toInteger());
            startActivity(CalendarActivity.class, extras, true);
            break;
        // Opens the class details read-only, keyed by the local ids of the class and its teacher.
        case ClassHeader:
            extras.put("ClassId", mClass.getLocalId());
            extras.put("TeacherId", mClass.getTeacher().getLocalId());
            extras.put("ReadOnly", true);

            mApp.getCurrentUser().setSchoolClass(mClass);
            startActivity(EditClassActivity.class, extras, true);
            break;
        // Checkout sets the flag and falls through into Checkin. Both then share the
        // recorded-attendance check and the screen choice: questions first, then QR, then plain
        // self-attendance.
        case Checkout:
            mApp.setCheckout(true);
        case Checkin:
            if (!_checkAttendanceExists(mStudent, mClass)) {
                if (item.schoolClass.isAttendanceQuestions(isCheckout())) {
                    startActivity(AttendanceQuestionsActivity.class, extras, true);
                } else if (item.schoolClass.isAttendanceQR()) {
                    startActivity(AttendanceQRActivity.class, extras, true);
                } else {
                    startActivity(SelfAttendanceActivity.class, extras, true);
                }
            }
            break;
        // The self-attendance screen opens preset to an excused absence, with no check for an
        // existing record.
        case Absence:
            extras.put("AttendanceValue", Attendance.AttendanceValue.AbsentExcused.toInteger());
            startActivity(SelfAttendanceActivity.class, extras, true);
            break;
        // The report uses the first class's teacher. Position is the student's index in the
        // contact's list, and indexOf gives -1 if the student is not in it.
        case StudentReport:
            Utils.assertTrue(_hasData());
            Utils.assertTrue(_getTeacher() != null);
            mUser.setTeacher(_getTeacher());

            extras.put("SinglePage", true);
            extras.put("Position", mContact.getStudents().indexOf(mStudent));
            startActivity(StudentReportActivity.class, extras, true);
            break;
        }
    }
    
    private void contactTeacher() {
        mApp.getCurrentUser().setStudent(getStudent());
        startActivity(ContactTeacherActivity.class, null, true);
    }

    /**
     * True once the current user has a last download time later than the calendar's distant past,
     * meaning at least one download has been recorded.
     */
    private boolean _didDownloadData() {
        return mApp.getCurrentUser() != null && mApp.getCurrentUser().getLastDownloadTime() > Calendars.distantPast();
    }

    /**
     * True when a student is selected and either has classes in the current term or the database
     * reports hasNoClassEvents. This decides between feature rows and the Help row.
     */
    private boolean _hasData() {
        final Student student = getStudent();
        return student != null && (!mContact.getClassesForCurrentTerm(student, false).isEmpty() ||
                getDb().hasNoClassEvents());
    }

    /**
     * The term row is visible only when the student has more than one school term.
     */
    private void _updateView() {
        final Student student = getStudent();
        mSchoolTermList.setVisibility(student != null && student.hasMultipleSchoolTerms() ? View.VISIBLE : View.GONE);

        updateStudentPhoto(student, false);

        updateToolbar();
    }

    /**
     * The term adapter is notified, then the list is rebuilt, then the menu adapter is notified,
     * and finally the term row, photo and toolbar are updated, so the toolbar sees the fresh class
     * list.
     */
    private void _updateAll() {
        ((ListViewAdapter)mSchoolTermList.getAdapter()).dataSetChanged();
        initItemList();
        ((ListViewAdapter)mMenuList.getAdapter()).dataSetChanged();

        _updateView();
    }

    /**
     * Downloads that report an error are ignored. The cached student is cleared so the selection
     * is read again from the downloaded contact.
     */
    @Override
    public void onDataDownload(Intent intent) {
        final boolean error = intent.getBooleanExtra("error", false);
        if (error) {
            return;
        }

        final ArrayList<Student> students = mContact.getStudents();
        mCachedStudent = null;
        // While this screen is current and nothing is selected, several students open the picker
        // and exactly one is selected automatically, which starts another sync. With none, the
        // update shows the Help row or an empty list.
        if (isCurrentActivity() && getStudent() == null) {
            if (students.size() > 1) {
                _showStudentSelection();
            } else if (students.size() == 1) {     // single-student account
                _selectStudent(students.get(0));
            } else {
                _updateAll();
            }
        } else {
            // A required password change takes over, passing the stored password. Otherwise the
            // screen is rebuilt. The first download after onCreate runs one more forceSync and
            // clears the flag; later downloads only fetch messages when messaging is on.
            if (mApp.getCurrentUser().isNeedChangePassword()) {
                final HashMap<String, Object> extras = new HashMap<>();
                extras.put("OldPassword", mApp.getAccountPassword());
                startActivity(ChangePasswordActivity.class, extras, false);
            } else {
                _updateAll();
                if (mApp.isListAllTerm()) {     // max one time
                    mApp.setListAllTerm(false);
                    forceSync(_hasMessages());
                } else if (_hasMessages()) {
                    getWeb().getMessages();
                }
            }
        }
    }

    /**
     * A delete reply with Status 0 counts as success. When the last outstanding delete succeeds,
     * term names and the student list are cleared, the cache is reset, the contact is saved and a
     * sync runs. Any other status shows the WebUtils description, or "server error" followed by
     * the code when there is none.
     */
    @Override
    public void webRequestCompleted(WebRequest request, final Object response) {
        if (request instanceof PostRequest && ((PostRequest)request).getRequestType() == WebService.RequestType.DeletePermitStudent) {
            if (((PostDeletePermitStudentResponse)response).Status == 0) {
                if (--mDeletePermitCount == 0) {
                    final StudentContact contact = mUser.getContact();
                    contact.setSelectedTermName(null);  // always
                    contact.setCurrentTermName(null);   // always
                    contact.getStudents().clear();
                    mCachedStudent = null;
                    contact.save();
                    forceSync(_hasMessages());
                }
            } else {
                String message = WebUtils.httpErrorDescription(null, ((PostDeletePermitStudentResponse)response).Status);
                if (message == null) {
                    message = String.format(Locale.getDefault(), "%s %d", getString(R.string.server_error), ((PostDeletePermitStudentResponse)response).Status);
                }
                showAlert(message);
            }
        } else {
            super.webRequestCompleted(request, response);
        }
    }

    /**
     * A failed delete shows its error text; all other request failures go to the base class.
     */
    @Override
    public void webRequestFailed(WebRequest request, final String errMsg) {
        if (request instanceof PostRequest && ((PostRequest)request).getRequestType() == WebService.RequestType.DeletePermitStudent) {
            showAlert(String.format(getString(R.string.delete_student_error), errMsg));
        } else {
            super.webRequestFailed(request, errMsg);
        }
    }

    /**
     * The photo is redrawn for whichever student is selected now.
     */
    @Override
    protected void onPhotoDownload(final Intent intent) {
        updateStudentPhoto(getStudent(), false);
    }

    /**
     * The rebuild refreshes the Messages count and the toolbar. If shared message data is pending
     * and the account is a student or parent, the recipient chooser opens with the teacher role
     * preset.
     */
    @Override
    public void onMessagesDownload(final Intent intent) {
        initItemList();
        ((ListViewAdapter)mMenuList.getAdapter()).dataSetChanged();
        updateToolbar();
        if (mApp.getMessageData() != null && mAccount.isStudentOrParent()) {
            final Intent msgIntent = new Intent(this, MessageRecipientsActivity.class);
            msgIntent.putExtra("ReceiverRole", User.Role.Teacher.toInteger());
            startActivity(msgIntent);
        }
    }

    /**
     * Rebuilding after mark-as-read brings the Messages count and the mark-all-read button up to
     * date.
     */
    @Override
    public void onMessagesMarkedRead(final Intent intent) {
        initItemList();
        ((ListViewAdapter)mMenuList.getAdapter()).dataSetChanged();
        updateToolbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-empty term name that differs from the current one becomes both the selected and
        // the current term; the contact is saved and a delayed sync starts. The term row is
        // updated for any OK result that carries data.
        if (requestCode == CHANGE_SCHOOL_TERM && resultCode == RESULT_OK && data != null) {
            final String termName = data.getStringExtra("TermName");
            if (!TextUtils.isEmpty(termName) &&
                !termName.equals(mContact.getCurrentTermName())) {
                mContact.setSelectedTermName(termName);
                mContact.setCurrentTermName(termName);
                mContact.save();
                delayForceSync(_hasMessages());
            }

            _updateView();
        }
    }
}
