/*
 * Lets a teacher edit their list of periods, each a name plus start and end dates, in a
 * RecyclerView whose rows switch between a plain layout and an edit layout with delete controls.
 * Edits are written into Period objects as they happen and flagged dirty, but nothing is saved
 * until Done. There validateAndSave rejects duplicate or empty names, missing dates and reversed
 * ranges, then saves the dirty periods and the deleted ones. Cancel reloads the teacher's periods
 * if anything changed. Both buttons return a "modified" extra, and a toolbar delete button appears
 * or disappears depending on whether the teacher has any periods.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.DatePicker;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class PeriodsActivity extends BaseActivity {

    private Teacher mTeacher;
    /**
     * Display copy of the teacher's periods, with the first eternity period removed, then sorted;
     * _initPeriods rebuilds it after each delete so row positions match it.
     */
    private ArrayList<Period> mPeriods;
    private RecyclerView mRecycler;
    /**
     * Row whose red X is showing, or -1 for none; reset whenever edit mode toggles or a delete
     * completes.
     */
    private int mDeletePosition;
    /**
     * Toolbar id of the delete button, with 0 meaning the button is not present.
     */
    private int mDeleteButton;
    /**
     * When true every row uses the edit layout, because getItemViewType reads this single flag for
     * all positions.
     */
    private boolean mEdit;
    /**
     * Periods removed in this session, kept so validateAndSave can save the dirty ones that have a
     * local id.
     */
    private ArrayList<Period> mDeletedPeriods;
    /**
     * Set after adding a period so the next bind of the last row gives its name field focus;
     * cleared once that focus request runs.
     */
    private boolean mFocusLast;
    /**
     * Set by any name, date, add or delete change; decides whether Done validates and saves, and
     * is returned to the caller as the "modified" extra.
     */
    private boolean mModified;

    /**
     * View types for getItemViewType; EDIT_ROW rows also carry the delete and red X images.
     */
    private static final int NORMAL_ROW = 1;
    private static final int EDIT_ROW = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_periods);
        mTeacher = mApp.getCurrentUser().getTeacher();
        mDeletePosition = -1;
        _initPeriods();
        mDeletedPeriods = new ArrayList<Period>();

        mNavBar.createLeftCancelButton();
        mNavBar.createRightDoneButton();
        mNavBar.setTitle(getString(R.string.title_activity_periods));

        if (mAccount.isReadOnly()) {
            setStatusText(null);
        }

        setRightButtonOnClickListener(view -> {
            // Clearing focus first makes the name field's focus listener commit any text still
            // being typed, so validation sees the latest name.
            View focus = getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
            // A failed validation leaves the activity open with the alert already shown by
            // validateAndSave; user data is posted only after a successful save.
            if (mModified) {
                if (!validateAndSave()) {
                    return false;
                }
                getWeb().postUserData();
            }
            Intent data = new Intent(Intent.ACTION_PICK);
            data.putExtra("modified", mModified);
            setResult(RESULT_OK, data);
            stopActivity();
            return false;
        } );

        setLeftButtonOnClickListener(view -> {
            // When something changed, the teacher's periods are reloaded before leaving with
            // RESULT_CANCELED, while the "modified" extra still reports that edits happened.
            if (mModified) {
                mTeacher.reloadPeriods();
            }
            Intent data = new Intent(Intent.ACTION_PICK);
            data.putExtra("modified", mModified);
            setResult(RESULT_CANCELED, data);
            stopActivity();
            return false;
        });

        mRecycler = findViewById(R.id.periods);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerViewAdapter());

        // Adds a new period and lets the delete button appear now that a period may exist. It also
        // flags the last row to take focus on its next bind, and skips scrolling when the new
        // period is the only row.
        mToolBar.addButton(ToolbarButton.Name.AddPeriod, view -> {
            View focus = getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
            Period period = mTeacher.createPeriod();
            mPeriods.add(period);
            mModified = true;
            addRemoveDeletePeriod();
            mFocusLast = true;
            mRecycler.getAdapter().notifyDataSetChanged();
            if (mPeriods.size() > 1) {
                mRecycler.smoothScrollToPosition(mPeriods.size() - 1);
            }
        });
    }

    public void onStart() {
        super.onStart();
        // Re-syncs the delete button with the teacher's current periods each time the activity
        // starts.
        addRemoveDeletePeriod();
    }

    /**
     * Copies the teacher's periods and drops the first one that reports isEternity, since the loop
     * stops after one removal. It then sorts the rest with Period.Comparator, so row positions
     * always follow this sorted copy.
     */
    public void _initPeriods() {
        mPeriods = new ArrayList<Period>(mTeacher.getPeriods());
        Iterator<Period> iter = mPeriods.iterator();
        while (iter.hasNext()) {
            Period period = iter.next();
            if (period.isEternity()) {
                iter.remove();
                break;
            }
        }
        Collections.sort(mPeriods, new Period.Comparator());
    }

    /**
     * Shows the delete toggle only while the teacher has periods. It is added once, guarded by
     * mDeleteButton being 0, and removed when the list becomes empty, so repeated calls never add
     * a second button. Its click flips edit mode, hides any red X and rebinds all rows, which
     * swaps their layouts through getItemViewType.
     */
    private void addRemoveDeletePeriod() {
        if (!mTeacher.getPeriods().isEmpty()) {
            if (mDeleteButton == 0) {
                mDeleteButton = mToolBar.addButton(ToolbarButton.Name.DeletePeriod, view -> {
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        focus.clearFocus();
                    }
                    mEdit = !mEdit;
                    mDeletePosition = -1;
                    mRecycler.getAdapter().notifyDataSetChanged();
                });
            }
        } else if (mDeleteButton != 0){
            mToolBar.deleteButton(mDeleteButton);
            mDeleteButton = 0;
        }
    }

    /**
     * Checks all the teacher's periods, eternity included, for two with the same name using exact
     * String equality. Empty names are skipped, so several unnamed new periods raise the
     * missing-name alert in validateAndSave instead. On the first repeat it shows an alert naming
     * it and returns true; for example, names "Q1", "Q2", "Q1" stop at the third.
     */
    private boolean _hasDuplicates() {
        // go through the collection of all periods, search for duplicates
        Set set = new HashSet();

        for (Period period : mTeacher.getPeriods()) {
            String name = period.getName();
            if (TextUtils.isEmpty(name))
                continue;
            if (!set.add(name)) {
                showAlert(String.format(getString(R.string.already_exists), name));
                return true;
            }
        }
        return false;
    }

    /**
     * Validates every non-eternity period and returns false at the first problem after showing its
     * alert, so nothing is saved unless all periods pass. A date of 0 counts as unset. A start of
     * 2000 with an end of 1000 fails the order check, while equal start and end pass.
     */
    private boolean validateAndSave() {
        if (_hasDuplicates())
            return false;

        for (Period period : mTeacher.getPeriods()) {
            if (period.isEternity())
                continue;

            if (TextUtils.isEmpty(period.getName())){
                showAlert(getString(R.string.period_name_missing));
                return false;
            }

            if (period.getStartDate() == 0 || period.getEndDate() == 0) {
                showAlert(getString(R.string.period_start_end_missing));
                return false;
            }

            if (period.getStartDate() > period.getEndDate()) {
                showAlert(getString(R.string.period_begin_later_than_end));
                return false;
            }
        }

        // Only dirty periods are saved. Deleted periods are saved only when they are dirty and
        // hold a local id, and the pending list is then cleared so a later Done does not save them
        // again.
        for (Period period : mTeacher.getPeriods()) {
            if (!period.isDirty())
                continue;
            period.save();
        }

        for (Period period : mDeletedPeriods) {
            if (!period.isDirty())
                continue;
            if (period.getLocalId() != 0)
                period.save();
        }
        mDeletedPeriods.clear();
        return true;
    }

    /**
     * Opens a date picker for a row's start or end field, taking the Period from the view's tag.
     * The year range spans 100 years either side of the current year (Calendar field 1 is YEAR),
     * and an unset date of 0 opens the picker on today.
     */
    private void showDatePicker(final TextView textView, final boolean start) {
        Period period = (Period) textView.getTag();
        Intent intent = new Intent();
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(new Date().getTime());
        intent.putExtra("FirstYear", gregorianCalendar.get(1) - 100);
        intent.putExtra("LastYear", gregorianCalendar.get(1) + 100);
        long date = start ? period.getStartDate() : period.getEndDate();
        if (date == 0) {
            date = System.currentTimeMillis();
        }
        intent.putExtra("InitialDate", date);
        final DatePicker datePicker = DatePicker.newInstance(intent, 1);
        // The period's current value, possibly 0, is kept as the picker's user context, so a
        // cancel can restore it after onDateChanged has already written live changes.
        datePicker.setUserContext(start ? period.getStartDate() : period.getEndDate());
        datePicker.setListener(new DatePicker.DatePickerListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, GregorianCalendar gregorianCalendar) {
                Period period = (Period) textView.getTag();
                if (start) {
                    period.setStartDate(gregorianCalendar.getTimeInMillis());
                    textView.setText(Dates.toDateOnlyString(period.getStartDate()));
                } else {
                    period.setEndDate(gregorianCalendar.getTimeInMillis());
                    textView.setText(Dates.toDateOnlyString(period.getEndDate()));
                }
                period.setDirty(true);
                mModified = true;
            }

            @Override
            public void onDatePicked(DatePicker datePicker, int requestCode, int resultCode, Intent data) {
                // An OK result with a non-positive date keeps whatever onDateChanged already set.
                if (resultCode == RESULT_OK) {
                    long date = data.getLongExtra("Date", 0);
                    if (date > 0) {
                        Period period = (Period) textView.getTag();
                        if (start) {
                            period.setStartDate(date);
                            textView.setText(Dates.toDateOnlyString(period.getStartDate()));
                        } else {
                            period.setEndDate(date);
                            textView.setText(Dates.toDateOnlyString(period.getEndDate()));
                        }
                        period.setDirty(true);
                        mModified = true;
                    }
                } else {
                    // Any other result restores the value saved in the user context and rebinds
                    // all rows so the fields show the restored dates again.
                    Period period = (Period) textView.getTag();
                    if (start) {
                        period.setStartDate((Long) datePicker.getUserContext());
                    } else {
                        period.setEndDate((Long) datePicker.getUserContext());
                    }
                    mRecycler.getAdapter().notifyDataSetChanged();
                }
            }
        });
        datePicker.show(getFragmentManager(), "date_picker");
    }

    /**
     * Binds mPeriods to rows, choosing the plain or edit layout for every row from mEdit.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter {
        private class ViewHolder extends RecyclerView.ViewHolder {
            public EditText label;
            public EditText minValue;
            public EditText maxValue;

            /**
             * Date fields are clickable but not focusable, so a tap opens the picker instead of
             * the keyboard; all three fields are disabled for read-only accounts.
             */
            public ViewHolder(View view) {
                super(view);
                label = (EditText) view.findViewById(R.id.name);
                label.setEnabled(!mAccount.isReadOnly());
                minValue = (EditText) view.findViewById(R.id.start);
                minValue.setFocusable(false);
                minValue.setClickable(true);
                minValue.setEnabled(!mAccount.isReadOnly());
                maxValue = (EditText) view.findViewById(R.id.end);
                maxValue.setFocusable(false);
                maxValue.setClickable(true);
                maxValue.setEnabled(!mAccount.isReadOnly());
            }
        }

        private class EditViewHolder extends ViewHolder {
            public ImageView delete;
            public ImageView redX;

            public EditViewHolder(View view) {
                super(view);
                delete = (ImageView) view.findViewById(R.id.delimage);
                redX = (ImageView) view.findViewById(R.id.redx);
            }
        }

        public int getItemViewType(int position) {
            return mEdit ? EDIT_ROW : NORMAL_ROW;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == EDIT_ROW) {
                View view = inflater.inflate(R.layout.row_edit_period, parent, false);
                return new EditViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.row_period, parent, false);
                return new ViewHolder(view);
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            final Period period = mPeriods.get(position);
            holder.label.setText(period.getName());
            holder.label.setTag(period);
            // The name is trimmed and committed only when the field loses focus and differs from
            // the stored one. For a period with a local id but no web id, the name held before the
            // first rename is kept through setOldName, and later renames leave it as is.
            holder.label.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    String name = holder.label.getText().toString().trim();
                    if (!name.equals(period.getName())) {
                        if (period.getLocalId() != 0 && period.getWebId() == 0 && TextUtils.isEmpty(period.getOldName())) {
                            period.setOldName(period.getName());
                        }
                        period.setName(name);
                        period.setDirty(true);
                        mModified = true;
                    }
                }
            });
            // Posting the focus request waits until the row is laid out; the flag is cleared
            // inside the posted task so only this one request runs.
            if (mFocusLast && position == mPeriods.size() - 1) {
                holder.label.post(() -> {
                    holder.label.requestFocus();
                    mFocusLast = false;
                });
            }

            if (period.getStartDate() != 0) {
                holder.minValue.setText(Dates.toMediumDateOnlyString(period.getStartDate()));
            } else {
                holder.minValue.setText("");
            }
            holder.minValue.setTag(period);
            holder.minValue.setOnClickListener(view -> showDatePicker((TextView) view, true));

            if (period.getEndDate() != 0) {
                holder.maxValue.setText(Dates.toMediumDateOnlyString(period.getEndDate()));
            } else {
                holder.maxValue.setText("");
            }
            holder.maxValue.setTag(period);
            holder.maxValue.setOnClickListener(view -> showDatePicker((TextView) view, false));

            if (viewHolder instanceof EditViewHolder) {
                EditViewHolder holder2 = (EditViewHolder) viewHolder;
                // The delete image stores the position from this bind. Tapping it marks that row
                // so the rebind shows its red X, replacing any other marked row.
                holder2.delete.setTag(position);
                holder2.delete.setOnClickListener(view -> {
                    mRecycler.clearFocus();
                    mDeletePosition = (Integer) view.getTag();
                    mRecycler.getAdapter().notifyDataSetChanged();
                });

                if (position == mDeletePosition) {
                    holder2.redX.setVisibility(View.VISIBLE);
                    holder2.redX.setTag(period);
                    // Confirming with the red X removes the period from the teacher, queues it in
                    // mDeletedPeriods and clears the marker. It leaves edit mode once no periods
                    // remain, then rebuilds mPeriods so positions stay in step with the sorted
                    // list.
                    holder2.redX.setOnClickListener(view -> {
                        mRecycler.clearFocus();
                        Period period1 = (Period) view.getTag();
                        mTeacher.deletePeriod(period1);
                        mDeletedPeriods.add(period1);
                        mModified = true;
                        mDeletePosition = -1;
                        if (mTeacher.getPeriods().isEmpty()) {
                            mEdit = false;
                        }
                        _initPeriods();
                        mRecycler.getAdapter().notifyDataSetChanged();
                    });
                } else {
                    holder2.redX.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mPeriods.size();
        }
    }
}
