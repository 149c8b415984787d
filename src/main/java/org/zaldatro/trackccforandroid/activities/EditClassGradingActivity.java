/*
 * Edits one grading type for every student of a class on the selected date. The screen has a
 * max-points box, class-level notes and a list with one editable grade per student. Switching
 * grading type, date or unit, sorting, and leaving the screen all run _saveChanges first, post
 * teacher data when mModified is set, and then call _updateView to reload gradings for the date
 * and redraw. Row edits go straight into student Grading objects through OnPointsEditDoneListener,
 * while max points and notes are only read back from their fields at save time.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ExportCsv;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.widgets.CalendarControl;
import org.zaldatro.trackccforandroid.widgets.ComboBox;
import org.zaldatro.trackccforandroid.widgets.NavigationControl;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * Acts as the calendar's adapter so that days with stored gradings can be marked, and listens to
 * the navigation control that switches grading type.
 */
public class EditClassGradingActivity extends StudentPickerActivity
        implements CalendarControl.CalendarAdapter, NavigationControl.NavigationListener {
    private ComboBox mMaxPointsCombo;
    private RecyclerView mRecycler;
    private Grading.GradingType mGradingType;
    private Grading mClassGrading;
    /**
     * Dialog id passed to showConfirmDialog and matched in onConfirmClicked to route the clear-all
     * confirmation.
     */
    private static final int CONFIRM_CLEAR_ALL = 2;

    /**
     * True as soon as any student has a grading of the current type, recorded or not; this decides
     * whether the ClearAll toolbar button is added.
     */
    private boolean showClearAll() {
        for (Student student : mClass.getStudents()) {
            if (student.hasGrading(mGradingType))
                return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) return;

        setContentView(R.layout.activity_edit_class_grading);

        mMaxPointsCombo = (ComboBox) findViewById(R.id.max_points);

        int position = getIntent().getExtras().getInt("Position");
        mGradingType = mClass.getGradingTypes().get(position);
        // The Symbol unit is kept only when a recorded grading of this type exists; otherwise the
        // app-wide unit becomes Point, because rows are read-only in Symbol unit (see
        // onBindViewHolder).
        if (mApp.getGradingUnit() == Grading.Unit.Symbol) {
            if (!_hasGradings()) {
                mApp.setGradingUnit(Grading.Unit.Point);
            }
        }

        ArrayList<NavigationControl.NavigationItem> navigationItems = new ArrayList<>();
        NavigationControl navigationControl = (NavigationControl) findViewById(R.id.grading_type);
        navigationControl.setItems(navigationItems);
        navigationControl.setListener(this);

        for (Grading.GradingType gradingType : mClass.getGradingTypes()) {
            // Each item's tag holds its GradingType, which onChanged casts back to switch
            // mGradingType.
            navigationItems.add(new NavigationControl.NavigationItem(gradingType.toString(mClass), gradingType));
        }

        navigationControl.setItems(navigationItems);
        navigationControl.setSelected(position);

        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(),
                DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerViewAdapter());

        _updateView();
    }

    /**
     * mRefresh is set before opening the symbols, statistics or student grading screens, so the
     * view reloads once on return and the flag is then cleared.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mRefresh) {
            _updateView();
            mRefresh = false;
        }
    }

    /**
     * Saves and posts when the screen stops, then resets mModified so a later stop does not post
     * the same changes again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (_saveChanges() && mModified) {
            getWeb().postTeacherData();
            mModified = false;
        }
    }

    @Override
    protected void updateNavigationBar() {
        super.updateNavigationBar();
        setLeftButtonOnClickListener(view -> {
            if (_saveChanges()) {
                if (mModified) {
                    getWeb().postTeacherData();
                }
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean hasDataOnDate(GregorianCalendar date) {
        return getDb().hasGradings(mClass, mGradingType, date.getTimeInMillis());
    }

    @Override
    public void onDateChanged(CalendarControl calendarControl, GregorianCalendar date) {
        if (_saveChanges()) {
            if (mModified) {
                getWeb().postTeacherData();
                mModified = false;
            }
            super.onDateChanged(calendarControl, date);
            _updateView();
        } else {
            Utils.wtf();
        }
    }

    @Override
    public void onChanged(NavigationControl navigationControl, NavigationControl.NavigationItem selectedItem) {
        if (_saveChanges()) {
            if (mModified) {
                getWeb().postTeacherData();
                mModified = false;
            }

            mGradingType = (Grading.GradingType) selectedItem.tag;

            _updateView();
        } else {
            Utils.wtf();
        }
    }

    @Override
    protected void addClearAllButton() {
        super.addClearAllButton();
        if (showClearAll()) {
            mToolBar.addButton(ToolbarButton.Name.ClearAll, view ->
                    showConfirmDialog(getString(R.string.mark_all_not_recorded), CONFIRM_CLEAR_ALL, true, false));
        }
    }

    @Override
    protected void addExportCSVButton() {
        mToolBar.addButton(ToolbarButton.Name.ExportCSV, view ->
                ExportCsv.exportCsvPromptingForPeriod(mClass.getTeacher(), this));
    }

    @Override
    public void exportCsvForPeriod(Period period) {
        String csv = ExportCsv.csvOfGradingsForClass(mClass, period);
        // For a class "Math" and period "Term 1" the name is "Grading - Math - Term 1".
        String fileName = "Grading - " + mClass.getName() + " - " + period.getName();
        ExportCsv.writeCsv(csv, fileName, this);
    }

    @Override
    protected void addExtraToolbarButtons() {
        mToolBar.addButton(ToolbarButton.Name.GradingUnit, view ->
            showOptionDialog(getString(R.string.select_grading_unit_title), Grading.getUnitMenuItems(mClass),
                    mApp.getGradingUnit().intValue(), value -> {
                        // Saves under the old unit first, because _saveChanges reads the
                        // max-points field according to the current unit; then the new unit is
                        // applied and rows are redrawn with its read-only state and percent sign.
                        if (_saveChanges()) {
                            Grading.Unit unit = Grading.Unit.fromInt(value);
                            mApp.setGradingUnit(unit);
                            _updateView();
                        } else {
                            Utils.wtf();
                        }
                    }));

        mToolBar.addButton(ToolbarButton.Name.GradingSymbols, view -> {
            startActivityForResult(GradingSymbolsActivity.class, GRADING_SYMBOLS_ACTIVITY, null, false);
            mRefresh = true;
        });
    }

    @Override
    protected void addStatisticsButton() {
        mToolBar.addButton(ToolbarButton.Name.Statistics, view -> {
            HashMap<String, Object> data = new HashMap<>();
            data.put("ClassId", mClass.getLocalId());
            startActivity(ClassGradingStatisticsActivity.class, data, false);
            mRefresh = true;
        });
    }

    /**
     * Unlike showClearAll, a grading only counts here if isRecorded() is true.
     */
    private boolean _hasGradings() {
        for (Student student : mClass.getStudents()) {
            if (student.getGrading(mGradingType) != null && student.getGrading(mGradingType).isRecorded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads gradings for the current date and sorts students. Rows and their click handlers
     * index into this sorted list, so the sort must happen before the adapter is notified.
     */
    private void _updateView() {
        mClass.loadGradings(mApp.getDateMillis());
        Collections.sort(mClass.getStudents(), new Student.Comparator());

        EditText notesView = (EditText) findViewById(R.id.notes);
        mClassGrading = mClass.getClassGrading(mGradingType);
        // With no class grading for this type, the notes field is cleared.
        notesView.setText(mClassGrading != null ? mClassGrading.getNotes() : null);
        notesView.setEnabled(!mAccount.isReadOnly());

        EditText maxPointsView = mMaxPointsCombo.getEditBox();
        maxPointsView.setText(mClass.getGradingMaxStringValueForEdit(mGradingType));
        maxPointsView.setFilters(new InputFilter[]{new Grading.Filter(true)});
        maxPointsView.setEnabled(!mAccount.isReadOnly());
        // Max points can only be edited in Point unit; in Percent or Symbol the box is hidden.
        mMaxPointsCombo.setVisibility(mApp.getGradingUnit() != Grading.Unit.Point ? View.GONE : View.VISIBLE);
        mRecycler.getAdapter().notifyDataSetChanged();
        updateToolbarButtons();
    }

    /**
     * Clearing focus ends any edit in progress before the fields are read. All writes below are
     * bracketed by beginFastSave and endFastSave.
     */
    private boolean _saveChanges() {
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }

        mApp.beginFastSave();

        String notes = ((EditText) findViewById(R.id.notes)).getText().toString().trim();
        Utils.assertTrue(notes != null);
        // Compares trimmed notes to the stored notes, with null or empty stored notes treated as
        // "". For example, stored null and a field of "  " trims to "", so nothing is written.
        if (!notes.equals(mClassGrading != null && !TextUtils.isEmpty(mClassGrading.getNotes()) ?
                mClassGrading.getNotes() : "")) {
            mClass.setGradingDescription(mGradingType, notes, mApp.getDateMillis());
            mModified = true;
        }

        // Read before the max value is parsed, because both the fallback and the Percent check
        // below depend on it.
        boolean anyDirtyGradings = mClass.anyDirtyGradings();
        double maxValue;
        String maxValueStr = mMaxPointsCombo.getEditBox().getText().toString().trim();

        // fallback used when the max points field can't be parsed
        if (mApp.getGradingUnit() == Grading.Unit.Percent && anyDirtyGradings) {
            // This fallback only survives when parseDouble throws, e.g. for an empty field.
            maxValue = 100;
        } else {
            maxValue = Grading.NOT_RECORDED;
        }

        try {
            maxValue = Utils.parseDouble(maxValueStr);
        } catch (NumberFormatException e) {
            // nop
        }

        if (mApp.getGradingUnit() == Grading.Unit.Percent && maxValue == 100 && !anyDirtyGradings) {
            maxValue = mClass.getGradingRawMaxValue(mGradingType);
        }

        // The class max is written only when it differs from the stored raw max.
        if (maxValue != mClass.getGradingRawMaxValue(mGradingType)) {
            mClass.setGradingMaxValue(mGradingType, maxValue, mApp.getDateMillis());
            mModified = true;
        }

        // mModified may already be true from earlier row edits, so class gradings are saved in
        // that case too.
        if (mModified) {
            mClass.saveClassGradings();
        }

        // Every student gets a grading of this type for the date if missing, so the max value
        // reaches all of them. Each student's gradings are saved whether or not anything changed.
        for (Student student : mClass.getStudents()) {
            Grading grading;

            grading = student.getGradings().get(mGradingType);
            if (grading == null) {
                grading = student.addGradingForDate(mGradingType, mApp.getDateMillis());
            }
            if (maxValue != grading.getRawMaxValue()) {
                grading.setMaxValue(maxValue);
                mModified = true;
            }

            student.saveGradings();
        }

        mApp.endFastSave();

        // Every path that reaches this line returns true; the Utils.wtf branches in callers handle
        // a false result.
        return true;
    }

    @Override
    protected void onConfirmClicked(long id) {
        if (id == CONFIRM_CLEAR_ALL) {
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }

            mApp.beginFastSave();

            mClass.clearGradings(mGradingType);
            if (mClassGrading != null) {
                mClassGrading.setMaxValue(Grading.NOT_RECORDED);
            }

            boolean callSetNotes = false;
            if (mClassGrading != null && !TextUtils.isEmpty(mClassGrading.getNotes())) {
                mClassGrading.setNotes(null);
                callSetNotes = true;
            }
            // The class grading is marked dirty when notes were removed, so the isDirty check
            // below saves it.
            if (callSetNotes) {
                mClassGrading.setDirty(true);
            }
            if (mClassGrading != null && mClassGrading.isDirty()) {
                mClass.saveClassGradings();
            }

            mApp.endFastSave();

            _updateView();
            updateToolbarButtons();
            mRecycler.getAdapter().notifyDataSetChanged();
            getWeb().postTeacherData();
            mModified = false;
        }
    }

    @Override
    protected void onStudentsSorted() {
        if (_saveChanges()) {
            _updateView();
        }
    }

    /**
     * Handles the end of a points edit in a row. The student comes from the tag set in
     * onBindViewHolder. A missing grading is created for the date with the class max.
     */
    private class OnPointsEditDoneListener implements Grading.OnPointsEditDoneListener {

        @Override
        public void onPointsEditDone(EditText pointsEdit, boolean isMaxChange) {
            Student student = (Student) pointsEdit.getTag();
            double value = Grading.doubleValue(pointsEdit.getText().toString().trim(), isMaxChange);
            Grading grading = student.getGrading(mGradingType);
            if (grading == null) {
                grading = student.addGradingForDate(mGradingType, mApp.getDateMillis());
                grading.setMaxValue(mClass.getGradingMaxValue(mGradingType));
            }

            // A max change updates the class-wide max rather than this student. In Percent unit
            // the value is stored as a percentage.
            if (isMaxChange) {
                mClass.setGradingMaxValue(grading.getGradingType(), value, mApp.getDateMillis());
            } else {
                if (mApp.getGradingUnit() == Grading.Unit.Percent) {
                    grading.setPercentage(value);
                } else {
                    grading.setValue(value, true);
                }
            }

            // Changes are only recorded in memory here; they are persisted by the next
            // _saveChanges.
            mModified = true;
            updateToolbarButtons();
        }
    }

    /**
     * Shows one row per student, in the order of mClass.getStudents().
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) EditClassGradingActivity.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_grading_edit_arrow, parent, false);
            return new EditClassGradingActivity.ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mClass.getStudents().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            EditClassGradingActivity.ViewHolder holder = (EditClassGradingActivity.ViewHolder) viewHolder;
            Student student = mClass.getStudents().get(position);
            Grading grading = student.getGrading(mGradingType);
            // The old watcher is removed before setText. Otherwise filling a recycled row could
            // fire afterTextChanged, which with an empty max field would show the alert and clear
            // the text.
            if (holder.textWatcher != null) {
                holder.editText.removeTextChangedListener(holder.textWatcher);
            }

            student.setThumbnailInView(holder.imageView);
            holder.textView.setText(student.getName());
            if (grading != null && grading.isRecorded()) {
                holder.editText.setText(grading.getDisplayValue(mClass, false));
            } else {
                holder.editText.setText("");
            }
            holder.editText.setTag(student);

            // Rows are read-only for a read-only account or in Symbol unit: transparent
            // background, start gravity and no focus on touch.
            boolean readonly = mAccount.isReadOnly() || mApp.getGradingUnit() == Grading.Unit.Symbol;

            holder.editText.setBackgroundColor(
                    readonly ? Color.argb(0, 0, 0, 0) :
                    ContextCompat.getColor(App.getContext(), R.color.whiter_gray));
            holder.editText.setGravity((readonly ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
            holder.editText.setFocusableInTouchMode(!readonly);

            Grading.setPointsListeners(holder.editText, false, new EditClassGradingActivity.OnPointsEditDoneListener());

            holder.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // no-op
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // no-op
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // In Point unit, typing a grade while max points is empty shows an alert and
                    // clears the input. The clear fires afterTextChanged again with empty text,
                    // which fails the length check, so it does not loop.
                    if (mApp.getGradingUnit() == Grading.Unit.Point &&
                            TextUtils.isEmpty(mMaxPointsCombo.getEditBox().getText().toString().trim()) &&
                            s.toString().length() > 0) {
                        showAlert(getString(R.string.fill_in_max_points_first));
                        s.clear();
                    }
                }
            };
            holder.editText.addTextChangedListener(holder.textWatcher);

            holder.percentSign.setVisibility(mApp.getGradingUnit() != Grading.Unit.Percent ?
                    View.INVISIBLE : View.VISIBLE);

            // Uses the position captured at bind time. The bounds check covers the student list
            // having shrunk since then. The chosen class and student are set on the current user
            // before the student grading screen opens.
            holder.itemView.setOnClickListener(view -> {
                if (position >= 0 && position < mClass.getStudents().size()) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("Position", position);
                    mRefresh = true;
                    mApp.getCurrentUser().setSchoolClass(mClass);
                    mApp.getCurrentUser().setStudent(mClass.getStudents().get(position));
                    startActivity(StudentGradingActivity.class, position, data, true);
                } else {
                    Utils.wtf();
                }
            });
        }
    }

    /**
     * Holds the row views and the row's current TextWatcher, so the next bind can detach it.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public EditText editText;
        public TextView percentSign;
        public TextWatcher textWatcher;

        public ViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.rowimage);
            this.textView = (TextView) view.findViewById(R.id.rowview);
            this.editText = (EditText) view.findViewById(R.id.edit_grading);
            this.percentSign = (TextView) view.findViewById(R.id.pctsign);
        }
    }
}
