/*
 * Lists students with their thumbnails and opens a calendar for the student the user taps. The
 * list comes from the admin's students when an admin is present, otherwise from all students of
 * the teacher's current term. Opening a calendar sets the app's teacher-as-student flag, and
 * onStart clears it again whenever this screen comes back into view. A data download reloads the
 * list and rebuilds the toolbar and status text, while a photo download only redraws the rows.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Student;

public class StudentCalendarsActivity extends BaseActivity {

    private enum RowType {
        List,
    }

    private ArrayList<Student> mStudents;
    private ListView mStudentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops when the base class says not to create, or when there is no user or teacher
        // to load students for.
        if (!shouldCreate()) {
            return;
        }
        if (mUser == null || mUser.getTeacher() == null) {
            return;
        }

        setContentView(R.layout.activity_class_students);

        // The admin's list takes priority; otherwise the teacher's current term name selects which
        // students the database loads.
        mStudents = mAdmin != null ? mAdmin.getStudents() :
                getDb().loadAllStudents(mUser.getTeacher().getCurrentTermName());
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.title_activity_student_calendars));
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
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                RowType rowType = RowType.List;
                // A new row is inflated when there is none to reuse or the recycled row has a
                // different tag. The List tag is then set on it so it passes this check when it is
                // reused later.
                if (convertView == null || !convertView.getTag().equals(rowType)) {
                    convertView = inflater.inflate(R.layout.row_list, parent, false);
                    convertView.setTag(rowType);
                }
                Student student = (Student) getItem(position);
                if (student != null) {
                    ImageView thumbView = convertView.findViewById(R.id.rowimage);
                    student.setThumbnailInView(thumbView);
                    TextView nameView = convertView.findViewById(R.id.rowview);
                    nameView.setText(student.getName());
                } else {
                    // A missing student at a valid position is treated as an impossible state.
                    Utils.wtf();
                }
                return convertView;
            }
        });
        mStudentList.setOnItemClickListener((parent, view, position, id) -> startNextActivity(position));
        _updateToolbarButtons();
        _updateStatusText();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mApp.setTeacherAsStudent(false);
    }

    private void startNextActivity(int position) {
        Student student = mStudents.get(position);
        // A local id of 0 counts as a student without a usable record, so no calendar is opened
        // for it.
        if (student.getLocalId() != 0) {
            HashMap<String, Object> arguments = new HashMap<>();
            // Scope is forwarded from this activity's own intent and defaults to 0 when that
            // intent has none.
            arguments.put("Scope", getIntent().getIntExtra("Scope", 0));
            arguments.put("StudentId", student.getLocalId());
            arguments.put("Create", false);
            arguments.put("Position", position);
            // The flag is set before the calendar starts; onStart resets it to false when the user
            // returns here.
            mApp.setTeacherAsStudent(true);
            startActivity(CalendarActivity.class, position, arguments, true);
        } else {
            Utils.wtf();
        }
    }

    private void _updateToolbarButtons() {
        // All buttons are removed first so the sort button is not added twice, and it is bound to
        // the current list and view.
        mToolBar.deleteAllButtons();
        addStudentSortButton(mStudents, mStudentList);
    }

    private void _updateStatusText() {
        // The count picks the plural form. For example, 3 students gives "3" followed by the
        // quantity string for 3, and 1 gives the singular form.
        mStatusBar.setText(String.format("%d %s", mStudents.size(), getResources().getQuantityString(
                R.plurals.students, mStudents.size())));
    }

    @Override
    public void onDataDownload(Intent intent) {
        // The student list is reloaded so downloaded data shows, then the rows are rebuilt.
        mStudents = mAdmin != null ? mAdmin.getStudents() :
                getDb().loadAllStudents(mUser.getTeacher().getCurrentTermName());
        _updateToolbarButtons();
        _updateStatusText();
        // The adapter reads the mStudents field on each call, so replacing the list and then
        // signalling a change is enough to show the new rows.
        ListViewAdapter adapter = (ListViewAdapter) mStudentList.getAdapter();
        adapter.dataSetChanged();
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
        // Only the photos change here, so the list is not reloaded. Redrawing the rows runs
        // setThumbnailInView again for each visible row.
        ListViewAdapter adapter = (ListViewAdapter) mStudentList.getAdapter();
        adapter.dataSetChanged();
    }
}
