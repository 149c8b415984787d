/*
 * Lets the user toggle which students belong to the school class held in mUser. onCreate marks
 * each student from mAdmin as selected when the class's student list contains them. Every row tap
 * or Select All / Unselect All action runs _changeSelection, which writes the change to the
 * database and to both sides' in-memory lists. _updateView then redraws the rows and rebuilds the
 * toolbar. The selected flag on the shared Student objects is the only selection state.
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
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class SetupSelectStudentsActivity extends SetupBaseActivity {

    /**
     * All students from mAdmin, in display order; row positions index into this list.
     */
    private ArrayList<Student> mStudents;
    private SchoolClass mClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        mStudents = mAdmin.getStudents();
        mClass = mUser.getSchoolClass();
        ArrayList<Student> mSelectedStudents = mClass.getStudents();
        // With students 1, 2 and 3, and the class holding only student 2, only row 2 starts
        // checked.
        for (Student s : mStudents) s.setSelected(mSelectedStudents.contains(s));

        setContentView(R.layout.activity_setup_select_students);
        mNavBar.setTitle(mClass.getName());
        mNavBar.hideRightButton(true);

        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() { return mStudents.size(); }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.row_single_left, parent, false);
                v.setOnClickListener(view -> {
                    // The position is read at click time because recycled row views show different
                    // students over time.
                    int position = mRecycler.getChildLayoutPosition(view);
                    Student s = mStudents.get(position);
                    _changeSelection(s);
                    _updateView();
                });
                return new ViewHolder(v);
            }
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder vh = (ViewHolder) holder;
                Student s = mStudents.get(position);
                // Resource 0 clears the image, so unselected students show no checkmark.
                vh.mCheckMark.setImageResource(s.isSelected() ? R.drawable.checkmark : 0);
                vh.mNameText.setText(s.getName());
            }
        });
        _updateToolbar();
    }

    private void _updateView() {
        mRecycler.getAdapter().notifyDataSetChanged();
        _updateToolbar();
    }

    /**
     * Toggles one student's membership in mClass, changing the database row, the class's student
     * list and the student's class list together. Both lists are re-sorted with their comparators,
     * and the class and student are marked dirty and saved.
     */
    private void _changeSelection(Student s) {
        s.setSelected(!s.isSelected());
        s.setDirty(true);
        s.save();
        if (s.isSelected()) {
            getDb().addStudentToClass(s, mClass);
            mClass.getStudents().add(s);
            s.getClasses().add(mClass);
        } else {
            getDb().removeStudentFromClass(s, mClass);
            mClass.getStudents().remove(s);
            s.getClasses().remove(mClass);
        }
        Collections.sort(mClass.getStudents(), new Student.Comparator());
        Collections.sort(s.getClasses(), new SchoolClass.Comparator());
        mClass.setDirty(true);
        mClass.save();
        s.setDirty(true);
        s.save();
    }

    /**
     * True when some student is unselected; false for an empty list, so Select All is then hidden.
     */
    private boolean _canSelectAll() {
        for (Student s : mStudents) if (!s.isSelected()) return true;
        return false;
    }

    private boolean _canUnselectAll() {
        for (Student s : mStudents) if (s.isSelected()) return true;
        return false;
    }

    private void _updateToolbar() {
        // The toolbar is rebuilt from scratch so its buttons match the current flags; a mixed
        // selection shows both buttons.
        mToolBar.deleteAllButtons();
        if (_canSelectAll()) {
            mToolBar.addButton(ToolbarButton.Name.SelectAll, view -> {
                // Calling per student keeps the database and both lists in step, and one redraw
                // follows the loop.
                for (Student s : mStudents) if (!s.isSelected()) _changeSelection(s);
                _updateView();
            });
        }
        if (_canUnselectAll()) {
            mToolBar.addButton(ToolbarButton.Name.UnselectAll, view -> {
                for (Student s : mStudents) if (s.isSelected()) _changeSelection(s);
                _updateView();
            });
        }
    }

    /**
     * Holds a row's name text and checkmark image, looked up once per row view.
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
