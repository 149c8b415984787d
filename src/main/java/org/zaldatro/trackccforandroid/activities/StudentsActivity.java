/*
 * Shows the current user's school class as a list of students and lets the user add, edit, delete
 * and export them, opening other activities for adding and editing. mStudentCount is shared state:
 * it is set to the list size before a change, and _updateView then compares it with the new size
 * and saves the class if they differ. Contact data comes from a GetAllInvitationsRequest whose
 * result returns through webRequestCompleted and is matched to students and saved. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, reloads the students when
 * certain WebService events arrive.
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

@SuppressWarnings({"unchecked", "ConstantConditions"})
public class StudentsActivity extends BaseActivity implements WebRequest.WebRequestListener {
  // Request codes for the add, edit and add-from-list screens; onActivityResult treats all three
  // the same and only checks for RESULT_OK.
  private final static int ADD_STUDENT     = 1;
  private final static int EDIT_STUDENT    = 2;
  private final static int ADD_FROM_LIST   = 3;

  private ListView      mStudentList;
  private SchoolClass   mClass;
  private long          mClassId;
  // Each row view is tagged with its RowType, so a recycled view is reused only when its layout
  // matches the row being drawn.
  private enum RowType { Help, List, ListDelete, Sublist, SublistDelete }
  // Index of the one row whose delete button is shown in edit mode; -1 means none.
  private int           mDeletePosition;
  private boolean       mEdit;
  // -1 means no change is pending; any other value is the student count taken before an add, edit
  // or delete, for _updateView to compare.
  private int           mStudentCount;
  GetNonEmailAccountReceiver mGetNonEmailAccountReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On this early return the receiver is never created, so onDestroy's null check skips
    // unregistering it.
    if (!shouldCreate())
      return;
    setContentView(R.layout.activity_students);

    // The ClassId extra (0 if absent) is only passed on to the add and edit screens; the class
    // itself is taken from the current user.
    long classContainerId = getIntent().getLongExtra("ClassId", 0L);
    mClassId = classContainerId;
    mClass = mApp.getCurrentUser().getSchoolClass();
    if (mClass == null) {
      Utils.wtf();
      stopActivity();
      return;
    }
    // Forces loadAllStudents to reload rather than keep the list already held.
    mClass.setReloadStudents(true);
    mClass.loadAllStudents();
    mStudentCount = -1;

    Collections.sort(mClass.getStudents(), new Student.Comparator());

    mNavBar.hideRightButton(true);
    mNavBar.setTitle(getString(R.string.title_activity_students));

    mStudentList = (ListView) findViewById(R.id.students);
    mStudentList.setAdapter(new ListViewAdapter() {
      public int getCount() {
        // With no students, a full-access account gets 1 row (the help row) and other accounts get
        // 0; with 3 students the count is 3 either way.
        return Math.max(mAccount.isFullAccess() ? 1 : 0, mClass.getStudents().size());
      }

      public Object getItem(int position) {
        // Returns null in the no-students case, where position 0 is the help row.
        return _hasStudents() ? mClass.getStudents().get(position) : null;
      }

      public long getItemId(int position) {
        return position;
      }

      public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        if (_hasStudents()) {
          final Student student = (Student)getItem(position);
          boolean active = student.isActive(mClass);
          String accountText = student.getAccountText(mClass.getTeacher());
          boolean hasAccountText = !TextUtils.isEmpty(accountText);
          // A student with account text gets the two-line sublist layout; edit mode picks the
          // variant that has a delete button.
          RowType rowType = hasAccountText ? (mEdit ? RowType.SublistDelete : RowType.Sublist) :
                  mEdit ? RowType.ListDelete : RowType.List;
          // Help rows are tagged Help, so a recycled help row never matches a student RowType and
          // is not reused for a student.
          if (convertView == null || !convertView.getTag().equals(rowType)) {
            int rowLayout;
            switch (rowType) {
              case ListDelete:    rowLayout = R.layout.row_list_delete; break;
              case List:          rowLayout = R.layout.row_list;        break;
              case Sublist:       rowLayout = R.layout.row_sublist;     break;
              case SublistDelete: rowLayout = R.layout.row_sublist_delete; break;
              default:            rowLayout = 0;  // Make compiler happy
            }
            rowView = inflater.inflate(rowLayout, parent, false);
            rowView.setTag(rowType);
          } else
            rowView = convertView;
          ImageView imageView = (ImageView) rowView.findViewById(R.id.rowimage);
          student.setThumbnailInView(imageView);
          TextView textView = (TextView) rowView.findViewById(R.id.rowview);
          textView.setText(student.getName());
          // Students not active in this class are drawn in gray in both text lines.
          textView.setTextColor(active ? Color.BLACK : mApp.getResources().getColor(R.color.gray));
          if (hasAccountText) {
            TextView subtextView = (TextView) rowView.findViewById(R.id.subrowview);
            subtextView.setText(accountText);
            subtextView.setTextColor(active ? Color.BLACK : mApp.getResources().getColor(R.color.gray));
          }
          if (mEdit) {
            final ImageViewEx deleteButton = (ImageViewEx) rowView.findViewById(R.id.redx);
            // Only the row tapped in edit mode shows its red X; every other row hides it.
            if (position == mDeletePosition) {
              deleteButton.setVisibility(View.VISIBLE);
              deleteButton.setOnClickListener(view -> {
                // The size is recorded before removal so _updateView sees a different count, for
                // example 5 then 4, and saves the class.
                mStudentCount = mClass.getStudents().size();
                mClass.removeStudent(student.getLocalId());
                getWeb().sendDeleteStudent(mApp.getCurrentUser(), student);
                mDeletePosition = -1;
                // Removing the last student leaves edit mode, since only the help row remains.
                if (!_hasStudents())
                  mEdit = false;
                _updateView();
              });
            } else
              deleteButton.setVisibility(View.GONE);
          }
        } else {
          // The help row is always inflated fresh and ignores convertView.
          rowView = inflater.inflate(R.layout.row_double_help, parent, false);
          rowView.setTag(RowType.Help);
          TextView textView = (TextView) rowView.findViewById(R.id.rowview);
          textView.setText(R.string.students_add_help);
          textView = (TextView) rowView.findViewById(R.id.rowview2);
          textView.setText(" ZaldaTro.org");
        }
        return rowView;
      }
    });
    // In edit mode a tap only selects the row for deletion; outside edit mode it opens the editor;
    // with no students it opens a web view of the service domain.
    mStudentList.setOnItemClickListener((adapterView, view, position, id) -> {
      if (_hasStudents()) {
        if (mEdit) {
          mDeletePosition = position;
          ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();
        } else
          startNextActivity(position);
      } else {
        HashMap<String,Object> params = new HashMap<>();
        params.put("Title", "Add Students");
        params.put("URL", WebUtils.getWsDomain());
        startActivity(WebViewActivity.class, params, true);
      }
    });

    // Builds the toolbar on a background thread; the buttons appear later, posted back to the UI
    // thread.
    _updateToolbarButtons();
    _updateStatusText();

    mGetNonEmailAccountReceiver = new GetNonEmailAccountReceiver();
    // Listens for broadcasts whose action is the WebService class name; the receiver filters them
    // by event type.
    IntentFilter intentFilter = new IntentFilter(WebService.class.getName());
    registerReceiver(mGetNonEmailAccountReceiver, intentFilter);

    // If no students specified, pop up add student on creation
    if (mClass.getStudents().size() == 0 && mClass.getTeacher().getClassCount() == 1 &&
                mAccount.isFullAccess()) { // only if single class and full access
      // A count of 0 makes _updateView save and re-sort once a student has been added.
      mStudentCount = 0;
      HashMap<String,Object> params = new HashMap<>();
      params.put("ClassId", mClassId);
      params.put("Create", true);
      startActivityForResult(EditStudentActivity.class, ADD_STUDENT, params, false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, including the return from the edit screens, so a pending count change
    // is saved here.
    _updateView();
    if (_hasStudents())
      _fetchAllStudentInvitations();        // update contact data
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The null check and reset keep unregistering to at most once.
    if (mGetNonEmailAccountReceiver != null) {
      unregisterReceiver(mGetNonEmailAccountReceiver);
      mGetNonEmailAccountReceiver = null;
    }
  }

  private void _updateView() {
    // Example: the count was 5 before a delete and is now 4, so the class is saved, the marker
    // goes back to -1, the toolbar is rebuilt (the delete button may disappear) and the list is
    // re-sorted.
    if (mStudentCount >= 0 && mClass.getStudents().size() != mStudentCount) {
      mClass.setDirty(true);
      mClass.save();
      mStudentCount = -1;
      _updateToolbarButtons();
      Collections.sort(mClass.getStudents(), new Student.Comparator());
    }
    ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
    _updateStatusText();
  }

/////////////////////////////////////////////////////////////////////////////
//
//  startNextActivity
//
/////////////////////////////////////////////////////////////////////////////

  private void startNextActivity(int position) {
    if (mApp.getCurrentUser() != null) {
      mApp.getCurrentUser().setSchoolClass(mClass);
      Student student = mClass.getStudents().get(position);
      HashMap<String,Object> params = new HashMap<>();
      params.put("ClassId", mClassId);
      params.put("StudentId", student.getLocalId());
      params.put("Create", false);
      params.put("Position", position);
      // Records the count so a deletion or change made in the editor is saved when this screen
      // returns.
      mStudentCount = mClass.getStudents().size();
      startActivityForResult(EditStudentActivity.class, EDIT_STUDENT, position, params, true);
    } else
      Utils.wtf();
  }

  private boolean _hasStudents() {
    return mClass.getStudents().size() > 0;
  }

  private void _updateToolbarButtons() {
    // Loads the cached students off the UI thread; the class's list is passed as a new ArrayList
    // copy.
    new Thread(() -> {
      ArrayList<Student> cachedStudents = getDb().loadStudents(true);
      SchoolClass.removeStudentsFromStudents(new ArrayList<>(mClass.getStudents()), cachedStudents);
      // All toolbar changes are made back on the UI thread.
      runOnUiThread(() -> {
        final ArrayList<Student> students = mClass.getStudents();

        // Clears existing buttons first so repeated calls never duplicate them.
        mToolBar.deleteAllButtons();
        addStudentSortButton(students, mStudentList);
        mToolBar.addButton(ToolbarButton.Name.AddStudent, view -> {
          // At or above the account's student limit, Pro accounts see an upgrade alert and others
          // see the Pro-required prompt.
          if (mClass.getTeacher().getStudentCount() >= mAccount.getMaxStudents()) {
            String alertMessage = String.format(getString(R.string.max_students_reached),
                    mAccount.getTypeLabel(), mAccount.getMaxStudents());
            if (mAccount.isPro())
              showAlert(alertMessage + " " + getString(R.string.max_students_upgrade_to_school_pro));
            else
              showProRequired(alertMessage);
          } else {
            mApp.getCurrentUser().setSchoolClass(mClass);
            mStudentCount = students.size();
            HashMap<String, Object> params = new HashMap<>();
            params.put("ClassId", mClassId);
            params.put("Create", true);
            startActivityForResult(EditStudentActivity.class, ADD_STUDENT, params, false);
          }
        });
        // Add-from-list appears only when cachedStudents is non-empty after the removal call, or
        // when a school teacher may customize students.
        if (cachedStudents.size() > 0 || (mApp.isSchoolTeacher() && mAccount.allowCustomizeStudents())) {         // only if saved students exist or a school teacher may customize students
          mToolBar.addButton(ToolbarButton.Name.AddFromList, v -> {
            mStudentCount = students.size();
            mApp.getCurrentUser().setSchoolClass(mClass);
            HashMap<String, Object> params = new HashMap<>();
            params.put("ClassId", mClassId);
            startActivityForResult(AddFromListActivity.class, ADD_FROM_LIST, params, false);
          });
        }
        if (mAccount.allowCustomizeStudents() && _hasStudents()) {
          // Toggling edit mode clears any selected delete row.
          mToolBar.addButton(ToolbarButton.Name.DeleteStudent, view -> {
            mEdit = !mEdit;
            mDeletePosition = -1;
            ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
          });
        }
        mToolBar.addButton(ToolbarButton.Name.ExportCSV, view ->
                ExportCsv.writeCsv(ExportCsv.csvOfStudentsForClass(mClass), mClass.getName() + " students", StudentsActivity.this));
      });
    }).start();
  }

  private void _updateStatusText() {
    int nStudents = mClass.getStudents().size();
    // The plural form follows nStudents, so 1 and 2 can use different words.
    mStatusBar.setText(String.format(Locale.getDefault(), "%d %s", nStudents,
            getResources().getQuantityString(R.plurals.students, nStudents)));
  }

/////////////////////////////////////////////////////////////////////////////
//
//  Invitation fetch
//
/////////////////////////////////////////////////////////////////////////////

  private void _fetchAllStudentInvitations() {
    GetAllInvitationsRequest request = new GetAllInvitationsRequest();
    request.setType(Invitation.InvitationType.Student);
    request.setUserContext(mUser.getTeacher());
    // With the listener set to this activity, the result arrives in webRequestCompleted.
    request.setListener(this);

    // Without a current term name the request is not sent and Utils.wtf is called.
    if (mUser.getCurrentTermName() != null) {
      ArrayList<String> commonParams = WebService.RequestHandler.getCommonParams(mUser,
              !mApp.isTeacher() || mApp.isOtherTeacher());
      String[] params = commonParams.toArray(new String[commonParams.size()]);
      request.run(params);
    } else
      Utils.wtf();
  }

  private void _processAllStudentInvitations(Object results) {
    GetAllInvitationsRequest.Response response = (GetAllInvitationsRequest.Response) results;
    // All students' contact data is cleared in memory first, so a student with no match in the
    // response keeps none.
    for (Student student : mClass.getStudents())
      student.clearContactData();
    // The per-student saves run in one database transaction; endTransaction in finally closes it
    // even if a save throws.
    getDb().beginTransaction();
    try {
      for (GetInvitationsRequest.InvitationsResponse.ContactData contactData : response.Contacts) {
        Student studentWithContactData = null;
        for (Student student : mClass.getStudents()) {
          long webId = student.getWebId();
          // A student matches on web id; a student with web id 0 matches on equal first and last
          // names. The first match wins, so of two unsent students both named Ana Diaz only the
          // first gets the data.
          if (webId == contactData.StudentId || (webId == 0 && Utils.equals(contactData.FirstName, student.getFirstName())
                  && Utils.equals(contactData.LastName, student.getLastName()))) {
            studentWithContactData = student;
            break;
          }
        }
        if (studentWithContactData != null) {
          studentWithContactData.setContactData(contactData);
          studentWithContactData._save();
        }
      }
      getDb().setTransactionSuccessful();
    } finally {
      getDb().endTransaction();
    }

    // Refreshes rows so the new account text from the contact data is shown.
    _updateView();
  }

  @Override
  public void webRequestCompleted(WebRequest request, Object result) {
    // Only the all-student-invitations GET result is handled; any other result is ignored.
    if (request instanceof GetRequest) {
      GetRequest getRequest = (GetRequest) request;
      if (getRequest.getRequestType() == WebService.RequestType.GetAllStudentInvitations)
        _processAllStudentInvitations(result);
    }
  }
  // Failures are ignored, so students keep the contact data they had before.
  public void webRequestFailed(WebRequest request, String errMsg) {}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only successful results trigger a refetch, posted on the main looper one second later.
    if (resultCode == BaseActivity.RESULT_OK)
      new Handler(Looper.getMainLooper()).postDelayed(this::_fetchAllStudentInvitations, 1000);
  }

  // Redraws the rows so newly downloaded thumbnails show.
  @Override
  protected void onPhotoDownload(Intent intent) {
    ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
  }

/////////////////////////////////////////////////////////////////////////////
//
//  GetNonEmailAccountReceiver
//
/////////////////////////////////////////////////////////////////////////////

  public class GetNonEmailAccountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the non-email-account and student-invitation events cause a reload; all other
      // WebService broadcasts are ignored.
      String eventType = intent.getStringExtra("eventtype");
      if (eventType != null && (eventType.equals(WebService.RequestType.GetNonEmailAccount.toString()) ||
                                eventType.equals(WebService.RequestType.PostStudentInvitation.toString()))) {
        Log.d("GetNonEmailAccount", "Received");
        // Reloads and re-sorts the students but does not touch mStudentCount or the status text.
        mClass.setReloadStudents(true);
        mClass.loadAllStudents();
        Collections.sort(mClass.getStudents(), new Student.Comparator());
        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
      }
    }
  }
}
