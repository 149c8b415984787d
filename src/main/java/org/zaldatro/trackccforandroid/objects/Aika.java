/*
 * Represents one timed record for a student: a type index, a date, integer start and end times and
 * optional notes, where an end time of zero means the timer is still running. Records are built
 * against a student whose local id and current class id are copied in at construction and
 * refreshed on each save(long); the no-argument save is not meant to be called. Static helpers
 * load records through the database helper and reduce them to per-type totals or averages in
 * seconds, and the nested comparators order records by date, start time or uuid.
 */
package org.zaldatro.trackccforandroid.objects;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class Aika extends DataObject
{
    private long            mStudentId;
    private long            mClassId;
    private int             mTypeIndex;
    /**
     * Times are kept in the integer form that Utils converts to strings and seconds; an end value
     * of 0 means not yet stopped.
     */
    private int             mStartTimeInt;
    private int             mEndTimeInt;
    private long            mDate;
    private String          mNotes;

    private Student         mStudent;

    /**
     * UI-side state marking which end is being edited; it is not copied by getClone.
     */
    private boolean         mIsEditingStart;

    // ----------------------------------------
    // Statics.
    // ----------------------------------------

    public static final int MAX_INDEX = 26;
    public static final int MAX_TIME_INT = 235959;

    // ----------------------------------------
    // Constructors.
    // ----------------------------------------

    public Aika()
    {
        // With no student both ids stay 0, so save(long) must get a student or explicit ids first
        // or its asserts fail.
        this(null, 0);
    }

    public Aika(Student s, int typeIndex)
    {
        mStudent = s;
        if (s != null)
        {
            mStudentId = s.getLocalId();
            mClassId = s.getCurrentClassId();
        }
        mTypeIndex = typeIndex;
        // New records default to today's date.
        mDate = Calendars.today();
    }

    // ----------------------------------------
    // Getters and setters.
    // ----------------------------------------

    public Aika getClone()
    {
        // Copies only the fields listed below, including the uuid, so the clone matches the
        // original under UuidComparator while keeping its own fresh local id and save state.
        Aika aika = new Aika();

        aika.mUuid = mUuid;
        aika.mStudentId = mStudentId;
        aika.mClassId = mClassId;
        aika.mTypeIndex = mTypeIndex;
        aika.mStartTimeInt = mStartTimeInt;
        aika.mEndTimeInt = mEndTimeInt;
        aika.mDate = mDate;
        aika.mNotes = mNotes;
        aika.mStudent = mStudent;

        return aika;
    }

    @Override
    public boolean allowModify()
    {
        // Editing needs an attached account that is not read-only; with no account the record is
        // treated as locked.
        return mAccount != null && !mAccount.isReadOnly();
    }

    public boolean isRecording()
    {
        // An end time of 0 is the only running signal, so a record stopped at time value 0 would
        // still look running.
        return mEndTimeInt == 0;
    }

    public boolean isRecorded()
    {
        return mEndTimeInt != 0;
    }

    public boolean hasValueOrNote()
    {
        // True for a stopped record or one with non-empty notes, even if it is still running.
        return mEndTimeInt != 0 || !TextUtils.isEmpty(mNotes);
    }

    public static ArrayList<Aika> loadForDate(Student student, long date)
    {
        return getDb().loadAikasByDate(student, date);
    }

    public static ArrayList<Aika> loadForPeriod(Student student, SchoolClass sc, long startDate, long endDate)
    {
        return getDb().loadAikasByPeriod(student, sc, startDate, endDate);
    }

    public static ArrayList<Aika> loadAikas(Student student)
    {
        ArrayList<Aika> recs = getDb().loadStudentAikas(student);
        return recs;
    }

    // ----------------------------------------
    // Overridden methods.
    // ----------------------------------------

    public Aika save()
    {
        // Should never be called directly.
        Utils.wtf();

        // Only routes to Utils.wtf and returns this without writing anything; callers must use
        // save(long) with a timestamp.
        return this;
    }

    public Aika save(long timeNow)
    {
        if (mSaving)
        {
            return this;
        }

        mSaving = true;

        // Re-reading the ids from the student means a record saved after the student switches
        // class is stored under the new current class.
        if (mStudent != null)
        {
            mStudentId = mStudent.getLocalId();
            mClassId = mStudent.getCurrentClassId();
        }

        // Both ids must be nonzero before the write; a record built with no student and no ids set
        // trips these checks.
        Utils.assertTrue("Aika student id = 0", mStudentId != 0);
        Utils.assertTrue("Aika class id = 0", mClassId != 0);

        // A never-stored record (local id 0) is stamped modified with timeNow even if not dirty.
        if (isDirty() || getLocalId() == 0)
        {
            setModified(timeNow);
        }

        _save();

        mSaving = false;

        return this;
    }

    public void _save()
    {
        // Dirty is cleared before the write so changes made during the database call are tracked
        // afresh.
        setDirty(false);

        if (getLocalId() == 0)
        {
            getDb().insertAika(this);
        }
        else
        {
            getDb().updateAika(this);
        }
    }

    public long getStudentId()
    {
        return mStudentId;
    }

    public void setStudentId(long studentId)
    {
        mStudentId = studentId;
    }

    public long getClassId()
    {
        return mClassId;
    }

    public void setClassId(long classId)
    {
        mClassId = classId;
    }

    public int getTypeIndex()
    {
        return mTypeIndex;
    }

    public void setTypeIndex(int typeIndex)
    {
        mTypeIndex = typeIndex;
    }

    public int getStartTimeInt()
    {
        return mStartTimeInt;
    }

    public String getStartTimeString()
    {
        return Utils.stringFromTimeInt(mStartTimeInt);
    }

    public String getEndTimeString()
    {
        // A running record shows an empty end time instead of a formatted 0.
        return mEndTimeInt > 0 ? Utils.stringFromTimeInt(mEndTimeInt) : "";
    }

    public void setStartTimeInt(int mStartTime)
    {
        this.mStartTimeInt = mStartTime;
    }

    public int getEndTimeInt()
    {
        return mEndTimeInt;
    }

    public int getStartTimeSeconds()
    {
        return Utils.secondsFromTimeInt(mStartTimeInt);
    }

    public int getEndTimeSeconds()
    {
        return Utils.secondsFromTimeInt(mEndTimeInt);
    }

    public void setEndTimeInt(int mEndTime)
    {
        this.mEndTimeInt = mEndTime;
    }

    public int getDuration()
    {
        int duration = 0;  // in seconds

        // Compares the raw integers, so a running record (end 0) or an end before the start gives
        // 0.
        if (mEndTimeInt > mStartTimeInt)
        {
            // Example: if the end converts to 5400 seconds and the start to 3600, the duration is
            // 1800 seconds.
            duration = Utils.secondsFromTimeInt(mEndTimeInt) - Utils.secondsFromTimeInt(mStartTimeInt);
        }

        return duration;
    }

    public String getDurationString()
    {
        return Dates.toDurationString(getDuration(), false);
    }

    public long getDate()
    {
        return mDate;
    }

    public void setDate(long mDate)
    {
        this.mDate = mDate;
    }

    public String getNotes()
    {
        return mNotes;
    }

    public String getNotesNonNull()
    {
        // Gives an empty string for null notes so callers can display or compare without a null
        // check.
        return mNotes == null ? "" : mNotes;
    }

    public void setNotes(String mNotes)
    {
        this.mNotes = mNotes;
    }

    public boolean hasNotes()
    {
        return !TextUtils.isEmpty(mNotes);
    }

    public Student getStudent()
    {
        return mStudent;
    }

    public void setStudent(Student mStudent)
    {
        this.mStudent = mStudent;
    }

    public String getString(SchoolClass sc)
    {
        return getString(mTypeIndex, sc);
    }

    public static String[] getDefaultNames()
    {
        return App.getInstance().getResources().getStringArray(R.array.aika_types);
    }

    public static String getString(int typeIndex, SchoolClass sc)
    {
        // A class's own non-empty name list overrides the default names; the type index indexes
        // straight into whichever list is used.
        if (sc != null && sc.getAikaNames().size() != 0)
        {
            return sc.getAikaNames().get(typeIndex);
        }

        return getDefaultNames()[typeIndex];
    }

    public boolean isEditingStart()
    {
        return mIsEditingStart;
    }

    public void setEditingStart(boolean isEditingStart)
    {
        mIsEditingStart = isEditingStart;
    }

    // ----------------------------------------
    // Statics.
    // ----------------------------------------

    public static HashMap<Integer, Integer> aikaCountsForStudentInPeriod(Student student,
            SchoolClass sc, Period period)
    {
        HashMap<Integer, Integer> aikaCounts = new HashMap<Integer, Integer>();

        // Every index from 0 up to MAX_INDEX starts at 0, so types with no records still appear in
        // the result.
        for (int index = 0; index < MAX_INDEX; index++)
        {
            aikaCounts.put(index, 0);
        }

        // Sets the given class as the student's current class before loading; the change stays on
        // the student after this returns.
        student.setCurrentClass(sc);

        ArrayList<Aika> aikas = Aika.loadForPeriod(student, sc, period.getStartDate(), period.getEndDate());
        for (Aika aika : aikas)
        {
            // Despite the map's name, values are summed durations in seconds, not record counts;
            // running records are skipped.
            if (aika.getEndTimeInt() != 0)
            {
                int typeIndex = aika.getTypeIndex();
                int duration = aika.getDuration();

                // Records whose end is not after their start add nothing.
                if (duration > 0)
                {
                    int count = aikaCounts.get(typeIndex);
                    aikaCounts.put(typeIndex, count + duration);
                }
            }
        }

        return aikaCounts;
    }

    public static int averageTimeForTypeInClassDuringPeriod(int aikaTypeIndex, SchoolClass sc,
                                                                 Period period)
    {
        ArrayList<Aika> aikas = getDb().loadAikasByTypeAndPeriod(sc, aikaTypeIndex, period);
        return averageTime(aikas);
    }

    public static int averageTime(ArrayList<Aika> aikas)
    {
        // Only stopped records count; example: durations 100 and 251 average to 175 because
        // integer division truncates, and an empty or all-running list gives 0.
        int averageTime = 0;
        int totalTime = 0;
        int count = 0;
        for (Aika aika : aikas)
        {
            if (aika.isRecorded())
            {
                totalTime += aika.getDuration();
                count++;
            }
        }
        if (count > 0)
        {
            averageTime = totalTime/count;
        }
        return averageTime;
    }

    public static int totalTimeForTypeInClassDuringPeriod(int aikaTypeIndex,
                                                               Student student,
                                                               SchoolClass sc,
                                                               Period period)
    {
        ArrayList<Aika> aikas = getDb().loadAikasByTypeAndPeriod(student, sc, aikaTypeIndex, period);
        return totalTime(aikas);
    }

    public static int totalTime(ArrayList<Aika> aikas)
    {
        // Sums durations of stopped records only; running records add nothing and an empty list
        // gives 0.
        int totalTime = 0;
        for (Aika aika : aikas)
        {
            if (aika.isRecorded())
            {
                totalTime += aika.getDuration();
            }
        }
        return totalTime;
    }

    public static void setAikaIcon(TextView aikaIcon, Aika aika)
    {
        // Text is cleared so only the background drawable shows.
        aikaIcon.setText("");

        if (aika != null)
        {
            // Running records show the active timer icon, stopped ones the present icon, and a
            // null record the not-available icon.
            aikaIcon.setBackgroundResource(aika.isRecording() ? R.drawable.icon_36x36_timer_active : R.drawable.icon_36x36_attendance_present);
        }
        else
        {
            aikaIcon.setBackgroundResource(R.drawable.icon_36x36_attendance_na);
        }
    }

    // ----------------------------------------
    // Static classes.
    // ----------------------------------------

    public static class Comparator implements java.util.Comparator<Aika>
    {
        @Override
        public int compare(Aika lhs, Aika rhs)
        {
            // Ascending order: date first, then start time, end time and type index as
            // tie-breakers.
            long diff = lhs.getDate() - rhs.getDate();
            if (diff == 0)
            {
                diff = lhs.getStartTimeInt() - rhs.getStartTimeInt();
            }
            if (diff == 0)
            {
                diff = lhs.getEndTimeInt() - rhs.getEndTimeInt();
            }
            if (diff == 0)
            {
                diff = lhs.getTypeIndex() - rhs.getTypeIndex();
            }

            // The long difference is reduced to -1, 0 or 1, so a large date gap is not cut down to
            // an int of the wrong sign.
            if (diff < 0)
            {
                return -1;
            }
            if (diff > 0)
            {
                return 1;
            }
            return 0;
        }
    }

    public static class ReverseComparator implements java.util.Comparator<Aika>
    {
        @Override
        public int compare(Aika lhs, Aika rhs)
        {
            // Newest date first; within a date, lower type index first, then the most recently
            // updated record first.
            long diff = rhs.getDate() - lhs.getDate();
            if (diff == 0)
            {
                diff = lhs.getTypeIndex() - rhs.getTypeIndex();
            }
            if (diff == 0)
            {
                // Example: same date and type, updated 80 and 50, the record updated at 80 sorts
                // ahead.
                diff = rhs.getUpdated() - lhs.getUpdated();
            }

            if (diff < 0)
            {
                return -1;
            }
            if (diff > 0)
            {
                return 1;
            }
            return 0;
        }
    }

    public static class StartTimeComparator implements java.util.Comparator<Aika>
    {
        @Override
        public int compare(Aika lhs, Aika rhs)
        {
            // Latest start time first; ties go to the lower type index, then to the record updated
            // earlier.
            long diff = rhs.getStartTimeInt() - lhs.getStartTimeInt();
            if (diff == 0)
            {
                diff = lhs.getTypeIndex() - rhs.getTypeIndex();
            }
            if (diff == 0)
            {
                diff = lhs.getUpdated() - rhs.getUpdated();
            }

            if (diff < 0)
            {
                return -1;
            }
            if (diff > 0)
            {
                return 1;
            }
            return 0;
        }
    }

    public static class UuidComparator implements java.util.Comparator<Aika>
    {
        @Override
        public int compare(Aika lhs, Aika rhs)
        {
            // Orders purely by uuid through Utils.compare, so a clone and its original compare
            // equal.
            return Utils.compare(lhs.getUuid(), rhs.getUuid());
        }
    }
}
