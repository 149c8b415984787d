/*
 * Lists the admin's teachers with photo, name and email; inactive teachers are grayed out and
 * marked as not activated. An app-wide flag picks the mode. In profile mode, a tap opens
 * SchoolTeacherActivity for that teacher; in account mode, a tap switches the session to that
 * teacher and opens TeacherActivity. onActivityResult undoes whichever was done, and _updateView
 * rebuilds the title, rows, status text and toolbar together.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SchoolTeachersActivity extends AdminAsTeacherBaseActivity
{
    private Admin               mAdmin;
    private ListView            mTeacherList;
    private ArrayList<Teacher>  mTeachers;
    /**
     * Toggled by the sort button to flip between the two name orders.
     */
    private boolean             mAlternateSortOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);

        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_school_teachers);

        mNavBar.hideRightButton(true);

        mAdmin = mApp.getCurrentUser ().getAdmin ();

        // With no admin the screen stops after setting its layout, before any adapter is attached.
        if (mAdmin == null)
        {
            Utils.wtf();
            return;
        }

        _initData();

        mTeacherList = findViewById(R.id.teachers);

        mTeacherList.setAdapter(new ListViewAdapter()
        {
            @Override
            public int getCount()
            {
                return(mTeachers.size());
            }

            @Override
            public Object getItem(int position)
            {
                return(mTeachers.get(position));
            }

            @Override
            public long getItemId(int position)
            {
                return(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LayoutInflater  inflater;
                View            view;
                ImageView       photo;
                TextView        name;
                TextView        account;
                Teacher         teacher;
                int             color;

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
                account = view.findViewById(R.id.account);

                teacher = mTeachers.get(position);

                if (teacher.isActive ())
                    color = Color.BLACK;
                else
                    color = mApp.getResources().getColor(R.color.lighter_gray);

                if (getDb() != null)
                    teacher.setThumbnailInView(photo, 48);

                name.setText(teacher.getName());
                name.setTextColor(color);

                String  email;

                // A null email is shown as empty. An inactive teacher gets an extra line, so an
                // inactive teacher with no email shows a blank first line followed by the
                // not-activated text.
                email = Objects.requireNonNullElse(teacher.getEmail(), "");

                if (!teacher.isActive ())
                    email += ("\n" + getString(R.string.teacher_not_activated));

                account.setText(email);
                account.setTextColor(color);
                account.setVisibility(View.VISIBLE);

                return(view);
            }
        });

        mTeacherList.setOnItemClickListener((parent, view, position, id) -> {
            Teacher teacher = mTeachers.get(position);

            if (mApp.isTeacherInfoView())
            {
                // The chosen teacher is passed through the user object; onActivityResult clears it
                // again on return.
                mUser.setTeacherObject(teacher);
                startActivityForResult(SchoolTeacherActivity.class, 0, null, true);
            }
            else
            {
                // If switching to the teacher fails, a sync is forced and nothing is opened.
                if (switchToTeacher(teacher))
                {
                    mApp.setAdminAsTeacherTitle(teacher.getName ());
                    startActivityForResult(TeacherActivity.class, 0, null, true);
                } else
                    forceSync(false);
            }
        });

        _updateView();
    }

    private void    _initData()
    {
        mTeachers = mAdmin.getTeachers();
    }

    private void    _initToolbar()
    {
        mToolBar.deleteAllButtons();
        // The button is labeled with the mode it switches to, so in profile mode it offers the
        // account view.
        mToolBar.addButton((mApp.isTeacherInfoView()) ? ToolbarButton.Name.TeacherAccountView : ToolbarButton.Name.TeacherInfoView, view -> {
            mApp.setTeacherInfoView(!mApp.isTeacherInfoView());
            _updateView();
        });
        mToolBar.addButton(ToolbarButton.Name.Sort, view -> {
            mAlternateSortOrder = !mAlternateSortOrder;

            if (mAlternateSortOrder)
            {
                TeacherSettings teacherSettings;

                teacherSettings = mAdmin.getTeacherSettings();

                // The name-format setting is inverted only for this sort and then restored, so the
                // stored setting ends up unchanged.
                teacherSettings.setFirstLastNameFormat(!teacherSettings.isFirstLastNameFormat());
                Collections.sort(mTeachers, new Teacher.Comparator());
                teacherSettings.setFirstLastNameFormat(!teacherSettings.isFirstLastNameFormat());
            }
            else
                Collections.sort(mTeachers, new Teacher.Comparator());

            _updateView();
        });
    }

    private void    _updateView()
    {
        // The title follows the current mode, as profiles or accounts.
        mNavBar.setTitle(getString(mApp.isTeacherInfoView() ? R.string.teacher_profiles : R.string.teacher_accounts));
        ((ListViewAdapter)mTeacherList.getAdapter()).dataSetChanged();
        setStatusText(mTeachers.size() == 1 ? getString(R.string._1_teacher) : mTeachers.size() + " " + getString(R.string.teachers));

        // The toolbar is rebuilt on every update so the mode button's label stays in step with the
        // flag.
        _initToolbar();
    }

    // --- BEGIN BaseActivity
    @Override
    public void onDataDownload(Intent msg)
    {
        // Reloads and redraws only while this screen is the current activity.
        if (isCurrentActivity())
        {
            _initData();
            _updateView ();
        }
    }

    @Override
    protected void onPhotoDownload(Intent msg)
    {
        _updateView();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);

        // The branch follows the mode at return time, which the mode button cannot change while
        // the child screen is open.
        if (mApp.isTeacherInfoView())
        {
            mUser.setTeacherObject(null);
            _initData();
            _updateView();
        }
        else
        {
            // Resumes user-data updates and switches the session back to the admin after acting as
            // a teacher.
            mApp.setSuspendUserDataUpdates(false);
            switchToAdmin();
        }
    }
    // --- END BaseActivity
}
