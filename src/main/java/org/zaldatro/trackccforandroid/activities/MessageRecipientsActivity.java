/*
 * Shows the people the user can message, for one receiver role at a time: students, guardians,
 * teachers, or a single admin target. _reloadData rebuilds the lists, loading students locally and
 * starting web requests for invitations or teachers. webRequestCompleted sends each response to a
 * _process method, which fills the lists and then refreshes the nav bar, status text, toolbar
 * buttons and list. Tapping a row opens MessageActivity, toggles a checkmark in selection mode, or
 * shows an alert explaining why that person cannot be messaged yet. In selection mode mSelected
 * holds one flag per visible row and is resized whenever that role's list is rebuilt.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Guardian;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.Invitation.InvitationStatus;
import org.zaldatro.trackccforandroid.objects.Invitation.InvitationType;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User.Role;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService.RequestHandler;
import org.zaldatro.trackccforandroid.web.getrequests.GetAllInvitationsRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetClassTeachersRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetClassTeachersRequest.Response.ClassTeacherData;
import org.zaldatro.trackccforandroid.web.getrequests.GetInvitationsRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetInvitationsRequest.InvitationsResponse.ContactData;
import org.zaldatro.trackccforandroid.web.getrequests.GetSchoolTeachersRequest;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton.Name;

public class MessageRecipientsActivity extends BaseActivity implements WebRequest.WebRequestListener {

    /**
     * Tag stored on each inflated row view; rows come in only this one kind.
     */
    private enum RowType {
        List
    }

    private ListView mRecipList;
    private ArrayList<Student> mStudents;
    private ArrayList<Guardian> mGuardians;
    private ArrayList<Teacher> mTeachers;
    /**
     * Student selected by a student or parent user; assigned only on the teacher-list path for
     * users who are neither admin nor teacher. Used for class-teacher requests, unread counts and
     * the admin message target.
     */
    private Student mStudent;
    /**
     * One flag per visible row while selecting, indexed like the list for mReceiverRole; set to
     * null by _cancelSelection.
     */
    private boolean[] mSelected;
    private boolean mSelecting;
    /**
     * When true the toolbar offers Select All, otherwise Unselect All.
     */
    private boolean mShowSelectAll;
    /**
     * Count of class-teacher requests still awaiting a response; progress is hidden and the view
     * refreshed when it reaches zero.
     */
    private int mTeachersPending;
    /**
     * While true the adapter reports zero rows, so rows are not drawn from half-updated invitation
     * data.
     */
    private boolean mIsFetchingInvitations;
    /**
     * Class filter for the student and guardian lists; null means all of the teacher's students.
     */
    private SchoolClass mClass;
    /**
     * Role whose members are listed; read from the "ReceiverRole" intent extra (default 0) and
     * changed by the role toolbar buttons.
     */
    private Role mReceiverRole;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // When the base activity declines creation, stop before reading the intent or building
        // views.
        if (!shouldCreate()) {
            return;
        }

        mReceiverRole = Role.fromInteger(getIntent().getIntExtra("ReceiverRole", 0));

        setContentView(R.layout.activity_message_recipients);
        mIsFetchingInvitations = false;

        // This first load runs before mRecipList exists; _updateList null-checks the list, so only
        // the data, bars and toolbar are set here.
        _reloadData(false, false);

        mRecipList = (ListView)findViewById(R.id.recipients);
        // The adapter reads straight from the list matching mReceiverRole, so switching roles
        // needs only a data reload and dataSetChanged.
        mRecipList.setAdapter(new ListViewAdapter() {
            public int getCount () { return _getRecipCount(); }
            public Object getItem (int position) {
                switch (mReceiverRole) {
                    case Student: return mStudents.get(position);
                    case Parent: return mGuardians.get(position);
                    case Teacher: return mTeachers.get(position);
                }
                // Reached for roles without a list, such as Admin; a placeholder object is
                // returned after the Utils.wtf call.
                Utils.wtf();
                return new Object();
            }

            public long getItemId (int position) { return position; }

            // Inflates a fresh row on every call and does not reuse convertView.
            public View getView (int position, View convertView, ViewGroup parent) {
                LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RowType type = RowType.List;
                View view = li.inflate(R.layout.row_message_recipient, parent, false);
                view.setTag(type);

                ImageView thumb = (ImageView)view.findViewById(R.id.photo);
                TextView name = (TextView)view.findViewById(R.id.name);
                TextView account = (TextView)view.findViewById(R.id.account);
                TextView unread = (TextView)view.findViewById(R.id.unread);
                ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
                long unreadCount = 0;
                switch (mReceiverRole) {
                    case Student: {
                            Student student = (Student)getItem(position);
                            student.setThumbnailInView(thumb);
                            String studentName = student.getName();
                            name.setText(studentName);
                            String studentAccount = student.getAccountText(mUser.getTeacher());
                            account.setText(studentAccount);
                            // The account line collapses when the student has no account text for
                            // the current teacher.
                            account.setVisibility(studentAccount.isEmpty() ? View.GONE : View.VISIBLE);

                            unreadCount = getDb().countUnreadMessagesFromStudent(student);
                            break;
                        }
                    case Parent: {
                            Guardian guardian = (Guardian)getItem(position);
                            guardian.getInvitation();
                            // Guardian rows show a fixed parents icon, the student's name, and the
                            // invitation's account text underneath.
                            thumb.setImageResource(R.drawable.icon_home_parents);
                            name.setText(guardian.getStudent().getName());
                            account.setText(guardian.getAccountText());
                            account.setVisibility(View.VISIBLE);

                            unreadCount = getDb().countUnreadMessagesFromGuardian(guardian);
                            break;
	                    }
                    case Teacher: {
                            Teacher teacher = (Teacher)getItem(position);
                            teacher.setThumbnailInView(thumb);
                            name.setText(teacher.getName());
                            name.setTextColor(Color.BLACK);
                            account.setVisibility(View.VISIBLE);
                            account.setText(teacher.getEmail());

                            // Passes mStudent, which is set only when a student or parent user
                            // loads the teacher list.
                            unreadCount = getDb().countUnreadMessagesFromTeacher(teacher, mStudent);
                            break;
	                    }
                }

                // In selection mode the unread badge is hidden and the arrow slot shows a
                // checkmark. An unchecked row uses INVISIBLE rather than GONE, so the row layout
                // keeps its space.
                if (mSelecting) {
                    unread.setVisibility(View.GONE);
                    arrow.setImageResource(R.drawable.checkmark);
                    arrow.setVisibility(mSelected[position] == true ? View.VISIBLE : View.INVISIBLE);
                } else {
                    unread.setText(String.valueOf(unreadCount));
                    unread.setBackground(AppCompatResources.getDrawable(MessageRecipientsActivity.this, R.drawable.oval_red));
                    unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                    arrow.setImageResource(R.drawable.button_30arrow_no_bg);
                    arrow.setVisibility(_isSelectable(position) ? View.VISIBLE : View.GONE);
                }
                return view;
            }
        });

        mRecipList.setOnItemClickListener((adapterView, view, position, id) -> {
            if (mSelecting) {
                // Flips this row's flag and redraws; positions match mSelected because both are
                // sized from the same list.
                mSelected[position] = !mSelected[position];
                _updateList();
            } else {
                if (_isSelectable(position)) {
                    _startMessageActivity(position);
                } else {
                    // Rows that cannot be messaged explain why with an alert, chosen from the
                    // invitation state and the user's role.
                    switch (mReceiverRole) {
                        case Student: {
                            Student student = mStudents.get(position);
                            // A student with no invitation gets one of three hints: admin
                            // instructions for admins and school teachers, a request to add an
                            // email when none exists, or a prompt to send an invite.
                            if (!student.isInvited()) {
                                if (mAccount.isAdmin() || mApp.isSchoolTeacher()) {
                                    showAlert(getString(R.string.invite_student_admin_help));
                                } else if (TextUtils.isEmpty(student.getEmail())) {
                                    showAlert(getString(R.string.add_student_email_help));
                                } else {
                                    showAlert(getString(R.string.invite_student_help));
	                            }
                            } else {
                                showAlert(getString(R.string.student_account_not_created));
	                        }
                            break;
	                    }
                        case Parent: {
                            Guardian guardian = mGuardians.get(position);
                            // An invitation whose status is anything other than NotInvited means
                            // the guardian was invited but cannot be messaged yet.
                            if ((guardian.getInvitation() != null) && (guardian.getInvitation().getStatus() != InvitationStatus.NotInvited)) {
                                showAlert(getString(R.string.guardian_account_not_created));
                            } else if (mAccount.isAdmin() || mApp.isSchoolTeacher()) {
                                showAlert(getString(R.string.invite_guardian_admin_help));
                            } else if ((guardian.getInvitation() == null) || TextUtils.isEmpty(guardian.getInvitation().getEmail())) {
                                showAlert(getString(R.string.add_guardian_email_help));
                            } else {
                                showAlert(getString(R.string.invite_guardian_help));
	                        }
                            break;
	                    }
                        case Teacher: {
                            // Teacher rows are selectable only with a non-zero user web id, so
                            // this alert covers teachers without one.
                            showAlert(getString(R.string.teacher_must_be_active));
                            break;
	                    }
                        default: Utils.wtf(); break;
	                }
	            }
            }
        });
	}

	@Override
	public void onStart() {
    	super.onStart();

        // A pending message file prompts the user to choose a recipient; the left nav button
        // clears it in normal mode.
        String msgFile = mApp.getMessageFileName();
        if (msgFile != null) {
            showAlert(String.format(getString(R.string.select_file_recipient), msgFile));
        }

        // Every start reloads and cancels any selection, then asks for messages;
        // onMessagesDownload refreshes the view when they arrive.
        _reloadData(true, true);
        getWeb().getMessages();
	}

    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Row count for the current role, or zero while lists are null.
     */
    private int _getRecipCount () {
        // Hides all rows until the invitation response is processed.
        if (mIsFetchingInvitations) {
            return 0;
        }
        int count = 0;
        switch (mReceiverRole) {
            case Student:
                if (mStudents != null) {
                    count = mStudents.size();
                }
                break;
            case Parent:
                if (mGuardians != null) {
                    count = mGuardians.size();
                }
                break;
            case Teacher:
                if (mTeachers != null) {
                    count = mTeachers.size();
                }
                break;
            // Admin counts as one target, so _startMessageActivity can run with pos 0 when
            // _messageWithAdmin switches the role.
            case Admin:
                count = 1;
                break;
            default: Utils.wtf(); break;
        }
        return count;
    }

    /**
     * A student can be messaged with access or with a non-email account.
     */
    private boolean _isSelectable (Student student) {
	    return (student.hasAccess() || student.hasNonEmail());
    }

    /**
     * Guardians need access, and teachers need a non-zero user web id. Any other role is reported
     * as not selectable.
     */
    private boolean _isSelectable (int position) {
        boolean selectable = true;
        switch (mReceiverRole) {
            case Student: selectable = _isSelectable(mStudents.get(position)); break;
            case Parent: selectable = mGuardians.get(position).hasAccess(); break;
            case Teacher: selectable = (mTeachers.get(position).getUserWebId() != 0); break;
            default:
                selectable = false;
                Utils.wtf();
                break;
        }
        return selectable;
    }

    /**
     * Stops at the second selectable row. For example, rows [no, yes, no, yes] return true at
     * index 3, while a single selectable row returns false, which hides the Select button.
     */
    private boolean _isMultiSelectable () {
        int recipCount = _getRecipCount();
        int selectable = 0;
        for (int i = 0; i < recipCount; i++) {
            if (_isSelectable(i)) {
                if (++selectable > 1) {
                    return true;
	            }
	        }
	    }
        return false;
    }

    /**
     * Returns true when every flag is set, and also for an empty array; mSelected must be
     * non-null.
     */
    private boolean _isAllSelected () {
        for (boolean selected : mSelected) {
            if (!selected) {
                return false;
	        }
	    }
        return true;
    }

    /**
     * Leaves selection mode and resets the toolbar, so the next selection starts with Select All.
     */
    private void _cancelSelection () {
        mSelecting = false;
        mShowSelectAll = true;
        mSelected = null;
    }

	/**
	 * Rebuilds nav bar buttons and listeners for the current mode; called from _updateView after
	 * every reload or response.
	 */
	private void _updateNavBar () {
        if (mSelecting) {
            mNavBar.createLeftCancelButton();
            mNavBar.createRightDoneButton();
	        setNavButtonListeners();
            // Done with at least one checkmark sends to all checked rows (pos -1). With none
            // checked, Done simply reloads and leaves selection mode, as Cancel does.
            setRightButtonOnClickListener(view -> {
                if (Utils.contains(mSelected, true)) {
                    _startMessageActivity(-1);
                } else {
                    _reloadData(true, true);
                }
                return false;
            });
	        setLeftButtonOnClickListener(view -> {
                _reloadData(true, true);
                return false;
            });
        } else {
            // In normal mode the right button is hidden and the title depends on the role and
            // class filter.
            mNavBar.setDefaultImages();
            mNavBar.hideRightButton(true);
            mNavBar.setLeftButtonText("");

            switch (mReceiverRole) {
                case Student: mNavBar.setTitle(mClass == null ? getString(R.string.all_students_title) : mClass.getName()); break;
                case Parent: mNavBar.setTitle(mClass == null ? getString(R.string.all_guardians_title) : mClass.getName()); break;
                case Teacher: mNavBar.setTitle(getString(R.string.Teachers)); break;
                default: Utils.wtf(); break;
            }

            // Leaving the screen also drops any pending message file and data, so they do not
            // carry over to a later visit.
            setLeftButtonOnClickListener(view -> {
                mApp.setMessageFileName(null);
                mApp.setMessageData(null);
                return true;
            });
        }
	}

	/**
	 * Builds text such as "12 " plus the guardians string; other roles, or a list not yet loaded,
	 * clear the status to null.
	 */
	private void _updateStatusText () {
        String statusText = null;
        switch (mReceiverRole) {
            case Student: statusText = (mStudents != null ? (mStudents.size() + " " + getString(R.string.students)) : null); break;
            case Parent: statusText = (mGuardians != null ? (mGuardians.size() + " " + getString(R.string.guardians)) : null); break;
            case Teacher: statusText = (mTeachers != null ? (mTeachers.size() + " " + getString(R.string.teachers)) : null); break;
            default: break;
        }
        setStatusText(statusText);
	}

    /**
     * The toolbar is cleared and rebuilt on each call, so buttons always match the current mode
     * and role.
     */
    private void _updateToolbarButtons () {
        mToolBar.deleteAllButtons();
        if (mSelecting) {
            // Select All flags only selectable rows, so Done never includes someone who cannot be
            // messaged.
            if (mShowSelectAll) {
                mToolBar.forceAddButton(Name.SelectAll, view -> {
                    int count = _getRecipCount();
                    for (int i = 0; i < count; i++) {
                        mSelected[i] = _isSelectable(i);
                    }
                    mShowSelectAll = false;
                    _updateToolbarButtons();
                    _updateList();
                });
            } else {
                // Unselect All swaps in a fresh all-false array sized to the current row count.
                mToolBar.forceAddButton(Name.UnselectAll, view -> {
                    mSelected = new boolean[_getRecipCount()];
                    mShowSelectAll = true;
                    _updateToolbarButtons();
                    _updateList();
                });
            }
        } else {
            if (mApp.isTeacherOrAdmin()) {
                // The class filter appears only for non-admin teachers with more than one current
                // class, and not on the teacher list.
                if (!mApp.isAdmin() && (mReceiverRole != Role.Teacher)) {
                    final ArrayList<SchoolClass> classes = mUser.getTeacher().getCurrentClasses();
                    if (classes.size() > 1) {
                        mToolBar.addButton(Name.SelectClass, view -> {
                            final ArrayList<String> classNames = new ArrayList<>();
                            classNames.add(getString(R.string.all_classes));
                            for (SchoolClass sc : classes) {
                                classNames.add(sc.getName());
	                        }
                            showOptionDialog(getString(R.string.select_students_in_class), classNames.toArray(new String[0]), selected -> {
                                // Option 0 is "all classes", so indices shift by one: choosing
                                // option 2 picks classes.get(1).
                                mClass = (selected == 0) ? null : classes.get(selected - 1);
                                _reloadData(true, true);
                            });
                        });
	                }
	            }

                // Each role button is offered only when another role is showing; pressing it
                // switches roles and reloads with selection cancelled.
                if ((mReceiverRole == Role.Parent) || (mReceiverRole == Role.Teacher)) {
                    mToolBar.addButton(Name.Students, view -> {
                        mReceiverRole = Role.Student;
                        _reloadData(true, true);
                    });
	            }
                if ((mReceiverRole == Role.Student) || (mReceiverRole == Role.Teacher)) {
                    mToolBar.addButton(Name.Guardians, view -> {
                        mReceiverRole = Role.Parent;
                        _reloadData(true, true);
                    });
                }
                // Teacher recipients are available only to school teachers and admins.
                if ((mApp.isSchoolTeacher() || mApp.isAdmin()) && (mReceiverRole != Role.Teacher)) {
                    mToolBar.addButton(Name.Teachers, view -> {
                        mReceiverRole = Role.Teacher;
                        _reloadData(true, true);
                    });
	            }
	        }

            // The Admin button appears for school teachers, or for a student or parent whose
            // selected student is a school student in at least one class.
            if (mApp.isSchoolTeacher() || (mApp.isStudentOrParent() && (mStudent != null) && mStudent.isSchool() && !mStudent.getClasses().isEmpty())) {
                mToolBar.addButton(Name.Admin, view -> _messageWithAdmin());
	        }

            // Select appears only with two or more selectable rows. It reloads without cancelling,
            // so mSelecting stays true while the lists are rebuilt and mSelected is sized.
            if (_isMultiSelectable()) {
                mToolBar.forceAddButton(Name.Select, view -> {
                    mSelecting = true;
                    mShowSelectAll = true;
                    _reloadData(true, false);
                });
            }
            // The sort button reorders mStudents; onStudentsSorted then rebuilds guardians, which
            // follow student order.
            if (mStudents != null && (mReceiverRole != Role.Teacher)) {
                addStudentSortButton(mStudents, null);
            }
        }
    }

    /**
     * Switches the role to Admin just for the call, so _startMessageActivity builds the admin
     * recipient and the extra carries Admin; the role is then restored.
     */
    private void _messageWithAdmin () {
        Role myRole = mReceiverRole;
        mReceiverRole = Role.Admin;
        _startMessageActivity(0);
        mReceiverRole = myRole;
    }

    /**
     * Guardian rows are derived from mStudents, so after a sort they are rebuilt in the new order.
     */
    protected void onStudentsSorted() {
        if (mGuardians != null) {
            _createGuardians();
	    }
        
        _updateList();
    }

    /**
     * Badge count for each role toolbar button from unread messages in the database; other buttons
     * show 0. The long count is cast to int.
     */
    public int getBadgeNumber (Name name) {
        Role role;
        switch (name) {
            case Students: role = Role.Student; break;
            case Guardians: role = Role.Parent; break;
            case Teachers: role = Role.Teacher; break;
            case Admin: role = Role.Admin; break;
            default: return 0;
        }

        return (int)getDb().countUnreadMessagesFromRole(role);
    }

    /**
     * mRecipList is null during the first reload in onCreate, hence the check.
     */
    private void _updateList () {
        if (mRecipList != null) {
            ((ListViewAdapter)mRecipList.getAdapter()).dataSetChanged();
	    }
    }

	/**
	 * Nav bar first, then the list (when asked), status text and toolbar.
	 */
	private void _updateView (boolean updateList) {
        _updateNavBar();
        if (updateList) {
            _updateList();
        }
        _updateStatusText();
        _updateToolbarButtons();
	}

    /**
     * Fills mStudents for the current term: admins use the admin's students, teachers use the
     * database. When selectable is true, only students who can be messaged are kept.
     */
    private void _reloadStudents (boolean selectable) {
        ArrayList<Student> allStudents = mApp.isAdmin() ? mAdmin.getStudents()
            : getDb().loadAllStudents(mUser.getCurrentTermName());
        mStudents = new ArrayList<>();

        // In the unfiltered admin case mStudents is assigned the admin's list object itself rather
        // than a new list.
        if (mApp.isAdmin()) {
            if (selectable) {
                for (Student student : allStudents) {
                    if (_isSelectable(student)) {
                        mStudents.add(student);
	                }
	            }
            } else {
                mStudents = allStudents;
            }
        } else {
            final Teacher teacher = mUser.getTeacher();
            teacher.getDeactivations();
            // With no class filter, every term student passes; with a filter, class membership is
            // checked in the database for each student.
            if (mClass == null) {
                teacher.getCurrentClasses();
                for (Student student : allStudents) {
                    if (selectable && !_isSelectable(student)) {
                        continue;
	                }
                    mStudents.add(student);
	            }
            } else {
                for (Student student : allStudents) {
                    if (getDb().isStudentMemberOfClass(student, mClass)) {
                        if (!selectable || _isSelectable(student)) {
                            mStudents.add(student);
	                    }
	                }
	            }
            }
	    }

        // Sized here for the student list; for guardians, _createGuardians resizes it again to the
        // guardian count.
        if (mSelecting) {
            mSelected = new boolean[mStudents.size()];
        }
    }

    /**
     * Central reload. cancelSelect leaves selection mode first, and updateList controls whether
     * the list redraws at the end.
     */
    private void _reloadData (boolean updateList, boolean cancelSelect) {
        if (cancelSelect) {
            _cancelSelection();
        }

        switch (mReceiverRole) {
            case Student:
                // While selecting, students are filtered with their saved state and no invitation
                // fetch is started.
                _reloadStudents(mSelecting);
                if (!mSelecting) {
                    _fetchAllInvitations(InvitationType.Student);
                }
                break;
            // Guardians need every student, unfiltered, because each student's parent invitations
            // become guardian rows once the response arrives.
            case Parent:
                _reloadStudents(false);
                _fetchAllInvitations(InvitationType.Parent);
                break;
            // Admins use active teachers already held locally, teachers fetch the school's
            // teachers, and contacts fetch the teachers of the selected student's classes.
            case Teacher:
                if (mApp.isAdmin()) {
                    mTeachers = mUser.getAdmin().getActiveTeachers();
                    if (mSelecting) {
                        mSelected = new boolean[mTeachers.size()];
                    }
                } else if (mApp.isTeacher()) {
                    // The teacher path expects a school teacher.
                    Utils.assertTrue(mApp.isSchoolTeacher());
                    _fetchSchoolTeachers();
                } else {
                    mStudent = mUser.getContact().getSelectedStudent();
                    if (mStudent != null) {
                        _fetchClassTeachers();
                    } else {
                        Utils.wtf();
                    }
                }
                break;
            default:
                Utils.wtf();
                break;
        }

        // Refreshes at once with whatever is loaded; asynchronous responses refresh the view
        // again.
        _updateView(updateList);
    }

    /**
     * Requests every student or parent invitation for the current term, using the teacher as
     * context and this activity as listener.
     */
    private void _fetchAllInvitations (InvitationType type) {
        final GetAllInvitationsRequest r = new GetAllInvitationsRequest();
        r.setType(type);
        r.setUserContext(mUser.getTeacher());
        r.setListener(this);
        String termName = mUser.getCurrentTermName(); 

        // Without a term name no request is made and the lists stay as loaded.
        if (termName != null) {
            mUser.setTermNameForDownload(termName);
            ArrayList<String> params = RequestHandler.getCommonParams(mUser, !mApp.isTeacher() || mApp.isSchoolTeacher());
            if (type == InvitationType.Parent) {
                // Empties guardians so old rows do not show; _createGuardians refills them after
                // the response.
                mGuardians = new ArrayList<Guardian>();
            }
            showProgress();
            // The flag is set before run, so the following _updateList draws an empty list until
            // the response is processed.
            mIsFetchingInvitations = true;
            r.run(params.toArray(new String[params.size()]));

            _updateList();
        } else {
            Utils.wtf();
        }
    }

    /**
     * Empties the teacher list; _processSchoolTeachers replaces it. The admin id parameter is the
     * teacher's web id.
     */
    private void _fetchSchoolTeachers () {
        mTeachers = new ArrayList<Teacher>();
        showProgress();
        final GetRequest r = new GetSchoolTeachersRequest();
        r.setListener(this);
        r.run(String.format(Locale.US, "adminid=%d", mUser.getTeacher().getWebId()));
	}

    /**
     * Sends one request per class of the selected student and counts them in mTeachersPending.
     * With zero classes, no request is sent and no progress is shown.
     */
    private void _fetchClassTeachers () {
    	if (mStudent != null) {
    	    mTeachers = new ArrayList<Teacher>();
            mTeachersPending = mStudent.getClasses().size();
            if (mTeachersPending > 0) {
                showProgress();
            }
            for (SchoolClass sc : mStudent.getClasses()) {
                final GetRequest r = new GetClassTeachersRequest();
                r.setListener(this);
                r.run(String.format(Locale.US, "classid=%d", sc.getWebId()));
            }
        } else {
            Utils.wtf();
        }
	}

    /**
     * When Contacts is present, every student's contact data is cleared, then each contact is
     * matched to a student by web id; contacts with no matching student are ignored.
     */
    private void _processAllStudentInvitations (Object data) {
        final GetAllInvitationsRequest.Response response = (GetAllInvitationsRequest.Response)data;

    	if (response.Contacts != null) {
            for (Student student : mStudents) {
                student.clearContactData();
	        }

            // Nested scan, so cost grows with contacts times students; the first match wins.
            for (ContactData dataContact : response.Contacts) {
                Student student = null;
                for (Student student2 : mStudents) {
                    if (student2.getWebId() == dataContact.StudentId) {
                        student = student2;
                        break;
	                }
	            }
                if (student != null) {
                    student.setContactData(dataContact);
                }
	        }

            // All students are saved in one transaction; endTransaction in finally runs even if a
            // save throws, leaving the transaction unmarked as successful.
            getDb().beginTransaction();
            try {
                for (Student student: mStudents) {
                    student._save();
	            }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
	        }
        }
        // Clearing the flag before _updateView lets the rows appear again.
        hideProgress();
	    mIsFetchingInvitations = false;

        _updateView(true);
    }

    /**
     * Clears every student's invitations, updates them from each contact through
     * GetInvitationsRequest.updateContactData, and then rebuilds the guardian rows.
     */
    private void _processAllParentInvitations (Object data) {
        final GetAllInvitationsRequest.Response response = (GetAllInvitationsRequest.Response)data;

    	if (response.Contacts != null) {
            for (Student student : mStudents) {
                student.clearInvitations();
	        }

            for (ContactData dataContact : response.Contacts) {
                final int studentId = dataContact.StudentId;
                Student student = null;
                // No break here, so if several students share the web id the last one matches.
                for (Student student2 : mStudents) {
                    if (student2.getWebId() == studentId) {
                        student = student2;
                    }
	            }

                if (student != null) {
                    final Teacher teacher = mApp.getCurrentUser().getTeacher();
                    GetInvitationsRequest.updateContactData(teacher, student, InvitationType.Parent, null, dataContact, false);
                } else {
                    // A contact without a matching student is expected only when a class filter
                    // has narrowed mStudents.
                    Utils.assertTrue(mClass != null);
	            }
	        }

            // Rebuilt only when Contacts is present; otherwise the emptied guardian list from
            // _fetchAllInvitations remains.
            _createGuardians();
	    }
        hideProgress();
        mIsFetchingInvitations = false;

        _updateView(true);
    }

    /**
     * Replaces the teacher list with the school's teachers for the current term and sorts it;
     * selection flags are resized to match.
     */
    private void _processSchoolTeachers (Object data) {
        if (mUser == null || mUser.getTeacher() == null) {
            Utils.wtf();
            return;
        }

        final GetSchoolTeachersRequest.Response response = (GetSchoolTeachersRequest.Response)data;
        // Teachers are filtered by the uuid of the teacher's current term.
        mTeachers = response.getSchoolTeachers(mUser.getTeacher().getCurrentTerm().getUuid());
        Collections.sort(mTeachers, new Teacher.Comparator());

        if (mSelecting) {
            mSelected = new boolean [mTeachers.size()];
        }
        hideProgress();
        _updateView(true);
    }

    /**
     * Merges one class-teacher response into mTeachers. Each teacher is matched by user web id and
     * the school-pro flag, or created new, and the class is recorded once per teacher.
     */
    private void _processClassTeachers (Object data) {
        if (data != null) {
            final GetClassTeachersRequest.Response response = (GetClassTeachersRequest.Response)data;
            final int classWebId = response.ClassId;

            // The response's class id is looked up among the selected student's classes; with no
            // match, the teachers are skipped.
            SchoolClass schoolClass = null;
            for (SchoolClass c: mStudent.getClasses()) {
                if (classWebId == c.getWebId()) {
                    schoolClass = c;
                    break;
                }
            }

            if (schoolClass != null) {
                // For example, one teacher with two classes of the same school-pro flag becomes
                // one entry with two classes; differing flags give two entries.
                for (ClassTeacherData teacherData: response.Teachers) {
                    Teacher teacher = null;
                    for (Teacher t: mTeachers) {
                        if (teacherData.TeacherUserId == t.getUserWebId()) {
                            if ((schoolClass == null) || (t.isSchoolPro() == schoolClass.isSchoolPro())) {
                                teacher = t;
                                break;
            }
        }
                    }

                    if (teacher == null) {
                        teacher = new Teacher();
                        teacher.setUserWebId(teacherData.TeacherUserId);
                        teacher.setWebId(teacherData.TeacherId);
                        teacher.setSchoolPro((schoolClass == null) ? false : schoolClass.isSchoolPro());
                        teacher.setFirstName(teacherData.FirstName);
                        teacher.setLastName(teacherData.LastName);
                        teacher.setEmail(teacherData.Email);
                        // The new teacher takes its settings from the class's teacher.
                        if (schoolClass != null && schoolClass.getTeacher() != null && schoolClass.getTeacher().getSettings() != null) {
                            teacher.setSettings(schoolClass.getTeacher().getSettings());
	    }
                        else {
                            Utils.wtf();
    }
                        mTeachers.add(teacher);
                    }

                    // Adds each class only once, even if the same response is handled twice.
                    if (!teacher.getClasses().contains(schoolClass)) {
                        teacher.addClass(schoolClass);
	                }
	            }
            }
            // The list grows with each response, so it is resorted and selection flags are resized
            // every time.
            Collections.sort(mTeachers, new Teacher.Comparator());
            if (mSelecting) {
                mSelected = new boolean [mTeachers.size()];
            }
            _updateList();
        } else {
            // null data means the request failed
            Utils.debugWtf();
        }

        // Runs for both success and failure, since webRequestFailed passes null here. For example,
        // three classes with one failure count down 2, 1, 0 and then hide progress.
        --mTeachersPending;
        if (mTeachersPending == 0) {
            hideProgress();
            _updateView(true);
	    }
    }

    /**
     * Builds one guardian row per parent invitation. A student with no invitations gets one
     * placeholder row with a null invitation, so the student still appears.
     */
    private void _createGuardians () {
        mGuardians = new ArrayList<Guardian>();
        for (Student student : mStudents) {
            final ArrayList<Invitation> invites = student.getParentInvitations();
            // In selection mode only invitations with access produce rows, and students without
            // invitations are skipped entirely.
            if (!invites.isEmpty() || mSelecting) {
                for (Invitation invite: invites) {
                    if (!mSelecting || (invite.getStatus() == InvitationStatus.HasAccess)) {
                        mGuardians.add(new Guardian(student, invite));
	                }
	            }
            } else {
                mGuardians.add(new Guardian(student, null));
            }
        }

        // Flags match the new guardian rows.
        if (mSelecting) {
            mSelected = new boolean [mGuardians.size()];
        }
    }

    public void onDataDownload (Intent recvdIntent) {
    }

    /**
     * Redraws rows so downloaded thumbnails appear.
     */
    protected void onPhotoDownload (Intent recvdIntent) {
        _updateList();
    }

    /**
     * Refreshes unread badges and toolbar badge counts.
     */
    public void onMessagesDownload (Intent recvdIntent) {
        _updateView(true);
    }

    /**
     * Dispatches each GET response by request type; other types are ignored.
     */
    public void webRequestCompleted (final WebRequest request, final Object data) {
        if (request instanceof GetRequest) {
            switch (((GetRequest)request).getRequestType()) {
                case GetSchoolTeachers: _processSchoolTeachers(data); break;
                case GetClassTeachers: _processClassTeachers(data); break;
                case GetAllStudentInvitations: _processAllStudentInvitations(data); break;
                case GetAllParentInvitations: _processAllParentInvitations(data); break;
            }
        }
    }

    /**
     * The alert text defaults to the teacher fetch failure, formatted with the error string; a
     * zero id shows no alert. The view is refreshed in every case.
     */
    public void webRequestFailed (WebRequest request, String error) {
        if (request instanceof GetRequest) {
            int errorId = R.string.fetch_teachers_failed;
            switch (((GetRequest)request).getRequestType()) {
                case GetSchoolTeachers: hideProgress(); break;
                // Counts down the pending requests and shows an alert only when the failed request
                // was the last one outstanding.
                case GetClassTeachers:
                    _processClassTeachers(null);
                    if (mTeachersPending != 0) {
                        errorId = 0;
    }
                    break;
                // Student invitation failures clear the flag and progress without an alert.
                case GetAllStudentInvitations:
                    mIsFetchingInvitations = false;
                    hideProgress();
                    errorId = 0;
                    break;
                case GetAllParentInvitations:
                    mIsFetchingInvitations = false;
                    hideProgress();
                    errorId = R.string.fetch_guardians_failed;
                    break;
                // This type is not sent from here, but its failure still gets a message.
                case GetAllSchoolStudents: errorId = R.string.fetch_students_failed; break;
                default: errorId = 0; break;
            }

            _updateView(true);
            if (errorId != 0) {
                showAlert(String.format(getString(errorId), error));
	    }
	    }
    }

    /**
     * names, recips1, recips2 and students gain one entry each per student, so they stay parallel.
     */
    private void _addStudentReceiver (Student student, ArrayList<String> names, ArrayList<Integer> recips1, ArrayList<Integer> recips2, ArrayList<Integer> students) {
        names.add(student.getName());
        // With both user ids, the email id goes first and the non-email id second. Otherwise the
        // larger id goes first and 0 second; for example, email 0 and non-email 57 give 57 and 0.
        if ((student.getEmailUserWebId() != 0) && (student.getNonEmailUserWebId() != 0)) {
            recips1.add((int)student.getEmailUserWebId());
            recips2.add((int)student.getNonEmailUserWebId());
        } else {
            recips1.add(Math.max((int)student.getEmailUserWebId(), (int)student.getNonEmailUserWebId()));
            recips2.add(0);
	}
        students.add((int)student.getWebId());
    }

    /**
     * Reads the name and user id from the invitation, so the guardian must carry one.
     */
    private void _addGuardianReceiver (Guardian guardian, ArrayList<String> names, ArrayList<Integer> recips, ArrayList<Integer> students) {
        names.add(guardian.getInvitation().getName());
        recips.add((int)guardian.getInvitation().getWebUserId());
        students.add((int)guardian.getStudent().getWebId());
    }

    /**
     * Adds an admins entry for admin users or school-pro teachers: the messaging id for admins,
     * the user's own web id for teachers, otherwise the teacher's web id.
     */
    private void _addTeacherReceiver (Teacher teacher, ArrayList<String> names, ArrayList<Integer> recips, ArrayList<Integer> admins) {
        names.add(teacher.getName());
        recips.add((int)teacher.getUserWebId());
        if (mApp.isAdmin() || teacher.isSchoolPro()) {
            final int as = (int)(mApp.isAdmin() ? Message.myMessagingId() : mApp.isTeacher() ? mUser.getTeacher().getWebId() : teacher.getWebId());
            admins.add(as);
        }
    }

    /**
     * Gathers the recipient lists for MessageActivity and starts it.
     */
    private void _startMessageActivity (int pos) {
        final int count = _getRecipCount();

        final HashMap<String, Object> extras = new HashMap<>();
        extras.put("ReceiverRole", mReceiverRole.toInteger());
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> recips1 = new ArrayList<>();
        final ArrayList<Integer> recips2 = new ArrayList<>();
        final ArrayList<Integer> students = new ArrayList<>();
        final ArrayList<Integer> admins = new ArrayList<>();
        // pos -1 sends to every checked row; any other value sends to that single row.
        final boolean all = (pos == -1);
        // An admin user's account id is always listed first among the admins.
        if (mApp.isAdmin()) {
            admins.add(mAccount.getWebId());
        }
        switch (mReceiverRole) {
            case Student: {
                    if (all) {
    	                for (int i = 0; i < count; i++) {
    	                    if (mSelected[i]) {
                                _addStudentReceiver(mStudents.get(i), names, recips1, recips2, students);
    	                    }
    	                }
    	            } else {
                        _addStudentReceiver(mStudents.get(pos), names, recips1, recips2, students);
    	            }
                    // School teachers also add their own web id to the admins when messaging
                    // students or guardians.
                    if (mApp.isSchoolTeacher()) {
                        admins.add((int)mUser.getTeacher().getWebId());
    	}
    	            break;
    	        }
            case Parent: {
                    if (all) {
                        for (int i = 0; i < count; i++) {
                            if (mSelected[i]) {
                                _addGuardianReceiver(mGuardians.get(i), names, recips1, students);
                            }
                        }
                    } else {
                        _addGuardianReceiver(mGuardians.get(pos), names, recips1, students);
                    }
                    if (mApp.isSchoolTeacher()) {
                        admins.add((int)mUser.getTeacher().getWebId());
                    }
                    break;
                }
            case Teacher: {
                    if (all) {
                        for (int i = 0; i < count; i++) {
                            if (mSelected[i]) {
                                _addTeacherReceiver(mTeachers.get(i), names, recips1, admins);
                            }
                        }
                    } else {
                        _addTeacherReceiver(mTeachers.get(pos), names, recips1, admins);
	    }
                    // Student and parent users attach the selected student's id.
                    if (!mApp.isAdmin() && !mApp.isTeacher()) {
                        students.add((int)mUser.getContact().getSelectedStudent().getWebId());
                    }
                    if (mApp.isSchoolTeacher()) {
                        admins.add((int)mUser.getTeacher().getWebId());
    }
    	            break;
    	        }
            // Teacher users send to themselves, while contacts send to the teacher of their
            // student's first class; that id is used as both recipient and admin.
            case Admin: {
                int adminFallback = 0;
                if (mApp.isTeacher()) {
                    final Teacher teacher = mUser.getTeacher();
                    names.add(teacher.getName());
                    adminFallback = (int)teacher.getWebId();
                } else if ((mStudent != null) && (mStudent.getClasses() != null) && !mStudent.getClasses().isEmpty()) {
                    final SchoolClass schoolClass = mStudent.getClasses().get(0);
                    final Teacher teacher = schoolClass.getTeacher();
                    if (teacher != null) {
                        names.add(teacher.getName());
                        adminFallback = (int)teacher.getWebId();
	                }
                    students.add((int)mUser.getContact().getSelectedStudent().getWebId());
	            }
                // The admin target must resolve to a non-zero id.
                Utils.assertTrue(adminFallback != 0);
                recips1.add(adminFallback);
                admins.add(adminFallback);
                break;
	        }
            // Guests have no recipients, so no activity is started.
            case Guest:
                Utils.wtf();
                return;
        }

        extras.put("ReceiverNames", names);
        extras.put("ReceiverIds", recips1);
        extras.put("ReceiverId2s", recips2);
        extras.put("StudentIds", students);
        extras.put("AdminIds", admins);
        // True only when several names were sent and every flag is set. For example, 5 rows with
        // all 5 checked gives true, while a single row fully checked gives false because
        // names.size() is 1.
        extras.put("AllSelected", (all && _isAllSelected() && (names.size() > 1)) ? true : false);
        
        startActivity(MessageActivity.class, pos, extras, true);
    }
}
