/*
 * Models a named date range that a teacher's data is filed under, with school-year and read-only
 * flags stored in the inherited mFlags word. inflate unpacks F_SCHOOLYEAR and F_READONLY from
 * mFlags after loading, and deflate packs them back before storing, so the booleans and mFlags
 * stay in step only through these two calls. save refreshes the teacher id, marks new or dirty
 * terms as modified, and hands off to _save, which inserts or updates depending on the local id.
 * Static helpers pick the most recent term name with RecentComparator, check a term before it is
 * accepted from the UI, and run a date picker that edits a term held as a TextView tag.
 */
package org.zaldatro.trackccforandroid.objects;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.web.getrequests.SchoolTermHolder;
import org.zaldatro.trackccforandroid.widgets.DatePicker;

/**
 * Iterating a term yields one millisecond value per day, stepping from the start date through
 * SchoolTermEnumerator.
 */
public class SchoolTerm extends DataObject implements Iterable<Long> {

    /**
     * Set only when the term is built with a Teacher holder or through setTeacher, so it may be
     * null while mTeacherId still holds its own value.
     */
    private Teacher mTeacher;

    private long mTeacherId;

    private long mStartDate;

    private long mEndDate;

    private String mName;

    private String mOldName;

    /**
     * First sort key in RecentComparator, where larger values sort earlier.
     */
    private long mRecentMs;

    private int mStudentCount;

    /**
     * Written into mFlags by deflate and independent of mIsSchoolVal, which carries a three-way
     * value.
     */
    private boolean mIsSchoolYear;

    private IsSchoolVal mIsSchoolVal;

    private boolean mIsReadOnly;


    /**
     * A three-way answer with a stable integer code; fromInteger maps a code back through a table
     * filled once in the static block and returns null for any code other than 0, 1 or 2.
     */
    public enum IsSchoolVal {

        False(0),
        True(1),
        DontKnow(2);

        private final int intValue;
        IsSchoolVal(int value) {
            intValue = value;
        }

        private static final Map<Integer, IsSchoolVal> intToEnum = new HashMap<>();
        static {
            for (IsSchoolVal isSchoolVal : IsSchoolVal.values()) {
                intToEnum.put(isSchoolVal.toInteger(), isSchoolVal);
            }
        }
        public static IsSchoolVal fromInteger(int i) {
            return intToEnum.get(i);
        }

        public int toInteger() {
            return intValue;
        }
    }

    /**
     * Kept distinct from F_READONLY so that both bits can be set in mFlags together.
     */
    public static final long F_SCHOOLYEAR = 0x100;          // this is a school year

    public static final long F_READONLY   = 0x200;          // this range is read-only

    /**
     * deflate never writes this to mFlags, so it lives only in memory; the default-term
     * constructor is what sets it.
     */
    private boolean mIsDefaultTerm;



    /**
     * A holder that is not a Teacher is dropped, which leaves mTeacher null and mTeacherId at 0.
     */
    public SchoolTerm(SchoolTermHolder holder, String name, long recentMs, long startDate,
                      long endDate, boolean isSchoolYear, IsSchoolVal isSchoolVal, boolean isReadOnly) {
        if (holder instanceof Teacher) {
            mTeacher = (Teacher) holder;
            mTeacherId = mTeacher.getLocalId();
        }
        mEndDate = endDate;
        mStartDate = startDate;
        mName = name;
        mRecentMs = recentMs;
        mIsSchoolYear = isSchoolYear;
        mIsSchoolVal = isSchoolVal;
        mIsReadOnly = isReadOnly;
    }


    /**
     * Builds a default term running from the start of today to Calendars.toEndOfYear of that day,
     * named by the calendar year, so a year Y gives the name "Y". mIsSchoolYear stays false here;
     * the argument only chooses IsSchoolVal.True or False.
     */
    public SchoolTerm(Teacher teacher, boolean isSchoolYear) {
        this(teacher, (String) null, 0, 0, 0, false, isSchoolYear ? IsSchoolVal.True : IsSchoolVal.False, false);
        GregorianCalendar date = Calendars.toBeginningOfToday();
        setName(String.valueOf(date.get(Calendar.YEAR)));
        setStartDate(date.getTimeInMillis());
        setEndDate(Calendars.toEndOfYear(date).getTimeInMillis());
        setDefaultTerm(true);
    }


    @Override
    public boolean allowModify() {
        // Needs an attached account with full access; a null account denies the change.
        return mAccount != null && mAccount.isFullAccess();
    }


    public boolean hasReferences() {
        // True when the teacher has at least one class or student under this term's name, e.g. 0
        // classes plus 2 students gives 2 > 0. mTeacher must be set.
        return mTeacher.getClassCount(mName) + mTeacher.getStudentCount(mName) > 0;
    }


    public static void delete(SchoolTerm self) {
        // Goes straight to the database helper, without the dirty and modified bookkeeping that
        // save performs.
        getDb().deleteSchoolTerm(self);
    }


    @Override
    public SchoolTerm save() {
        // Refresh the id first, so a teacher stored after this term was linked contributes its
        // real local id.
        if (mTeacher != null) {
            mTeacherId = mTeacher.getLocalId();
        }
        // A new row (local id 0) counts as modified even if it was never marked dirty.
        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }
        _save();
        return this;
    }


    public void _save() {
        // Dirty is cleared before the write; a local id of 0 selects insert, any other value
        // selects update.
        setDirty(false);
        if (getLocalId() == 0) {
            getDb().insertSchoolTerm(this);
        }
        else {
            getDb().updateSchoolTerm(this);
        }
    }


    @Override
    public void inflate() {
        super.inflate();
        // Decode the two bits after the base class has loaded mFlags.
        mIsSchoolYear = (mFlags & F_SCHOOLYEAR) != 0;
        mIsReadOnly = (mFlags & F_READONLY) != 0;
    }


    @Override
    public void deflate() {
        super.deflate();
        // Each bit is set or cleared explicitly, so a flag switched off in memory is also cleared
        // in mFlags, while the other bits stay as the base class wrote them.
        if (mIsSchoolYear) {
            mFlags |= F_SCHOOLYEAR;
        }
        else {
            mFlags &= ~F_SCHOOLYEAR;
        }
        if (mIsReadOnly) {
            mFlags |= F_READONLY;
        }
        else {
            mFlags &= ~F_READONLY;
        }
    }


    public boolean isEternity() {
        // True only when Calendars reports both the distant past for the start and the distant
        // future for the end; an open end on one side alone does not count.
        return Calendars.isDistantPast(mStartDate) && Calendars.isDistantFuture(mEndDate);
    }


    @Override
    public Iterator<Long> iterator() {
        // Each call returns a fresh enumerator, so separate iterations never share a position.
        return new SchoolTermEnumerator(getStartDate(), getEndDate());
    }

    // iterates day by day, beginning with the start date, until the end date is reached
    //
    public static class SchoolTermEnumerator implements Iterator<Long> {

        private final long mEnd;
        private long mCurrent;

        public SchoolTermEnumerator(long start, long end) {
            mEnd = end;
            // Step back one day so that the first next() lands on the start day through nextDay.
            mCurrent = Calendars.previousDay(start);
        }

        @Override
        public boolean hasNext() {
            // Iteration stops once the current value is no longer below mEnd, so the last value
            // returned is the first stepped day at or past the end.
            return mCurrent < mEnd;
        }

        @Override
        public Long next() {
            // Callers must check hasNext first; without it, next() would step past the end.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            else {
                mCurrent = Calendars.nextDay(mCurrent);
            }
            return mCurrent;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove operation not supported");

        }
    }

    public boolean isSchoolYear() {
        return mIsSchoolYear;
    }

    public void setSchoolYear(boolean schoolYear) {
        mIsSchoolYear = schoolYear;
    }

    public IsSchoolVal getIsSchoolVal() {
        return mIsSchoolVal;
    }

    public void setIsSchoolVal(IsSchoolVal isSchoolVal) {
        mIsSchoolVal = isSchoolVal;
    }

    public boolean isReadOnly() {
        return mIsReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        mIsReadOnly = isReadOnly;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getOldName() {
        return mOldName;
    }

    public void setOldName(String oldName) {
        mOldName = oldName;
    }

    public long getRecentMs() {
        return mRecentMs;
    }

    public void setRecentMs(long recentMs) {
        mRecentMs = recentMs;
    }

    public long getTeacherId() {
        return mTeacherId;
    }

    public void setTeacherId(long teacherId) {
        mTeacherId = teacherId;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public void setStartDate(long startDate) {
        mStartDate = startDate;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public void setEndDate(long endDate) {
        mEndDate = endDate;
    }

    public int getStudentCount() {
        return mStudentCount;
    }

    public void setStudentCount(int studentCount) {
        mStudentCount = studentCount;
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

    public void setTeacher(Teacher teacher) {
        mTeacher = teacher;
        if (mTeacher != null) {
            mTeacherId = mTeacher.getLocalId();
        }
        else {
            mTeacherId = 0;
        }
    }

    @Override
    public long getClassId() {
        return 0;
    }

    public boolean isDefaultTerm() {
        return mIsDefaultTerm;
    }

    public void setDefaultTerm(boolean defaultTerm) {
        mIsDefaultTerm = defaultTerm;
    }


    /**
     * Sorts a copy so the caller's list keeps its order, and a one-element list skips sorting.
     * Null or empty input yields null; otherwise the result is the name of the first term under
     * RecentComparator.
     */
    public static String getLatestTermName(ArrayList<SchoolTerm> terms) {
        String currentTermName = null;
        if (terms != null) {
            if (terms.size() > 1) {
                terms = new ArrayList<>(terms); // clone the list
                Collections.sort(terms, new RecentComparator());
            }
            if (!terms.isEmpty()) {
                return terms.get(0).getName();
            }
        }
        return currentTermName;
    }



    /**
     * Checks run in order and stop at the first failure, so exactly one alert is shown. A zero
     * date counts as missing, and a start equal to the end passes because only start > end is
     * rejected.
     */
    public boolean isValid(BaseActivity activity) {

        if (TextUtils.isEmpty(getName())) {
            activity.showAlert(activity.getString(R.string.school_term_name_missing));
            return false;
        }
        if (getStartDate() == 0 || getEndDate() == 0) {
            activity.showAlert(activity.getString(R.string.period_start_end_missing));
            return false;
        }
        if (getStartDate() > getEndDate()) {
            activity.showAlert(activity.getString(R.string.period_begin_later_than_end));
            return false;
        }
        return true;
    }


    /**
     * The TextView's tag must hold the SchoolTerm, and start chooses which end is edited. The tag
     * is read again inside each callback, so whichever term is tagged at callback time is the one
     * that changes.
     */
    public static void showDatePicker(final TextView tv, final boolean start, FragmentManager fm) {

        final SchoolTerm st = (SchoolTerm) tv.getTag();

        Intent args = new Intent();
        GregorianCalendar date = new GregorianCalendar();

        date.setTimeInMillis((new Date()).getTime());
        // The picker range is a hundred years on either side of the current year, so a current
        // year Y gives Y-100 to Y+100.
        args.putExtra("FirstYear", (date.get(Calendar.YEAR) - 100));
        args.putExtra("LastYear", (date.get(Calendar.YEAR) + 100));
        long startDate = start ? st.getStartDate() : st.getEndDate();
        // A zero date means unset, so the picker opens on the current time instead.
        long initialDate = startDate != 0 ? startDate : System.currentTimeMillis();
        args.putExtra("InitialDate", initialDate);

        DatePicker dp = DatePicker.newInstance(args, 1);
        // The date as it was before editing is kept as the picker's user context, so that a cancel
        // can restore it.
        dp.setUserContext(start ? st.getStartDate() : st.getEndDate());
        dp.setListener(new DatePicker.DatePickerListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, GregorianCalendar date) {
                final SchoolTerm st = (SchoolTerm) tv.getTag();
                if (start) {
                    st.setStartDate(date.getTimeInMillis());
                    tv.setText(Dates.toAbbrevDateString(st.getStartDate()));
                }
                else {
                    st.setEndDate(date.getTimeInMillis());
                    tv.setText(Dates.toAbbrevDateString(st.getEndDate()));
                }
                st.setDirty(true);
            }
            @Override
            public void onDatePicked(DatePicker datePicker, int requestCode, int resultCode, Intent data) {
                // Only a positive Date extra is applied; a zero or missing extra leaves whatever
                // value onDateChanged last wrote.
                if (resultCode == Activity.RESULT_OK) {
                    long dateInMilliseconds = data.getLongExtra("Date", 0);
                    if (dateInMilliseconds > 0) {
                        SchoolTerm st = (SchoolTerm) tv.getTag();
                        if (start) {
                            st.setStartDate(dateInMilliseconds);
                            tv.setText(Dates.toAbbrevDateString(st.getStartDate()));
                        } else {
                            st.setEndDate(dateInMilliseconds);
                            tv.setText(Dates.toAbbrevDateString(st.getEndDate()));
                        }
                        st.setDirty(true);
                    }
                }
                else {
                    // Any other result writes back the saved original date and its label; the
                    // dirty flag is not reset here.
                    SchoolTerm st = (SchoolTerm) tv.getTag();
                    if (start) {
                        st.setStartDate((Long) datePicker.getUserContext());
                        tv.setText(Dates.toAbbrevDateString(st.getStartDate()));
                    }
                    else {
                        st.setEndDate((Long) datePicker.getUserContext());
                        tv.setText(Dates.toAbbrevDateString(st.getEndDate()));
                    }
                }
            }
        });
        dp.show(fm, "date_picker");
    }

    /**
     * Orders newest first by larger recentMs, then later start, then later end. Remaining ties put
     * non-school-year terms before school years (false sorts before true), then compare names
     * ascending. E.g. equal recentMs with starts 100 and 200 puts the 200 term first.
     */
    public static class RecentComparator implements Comparator<SchoolTerm> {

        @Override
        public int compare(SchoolTerm lhs, SchoolTerm rhs) {
            int result;
            if ((result = Utils.compare(rhs.getRecentMs(), lhs.getRecentMs())) == 0) {
                if ((result = Utils.compare(rhs.getStartDate(), lhs.getStartDate())) == 0) {
                    if ((result = Utils.compare(rhs.getEndDate(), lhs.getEndDate())) == 0) {
                        if ((result = Boolean.compare(lhs.isSchoolYear(), rhs.isSchoolYear())) == 0) {
                            result = Utils.compare(lhs.getName(), rhs.getName());
                        }
                    }
                }
            }
            return result;
        }
    }

    public static class ReverseComparator implements Comparator<SchoolTerm> {

        @Override
        public int compare(SchoolTerm lhs, SchoolTerm rhs) {
            // The latest end date comes first, with ties broken by the latest start; names and
            // flags are ignored, so equal ranges compare as 0.
            int result = Utils.compare(rhs.getEndDate(), lhs.getEndDate());
            return result == 0 ? Utils.compare(rhs.getStartDate(), lhs.getStartDate()) : result;
        }
    }
}
