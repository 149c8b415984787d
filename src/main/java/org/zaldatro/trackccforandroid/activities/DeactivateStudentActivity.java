/*
 * Lets a teacher or admin mark the current student active or inactive in each of their classes for
 * the teacher's current term, and change the date an inactivity starts. onCreate loads the class
 * list once, and the adapter reads each class's deactivation from the database on every bind, so a
 * row always shows stored state. Toggling a radio button or picking a date writes to the database,
 * marks the student and the class dirty, and rebinds every row. Only when the student is dirty
 * does leaving through the left button save it, reload the teacher's deactivations and post user
 * data.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Objects;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.DatePicker;

public class DeactivateStudentActivity  extends BaseActivity {
    private RecyclerView mRecycler;
    private Teacher mTeacher;
    private ArrayList<SchoolClass> mClasses;
    private Student mStudent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_deactivate_student);
        mNavBar.setTitle(getString(R.string.student_activation_title));

        Utils.assertTrue(mApp.isTeacherOrAdmin());
        mTeacher = mApp.getCurrentUser().getTeacher();
        mStudent = mApp.getCurrentUser().getStudent();
        // Loaded once, so the row count stays fixed for the life of the screen even though rows
        // are rebound after each change.
        mClasses = getDb().loadStudentClasses(mStudent, mTeacher.getCurrentTermName(), false);
        setLeftButtonOnClickListener( (view) -> {
            // The student's dirty flag is set by every toggle and date change below, so an
            // unchanged screen closes without saving or posting anything.
            if (mStudent.isDirty()) {
                mStudent.save();
                mTeacher.loadDeactivations();
                getWeb().postUserData();
            }
            stopActivity();
            return false;
        });
        mNavBar.hideRightButton(true);

        mRecycler = (RecyclerView) findViewById(R.id.school_terms);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerViewAdapter());

        addToolbarHelp();
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return mClasses.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View view = inflater.inflate(R.layout.row_deactivate_student, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final SchoolClass schoolClass = mClasses.get(position);
            // Queried on each bind rather than cached; a null result is what makes a row count as
            // active.
            Deactivation deactivation = getDb().loadDeactivation(mStudent, schoolClass);
            holder.classView.setText(schoolClass.getName());
            // The holder may be recycled from another class, so its old listener is removed first;
            // otherwise the programmatic check below would fire it and add or delete a
            // deactivation for the wrong class.
            holder.radioGroup.setOnCheckedChangeListener(null);
            holder.radioGroup.check( deactivation == null ? R.id.active : R.id.inactive);
            if(deactivation != null) {
                holder.dateView.setText(String.format("As of %s", deactivation.getDateString()));
                // Only inactive rows have a date, so only they open the picker.
                holder.dateView.setOnClickListener( (view) -> _showDatePicker(deactivation, schoolClass) );
            } else {
                holder.dateView.setText(null);
                holder.dateView.setOnClickListener(null);
            }

            // The deactivation captured here is the one loaded at bind time; it stays current
            // because each change ends by rebinding all rows. Switching to inactive expects none
            // to exist and creates one dated today.
            holder.radioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
                if (id == R.id.inactive) {
                    Utils.assertTrue(deactivation == null);
                    new Deactivation(Utils.todayDateInt(), mStudent, schoolClass).save();
                } else {
                    Utils.assertTrue(id == R.id.active);
                    if (deactivation != null)
                        getDb().deleteDeactivation(deactivation);
                    else
                        Utils.wtf();
                }
                // Both flags are set so the exit handler saves and posts, and the class is saved
                // at once.
                mStudent.setDirty(true);
                schoolClass.setDirty(true);
                schoolClass.save();
                // Rebinding refreshes the radio state, date text and the deactivation captured by
                // each listener.
                Objects.requireNonNull(mRecycler.getAdapter()).notifyDataSetChanged();
            });
        }

        private void _showDatePicker(final Deactivation deactivation, final SchoolClass schoolClass) {
            Intent intent = new Intent();
            intent.putExtra("Title", getString(R.string.deactivation_date));
            intent.putExtra("InitialDate", deactivation.getDate().getTimeInMillis());
            // The request code is not checked in the listener.
            DatePicker dateDialog = DatePicker.newInstance(intent, 0);
            dateDialog.setListener(new DatePicker.DatePickerListener() {
                @Override public void onDatePicked(DatePicker picker, int requestCode, int resultCode, Intent intent) {
                    if (resultCode == Activity.RESULT_OK) {
                        long newDateMs = intent.getLongExtra("Date", 0);
                        // A missing "Date" extra reads as 0 and leaves the deactivation unchanged.
                        if (newDateMs > 0) {
                            deactivation.setDateInt(Utils.dateIntFromMs(newDateMs));
                            deactivation.save();

                            mStudent.setDirty(true);
                            schoolClass.setDirty(true);
                            schoolClass.save();
                            Objects.requireNonNull(mRecycler.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
                // Only the final pick is stored; intermediate changes are ignored.
                @Override public void onDateChanged(DatePicker picker, GregorianCalendar date) { /* do nothing */ }
            });
            dateDialog.show(getFragmentManager(), "date_picker");
        }

        /**
         * Holds the three row views so binding does not look them up again.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            RadioGroup radioGroup;
            TextView  classView;
            TextView  dateView;

            ViewHolder(View view) {
                super(view);
                classView = (TextView) view.findViewById(R.id.class_name);
                dateView  = (TextView) view.findViewById(R.id.date);
                radioGroup = (RadioGroup) view.findViewById(R.id.inactive_active);
            }
        }
    }
}
