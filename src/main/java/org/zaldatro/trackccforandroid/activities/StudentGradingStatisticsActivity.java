/*
 * Shows one student's grading results for a class as a paged list and lets the user change how
 * values are displayed, open the grading weights screen, or export the student's gradings for a
 * period as CSV. Each GradingListItem holds a total, maximum and percentage, and renders them in
 * whichever grading unit is currently set on the App instance. Changing the unit from the toolbar
 * rebuilds the current page's items and then refreshes its adapter. Each fragment's list is a
 * header item, plus the items from initGradingStatistics, but only when that fragment is the
 * current page.
 */
package org.zaldatro.trackccforandroid.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class StudentGradingStatisticsActivity extends StudentStatisticsActivity {
    /**
     * One grading row. A null mGradingType marks the overall row, and isOverallValid lets an
     * overall row count as not recorded even when it has totals.
     */
    public static class GradingListItem extends StudentStatisticsActivity.ListItem {
        public String                       name;
        public double                       total;
        public double                       maxValue;
        public double                       percentage;
        Grading.GradingType                 mGradingType;
        boolean                             isOverallValid;

        GradingListItem(SchoolClass schoolClass) {
            mType = ItemType.Grading;
            mClass = schoolClass;
            // Overall rows count as valid until the flag is cleared, so a new item is treated as
            // recorded once its totals are set.
            isOverallValid = true;
        }

        //---------------------------------------------------------------------
        public String getValue() {
            // The unit is read from the App instance at each call, not stored per item, so the
            // same item renders differently after the unit changes. In the default branch, a total
            // of 14 and a maximum of 20 appear as the two formatted values joined by " / ".
            switch (App.getInstance().getGradingUnit()) {
                case Percent:
                    return Grading.formatValue(percentage) + " %";
                case Symbol:
                    // The symbol comes from the class's symbol set, using the percentage and
                    // whether this is the overall row.
                    return Grading.getSymbol(mClass, percentage, isOverall());
                default:
                    return Grading.formatValue(this.total) + " / " +
                           Grading.formatValue(this.maxValue);
            }
        }

        //---------------------------------------------------------------------
        public boolean isOverall() {
            return (this.mGradingType == null);
        }

        //---------------------------------------------------------------------
        public boolean isRecorded() {
            // A row is recorded only with a non-negative total and a positive maximum. For
            // example, total 0 with max 10 counts as recorded, but total 5 with max 0 does not. An
            // overall row also needs isOverallValid.
            return ((total >= 0) && (maxValue > 0) && (!isOverall() || isOverallValid));
        }

        //---------------------------------------------------------------------
        public boolean isClickable() {
            // The overall row is never clickable; only recorded rows of a specific grading type
            // are.
            return (isRecorded() && !isOverall());
        }
    }


    /**
     * Help row for the list. It carries the hasOverall flag passed in when the list is built.
     */
    public static class GradingHelpListItem extends StudentStatisticsActivity.ListItem {
        boolean hasOverall;

        GradingHelpListItem(SchoolClass schoolClass, boolean _hasOverall) {
            mType = ItemType.GradingHelp;
            mClass = schoolClass;
            hasOverall = _hasOverall;
        }
    }


    //-------------------------------------------------------------------------
    @Override
    boolean hasRecord(Period period) {
        // A period counts as having data when the database holds any gradings for this class in
        // it.
        return getDb().hasGradings(getSchoolClass(), period);
    }


    //-------------------------------------------------------------------------
    @Override
    void addToolbarButtons() {
        // Checked once, when the toolbar is built, so the weights button does not appear or
        // disappear until the buttons are added again.
        boolean hasGradingSymbols = GradingSymbol.hasGradingSymbols(getSchoolClass());
        mToolBar.addButton(ToolbarButton.Name.GradingUnit, view -> {
            showOptionDialog(getString(R.string.select_grading_unit_title),
                             Grading.getUnitMenuItems(getSchoolClass()), mApp.getGradingUnit().intValue(),
                             selectedItem -> {
                                 Grading.Unit unit = Grading.Unit.fromInt(selectedItem);
                                 mApp.setGradingUnit(unit);
                                 // The items are rebuilt first, so getValue and the new unit
                                 // apply, and only then is the adapter told to redraw. Notifying
                                 // without the rebuild would leave stale rows.
                                 getCurrentPage().initStatistics();
                                 getCurrentPage().mRecycler.getAdapter().notifyDataSetChanged();
                             });
        });

        // Teachers always get the weights button; other roles get it only when the class has
        // grading symbols.
        if (hasGradingSymbols || (mApp.getCurrentRole() == User.Role.Teacher)) {
            mToolBar.addButton(ToolbarButton.Name.GradingWeights, view -> {
                // The current user's class is set to this class before the weights screen starts,
                // with request code GRADING_WEIGHTS_ACTIVITY.
                mApp.getCurrentUser().setSchoolClass(getSchoolClass());
                startActivityForResult(GradingWeightsActivity.class,
                                       GRADING_WEIGHTS_ACTIVITY, null, false);
            });
        }
    }


    //-------------------------------------------------------------------------
    @Override
    public PageFragment newFragmentInstance(int position, boolean multiSelect) {
        PageFragment fragment = new GradingStatisticsFragment();
        Bundle args = new Bundle();
        args.putInt("Position", position);
        fragment.setArguments(args);
        return fragment;
    }


    //-------------------------------------------------------------------------
    @Override
    public void exportCsvForPeriod(Period period) {
        // The cast relies on every page being a StatisticsFragment, which knows which student it
        // shows.
        StatisticsFragment statisticsFragment =
            (StatisticsFragment) mPagerAdapter.getCurrentPage();

        Student student = statisticsFragment.getStudent();
        String table = ExportCsv.csvOfGradingsForStudent(student, getSchoolClass(),
                                                                      period, null, false);
        // Produces names of the form "Grading - <student name> - <period name>".
        String filename = "Grading - " + student.getName() + " - " + period.getName();
        ExportCsv.writeCsv(table, filename, this);
    }


    //-------------------------------------------------------------------------
    public static class GradingStatisticsFragment extends StatisticsFragment {
        @Override
        public String getTitle() {
            return getString(R.string.title_activity_grading_statistics) + " - " + mClass.getName();
        }

        //---------------------------------------------------------------------
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            initView(inflater, container, true);

            mRecycler.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemViewType(int position) {
                    // The view type is the ItemType ordinal, and onCreateViewHolder turns it back
                    // into the enum with values()[viewType].
                    return mListItems.get(position).mType.ordinal();
                }

                @Override
                public int getItemCount() {
                    return mListItems.size();
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    ItemType type = ItemType.values()[viewType];
                    switch (type) {
                        case Header:
                            return onCreateHeaderViewHolder(parent, viewType);
                        case Grading:
                            return onCreateGradingViewHolder(parent, viewType);
                        default:
                            // Every type other than Header and Grading, including GradingHelp,
                            // gets the help holder.
                            return onCreateGradingHelpViewHolder(parent, viewType);
                    }
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ItemType type = ItemType.values()[getItemViewType(position)];
                    switch (type) {
                        case Header:
                            onBindHeaderViewHolder(holder);
                            break;
                        case Grading:
                            onBindGradingViewHolder(holder, position);
                            break;
                        case GradingHelp:
                            onBindGradingHelpViewHolder(holder, position);
                            // A type not listed here is left unbound.
                            break;
                    }
                }
            });

            return mView;
        }

        //---------------------------------------------------------------------
        @Override
        public void initStatistics() {
            // A fresh list on each call keeps repeated calls, such as after a unit change, from
            // stacking duplicate rows.
            mListItems = new ArrayList<>();

            addHeaderItem();

            // Only the current page computes grading rows; other pages keep just the header until
            // they are initialised again.
            if (isCurrentPage()) {
                mListItems.addAll(initGradingStatistics(mClass, false));
            }
        }
    }
}
