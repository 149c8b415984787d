/*
 * Shows a list of school classes and opens a screen for the tapped one. When the user has a
 * student, the rows are that student's classes with an inactive marker and no arrow, and taps do
 * nothing; otherwise they are the admin's classes. An app-wide flag picks between class info view,
 * which opens the class screen, and class data view, which switches into one of the class's
 * teachers and opens the teacher screen. The toolbar button flips that flag, and _updateView
 * refreshes the title, status text and toolbar; onActivityResult then either reloads the list or
 * switches back to the admin.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SchoolClassesActivity extends AdminAsTeacherBaseActivity {
  private ListView mClassList;
  private ArrayList<SchoolClass> mClasses;

  private Student mStudent;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
    if (!shouldCreate()) {
      return;
    }
    setContentView(R.layout.activity_school_classes);
    mNavBar.hideRightButton(true);
    mNavBar.setTitle(getString(R.string.classes));
    addToolbarHelp();

    mStudent = mUser.getStudent();
    // Classes must be loaded before the adapter is attached, since getCount reads mClasses
    // directly and would throw on null.
    _loadClasses();
    (mAdmin.getSelfTeacher()).loadDeactivations();

    mClassList = (ListView) findViewById(R.id.classes);
    mClassList.setAdapter(
        new ListViewAdapter() {

          @Override public int getCount() {
            return mClasses.size();
          }

          @Override public Object getItem(int position) {
            return mClasses.get(position);
          }

          @Override public long getItemId(int position) {
            return position;
          }

          // Each call inflates a fresh row and ignores convertView, so no state from another row
          // is carried over.
          @Override public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            rowView = inflater.inflate(R.layout.row_school_class, parent, false);
            ImageView photo = (ImageView)rowView.findViewById(R.id.photo);
            TextView name = (TextView)rowView.findViewById(R.id.name);
            SchoolClass clazz = (SchoolClass)getItem(position);

            // Thumbnails are drawn only when a database is available; otherwise the photo view
            // keeps whatever the row layout gives it.
            if (BaseActivity.getDb() != null) {
              clazz.setThumbnailInView(photo, 48);
            }
            name.setText(clazz.getName());
            // Student rows show the inactive label when the student is not active in that class
            // and hide the arrow, which matches the click handler doing nothing while a student is
            // set.
            if (mStudent != null) {
              TextView inactive = (TextView)rowView.findViewById(R.id.inactive);
              inactive.setText((mStudent != null) && !mStudent.isActive(clazz)
                      ? getText(R.string.inactive)
                      : null);
              (rowView.findViewById(R.id.arrow)).setVisibility(View.GONE);
            }
            return rowView;
          }
        });
    mClassList.setOnItemClickListener(
        (AdapterView<?> parent, View view, int position, long id) -> {
          if (mStudent == null) {
            SchoolClass clazz = mClasses.get(position);
            // In class info view the tapped class becomes the user's current class before the
            // class screen opens.
            if (mApp.isClassInfoView()) {
              mUser.setSchoolClass(clazz);
              startActivityForResult(SchoolClassActivity.class, 0, null, true);
            } else {
              Teacher teacher = _getClassTeacher(clazz);
              if (teacher != null) {
                                // switchToTeacher can refuse, and then a sync is forced instead;
                                // on success the class name becomes the admin-as-teacher title and
                                // the class web id is passed under the AdminClassWebId key.
                                if (switchToTeacher(teacher)) {
                  mApp.setAdminAsTeacherTitle(clazz.getName());
                  HashMap<String, Object> params = new HashMap<String, Object>();
                  params.put("AdminClassWebId", clazz.getWebId());
                  startActivityForResult(TeacherActivity.class, 0, params, true);
                                } else {
                                    forceSync(false);
                                }
              } else {
                showAlert(getString(R.string.no_class_teacher));
              }
            }
          }
        });
    // Runs last because it casts the list's adapter and reads mClasses, both set above.
    _updateView();
  }

  // Returns an active teacher if available, otherwise the first teacher of
  // the class.
  private static Teacher _getClassTeacher(SchoolClass clazz) {
    // Example: teachers [A inactive, B active] gives B, [A inactive, C inactive] gives A, and an
    // empty list gives null, which the click handler reports with the no class teacher alert.
    ArrayList<Teacher> teachers = BaseActivity.getDb().loadClassTeachers(clazz);
    if (teachers.isEmpty()) {
      return null;
    } else {
      for (Teacher teacher : teachers) {
        if (teacher.isActive()) {
          return teacher;
        }
      }
    }
    return teachers.get(
        0); // Failover: no active teachers are associated with this class.
  }

  private void _initToolbar() {
    mToolBar.deleteAllButtons();
    // The button type is the opposite of the current mode, and _updateView rebuilds the toolbar
    // after each toggle so the button flips along with the flag.
    mToolBar.addButton(
        mApp.isClassInfoView() ? ToolbarButton.Name.ClassDataView
            : ToolbarButton.Name.ClassInfoView,
        v -> {
          mApp.setClassInfoView(!mApp.isClassInfoView());
          _updateView();
        });
  }

  private void _updateView() {
    mNavBar.setTitle(
        getString(mApp.isClassInfoView() ? R.string.title_activity_class_info : R.string.title_activity_class_data));
    ((ListViewAdapter)mClassList.getAdapter()).dataSetChanged();
    // Example: one class gives the singular string, three give "3 " followed by the plural string,
    // and zero also takes the plural form.
    setStatusText(
        mClasses.size() == 1 ? getString(R.string._1_class)
            : mClasses.size() + " " + getString(R.string.clazzes));
    _initToolbar();
  }

  private void _loadClasses() {
    // Admin classes come from the admin object, while a student's classes are read from the
    // database.
    mClasses =
        (mStudent == null) ? mAdmin.getClasses()
                                   : BaseActivity.getDb().loadStudentClasses(mStudent, null, false);
  }

  @Override public void onDataDownload(Intent intent) {
    // Downloads that arrive while another activity is in front are ignored here.
    if (isCurrentActivity()) {
      _loadClasses();
      _updateView();
    }
  }

  @Override protected void onPhotoDownload(Intent intent) {
    ((ListViewAdapter)mClassList.getAdapter()).dataSetChanged();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The mode is read when the result arrives; in data view the return is from the teacher
    // screen, so user data updates are resumed and the admin is switched back in.
    if (mApp.isClassInfoView()) {
      _loadClasses();
      ((ListViewAdapter)mClassList.getAdapter()).dataSetChanged();
    } else {
      mApp.setSuspendUserDataUpdates(false);
      switchToAdmin();
    }
  }
}
