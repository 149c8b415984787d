/*
 * Shows a student's name and photo, along with the distinct schools and teachers of the classes
 * the current user's contact has for that student in the current term. onCreate loads the student
 * from the "StudentId" extra and ends the activity when none is found. It then collapses the
 * classes' schools and teachers into two lists keyed by local id and binds them to two ListViews.
 * A toolbar button hands the teacher list to contactTeacher, and the photo is refreshed on start
 * and after each photo download.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class StudentInfoActivity extends BaseActivity {
    /**
     * Filled once in onCreate, then read by the list adapters and the contact button.
     */
    private ArrayList<School>         schools;
    private ArrayList<Teacher>        teachers;
    private Student                   student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;
        setContentView(R.layout.activity_student_info);

        // A missing extra gives id 0. When no student loads, the activity stops before any view
        // reads the student field.
        student = Student.load(getIntent().getLongExtra("StudentId", 0));
        if (student == null) {
            stopActivity();
            return;
        }

        ArrayList<SchoolClass> classes =
            mApp.getCurrentUser().getContact().getClassesForCurrentTerm(student, true);
        HashMap<Long, School> schoolMap = new HashMap<>();
        HashMap<Long, Teacher> teacherTable = new HashMap<>();

        // Deduplicates by local id, keeping the first school or teacher seen. Null entries and
        // entries with an empty name are skipped, so three classes sharing one teacher yield one
        // teacher row.
        for (SchoolClass c : classes) {
            Teacher teacher = c.getTeacher();
            if (teacher != null) {
                if (!TextUtils.isEmpty(teacher.getName())) {
                    if (!teacherTable.containsKey(teacher.getLocalId())) {
                        teacherTable.put(teacher.getLocalId(), teacher);
                    }
                }
            }

            School school = c.getSchool();
            if (school != null) {
                if (!TextUtils.isEmpty(school.getName())) {
                    if (!schoolMap.containsKey(school.getLocalId())) {
                        schoolMap.put(school.getLocalId(), school);
                    }
                }
            }
        }

        // Values come out of a HashMap, so the list order is not tied to the order of the classes.
        schools = new ArrayList<>(Arrays.asList(schoolMap.values().toArray(new School[0])));
        teachers = new ArrayList<>(Arrays.asList(teacherTable.values().toArray(new Teacher[0])));

        mNavBar.hideRightButton(true);
        mNavBar.setTitle(student.getName());

        ListView list = (ListView) findViewById(R.id.schools);
        // With no schools, the label and list are both hidden. The teachers section below is
        // always shown, even when empty.
        if (schools.isEmpty()) {
            findViewById(R.id.schoollabel).setVisibility(View.GONE);
            list.setVisibility(ListView.GONE);
        } else {
            list.setAdapter(new ListViewAdapter() {
                @Override
                public int getCount() {
                    return schools.size();
                }

                @Override
                public Object getItem(int position) {
                    return schools.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View row, ViewGroup parent) {
                    // Each call inflates a new row rather than reusing the passed-in one.
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.row_simple, parent, false);
                    TextView text = (TextView) row.findViewById(R.id.rowview);
                    School school = (School)getItem(position);
                    text.setText(school.getName());
                    return row;
                }
            });
            // The ListViewAdapter helper sets the list's height from its rows.
            ListViewAdapter.setListViewHeightBasedOnChildren(list, false);
        }

        list = (ListView) findViewById(R.id.teachers);
        list.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                return teachers.size();
            }

            @Override
            public Object getItem(int position) {
                return teachers.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_simple, parent, false);
                TextView text = (TextView) row.findViewById(R.id.rowview);
                Teacher teacher = (Teacher)getItem(position);
                text.setText(teacher.getName());
                return row;
            }
        });
        ListViewAdapter.setListViewHeightBasedOnChildren(list, false);

        mToolBar.addButton(ToolbarButton.Name.ContactTeacher, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact action receives the deduplicated teachers built in onCreate.
                contactTeacher(teachers);
            }
        });


    }

    //-------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        updateControls();
    }

    //-------------------------------------------------------------------------
    private void updateControls() {
        // Parents see the student's photo; every other role sees the current user's own photo.
        if (mApp.getCurrentRole() == User.Role.Parent) {
            student.setPhotoInView(this, false);
        } else {
            mApp.getCurrentUser().setPhotoInView(this, false);
        }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onPhotoDownload(Intent intent) {
        // A finished photo download re-runs the same photo update as onStart.
        updateControls();
    }
}
