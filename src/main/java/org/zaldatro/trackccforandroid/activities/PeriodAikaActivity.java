/*
 * Lists one student's aika records of a single type for the current period, with the average
 * duration in the status bar. onCreate needs both a teacher and a student on the current user. It
 * reads the type from the AikaType extra, then loads and sorts the records. It binds them to a
 * list whose rows add a note line when a record has notes.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class PeriodAikaActivity extends PeriodBaseActivity  {

    private int mTypeIndex;
    ArrayList<Aika> mAikas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the base has decided the activity should not be created.
        if(!shouldCreate()) return;
        setContentView(R.layout.activity_period_aika);
        final Teacher teacher = mApp.getCurrentUser().getTeacher();
        mStudent = mApp.getCurrentUser().getStudent();
        // The student's current class is needed later for both the title and the record query.
        if(teacher == null || mStudent == null) {
            finish();
            return;
        }
        // Falls back to type 0 when the extra is absent.
        mTypeIndex = getIntent().getIntExtra("AikaType", 0);
        mPeriod = getPeriod();

        initAikaData();
        mNavBar.hideRightButton(true);
        setLeftButtonOnClickListener(v -> { stopActivity(); return false; });
        TextView title = findViewById(R.id.title);
        title.setText(mStudent.getCurrentClass().getName() + ": " +
                Aika.getString(mTypeIndex, mStudent.getCurrentClass()));
        ListView lv = findViewById(R.id.aikas);
        lv.setAdapter(new ListViewAdapter() {
            public int getCount() {
                return mAikas.size();
            }

            public Object getItem(int position) {
                return mAikas.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                Aika aika = (Aika) getItem(position);
                boolean hasNote = !TextUtils.isEmpty(aika.getNotes());
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // convertView is not reused; each row inflates the note or plain layout to match
                // its record.
                View view = inflater.inflate((hasNote ?
                        R.layout.row_period_aika_note : R.layout.row_period_aika), parent, false);
                TextView text = view.findViewById(R.id.date);
                // Row text is the short date and start time, four spaces, then the duration label
                // and value.
                text.setText(Dates.toAbbrevDateString(aika.getDate())
                        + " " + Utils.stringFromTimeInt(aika.getStartTimeInt())
                        + "    " + getString(R.string.duration) + " " + aika.getDurationString());
                if(hasNote) {
                    text = view.findViewById(R.id.note);
                    text.setText(aika.getNotes());
                }
                return view;
            }
        });
        // The average is computed over the same loaded list that the rows show.
        setStatusText(getString(R.string.average_duration) + " " +
                Dates.toDurationString(Aika.averageTime(mAikas), true));
        addToolbarHelp();
        upateStudentData();
    }
    private void initAikaData() {
        mAikas = getDb().loadAikasByTypeAndPeriod(mStudent, mStudent.getCurrentClass(), mTypeIndex, mPeriod);
        // Sorted with Aika's reverse comparator before the adapter reads the list, so row
        // positions match the indexes in mAikas.
        Collections.sort(mAikas, new Aika.ReverseComparator());
    }
}
