/*
 * Presents aika statistics for one student of a school class through pages created by position,
 * each an AikaStatisticsFragment. Each fragment builds a list that starts with a header item
 * followed by aika rows. A RecyclerView adapter maps each item's type to a header or aika view
 * holder. The activity also reports whether a period has aika records and exports the current
 * page's student data for a period as CSV.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;

public class StudentAikaStatisticsActivity extends StudentStatisticsActivity {

    /**
     * A period counts as having records when the database holds aikas for the current class in
     * that period; the student plays no part in this check.
     */
    @Override
    boolean hasRecord(Period period) {
        return getDb().hasAikas(getSchoolClass(), period);
    }

    /**
     * Aika statistics add no toolbar buttons of their own, so the body is left empty.
     */
    @Override
    void addToolbarButtons() {

    }

    public static class AikaListItem extends ListItem {
        public AikaListItem(SchoolClass schoolClass) {
            this.mType = ItemType.Aika;
            this.mClass = schoolClass;
        }

        public enum AikaItemType {
            Aika
        }

        public int typeIndex;
        public AikaItemType aikaItemType;
        public String name;
        public int totalSeconds;

        /**
         * A total of exactly zero seconds is the only case treated as not recorded; any positive
         * total counts as recorded.
         */
        public boolean notRecorded() {
            return totalSeconds == 0;
        }
    }

    public static class AikaStatisticsFragment extends StatisticsFragment {

        @Override
        public String getTitle() {
            return getString(R.string.title_activity_aika_statistics) + " - " + mClass.getName();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            initView(inflater, container, true);

            mRecycler.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemViewType(int position) {
                    return mListItems.get(position).mType.ordinal();
                }
                @Override
                public int getItemCount() {
                    return mListItems.size();
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    if (ItemType.values()[viewType] == ItemType.Header)
                        return onCreateHeaderViewHolder(parent, viewType);
                    else return onCreateAikaViewHolder(parent, viewType);
                }

                // The header is chosen by position rather than by item type, which relies on
                // initStatistics always adding the header item before any aika rows.
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    if (position == 0)
                        onBindHeaderViewHolder(holder);
                    else onBindAikaViewHolder(holder, position);
                }
            });
            return mView;
        }

        @Override
        void initStatistics() {
            mListItems = new ArrayList<>();

            addHeaderItem();
            // Only the current page loads aika rows; other pages keep just the header item until
            // their statistics are rebuilt.
            if (isCurrentPage()) {
                mListItems.addAll(initAikaStatistics(mClass, false));
            }
        }

    }

    @Override
    public PageFragment newFragmentInstance(int pos, boolean ignored) {
        PageFragment pf = new AikaStatisticsFragment();
        Bundle args = new Bundle();
        // The page position goes into the fragment's arguments under the "Position" key, and
        // Android keeps these arguments when it re-creates the fragment.
        args.putInt("Position", pos);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public void exportCsvForPeriod(Period p) {
        // The student comes from whichever page is showing, and the file is named "Activity -
        // <student> - <period>".
        Student student = ((StatisticsFragment) mPagerAdapter.getCurrentPage()).getStudent();
        ExportCsv.writeCsv(
                ExportCsv.csvOfAikasForStudent(student, getSchoolClass(), p, null, false),
                "Activity - " + student.getName() + " - " + p.getName(),
                this);
    }

}
