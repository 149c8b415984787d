/*
 * Shows the admin's students in a searchable list: every school student, or only one class's
 * students when the user holds a school class. When viewing the whole school, tapping a row opens
 * that student for editing. mAllStudents is the source list, and _refreshQuery derives mStudents
 * from it using mSearchText; the adapter, the sort callback and the status text all read
 * mStudents. Each start fetches student invitations, and processAllStudentInvitations then clears
 * and refills every student's contact data before the list redraws. The public static fetch and
 * process methods take their listener and student list as arguments, so they do not depend on this
 * activity's fields.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Invitation;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.GetAllInvitationsRequest;
import org.zaldatro.trackccforandroid.web.getrequests.GetInvitationsRequest;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SchoolStudentsActivity extends BaseActivity implements WebRequest.WebRequestListener
{
    private Admin               mAdmin;
    private ListView            mStudentList;
    /**
     * Source list for the screen, taken from the admin in onCreate. It is the list handed to
     * processAllStudentInvitations, so students hidden by a search still get their contact data
     * refreshed.
     */
    private ArrayList<Student>  mAllStudents;
    /**
     * Students currently shown. It is the same object as mAllStudents while the search text is
     * empty, and otherwise a new filtered list built by _refreshQuery.
     */
    private ArrayList<Student>  mStudents;
    private SearchView          mSearchView;
    /**
     * Current search text. It starts as null, which _refreshQuery treats the same as empty.
     */
    private String              mSearchText;
    /**
     * Non-null when one class is shown. In that case row taps do nothing, row arrows are hidden
     * and the invitation buttons are left off the toolbar.
     */
    private SchoolClass         mSchoolClass;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passes null rather than savedInstanceState, so the base class receives no saved state to
        // restore.
        super.onCreate(null);

        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_school_students);

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.Students));

        mAdmin = mUser.getAdmin();

        // If not null, then this is a view of a class's students instead of
        // all school students:

        mSchoolClass = mUser.getSchoolClass();

        if (mSchoolClass == null)
            mAllStudents = mAdmin.getStudents();
        else
            mAllStudents = mAdmin.getClassStudents(mSchoolClass);

        // Must run before the adapter and toolbar are set up, since both read mStudents.
        // mSearchText is still null here, so mStudents simply becomes mAllStudents.
        _refreshQuery();

        mStudentList = findViewById(R.id.students);

        mStudentList.setAdapter(new ListViewAdapter()
        {
            @Override
            public int getCount()
            {
                // Every adapter method reads mStudents, so after _refreshQuery swaps the list only
                // dataSetChanged is needed.
                return (mStudents.size());
            }

            @Override
            public Object getItem(int position)
            {
                return (mStudents.get(position));
            }

            @Override
            public long getItemId(int position)
            {
                return (position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LayoutInflater  inflater;
                View            view;
                ImageView       photo;
                TextView        name;
                Student         student;

                inflater = (LayoutInflater)getSystemService
                (
                    Context.LAYOUT_INFLATER_SERVICE
                );

                view = inflater.inflate
                (
                    R.layout.row_message_recipient, parent, false
                );

                photo   = view.findViewById(R.id.photo);
                name    = view.findViewById(R.id.name);
                student = mStudents.get(position);

                // The thumbnail is set only while a database is available; otherwise the photo
                // keeps whatever the layout gives it.
                if (getDb() != null)
                    student.setThumbnailInView(photo, 48);

                name.setText(student.getName());

                String      account;
                TextView    accountText;

                // The contact shown is picked relative to the admin's own teacher. When it is
                // empty, the account line keeps the visibility the row layout sets.
                account = student.getBestContact (mAdmin.getSelfTeacher());

                if (!TextUtils.isEmpty(account))
                {
                    accountText = view.findViewById(R.id.account);
                    accountText.setVisibility(View.VISIBLE);
                    accountText.setText(account);
                }

                if (mSchoolClass != null)
                {
                    // Hide the arrow:

                    ImageView arrow = view.findViewById(org.zaldatro.trackccforandroid.R.id.arrow);
                    arrow.setVisibility(View.GONE);
                }

                return (view);
            }
        });

        mStudentList.setOnItemClickListener((parent, v, position, id) -> {
            if (mSchoolClass != null)
            {
                // Viewing a class's list of students. Do nothing.
                return;
            }

            HashMap<String,Object>  params = new HashMap<>();

            // Position indexes mStudents, the filtered list, not mAllStudents; the student's local
            // id identifies the student on its own.
            params.put("Position", position);
            params.put("StudentId", mStudents.get(position).getLocalId());
            // The result comes back through onActivityResult, which redraws the list.
            startActivityForResult(EditStudentActivity.class, 0, position, params, true);
        });

        mSearchView = findViewById(R.id.search);
        mSearchView.setQueryHint(getString(R.string.search_students_by_name));
        // Expands the search box so the text field shows; the clearFocus call that follows keeps
        // it from being focused when the screen opens.
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on every text change.
                return (false);
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Each keystroke refilters and redraws. For example, typing "an" keeps "Dana" and
                // "Andy", because both sides are lowercased before comparing.
                mSearchText = newText;
                _refreshQuery();
                _updateView();

                return (true);
            }
        });

        // Built once, from the list as it is at creation, so the buttons depend on whether there
        // were any students then.
        _initToolbar();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The result arrives in webRequestCompleted, because this activity is passed as the
        // listener.
        fetchAllStudentInvitations(this);

        Teacher selfTeacher;

        selfTeacher = mAdmin.getSelfTeacher ();
        selfTeacher.loadDeactivations();
    }

    private void    _startInvitationsActivity(Invitation.InvitationType type)
    {
        HashMap<String,Object> params = new HashMap<>();

        params.put("Type", type.toInteger());
        startActivity(SchoolInvitationsActivity.class, params, false);
    }

    private void    _initToolbar()
    {
        // Search, sort and invitation buttons appear only when there are students; with none, only
        // the help button is added.
        if (!mStudents.isEmpty ())
        {
            HashMap<String,Object>  params = new HashMap<>();

            mToolBar.addButton(ToolbarButton.Name.Search, v ->
            {
                // The search box toggles between shown and gone, and the query and mSearchText are
                // cleared either way.
                mSearchView.setVisibility (mSearchView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                mSearchView.setQuery("", false);
                mSearchText = "";
                mSearchView.requestFocus();
            });
            addStudentSortButton(mStudents, null);

            if (mSchoolClass == null)
            {
                // Add account-related buttons:

                mToolBar.addButton(ToolbarButton.Name.StudentInvitations,
                    v -> {
                        _startInvitationsActivity(Invitation.InvitationType.Student);
                    });

                // The non-email accounts button is added only when the admin's teacher settings
                // enable non-email student accounts.
                if (mAdmin.getTeacherSettings().isStudentNonEmailAccounts())
                {
                    mToolBar.addButton(ToolbarButton.Name.NonEmailAccounts,
                        v -> {
                            _startInvitationsActivity(Invitation.InvitationType.NonEmail);
                        });
                }
                
                mToolBar.addButton(ToolbarButton.Name.ParentInvitations,
                    v -> {
                        _startInvitationsActivity(Invitation.InvitationType.Parent);
                    });
            }
        }
        else
            addToolbarHelp();
    }

    /**
     * With null or empty text, mStudents points at mAllStudents itself. Otherwise it keeps, in
     * source order, each student whose name contains the text regardless of case; "JO" matches
     * both "John" and "Marjorie".
     */
    private void    _refreshQuery()
    {
        if (TextUtils.isEmpty(mSearchText))
            mStudents = mAllStudents;
        else
        {
            mStudents = new ArrayList<>();

            for (Student student : mAllStudents)
            {
                if (student.getName().toLowerCase().contains(mSearchText.toLowerCase()))
                    mStudents.add(student);
            }
        }
    }

    private void    _updateView()
    {
        ((ListViewAdapter)mStudentList.getAdapter()).dataSetChanged();

        // Exactly one student uses the singular string. Any other count, zero included, shows as
        // the number plus the plural string, e.g. "0 students".
        setStatusText(mStudents.size() == 1 ? getString(R.string._1_student) : mStudents.size() + " " +  getString(R.string.students));
    }

    @Override
    protected void  onStudentsSorted()
    {
        // Refilters after a sort so a filtered mStudents follows the new order of mAllStudents,
        // then redraws.
        _refreshQuery();
        _updateView ();
    }

    /**
     * Starts the student invitations fetch and returns the request. If the user has no current
     * term name, run is never called and null comes back, so that a caller that waits for the
     * request (AdminActivity's Export CSV) is not left waiting for good.
     */
    public static GetAllInvitationsRequest  fetchAllStudentInvitations (WebRequest.WebRequestListener requestListener)
    {
        User                        user;
        GetAllInvitationsRequest    request;

        user = App.getInstance().getCurrentUser();
        request = new GetAllInvitationsRequest();
        request.setType (Invitation.InvitationType.Student);
        request.setUserContext(user.getTeacher());
        request.setListener (requestListener);

        if (user.getCurrentTermName () != null)
        {
            ArrayList<String>  requestParams;

            // The shared request parameters come back as a list and are turned into the string
            // array that run takes.
            requestParams = WebService.RequestHandler.getCommonParams (user, true);
            request.run(requestParams.toArray(new String[requestParams.size()]));
        } else {
            Utils.wtf();
            request = null;
        }

        return (request);
    }

    public static void  processAllStudentInvitations (Object result, ArrayList<Student> students)
    {
        GetAllInvitationsRequest.Response   response;

        // The result must be a GetAllInvitationsRequest.Response; any other type makes this cast
        // throw.
        response = (GetAllInvitationsRequest.Response)result;

        // First, clear all prior contact data for these students:

        for (Student student : students)
        {
            // Every student is cleared and saved first, outside the transaction, so a student with
            // no matching contact ends up with no contact data.
            student.clearContactData();
            student._save();
        }

        // Now, fill in the contact data of the matching students:

        getDb().beginTransaction();

        try
        {
            // Matching is a linear search by web id for each contact, so the cost grows with
            // contacts times students. Contacts that match no student are skipped, and if two
            // students share a web id, the first one in the list wins.
            for (GetInvitationsRequest.InvitationsResponse.ContactData contactData : response.Contacts)
            {
                Student student;

                student = null;

                for (Student s : students)
                {
                    if (s.getWebId() == contactData.StudentId)
                    {
                        student = s;
                        break;
                    }
                }

                if (student != null)
                {
                    student.setContactData(contactData);
                    student._save();
                }
            }

            // Reached only if every contact was handled without an exception; the finally block
            // then ends the transaction whether or not this line ran.
            getDb().setTransactionSuccessful();
        }
        finally
        {
            getDb().endTransaction();
        }
    }

    // --- BEGIN WebRequestListener
    @Override   public void webRequestCompleted(WebRequest request, Object result)
    {
        // Only the all-student-invitations GetRequest is handled; any other request is ignored.
        if (request instanceof GetRequest)
        {
            GetRequest  getRequest = (GetRequest)request;

            if (getRequest.getRequestType() == WebService.RequestType.GetAllStudentInvitations)
            {
                // Updates mAllStudents, not the filtered list, so students hidden by the search
                // are refreshed as well.
                processAllStudentInvitations (result, mAllStudents);
                _updateView();
            }
        }
    }

    /**
     * A failure changes nothing, because contact data is cleared only in
     * processAllStudentInvitations after a successful response.
     */
    @Override public void webRequestFailed(WebRequest request, String message)
    {
    }
    // --- END WebRequestListener

    // --- BEGIN BaseActivity
    @Override
    protected void onPhotoDownload(Intent msg)
    {
        // Redraws so rows can pick up newly downloaded thumbnails.
        _updateView();
    }

    @Override
    public void onDataDownload(Intent msg)
    {
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);

        // Redraws on return from editing a student; the filter is not re-run.
        _updateView();
    }
    // --- END BaseActivity
}
