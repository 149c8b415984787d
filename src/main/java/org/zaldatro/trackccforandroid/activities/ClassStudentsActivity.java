/*
 * Shows the students of the current user's school class as a list, with a help row when the class
 * is empty, a delete mode, and a toolbar whose buttons depend on account limits and on locally
 * stored students. Before it opens an editor or deletes a row, the code stores the current student
 * count in mStudentCount. _updateView later compares the list size with that count and, if they
 * differ, marks the class dirty, saves it, re-sorts it and rebuilds the toolbar. Invitation
 * contact data is fetched when the activity starts with students, and again one second after any
 * successful child result; each contact is matched to a student and saved inside one database
 * transaction. A broadcast receiver, registered in onCreate and unregistered in onDestroy, reloads
 * and re-sorts the students when certain web service events arrive.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.WebUtils;
import org.zaldatro.trackccforandroid.web.getrequests.GetAllInvitationsRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetInvitationsRequest;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Receives the invitation request's callbacks itself, because it passes itself as the listener in
 * _fetchAllStudentInvitations.
 */
public class ClassStudentsActivity extends BaseActivity implements WebRequest.WebRequestListener {
    /**
     * Request codes for the child activities; onActivityResult ignores them and reacts only to the
     * result code.
     */
    private static final int ADD_STUDENT = 1;
    private static final int EDIT_STUDENT = 2;
    private static final int ADD_FROM_LIST = 3;

    /**
     * Comes from the launching intent and is only forwarded to child activities; the class shown
     * is always taken from the current user.
     */
    private long mClassId;
    private SchoolClass mClass;
    private ListView mStudentList;
    private boolean mEdit;
    /**
     * Row whose red X is shown in delete mode; -1 means no row is selected.
     */
    private int mDeletePosition;
    /**
     * Student count taken before an action that may add or remove students; -1 means there is no
     * pending change for _updateView to check.
     */
    private int mStudentCount;
    GetNonEmailAccountReceiver mGetNonEmailAccountReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        setContentView(R.layout.activity_class_students);

        // Defaults to 0 when the extra is missing.
        mClassId = getIntent().getLongExtra("ClassId", 0);
        mClass = mApp.getCurrentUser().getSchoolClass();
        if (mClass == null) {
            Utils.wtf();
            stopActivity();
            return;
        }

        // Forces loadAllStudents to reload instead of reusing cached students.
        mClass.setReloadStudents(true);
        mClass.loadAllStudents();
        // Starts at -1 so that the _updateView call in onStart does not save an unchanged class.
        mStudentCount = -1;
        Collections.sort(mClass.getStudents(), new Student.Comparator());

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.title_activity_students));

        mStudentList = findViewById(R.id.students);
        mStudentList.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                // If full access to app, then show at least one row
                return Math.max(mAccount.isFullAccess() ? 1 : 0, mClass.getStudents().size());
            }

            @Override
            public Object getItem(int position) {
                // The help row has no student, so it yields null.
                return _hasStudents() ? mClass.getStudents().get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The help row is always newly inflated and tagged Help, so no student row type
                // can reuse it.
                if (!_hasStudents()) {
                    convertView = inflater.inflate(R.layout.row_double_help, parent, false);
                    convertView.setTag(RowType.Help);

                    ((TextView)convertView.findViewById(R.id.rowview)).setText(R.string.students_add_help);
                    ((TextView)convertView.findViewById(R.id.rowview2)).setText(" ZaldaTro.org");
                } else {
                    Student student = (Student) getItem(position);
                    boolean isEnrolled = student.isActive(mClass);
                    String accountInfo = student.getAccountText(mClass.getTeacher());
                    boolean hasAccountInfo = !TextUtils.isEmpty(accountInfo);
                    RowType rowType;

                    // The layout is chosen by two flags; for example, a student with account text
                    // while mEdit is true gets SublistDelete.
                    if (!hasAccountInfo) {
                        rowType = mEdit ? RowType.ListDelete : RowType.List;
                    } else {
                        rowType = mEdit ? RowType.SublistDelete : RowType.Sublist;
                    }

                    // A recycled view is reused only when its tag matches the needed row type, so
                    // a row without a sublist is never drawn into a sublist layout.
                    if (convertView == null || !convertView.getTag().equals(rowType)) {
                        int layoutId = 0;
                        switch (rowType) {
                            case List: layoutId = R.layout.row_list; break;
                            case Sublist: layoutId = R.layout.row_sublist; break;
                            case ListDelete: layoutId = R.layout.row_list_delete; break;
                            case SublistDelete: layoutId = R.layout.row_sublist_delete; break;
                        }
                        convertView = inflater.inflate(layoutId, parent, false);
                        convertView.setTag(rowType);
                    }

                    ImageView imageView = convertView.findViewById(R.id.rowimage);
                    student.setThumbnailInView(imageView);

                    TextView rowview = convertView.findViewById(R.id.rowview);
                    rowview.setText(student.getName());
                    // Students who are not active in this class are drawn in gray.
                    int textColor = isEnrolled ? Color.BLACK : mApp.getResources().getColor(R.color.gray);
                    rowview.setTextColor(textColor);

                    if (hasAccountInfo) {
                        TextView subrowview = convertView.findViewById(R.id.subrowview);
                        subrowview.setText(accountInfo);
                        subrowview.setTextColor(isEnrolled ? textColor : mApp.getResources().getColor(R.color.gray));
                    }

                    // Only the delete layouts are used while mEdit is true, so the redx view is
                    // looked up only then.
                    if (mEdit) {
                        ImageViewEx redX = convertView.findViewById(R.id.redx);
                        if (position == mDeletePosition) {
                            redX.setVisibility(View.VISIBLE);
                            redX.setOnClickListener(view -> {
                                // Records the size before removal, so the next _updateView sees a
                                // difference and saves the class.
                                mStudentCount = mClass.getStudents().size();
                                mClass.removeStudent(student.getLocalId());
                                BaseActivity.getWeb().sendDeleteStudent(mApp.getCurrentUser(), student);
                                mDeletePosition = -1;
                                // Deleting the last student leaves delete mode, because there are
                                // no rows left to select.
                                if (!_hasStudents()) mEdit = false;
                                _updateView();
                            });
                        } else {
                            redX.setVisibility(View.GONE);
                        }
                    }
                }

                return convertView;
            }
        });

        // In edit mode a tap only selects the row whose red X appears; otherwise it opens the
        // student editor, and on the help row it opens a web page instead.
        mStudentList.setOnItemClickListener((parent, view, position, id) -> {
            if (_hasStudents()) {
                if (mEdit) {
                    mDeletePosition = position;
                    ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
                } else {
                    startNextActivity(position);
                }
            } else { // Add a student
                HashMap<String, Object> params = new HashMap<>();
                params.put("Title", "Add Students");
                params.put("URL", WebUtils.getWsDomain());
                startActivity(WebViewActivity.class, params, true);
            }
        });

        _updateToolbarButtons();
        _updateStatusText();

        // Listens for broadcasts whose action is the WebService class name; onReceive then filters
        // on the event type.
        mGetNonEmailAccountReceiver = new GetNonEmailAccountReceiver();
        final IntentFilter filter = new IntentFilter(WebService.class.getName());
        registerReceiver(mGetNonEmailAccountReceiver, filter);

        // Open the add-student screen when the teacher's only class has no students
        if (mClass.getStudents().isEmpty() && mClass.getTeacher().getClassCount() == 1 && mAccount.isFullAccess()) {
            // Setting 0 means that returning from the editor with a new student makes _updateView
            // see a size of 1 and save the class.
            mStudentCount = 0;

            HashMap<String, Object> params = new HashMap<>();
            params.put("ClassId", mClassId);
            params.put("Create", true);
            startActivityForResult(EditStudentActivity.class, ADD_STUDENT, params, false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Also runs when a child activity returns, which is when a changed count from
        // mStudentCount gets saved.
        _updateView();
        if (_hasStudents()) {
            _fetchAllStudentInvitations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGetNonEmailAccountReceiver != null) {
            unregisterReceiver(mGetNonEmailAccountReceiver);
            mGetNonEmailAccountReceiver = null;
        }
    }

    /**
     * Handles only the non-email account and student invitation events; it reloads, re-sorts and
     * redraws the class's students.
     */
    public class GetNonEmailAccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventtype = intent.getStringExtra("eventtype");
            if (eventtype != null && (eventtype.equals(WebService.RequestType.GetNonEmailAccount.toString()) || eventtype.equals(WebService.RequestType.PostStudentInvitation.toString()))) {
                Log.d("GetNonEmailAccount", "Received");
                mClass.setReloadStudents(true);
                mClass.loadAllStudents();
                Collections.sort(mClass.getStudents(), new Student.Comparator());
                ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
            }
        }
    }

    private void _updateView() {
        // Example: mStudentCount is 5 before a delete and the size is now 4, so the class is
        // saved, the count resets to -1 and the toolbar is rebuilt, because the delete button
        // depends on there being students.
        if (mStudentCount >= 0 && mClass.getStudents().size() != mStudentCount) {
            mClass.setDirty(true);
            mClass.save();
            mStudentCount = -1;
            _updateToolbarButtons();
            Collections.sort(mClass.getStudents(), new Student.Comparator());
        }

        ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
        _updateStatusText();
    }

    private void startNextActivity(int position) {
        if (mApp.getCurrentUser() != null) {
            // Sets the class on the current user before the editor is opened.
            mApp.getCurrentUser().setSchoolClass(mClass);
            Student student = mClass.getStudents().get(position);

            HashMap<String, Object> params = new HashMap<>();
            params.put("ClassId", mClassId);
            params.put("StudentId", student.getLocalId());
            params.put("Create", false);
            params.put("Position", position);
            // Snapshot that lets _updateView detect a deletion made in the editor.
            mStudentCount = mClass.getStudents().size();
            startActivityForResult(EditStudentActivity.class, EDIT_STUDENT, position, params, true);
        } else{
            Utils.wtf();
        }
    }

    private boolean _hasStudents() {
        return !mClass.getStudents().isEmpty();
    }

    private void _updateToolbarButtons() {
        // The copy is taken on the UI thread before the background thread starts.
        final ArrayList<Student> classStudents = new ArrayList<>(mClass.getStudents());
        new Thread(() -> {
            // The database read runs off the UI thread; afterwards localStudents decides whether
            // the AddFromList button is shown.
            ArrayList<Student> localStudents = getDb().loadStudents(true);
            // Receives a copy of the class list, taken on the calling thread, so the class's own list is not the one passed in.
            SchoolClass.removeStudentsFromStudents(classStudents, localStudents);

            // The toolbar is changed on the UI thread, and all buttons are removed first so that
            // repeated calls do not add duplicates.
            runOnUiThread(() -> {
                final ArrayList<Student> students = mClass.getStudents();
                mToolBar.deleteAllButtons();
                addStudentSortButton(students, mStudentList);

                mToolBar.addButton(ToolbarButton.Name.AddStudent, view -> {
                    // The limit is checked against the teacher's student count, not just this
                    // class; non-Pro accounts get the Pro prompt and Pro accounts get an upgrade
                    // message.
                    if (mClass.getTeacher().getStudentCount() >= mAccount.getMaxStudents()) {
                        String message = String.format(getString(R.string.max_students_reached), mAccount.getTypeLabel(), mAccount.getMaxStudents());
                        if (!mAccount.isPro()) {
                            showProRequired(message);
                        } else {
                            message += " " + getString(R.string.max_students_upgrade_to_school_pro);
                            showAlert(message);
                        }
                    } else {
                        mApp.getCurrentUser().setSchoolClass(mClass);
                        // students refers to the class's list, so its size is read when the button
                        // is clicked.
                        mStudentCount = students.size();

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("ClassId", mClassId);
                        params.put("Create", true);
                        startActivityForResult(EditStudentActivity.class, ADD_STUDENT, params, false);
                    }
                });

                // && binds tighter than ||, so the button shows when local students remain, or
                // when the user is a school teacher whose account allows assigning students.
                if (!localStudents.isEmpty() || mApp.isSchoolTeacher() && mAccount.allowAssignStudents()) {
                    mToolBar.addButton(ToolbarButton.Name.AddFromList, view -> {
                        mStudentCount = students.size();
                        mApp.getCurrentUser().setSchoolClass(mClass);

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("ClassId", mClassId);
                        startActivityForResult(AddFromListActivity.class, ADD_FROM_LIST, params, false);
                    });
                }

                // The delete toggle exists only when there are students; each toggle clears the
                // selected row.
                if (mAccount.allowAssignStudents() && _hasStudents()) {
                    mToolBar.addButton(ToolbarButton.Name.DeleteStudent, view -> {
                        mEdit = !mEdit;
                        mDeletePosition = -1;
                        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
                    });
                }

                // The exported file is named after the class with " students" appended.
                mToolBar.addButton(ToolbarButton.Name.ExportCSV, view -> ExportCsv.writeCsv(ExportCsv.csvOfStudents(mClass.getStudents(), mClass), mClass.getName() + " students", this));
            });
        }).start();
    }

    private void _updateStatusText() {
        // Uses the plural resource so the word agrees with the count.
        mStatusBar.setText(String.format(Locale.getDefault(), "%d %s", mClass.getStudents().size(),
                getResources().getQuantityString(R.plurals.students, mClass.getStudents().size())));
    }

    private void _fetchAllStudentInvitations() {
        GetAllInvitationsRequest req = new GetAllInvitationsRequest();
        req.setType(Invitation.InvitationType.Student);
        req.setUserContext(mUser.getTeacher());
        req.setListener(this);

        // The request is sent only when the user has a current term name.
        if (mUser.getCurrentTermName() != null) {
            // The flag passed is true for non-teachers and for school teachers.
            ArrayList<String> params = WebService.RequestHandler.getCommonParams(mUser, !mApp.isTeacher() || mApp.isSchoolTeacher());
            req.run(params.toArray(new String[params.size()]));
        } else{
            Utils.wtf();
        }
    }

    private void _processAllStudentInvitations(Object result) {
        GetAllInvitationsRequest.Response response = (GetAllInvitationsRequest.Response) result;

        // Clears contact data in memory first, so students without an entry in the response keep
        // no old contact data on screen.
        for (Student student : mClass.getStudents()) {
            student.clearContactData();
        }

        // All student saves are done in one transaction; endTransaction in finally runs even if
        // matching throws.
        getDb().beginTransaction();
        try {
            for (GetInvitationsRequest.InvitationsResponse.ContactData c : response.Contacts) {
                // Match up students by webId or matching names
                Student student = null;
                Iterator<Student> it = mClass.getStudents().iterator();
                // The first match wins: either the web id equals the contact's StudentId, or the
                // student has no web id (0) and both first and last names are equal.
                while (student == null && it.hasNext()) {
                    Student s = it.next();
                    student = s.getWebId() == c.StudentId
                            || (s.getWebId() == 0 && (Utils.equals(c.FirstName, s.getFirstName()) && Utils.equals(c.LastName, s.getLastName())))
                            ? s : null;
                }
                if (student != null) {
                    student.setContactData(c);
                    student._save();
                }
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
        // Redraws the rows with the new contact data.
        _updateView();
    }

    @Override
    public void webRequestCompleted(WebRequest req, Object result) {
        // Only the all-student-invitations GET request is handled here.
        if (req instanceof GetRequest && ((GetRequest)req).getRequestType() == WebService.RequestType.GetAllStudentInvitations) {
            _processAllStudentInvitations(result);
        }
    }

    /**
     * Failures are ignored, and the students keep the contact data they already had.
     */
    @Override
    public void webRequestFailed(WebRequest req, String errorMessage) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refresh invitations one second after a successful result
        if (resultCode == RESULT_OK) {
            // Posted on the main looper, so the fetch runs on the UI thread one second (1000 ms)
            // later, whatever the request code was.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::_fetchAllStudentInvitations, 1000);
        }
    }

    /**
     * Redraws the rows so that downloaded thumbnails appear.
     */
    @Override
    protected void onPhotoDownload(Intent intent) {
        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
    }

    /**
     * Stored as each row view's tag so that getView can tell whether a recycled view has the right
     * layout.
     */
    private enum RowType {
        Help,
        List,
        ListDelete,
        Sublist,
        SublistDelete,
    }
}
