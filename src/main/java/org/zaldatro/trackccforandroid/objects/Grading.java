/*
 * Models one grade entry (points out of a maximum, a type and a date, or a free-text note) for a
 * student in a school class, or a class-wide entry when no student is attached. Instances are
 * filled in, marked dirty by the value setters and persisted through save(), while inflate() and
 * deflate() translate the grading-specific flags to and from the shared mFlags bit field. Static
 * helpers load gradings through getDb(), compute per-type and weighted totals, and map percentages
 * to grading symbols. The formatting and view helpers pick output by the app-wide grading unit
 * (points, percent or symbol), and EditText inputs are tied to the same validation through Filter
 * and setPointsListeners.
 */
package org.zaldatro.trackccforandroid.objects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.WebUtils;

public class Grading extends DataObject {
    /**
     * Declaration order matters here: the comparators break date ties with compareTo, which
     * follows this order, so Notes sorts after every numbered type.
     */
    public enum GradingType {
        Homework(0, "Daily homework", "O"),
        PopQuiz(1, "Pop quiz", "P"),
        ClassExam(2, "Class exam", "Q"),
        TermProject(3, "Term project", "R"),
        Custom1(4, "Custom1", "S"),
        Custom2(5, "Custom2", "T"),
        Custom3(6, "Custom3", "U"),
        Custom4(7, "Custom4", "V"),
        Custom5(8, "Custom5", "W"),
        Custom6(9, "Custom6", "X"),
        Custom7(10, "Custom7", "Y"),
        Custom8(11, "Custom8", "Z"),
        Custom9(12, "Custom9", "A"),
        Custom10(13, "Custom10", "B"),
        Custom11(14, "Custom11", "C"),
        Custom12(15, "Custom12", "D"),
        Custom13(16, "Custom13", "E"),
        Custom14(17, "Custom14", "F"),
        Custom15(18, "Custom15", "G"),
        Custom16(19, "Custom16", "H"),
        Custom17(20, "Custom17", "I"),
        Custom18(21, "Custom18", "J"),
        Custom19(22, "Custom19", "K"),
        Custom20(23, "Custom20", "L"),
        Custom21(24, "Custom21", "M"),
        Custom22(25, "Custom22", "N"),
        Notes(1000, "Notes", "@");

        private final int mIntValue;
        private final String mName;
        /**
         * Each type carries a one-character index looked up by fromIndex(); Notes uses "@" rather
         * than a letter.
         */
        private final String mIndex;

        GradingType(int value, String name, String index) {
            mIntValue = value;
            mName = name;
            mIndex = index;
        }

        /**
         * Reverse lookups filled once by the static block below; get() on an unknown key yields
         * null, so fromInteger and fromIndex return null for values not declared here.
         */
        private static final Map<Integer, GradingType> intToEnum = new HashMap<>();
        private static final Map<String, GradingType> stringToEnum = new HashMap<>();

        static { // Build a reverse index
            for (GradingType gt : values()) {
                intToEnum.put(gt.toInteger(), gt);
                stringToEnum.put(gt.toIndex(), gt);
            }
        }

        public static GradingType fromInteger(int value) {
            return intToEnum.get(value);
        }

        public static GradingType fromIndex(String index) {
            return stringToEnum.get(index);
        }

        /**
         * Resolves a display name back to a type, trying the localized notes label first and
         * ignoring case only for that one. Without class-specific names, the position in the
         * default name array is the int value, so the third default name maps to fromInteger(2),
         * ClassExam. With custom names, the SparseArray key of the first exact match is used. An
         * unmatched name returns null in both branches.
         */
        public static GradingType fromString(String stringName, SchoolClass sc) {
            if (stringName.equalsIgnoreCase(App.getInstance().getResources().getString(R.string.grading_notes))) {
                return Notes;
            } else if (sc == null || sc.getGradingNames().size() == 0) {
                int n = 0;
                for (String name : getDefaultNames()) {
                    if (name.equals(stringName)) {
                        return fromInteger(n);
                    }
                    n++;
                }
                // not found
                return null;
            } else {
                SparseArray<String> names = sc.getGradingNames();
                int index = -1;
                for (int i = 0; i < names.size(); i++) {
                    if (stringName.equals(names.valueAt(i))) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    return fromInteger(names.keyAt(index));
                } else {
                    return null;
                }
            }
        }

        public static String[] getDefaultNames() {
            return App.getInstance().getResources().getStringArray(R.array.grading_types);
        }

        public int toInteger() {
            return mIntValue;
        }

        public String getName() {
            return mName;
        }

        public String toIndex() {
            return mIndex;
        }

        /**
         * Inverse of fromString: Notes uses the resource label, otherwise the int value indexes
         * the default names, or the class's SparseArray when it has any entries. Get() on that
         * array yields null when no name is stored for this type's value.
         */
        public String toString(SchoolClass sc) {
            if (this == Notes) {
                return App.getInstance().getResources().getString(R.string.grading_notes);
            } else if (sc == null || sc.getGradingNames().size() == 0) {
                String[] defaultNames = getDefaultNames();
                // Guards types whose value lies beyond the default array, for example a custom
                // type when the resource lists fewer names.
                if (mIntValue < defaultNames.length) {
                    return defaultNames[mIntValue];
                } else {
                    Utils.wtf(mIntValue + " is out of bounds");
                    return "???";
                }
            } else {
                return sc.getGradingNames().get(mIntValue);
            }
        }
    }

    /**
     * Orders newest first by comparing the long date difference by sign; casting it to int could
     * wrap and flip the sign for large gaps. Equal dates fall back to ascending type order.
     */
    public static class ReverseComparator implements java.util.Comparator<Grading> {
        @Override
        public int compare(Grading o1, Grading o2) {
            long result = o2.getDate() - o1.getDate();
            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            }
            return o1.getGradingType().compareTo(o2.getGradingType());
        }
    }

    /**
     * Oldest first, with the same sign-based date comparison and type tie-break as
     * ReverseComparator.
     */
    public static class Comparator implements java.util.Comparator<Grading> {

        @Override
        public int compare(Grading o1, Grading o2) {
            long result = o1.getDate() - o2.getDate();
            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            }
            return o1.getGradingType().compareTo(o2.getGradingType());
        }

    }

    public static ArrayList<Grading> loadForPeriod(Student student, SchoolClass sc, long startDate, long endDate) {
        return getDb().loadGradingsByPeriod(student, sc, startDate, endDate);
    }

    public static ArrayList<Grading> loadGradings(Student student) {
        return getDb().loadStudentGradings(student);
    }

    public static ArrayList<Grading> getGradingsForDate(Student student, long date) {
        return getDb().loadGradingsByDate(student, date);
    }

    /**
     * Display unit chosen app-wide; the int values match the positions produced by
     * getUnitMenuItems, points at 0, percents at 1, symbols at 2.
     */
    public enum Unit {
        Point(0, R.string.show_grade_points),
        Percent(1, R.string.show_grade_percents),
        Symbol(2, R.string.show_grade_symbols);

        private final int mIntValue;
        private final int mMenuStringId;

        Unit(int value, int menuStringId) {
            mIntValue = value;
            mMenuStringId = menuStringId;
        }

        private static final Map<Integer, Unit> intToEnum = new HashMap<>();

        static { // Build a reverse index
            for (Unit t : Unit.values()) {
                intToEnum.put(t.intValue(), t);
            }
        }

        public int intValue() {
            return mIntValue;
        }

        /**
         * Returns null for any int other than 0, 1 or 2.
         */
        public static Unit fromInt(int value) {
            return intToEnum.get(value);
        }

        public String menuText() {
            return App.getInstance().getString(mMenuStringId);
        }
    }

    /**
     * Sentinel for both an unentered value and an unset maximum; every check compares against it
     * exactly, so it must never be a real score.
     */
    public static final double NOT_RECORDED = -9999.0;
    public static final double DEFAULT_MAX_VALUE = 100.0;
    /**
     * Caps the length of a whole-number entry at four characters in isValidPointsString.
     */
    public static final double WHOLE_DIGITS_MAX = 4.0;
    private long mStudentId;
    private long mClassId;
    private GradingType mGradingType;
    private double mValue;
    private double mMaxValue;
    private long mDate;
    private String mNotes;
    private Student mStudent;
    /**
     * Grading-only flags kept as an enum set in memory and packed into mFlags by deflate().
     */
    private final EnumSet<GradingFlag> mGradingFlags;

    public static final String DESCRIPTION_NOT_RECORDED = "[not_recorded]";

    private enum GradingFlag {
        CUSTOM,
        MAX_MODIFIED
    }

    public Grading() {
        this(null, null);
    }

    public Grading(Student student) {
        this(student,  GradingType.Homework);
    }

    public Grading(Student student, GradingType type) {
        this(student, type, Calendars.today());
    }

    /**
     * A null student leaves both ids at zero, which is what isClassGrading() tests for. Value and
     * maximum start unrecorded, so getMaxValue() reports 100 until one is set.
     */
    public Grading(Student student, GradingType type, long date) {
        mStudent = student;
        mGradingType = type;
        if (student != null) {
            mStudentId = student.getLocalId();
            mClassId = mStudent.getCurrentClassId();
        }
        mValue = NOT_RECORDED;
        mMaxValue = NOT_RECORDED;
        mDate = date;
        mGradingFlags = EnumSet.noneOf(GradingFlag.class);
    }

    @Override
    public Grading save() {
        // Re-entrancy guard: a save() reached again while this one runs returns at once instead of
        // writing twice.
        if (mSaving) {
            return this;
        } else {
            mSaving = true;
        }
        // Ids are refreshed from the attached student so a change of that student's current class
        // is stored with the grading.
        if (mStudent != null) {
            mStudentId = mStudent.getLocalId();
            mClassId = mStudent.getCurrentClassId();
        }
        Utils.assertTrue("Grading class id = 0", mClassId != 0);
        // New rows (local id 0) are always marked modified, existing ones only when a setter
        // flagged them dirty.
        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }
        _save();
        mSaving = false;
        return this;
    }

    /**
     * Clears the dirty flag before writing and chooses insert or update by whether a local id has
     * been assigned yet.
     */
    public void _save() {
        setDirty(false);
        if (getLocalId() == 0) {
            getDb().insertGrading(this);
        } else {
            getDb().updateGrading(this);
        }
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && !mAccount.isReadOnly();
    }

    public long getStudentId() {
        return mStudentId;
    }

    public void setStudentId(long student) {
        mStudentId = student;
    }

    @Override
    public long getClassId() {
        return mClassId;
    }

    public void setClassId(long classId) {
        mClassId = classId;
    }

    public GradingType getGradingType() {
        return mGradingType;
    }

    public void setGradingType(GradingType type) {
        mGradingType = type;
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        mValue = value;
    }

    /**
     * Example: value 45 with maximum 50 gives 45 / 50 * 100 = 90. An unset maximum divides by the
     * default 100.
     */
    public double getPercentage() {
        return mValue / getMaxValue() * 100.0;
    }

    /**
     * Converts a percentage into points against the current maximum: 90 with a maximum of 50
     * stores 45. The sentinel is passed through unconverted so clearing stays unrecorded, and the
     * dirty flag is set only when the stored value actually changes.
     */
    public void setPercentage(double percentage) {
        if (percentage != NOT_RECORDED) {
            percentage = percentage / 100.0 * getMaxValue();
        }
        if (percentage != mValue) {
            setDirty(true);
        }
        setValue(percentage);
    }

    /**
     * Refuses values on a Notes entry, which holds text only; other types mark themselves dirty
     * only when the number changes.
     */
    public void setValue(Double value, boolean notify) {
        if (mGradingType != GradingType.Notes) {
            if (mValue != value) {
                setDirty(true);
            }
            mValue = value;
        } else {
            Utils.wtf();
        }
    }

    /**
     * Unlike the reset methods, this persists immediately through save().
     */
    public void clear() {
        resetValue();
        resetMaxValue();
        setDirty(true);
        save();
    }

    public void resetValue() {
        mValue = NOT_RECORDED;
    }

    public void resetMaxValue() {
        mMaxValue = NOT_RECORDED;
    }

    public boolean isRecorded() {
        // isRecorded() decides what totals count; hasValueOrNote() also accepts a Notes entry with
        // text.
        return mValue != NOT_RECORDED && mGradingType != GradingType.Notes; // notes never count as a recorded value
    }

    public boolean hasValueOrNote() {
        return (mValue != NOT_RECORDED) || (mGradingType == GradingType.Notes && !TextUtils.isEmpty(mNotes));
    }

    /**
     * A description is a note with no student attached by reference or by id.
     */
    public boolean hasDescription() {
        return mStudent == null && mStudentId == 0 && !TextUtils.isEmpty(mNotes);
    }

    public double getMaxValue() {
        return (mMaxValue == NOT_RECORDED ? DEFAULT_MAX_VALUE : mMaxValue);
    }

    /**
     * Only a real change sets MAX_MODIFIED and the dirty flag; assigning the same maximum again
     * has no side effects.
     */
    public void setMaxValue(double value) {
        if (mMaxValue != value) {
            mMaxValue = value;
            setMaxValueModified();
            setDirty(true);
        }
    }

    public double getRawMaxValue() {
        return mMaxValue;
    }

    // Sets the raw max value without the side effects of setMaxValue
    public void _setMaxValue(double value) {
        mMaxValue = value;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    /**
     * Rebuilds the enum set from mFlags: CUSTOM is read from the bit after 128 as computed by
     * nextFlag, and MAX_MODIFIED from the bit after that. The positions must stay in step with
     * deflate().
     */
    @Override
    public void inflate() {
        super.inflate();
        // Cleared first so flags from a previously loaded state do not survive a reload.
        mGradingFlags.clear();
        long nextFlag = nextFlag(128); // Start after Dataobject's flags
        if ((mFlags & nextFlag) != 0) {
            mGradingFlags.add(GradingFlag.CUSTOM);
        }
        nextFlag = nextFlag(nextFlag);
        if ((mFlags & nextFlag) != 0) {
            mGradingFlags.add(GradingFlag.MAX_MODIFIED);
        }
    }

    /**
     * Mirror of inflate(): for each flag in the set it takes the bit before it and applies
     * nextFlag, so CUSTOM lands on nextFlag(128) and MAX_MODIFIED on nextFlag(nextFlag(128)), then
     * ORs that bit into mFlags.
     */
    @Override
    public void deflate() {
        super.deflate();
        Iterator<GradingFlag> it = mGradingFlags.iterator();
        long previousFlag;
        while (it.hasNext()) {
            switch (it.next()) {
            case CUSTOM:
                previousFlag = 128L;
                break;
            case MAX_MODIFIED:
                previousFlag = nextFlag(128L);
                break;
            default:
                continue;
            }
            long nextFlag = nextFlag(previousFlag);
            mFlags = mFlags | nextFlag;
        }
    }

    /**
     * Points show as "value / max", percent as "value %", and symbol mode delegates to the symbol
     * table of the class.
     */
    public String getCompleteStringValue(SchoolClass sc, boolean showSymbolsAsPointsOrPercent) {
        switch (App.getInstance().getGradingUnit()) {
        case Point:
        default:
            return formatValue(getValue()) + " / " + getStringMaxValue();
        case Percent:
            return formatValue(getPercentage()) + " %";
        case Symbol:
            return getSymbol(sc, showSymbolsAsPointsOrPercent);
        }
    }

    public String getStringMaxValue() {
        return formatValue(getMaxValue());
    }

    public String getStringMaxValueForEdit() {
        if (!isRecorded() && (mMaxValue == NOT_RECORDED) && mApp.getGradingUnit() == Unit.Point) {
            // An unset max value of an unrecorded grading is edited as an empty field in points mode
            return "";
        } else {
            return getStringMaxValue();
        }
    }

    /**
     * Zero is special-cased so it prints as "0". Fractional values keep at most two decimals
     * (12.345 prints "12.35"), while whole values, or any value when withDecimals is false, go
     * through an int cast, so 7.9 without decimals prints "7". The sentinel yields null.
     */
    public static String formatValue(double value, boolean withDecimals) {
        String result;
        if (value == NOT_RECORDED) {
            result = null;
        } else if (value == 0) {
            result = "0";
        } else if (withDecimals && Math.floor(value) != value) {
            result = new DecimalFormat("#.##").format(value);
        } else {
            result = String.format(Locale.getDefault(), "%d", (int) value);
        }
        return result;
    }

    public static String formatValue(double value) {
        return formatValue(value, true);
    }

    /**
     * Wires a points field for editing; maxFlag tells the listener and the filter whether this
     * field holds the maximum.
     */
    public static void setPointsListeners(final EditText editText, final boolean maxFlag,
            final OnPointsEditDoneListener listener) {
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            final EditText editView = (EditText)view;
            editView.setCursorVisible(hasFocus);
            // On focus gain the listener is called only from the delayed scroll task, so a field
            // with no ScrollView ancestor reports nothing until focus leaves or an editor action
            // occurs.
            if (hasFocus) {
                ViewParent viewParent;
                // Find the enclosing ScrollView and, after a delay, scroll this view near its top
                for (viewParent = editView.getParent(); viewParent != null && !(viewParent instanceof ScrollView); viewParent = viewParent.getParent());
                if (viewParent != null) {
                    final ScrollView sv = (ScrollView)viewParent;
                    // The half-second delay lets layout settle, for example after the soft
                    // keyboard appears, before positions are read; the field is then scrolled to
                    // sit one small margin below the top.
                    sv.postDelayed(() -> {
                        Rect rect = new Rect();
                        editView.getDrawingRect(rect);
                        try {
                            sv.offsetDescendantRectToMyCoords(editView, rect);
                            int offset = (int) App.getInstance().getResources()
                                    .getDimension(R.dimen.extra_small_vertical_margin);
                            sv.scrollTo(0, rect.top - offset);
                        } catch (IllegalArgumentException ex) {
                            Log.e("PointsListener", "Scroll to edit didn't work!");
                        }
                        editView.setCursorVisible(true);
                        listener.onPointsEditDone(editView, maxFlag);
                    }, 500);
                }
            } else {
                listener.onPointsEditDone(editView, maxFlag);
            }
        });
        editText.setOnClickListener(view -> {
            final EditText editView = (EditText)view;
            editView.setCursorVisible(true);
        });
        // Returning false leaves the default handling of Done and Next in place, such as moving
        // focus, after the listener has been notified.
        editText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                // Notify the listener that editing is done
                final EditText editView = (EditText)view;
                editView.setCursorVisible(false);
                listener.onPointsEditDone(editView, maxFlag);
            }
            return false;
        });
        // Replaces any filters already on the field, so each keystroke is checked by
        // isValidPointsString.
        editText.setFilters(new InputFilter[]{new Filter(maxFlag)});
    }

    /**
     * Empty text and symbol mode always pass. Otherwise a whole entry may have at most 4
     * characters and a decimal one at most 6, with one digit after the point: "12.5" passes, while
     * "12.55" and "12345" fail. When wholeNumber is set a decimal point is rejected and the value
     * must not be zero, which is how maximum fields are checked.
     */
    public static boolean isValidPointsString(String text, boolean wholeNumber) {
        if (TextUtils.isEmpty(text) || App.getInstance().getGradingUnit() == Unit.Symbol) {
            return true;
        }

        // treat decimal point as a comma to account for international phones
        text = text.replaceAll(",", ".");

        int length = text.length();
        boolean hasDecimal = (text.indexOf('.') != -1);
        if (length > (hasDecimal ? 6 : WHOLE_DIGITS_MAX)) return false;
        if (wholeNumber && hasDecimal) return false;
        if (hasDecimal && ((length - text.indexOf('.')) > 2))
            return false;

        double value;
        try {
            value= Utils.parseDouble(text);
        } catch (NumberFormatException ex) {
                return false;
        }

        if (wholeNumber && value == 0) {
            return false;
        }
        return true;
    }

    /**
     * Empty text stays at the sentinel; unparsable text is reported through WebUtils and also
     * yields the sentinel instead of throwing.
     */
    public static double doubleValue(String text, boolean restore) {
        double result = NOT_RECORDED;

        try {
            if (!TextUtils.isEmpty(text)) {
                result = Utils.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            WebUtils.postException("Bad Grade", new Exception(text));
        }

        return result;
    }

    /**
     * Chooses a row layout from the grading unit and the edit, notes and symbol modes, checked in
     * that order. In symbol mode editMode is ignored, so those rows always use a display layout.
     */
    public static View getRow(Activity activity, ViewGroup parent, boolean editMode, boolean symbolMode, boolean notesMode) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutRes;
        switch (App.getInstance().getGradingUnit()) {
            case Point:
            default:
                if (editMode) {
                    layoutRes = R.layout.row_grading_edit;
                } else if (notesMode) {
                    layoutRes = R.layout.row_grading_note;
                } else if (symbolMode) {
                    layoutRes = R.layout.row_grading_arrow;
                } else {
                    layoutRes = R.layout.row_grading;
                }
                break;
            case Percent:
                if (editMode) {
                    layoutRes = R.layout.row_grading_percent_edit;
                } else if (notesMode) {
                    layoutRes = R.layout.row_grading_percent_note;
                } else if (symbolMode) {
                    layoutRes = R.layout.row_grading_percent_arrow;
                } else {
                    layoutRes = R.layout.row_grading_percent;
                }
                break;
            case Symbol:
                if (notesMode) {
                    layoutRes = R.layout.row_grading_symbol_note;
                } else if (symbolMode) {
                    layoutRes = R.layout.row_grading_symbol_arrow;
                } else {
                    layoutRes = R.layout.row_grading_symbol;
                }
                break;
        }
        return inflater.inflate(layoutRes, parent, false);
    }

    /**
     * Maps this grading's percentage through the symbol table of the class.
     */
    public String getSymbol(SchoolClass sc, boolean showSymbolsAsPointsOrPercent) {
        return getSymbol(sc, getPercentage(), showSymbolsAsPointsOrPercent);
    }

    public boolean isMaxValueModified() {
        return mGradingFlags.contains(GradingFlag.MAX_MODIFIED);
    }

    private void setMaxValueModified() {
        mGradingFlags.add(GradingFlag.MAX_MODIFIED);
    }

    public Student getStudent() {
        return mStudent;
    }

    public void setStudent(Student student) {
        mStudent = student;
    }

    public boolean isClassGrading() {
        return mStudentId == 0 && mStudent == null;
    }

    public static String[] getUnitMenuItems(SchoolClass sc) {
        // Wraps the single class in a list; List.of rejects a null element with an exception.
        return getUnitMenuItems(new ArrayList<SchoolClass>(List.of(sc)));
    }

    /**
     * Points and percents are always offered; the symbol entry is appended only when at least one
     * of the classes has grading symbols.
     */
    public static String[] getUnitMenuItems(ArrayList<SchoolClass> classes) {
        App app = App.getInstance();
        // Determine if we can add the symbol option to the menu
        boolean symbolAvailable = false;
        for (SchoolClass sc : classes) {
            if (GradingSymbol.hasGradingSymbols(sc)) {
                symbolAvailable = true;
                break;
            }
        }
        ArrayList<String> items = new ArrayList<>(Arrays.asList(
                app.getString(R.string.show_grade_points),
                app.getString(R.string.show_grade_percents)));
        if (symbolAvailable) {
            items.add(app.getString(R.string.show_grade_symbols));
        }
        return items.toArray(new String[0]);
    }

    /**
     * Validates the text as it would look after the edit by splicing the inserted range into a
     * copy of the current content. Returning null accepts the change, while returning the replaced
     * range rejects it: typing "5" after "12.5" gives "12.55", which fails, so the empty erased
     * range is returned and nothing is inserted.
     */
    public static class Filter implements InputFilter {

        private final boolean mMax;

        public Filter(boolean maxFlag) {
            mMax = maxFlag;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {

            CharSequence erased = dest.subSequence(dstart, dend);
            CharSequence inserted = source.subSequence(start, end);
            StringBuilder str = new StringBuilder(dest);
            str.replace(dstart, dend, inserted.toString());
            CharSequence newCharSequence = str.toString();

            return isValidPointsString(newCharSequence.toString(), mMax) ? null : erased;
        }

    }

    public interface OnPointsEditDoneListener {
        void onPointsEditDone(EditText editText, boolean maxFlag);
    }

    /**
     * Results of a totals computation; percentage stays 0 and isOverallValid true when nothing was
     * recorded.
     */
    public static class Totals {
        public double total;
        public double maxValue;
        public double percentage;
        public boolean isOverallValid;

        public Totals() {
            isOverallValid = true;
        }

        public String getValue(SchoolClass sc, boolean showSymbolsAsPointsOrPercent) {
            Unit unit = App.getInstance().getGradingUnit();
            // In symbol or percent display, an aggregate with a weighted type lacking recorded
            // points shows blank instead of a partial figure.
            if (showSymbolsAsPointsOrPercent && !isOverallValid && unit != Unit.Point) {
                return "";
            }
            switch (unit) {
                case Point:
                default:
                    return Grading.formatValue(total);
                case Percent:
                    return Grading.formatValue(percentage);
                case Symbol:
                    return getSymbol(sc, showSymbolsAsPointsOrPercent);
            }
        }

        public String getSymbol(SchoolClass sc, boolean showSymbolsAsPointsOrPercent) {
            return Grading.getSymbol(sc, percentage, showSymbolsAsPointsOrPercent);
        }
    }

    /**
     * The map is used as a set of the types that have at least one recorded value in the period.
     */
    public static HashMap<GradingType, GradingType> recordedGradingTypes(SchoolClass sc, Period period)  {
        HashMap<GradingType, GradingType> gradings = new HashMap<>();
        ArrayList<Grading> list = getDb().loadGradingsByPeriod(sc, period.getStartDate(), period.getEndDate());
        for (Grading grading : list) {
            if (grading.isRecorded()) {
                gradings.put(grading.getGradingType(), grading.getGradingType());
            }
        }
        return gradings;
    }

    /**
     * Totals for one type across a whole class. total starts at -1 as a "nothing recorded" marker,
     * and Math.max lifts it to 0 on the first recorded grading, so a genuine total of zero still
     * counts. Example with 8/10 and 45/50: cumulative gives 53/60 = 88.3%, averaging gives (0.8 +
     * 0.9) / 2 = 85%.
     */
    public static Totals gradingTotalsForType(GradingType type, SchoolClass sc, Period period) {
        ArrayList<Grading> gradings = getDb().loadGradingsForTypeInClassDuringPeriod(sc, type, period);
        ArrayList<Double> percents = new ArrayList<>();
        Totals totals = new Totals();
        double total = -1;
        double maxValue = 0;
        double percent = 0;
        for (Grading grading : gradings) {
            if (grading.isRecorded()) {
                double value = grading.getValue();
                double max = grading.getMaxValue();
                double pct = value / max;
                percents.add(pct);
                total = Math.max(total, 0) + value;
                maxValue += max;
            }
        }
        // Total of ZERO is allowed
        if (total >= 0) {
            totals.total = total;
            totals.maxValue = maxValue;
            if (sc.getTeacher().getSettings().isCumulativeGrading()) {
                percent = (total / maxValue) * 100;
            } else {
                for (Double pct : percents) {
                    percent += pct;
                }
                percent = (percent / (double) percents.size()) * 100;
            }
            totals.percentage = percent;
        }
        return totals;
    }

    /**
     * Per-student totals; a null type means an aggregate that weighs every type of the class. For
     * aggregates, each type with recorded points adds its weight times its fraction, either sum
     * over maximum or the mean fraction, to totals.percentage without multiplying by 100; a type
     * with weight but no recorded points marks the result invalid. For a single type the loop
     * still visits all types but counts only matching gradings, and the percentage is computed
     * afterward like the class version.
     */
    public static Totals gradingTotalsForType(GradingType type, Student student, SchoolClass sc, Period period) {
        ArrayList<Double> percents = new ArrayList<>();
        Totals totals = new Totals();
        double total = -1;
        double maxValue = 0;
        double percent = 0; // reset after each grading type
        boolean aggregate = type == null;
        // The student's current class is set to sc before any gradings are loaded.
        student.setCurrentClass(sc);
        for (GradingType postponedType : sc.getGradingTypes()) {
            // Loaded per type, so each type's sum and maximum stay separate for its weight.
            ArrayList<Grading> gradings = getDb().loadGradingsByTypeAndPeriod(student, postponedType, period.getStartDate(), period.getEndDate());
            ArrayList<Double> percentagesForType = new ArrayList<>();
            double maximum = 0;
            double sum = 0;
            for (Grading grading : gradings) {
                GradingType gradingType = grading.getGradingType();
                if (grading.isRecorded() && (aggregate || type == gradingType)) {
                    double value = grading.getValue();
                    double max = grading.getMaxValue();
                    double pct = value / max;
                    percents.add(pct);
                    percentagesForType.add(pct); // Used for the weighted average of this type
                    total = Math.max(total, 0) + value;
                    sum += value;
                    maximum += max;
                    maxValue += max;
                }
            }
            if (aggregate) {
                double typeWeight = sc.loadGradingWeight(postponedType);
                if (maximum != 0) {
                    if (sc.getTeacher().getSettings().isCumulativeGrading()) {
                        // Example: weight 0.4 with 8 of 10 points adds 0.4 * 0.8 = 0.32.
                        percent = typeWeight * (sum / maximum);
                    } else {
                        double typePercent = 0;
                        for (Double pct : percentagesForType) {
                            typePercent += pct;
                        }
                        typePercent = typePercent / (double) percentagesForType.size();
                        percent += typeWeight * typePercent;
                    }
                    totals.percentage += percent;
                } else if (typeWeight != 0) {
                    totals.isOverallValid = false;
                }
            }
            // percent is per type and must start from zero for the next type's weighted share.
            percent = 0;
        }
        // Total of ZERO is allowed
        if (total >= 0) {
            totals.total = total;
            totals.maxValue = maxValue;
            if (!aggregate) {
                if (sc.getTeacher().getSettings().isCumulativeGrading()) {
                    percent = (total / maxValue) * 100;
                } else {
                    for (Double pct : percents) {
                        percent += pct;
                    }
                    percent = (percent / (double) percents.size()) * 100;
                }
                totals.percentage = percent;
            }
        }
        return totals;
    }

    /**
     * Returns the text of the first symbol whose range contains the rounded percent, so
     * overlapping ranges resolve by list order. Rounding to one decimal turns 89.96 into 90.0 and
     * lets it match a range starting at 90. A value above the first symbol's maximum falls back to
     * that symbol; a null class or no match gives "?".
     */
    public static String getSymbol(SchoolClass sc, double percent, boolean showSymbolsAsPointsOrPercent) {
        if (sc != null) {
            ArrayList<GradingSymbol> symbols = GradingSymbol.getGradingSymbols(sc, showSymbolsAsPointsOrPercent);

            // Round to one decimal place to avoid floating point comparison problems
            percent = Math.round(percent * 10) / 10.0;
            // If we are between the max and min values of this symbol then return
            for (GradingSymbol gradingSymbol : symbols) {
                if (percent >= gradingSymbol.getMinValue()
                        && percent <= gradingSymbol.getMaxValue()) {
                    return gradingSymbol.getText();
                }
            }
            // If nothing matched and the value is above the first symbol's maximum, return the first symbol
            if (!symbols.isEmpty() && percent > symbols.get(0).getMaxValue()) {
                return symbols.get(0).getText();
            }
        }
        return "?";
    }

    /**
     * Like getCompleteStringValue but without the maximum or the percent sign.
     */
    public String getDisplayValue(SchoolClass sc, boolean showSymbolsAsPointsOrPercent) {
        switch (App.getInstance().getGradingUnit()) {
            case Point:
            default:
                return formatValue(getValue());
            case Percent:
                return formatValue(getPercentage());
            case Symbol:
                return getSymbol(sc, showSymbolsAsPointsOrPercent);
        }
    }

    /**
     * Copies through the setters, so a source with a set maximum gives a clone flagged
     * MAX_MODIFIED and dirty, while an unset maximum leaves the clone unflagged. The local id is
     * not copied, so saving the clone inserts a new row.
     */
    public Grading cloneme() {
        Grading result = new Grading(mStudent, mGradingType, mDate);
        result.setValue(mValue);
        result.setMaxValue(mMaxValue);
        result.setNotes(mNotes);
        result.setClassId(mClassId);
        return  result;
    }
}
