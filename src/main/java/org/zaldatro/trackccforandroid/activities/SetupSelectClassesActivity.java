/*
 * Lets the user toggle which school classes one teacher or one student belongs to, writing each
 * change straight into the database and the in-memory objects. onCreate reads the role from the
 * intent and takes the person from mUser. It marks each class from mAdmin as selected when that
 * person's class list contains it. Row taps and the Select All / Unselect All toolbar actions all
 * go through _changeSelection, and _updateView then redraws the list and rebuilds the toolbar. The
 * selected flag on the shared SchoolClass objects is the only selection state the list and toolbar
 * read.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SetupSelectClassesActivity extends SetupBaseActivity {

    /**
     * All classes from mAdmin, in display order; row positions index straight into this list.
     */
    private ArrayList<SchoolClass> mClasses;
    /**
     * onCreate sets only one of mTeacher and mStudent, depending on the role, and leaves the other
     * null. The title and _changeSelection test for null to pick the branch.
     */
    private Teacher mTeacher;
    private Student mStudent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        // The role arrives as an integer extra; when it is missing, 0 is passed to fromInteger.
        User.Role role = User.Role.fromInteger(getIntent().getIntExtra("Role",0));
        mClasses = mAdmin.getClasses();
        ArrayList<SchoolClass> mSelectedClasses;
        // Only Teacher and Student are handled; any other role calls Utils.wtf() and returns
        // before the layout is set.
        switch (role) {
            case Teacher:
                mTeacher = mUser.getTeacherObject();
                mSelectedClasses = mTeacher.getClasses();
                break;
            case Student:
                mStudent = mUser.getStudent();
                mSelectedClasses = mStudent.getClasses();
                break;
            default:
                Utils.wtf();
                return;
        }
        // Syncs each class's flag with membership: with classes A, B and C, and the person in A
        // and C, rows A and C start checked and B does not.
        for (SchoolClass s : mClasses) {
            s.setSelected(mSelectedClasses.contains(s));
        }

        setContentView(R.layout.activity_setup_select_classes);
        // mTeacher is null in the Student case, so the student's name becomes the title.
        mNavBar.setTitle(((mTeacher != null) ? mTeacher.getName() : mStudent.getName()));
        mNavBar.hideRightButton(true);

        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() { return mClasses.size(); }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.row_single_left, parent, false);
                v.setOnClickListener(view -> {
                    // The position is read when the row is clicked, not when the holder is
                    // created, because a recycled row view shows a different class later.
                    int position = mRecycler.getChildLayoutPosition(view);
                    SchoolClass sc = mClasses.get(position);
                    _changeSelection(sc);
                    _updateView();
                });
                return new ViewHolder(v);
            }
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder vh = (ViewHolder) holder;
                SchoolClass s = mClasses.get(position);
                // Resource 0 clears the image, so unselected rows show no checkmark.
                vh.mCheckMark.setImageResource(s.isSelected() ? R.drawable.checkmark : 0);
                vh.mNameText.setText(s.getName());
            }
        });
        _updateToolbar();
    }

    private void _updateView() {
        // Refreshes the whole list because a select-all can change many rows. The toolbar is
        // rebuilt since which buttons show depends on the new flags.
        mRecycler.getAdapter().notifyDataSetChanged();
        _updateToolbar();
    }

    /**
     * Flips the class's flag and mirrors it into the database and the person's class list, which
     * is then re-sorted with SchoolClass.Comparator. Both the class and the person are marked
     * dirty and saved.
     */
    private void _changeSelection(SchoolClass s) {
        s.setSelected(!s.isSelected());
        s.setDirty(true);
        s.save();
        // For a teacher, only the teacher's class list changes here. For a student, both the
        // student's class list and the class's student list change and are sorted.
        if (mTeacher != null) {
            if (s.isSelected()) {
                getDb().addTeacherToClass(mTeacher, s);
                mTeacher.addClass(s);
            } else {
                getDb().removeTeacherFromClass(mTeacher, s);
                mTeacher.getClasses().remove(s);
            }
            Collections.sort(mTeacher.getClasses(), new SchoolClass.Comparator());
            mTeacher.setDirty(true);
            mTeacher.save();
        } else if (mStudent != null) {
            if (s.isSelected()) {
                getDb().addStudentToClass(mStudent, s);
                mStudent.getClasses().add(s);
                s.getStudents().add(mStudent);
            } else {
                getDb().removeStudentFromClass(mStudent, s);
                mStudent.getClasses().remove(s);
                s.getStudents().remove(mStudent);
            }
            Collections.sort(mStudent.getClasses(), new SchoolClass.Comparator());
            Collections.sort(s.getStudents(), new Student.Comparator());
            mStudent.setDirty(true);
            mStudent.save();
        }
        s.setDirty(true);
        s.save();
    }

    /**
     * True when at least one class is unselected; false for an empty list, so no Select All button
     * shows then.
     */
    private boolean _canSelectAll() {
        for (SchoolClass s : mClasses) if (!s.isSelected()) return true;
        return false;
    }

    private boolean _canUnselectAll() {
        for (SchoolClass s : mClasses) if (s.isSelected()) return true;
        return false;
    }

    /**
     * Buttons are cleared and re-added each time so only actions that would change something
     * appear. With 3 classes and 1 selected, both buttons show; with all 3 selected, only Unselect
     * All shows.
     */
    private void _updateToolbar() {
        mToolBar.deleteAllButtons();
        if (_canSelectAll()) {
            mToolBar.addButton(ToolbarButton.Name.SelectAll, view -> {
                // Each class goes through _changeSelection so every change reaches the database,
                // and a single redraw follows the loop.
                for (SchoolClass s : mClasses) if (!s.isSelected()) _changeSelection(s);
                _updateView();
            });
        }
        if (_canUnselectAll()) {
            mToolBar.addButton(ToolbarButton.Name.UnselectAll, view -> {
                for (SchoolClass s : mClasses) if (s.isSelected()) _changeSelection(s);
                _updateView();
            });
        }
    }

    /**
     * Holds a row's name text and checkmark image, looked up once when the row view is created.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mNameText;
        private final ImageView mCheckMark;
        private ViewHolder(View v) {
            super(v);
            mNameText = v.findViewById(R.id.rowview);
            mCheckMark = v.findViewById(R.id.arrow);
        }
    }
}
