/*
 * Lists the teachers, each with a button showing how many classes they have, and opens the
 * class-selection screen for a teacher when that button or the row arrow is tapped. The chosen
 * teacher is passed both as intent data and through mUser.setTeacherObject. When that screen
 * returns, onActivityResult rebinds every row so the counts match. Moving forward needs at least
 * one teacher with a class; onNext then posts school data and opens the activation step.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;

public class SetupTeacherClassesActivity extends SetupBaseActivity {

    private ArrayList<Teacher> mTeachers;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mNameText;
        private final Button mAssignButton;
        private final ImageView mArrowView;

        private ViewHolder(View itemView) {
            super(itemView);

            mNameText = itemView.findViewById(R.id.name);
            mAssignButton = itemView.findViewById(R.id.assign);
            mArrowView = itemView.findViewById(R.id.arrow);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        setContentView(R.layout.activity_setup_teacher_classes);
        mNavBar.setTitle(getString(R.string.assign_teacher_classes));

        mTeachers = mAdmin.getTeachers();

        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return mTeachers.size();
            }

            @Override
            public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.row_assign_class, parent, false);
                return new ViewHolder(row);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder)holder;
                final Teacher teacher = mTeachers.get(position);

                viewHolder.mNameText.setText(teacher.getName());
                // The assign button and the arrow both open the same selection screen for this
                // row's teacher.
                viewHolder.mAssignButton.setOnClickListener(view -> onAssignClasses(teacher));

                // A count of 0 gives the gray "unassigned" label, and 1 gives the singular string
                // on green. A count such as 4 is formatted into class_count, also on green.
                int count = teacher.getClasses().size();
                String text;
                int resource;
                if (count == 0) {
                    text = getString(R.string.unassigned);
                    resource = R.drawable.rounded_gray;
                }
                else {
                    resource = R.drawable.rounded_green;
                    if (count == 1)
                        text = getString(R.string.class_count_1);
                    else
                        text = String.format(getString(R.string.class_count), count);
                }

                viewHolder.mAssignButton.setText(text);
                viewHolder.mAssignButton.setBackground(AppCompatResources.getDrawable(getApplicationContext(), resource));
                viewHolder.mArrowView.setOnClickListener(view -> onAssignClasses(teacher));
            }
        });

        addToolbarHelp();
    }

    @Override
    public void onNext() {
        getWeb().postSchoolData();
        startActivity(SetupTeacherActivationActivity.class, null, true);
    }

    @Override
    public boolean canNavigate(boolean next) {
        if (next) {
            for(Teacher teacher : mTeachers) {
                if (!teacher.getClasses().isEmpty())
                    return true;
            }
            showAlert(getString(R.string.you_must_assign_at_least_one_teacher_to_a_class_to_proceed));
            return false;
        }
        return true;
    }

    /**
     * The selection screen receives the teacher's local id and the Teacher role as an integer
     * under the keys "TeacherId" and "Role".
     */
    private void onAssignClasses(Teacher teacher) {
        HashMap<String, Object> intentData = new HashMap<>();
        intentData.put("TeacherId", teacher.getLocalId());
        intentData.put("Role", User.Role.Teacher.toInteger());
        mUser.setTeacherObject(teacher);
        startActivityForResult(SetupSelectClassesActivity.class, SELECT_CLASSES, intentData, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The refresh runs for any request or result code, including a cancelled selection.
        mRecycler.getAdapter().notifyDataSetChanged();
    }
}
