/*
 * Models one recorded behavior value, or a free-text note, for a student on a given date, together
 * with the BehaviorType catalogue that maps numeric codes, single-letter keys and display names to
 * each other. A behavior's student and class ids are taken from the student at construction and
 * again in `save(long)`, which is the entry point for persisting because the no-argument `save`
 * does not store anything. The static helpers load behaviors through the database and fold their
 * values into per-type totals or plus/minus point pairs. The comparators order behaviors for
 * display, and `setBehaviorIcon` renders a point total into a badge view.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

/**
 * Behavior contains data that describes a behavior attribute value of a Student
 * for a date.
 */
public class Behavior extends DataObject {
    /**
     * Sentinel for "no value entered"; it lies outside MIN_VALUE..MAX_VALUE, so it cannot be
     * mistaken for a real score.
     */
    public static final int NOT_RECORDED = -9999;
    public static final int MIN_VALUE = -99;
    public static final int MAX_VALUE = 99;

    /**
     * Integer codes 0 to 25 are also positions in the default behavior_types name array and keys
     * in a class's behavior-name SparseArray; Notes uses 1000 so that it is never one of those
     * positions.
     */
    public enum BehaviorType {
        // Note: in SchoolClass, we save the behavior name list, starting from index 0,
        // it must correspond to BehaviorType "int" values.
        TeamWork(0, "TeamWork", "O"),
        Persistence(1, "Persistence", "P"),
        Participation(2, "Participation", "Q"),
        Preparedness(3, "Preparedness", "R"),
        FollowInstruction(4, "FollowInstruction", "S"),
        WillingToHelp(5, "WillingToHelpOthers", "T"),
        Custom1(6, "Custom1", "U"),
        Custom2(7, "Custom2", "V"),
        Custom3(8, "Custom3", "W"),
        Custom4(9, "Custom4", "X"),
        Custom5(10, "Custom5", "Y"),
        Custom6(11, "Custom6", "Z"),
        Custom7(12, "Custom7", "A"),
        Custom8(13, "Custom8", "B"),
        Custom9(14, "Custom9", "C"),
        Custom10(15, "Custom10", "D"),
        Custom11(16, "Custom11", "E"),
        Custom12(17, "Custom12", "F"),
        Custom13(18, "Custom13", "G"),
        Custom14(19, "Custom14", "H"),
        Custom15(20, "Custom15", "I"),
        Custom16(21, "Custom16", "J"),
        Custom17(22, "Custom17", "K"),
        Custom18(23, "Custom18", "L"),
        Custom19(24, "Custom19", "M"),
        Custom20(25, "Custom20", "N"),
        Notes(1000, "Notes", "@");

        private final int intValue;
        private final String name;
        private final String index;
        /**
         * Reverse lookups filled once from values(); unknown codes or keys return null.
         */
        private static final Map<Integer, BehaviorType> intToEnum = new HashMap<Integer, BehaviorType>();
        private static final Map<String, BehaviorType> stringToEnum = new HashMap<String, BehaviorType>();
        static {
            for (BehaviorType b : values()) {
                intToEnum.put(b.toInteger(), b);
                stringToEnum.put(b.toIndex(), b);
            }
        }
        BehaviorType(int value, String name, String indexValue) {
            intValue = value;
            this.name = name;
            index = indexValue;
        }
        public static BehaviorType fromInteger(int value) {
            return intToEnum.get(value);
        }
        public static BehaviorType fromIndex(String value) {
            return stringToEnum.get(value);
        }
        public int toInteger() {
            return intValue;
        }
        public String getName() {
            return name;
        }
        public String toIndex() {
            return index;
        }
        /**
         * Resolves a display name to a type. Notes is matched without regard to case against its
         * localized label, while every other name must match exactly. For example, with class
         * names {0:"Focus", 6:"Reading"}, the input "Reading" is found at position 1, whose key 6
         * gives Custom1. Returns null when nothing matches.
         */
        public static BehaviorType fromString(String value, SchoolClass schoolClass) {
            if (value == null)
                return null;

            if (value.equalsIgnoreCase(App.getInstance().getResources().getString(R.string.behavior_notes)))
                return Notes;

            // Without a class, or when the class has no custom names, a name's position in the
            // default array is its integer code.
            if (schoolClass == null || schoolClass.getBehaviorNames().size() == 0) {
                int n = 0;
                for (String s : getDefaultNames()) {
                    if (s.equals(value)) {
                        return BehaviorType.fromInteger(n);
                    }
                    n++;
                }
            } else {
                SparseArray<String> names = schoolClass.getBehaviorNames();
                int i = -1;
                for (int k = 0; k < names.size() && i < 0; k++)
                    if (value.equals(names.valueAt(k)))
                        i = k;
                if (i >= 0) {
                    int j = names.keyAt(i);
                    return BehaviorType.fromInteger(j);
                }
            }
            return null;
        }

        public static String[] getDefaultNames() {
            Context context = App.getInstance();
            String[] behaviorNames = context.getResources().getStringArray(R.array.behavior_types);
            return behaviorNames;
        }
        /**
         * Inverse of fromString. For a class with custom names, a type whose code has no entry
         * gives null, because SparseArray.get returns null for a missing key.
         */
        public String toString(SchoolClass schoolClass) {
            if (this == Notes)
                return App.getInstance().getResources().getString(R.string.behavior_notes);

            if (schoolClass == null || schoolClass.getBehaviorNames().size() == 0)
                return getDefaultNames()[this.toInteger()];
            else
                return schoolClass.getBehaviorNames().get(this.toInteger());
        }
    }

    /**
     * Plus and minus point totals. A pair counts as recorded only when neither half is the
     * sentinel.
     */
    public static class Points {
        int mPlus;
        int mMinus;

        public Points() {
            mPlus = NOT_RECORDED;
            mMinus = NOT_RECORDED;
        }

        public Points(int plus, int minus) {
            mPlus = plus;
            mMinus = minus;
        }

        public boolean isRecorded() {
            return mPlus != NOT_RECORDED && mMinus != NOT_RECORDED;
        }

        /**
         * The net score is the sum, since mMinus holds a negative total; for example 7 and -3 give
         * 4.
         */
        public int getValue() {
            return isRecorded() ? (mPlus + mMinus) : NOT_RECORDED;
        }

        /**
         * Reports an unrecorded half as 0 so that callers can add it directly.
         */
        public int getPlusValue() {
            return (mPlus == NOT_RECORDED) ? 0 : mPlus;
        }

        public int getMinusValue() {
            return (mMinus == NOT_RECORDED) ? 0 : mMinus;
        }
    }

    private Student student;
    private BehaviorType behaviorType;
    private int value;
    private long date;
    private String notes;
    private long studentId;
    private long classId;
    private long mCreated;

    /**
     * Creates a TeamWork behavior with no student and zero ids; the ids must be set before
     * `save(long)` passes its asserts.
     */
    public Behavior() {
        this(null, BehaviorType.TeamWork, null);
    }

    public Behavior(Student student, BehaviorType behaviorType, String uuid) {
        super();
        this.student = student;
        if (student != null) {
            studentId = student.getLocalId();
            classId = student.getCurrentClassId();
        }
        this.behaviorType = behaviorType;
        if (uuid != null)
            setUuid(uuid);
        // New behaviors start unrecorded and are dated today.
        value = NOT_RECORDED;
        date = Calendars.today();
    }

    /**
     * Copies the uuid and all data fields but not the local id, so saving the clone goes by
     * whatever id a new object starts with. The student reference is shared, not copied.
     */
    public Behavior getClone() {
        Behavior clone = new Behavior();
        clone.mUuid = mUuid;
        clone.studentId = studentId;
        clone.classId = classId;
        clone.behaviorType = behaviorType;
        clone.value = value;
        clone.date = date;
        clone.mCreated = mCreated;
        clone.notes = notes;
        clone.student = student;

        return clone;
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && !mAccount.isReadOnly();
    }

    /**
     * Notes entries never count as recorded, even if a value was stored.
     */
    public boolean isRecorded() {
        if (value == NOT_RECORDED)
            return false;
        else if (behaviorType == BehaviorType.Notes)
            return false;
        else
            return true;
    }

    /**
     * A value of 0 counts as empty here, unlike isRecorded; a note counts only when its type is
     * Notes and its text is non-empty.
     */
    public boolean hasValueOrNote() {
        if ((value != NOT_RECORDED && value != 0) ||
            (behaviorType == Behavior.BehaviorType.Notes && !TextUtils.isEmpty(notes)))
            return true;
        else
            return false;
    }

    public static ArrayList<Behavior> loadForDate(Student student, long date) {
        return getDb().loadBehaviorsByDate(student, date);
    }

    public static ArrayList<Behavior> loadForPeriod(Student student, SchoolClass schoolClass, long startDate, long endDate) {
        return getDb().loadBehaviorsByPeriod(student, schoolClass, startDate, endDate);
    }

    public static ArrayList<Behavior> loadBehaviors(Student student) {
        return getDb().loadStudentBehaviors(student);
    }

    /**
     * For example NOT_RECORDED gives "-", 0 gives "0" and -12 gives "-12".
     */
    public static String formatValue(int value) {
        String str;
        if (value == NOT_RECORDED)
            str = "-";
        else if (value == 0)
            str = "0";
        else
            str = String.valueOf(value);
        return str;
    }

    public void _save() {
        setDirty(false);
        if (getLocalId() == 0)
            getDb().insertBehavior(this);
        else
            getDb().updateBehavior(this);
    }

    /**
     * Does not persist: it only reports through Utils.wtf. Callers must use save(long) so that a
     * creation time is supplied.
     */
    @Override
    public Behavior save() {
        Utils.wtf();
        return this;
    }

    /**
     * Reloads the ids from the attached student, so the stored class is the student's current
     * class at save time. Both ids must be non-zero.
     */
    public Behavior save(long created) {
        if (mSaving) return this;
        mSaving = true;

        if (student != null) {
            studentId = student.getLocalId();
            classId = student.getCurrentClassId();
        }
        Utils.assertTrue("Behavior student id = 0", studentId != 0);
        Utils.assertTrue("Behavior class id = 0", classId != 0);

        if (isDirty() || getLocalId() == 0) {
            // Passes the caller's creation time to setModified only when the behavior changed or
            // has never been inserted.
            setModified(created);
        }
        _save();
        mSaving = false;
        return this;
    }

    public long getStudentId() {
        return studentId;
    }

    public void setStudentId(long studentId) {
        this.studentId = studentId;
    }
    @Override
    public long getClassId() {
        return classId;
    }
    public void setClassId(long classId) {
        this.classId = classId;
    }
    public BehaviorType getBehaviorType() {
        return behaviorType;
    }
    public void setBehaviorType(BehaviorType behaviorType) {
        this.behaviorType = behaviorType;
    }
    public int getValue() {
        return value;
    }
    public void setValue(int value) {
        // Values on a Notes behavior are ignored, and the dirty flag is raised only on a real
        // change.
        if (behaviorType != BehaviorType.Notes) {
            if (this.value != value)
                setDirty(true);
            this.value = value;
        }
    }
    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }
    public long getCreated() {
        return mCreated;
    }
    public void setCreated(long created) {
        this.mCreated = created;
    }
    public String getNotes() {
        return notes;
    }
    public void setNotes(String string) {
        notes = string;
    }
    public Student getStudent() {
        return student;
    }
    public void setStudent(Student student) {
        this.student = student;
    }

    /**
     * Returns a net total per type over the period. Types with no values keep NOT_RECORDED, not 0.
     * The first value replaces the sentinel and later ones are added, so TeamWork values 2 and -1
     * give 1.
     */
    public static HashMap<BehaviorType, Integer> behaviorCountsForStudentInPeriod(Student student, SchoolClass schoolClass, Period period) {
        HashMap<BehaviorType, Integer> behaviorCounts = new HashMap<BehaviorType, Integer>();

        for (BehaviorType b : BehaviorType.values())
            behaviorCounts.put(b, NOT_RECORDED);

        // Sets the student's current class before loading, and that class stays set on the passed
        // student after the method returns.
        student.setCurrentClass(schoolClass);
        ArrayList<Behavior> behaviors = Behavior.loadForPeriod(student, schoolClass, period.getStartDate(), period.getEndDate());
        for (Behavior behavior : behaviors) {
            if (behavior.getValue() == NOT_RECORDED)
                continue;
            BehaviorType behaviorType = behavior.getBehaviorType();
            int value = behavior.getValue();
            if (value != NOT_RECORDED) {
                int total = behaviorCounts.get(behaviorType);
                if (total == NOT_RECORDED)
                    behaviorCounts.put(behaviorType, value);
                else
                    behaviorCounts.put(behaviorType, total + value);
            }
        }
        return behaviorCounts;
    }

    /**
     * Splits values by sign across the whole class: for example 3, -2 and 4 give plus 7 and minus
     * -2. Zeros fall into the minus total but do not change it. The result always holds real
     * totals, starting from 0, not the sentinel.
     */
    public static Points behaviorPointsForTypeInClassDuringPeriod(BehaviorType behaviorType, SchoolClass schoolClass, Period period) {
        int plusPointsTotal = 0;
        int minusPointsTotal = 0;
        ArrayList<Behavior> behaviors = getDb().loadBehaviorsByTypeAndPeriod(schoolClass, behaviorType, period);
        for (Behavior behavior : behaviors) {
            if (behavior.getValue() == NOT_RECORDED)
                continue;
            int value = behavior.getValue();
            if (value != Behavior.NOT_RECORDED) {
                if (value > 0)
                    plusPointsTotal += value;
                else
                    minusPointsTotal += value;
            }
        }
        return new Behavior.Points(plusPointsTotal, minusPointsTotal);
    }

    /**
     * Orders by uuid through Utils.compare.
     */
    public static class UuidComparator implements java.util.Comparator<Behavior> {
        @Override
        public int compare(Behavior lhs, Behavior rhs) {
            return Utils.compare(lhs.getUuid(), rhs.getUuid());
        }
    }

    /**
     * Orders by creation time, then by enum declaration order (so Notes comes last), then by
     * update time. The long difference is reduced to -1, 0 or 1 because casting a large long delta
     * to int could flip its sign.
     */
    public static class CreatedComparator implements java.util.Comparator<Behavior> {
        @Override
        public int compare(Behavior lhs, Behavior rhs) {
            long delta = lhs.getCreated() - rhs.getCreated();
            if (delta == 0)
                delta = lhs.getBehaviorType().compareTo(rhs.getBehaviorType());
            if (delta == 0)
                delta = lhs.getUpdated() - rhs.getUpdated();
            return (delta < 0) ? -1 : (delta > 0) ? 1 : 0;
        }
    }

    public static class Comparator implements java.util.Comparator<Behavior> {
        @Override
        public int compare(Behavior lhs, Behavior rhs) {
            long delta = lhs.getDate() - rhs.getDate();
            if (delta == 0)
                delta = lhs.getBehaviorType().compareTo(rhs.getBehaviorType());
            if (delta == 0)
                delta = lhs.getUpdated() - rhs.getUpdated();
            return (delta < 0) ? -1 : (delta > 0) ? 1 : 0;
        }
    }

    /**
     * Newest date first and latest update first, while the behavior type tie-break stays
     * ascending.
     */
    public static class ReverseComparator implements java.util.Comparator<Behavior> {
        @Override
        public int compare(Behavior lhs, Behavior rhs) {
            long delta = rhs.getDate() - lhs.getDate();
            if (delta == 0)
                delta = lhs.getBehaviorType().compareTo(rhs.getBehaviorType());
            if (delta == 0)
                delta = rhs.getUpdated() - lhs.getUpdated();

            return (delta < 0) ? -1 : (delta > 0) ? 1 : 0;
        }
    }

    /**
     * Draws the point total as text inside a badge. Text longer than two characters, such as "-12"
     * or "100", switches to the smaller label size. A positive total gets a green oval and a
     * negative one a red oval. A total of exactly 0 shows "0" and leaves the background unchanged.
     */
    public static void setBehaviorIcon(TextView view, int behaviorPoints) {
        String indicatorStr;
        if (behaviorPoints != Behavior.NOT_RECORDED)
            indicatorStr = Behavior.formatValue(behaviorPoints);
        else
            indicatorStr = "";
        if (indicatorStr.length() > 2) {
            Resources resources = App.getContext().getResources();
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.label_small_text_size)
                );
        }
        view.setText(indicatorStr);
        if (behaviorPoints != Behavior.NOT_RECORDED) {
            if (behaviorPoints > 0) {
                view.setBackgroundResource(R.drawable.oval_green);
            } else if (behaviorPoints < 0) {
                view.setBackgroundResource(R.drawable.oval_red);
            }
        } else {
            view.setBackgroundResource(R.drawable.icon_36x36_attendance_na);
        }
    }
}
