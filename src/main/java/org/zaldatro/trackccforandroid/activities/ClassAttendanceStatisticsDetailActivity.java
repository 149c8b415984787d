/*
 * Lists the individual attendance records of one attendance value for the current class and
 * period, newest first or grouped by student. onCreate reads the value from the "Position" extra,
 * binds a RecyclerView to mAttendances, builds the list with _initAttendanceData and adds sort and
 * CSV export buttons. The adapter reads the mAttendances field on each call, so replacing or
 * resorting that list followed by a notify is enough to refresh the rows. Present is handled
 * specially: a student with no own record on a date is listed as present, using the class record's
 * time and notes.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class ClassAttendanceStatisticsDetailActivity extends PeriodBaseActivity
{
    private SchoolClass mClass;
    /**
     * The value whose records are listed, taken from the calling list's row position.
     */
    private Attendance.AttendanceValue mAttendanceValue;
    /**
     * Must hold a student on every entry before sorting or binding, since both read the student's
     * name.
     */
    private ArrayList<Attendance> mAttendances;
    private boolean mSortByName = false;
    private RecyclerView mRecycler;

    //----------------------------------------------------------------------------------------------

    private static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView mImageView;
        private final LinearLayout mNameAndNote;
        private final TextView mNameText;
        private final TextView mNameWithNoteText;
        private final TextView mDateText;
        private final TextView mTimeText;
        private final TextView mNoteText;

        private ViewHolder(View itemView)
        {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image);
            mNameAndNote = itemView.findViewById(R.id.name_and_note);
            mNameText = itemView.findViewById(R.id.name);
            mNameWithNoteText = itemView.findViewById(R.id.name_with_note);
            mDateText = itemView.findViewById(R.id.date);
            mTimeText = itemView.findViewById(R.id.time);
            mNoteText = itemView.findViewById(R.id.note);
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When shouldCreate refuses, onCreate stops before any view or data setup.
        if (!shouldCreate()) { return; }

        setContentView(R.layout.activity_class_attendance_statistics_detail);

        Intent intent = getIntent();
        mClass = mApp.getCurrentUser().getSchoolClass();
        // Adds one to the row position, as the statistics list does, so position 0 maps to value
        // 1.
        mAttendanceValue = Attendance.AttendanceValue.fromInteger(intent.getIntExtra("Position", 0) + 1);
        mPeriod = getPeriod();
        // Starts empty so the adapter has a list to count before _initAttendanceData replaces it.
        mAttendances = new ArrayList<>();
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(mClass.getName());

        mRecycler = (RecyclerView)findViewById(R.id.attendances);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerView.Adapter()
        {
            @Override
            public int getItemCount() { return mAttendances.size(); }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.row_class_attendance_statistics_detail, parent, false);
                return new ViewHolder(rowView);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
            {
                ViewHolder viewHolder = (ViewHolder)holder;
                Attendance attendance = mAttendances.get(position);
                viewHolder.mImageView.setImageResource(attendance.getImageId());
                // With no notes only the single name view shows; otherwise the name-and-note
                // layout replaces it so the note can appear under the name.
                if (TextUtils.isEmpty(attendance.getNotes())) {
                    viewHolder.mNameAndNote.setVisibility(View.GONE);
                    viewHolder.mNameText.setVisibility(View.VISIBLE);
                    viewHolder.mNameText.setText(attendance.getStudent().getName());
                } else {
                    viewHolder.mNameAndNote.setVisibility(View.VISIBLE);
                    viewHolder.mNameText.setVisibility(View.GONE);
                    viewHolder.mNameWithNoteText.setText(attendance.getStudent().getName());
                }
                viewHolder.mDateText.setText(Dates.toAbbrevMonthString(attendance.getDate()));
                // A record updated on a day other than its attendance date has a creation time
                // unrelated to that date, so the time is left blank.
                if (attendance.getUpdated() != 0 && !Calendars.equalDays(attendance.getDate(), attendance.getCreated()))
                    { viewHolder.mTimeText.setText(null); }
                else
                    { viewHolder.mTimeText.setText(Dates.toTimeOnlyString(attendance.getCreated())); }
                viewHolder.mNoteText.setText(attendance.getNotes());
            }
        });

        TextView txt = (TextView)findViewById(R.id.title);
        txt.setText(mAttendanceValue.toString(mClass, isCheckout(), false, false));
        txt = (TextView)findViewById(R.id.period);
        txt.setText(mPeriod.getName());

        _initAttendanceData();

        mToolBar.addButton(ToolbarButton.Name.Sort, view -> {
            // Toggles the sort key, then resorts the same list and refreshes the rows and the
            // status text together.
            mSortByName = !mSortByName;
            Collections.sort(mAttendances, new AttendanceComparator());
            mRecycler.getAdapter().notifyDataSetChanged();
            _setStatusText();
        });

        mToolBar.addButton(ToolbarButton.Name.ExportCSV, view ->
            ExportCsv.writeCsv(ExportCsv.csvOfAttendances(mAttendances),
                mAttendanceValue.toString(mClass, isCheckout(), false, false) + " - " + mClass.getName() +
                         " - " + mPeriod.getName(), this));

        _setStatusText();
    }

    private void _setStatusText()
    {
        String s = getString(mSortByName ? R.string.sorted_by_student : R.string.sorted_by_date);
        setStatusText(s);
    }

    private void _initAttendanceData()
    {
        // Present records need not exist: every class record date counts for each student active
        // on that date, and a missing student record is filled in as Present.
        if (mAttendanceValue == Attendance.AttendanceValue.Present) {
            mAttendances = new ArrayList<>();
            ArrayList<Attendance> attendances =
                Attendance.loadClassAttendanceForPeriod(mClass, mPeriod.getStartDate(), mPeriod.getEndDate(), isCheckout());
            for (Student student : mClass.getStudents()) {
                // Loaded once per student and keyed by date, so each class date is a single
                // lookup.
                LongSparseArray<Attendance> studentAttendances =
                    Attendance.attendanceDateMap(getDb().loadStudentAttendancesByPeriod(student, mClass, mPeriod, isCheckout()));
                for (Attendance attendance : attendances) {
                    long date = attendance.getDate();
                    if (student.isActive(mClass, date)) {
                        Attendance studentAttendance = studentAttendances.get(date);
                        if (studentAttendance == null) {
                            studentAttendance =
                                    new Attendance(mClass, Attendance.AttendanceValue.Present, date, attendance.getCreated(),
                                            isCheckout());
                            studentAttendance.setNotes(attendance.getNotes());
                        }
                        // A student's stored record may hold another value, e.g. Tardy; such dates
                        // are left out of the Present list.
                        if (studentAttendance.getValue() == Attendance.AttendanceValue.Present) {
                            studentAttendance.setStudent(student);
                            mAttendances.add(studentAttendance);
                        }
                    }
                }
            }
        } else {
            // Records whose student is no longer found in the class are removed, so each remaining
            // entry has a student for display and sorting.
            mAttendances = getDb().loadAllAttendancesInClassByValueAndPeriod(mClass, mAttendanceValue, mPeriod, isCheckout());
            for (ListIterator<Attendance> it = mAttendances.listIterator(); it.hasNext(); ) {
                Attendance attendance = it.next();
                long studentId = attendance.getStudentId();
                Student student = mClass.findStudent(studentId);
                if (student != null)
                    { attendance.setStudent(student); }
                else
                    { it.remove(); }
            }
        }
        Collections.sort(mAttendances, new AttendanceComparator());
    }

    //----------------------------------------------------------------------------------------------

    private class AttendanceComparator implements Comparator<Attendance>
    {
        /**
         * Date ordering is descending (newest first) and name ordering ascending; the second key
         * breaks ties, e.g. two records on one day list alphabetically by student.
         */
        public int compare(@NonNull Attendance attn1, @NonNull Attendance attn2)
        {
            if (mSortByName) {
                int c = Utils.compare(attn1.getStudent().getName(), attn2.getStudent().getName());
                if (c != 0) { return c; }
                c = Long.compare(attn2.getDate(), attn1.getDate());
                if (c != 0) { return c; }
            } else {
                int c = Long.compare(attn2.getDate(), attn1.getDate());
                if (c != 0) { return c; }
                c = Utils.compare(attn1.getStudent().getName(), attn2.getStudent().getName());
                if (c != 0) { return c; }
            }
            return 0;
        }
    }
}
