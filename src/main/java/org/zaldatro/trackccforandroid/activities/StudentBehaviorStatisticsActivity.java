/*
 * Shows one student's behavior statistics as a paged list, one fragment per page, each holding a
 * header row followed by behavior rows. Each fragment's list is rebuilt in initStatistics: the
 * header is always added first, and the class's behavior statistics are added only on the page
 * that is currently shown. The RecyclerView adapter reads that list and relies on the header being
 * at position 0. CSV export takes the student from the page currently on screen.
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
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;

public class StudentBehaviorStatisticsActivity extends StudentStatisticsActivity {

    /**
     * A list row for behavior statistics, tied to a class and typed as a behavior item so the
     * adapter builds a behavior view for it.
     */
    public static class BehaviorListItem extends ListItem {
        public enum BehaviorItemType {
            Total,
            Behavior
        }

        public BehaviorItemType behaviorItemType;
        public String name;
        public Behavior.BehaviorType behaviorType;
        public int totalPlus;
        public int totalMinus;

        public BehaviorListItem(SchoolClass aClass) {
            super();
            mType = ItemType.Behavior;
            mClass = aClass;
        }

        /**
         * True when both counts are the NOT_RECORDED marker or both are zero; a mix of the two, or
         * any nonzero count, returns false.
         */
        public boolean notRecorded() {
            return (totalPlus == Behavior.NOT_RECORDED && totalMinus == Behavior.NOT_RECORDED) || (totalPlus == 0 && totalMinus == 0);
        }
    }

    public static class BehaviorStatisticsFragment extends StatisticsFragment {

        @Override
        public String getTitle() {
            return getString(R.string.title_activity_behavior_statistics) + " - " + mClass.getName();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            initView(inflater, container, true);
            mRecycler.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemViewType(int position) {
                    // The ordinal becomes the view type, and onCreateViewHolder turns it back into
                    // an ItemType with values()[viewType].
                    return mListItems.get(position).mType.ordinal();
                }

                @Override
                public int getItemCount() {
                    return mListItems.size();
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    if (ItemType.values()[viewType] == ItemType.Header) {
                        return onCreateHeaderViewHolder(parent, viewType);
                    }
                    return onCreateBehaviorViewHolder(parent, viewType);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    // Position 0 is always the header because initStatistics adds the header
                    // before any behavior rows.
                    if (position == 0) {
                        onBindHeaderViewHolder(holder);
                    } else {
                        onBindBehaviorViewHolder(holder, position);
                    }
                }
            });
            return mView;
        }

        @Override
        void initStatistics() {
            mListItems = new ArrayList<>();
            addHeaderItem();
            // Pages that are not on screen keep only their header, so their behavior statistics
            // are not computed.
            if (isCurrentPage()) {
                mListItems.addAll(initBehaviorStatistics(mClass, false));
            }
        }
    }

    @Override
    public PageFragment newFragmentInstance(int position, boolean create) {
        PageFragment fragment;
        fragment = new BehaviorStatisticsFragment();
        Bundle arguments = new Bundle();
        // The page index is passed under the "Position" key in the fragment's arguments bundle.
        arguments.putInt("Position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    void addToolbarButtons() {
    }

    @Override
    boolean hasRecord(Period period) {
        // The check is delegated to the database for this class and the given period.
        return getDb().hasBehaviors(getSchoolClass(), period);
    }

    @Override
    public void exportCsvForPeriod(Period period) {
        // The current page must be a StatisticsFragment, because the student is taken from it; a
        // page of another type would throw ClassCastException.
        Student student = ((StatisticsFragment) mPagerAdapter.getCurrentPage()).getStudent();
        String csv = ExportCsv.csvOfBehaviorsForStudent(student, getSchoolClass(), period, null, false);
        // The file name is built from the student and period names, for example "Behavior - name -
        // period".
        ExportCsv.writeCsv(csv, "Behavior - " + student.getName() + " - " + period.getName(), this);
    }
}
