/*
 * Named date range within a term, optionally owned by a teacher, that persists through the
 * database helper and can be walked one day at a time. The teacher object and mTeacherId are kept
 * together: the constructor, setTeacher and save all refresh the id from the teacher, so a teacher
 * attached before it was saved gets its final id at save time. Two comparators order periods for
 * forward and reverse display, and PeriodEnumerator backs the Iterable contract.
 */
package org.zaldatro.trackccforandroid.objects;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Utils;

public class Period extends DataObject implements Iterable<Long> {

	private String mName;
	private String mOldName;
	private String mTermName;
	private long mTeacherId;
	private long mStartDate;
	private long mEndDate;

	private Teacher mTeacher;

	/**
	 * Earlier start first; for equal starts the later end comes first, so an enclosing period
	 * precedes the shorter ones that begin with it.
	 */
	public static class Comparator implements java.util.Comparator<Period> {
		@Override
		public int compare(Period period1, Period period2) {
			int diff = Utils.compare(period1.getStartDate(), period2.getStartDate());
			if (diff == 0)
                diff = Utils.compare(period2.getEndDate(), period1.getEndDate());
			return diff;
		}
	}
	
	/**
	 * Latest end first; for equal ends the later start comes first.
	 */
	public static class ReverseComparator implements java.util.Comparator<Period> {
		@Override
		public int compare(Period period1, Period period2) {
			int diff = Utils.compare(period2.getEndDate(), period1.getEndDate());
			if (diff == 0)
                diff = Utils.compare(period2.getStartDate(), period1.getStartDate());
			return diff;
		}
	}
	
	public Period(Teacher teacher, String name, String termName, long start, long end) {
		mTeacher = teacher;
		if (teacher != null)
			mTeacherId = teacher.getLocalId();
		mEndDate = end;
		mStartDate = start;
		mName = name;
		mTermName = termName;
	}
	
    @Override
    public boolean allowModify() {
        // Only a full-access account may edit; with no account the period is read-only.
        return mAccount != null && mAccount.isFullAccess();
    }

    public static void delete(Period period) {
		getDb().deletePeriod(period);
	}

	@Override
	public Period save() {
		// Refreshed here because the teacher may have received its local id only after being
		// attached.
		if (mTeacher != null)
			mTeacherId = mTeacher.getLocalId();
		// New or changed periods are flagged as modified before writing; calling _save directly
		// writes without setting that flag.
		if (isDirty() || getLocalId() == 0)
			setModified(true);
		_save();
		return this;
	}

	public void _save() {
		setDirty(false);
		if (getLocalId() == 0)
			getDb().insertPeriod(this);
		else
			getDb().updatePeriod(this);
	}

	public boolean isEternity() {
		// True only when the start is the distant-past sentinel and the end is the distant-future
		// one.
		return Calendars.isDistantPast(mStartDate) && Calendars.isDistantFuture(mEndDate);
	}

	@Override
	public Iterator<Long> iterator() {
		return new PeriodEnumerator(getStartDate(), getEndDate());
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

	public String getTermName() {
		return mTermName;
	}

	public void setTermName(String termName) {
		mTermName = termName;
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

	public Teacher getTeacher() {
		return mTeacher;
	}

	public void setTeacher(Teacher teacher) {
		mTeacher = teacher;
		if (teacher != null)
			mTeacherId = teacher.getLocalId();
		else
			mTeacherId = 0;
	}

    @Override
    public long getClassId() {
        return 0;
    }

    public static class PeriodEnumerator implements Iterator<Long> {

		private final long mEnd;
		private long mCurrent;

		public PeriodEnumerator(long start, long end) {
			mEnd = end;
			// Starts one day early so the first next() returns nextDay(previousDay(start)), the
			// start day itself.
			mCurrent = Calendars.previousDay(start);
		}

		@Override
		public boolean hasNext() {
			// Iteration goes on while the last returned day is before mEnd, so the day that first
			// reaches mEnd is still returned: with the end on the third day, next() gives the
			// start day, the second day and the third day, then hasNext is false.
			return mCurrent < mEnd;
		}

		@Override
		public Long next() {
			if (!hasNext())
				throw new NoSuchElementException();
			return mCurrent = Calendars.nextDay(mCurrent);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove operation not supported");
		}
	}
}
