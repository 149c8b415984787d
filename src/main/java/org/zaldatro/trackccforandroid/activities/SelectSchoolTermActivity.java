/*
 * Lets the user pick one school term from a list and returns the choice to the caller as a
 * "TermName" extra on an ACTION_PICK result. _initData builds mTermNames and mSelected from the
 * current role's terms. A "TermName" extra on the incoming intent overrides the user's stored
 * current term. The adapter draws a checkmark on the row at mSelected, and taps on rows toggle it.
 * The left nav button ends the screen through _selectAndExit. The edit-terms toolbar button first
 * saves any pending new term, then opens the term editor, whose returned intent is run back
 * through _initData.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SelectSchoolTermActivity extends BaseActivity
{
    /**
     * Unsaved term created for a teacher who has no terms yet, otherwise null; after _saveNewTerm
     * it holds the teacher's reloaded current term instead.
     */
    private SchoolTerm mNewTerm;
    private ListView mTermList;
    /**
     * Names shown in the list, in adapter order; positions in this list are the indexes kept in
     * mSelected.
     */
    private ArrayList<String> mTermNames;
    /**
     * Index into mTermNames of the checked row, or -1 when no row is checked.
     */
    private int mSelected;
    /**
     * Term name to preselect; on exit it becomes the returned name, or null when nothing is
     * selected.
     */
    private String mCurrentTermName;

    private static final int EDIT_SCHOOL_TERM = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (shouldCreate())
        {
            setContentView(R.layout.activity_select_school_term);
            _initData(getIntent());
            mNavBar.setTitle(getString(R.string.title_activity_select_school_term));
            mNavBar.hideRightButton(true);
            // Going back returns a result built from whatever row is checked at that moment, which
            // may be none.
            setLeftButtonOnClickListener(view ->
            {
                _selectAndExit(mSelected);
                return false;
            });
            mTermList = findViewById(R.id.schoolterms);
            mTermList.setAdapter(new ListViewAdapter()
            {
                @Override
                public int getCount()
                {
                    return mTermNames.size();
                }
                @Override
                public Object getItem(int i)
                {
                    return mTermNames.get(i);
                }
                @Override
                public long getItemId(int i)
                {
                    return i;
                }
                @Override
                public View getView(int i, View view, ViewGroup viewGroup)
                {
                    LayoutInflater inflater = (LayoutInflater) SelectSchoolTermActivity.this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each call inflates a new row rather than reusing the passed view, so the
                    // check state is set again for every row drawn.
                    view = inflater.inflate(R.layout.row_name, viewGroup, false);
                    CheckedTextView textView = view.findViewById(R.id.rowview);
                    textView.setText((String)getItem(i));
                    // Keeps the ListView's own checked state in step with mSelected, so only the
                    // row at mSelected shows the checkmark; with mSelected at -1 no row is
                    // checked.
                    if (i == mSelected)
                    {
                        textView.setCheckMarkDrawable(R.drawable.checkmark);
                        mTermList.setItemChecked(i, true);
                    }
                    else
                    {
                        textView.setCheckMarkDrawable(null);
                        mTermList.setItemChecked(i, false);
                    }
                    ImageView imageView = view.findViewById(R.id.rowimage);
                    imageView.setVisibility(View.GONE);
                    return view;
                }
            });
            mTermList.setOnItemClickListener((adapterView, view, i, l) ->
            {
                // Tapping a different row selects it, and tapping the selected row clears it. For
                // example, with row 2 selected, tapping row 2 sets mSelected to -1, and going back
                // then returns a null TermName.
                if (mSelected != i)
                {
                    mSelected = i;
                }
                else
                {
                    mSelected = -1;
                }
                ((ListViewAdapter)mTermList.getAdapter()).dataSetChanged();
            });
            mToolBar.addButton(ToolbarButton.Name.EditTerms, view ->
            {
                // Any pending new term is saved before the term editor opens; the editor's answer
                // comes back in onActivityResult under EDIT_SCHOOL_TERM.
                _saveNewTerm();
                startActivityForResult(SchoolTermsActivity.class, EDIT_SCHOOL_TERM, null, false);
            });
            // Term activation is offered only to admins whose account is not on a per-teacher
            // license.
            if (mApp.isAdmin() && !mAccount.isPerTeacherLicense())
            {
                mToolBar.addButton(ToolbarButton.Name.TermActivation, view ->
                        startActivity(SchoolTermActivationActivity.class, null, false));
            }
        }
    }

    private void _createNewTerm(Teacher teacher)
    {
        mNewTerm = new SchoolTerm(teacher, false);
        mTermNames.add(mNewTerm.getName());
    }

    private void _initData(Intent intent)
    {
        // A term name passed by the caller, or returned by the term editor, takes priority over
        // the user's stored current term.
        String termName = intent.getStringExtra("TermName");
        switch (mApp.getCurrentRole())
        {
            case Teacher:
            {
                Teacher teacher = mApp.getCurrentUser().getTeacher();
                if (termName != null)
                {
                    mCurrentTermName = termName;
                }
                else
                {
                    mCurrentTermName = teacher.getCurrentTermName();
                }
                mTermNames = teacher.getSchoolTermNames();
                // A teacher with no terms gets one unsaved term added to the list, but only the
                // first time, since the first-term flag is cleared right after. It is saved only
                // if the user later picks a row or opens the editor.
                if (mTermNames.isEmpty() && mApp.isFirstSchoolTerm())
                {
                    _createNewTerm(teacher);
                    mApp.setFirstSchoolTerm(false);
                }
                else
                {
                    mNewTerm = null;
                }
                break;
            }
            // Parents and students see the terms of the contact's selected student.
            case Parent:
            case Student:
            {
                StudentContact contact = mApp.getCurrentUser().getContact();
                if (termName != null)
                {
                    mCurrentTermName = termName;
                }
                else
                {
                    mCurrentTermName = contact.getCurrentTermName();
                }
                mTermNames = contact.getSelectedStudent().getSchoolTermNames();
                break;
            }
            case Admin:
            {
                Admin admin = mApp.getCurrentUser().getAdmin();
                if (termName != null)
                {
                    mCurrentTermName = termName;
                }
                else
                {
                    mCurrentTermName = admin.getCurrentTermName();
                }
                mTermNames = admin.getSchoolTermNames();
                break;
            }
            // Any other role gets an empty list; mCurrentTermName keeps its previous value, which
            // is null on first load.
            default:
            {
                mTermNames = new ArrayList<>();
                break;
            }
        }
        // A current term missing from the list is appended so it can still be shown and
        // preselected. For example, terms [A, B] with current term C become [A, B, C], and
        // mSelected becomes 2.
        if (mCurrentTermName != null && !mTermNames.contains(mCurrentTermName))
        {
            mTermNames.add(mCurrentTermName);
        }
        mSelected = _nameToIndex(mCurrentTermName);
    }

    /**
     * Linear search that returns the first index whose name equals the given one, or -1 when none
     * does.
     */
    private int _nameToIndex(String name)
    {
        for (int i = 0 ; i < mTermNames.size() ; i++)
        {
            if (mTermNames.get(i).equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves the pending new term and reloads the teacher's terms. If the reloaded current term is
     * the one just saved (matched by uuid, ignoring case), it is marked as the default. The
     * teacher's data is then posted to the server.
     */
    private void _saveNewTerm()
    {
        if (mNewTerm != null)
        {
            Teacher teacher = mApp.getCurrentUser().getTeacher();
            mNewTerm.save();
            String uuid = mNewTerm.getUuid();
            teacher.reloadSchoolTerms();
            SchoolTerm currentTerm = teacher.getCurrentTerm();
            // From here on, mNewTerm refers to the reloaded current term rather than the unsaved
            // one, or is null if the teacher has none.
            mNewTerm = currentTerm;
            if (mNewTerm != null && mNewTerm.getUuid().equalsIgnoreCase(uuid))
            {
                mNewTerm.setDefaultTerm(true);
            }
            getWeb().postTeacherData();
        }
    }

    /**
     * Builds the ACTION_PICK result and closes the screen. The pending new term is saved only when
     * a valid row is selected; an out-of-range index such as -1 returns a null TermName.
     */
    private void _selectAndExit(int selected)
    {
        mSelected = selected;
        Intent intent = new Intent(Intent.ACTION_PICK);
        if (mSelected >= 0 && mSelected < mTermNames.size())
        {
            _saveNewTerm();
            mCurrentTermName = mTermNames.get(mSelected);
        }
        else
        {
            mCurrentTermName = null;
        }
        intent.putExtra("TermName", mCurrentTermName);
        setResult(RESULT_OK, intent);
        // The reset below runs only when an admin chooses a non-empty term that differs from the
        // admin's current one.
        if (mApp.isAdmin() && !TextUtils.isEmpty(mCurrentTermName)
                && !mCurrentTermName.equals(mAdmin.getCurrentTermName()))
        {
            // if a term is selected, then set the user data updates to force downloading info
            // for the new term
            mAdmin.setSelectedTermName(mCurrentTermName);
            mAdmin.setCurrentTermName(mCurrentTermName);
            mUser.resetLastDownloadTime();
            getWeb().clearUserDataUpdates();
            mApp.setGettingUserDataUpdates(false);
        }
        stopActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case EDIT_SCHOOL_TERM:
            {
                // A null result intent leaves the list as it was. Otherwise the list is rebuilt
                // from the returned intent, and its TermName extra becomes the preselected term.
                if (data != null)
                {
                    _initData(data);
                    ((ListViewAdapter)mTermList.getAdapter()).dataSetChanged();
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    protected void onPhotoDownload(Intent intent)
    {
    }
}
