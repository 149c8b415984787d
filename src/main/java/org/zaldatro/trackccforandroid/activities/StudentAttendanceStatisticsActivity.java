/*
 * Presents attendance statistics for one student of a school class, with three views chosen by
 * app-wide settings: check-in, check-out and time in class. Toolbar buttons change those settings
 * and the attendance unit, then _updateAll rebuilds the current page's list, refreshes its
 * RecyclerView and redraws the toolbar. Each AttendanceStatisticsFragment holds a header item
 * followed by rows built for the active view, and CSV export follows the same view choice.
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
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class StudentAttendanceStatisticsActivity extends StudentStatisticsActivity {
    @Override
    boolean hasRecord(Period period) {
        return getDb().hasAttendances(getSchoolClass(), period);
    }

    /**
     * The list is rebuilt before the adapter is notified so the RecyclerView sees the new items,
     * and the toolbar is redrawn last because which buttons appear depends on the new mode.
     */
    private void _updateAll() {
        getCurrentPage().initStatistics();
        getCurrentPage().mRecycler.getAdapter().notifyDataSetChanged();
        updateToolbarButtons();
    }

    @Override
    void addToolbarButtons() {
        // With both buttons enabled the views cycle. Check-in shows CheckoutView, and tapping it
        // sets checkout, which then shows TimeInClass. Tapping that turns time in class on, so the
        // else branch shows CheckinView while checkout is still true. Tapping it clears both and
        // returns to check-in. If the time-in-class button is disabled, only check-in and
        // check-out alternate.
        if (mApp.showCheckInOutButton()) {
            if (!isTimeInClass() && isCheckout() && mApp.showTimeInClassButton()) {
                mToolBar.addButton(ToolbarButton.Name.TimeInClass,
                        view -> {
                            mApp.setTimeInClass(true);
                            _updateAll();
                        });
            } else {
                mToolBar.addButton(isCheckout() ? ToolbarButton.Name.CheckinView : ToolbarButton.Name.CheckoutView,
                        view -> {
                            mApp.setTimeInClass(false);
                            mApp.setCheckout(!isCheckout());
                            _updateAll();
                        });
            }
        }
        // The unit button is always added. The dialog preselects index 1 when percentages are
        // shown and 0 otherwise; choosing index 1 turns percentages on and any other index turns
        // them off.
        mToolBar.addButton(ToolbarButton.Name.AttendanceUnit,
                view -> showOptionDialog(getString(R.string.select_attendance_unit_title),
                        Attendance.getUnitMenuItems(),
                        mApp.isShowPercent() ? 1 : 0,
                        which -> {
                            mApp.setShowPercent(which == 1);
                            _updateAll();
                        }));
    }

    public static class AttendanceListItem extends ListItem {
        public Attendance.AttendanceValue attendance;
        public long total;

        /**
         * Unlike the aika item, the caller supplies the ItemType, so this one class can represent
         * rows of different types.
         */
        AttendanceListItem(ItemType type, SchoolClass schoolClass) {
            this.mType = type;
            this.mClass = schoolClass;
        }
    }

    public static class AttendanceStatisticsFragment extends StatisticsFragment {
        @Override
        public String getTitle() {
            return getString(R.string.title_activity_attendance_statistics) + " - " + mClass.getName();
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
                    else return onCreateAttendanceViewHolder(parent, viewType);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    // Position 0 is assumed to be the header, which holds because initStatistics
                    // adds the header before any rows.
                    if (position == 0)
                        onBindHeaderViewHolder(holder);
                    else onBindAttendanceViewHolder(holder, position);
                }
            });
            return mView;
        }

        @Override
        void initStatistics() {
            mListItems = new ArrayList<>();

            addHeaderItem();
            if (isCurrentPage()) {
                // Without a student, no rows are built and Utils.wtf is called, so the page shows
                // only the header.
                if (getStudent() != null) {
                    // Time in class takes precedence over the check-in/out flag; only when it is
                    // off does the checkout setting choose which attendance rows are built.
                    if (mApp.isTimeInClass())
                        mListItems.addAll(initTimeInClassStatistics(mClass, false));
                    else
                        mListItems.addAll(initAttendanceStatistics(mClass, mApp.isCheckout(), false));
                } else Utils.wtf();
            }
        }
    }

    @Override
    public PageFragment newFragmentInstance(int pos, boolean ignored) {
        PageFragment pf = new AttendanceStatisticsFragment();
        Bundle args = new Bundle();
        args.putInt("Position", pos);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public void exportCsvForPeriod(Period p) {
        Student student = ((StatisticsFragment) mPagerAdapter.getCurrentPage()).getStudent();
        String csv;
        String attOrTic;
        // Export mirrors the on-screen choice: the time-in-class export ignores the checkout flag,
        // and the file name starts with "Time in Class" or "Attendance" to match.
        if (isTimeInClass()) {
            csv = ExportCsv.csvOfTimesInClassForStudent(student, getSchoolClass(), p, null, false);
            attOrTic = "Time in Class";
        } else {
            csv = ExportCsv.csvOfAttendancesForStudent(student, getSchoolClass(), p, isCheckout(), null, false);
            attOrTic = "Attendance";
        }
        ExportCsv.writeCsv(csv,attOrTic + " - " + student.getName() + " - " + p.getName(),this);
    }
}
