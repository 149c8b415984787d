/*
 * Edits the current teacher's school terms, leaving out those flagged as school years, in the
 * order of SchoolTerm.ReverseComparator. Renames, date taps, adds and deletes change the term
 * objects in memory and set mModified. Nothing is validated or saved until Done, which runs
 * validateAndSave, then posts school terms for an admin or teacher data otherwise, and returns the
 * modified flag and a changed term name. Saving rewrites every reference to a renamed term in the
 * teacher's classes, students, grading symbols and periods. Cancel reloads the teacher's terms
 * when anything was modified.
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
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/** View/edit school terms.
 */

public class SchoolTermsActivity extends BaseActivity {
    private Teacher mTeacher;
    private ArrayList<SchoolTerm> mSchoolTerms;
    private RecyclerView mRecycler;
    /**
     * Position of the row whose red X is shown, or -1 for none; cleared when edit mode toggles and
     * after a delete.
     */
    private int mDeletePosition;
    /**
     * When true every row is bound with the edit layout that has delete controls.
     */
    private boolean mEdit;
    /**
     * Id returned by the toolbar for the delete toggle; 0 means the button is not shown.
     */
    private int mDeleteButton;
    /**
     * Terms removed since the last save; validateAndSave saves those that are dirty and have a
     * local id, then empties it.
     */
    private ArrayList<SchoolTerm> mDeletedSchoolTerms;
    /**
     * Taken from the "AddTerm" extra so onStart adds one blank term; _addTerm clears it.
     */
    private boolean mAddTerm = false;
    /**
     * Set by _addTerm so binding the last row focuses its name field; cleared inside the posted
     * focus request.
     */
    private boolean mFocusLast;
    /**
     * Set by renames, date taps, adds and deletes; decides whether Done saves and posts and
     * whether Cancel reloads.
     */
    private boolean mModified;
    private static final int NORMAL_ROW = 1;
    private static final int EDIT_ROW = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;
        setContentView(R.layout.activity_school_terms);
        mAddTerm = getIntent().getBooleanExtra("AddTerm", false);
        // The screen needs a teacher; without one it closes before any field or view is set up.
        if (mApp.getCurrentUser() == null || mApp.getCurrentUser().getTeacher() == null) {
            Utils.wtf();
            stopActivity();
            return;
        }
        mTeacher = mApp.getCurrentUser().getTeacher();
        mDeletePosition = -1;
        _initSchoolTerms();
        mDeletedSchoolTerms = new ArrayList();
        mNavBar.createLeftCancelButton();
        mNavBar.createRightDoneButton();
        mNavBar.setTitle(getString(R.string.title_activity_school_terms));
        // Read-only accounts get no status text; the row holders also disable every field for
        // them.
        if( mAccount.isReadOnly()) {
            setStatusText(null);
        }
        setRightButtonOnClickListener(view -> {
            // Clearing focus fires the name field's focus listener, which commits a pending name
            // edit and sets mModified before the checks below.
            View cur = getCurrentFocus();
            if (cur != null)
                cur.clearFocus();
            // Use the last changed term if several were changed.
            SchoolTerm changed = null;
            // The loop overwrites, so the last dirty term in list order wins, not the most
            // recently edited one.
            for (SchoolTerm term : mSchoolTerms) {
                if (term.isDirty())
                    changed = term;
            }
            if (mModified) {
                // A failed validation has already shown an alert; returning here keeps the screen
                // open with no result set.
                if (!validateAndSave())
                    return false;
                // An admin posts the school terms; any other user posts the teacher's data.
                if (mApp.isAdmin())
                    getWeb().postSchoolTerms();
                else
                    getWeb().postTeacherData();
            }
            // Return whether anything changed and the changed term's name.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra("modified", mModified);
            if (changed != null)
                intent.putExtra("TermName", changed.getName());
            setResult(Activity.RESULT_OK, intent);
            stopActivity();
            return false;
        });
        // Cancel saves nothing; the reload only happens when something was modified.
        setLeftButtonOnClickListener(v -> {
            if (mModified)
                mTeacher.reloadSchoolTerms();
            stopActivity();
            return false;
        });
        mRecycler = (RecyclerView) findViewById(R.id.school_terms);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(), DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerViewAdapter());
        mToolBar.addButton(ToolbarButton.Name.AddTerm, view -> _addTerm());
    }

    /**
     * Shows or hides the delete button to match the list, then consumes a pending add request
     * once.
     */
    public void onStart() {
        super.onStart();
        addRemoveDeleteSchoolTerm();
        if (mAddTerm)
            _addTerm();
    }

    /**
     * Rebuilds the list from the teacher's terms, dropping school years; a delete calls it so the
     * list follows the teacher.
     */
    public void _initSchoolTerms() {
        mSchoolTerms = new ArrayList();
        for (SchoolTerm term : mTeacher.getSchoolTerms()) {
            if (!term.isSchoolYear())
                mSchoolTerms.add(term);
        }
        Collections.sort(mSchoolTerms, new SchoolTerm.ReverseComparator());
    }

    /**
     * Appends the new term at the end without sorting, so it stays last until the list is rebuilt;
     * scrolling is only needed when there is more than one row.
     */
    private void _addTerm() {
        SchoolTerm term = mTeacher.createSchoolTerm();
        mSchoolTerms.add(term);
        mModified = true;
        addRemoveDeleteSchoolTerm();
        mFocusLast = true;
        mRecycler.getAdapter().notifyDataSetChanged();
        if (mSchoolTerms.size() > 1)
            mRecycler.smoothScrollToPosition(mSchoolTerms.size() - 1);
        mAddTerm = false;
    }

    /**
     * The delete button exists exactly while the list is non-empty; the 0 sentinel stops it being
     * added twice. Its click flips edit mode, clears any red X and rebinds every row so all switch
     * layout.
     */
    private void addRemoveDeleteSchoolTerm() {
        if (!mSchoolTerms.isEmpty()) {
            if (mDeleteButton == 0) {
                mDeleteButton = mToolBar.addButton(ToolbarButton.Name.DeleteTerm, view -> {
                    mEdit = !mEdit;
                    mDeletePosition = -1;
                    mRecycler.getAdapter().notifyDataSetChanged();
                });
            }
        } else if (mDeleteButton != 0) {
            mToolBar.deleteButton(mDeleteButton);
            mDeleteButton = 0;
        }
    }

    /**
     * HashSet.add returns false on a repeat, so the first repeated name is reported and stops the
     * check. Names match exactly and empty names are skipped. Example: Fall, Spring, Fall alerts
     * on the second Fall.
     */
    private boolean _hasDuplicates() {
        Set<String> names = new HashSet();
        for (SchoolTerm term : mSchoolTerms) {
            String name = term.getName();
            if (!TextUtils.isEmpty(name) && !names.add(name)) {
                showAlert(String.format(getString(R.string.already_exists), name));
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the teacher's full term list, including the school-year terms this screen hides.
     */
    private boolean _matchesSchoolYear(String termName) {
        for (SchoolTerm each : mTeacher.getSchoolTerms()) {
            if (each.isSchoolYear() && termName.equals(each.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the name in the current term setting and in each class, its students and its
     * grading symbols, in each period, and in the teacher's grading symbols. Each object changed
     * is marked dirty and saved; TextUtils.equals also matches two nulls.
     */
    private void _renameAllSchoolTerms(String oldTerm, String newTerm) {
        if (TextUtils.equals(mTeacher.getCurrentTermName(), oldTerm))
            mTeacher.setCurrentTermName(newTerm);
        for (SchoolClass clazz : mTeacher.getClasses()) {
            if (TextUtils.equals(clazz.getTermName(), oldTerm)) {
                clazz.setTermName(newTerm);
                clazz.setDirty(true);
                clazz.save();
            }
            for (Student student : clazz.getStudents()) {
                if (TextUtils.equals(student.getTermName(), oldTerm)) {
                    student.setTermName(newTerm);
                    student.setDirty(true);
                    student.save();
                }
            }
            // Gathers both grading-symbol lists of the class, for false and for true, into one new
            // list.
            ArrayList<GradingSymbol> symbols = new ArrayList(clazz.getGradingSymbols(false));
            symbols.addAll(clazz.getGradingSymbols(true));
            for (GradingSymbol symbol : symbols) {
                if (TextUtils.equals(symbol.getTermName(), oldTerm)) {
                    symbol.setTermName(newTerm);
                    symbol.setDirty(true);
                    symbol.save();
                }
            }
        }
        for (Period period : mTeacher.getPeriods()) {
            if (TextUtils.equals(period.getTermName(), oldTerm)) {
                period.setTermName(newTerm);
                period.setDirty(true);
                period.save();
            }
        }
        ArrayList<GradingSymbol> symbols = new ArrayList(mTeacher.getGradingSymbols(false));
        symbols.addAll(mTeacher.getGradingSymbols(true));
        for (GradingSymbol symbol : symbols) {
            if (TextUtils.equals(symbol.getTermName(), oldTerm)) {
                symbol.setTermName(newTerm);
                symbol.setDirty(true);
                symbol.save();
            }
        }
    }

    /**
     * Every term is checked before any is saved, so a failure leaves nothing written. The order
     * is: check, save changed and deleted terms, reload, rewrite references to renamed terms, and
     * reset the current term if its name has gone.
     */
    private boolean validateAndSave() {
        if (_hasDuplicates())
            return false;
        for (SchoolTerm term : mSchoolTerms) {
            // Terms flagged as eternity skip validation here but are still saved below when dirty.
            if (term.isEternity())
                continue;
            if (!term.isValid(this))
                return false;
            // Only changed terms are compared with school-year names, so an unchanged term keeps
            // its name.
            if (term.isDirty() && _matchesSchoolYear(term.getName())) {
                showAlert(String.format(getString(R.string.looks_like_a_year), term.getName()));
                return false;
            }
        }
        for (SchoolTerm term : mSchoolTerms) {
            if (term.isDirty())
                term.save();
        }
        for (SchoolTerm term : mDeletedSchoolTerms) {
            // A deleted term with local id 0 was never stored, so it is dropped without a save.
            if (term.isDirty() && term.getLocalId() != 0)
                term.save();
        }
        mDeletedSchoolTerms.clear();
        // After the reload the rename loop reads old names from the saved terms.
        mTeacher.reloadSchoolTerms();
        for (SchoolTerm term : mTeacher.getSchoolTerms()) {
            // Update all references to the old name. Only for name changes.
            if (term.getOldName() != null) {
                _renameAllSchoolTerms(term.getOldName(), term.getName());
                // Clearing the old name and saving keeps the next save from rewriting the same
                // references again.
                term.setOldName(null);
                term.setDirty(true);
                term.save();
            }
        }
        // If the current school term no longer exists, reset it.
        String currentName = mTeacher.getCurrentTermName();
        // The current name is kept when any term, school years included, still has it.
        for (SchoolTerm term : mTeacher.getSchoolTerms()) {
            if (TextUtils.equals(currentName, term.getName())) {
                return true;
            }
        }
        // The admin's own teacher falls back to the latest term name; any other teacher is cleared
        // to null and saved.
        if (mTeacher.isAdminSelf())
            mTeacher.setCurrentTermName(mTeacher.getLatestTermName());
        else {
            mTeacher.setCurrentTermName(null);
            mTeacher.setDirty(true);
            mTeacher.save();
        }
        return true;
    }

    protected void onPhotoDownload(Intent data) {
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter {
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) SchoolTermsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // getItemViewType depends only on mEdit, so all rows share one layout at a time.
            if (viewType == EDIT_ROW) {
                View view = inflater.inflate(R.layout.row_edit_period, parent, false);
                ViewHolder vh = new EditViewHolder(view);
                return vh;
            } else {
                View view = inflater.inflate(R.layout.row_period, parent, false);
                ViewHolder vh = new ViewHolder(view);
                return vh;
            }
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder vh = (ViewHolder) holder;
            final SchoolTerm term = mSchoolTerms.get(position);
            vh.label.setText(term.getName());
            vh.label.setHint(R.string.term_name);
            // Each field carries its term as a tag so it can be found from the view.
            vh.label.setTag(term);
            // A name is committed only when focus leaves and after trimming; typing " Fall " over
            // Fall changes nothing.
            vh.label.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    String text = vh.label.getText().toString().trim();
                    if (!text.equals(term.getName())) {
                        // Keep the original name.
                        if (term.getLocalId() != 0 && TextUtils.isEmpty(term.getOldName()))
                            term.setOldName(term.getName());
                        // The old name is kept only for stored terms and only on the first rename,
                        // so Fall to Autumn to Q1 keeps Fall for rewriting references.
                        term.setName(text);
                        term.setDirty(true);
                        mModified = true;
                    }
                }
            });
            // Posted so the focus request runs once the row is attached.
            if (mFocusLast && position == mSchoolTerms.size() - 1) {
                vh.label.post(() -> {
                    vh.label.requestFocus();
                    mFocusLast = false;
                });
            }
            // A start date of 0 shows as empty; the end date below does the same.
            if (term.getStartDate() != 0)
                vh.minValue.setText(Dates.toAbbrevDateString(term.getStartDate()));
            else
                vh.minValue.setText("");
            vh.minValue.setTag(term);
            // mModified is set on the tap itself, before any date is chosen.
            vh.minValue.setOnClickListener(view -> {
                SchoolTerm.showDatePicker((TextView)view, true, getFragmentManager());
                mModified = true;
            });
            if (term.getEndDate() != 0)
                vh.maxValue.setText(Dates.toAbbrevDateString(term.getEndDate()));
            else
                vh.maxValue.setText("");
            vh.maxValue.setTag(term);
            vh.maxValue.setOnClickListener(view -> {
                SchoolTerm.showDatePicker((TextView)view, false, getFragmentManager());
                mModified = true;
            });
            if (holder instanceof EditViewHolder) {
                EditViewHolder eh = (EditViewHolder) holder;
                // The row's bind position is kept as a tag; a tap marks it and rebinds so only
                // that row shows its red X.
                eh.delete.setTag(position);
                eh.delete.setOnClickListener(view -> {
                    mDeletePosition = (Integer) view.getTag();
                    mRecycler.getAdapter().notifyDataSetChanged();
                });
                if (position == mDeletePosition) {
                    eh.redX.setVisibility(View.VISIBLE);
                    eh.redX.setTag(term);
                    // An admin deletes after a confirmation; other users may only delete terms
                    // with no references and not flagged as school terms.
                    eh.redX.setOnClickListener(view -> {
                        SchoolTerm term1 = (SchoolTerm) view.getTag();
                        if (mApp.isAdmin()) {
                            String msg = String.format(getString(R.string.are_you_sure_you_want_to_delete_s_this_cannot_be_undone), term1.getName());
                            showConfirmDialog(msg, () -> _deleteTerm(term1));
                        } else {
                            // Only terms without references that aren't school terms can be deleted.
                            if (term1.hasReferences() || (!mApp.isAdmin() && term1.getIsSchoolVal() == SchoolTerm.IsSchoolVal.True)) {
                                String msg = String.format("Cannot delete \"%s\", because it has classes or students.", term1.getName());
                                showAlert(msg);
                            } else {
                                _deleteTerm(term1);
                            }
                        }
                    });
                } else {
                    eh.redX.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Removes the term through the teacher, keeps it for validateAndSave, clears the red X,
         * then rebuilds the list from the teacher.
         */
        private void _deleteTerm(SchoolTerm term) {
            mTeacher.deleteSchoolTerm(term);
            mDeletedSchoolTerms.add(term);
            mModified = true;
            mDeletePosition = -1;
            if (mSchoolTerms.isEmpty())
                mEdit = false;
            _initSchoolTerms();
            mRecycler.getAdapter().notifyDataSetChanged();
        }

        public int getItemCount() {
            return mSchoolTerms.size();
        }

        public int getItemViewType(int position) {
            return mEdit ? EDIT_ROW : NORMAL_ROW;
        }

        /**
         * Edit rows add the delete icon and the red X that confirms a delete.
         */
        private class EditViewHolder extends ViewHolder {
            public ImageView delete;
            public ImageView redX;

            public EditViewHolder(View view) {
                super(view);
                delete = (ImageView) view.findViewById(R.id.delimage);
                redX = (ImageView) view.findViewById(R.id.redx);
            }
        }

        /**
         * Date fields are clickable but not focusable, so a tap opens the picker instead of the
         * keyboard; every field is disabled for read-only accounts.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            public EditText label;
            public EditText minValue;
            public EditText maxValue;

            public ViewHolder(View view) {
                super(view);
                label = (EditText) view.findViewById(R.id.name);
                label.setEnabled(!mAccount.isReadOnly());
                minValue = (EditText)view.findViewById(R.id.start);
                minValue.setFocusable(false);
                minValue.setClickable(true);
                minValue.setEnabled(!mAccount.isReadOnly());
                maxValue = (EditText)view.findViewById(R.id.end);
                maxValue.setFocusable(false);
                maxValue.setClickable(true);
                maxValue.setEnabled(!mAccount.isReadOnly());
            }
        }
    }

}
