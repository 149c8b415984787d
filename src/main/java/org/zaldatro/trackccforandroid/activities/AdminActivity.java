/*
 * Builds the admin home screen: a one-row list showing the current school term above a menu whose
 * rows open other screens. onStart suspends user data updates and, when the network is available,
 * fetches account info and school terms. A successful or failed term fetch ends in
 * webRequestCompleted or webRequestFailed, which rebuild the menu and lift that suspension. The
 * menu rows live in mItems, which _initItems rebuilds and which the menu adapter and click
 * listener both read. Broadcast callbacks for downloads and messages call _refreshItems so that
 * unread counts, the title, the status bar and the toolbar follow the stored data.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Events;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetAllInvitationsRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetSchoolTermsRequest;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class AdminActivity extends BaseActivity implements WebRequest.WebRequestListener {
    /**
     * The term fetch in flight, or null when none is running; _getSchoolTerms starts a new one
     * only while this is null. It lives as a fragment tagged "GetSchoolTermsRequest", and onCreate
     * looks it up by that tag.
     */
    private GetSchoolTermsRequest mGetSchoolTermsRequest = null;
    /**
     * The last term answer received; null until the first fetch completes. onDataDownload
     * reprocesses it.
     */
    private GetSchoolTermsRequest.Response mGetSchoolTermsResponse = null;
    /**
     * Non-null while the invitation fetch for CSV export runs, so repeated Export taps start only
     * one fetch.
     */
    private GetAllInvitationsRequest mGetStudentInvitationsRequest = null;
    private Admin mAdmin;
    private ListView mTermList;
    private ListView mMenuList;

    /**
     * False when the admin, its teacher settings or the messages flag is missing, so callers need
     * no null checks of their own.
     */
    private boolean _showMessages() {
        return mAdmin != null && mAdmin.getTeacherSettings() != null && mAdmin.getTeacherSettings().isMessages();
    }

    /**
     * One menu row. resId is the row icon and is left unset for the ResourcesHeader row. count
     * drives the badge and is set only for the Messages row.
     */
    public static class ListItem {
        public enum ItemType {
            Guide,
            Calendar,
            Messages,
            Teachers,
            Classes,
            Students,
            StudentReports,
            StudentCalendars,
            ResourcesHeader,
            Resources
        }

        public ItemType type;
        public String name;
        public long count;
        int resId;
    }

    private ArrayList<ListItem> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        if (!shouldCreate()) {
            return;
        }

        setContentView(R.layout.activity_admin);

        // With no signed-in user, the screen closes before mAdmin or the lists that depend on
        // mUser are built.
        if (mUser == null) {
            stopActivity();
            return;
        }

        // A locally stored admin is preferred; otherwise one is built from the user's names, so
        // later code can treat mAdmin as non-null.
        mAdmin = getDb().loadAdmin();
        if (mAdmin == null) {
            mAdmin = new Admin(mUser.getFirstName(), mUser.getLastName());
        }

        mUser.setAdmin(mAdmin);

        if (mUser.isSample()) {
            // Sample users get a left button that empties the menu, logs out and returns to the
            // main screen. Other users get no left button.
            setLeftButtonOnClickListener((View v) -> {
                mItems = new ArrayList<>();
                mApp.logout();
                returnToMainActivity();
                return false;
            });
        } else {
            mNavBar.hideLeftButton(true);
        }

        mNavBar.hideRightButton(true);

        // The system Back button exits the app only for non-sample users.
        mSystemBackButtonShouldExitApp = !mUser.isSample();

        // The title stays empty until _refreshItems sets the school name.
        mNavBar.setTitle(null);

        mTermList = findViewById(R.id.school_term);
        mTermList.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // The term adapter always has exactly one row, the current term name, and inflates a fresh
        // view on every call.
        mTermList.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int pos) {
                return mAdmin.getCurrentTermName();
            }

            @Override
            public long getItemId(int pos) {
                return pos;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.row_school_term, parent, false);

                TextView textView = rowView.findViewById(R.id.rowview);
                String name = (String) getItem(pos);
                textView.setText(name);

                return rowView;
            }

        });
        // A tap opens the term picker. mAdmin is attached to the user again first, so the picker
        // sees the admin loaded here.
        mTermList.setOnItemClickListener((parent, view, position, id) -> {
            // select current school term
            if (mApp.getCurrentUser() != null) {
                mUser.setAdmin(mAdmin);
                startActivityForResult(SelectSchoolTermActivity.class, 0, null, true);
            } else {
                Utils.wtf();
                stopActivity();
            }
        });
        // The term row stays hidden until _refreshItems shows it after the first menu build.
        mTermList.setVisibility(LinearLayout.GONE);

        // Starts as an empty list so that the menu adapter's getCount works before _initItems has
        // run.
        mItems = new ArrayList<>();

        mMenuList = findViewById(R.id.teachers);
        mMenuList.setAdapter(new ListViewAdapter() {
                                 @Override
                                 public int getCount() {
                                     return mItems.size();
                                 }

                                 @Override
                                 public Object getItem(int pos) {
                                     return mItems.get(pos);
                                 }

                                 @Override
                                 public long getItemId(int pos) {
                                     return pos;
                                 }

                                 @Override
                                 public View getView(int pos, View convertView, ViewGroup parent) {
                                     LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                     ListItem item = (ListItem) getItem(pos);

                                     // The header row uses the section layout and every other row
                                     // uses the count layout. The null checks below let a layout
                                     // lack the image or count view.
                                     View rowView = (item.type == ListItem.ItemType.ResourcesHeader) ?
                                             inflater.inflate(R.layout.row_section, parent, false) :
                                             inflater.inflate(R.layout.row_list_count, parent, false);

                                     ImageView imgView = rowView.findViewById(R.id.rowimage);
                                     TextView textView = rowView.findViewById(R.id.rowview);

                                     if (imgView != null) {
                                         imgView.setImageResource(item.resId);
                                     }
                                     textView.setText(item.name);
                                     textView.setTypeface(null, Typeface.BOLD);

                                     TextView count = rowView.findViewById(R.id.count);
                                     if (count != null) {
                                         // The badge shows only positive counts: 3 unread messages
                                         // shows "3", while 0 hides the badge.
                                         if (item.count > 0) {
                                             count.setText(String.valueOf(item.count));
                                             count.setVisibility(View.VISIBLE);
                                         } else {
                                             count.setVisibility(View.GONE);
                                         }
                                     }

                                     return rowView;
                                 }

                             }
        );

        // Maps the tapped row type to a screen. Guide clears fetch ids first, Messages passes
        // ReceiverRole as Teacher, StudentCalendars passes Scope as Student, and StudentReports
        // sets the admin's own teacher on the user. ResourcesHeader falls to the default case, so
        // tapping it starts nothing.
        mMenuList.setOnItemClickListener((parent, view, position, id) -> {
            Class<?> cls = null;
            HashMap<String, Object> params = null;
            switch (mItems.get(position).type) {
                case Guide:
                    mApp.setFetchIds(false);
                    cls = SetupStudentsActivity.class;
                    break;
                case Calendar:
                    cls = CalendarActivity.class;
                    break;
                case Messages:
                    params = new HashMap();
                    params.put("ReceiverRole", User.Role.Teacher.toInteger());
                    cls = MessageRecipientsActivity.class;
                    break;
                case Teachers:
                    cls = SchoolTeachersActivity.class;
                    break;
                case Classes:
                    cls = SchoolClassesActivity.class;
                    break;
                case Students:
                    cls = SchoolStudentsActivity.class;
                    break;
                case StudentReports:
                    mUser.setTeacher(mAdmin.getSelfTeacher());
                    cls = StudentReportListActivity.class;
                    break;
                case StudentCalendars:
                    params = new HashMap();
                    params.put("Scope", Events.Scope.Student.toInteger());
                    cls = StudentCalendarsActivity.class;
                    break;
                case Resources:
                    cls = ResourcesActivity.class;
                    break;
                default:
                    Utils.wtf();
                    break;
            }

            if (cls != null) {
                startActivity(cls, 0, params, true);
            }
        });

        final SwipeRefreshLayout swipeRefresh = findViewById(R.id.refresh);
        // Both download timestamps are reset before the term fetch starts. The pull spinner is
        // cleared at once because _getSchoolTerms shows its own progress.
        swipeRefresh.setOnRefreshListener(() -> {
            mUser.resetLastDownloadTime();
            mUser.resetLastMessagesDownloadTime();
            _getSchoolTerms();
            swipeRefresh.setRefreshing(false);
        });

        // A term request already registered under this tag is adopted, so its completion still
        // matches in webRequestCompleted and _getSchoolTerms does not start a second fetch.
        mGetSchoolTermsRequest = (GetSchoolTermsRequest) getFragmentManager()
                .findFragmentByTag("GetSchoolTermsRequest");

    }

    /**
     * Checks that no user data updates are being processed, then suspends them. A successful or
     * failed term fetch lifts the suspension in webRequestCompleted or webRequestFailed.
     */
    public void onStart() {
        Utils.assertTrue(!mApp.isProcessingUserDataUpdates());
        mApp.setSuspendUserDataUpdates(true);

        super.onStart();

        // Resets the user's context to the admin's own teacher with no class or student, so
        // screens opened from the menu start from the admin.
        mUser.setTeacher(mAdmin.getSelfTeacher());
        mUser.setSchoolClass(null);
        mUser.setStudent(null);

        // Only admin accounts get the menu; any other account is sent to SchoolInitActivity.
        if (mAccount.isAdminAccount()) {
            mApp.setDate(Calendars.toBeginningOfToday());

            // Online, the menu is rebuilt when the term fetch ends; offline, it is built at once
            // from local data.
            if (WebUtils.networkAvailable()) {
                showProgress();
                getWeb().getAccountInfo();
                _getSchoolTerms();
                _initToolbar();
            } else {
                _refreshItems();
            }

            // A pending shared document needs messaging. When messaging is off, the user is told
            // and the pending file name and data are dropped.
            if (mApp.getMessageFileName() != null && !_showMessages()) {
                showAlert(getString(R.string.document_sharing_requires_messaging));
                mApp.setMessageFileName(null);
                mApp.setMessageData(null);
            }

            requestPostNotificationsPermission();
        } else {
            startActivityForResult(SchoolInitActivity.class, 0, null, false);
        }
    }

    /**
     * Each call first removes every button, so the repeated calls from _refreshItems and onStart
     * never duplicate buttons.
     */
    private void _initToolbar() {
        mToolBar.deleteAllButtons();

        addToolbarSettings();

        mToolBar.addButton(ToolbarButton.Name.Customize,
                (View view) -> startActivity(SchoolCustomizeActivity.class,
                        null, true)
        );

        mToolBar.addButton(ToolbarButton.Name.MyAccount,
                (View view) -> startActivity(MyAccountActivity.class,
                        null, false)
        );

        // Mark-all-read appears only with messaging on and at least one unread message stored.
        if (_showMessages() && getDb().countAllUnreadMessages() > 0) {
            mToolBar.addButton(ToolbarButton.Name.MarkAllRead,
                    (View view) -> {
                        ArrayList<Message> messages = getDb().loadAllUnreadMessages();
                        if (!messages.isEmpty()) {
                            getWeb().postReadMessages(messages);
                        }
                    }
            );
        }

        // Export only starts the invitation fetch; the CSV is written when it completes in
        // webRequestCompleted.
        mToolBar.addButton(ToolbarButton.Name.ExportCSV,
                (View view) -> {
                    if (mGetStudentInvitationsRequest == null) {
                        mGetStudentInvitationsRequest =
                                SchoolStudentsActivity.fetchAllStudentInvitations(this);
                    }
                }
        );

        addToolbarHelp();
    }

    /**
     * The default is the version text on the normal status color. Sample, expired and read-only
     * term are checked in that order, so a sample user always sees the sample notice, each on
     * yellow.
     */
    private void _setStatus() {
        String statusText = Utils.versionText(false, true);
        int resId = R.color.statusbar;

        SchoolTerm schoolTerm = mAdmin.getCurrentTerm();
        if (mUser.isSample()) {
            resId = R.color.yellow;
            statusText = getString(R.string.sample_not_saved);
        } else if (mAccount.isExpired()) {
            resId = R.color.yellow;
            statusText = getString(R.string.admin_expired);
        } else if (schoolTerm != null && schoolTerm.isReadOnly()) {
            resId = R.color.yellow;
            statusText = getString(R.string.this_school_term_is_inactive);
        }

        setStatusText(statusText);
        mStatusBar.setBackgroundColor(getResources().getColor(resId));
    }

    /**
     * Rebuilds the rows, sets the title when a school name exists, reveals the term row and
     * redraws both lists, the status bar and the toolbar.
     */
    private void _refreshItems() {
        _initItems();

        if (mAdmin != null && mAdmin.getSchoolName() != null) {
            mNavBar.setTitle(mAdmin.getSchoolName());
        }

        mTermList.setVisibility(LinearLayout.VISIBLE);

        ((ListViewAdapter) mTermList.getAdapter()).dataSetChanged();
        ((ListViewAdapter) mMenuList.getAdapter()).dataSetChanged();

        _setStatus();
        _initToolbar();
    }

    /**
     * All three flags must hold, and the two teacher flags may come from different teachers. For
     * example, teacher A has classes but is inactive and teacher B is active with no classes: with
     * one student in a class, this returns true.
     */
    private boolean _isSetupCompleted() {
        boolean haveActiveClass = false;
        boolean haveActiveTeacher = false;
        boolean haveAssociatedStudents = false;

        // Any empty collection skips the scans and leaves all flags false.
        if (!mAdmin.getTeachers().isEmpty()
                && !mAdmin.getClasses().isEmpty()
                && !mAdmin.getStudents().isEmpty()) {
            for (Student student : mAdmin.getStudents()) {
                if (!student.getClasses().isEmpty()) {
                    haveAssociatedStudents = true;
                    break;
                }
            }

            if (haveAssociatedStudents) {
                for (Teacher teacher : mAdmin.getTeachers()) {
                    if (!teacher.getClasses().isEmpty()) {
                        haveActiveClass = true;
                    }
                    if (teacher.isActive()) {
                        haveActiveTeacher = true;
                    }
                }
            }
        }

        return haveAssociatedStudents && haveActiveClass && haveActiveTeacher;
    }

    /**
     * While user data updates are being processed, the menu stays empty. Otherwise Guide always
     * appears, and the remaining rows appear only once setup is complete.
     */
    private void _initItems() {
        ListItem item;

        mItems = new ArrayList<>();

        if (!mApp.isProcessingUserDataUpdates()) {

            item = new ListItem();
            item.type = ListItem.ItemType.Guide;
            item.resId = R.drawable.icon_46x46_setup;
            item.name = getString(R.string.school_setup_menu);
            mItems.add(item);

            if (_isSetupCompleted()) {
                if (_showMessages()) {
                    item = new ListItem();
                    item.type = ListItem.ItemType.Messages;
                    item.resId = R.drawable.icon_46x46_messages;
                    item.name = getString(R.string.messages_menu);
                    // The badge number is the unread message count in the local database.
                    item.count = getDb().countAllUnreadMessages();
                    mItems.add(item);
                }

                TeacherSettings settings = mAdmin.getTeacherSettings();

                // Calendar and StudentCalendars both depend on the same calendar setting.
                if (settings != null && settings.isCalendar()) {
                    item = new ListItem();
                    item.type = ListItem.ItemType.Calendar;
                    item.resId = R.drawable.icon_36x36_calendar;
                    item.name = getString(R.string.calendar);
                    mItems.add(item);
                }

                item = new ListItem();
                item.type = ListItem.ItemType.Teachers;
                item.resId = R.drawable.icon_home_teachers;
                item.name = getString(R.string.Teachers);
                mItems.add(item);

                item = new ListItem();
                item.type = ListItem.ItemType.Classes;
                item.resId = R.drawable.icon_46x46_classes;
                item.name = getString(R.string.classes);
                mItems.add(item);

                item = new ListItem();
                item.type = ListItem.ItemType.Students;
                item.resId = R.drawable.icon_home_students;
                item.name = getString(R.string.Students);
                mItems.add(item);

                item = new ListItem();
                item.type = ListItem.ItemType.StudentReports;
                item.resId = R.drawable.icon_36x36_studentreports;
                item.name = getString(R.string.student_reports);
                mItems.add(item);

                if (settings != null && settings.isCalendar()) {
                    item = new ListItem();
                    item.type = ListItem.ItemType.StudentCalendars;
                    item.resId = R.drawable.icon_46x46_student_calendars;
                    item.name = getString(R.string.student_calendar_menu);
                    mItems.add(item);
                }

                item = new ListItem();
                item.type = ListItem.ItemType.ResourcesHeader;
                item.name = getString(R.string.resources);
                mItems.add(item);

                item = new ListItem();
                item.type = ListItem.ItemType.Resources;
                item.resId = R.drawable.icon_46x46_zaldatro;
                item.name = getString(R.string.zaldatro_info);
                mItems.add(item);
            }
        }
    }

    /**
     * Does nothing while a fetch is pending. The request is registered as a tagged fragment before
     * it runs, so a recreated activity can find it again.
     */
    private void _getSchoolTerms() {
        if (mGetSchoolTermsRequest == null) {
            mGetSchoolTermsRequest = new GetSchoolTermsRequest();
            addFragment(mGetSchoolTermsRequest, "GetSchoolTermsRequest");
            mGetSchoolTermsRequest.run();
            // A fetch from behind another screen shows no spinner.
            if (isCurrentActivity()) {
                showProgress();
            }
        }
    }

    /**
     * Routes each finished request by identity against the stored request fields; any other
     * request is ignored.
     */
    public void webRequestCompleted(WebRequest request, Object response) {
        if (request == mGetSchoolTermsRequest) {
            mGetSchoolTermsResponse = (GetSchoolTermsRequest.Response) response;
            // The fragment is removed and the field is cleared whatever process returns, so a
            // later refresh can start a new fetch.
            boolean ok = mGetSchoolTermsResponse.process(true, false);

            removeFragment(mGetSchoolTermsRequest);
            mGetSchoolTermsRequest = null;

            // When the selected term is no longer listed, the latest term becomes current. The
            // user's updated, download and upload times are reset and the user is saved.
            if (!mAdmin.getSchoolTermNames().contains(mAdmin.getCurrentTermName())) {
                mAdmin.setCurrentTermName(mAdmin.getLatestTermName());
                mUser.setUpdated(Calendars.distantPast());
                mUser.resetLastDownloadTime();
                mUser.resetLastUploadTime();
                mUser.save();
            }

            hideProgress();

            // On success the menu is rebuilt before updates resume. A failed process sends the
            // user to SchoolInitActivity instead, and the suspension is left in place.
            if (ok) {
                _refreshItems();

                // This lifts the suspension set in onStart, after the menu has been rebuilt from
                // the new terms.
                mApp.setSuspendUserDataUpdates(false);
                // The sync popup shows when the user has no recorded download, for example right
                // after the reset above.
                if (mUser.getLastDownloadTime() == Calendars.distantPast()) {
                    mApp.showSyncPopup();
                }

                checkUserDataUpdates();
            } else {
                startActivityForResult(SchoolInitActivity.class, 0, null, false);
            }
        } else if (request == mGetStudentInvitationsRequest) {
            mGetStudentInvitationsRequest = null;
            SchoolStudentsActivity.processAllStudentInvitations(response, mAdmin.getStudents());
            String csv = ExportCsv.csvOfStudents(mAdmin.getStudents(), null);
            ExportCsv.writeCsv(csv, mAdmin.getSchoolName(), this);
        }
    }

    /**
     * A failed term fetch still ends the progress display and resumes updates. A failed export
     * fetch only clears its field, so the next tap retries.
     */
    public void webRequestFailed(WebRequest request, String error) {
        if (request == mGetSchoolTermsRequest) {
            Log.e("GetSchoolTerms", error);

            removeFragment(mGetSchoolTermsRequest);
            mGetSchoolTermsRequest = null;

            hideProgress();

            // Without the terms, the menu is built from local data.
            _refreshItems();
            mApp.setSuspendUserDataUpdates(false);
        } else if (request == mGetStudentInvitationsRequest) {
            mGetStudentInvitationsRequest = null;
        }
    }

    @Override
    public void onGetAccountInfo() {
        super.onGetAccountInfo();

        // Device registration is checked only while this screen is in front.
        if (isCurrentActivity()) {
            checkDeviceRegistration();
        }
    }

    @Override
    public void onDataDownload(Intent intent) {
        // A download with updates may have cleared the stored terms. The answer fetched at the
        // start holds them while this screen is in front; behind it the term screens may have
        // changed them since, so they are fetched afresh.
        if (mGetSchoolTermsResponse != null) {
            if (isCurrentActivity()) {
                mGetSchoolTermsResponse.process(false, false);
            } else {
                _getSchoolTerms();
            }
        }
        _refreshItems();

        // After the menu is rebuilt, messages are requested only when messaging is enabled.
        if (_showMessages()) {
            getWeb().getMessages();
        }

        // Pending default school data is posted once, and the flag is cleared so later downloads
        // do not post it again.
        if (mApp.isPostDefaults()) {
            getWeb().postSchoolData();
            mApp.setPostDefaults(false);
        }
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        ((ListViewAdapter) mMenuList.getAdapter()).dataSetChanged();
    }

    @Override
    public void onMessagesDownload(Intent intent) {
        // Rebuilding the menu updates the Messages badge and the mark-all-read button.
        _refreshItems();

        // Pending shared message data opens the teacher recipient list, the same screen the
        // Messages row opens, but only for admins.
        if (mApp.getMessageData() != null && mAccount.isAdmin()) {
            Intent messageRecipientsIntent = new Intent(this, MessageRecipientsActivity.class);
            messageRecipientsIntent.putExtra("ReceiverRole", User.Role.Teacher.toInteger());
            startActivity(messageRecipientsIntent);
        }
    }

    @Override
    public void onMessagesMarkedRead(Intent intent) {
        // The menu is rebuilt so the Messages badge and the mark-all-read button drop once
        // messages are read.
        _refreshItems();
    }

}
