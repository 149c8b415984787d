/*
 * Lets the user edit grading symbols (a label plus a minimum percentage) for the current class, or
 * for all of the teacher's classes, with separate lists for normal and overall grades. A
 * RecyclerView shows one row per symbol plus a trailing help row. Focus-loss listeners write edits
 * into the GradingSymbol objects and set mModified. Edit mode, toggled from the toolbar, shows
 * delete icons that need a second tap to confirm. Done validates and saves dirty symbols,
 * including deleted ones, before posting user data, while Cancel calls reloadGradingSymbols when
 * anything changed.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

public class GradingSymbolsActivity extends BaseActivity {

    /**
     * Adapter view types: plain symbol rows, rows with delete icons in edit mode, and the single
     * help row at the end.
     */
    private static final int NORMAL_ROW = 1;
    private static final int EDIT_ROW = 2;
    private static final int HELP_ROW = 3;

    private RecyclerView mRecycler;
    private ArrayList<GradingSymbol> mGradingSymbols;
    /**
     * Symbols removed in this session, kept so validateAndSave can still save them after they
     * leave the visible list.
     */
    private ArrayList<GradingSymbol> mDeletedGradingSymbols;
    /**
     * Toolbar id of the delete button, or 0 while no such button is shown.
     */
    private int mDeleteButton;
    private Teacher mTeacher;
    private SchoolClass mClass;
    private boolean mOverallGrades;
    private boolean mEdit;
    /**
     * Set by a min-value focus listener when the text is not a number; Done checks it after
     * clearing focus so the screen stays open on bad input.
     */
    private boolean mError;
    /**
     * Row whose red X is showing in edit mode, or -1 for none.
     */
    private int mDeletePosition;
    /**
     * Set after adding a symbol so binding the last row gives its label focus.
     */
    private boolean mFocusLast;
    private boolean mModified;
    /**
     * When true, symbols come from the teacher instead of the class, and mClass is null.
     */
    private boolean mAllClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops here when shouldCreate reports false.
        if (!shouldCreate()) {
            return;
        }

        setContentView(R.layout.activity_grading_symbols);

        mTeacher = mApp.getCurrentUser().getTeacher();
        mClass = mApp.getCurrentUser().getSchoolClass();
        mDeletePosition = -1;
        // All-classes mode is used when the class has no normal-grade symbols of its own and the
        // user is not a school teacher; mOverallGrades still holds its default false here.
        mAllClasses = mClass.getGradingSymbols(mOverallGrades).isEmpty() && !mApp.isSchoolTeacher();
        if (mAllClasses) {
            mClass = null;
        }

        if (mApp.isAdmin()) {
            GradingSymbol.reloadGradingSymbols(mTeacher, mClass);
        }
        mGradingSymbols = _getGradingSymbols();

        mDeletedGradingSymbols = new ArrayList<>();

        mNavBar.createLeftCancelButton();
        mNavBar.createRightDoneButton();
        mNavBar.setTitle(getString(R.string.title_activity_grade_symbols));

        if (mAccount.isReadOnly()) {
            setStatusText(null);
        }

        // Done first only leaves edit mode. Otherwise clearing focus fires the row focus
        // listeners, which commit pending text and may set mModified or mError, so it must happen
        // before mModified is checked.
        setRightButtonOnClickListener(v -> {
            if (mEdit) {
                mEdit = false;
                mRecycler.getAdapter().notifyDataSetChanged();
                return false;
            }

            View focusView = getCurrentFocus();
            if (focusView != null) {
                focusView.clearFocus();
                if (mError) {
                    return false;
                }
            }

            if (mModified) {
                if (!validateAndSave()) {
                    return false;
                }
                getWeb().postUserData();
            }
            // The caller gets a "modified" flag with the result, whether the screen closes through
            // Done or Cancel.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra("modified", mModified);
            setResult(Activity.RESULT_OK, intent);
            stopActivity();
            return false;
        });

        setLeftButtonOnClickListener(v -> {
            if (mEdit) {
                mEdit = false;
                mRecycler.getAdapter().notifyDataSetChanged();
                return false;
            }

            // Edits are only in memory until saved, so the symbols are re-read when anything
            // changed.
            if (mModified) {
                GradingSymbol.reloadGradingSymbols(mTeacher, mClass);
            }

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra("modified", mModified);
            setResult(Activity.RESULT_CANCELED, intent);
            stopActivity();
            return false;
        });

        // overall grades and normal grades
        mOverallGrades = false;
        RadioGroup radioGroup = findViewById(R.id.overall_group);
        radioGroup.check(R.id.radio_grades);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Calling radioGroup.check inside this listener fires it again; the flag makes that
            // nested call return at once.
            private boolean isRecursion = false;

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (isRecursion) {
                    return;
                }
                if (mEdit) {
                    // switching is not allowed in edit mode, so the previous selection is restored
                    isRecursion = true;
                    // Restores the other button, because the new checkedId is not the selection
                    // being kept.
                    radioGroup.check(checkedId == R.id.radio_overall_grades ? R.id.radio_grades : R.id.radio_overall_grades);
                    isRecursion = false;
                    return;
                }
                // Pending changes must pass validateAndSave before the list switches; if they
                // fail, the selection is reverted and the edits stay on screen.
                if (!mModified || validateAndSave()) {
                    // re-read data
                    GradingSymbol.reloadGradingSymbols(mTeacher, mClass);

                    mOverallGrades = checkedId == R.id.radio_overall_grades;
                    mGradingSymbols = _getGradingSymbols();
                    mRecycler.getAdapter().notifyDataSetChanged();
                    _addRemoveDeleteGradingSymbol();
                } else {
                    isRecursion = true;
                    // revert back to previous state
                    radioGroup.check(checkedId == R.id.radio_overall_grades ? R.id.radio_grades : R.id.radio_overall_grades);
                    isRecursion = false;
                }
            }
        });

        // choice between symbols for the current class or for all classes
        RadioGroup classesGroup = findViewById(R.id.classes_group);
        if (mApp.isAdmin()) {
            TextView classesHeader = findViewById(R.id.classes_header);
            View separator = findViewById(R.id.classes_separator);
            classesHeader.setVisibility(View.GONE);
            classesGroup.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            classesGroup.check(mAllClasses ? R.id.radio_yes : R.id.radio_no);
            // Switching to all classes marks each current class symbol deleted and queues it for
            // saving. This runs while mClass still holds the class, since it is set to null only
            // afterwards. Walking from the last index keeps indexes not yet visited unchanged if
            // the list shrinks during the loop.
            classesGroup.setOnCheckedChangeListener((group, checkedId) -> {
                mAllClasses = checkedId == R.id.radio_yes;
                if (mAllClasses) {
                    for (int i = mGradingSymbols.size() - 1; i >= 0; i--) {
                        GradingSymbol gradingSymbol = mGradingSymbols.get(i);
                        gradingSymbol.setDeleted(true);
                        gradingSymbol.delete(mTeacher, mClass);
                        mDeletedGradingSymbols.add(gradingSymbol);
                        mModified = true;
                    }
                }
                mClass = mAllClasses ? null : mApp.getCurrentUser().getSchoolClass();
                mGradingSymbols = _getGradingSymbols();
                mRecycler.getAdapter().notifyDataSetChanged();
            });
        }

        // school teachers don't get the class/all classes choice
        if (mApp.isSchoolTeacher()) {
            TextView classesHeader = findViewById(R.id.classes_header);
            View separator = findViewById(R.id.classes_separator);
            classesHeader.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            classesGroup.setVisibility(View.GONE);
        }

        mRecycler = findViewById(R.id.gradingSymbols);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerViewAdapter());

        // Creates a symbol in the current scope, refreshes the list and asks for focus on the new
        // last row. It scrolls only when there is more than one row.
        mToolBar.addButton(ToolbarButton.Name.AddGradingSymbol, view -> {
            GradingSymbol.createGradingSymbol(mTeacher, mClass, mOverallGrades);
            mModified = true;
            _addRemoveDeleteGradingSymbol();
            mGradingSymbols = _getGradingSymbols();
            mFocusLast = true;
            mRecycler.getAdapter().notifyDataSetChanged();
            if (mGradingSymbols.size() > 1)
                mRecycler.smoothScrollToPosition(mGradingSymbols.size() - 1);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Brings the delete button in line with the current list each time the screen starts.
        _addRemoveDeleteGradingSymbol();
    }

    private ArrayList<GradingSymbol> _getGradingSymbols() {
        // The branch means mClass is never dereferenced in all-classes mode, where it is null.
        return mAllClasses ? mTeacher.getGradingSymbols(mOverallGrades) : mClass.getGradingSymbols(mOverallGrades);
    }

    /**
     * Adds the delete button once when symbols exist and removes it when none are left. The button
     * toggles edit mode and drops any pending red X.
     */
    private void _addRemoveDeleteGradingSymbol() {
        if (!_getGradingSymbols().isEmpty()) {
            if (mDeleteButton == 0) {
                mDeleteButton = mToolBar.addButton(ToolbarButton.Name.DeleteGradingSymbol, view -> {
                    mEdit = !mEdit;
                    mDeletePosition = -1;
                    mRecycler.getAdapter().notifyDataSetChanged();
                });
            }
        } else {
            if (mDeleteButton != 0) {
                mToolBar.deleteButton(mDeleteButton);
                mDeleteButton = 0;
            }
        }
    }

    /**
     * The check treats index 0 as the top range, relying on the order from
     * GradingSymbol.Comparator. Values are compared as rounded hundredths to avoid floating-point
     * mismatch.
     */
    private boolean _validGradingSymbolSpan() {
        ArrayList<GradingSymbol> gradingSymbols = _getGradingSymbols();
        Collections.sort(gradingSymbols, new GradingSymbol.Comparator());
        if (gradingSymbols.isEmpty()) {
            return true;
        }
        // the topmost range needs to be at least 100%
        double maxValue = gradingSymbols.get(0).getMaxValue();
        if (maxValue < 100.0) {
            return false;
        }
        // bottom needs to be 0%
        if (gradingSymbols.get(gradingSymbols.size() - 1).getMinValue() != 0.00) {
            return false;
        }
        // check for continuity -- each max value needs to be 0.01 below
        // the previous min value
        for (int i = 1; i < gradingSymbols.size(); i++) {
            double lastMinValue = gradingSymbols.get(i - 1).getMinValue();
            double maxValue1 = gradingSymbols.get(i).getMaxValue();

            // Example: a previous minimum of 90 gives 9000 - 1 = 8999, which matches a maximum of
            // 89.99 (rounded to 8999).
            long lminValue = Math.round(lastMinValue * 100) - 1;
            if (lminValue != Math.round(maxValue1 * 100)) {
                return false;
            }
        }
        return true;
    }

    // a rigorous collapsing operation that eliminates gaps that could have
    // been produced by a confused user
    private void _recalcMaxValues() {
        ArrayList<GradingSymbol> gradingSymbols = _getGradingSymbols();
        Collections.sort(gradingSymbols, new GradingSymbol.Comparator());
        if (gradingSymbols.isEmpty()) {
            return;
        }
        // the topmost range needs to be at least 100%
        GradingSymbol gradingSymbol = gradingSymbols.get(0);
        if (gradingSymbol.getMaxValue() < 100.0
                || gradingSymbol.getMaxValue() <= gradingSymbol.getMinValue()) {
            // Example: min 95 and max 0 gives a max of 100, while min 100 and max 50 gives 100.01.
            gradingSymbol.setMaxValue(Math.max(100.0, gradingSymbol.getMinValue() + 0.01));
            gradingSymbol.setDirty(true);
            mModified = true;
        }

        // enforce continuity -- each max value becomes 0.01 below the
        // previous min value
        for (int i = 1; i < gradingSymbols.size(); i++) {
            double lastMinValue = gradingSymbols.get(i - 1).getMinValue();
            double maxValue = gradingSymbols.get(i).getMaxValue();

            long lminValue = Math.round(lastMinValue * 100);
            long lmaxValue = Math.round(maxValue * 100);
            if (lminValue - 1 != lmaxValue) {
                gradingSymbol = gradingSymbols.get(i);
                // Example: a previous minimum of 80 and a max of 85 give 8000 - 1 = 7999, stored
                // as 79.99.
                gradingSymbol.setMaxValue((double) (lminValue - 1) / 100.0);
                gradingSymbol.setDirty(true);
                mModified = true;
            }
        }
    }

    private boolean _checkDuplicate(String string, Set<String> dupCheck) {
        // Set.add returns false for a repeat. Empty strings are skipped here because
        // validateAndSave reports empty labels separately.
        if (!TextUtils.isEmpty(string) && !dupCheck.add(string)) {
            String msg = String.format(getString(R.string.already_exists), string);
            showAlert(msg);
            return true;
        }
        return false;
    }

    /**
     * Labels and minimum strings are checked in separate sets. The first duplicate found shows one
     * alert and ends the scan.
     */
    private boolean _hasDuplicates() {
        Set<String> labels = new HashSet<>();
        Set<String> values = new HashSet<>();
        for (GradingSymbol gradingSymbol : _getGradingSymbols()) {
            if (_checkDuplicate(gradingSymbol.getText(), labels)) {
                return true;
            }
            if (_checkDuplicate(gradingSymbol.getMinString(), values)) {
                return true;
            }
        }
        return false;
    }

    private boolean validateAndSave() {

        // Max values are recalculated only after the duplicate check. Recalculation can mark
        // symbols dirty even when a later check fails; those symbols are saved on the next
        // successful validation.
        if (_hasDuplicates()) {
            return false;
        }

        _recalcMaxValues();

        for (GradingSymbol gradingSymbol : _getGradingSymbols()) {

            if (TextUtils.isEmpty(gradingSymbol.getText()) || gradingSymbol.getMinValue() < 0 || gradingSymbol.getMaxValue() < 0) {
                showConfirmDialog(getString(R.string.grading_symbol_error), 1, false, false);
                return false;
            }
            if (gradingSymbol.getMinValue() >= gradingSymbol.getMaxValue()) {
                showConfirmDialog(getString(R.string.grading_symbol_min_max_error), 1, false, false);
                return false;
            }

        }

        // After _recalcMaxValues has set the top and the continuity, this mainly catches a lowest
        // minimum other than 0.
        if (!_validGradingSymbolSpan()) {
            showConfirmDialog(getString(R.string.grading_symbol_span_error), 1,
                    false, false);
            return false;
        }

        for (GradingSymbol gradingSymbol : _getGradingSymbols()) {
            if (gradingSymbol.isDirty()) {
                gradingSymbol.save();
            }
        }
        // Deleted symbols go through the same dirty check. Clearing the list afterwards keeps them
        // from being saved a second time.
        for (GradingSymbol gradingSymbol : mDeletedGradingSymbols) {
            if (gradingSymbol.isDirty()) {
                gradingSymbol.save();
            }
        }
        mDeletedGradingSymbols.clear();

        return true;
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemViewType(int position) {
            // The position one past the last symbol is the help row, which matches the extra count
            // in getItemCount.
            if (position == mGradingSymbols.size()) {
                return HELP_ROW;
            }
            return mEdit ? EDIT_ROW : NORMAL_ROW;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) GradingSymbolsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (viewType == EDIT_ROW) { // edit
                view = inflater.inflate(R.layout.row_grading_symbol_edit, parent, false);
                return new EditViewHolder(view);
            }
            if (viewType == NORMAL_ROW) {
                view = inflater.inflate(R.layout.row_grading_symbol_view, parent, false);
                return new ViewHolder(view);
            }
            // help
            view = inflater.inflate(R.layout.row_help, parent, false);
            return new HelpViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof HelpViewHolder) {
                TextView helpText = ((HelpViewHolder) viewHolder).helpText;
                helpText.setText(R.string.grading_symbol_help);
                Utils.linkify(helpText);
                return;
            }
            // EditViewHolder extends ViewHolder, so this cast covers both normal and edit rows.
            final ViewHolder childViewHolder = (ViewHolder) viewHolder;

            final GradingSymbol gradingSymbol = mGradingSymbols.get(position);
            childViewHolder.label.setText(gradingSymbol.getText());
            // The label is trimmed and committed only when focus leaves the field and the text
            // really changed.
            childViewHolder.label.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    String test = childViewHolder.label.getText().toString().trim();
                    if (!test.equals(gradingSymbol.getText())) {
                        // The first text is kept in oldText only for symbols that have a local id
                        // but no web id, and only if no oldText is stored yet.
                        if (gradingSymbol.getLocalId() != 0
                                && gradingSymbol.getWebId() == 0
                                && TextUtils.isEmpty(gradingSymbol.getOldText())) {
                            // remember the original text
                            gradingSymbol.setOldText(gradingSymbol.getText());
                        }
                        gradingSymbol.setText(test);
                        gradingSymbol.setDirty(true);
                        mModified = true;
                    }
                }
            });
            if (mFocusLast && position == mGradingSymbols.size() - 1) {
                // Focus is requested in a posted runnable so it happens after the row is laid out.
                // The flag is cleared there so later rebinds do not take focus again.
                childViewHolder.label.post(() -> {
                    childViewHolder.label.requestFocus();
                    mFocusLast = false;
                });
            }

            // leave the min value blank when both values are zero
            boolean nonzero = gradingSymbol.getMinValue() != 0 || gradingSymbol.getMaxValue() != 0;
            childViewHolder.minValue.setText(nonzero ? gradingSymbol.getMinString() : null);
            childViewHolder.minValue.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    String valueString = childViewHolder.minValue.getText().toString().trim();
                    // mError is reset on each focus loss of a min field, so a later valid entry
                    // clears an earlier error.
                    mError = false;
                    try {
                        // An empty field counts as 0. On a parse failure the stored minimum is
                        // left unchanged.
                        double value = valueString.isEmpty() ? 0 : Utils.parseDouble(valueString);
                        if (value != gradingSymbol.getMinValue()) {
                            gradingSymbol.setMinValue(value);
                            gradingSymbol.setDirty(true);
                            mModified = true;
                        }
                    } catch (NumberFormatException e) {
                        showConfirmDialog(getString(R.string.invalid_number), 1, false, false);
                        mError = true;
                    }
                }
            });

            if (viewHolder instanceof EditViewHolder) {
                EditViewHolder editHolder = (EditViewHolder) viewHolder;
                // The row position is stored in the tag. The first tap only marks the row and
                // redraws it so its red X appears; the red X performs the delete.
                editHolder.delete.setTag(position);
                editHolder.delete.setOnClickListener(view -> {
                    mDeletePosition = (int) view.getTag();
                    mRecycler.getAdapter().notifyDataSetChanged();
                });
                if (position == mDeletePosition) {
                    editHolder.redX.setVisibility(View.VISIBLE);
                    editHolder.redX.setTag(gradingSymbol);
                    editHolder.redX.setOnClickListener(view -> {
                        GradingSymbol symbol = (GradingSymbol) view.getTag();
                        symbol.setDeleted(true);
                        // As in the all-classes switch, the symbol is flagged, removed through
                        // delete and queued so validateAndSave can save it later.
                        symbol.delete(mTeacher, mClass);
                        mDeletedGradingSymbols.add(symbol);
                        mModified = true;
                        mDeletePosition = -1;
                        // if there are no more grades symbols, bail
                        // out of edit mode
                        if (_getGradingSymbols().isEmpty()) {
                            mEdit = false;
                        }
                        mGradingSymbols = _getGradingSymbols();
                        mRecycler.getAdapter().notifyDataSetChanged();
                        _addRemoveDeleteGradingSymbol();
                    });
                } else {
                    editHolder.redX.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mGradingSymbols.size() + 1; // add one for the help
        }

        private class HelpViewHolder extends RecyclerView.ViewHolder {
            public TextView helpText;

            public HelpViewHolder(View view) {
                super(view);
                helpText = view.findViewById(R.id.rowview);
            }
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            public EditText label;
            public EditText minValue;

            public ViewHolder(View view) {
                super(view);
                label = view.findViewById(R.id.name);
                label.setHint(R.string.grade_symbol);
                // Read-only accounts can see the values but cannot focus the fields to edit them.
                label.setFocusable(!mAccount.isReadOnly());
                minValue = view.findViewById(R.id.start);
                minValue.setHint(R.string.min_percent);
                minValue.setFocusable(!mAccount.isReadOnly());
            }

        }

        // ViewHolder for edit mode
        private class EditViewHolder extends ViewHolder {
            public ImageView delete;
            public ImageView redX;

            public EditViewHolder(View view) {
                super(view);
                delete = view.findViewById(R.id.delimage);
                redX = view.findViewById(R.id.redx);
            }
        }
    }
}
