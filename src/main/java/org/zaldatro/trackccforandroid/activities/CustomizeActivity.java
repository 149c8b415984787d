/*
 * Lets the user edit one list of labelled legends, picked by the "Mode" intent extra, either for
 * the current school class (Aika, Behavior, Grading, Attendance) or for the current teacher
 * (StudentProperty, GradeLevel). onCreate resolves the type and owner, _loadData fills mLegends
 * from the database or from defaults, and RecyclerViewAdapter shows one editable row per legend.
 * Renames, additions, deletions and copies from another class work on mLegends and mDeletedLegends
 * and set mModified. _saveData then saves every kept and deleted legend, reloads the owner's names
 * and posts user data. _updateView must follow each change so the toolbar and rows match the list.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.AikaLegend;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceLegend;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.BehaviorLegend;
import org.zaldatro.trackccforandroid.objects.GradeLevel;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.StudentPropertyLegend;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.widgets.ToolbarButton;

/**
 * The screen holds one legend type for its whole life, except that Attendance switches between
 * check-in and check-out lists through the toolbar, which reloads the data.
 */
public class CustomizeActivity extends BaseActivity {

    /**
     * Set by any rename, switch toggle, creation, deletion or copy. It decides whether _saveData
     * writes anything, and it is returned to the caller as the "modified" extra on both Done and
     * Cancel.
     */
    private boolean mModified;
    /**
     * True while delete mode is on; the delete toolbar button flips it, and rows then show their
     * delete icon.
     */
    private boolean mDelete;
    /**
     * Adapter position of the row whose red X is shown in delete mode, or -1 when no row is
     * picked.
     */
    private int mDeletePosition;
    /**
     * Running counter for generated "new" labels. It is reset only by _loadData, so successive
     * creations keep counting upward.
     */
    private int nNewLegends;
    private Teacher mTeacher;
    private SchoolClass mClass;
    /**
     * Wildcard list, so nothing can be added to it in place; _addLegend builds a new sorted list
     * instead.
     */
    private ArrayList<? extends Legend> mLegends;
    /**
     * Legends removed in this session, flagged as deleted and kept here so that _saveData can save
     * them too.
     */
    private ArrayList<Legend> mDeletedLegends;
    /**
     * Eligible classes in the order shown by the copy dialog, so the chosen index maps straight to
     * a class.
     */
    private ArrayList<SchoolClass> mOtherClasses;
    private RecyclerView mRecycler;
    private TextView mHelpText;
    private LinearLayout mHeader;
    /**
     * Whether label fields are editable, taken from the account permission for this legend type.
     */
    private boolean mIsEnabled;

    /**
     * onCreate matches the "Mode" extra against these constant names.
     */
    public enum LegendType {
        GradeLevel,
        StudentProperty,
        Attendance,
        Aika,
        Behavior,
        Grading,
    }

    private LegendType mLegendType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }
        setContentView(R.layout.activity_customize);
        mHelpText = findViewById(R.id.help_text);
        mHeader = findViewById(R.id.header);

        // The extra must equal a LegendType name exactly, as the comparisons are case-sensitive.
        String mode = getIntent().getStringExtra("Mode");
        if (mode != null) {
            if (mode.equals(LegendType.Attendance.toString())) {
                mLegendType = LegendType.Attendance;
            }
            // An Attendance mode matches none of the branches in this chain, so the value set just
            // above stays in place.
            if (mode.equals(LegendType.Aika.toString())) {
                mLegendType = LegendType.Aika;
            } else if (mode.equals(LegendType.Behavior.toString())) {
                mLegendType = LegendType.Behavior;
            } else if (mode.equals(LegendType.Grading.toString())) {
                mLegendType = LegendType.Grading;
            } else if (mode.equals(LegendType.StudentProperty.toString())) {
                mLegendType = LegendType.StudentProperty;
            } else if (mode.equals(LegendType.GradeLevel.toString())) {
                mLegendType = LegendType.GradeLevel;
            }
        }
        if (mLegendType == null) {
            Utils.wtf();
            finish();
            return;
        }
        // Aika, Behavior and Grading each have their own permission; every other type needs full
        // access.
        switch (mLegendType) {
            case Aika: {
                mIsEnabled = mAccount.allowCustomizeAika();
                break;
            }
            case Behavior: {
                mIsEnabled = mAccount.allowCustomizeBehavior();
                break;
            }
            case Grading: {
                mIsEnabled = mAccount.allowCustomizeGrading();
                break;
            }
            default: {
                mIsEnabled = mAccount.isFullAccess();
                break;
            }
        }

        // Student properties and grade levels belong to the teacher; the other types belong to the
        // current class, whose teacher is also kept for the copy and grade-level logic.
        if (mLegendType == LegendType.StudentProperty || mLegendType == LegendType.GradeLevel) {
            mTeacher = mApp.getCurrentUser().getTeacher();
        } else {
            mClass = mApp.getCurrentUser().getSchoolClass();
            mTeacher = mClass.getTeacher();
        }
        // Data must be loaded before the adapter and _updateView read mLegends.
        _loadData();
        mNavBar.createLeftCancelButton();
        mNavBar.createRightDoneButton();
        setRightButtonOnClickListener(view -> {
            // A failed save (a duplicate label) returns false and leaves the screen open, with the
            // alert from _hasDuplicates shown.
            if (_saveData()) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.putExtra("modified", mModified);
                setResult(RESULT_OK, intent);
                stopActivity();
            }
            return false;
        });

        setLeftButtonOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra("modified", mModified);
            setResult(RESULT_CANCELED, intent);
            stopActivity();
            return false;
        });

        mRecycler = findViewById(R.id.items);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new DividerItemDecoration(mRecycler.getContext(),
                DividerItemDecoration.VERTICAL));
        mRecycler.setAdapter(new RecyclerViewAdapter());
        _updateView();
    }

    /**
     * Checks a candidate label against every current legend. An empty label never counts as a
     * duplicate, so blank labels never block name generation.
     */
    private boolean _isDuplicateLabel(@NonNull String label) {
        if (!TextUtils.isEmpty(label)) {
            for (Legend legend : mLegends) {
                String labelStr = legend.getLabel();
                if (label.equals(labelStr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects non-empty labels into a set. The first label that fails to be added is reported in
     * an alert and stops the check; empty labels are ignored.
     */
    private boolean _hasDuplicates() {
        Set<String> labels = new HashSet<>();
        for (Legend legend : mLegends) {
            String s = legend.getLabel();
            if (!TextUtils.isEmpty(s)) {
                if (!labels.add(s)) {
                    String message = String.format(getString(R.string.already_exists), s);
                    showAlert(message);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Upper bound on how many legends the list may hold, and also the exclusive bound on a new
     * legend's type in _createLegend. Behavior and Grading allow one fewer than their number of
     * enum values.
     */
    private int _maxLegends() {
        switch (mLegendType) {
            case Aika: {
                return Aika.MAX_INDEX;
            }
            case Attendance: {
                return Attendance.AttendanceValue.values().length;
            }
            case Behavior: {
                return Behavior.BehaviorType.values().length - 1;
            }
            case Grading: {
                return Grading.GradingType.values().length - 1;
            }
            case GradeLevel: {
                return GradeLevel.MAX_INDEX;
            }
            case StudentProperty: {
                return StudentProperty.MAX_INDEX;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Rebuilds the toolbar from scratch on each call, then rebinds every row. Attendance gets no
     * add, delete or copy buttons, because its list always has one legend per attendance value.
     */
    private void _updateView() {
        _setCustomTitle();
        mToolBar.deleteAllButtons();
        if (mLegendType != LegendType.Attendance) {
            // The add button disappears once the list reaches _maxLegends, so _createLegend is not
            // offered past the bound.
            if (mLegends.size() < _maxLegends()) {
                ToolbarButton.Name name = ToolbarButton.Name.AddStudentProperty;
                switch (mLegendType) {
                    case Aika: {
                        name = ToolbarButton.Name.AddAikaType;
                        break;
                    }
                    case Behavior: {
                        name = ToolbarButton.Name.AddBehaviorType;
                        break;
                    }
                    case Grading: {
                        name = ToolbarButton.Name.AddGradingType;
                        break;
                    }
                    case GradeLevel: {
                        name = ToolbarButton.Name.AddGradeLevel;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                mToolBar.addButton(name, view -> _createLegend());
            }
            if (!mLegends.isEmpty()) {
                // StudentProperty falls through to this default name, as with the add button
                // above.
                ToolbarButton.Name name = ToolbarButton.Name.DeleteStudentProperty;
                switch (mLegendType) {
                    case Aika: {
                        name = ToolbarButton.Name.DeleteAikaType;
                        break;
                    }
                    case Behavior: {
                        name = ToolbarButton.Name.DeleteBehaviorType;
                        break;
                    }
                    case Grading: {
                        name = ToolbarButton.Name.DeleteGradingType;
                        break;
                    }
                    case GradeLevel: {
                        name = ToolbarButton.Name.DeleteGradeLevel;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                mToolBar.addButton(name, view -> {
                    // Toggling delete mode also clears any row picked earlier, so a stale red X is
                    // not shown.
                    mDelete = !mDelete;
                    mDeletePosition = -1;
                    _updateView();
                });
            }
            // Copying needs a class-level type, at least one other class of the teacher, and an
            // eligible source class with permission.
            if (mClass != null && mTeacher.getClasses().size() > 1 && _shouldAllowCopyFromClass()) {
                mToolBar.addButton(ToolbarButton.Name.CopyFromClass, view -> {
                    _selectClass();
                    _updateView();
                });
            }
        } else {
            if (mApp.showCheckInOutButton()) {
                mToolBar.addButton(isCheckout() ? ToolbarButton.Name.CheckinView : ToolbarButton.Name.CheckoutView, view -> {
                    // The current list is saved first; if the save fails, the mode stays as it is
                    // and nothing is reloaded.
                    if (_saveData()) {
                        // save attendance and go to checkin/checkout View
                        mApp.setTimeInClass(false);
                        // Flipping the checkout flag and then reloading brings in the other
                        // attendance list and changes the title.
                        mApp.setCheckout(!isCheckout());
                        _loadData();
                        _updateView();
                    }
                });
            } else {
                addToolbarHelp();
            }
        }
        // The help text shows only for an empty student property list; the header only for an
        // admin with at least one property, matching the switch row layout.
        mHelpText.setVisibility(mLegendType == LegendType.StudentProperty && mLegends.isEmpty() ? View.VISIBLE : View.GONE);
        mHeader.setVisibility(mLegendType == LegendType.StudentProperty && mApp.isAdmin() && !mLegends.isEmpty() ? View.VISIBLE : View.GONE);
        mRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Picks a title per type. Attendance depends on the current check-in/check-out mode, and the
     * generic activity title is used if no case sets one.
     */
    private void _setCustomTitle() {
        String title = null;
        switch (mLegendType) {
            case Aika: {
                title = getString(R.string.customize_aika_title);
                break;
            }
            case Behavior: {
                title = getString(R.string.customize_behavior_title);
                break;
            }
            case Attendance: {
                title = getString(mApp.isCheckout() ? R.string.customize_check_out_title : R.string.customize_check_in_title);
                break;
            }
            case Grading: {
                title = getString(R.string.customize_grading_title);
                break;
            }
            case StudentProperty: {
                title = Utils.toTitleCase(getString(R.string.additional_info));
                break;
            }
            case GradeLevel: {
                title = getString(R.string.grade_levels_title);
                break;
            }
            default: {
                break;
            }
        }
        if (title == null) {
            title = getString(R.string.title_activity_customize);
        }
        mNavBar.setTitle(title);
    }

    /**
     * Fills mLegends for the current type and owner. Every type except StudentProperty falls back
     * to default legends when the database has none, so a StudentProperty list can stay empty.
     */
    private void _loadLegends() {
        switch (mLegendType) {
            case Aika: {
                mLegends = getDb().loadAikaLegends(mClass);
                if (mLegends.isEmpty()) {
                    mLegends = mClass.initCustomAikaLegends();
                }
                break;
            }
            case Behavior: {
                mLegends = getDb().loadBehaviorLegends(mClass);
                if (mLegends.isEmpty()) {
                    mLegends = mClass.initCustomBehaviorLegends();
                }
                break;
            }
            case Grading: {
                mLegends = getDb().loadGradingLegends(mClass);
                if (mLegends.isEmpty()) {
                    mLegends = mClass.initCustomGradingLegends(mAccount.isFullAccess());
                }
                break;
            }
            case Attendance: {
                mLegends = getDb().loadAttendanceLegends(mClass.getTeacher(), isCheckout(), false);
                if (mLegends.isEmpty()) {
                    mLegends = mClass.initCustomAttendanceLegends(isCheckout());
                }
                // Pads the attendance list to one legend per attendance value, each saved right
                // away. With three stored legends and five values, the loop would create legends
                // for values 3 and 4 with their default names.
                for (int i = mLegends.size(); i < Attendance.AttendanceValue.values().length; ++i) {
                    AttendanceLegend legend = new AttendanceLegend(mClass.getTeacher(), Attendance.AttendanceValue.fromInteger(i), isCheckout());
                    legend.setLabel(Attendance.AttendanceValue.getDefaultNames(isCheckout())[i]);
                    legend.save();
                    _addLegend(legend);
                }
                Utils.assertTrue(AttendanceLegend.isValid((ArrayList) mLegends));
                break;
            }
            case StudentProperty: {
                mLegends = getDb().loadStudentPropertyLegends(mTeacher, false);
                break;
            }
            case GradeLevel: {
                mLegends = getDb().loadGradeLevels(mTeacher, false);
                if (mLegends.isEmpty()) {
                    mLegends = mTeacher.initCustomGradeLevels();
                }
                break;
            }
        }
    }

    /**
     * Resets the per-session state along with the list, so a reload from the check-in/check-out
     * toggle starts with no pending deletions and a fresh name counter.
     */
    private void _loadData() {
        nNewLegends = 0;
        mDeletePosition = -1;
        _loadLegends();
        mDeletedLegends = new ArrayList<>();
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Maps an adapter position to an index into mLegends. Only Attendance shifts it: with four
         * values, positions 0, 1, 2, 3 would show legends 1, 2, 3, 0.
         */
        private int _getItemIndex(int i) {
            if (mLegendType == LegendType.Attendance) {
                // attendance rows start at the second value and wrap around to the first
                i = (i + 1) % Attendance.AttendanceValue.values().length;
            }
            return i;
        }

        @Override
        public int getItemCount() {
            return mLegends.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resource = R.layout.row_customize_add;
            if (mLegendType == LegendType.Attendance) {
                resource = R.layout.row_customize;
            } else if (mLegendType == LegendType.StudentProperty && mApp.isAdmin()) {
                resource = R.layout.row_customize_switch;
            }
            View v = vi.inflate(resource, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Looks up all row views once per inflated row so binding does not search again.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {

            ImageView delImage;
            ImageView imageView;
            TextView textView;
            EditText editText;
            SwitchCompat adminSwitch;
            ImageView redX;

            public ViewHolder(View view) {
                super(view);
                delImage = view.findViewById(R.id.delimage);
                imageView = view.findViewById(R.id.rowimage);
                textView = view.findViewById(R.id.index);
                editText = view.findViewById(R.id.rowview);
                adminSwitch = view.findViewById(R.id.admin_switch);
                redX = view.findViewById(R.id.redx);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            ViewHolder viewHolder = (ViewHolder) holder;
            int i = _getItemIndex(pos);

            String value = null;
            Legend v = mLegends.get(i);
            viewHolder.editText.setTag(v);
            viewHolder.editText.setText(v.getLabel());
            viewHolder.editText.setEnabled(mIsEnabled);
            // A trimmed empty entry falls back to the legend's default name for its index, if it
            // has one. A grade-level rename first updates every student from the old label to the
            // new one, before setLabel replaces the old label that this call needs.
            viewHolder.editText.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    String newLabel = viewHolder.editText.getText().toString().trim();
                    if (TextUtils.isEmpty(newLabel) && v.getDefaultName(_getItemIndex(pos)) != null) {
                        newLabel = v.getDefaultName(_getItemIndex(pos));
                    }
                    String oldLabel = v.getLabel();
                    if (!newLabel.equals(oldLabel)) {
                        if (mLegendType == LegendType.GradeLevel) {
                            mTeacher.changeAllStudentsGradeLevels(oldLabel, newLabel);
                        }
                        v.setLabel(newLabel);
                        v.setDirty(true);
                        mModified = true;
                    } else if (TextUtils.isEmpty(newLabel)) {
                        v.setLabel(v.getDefaultName(_getItemIndex(pos)));
                    }
                }
            });
            if (viewHolder.adminSwitch != null) {
                // Admin-only is stored on the legend at once and marked dirty; it is written to
                // storage only by _saveData.
                viewHolder.adminSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    ((StudentPropertyLegend) v).setAdminOnly(isChecked);
                    v.setDirty(true);
                    mModified = true;
                });
            }

            switch (mLegendType) {
                case Grading: {
                    GradingLegend gv = (GradingLegend) v;
                    // Grading, Behavior and Aika show their zero-based type plus one, so type 0
                    // appears as "1"; student properties and grade levels show their index
                    // unchanged.
                    value = String.format(Locale.getDefault(), "%d", gv.getType().toInteger() + 1);
                    break;
                }
                case Behavior: {
                    BehaviorLegend bv = (BehaviorLegend) v;
                    value = String.format(Locale.getDefault(), "%d", bv.getType().toInteger() + 1);
                    break;
                }
                case Attendance: {
                    AttendanceLegend av = (AttendanceLegend) v;
                    // Attendance rows show an icon for their value instead of a number.
                    viewHolder.imageView.setImageResource(Attendance.imageIdForAttendanceValue(av.getType()));
                    break;
                }
                case Aika: {
                    AikaLegend av = (AikaLegend) v;
                    value = String.format(Locale.getDefault(), "%d", av.getTypeIndex() + 1);
                    break;
                }
                case StudentProperty: {
                    StudentPropertyLegend pv = (StudentPropertyLegend) v;
                    value = String.format(Locale.getDefault(), "%d", pv.getIndex());
                    if (viewHolder.adminSwitch != null) {
                        viewHolder.adminSwitch.setChecked(pv.isAdminOnly());
                    }
                    break;
                }
                case GradeLevel: {
                    GradeLevel gv = (GradeLevel) v;
                    value = String.format(Locale.getDefault(), "%d", gv.getIndex());
                    break;
                }
            }
            if (value != null) {
                viewHolder.textView.setText(value);
            }

            if (mDelete) {
                viewHolder.delImage.setVisibility(View.VISIBLE);
                // The position goes in the tag so the click handler knows which row was picked;
                // rebinding then shows the red X on that row only.
                viewHolder.delImage.setTag(pos);
                viewHolder.delImage.setOnClickListener(view -> {
                    mDeletePosition = (Integer) view.getTag();
                    _updateView();
                });
                if (pos == mDeletePosition) {
                    viewHolder.redX.setVisibility(View.VISIBLE);
                    // The red X carries the legend itself, so the delete acts on the bound object
                    // rather than on a position that may have shifted.
                    viewHolder.redX.setTag(v);
                    viewHolder.redX.setOnClickListener(view -> {
                        Legend al = (Legend) view.getTag();
                        _deleteLegend(al, true);
                    });
                } else {
                    viewHolder.redX.setVisibility(View.INVISIBLE);
                }
            } else {
                if (viewHolder.delImage != null) viewHolder.delImage.setVisibility(View.GONE);
                if (viewHolder.redX != null) viewHolder.redX.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Steps through the list from the first legend while each legend's type equals the counter,
     * and stops at the first mismatch. Grade levels and properties start at 1, the others at 0.
     * With types 0, 1, 3 the counter ends at 2. No legend is added when the resulting type reaches
     * _maxLegends.
     */
    private void _createLegend() {
        // use the first type not yet taken by the existing legends
        int type = (mLegendType == LegendType.GradeLevel || mLegendType == LegendType.StudentProperty) ? 1 : 0;
        Iterator<? extends Legend> iterator = mLegends.iterator();
        while (iterator.hasNext() && iterator.next().getTypeInt() == type) {
            ++type;
        }
        Legend legend = _createLegend(type);
        if (legend != null) {
            _addLegend(legend);
            mModified = true;
            _updateView();
        }
    }

    /**
     * Copies into a new list because the wildcard type of mLegends allows no add, then sorts with
     * Legend.Comparator so the new entry takes its ordered place.
     */
    private void _addLegend(Legend legend) {
        ArrayList<Legend> legends = new ArrayList<>(mLegends);
        legends.add(legend);
        Collections.sort(legends, new Legend.Comparator());
        mLegends = legends;
    }

    /**
     * Returns null when the type is not below _maxLegends. Student properties and grade levels
     * take their label from the type number. The other types draw from nNewLegends, moving on past
     * any label already in use: if the label for 1 is taken, the counter goes to 2 and tries
     * again.
     */
    private Legend _createLegend(int type) {
        Utils.assertTrue(mLegendType != LegendType.Attendance);
        Legend legend = null;
        if (type < _maxLegends()) {
            String label = null;
            int resourceId = 0;
            switch (mLegendType) {
                case Aika: {
                    legend = new AikaLegend(mClass, type);
                    resourceId = R.string.new_aika;
                    break;
                }
                case Behavior: {
                    legend = new BehaviorLegend(mClass, Behavior.BehaviorType.fromInteger(type));
                    resourceId = R.string.new_behavior;
                    break;
                }
                case Grading: {
                    legend = new GradingLegend(mClass, Grading.GradingType.fromInteger(type));
                    resourceId = R.string.new_grading;
                    break;
                }
                case StudentProperty: {
                    label = String.format(getString(R.string.new_property), type);
                    legend = new StudentPropertyLegend(mTeacher, type);
                    resourceId = R.string.new_property;
                    break;
                }
                case GradeLevel: {
                    label = String.format(getString(R.string.new_level), type);
                    legend = new GradeLevel(mTeacher, type);
                    resourceId = R.string.new_level;
                    break;
                }
                default: {
                    Utils.wtf();
                    return null;
                }
            }
            if (label == null) {
                do {
                    ++nNewLegends;
                    label = String.format(getString(resourceId), nNewLegends);
                } while (_isDuplicateLabel(label));
            }
            legend.setLabel(label);
        }
        return legend;
    }

    /**
     * Removes the legend from the list and records it in mDeletedLegends with its deleted flag
     * set, so _saveData saves it. With updateView false the caller refreshes later, as
     * _copyLegends does once at the end.
     */
    private void _doDeleteLegend(Legend legend, boolean updateView) {
        mLegends.remove(legend);
        mDeletedLegends.add(legend);
        legend.setDeleted(true);
        mModified = true;
        if (updateView) {
            mDeletePosition = -1;
            _updateView();
        }
    }

    /**
     * Refuses to delete a grading legend with a non-zero weight and shows an alert instead. A
     * grade level still held by students is deleted only after confirmation, once those students
     * are moved to the "not specified" label. Because of these cases a call can return with the
     * legend still in the list.
     */
    private void _deleteLegend(Legend legend, boolean updateView) {
        if (mLegendType == LegendType.Grading && ((GradingLegend) legend).getWeight() != 0.0) {
            showAlert(getString(R.string.fix_grading_allocation));
        } else if (mLegendType == LegendType.GradeLevel && mTeacher.hasStudentsWithGradeLevel(legend.getLabel())) {
            showConfirmDialog(getString(R.string.grade_level_alert), () -> {
                mTeacher.changeAllStudentsGradeLevels(legend.getLabel(),
                        getString(R.string.not_specified));
                _doDeleteLegend(legend, updateView);
            });
        } else {
            _doDeleteLegend(legend, updateView);
        }
    }

    /**
     * A class can serve as a copy source only if it is another, non-deleted class with both a name
     * and a term name.
     */
    private boolean _shouldAllowCopyLegendsFromClass(SchoolClass schoolClass) {
        return (schoolClass != mClass && !schoolClass.isDeleted() && schoolClass.getName() != null && schoolClass.getTermName() != null);
    }

    /**
     * Copying is offered only for Behavior, Grading and Aika, each with its account permission,
     * and only when at least one other class qualifies.
     */
    private boolean _shouldAllowCopyFromClass() {
        if (!((mLegendType == LegendType.Behavior && mAccount.allowCustomizeBehavior()) ||
                (mLegendType == LegendType.Grading && mAccount.allowCustomizeGrading()) ||
                (mLegendType == LegendType.Aika && mAccount.allowCustomizeAika()))) {
            return false;
        }
        for (SchoolClass otherClass : mTeacher.getClasses()) {
            if (otherClass != mClass && _shouldAllowCopyLegendsFromClass(otherClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the eligible classes and their "name (term)" labels in the same order, so index i in
     * the dialog picks mOtherClasses.get(i). The sort is applied to the list returned by
     * getClasses.
     */
    private void _selectClass() {
        mOtherClasses = new ArrayList<>();
        ArrayList<String> classNames = new ArrayList<>();
        ArrayList<SchoolClass> classes = mTeacher.getClasses();
        Collections.sort(classes, new SchoolClass.Comparator());
        for (SchoolClass otherClass : classes) {
            if (otherClass != mClass && _shouldAllowCopyLegendsFromClass(otherClass)) {
                mOtherClasses.add(otherClass);
                classNames.add(otherClass.getName() + " (" + otherClass.getTermName() + ")");
            }
        }
        showOptionDialog(getString(R.string.select_class), classNames.toArray(new String[0]), i -> _copyLegends(mOtherClasses.get(i)));
    }

    /**
     * Moves each legend loaded from the source class onto the current class and marks it dirty.
     * Nothing is written until _saveData; the copies and deletions are kept in memory until then.
     */
    private void _copyLegends(SchoolClass fromClass) {
        Utils.assertTrue(mLegendType != LegendType.Attendance && mLegendType != LegendType.StudentProperty && mLegendType != LegendType.GradeLevel);
        ArrayList<? extends Legend> legends;
        switch (mLegendType) {
            case Aika: {
                legends = fromClass.loadAikaLegends(false);
                break;
            }
            case Behavior: {
                legends = fromClass.loadBehaviorLegends(false);
                break;
            }
            case Grading: {
                legends = fromClass.loadGradingLegends(false);
                break;
            }
            default: {
                Utils.wtf();
                return;
            }
        }
        for (Legend legend : legends) {
            legend.setSchoolClass(mClass);
            legend.setDirty(true);
            int type = legend.getTypeInt();
            // This walks backwards because _deleteLegend removes from mLegends, which keeps the
            // remaining indices valid. Any legend holding the copied type is replaced, unless it is
            // kept, and then the copy is skipped. The view is refreshed once at the end.
            boolean kept = false;
            for (int i = mLegends.size() - 1; i >= 0; --i) {
                Legend curLegend = mLegends.get(i);
                if (curLegend.getTypeInt() == type) {
                    _deleteLegend(curLegend, false);
                    // A legend still in the list after _deleteLegend was refused (for example a
                    // grading legend with weight), so the copied legend of that type is dropped.
                    if (mLegends.contains(curLegend)) {
                        kept = true;
                    }
                }
            }
            if (!kept) {
                _addLegend(legend);
            }
        }
        mModified = true;
        _updateView();
    }

    /**
     * Clearing focus first fires the row's focus listener, so a label still being typed is
     * committed before the duplicate check. Returns false only on a duplicate; with no changes it
     * returns true without saving.
     */
    private boolean _saveData() {
        View focus = getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
        if (mModified) {
            if (_hasDuplicates()) {
                return false;
            }
            // Deleted legends are saved after the kept ones, each carrying the deleted flag set in
            // _doDeleteLegend.
            for (Legend item : mLegends) {
                item.save();
            }
            for (Legend item : mDeletedLegends) {
                item.save();
            }
            // After saving, the owner's cached names and values are rebuilt from the saved lists;
            // class-level types reload their data for the app's current date.
            switch (mLegendType) {
                case Aika: {
                    mClass.initAikaNames((ArrayList<AikaLegend>) mLegends);
                    mClass.loadAikas(mApp.getDateMillis());
                    break;
                }
                case Behavior: {
                    mClass.initBehaviorNames((ArrayList<BehaviorLegend>) mLegends);
                    mClass.loadBehaviors(mApp.getDateMillis());
                    break;
                }
                case Attendance: {
                    mClass.initAttendanceNames((ArrayList<AttendanceLegend>) mLegends, false, isCheckout());
                    mClass.loadAttendance(mApp.getDateMillis(), mApp.isCheckout());
                    break;
                }
                case Grading: {
                    mClass.initGradingNames((ArrayList<GradingLegend>) mLegends);
                    mClass.loadGradings(mApp.getDateMillis());
                    break;
                }
                case StudentProperty: {
                    mTeacher.loadStudentPropertyLegends();
                    break;
                }
                case GradeLevel: {
                    mTeacher.loadGradeLevels();
                    break;
                }
            }
            // Posting runs only when something changed, after all local saves and reloads.
            getWeb().postUserData();
        }
        return true;
    }
}
