/*
 * Models one attendance record on a date, either for a student or, when the student id is 0, for a
 * whole class, with a checkout variant of the same shape. Boolean options are packed into bits 8
 * to 12 of mFlags by deflate and unpacked by inflate. save copies the student and class ids from
 * the linked objects, requires a non-zero class id and marks new or dirty records modified. _save
 * then clears the dirty flag and inserts the record when its local id is 0, or updates it
 * otherwise. Static helpers load records through getDb, index them by date, and compute
 * per-student counts, class-wide totals and time spent in class.
 */
package org.zaldatro.trackccforandroid.objects;

import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

/**
 * A model to represent attendance
 */
public class Attendance extends DataObject {

    /**
     * Each flag is one bit of mFlags that inflate and deflate map to a boolean field.
     * AttendanceLegend reuses F_CHECKOUT for its own checkout bit.
     */
    public static final long F_CHECKOUT                   = 0x1 << 8;
    public static final long F_LOW_PRIORITY               = 0x1 << 9;
    public static final long F_SELF_REPORTED              = 0x1 << 10;
    public static final long F_MARK_ALL_NOT_RECORDED      = 0x1 << 11;
    public static final long F_PARENT_REPORTED            = 0x1 << 12;


    /**Attendance type enumeration */
    public enum AttendanceValue {
        /**
         * The integer values run from 0 to 5 with no gaps because they are used directly as
         * indexes into the name arrays and into the count arrays built from values().length.
         */
        NotRecorded(0),
        Present(1),
        AbsentExcused(2),
        AbsentUnexcused(3),
        Tardy(4),
        LeftEarly(5);
        /**
         * Filled once by the static block below. fromInteger returns null for an integer with no
         * constant, such as 6.
         */
        private static final Map<Integer,AttendanceValue> intToEnum = new HashMap<Integer, AttendanceValue>();
        static { // Initialize map from integer value to enum constant
            for (AttendanceValue op : values()) {
                intToEnum.put(op.toInteger(), op);
            }
        }

        private final int intValue;

        private AttendanceValue(int value) {
            intValue = value;
        }

        public static AttendanceValue fromInteger(int i) {
            return intToEnum.get(i);
        }

        public int  toInteger() {
            return intValue;
        }
        
        //return user entered localized string name
        //if not already set the default value
        public String   toString(final SchoolClass schoolClass, final boolean checkout, final boolean showSelfPacedPrefix, final boolean isParent) {
            final App app = App.getInstance();
            String name             = null;
            if (schoolClass != null) {
                // The class's list is read at position intValue, so it is indexed the same way as
                // the default string arrays.
                name        = schoolClass.getAttendanceNames(checkout).get(intValue);
            }

            if (name == null || name.isEmpty()) {
                //get from default string array
                name  =  getDefaultNames(checkout)[intValue];
            }
            // The "prefix" is actually a suffix in parentheses after the name. isParent picks the
            // guardian-reported text; otherwise the self-reported text is used.
            if (showSelfPacedPrefix) {
                name += " (" + app.getResources().getString(isParent? R.string.guardian_reported : R.string.self_reported) + ")";
            }
            return name;
        }

        public static String[]          getDefaultNames(final boolean checkout) {
            // checkout selects the checkout array instead of the attendance array. Callers index
            // both arrays with toInteger.
            return App.getInstance().getResources().getStringArray(checkout ? R.array.checkout_values : R.array.attendance_values);
        }
    }
    
    //reverse sort
    public static class ReverseComparator implements java.util.Comparator<Attendance> {
    	@Override
    	public int compare(Attendance lhs, Attendance rhs) {
    		// Subtracting lhs from rhs puts later dates first. The difference is reduced to -1, 0
    		// or 1 rather than cast to int.
    		long diff			= rhs.getDate() - lhs.getDate();
    		if (diff < 0)
    			return -1;
    		if (diff > 0)
    			return 1;
    		else
    			return 0;
    		
    	}
    }
    

    public static class Comparator implements java.util.Comparator<Attendance> {
        @Override
        public int compare(final Attendance lhs, final Attendance rhs) {
            // Ascending order: the earliest date sorts first.
            final long diff			= lhs.getDate() - rhs.getDate();
            if (diff < 0)
                return -1;
            if (diff > 0)
                return 1;
            else
                return 0;

        }
    }

    
    
    
    
    /**
     * Each linked object is paired with its id. The setters keep each pair in step, and save
     * copies the ids again from whichever objects are set.
     */
    private Student                 mStudent;
    private long                    mStudentId;
    private SchoolClass             mClass;
    private long                    mClassId;
    private boolean                 mMarkAllNotRecorded;
    private AttendanceValue         mValue;
    private long                    mDate;
    private long                    mCreated;
    private boolean				    mCheckout;
    private boolean                 mLowPriority;
    private boolean                 mSelfReported;
    private boolean                 mParentReported;
    private String                  mNotes;
    private long                    mTimeInClass;
    private ArrayList<Integer>      mAnswers;

    /**
     * With no student, both ids stay 0, so the record reads as class attendance until a student or
     * id is assigned.
     */
    public Attendance(final long date, final long created, final boolean checkout) {
        this((Student)null, date, created, checkout);
    }


    public Attendance(final Student student, final long date, final long created, boolean  checkout) {
        this(student, AttendanceValue.NotRecorded, date, created, checkout);
    }


    /**
     * A given student also supplies the class id and class object, taken from the student's
     * current class at construction time.
     */
    public Attendance(final Student student, final AttendanceValue value, final long date, final long created, final boolean checkout) {
        mCheckout                   = checkout;
        mLowPriority                = false;
        mStudent                    = student;
    	if (student != null) {
    	    mStudentId    = student.getLocalId();
            mClassId      = student.getCurrentClassId();
            mClass        = student.getCurrentClass();
    	}

        mValue                      = value;
        mDate                       = date;
        mCreated                    = created;
        mTimeInClass                = 0L;
    }


    /**
     * Only the class is set, so the student id stays 0 and isClassAttendance returns true.
     */
    public Attendance(final SchoolClass schoolClass, final AttendanceValue value, final long date, final long created, final boolean checkout) {
        mCheckout                   = checkout;
        mLowPriority                = false;

        mClass              = schoolClass;
        if (schoolClass != null) {
            mClassId    = schoolClass.getLocalId();
        }
        mValue                      = value;
        mDate                       = date;
        mCreated                    = created;
        mTimeInClass                = 0L;
    }

    @Override
    public boolean allowModify() {
        // Edits require an account that is not read-only. A record with no account can never be
        // modified.
        return mAccount != null && !mAccount.isReadOnly();
    }
    

    static public int   imageIdForAttendanceValue(final AttendanceValue attendanceValue) {
        return imageIdForAttendanceValue(attendanceValue, false);
    }

    /**
     * selfReported changes the icon only for Present and AbsentExcused. A null value makes the
     * enum switch throw NullPointerException before the default branch is reached.
     */
    static public int imageIdForAttendanceValue(final AttendanceValue attendanceValue, final boolean selfReported) {
        final int       imageId;
        switch (attendanceValue) {
            case NotRecorded:
                imageId = 	R.drawable.icon_36x36_attendance_na;
                break;
            case Present:
                imageId = selfReported ? R.drawable.icon_36x36_attendance_self_present : R.drawable.icon_36x36_attendance_present;
                break;
            case AbsentExcused:
                imageId = 	selfReported ? R.drawable.icon_36x36_attendance_self_absentex : R.drawable.icon_36x36_attendance_absentex;
                break;
            case AbsentUnexcused:
                imageId = 	R.drawable.icon_36x36_attendance_absentunex;
                break;
            case Tardy:
                imageId = 	R.drawable.icon_36x36_attendance_tardy;
                break;
            case LeftEarly:
                imageId = 	R.drawable.icon_36x36_attendance_leftearly;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return imageId;
    }

    public int getImageId() {
        return imageIdForAttendanceValue(mValue, mSelfReported);
    }


    static public LongSparseArray<Attendance>	attendanceDateMap(final ArrayList<Attendance> attendances) {
        // The map is keyed by date. If two records share a date, the one later in the list
        // replaces the earlier one.
        final LongSparseArray<Attendance>  map  = new LongSparseArray<Attendance>(attendances.size());
        for (Attendance attendance : attendances) {
            map.put(attendance.getDate(), attendance);
        }
        return map;
    }

    
    //return the attendance from the list for the date or null
    static public Attendance                findAttendanceForDate(final ArrayList<Attendance> attendances, final long date) {
    	// Linear scan that returns the first record on the date, or null when none matches or the
    	// list is empty.
    	for (Attendance a : attendances) {
    		if (a.getDate() == date) {
    			return a;
    		}
    	}
    	return null;
    	
    }
    
    static public Attendance                loadClassAttendanceForDate(final SchoolClass schoolClass, final long date, final boolean includeCheckouts) {
    	return getDb().loadClassAttendance(schoolClass, date, includeCheckouts);
    }

    static public ArrayList<Attendance>     loadClassAttendance(final SchoolClass schoolClass, final boolean includeCheckouts) {
        return getDb().loadClassAttendance(schoolClass, includeCheckouts);
    }

    static public Attendance        		loadForDate(final Student student, final SchoolClass schoolClass, final long date, final boolean includeCheckouts) {
        return getDb().loadAttendanceByDate(student, schoolClass, date, includeCheckouts);
    }
    
    static public ArrayList<Attendance>     loadForPeriod(final Student student, final SchoolClass schoolClass, final long startDate, final long endDate, final boolean includeCheckouts) {
        return getDb().loadAttendanceByPeriod(student, schoolClass, startDate, endDate, includeCheckouts);
    }

    static public ArrayList<Attendance>     loadClassAttendanceForPeriod(final SchoolClass schoolClass, final long startDate, final long endDate, final boolean includeCheckouts) {
        return getDb().loadClassAttendanceByPeriod(schoolClass, startDate, endDate, includeCheckouts);
    }
    
    static public ArrayList<Attendance>     loadAttendances(final Student student, final boolean includeCheckouts) {
        return getDb().loadStudentAttendances(student, includeCheckouts);
    }
    

    /**
     * The dirty flag is cleared before writing. A local id of 0 selects insert; any other id
     * selects update.
     */
    public void    _save() {
        setDirty(false);

        if (getLocalId()    == 0) {
            getDb().insertAttendance(this);
        } else {
            getDb().updateAttendance(this);
        }
    }

    /**
     * A date of 0 means unset and is shown as the "not specified" string rather than a weekday.
     */
    static public String                    formatDate(final long date) {
        if (date != 0) {
            return Dates.toWeekdayString(date);
        } else
            return App.getContext().getString(R.string.not_specified);
    }

    
    public boolean		isCheckout() {
    	return mCheckout;
    }
    public void			setCheckout(boolean checkout) {
    	mCheckout	= checkout;
    }

    public boolean      isLowPriority() {
        return mLowPriority;
    }
    public void      setLowPriority(final boolean lowPriority) {
        //low priority is only valid for non recorded attendances
        Utils.assertTrue(!lowPriority || (lowPriority && (mValue == AttendanceValue.NotRecorded)));
        mLowPriority = lowPriority;
    }

    public boolean        isSelfReported() {
        return mSelfReported;
    }
    public void        setSelfReported(final boolean selfReported) {
        mSelfReported = selfReported;
    }
    

    public boolean      isParentReported() {
        return mParentReported;
    }
    public void      setParentReported(final boolean parentReported) {
        mParentReported = parentReported;
    }

    public boolean      isMarkAllNotRecorded() {
        return mMarkAllNotRecorded;
    }
    public void      setMarkAllNotRecorded(final boolean markAllNotRecorded) {
        mMarkAllNotRecorded = markAllNotRecorded;
    }

    public boolean      isClassAttendance() {
        // Class-wide records are recognised only by a zero student id, whether or not mStudent is
        // set.
        return mStudentId == 0;
    }

    static public String[]	getUnitMenuItems() {
        final App  app  = App.getInstance();
        // Index 0 is the days option and index 1 is the percents option.
        return new String[] { app.getString(R.string.show_attendance_days), app.getString(R.string.show_attendance_percents)};
    }
    
    @Override
    public Attendance save() {
        // Guards against re-entry: a nested save on the same object returns at once without
        // writing.
        if (mSaving)
            return this;
        mSaving = true;

        // When a student is linked but no class object is, both ids come from the student and the
        // student's current class. When a class object is set, its id wins and the student id is
        // left as it is.
        if (mStudent != null && mClass == null) {
            //make sure the ids are set
            mStudentId    = mStudent.getLocalId();
            mClassId      = mStudent.getCurrentClassId();
        } else if (mClass != null) {
            mClassId      = mClass.getLocalId();
        }
        //make sure we have a class id even for class attendance
        Utils.assertTrue("Attendance class id = 0", (mClassId != 0));

        // New records (local id 0) and dirty ones are flagged modified. A clean existing record is
        // still written by _save but not flagged.
        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }
        _save();

        mSaving = false;
        return this;


    }	
    
    static public void        delete(final Attendance attendance) {
        // A record with local id 0 has no row, so nothing is deleted.
        if (attendance.getLocalId() != 0) {
            getDb().deleteAttendance(attendance);
        }
    }




    @Override
    public void    inflate() {
        super.inflate();
        // Each boolean is read from its bit of mFlags after the superclass inflate step.
        mCheckout               = (mFlags & F_CHECKOUT) != 0;
        mLowPriority            = (mFlags & F_LOW_PRIORITY) != 0;
        mSelfReported           = (mFlags & F_SELF_REPORTED) != 0;
        mParentReported         = (mFlags & F_PARENT_REPORTED) != 0;
        mMarkAllNotRecorded     = (mFlags & F_MARK_ALL_NOT_RECORDED) != 0;
    }

    @Override
    public void    deflate() {
        super.deflate();
        // Each bit is set or cleared explicitly, so a false field also clears a bit left over from
        // an earlier inflate.
        if (mCheckout)
            mFlags |= F_CHECKOUT;
        else
            mFlags &= ~F_CHECKOUT;
        if (mLowPriority)
            mFlags |= F_LOW_PRIORITY;
        else
            mFlags &= ~F_LOW_PRIORITY;
        if (mSelfReported)
            mFlags |= F_SELF_REPORTED;
        else
            mFlags &= ~F_SELF_REPORTED;
        if (mParentReported)
            mFlags |= F_PARENT_REPORTED;
        else
            mFlags &= ~F_PARENT_REPORTED;
        if (mMarkAllNotRecorded)
            mFlags |= F_MARK_ALL_NOT_RECORDED;
        else
            mFlags &= ~F_MARK_ALL_NOT_RECORDED;
        
    }

    public String       formatDate() {
        if (mDate != 0) {
            return Dates.toWeekdayString(mDate);
        } else
            return App.getContext().getString(R.string.not_specified);
    }
    
    public Student      getStudent() {
        return mStudent;
    }
    public void         setStudent(final Student student) {
    	// Keeps mStudentId in step with the object. Passing null sets the id to 0, which turns the
    	// record into class attendance; the class fields are not touched.
    	mStudent 	= student;
    	if (student != null)
    	    mStudentId = student.getLocalId();
    	else
    	    mStudentId   = 0;
    }
    public long      getStudentId() {
        return mStudentId;
    }
    public void      setStudentId(final long studentId) {
        // Changes only the id; mStudent is left as it is. save overwrites this id from mStudent
        // whenever a student object is set and no class object is.
        mStudentId = studentId;
    }
    public SchoolClass getSchoolClass() {
        return mClass;
    }

    public void         setSchoolClass(final SchoolClass schoolClass) {
        // A null class resets mClassId to 0, which makes save fail its class id assertion unless
        // the id is restored or derived from a student.
        mClass      = schoolClass;
        if (schoolClass != null)
            mClassId    = schoolClass.getLocalId();
        else
            mClassId    = 0;
    }

    @Override
    public long      getClassId() {
        return mClassId;
    }
    public void      setClassId(final long schoolClassId) {
        // save replaces this id with the class object's id whenever mClass is non-null.
        mClassId = schoolClassId;
    }

    public AttendanceValue	getValue() {
        return mValue;
    }
    public void	setValue(AttendanceValue value) {
        // The record is marked dirty only when the value actually changes.
        if (value != mValue)
            setDirty(true);
        mValue = value;
    }
    public long getDate() {
        return mDate;
    }
    public void setDate(long date) {
        // Unlike setValue, this marks the record dirty even when the date is unchanged.
        mDate = date;
        setDirty(true);
    }
    public long getCreated() {
        return mCreated;
    }
    public void setCreated(long created) {
        if (created != mCreated)
            setDirty(true);
        mCreated = created;
    }

    public String getNotes() {return mNotes;}

    public void setNotes(final String notes) {
        // Null and empty notes are both stored as null, and the record is always marked dirty.
        mNotes = TextUtils.isEmpty(notes) ? null : notes;

        setDirty(true);
    }

    public long getTimeInClass() {
        return mTimeInClass;
    }

    public void setTimeInClass(final long timeInClass) {
        mTimeInClass = timeInClass;
    }

    public ArrayList<Integer>      getAnswers() {
        return mAnswers;
    }

    public void                    setAnswers(final ArrayList<Integer> answers) {
        // The list is stored as passed, not copied.
        mAnswers = answers;
    }

    static public int[]  attendanceCountsForStudentInPeriod(final Student student, final SchoolClass schoolClass, final Period period, final ArrayList<Attendance> classAttendances, final LongSparseArray<Attendance> classAttendanceDateMap, final boolean checkout) {
        // Both arrays have one slot per enum value, indexed by toInteger. The NotRecorded slot is
        // never filled, so it is always 0 in the result.
        final int[] counts                                      = new int[AttendanceValue.values().length];
        final int[] rawCounts                                   = new int[AttendanceValue.values().length];
        int absDays                                             = 0;
        final long rangeEnd                                     = period.getEndDate();
        final long rangeStart                                   = period.getStartDate();

        //constrain our range to the date of deactivation if any
        final Deactivation deactivation                 = getDb().loadDeactivation(student, schoolClass);
        // If the student was deactivated, the range ends at the last active date when that date
        // comes earlier than the period end.
        final long effectiveRangeEnd                    =  (deactivation != null) ? Math.min(rangeEnd, deactivation.getLastActiveDateMillis()) : rangeEnd;
        //compute the count manually, only counting values for the ranges where the student was enrolled.
        //get all attendance values for period whose date exists in the provided class attendances
        final ArrayList<Attendance> attendances = loadForPeriod(student, schoolClass, rangeStart, effectiveRangeEnd, checkout);
        final LongSparseArray<Attendance> attendanceDateMap         = Attendance.attendanceDateMap(attendances);


        for (Attendance a : attendances) {
            // A NotRecorded entry is skipped here but stays in attendanceDateMap, so that day is
            // neither counted nor defaulted to Present below. It is left out of absDays entirely.
            if (a.getValue() != AttendanceValue.NotRecorded) {
                // Student records on dates with no class attendance are not school days and are
                // ignored.
                if (classAttendanceDateMap.get(a.getDate()) != null) {
                    //only count if this is a valid school day for the class
                    rawCounts[a.getValue().toInteger()]++;
                    absDays++;
                }
            }
        }
        //otherwise get the default value which is present
        for (Attendance classAttendance : classAttendances) {
            final long classAttendanceDate  = classAttendance.getDate();
            //increment only if the student is active for that date
            if (attendanceDateMap.get(classAttendanceDate) == null && student.isActive(schoolClass, classAttendanceDate)) {
                rawCounts[AttendanceValue.Present.toInteger()]++;
                absDays++;
            }
        }
        //final adjustment for percentage
        for (AttendanceValue v : AttendanceValue.values()) {
            if (v == AttendanceValue.NotRecorded)
                continue;
            //if counts per percentages then convert here
            int c   = rawCounts[v.toInteger()];
            // Example: 18 Present and 2 AbsentExcused give absDays 20. In percent mode these
            // become round(18*100/20)=90 and round(2*100/20)=10. With absDays 0, the raw counts
            // are kept.
            if (App.getInstance().isShowPercent() && (absDays != 0))
                c = (int) Math.round(c * 100.0 / absDays);
            counts[v.toInteger()] = c;
        }

        return counts;

    }

    static public double countOfAttendanceValue(final AttendanceValue attendanceValue, final SchoolClass schoolClass, final Period period, final int absentDays, final boolean percentage, final boolean checkout) {
        //if it's a present value return difference between absentDays and the non present count for the class
        int count;

        if (attendanceValue == AttendanceValue.Present) {
            // Present is derived rather than counted: days with no explicit non-present record are
            // taken as present. Example: absentDays 30 with 6 non-present records gives 24.
            count = absentDays - (int) getDb().countAllNonPresentAttendancesInClassByPeriod(schoolClass, period, checkout);
        } else {
            count = (int)getDb().countAllAttendancesInClassByValueAndPeriod(schoolClass, attendanceValue, period, checkout);
        }

        if (percentage) {
            //always exclude not recorded when computing percentage
            final int recordedDays                  = absentDays - (int) getDb().notRecordedCount(schoolClass, period, checkout);
            return recordedDays > 0 ? (count * 100.0) / recordedDays : 0.0;
        }
        return count;

    }

    public boolean  hasTimeInClassValue() {
        if (mCheckout) {
            // Any recorded checkout value counts as having time in class. For a regular
            // attendance, only Present and Tardy count.
            return mValue != AttendanceValue.NotRecorded ? true : false;
        } else {
            return (mValue == AttendanceValue.Present) || (mValue == AttendanceValue.Tardy);
        }
    }

    //compute the total time the student spent in class over the period, or -1 if it can't be computed
    static public long  timeInClassForStudentInPeriod(final Student student, final SchoolClass schoolClass, final Period period) {
        long total                                          = 0;
        final long rangeEnd                                 = period.getEndDate();
        final long rangeStart                               = period.getStartDate();
        //constrain our range to the date of deactivation if any
        final Deactivation deactivation                     = getDb().loadDeactivation(student, schoolClass);
        final long effectiveRangeEnd                        =  (deactivation != null) ? Math.min(rangeEnd, deactivation.getLastActiveDateMillis()) : rangeEnd;
        final ArrayList<Attendance> classAttendances        = Attendance.loadClassAttendanceForPeriod(schoolClass, rangeStart, effectiveRangeEnd, false);
        final ArrayList<Attendance> studentAttendances      = Attendance.loadForPeriod(student, schoolClass, rangeStart, effectiveRangeEnd, false);
        final ArrayList<Attendance> classCheckouts          = Attendance.loadClassAttendanceForPeriod(schoolClass, rangeStart, effectiveRangeEnd, true);
        final ArrayList<Attendance> studentCheckouts        = Attendance.loadForPeriod(student, schoolClass, rangeStart, effectiveRangeEnd, true);
        final LongSparseArray<Attendance> dateToStudentAttendance = Attendance.attendanceDateMap(studentAttendances);
        final LongSparseArray<Attendance> dateToClassCheckout = Attendance.attendanceDateMap(classCheckouts);
        final LongSparseArray<Attendance> dateToStudentCheckout = Attendance.attendanceDateMap(studentCheckouts);

        //for each class attendance the student was in class from its creation time to the matching checkout
        for (Attendance attendance : classAttendances) {
            // Each day's span runs from a start time to an end time. Both are taken from the
            // created timestamps of attendance and checkout records, not from their dates.
            long startTime  = 0;
            long endTime    = 0;
            final long attendanceDate                   = attendance.getDate();
            final Attendance studentAttendance          = dateToStudentAttendance.get(attendanceDate);
            if (studentAttendance == null) {
                //no individual attendance, reference time is the class attendance creation date
                startTime   = attendance.getCreated();
            } else {
                //the student is not in class, skip it
                if (!studentAttendance.hasTimeInClassValue()) {
                    continue;
                }
                //this attendance has time in class
                startTime   = studentAttendance.getCreated();
            }
            //the end time always comes from the class checkout for the date of this attendance
            final Attendance classCheckout      = dateToClassCheckout.get(attendanceDate);
            if (classCheckout != null) {
                // The student's checkout is looked up by the same date key as the class checkout.
                final Attendance studentCheckout    = dateToStudentCheckout.get(classCheckout.getDate());
                if (studentCheckout == null) {
                    //the student did not leave and as such we can use the creation date of this checkout to compute an end time
                    endTime                         = classCheckout.getCreated();
                } else if (studentAttendance == null || !studentAttendance.hasTimeInClassValue()) {
                    //an individual checkout without an individual attendance with time in class can't be computed
                    return -1;
                } else {
                    //use the individual checkout of the student
                    endTime                         = studentCheckout.getCreated();
                }
            } else {
                //the class checkout attendance is missing for this date. We can't compute correctly
                //the time in class without an entry, so just return -1
                return -1;
            }
            final long timeInClass          = endTime - startTime;
            // Example: class attendance created at 09:00 and class checkout created at 15:00 on
            // the same day add six hours' worth of timestamp units. A checkout created before the
            // attendance, or on another day, makes the whole result -1.
            if (timeInClass < 0 || !Calendars.equalDays(startTime, endTime)) {
                //something is wrong. We expect checkout to be same day as creation date and to always be greater or equal (positive value)
                return -1;
            }
            total                           += timeInClass;

        }
        // Sum of the per-day spans. It is 0 when the range holds no class attendance, and it is -1
        // as soon as any one day cannot be computed.
        return total;
    }






}
