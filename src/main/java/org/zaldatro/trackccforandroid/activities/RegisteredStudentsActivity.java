/*
 * Shows the students registered for one event on the app's current date. onCreate reads the event
 * UUID from the intent and the date from mApp, then builds mStudents once from the database:
 * registrations, then unique student web ids, then each student found, sorted by name. The list
 * adapter, the sort button and the status text all read that same mStudents list. Tapping a row
 * opens EditStudentActivity in read-only mode, and a finished photo download only refreshes the
 * visible rows.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.Student;

public class RegisteredStudentsActivity extends BaseActivity {

    private enum RowType { List, Sublist }

    private ArrayList<Student> mStudents;
    private ListView mStudentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_registered_students);

        String eventUuid = getIntent().getStringExtra("EventUUID");
        int date = mApp.getDateInt();
        // Both inputs are required; without either, Utils.wtf is called and the activity stops,
        // and the return keeps the rest of setup from running with mStudents still unset.
        if (eventUuid == null || date == 0) {
            Utils.wtf();
            stopActivity();
            return;
        }

        mStudents = _loadRegisteredStudents(eventUuid, date);

        // Set up navigation bar and toolbar
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.title_activity_registered_students));

        mStudentList = findViewById(R.id.students);
        mStudentList.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                return mStudents.size();
            }

            @Override
            public Object getItem(int position) {
                return mStudents.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) RegisteredStudentsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Student item = (Student)getItem(position);

                String subviewText = item.getBestContact(mUser.getTeacher());
                // The row type is recorded as the view's tag so that a recycled view can be
                // matched to the layout it was inflated from.
                RowType rowType = TextUtils.isEmpty(subviewText) ? RowType.List : RowType.Sublist;

                // The two row layouts differ, so a recycled view is kept only when its tag equals
                // the type needed now; for example, a recycled sublist row given to a student with
                // no contact text is inflated again as a list row.
                if (view == null || !view.getTag().equals(rowType)) {
                    view = inflater.inflate(TextUtils.isEmpty(subviewText) ? R.layout.row_list : R.layout.row_sublist, parent, false);
                    view.setTag(rowType);
                }
                item.setThumbnailInView((ImageView) view.findViewById(R.id.rowimage));
                ((TextView) view.findViewById(R.id.rowview)).setText(item.getName());
                // The subrow text is only set for sublist rows, because list rows are chosen
                // exactly when there is no contact text.
                if (!TextUtils.isEmpty(subviewText)) {
                    ((TextView) view.findViewById(R.id.subrowview)).setText(subviewText);
                }

                return view;
            }
        });

        mStudentList.setOnItemClickListener(
                (parent, view, position, id) -> {
                    startNextActivity(position);
                }
        );

        _updateToolbarButtons();
        _updateStatusText();
    }

    private ArrayList<Student> _loadRegisteredStudents(String eventUUID, int date) {

        // Get list of registered students from DB
        ArrayList<EventRegistration> eventRegs = getDb().loadEventRegistrations(eventUUID, date);

        // Get the matching students w/ no dups
        HashSet<Long> studentWebIds = new HashSet<>();
        // Several registrations for the same student collapse into one web id; for example, three
        // registrations for two students give two ids.
        for (EventRegistration er : eventRegs)
            studentWebIds.add(er.getStudentWebId());

        ArrayList<Student> students = new ArrayList<>();
        for (long studentWebId : studentWebIds) {
            Student student = getDb().loadStudentByWebId(studentWebId);
            // Ids with no matching stored student are dropped, so the list can be shorter than the
            // id set, and the set's arbitrary order is why the sort below is needed.
            if (student != null)
                students.add(student);
        }

        // Sort by name
        Collections.sort(students, new Student.Comparator());
        return students;
    }

    private void startNextActivity(int position) {

        // The position indexes mStudents directly because the adapter shows that list in the same
        // order.
        Student student = mStudents.get(position);

        // Set up input parameters and start Edit Student
        // activity in read-only mode.
        HashMap<String, Object> params = new HashMap<>();
        params.put("StudentId", student.getLocalId());
        params.put("Create", false);
        params.put("ReadOnly", true);
        params.put("Position", position);
        startActivity(EditStudentActivity.class, position, params, true);
    }

    private void _updateToolbarButtons() {

        mToolBar.deleteAllButtons();
        addStudentSortButton(mStudents, mStudentList);
    }

    private void _updateStatusText() {

        // The count is passed both as the number and as the plural selector; with 3 students, the
        // text is "3" followed by the plural string chosen for 3.
        mStatusBar.setText(String.format("%d %s", mStudents.size(), getResources().getQuantityString(R.plurals.students, mStudents.size())));
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        // A photo was downloaded, update UI accordingly
        ((ListViewAdapter) mStudentList.getAdapter()).dataSetChanged();
    }
}
