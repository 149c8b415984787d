/*
 * Shows a sorted, tappable list of students whose reports can be opened, with a count in the
 * status bar. The list comes from the user's current class if there is one; otherwise from the
 * admin's students; otherwise from every student of the user's current term in the database.
 * Inactive students of a class are shown in gray. A tap records the class and student on the user
 * and opens StudentReportActivity with their identifiers. Photo downloads trigger a redraw so the
 * thumbnails refresh.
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
import java.util.HashMap;
import java.util.Locale;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;

public class StudentReportListActivity extends BaseActivity {
    private ListView mStudentList;
    private long mClassId;
    private ArrayList<Student> mStudents;
    private SchoolClass mClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set when there is no user or the user has no teacher.
        if (!shouldCreate() || mUser == null)
            return;

        if (mUser.getTeacher() == null)
            return;

        setContentView(R.layout.activity_class_students);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, and is forwarded unchanged to the report
        // screen.
        mClassId = intent.getLongExtra("ClassId", 0);

        mClass = mUser.getSchoolClass();

        if (mClass == null) {
            if (mAdmin != null) { //admin
                mStudents = mAdmin.getStudents();
            } else { // teacher: the term that the report screen (PagerActivity) loads its list with
                mStudents = getDb().loadAllStudents(mUser.getCurrentTermName());
            }
        } else {
            // Deactivations force a fresh load so that the roster below is rebuilt.
            if (mClass.hasDeactivations()) {
                mClass.setReloadStudents(true);
            }

            mClass.loadAllStudents();
            mStudents = mClass.getStudents();
        }

        // Sorts the list in place; the sort button and list positions use this order.
        Collections.sort(mStudents, new Student.Comparator());

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.title_activity_student_reports));

        setLeftButtonOnClickListener(v -> {
            // Admins reset their last download time before leaving.
            if (mApp.isAdmin())
                mUser.resetLastDownloadTime();
            stopActivity();
            return false;
        });

        mStudentList = findViewById(R.id.students);

        mStudentList.setAdapter(new ListViewAdapter() {
            public int getCount() {
                return mStudents.size();
            }

            public Object getItem(int position) {
                return mStudents.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View view, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Student student = (Student) getItem(position);

                // Inflates a row only when there is no recycled view to reuse.
                if (view == null) {
                    view = inflater.inflate(R.layout.row_list, parent, false);
                }

                ImageView bitmap = view.findViewById(R.id.rowimage);
                student.setThumbnailInView(bitmap);

                TextView textView = view.findViewById(R.id.rowview);
                // Gray is used only when a class is set and the student is inactive in it; with no
                // class every name is black.
                textView.setTextColor((mClass == null || student.isActive(mClass)) ? Color.BLACK
                        : mApp.getResources().getColor(R.color.gray));
                textView.setText(student.getName());

                return view;
            }
        });

        mStudentList.setOnItemClickListener((parent, view, position, id) -> {
            startNextActivity(position);
        });

        // The plural resource picks the word form from the count, for example "1 student" versus
        // "12 students".
        mStatusBar.setText(String.format(Locale.getDefault(), "%d %s", mStudents.size(), getResources().getQuantityString(R.plurals.students, mStudents.size())));

        addStudentSortButton(mStudents, mStudentList);
        addToolbarHelp();
    }

    private void startNextActivity(int position) {
        if (mUser != null) {
            // Sets the user's class, which may be null, and student before launching, alongside
            // the id extras.
            mUser.setSchoolClass(mClass);

            Student student = mStudents.get(position);
            mUser.setStudent(student);

            HashMap<String, Object> vars = new HashMap<>();
            vars.put("ClassId", mClassId);
            vars.put("StudentId", student.getLocalId());
            vars.put("Position", position);

            startActivity(StudentReportActivity.class, position, vars, true);
        }
    }

    @Override
    protected void onPhotoDownload(Intent data) {
        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
    }
}
