/*
 * Builds the teacher list during setup: a first name, last name and email form adds teachers, and
 * each row's red X deletes that teacher after confirmation. A new teacher is saved at once and the
 * list is re-sorted. A deleted teacher is unlinked from each class, marked deleted, saved and
 * removed from the list. When the list starts empty, the screen offers to prefill the form with
 * the admin's own details. Moving forward needs at least one teacher and an empty name form.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.ImageViewEx;

public class SetupTeachersActivity extends SetupBaseActivity {

    /**
     * These form fields are read by _validateData, onAdd and canNavigate.
     */
    ComboBox mFirstNameCombo;
    ComboBox mLastNameCombo;
    ComboBox mEmailCombo;
    private ArrayList<Teacher> mTeachers;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageViewEx mDelImage;
        private final TextView mNameText;
        private final TextView mEmailText;
        private final ImageViewEx mRedX;

        private ViewHolder(View itemView) {
            super(itemView);
            mDelImage = itemView.findViewById(R.id.delimage);
            mNameText = itemView.findViewById(R.id.name);
            mEmailText = itemView.findViewById(R.id.account);
            mRedX = itemView.findViewById(R.id.redx);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!shouldCreate()) return;

        setContentView(R.layout.activity_setup_teachers);
        mNavBar.setTitle(getString(R.string.add_teachers));

        mFirstNameCombo = findViewById(R.id.fname);
        mLastNameCombo = findViewById(R.id.lname);
        mEmailCombo = findViewById(R.id.email);

        mTeachers = mAdmin.getTeachers();

        mRecycler.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return mTeachers.size();
            }

            @Override
            public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.row_account_delete, parent, false);
                return new ViewHolder(row);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                final Teacher teacher = mTeachers.get(position);

                viewHolder.mDelImage.setVisibility(View.GONE);
                viewHolder.mNameText.setText(teacher.getName());
                viewHolder.mEmailText.setText(teacher.getEmail());

                // The teacher is stored as the view's tag and read back on click, so a recycled
                // row acts on the teacher it was last bound to.
                viewHolder.mRedX.setTag(teacher);
                viewHolder.mRedX.setOnClickListener(view -> {
                    final Teacher tag = (Teacher)view.getTag();

                    showConfirmDialog(String.format(getString(R.string.delete_name), tag.getName()), () -> {
                        // For each class, remove the teacher.
                        for (SchoolClass clazz : tag.getClasses()) {
                            getDb().removeTeacherFromClass(tag, clazz);
                        }

                        // Set for deletion and remove from view
                        tag.setDeleted(true);
                        tag.save();
                        mTeachers.remove(tag);
                        // A full refresh is used because the positions of all later rows shift
                        // after the removal.
                        mRecycler.getAdapter().notifyDataSetChanged();
                    });
                });
            }
        });

        if (mTeachers.isEmpty()) {
            // This prompt is shown only when the list is empty at creation. OK only fills the
            // form, and the user must still tap Add; cancel leaves the form blank.
            showNoYesDialog("Are you one of the teachers (or the only teacher)?", new OkCancelListener() {
                @Override
                public void onOk() {
                    mFirstNameCombo.setText(mAdmin.getFirstName());
                    mLastNameCombo.setText(mAdmin.getLastName());
                    mEmailCombo.setText(mAdmin.getEmail());
                }

                @Override
                public void onCancel() {
                }
            });
        }

        addToolbarHelp();
    }

    private boolean _validateData() {
        View view = this.getCurrentFocus();
        if (view != null)
            view.clearFocus();

        String firstName = mFirstNameCombo.getText();
        String lastName = mLastNameCombo.getText();
        String email = mEmailCombo.getText();

        // Both names are required, then the email must be non-empty and pass Utils.validateEmail.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            showAlert(getString(R.string.enter_first_last));
            return false;
        }
        if (TextUtils.isEmpty(email) || !Utils.validateEmail(email)) {
            showAlert(getString(R.string.valid_email_is_required));
            return false;
        }

        // Check for duplicates
        for (Teacher teacher : mTeachers) {
            // Duplicates are found by first and last name together, ignoring case, and not by
            // email. "ann lee" clashes with an existing "Ann Lee" even with a different email,
            // while two different names may share one email.
            if (teacher.getLastName().equalsIgnoreCase(lastName) && teacher.getFirstName().equalsIgnoreCase(firstName)) {
                showAlert(getString(R.string.teacher_name_already_exists));
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAdd() {
        if (_validateData()) {
            // The teacher is saved before being added to the list. Sorting with Teacher.Comparator
            // then puts the new entry in its sorted place, not at the end.
            Teacher teacher = new Teacher(mFirstNameCombo.getText(), mLastNameCombo.getText(), null);
            teacher.setEmail(mEmailCombo.getText());
            teacher.save();
            mTeachers.add(teacher);
            Collections.sort(mTeachers, new Teacher.Comparator());
            mRecycler.getAdapter().notifyDataSetChanged();

            // Clear the input fields
            mFirstNameCombo.setText(null);
            mLastNameCombo.setText(null);
            mEmailCombo.setText(null);

            // The fetch-ids flag is set here, so the activation step's onNext later resets the
            // user's last download time.
            mApp.setFetchIds(true);
        }
    }

    @Override
    public boolean canNavigate(boolean next) {
        if (next && mTeachers.isEmpty()) {
            showAlert(getString(R.string.you_must_add_at_least_one_teacher_to_proceed));
            return false;
        }
        // Text left in either name field blocks both directions until it is added or erased. Text
        // only in the email field does not block.
        if (!mFirstNameCombo.getText().isEmpty() || !mLastNameCombo.getText().isEmpty()) {
            showAlert(getString(R.string.tap_add_or_erase_the_name_to_proceed));
            return false;
        }
        return true;
    }

    @Override
    public void onNext() {
        getWeb().postSchoolData();
        startActivity(SetupStudentClassesActivity.class, null, true);
    }
}
