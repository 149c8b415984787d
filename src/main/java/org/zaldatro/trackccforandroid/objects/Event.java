/*
 * Models a teacher's or class's calendar event: its date, start and end times, repeat rule
 * (frequency, interval, weekdays, week number, end date, excluded dates) and several boolean
 * options. deflate packs the booleans into the inherited mFlags bits and inflate unpacks them, so
 * the two must bracket storage. setFrequency is the way to change the repeat kind, because
 * choosing Never restores every repeat default. getEventsByDate expands each event's rule over a
 * date range into per-day lists sorted by the nested Comparator. save copies teacher and class ids
 * from the held objects before inserting or updating through getDb().
 */
package org.zaldatro.trackccforandroid.objects;

import android.util.SparseArray;
import android.widget.ImageView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class Event extends PhotoObject {

    /**
     * Integer codes 0 to 4 are the stored form; fromInteger returns null for any other code,
     * because HashMap.get yields null for a missing key.
     */
    public enum Frequency {
    	Never(0),
    	Daily(1),
    	Weekly(2),
    	Monthly(3),
    	Yearly(4);
    	
        private final int intValue;
        private Frequency(int i) {
             this.intValue = i;
        }
        /**
         * Filled once by the static block below, so each lookup is a single map access.
         */
        private static final Map<Integer, Frequency> intToEnum = new HashMap<Integer, Frequency>();
        static { // Initialize map from integer value to enum constant
             for (Frequency freq : values()) {
                 intToEnum.put(freq.toInteger(), freq);
             }
        }
        public static Frequency fromInteger(int i) {
            return intToEnum.get(i);
        }
        public int toInteger() {
            return this.intValue;
        }
        
    }
    
	private long mTeacherId;
	private long mClassId;
	/**
	 * Built by Utils.dateIntFromDate; the same value is the SparseArray key in getEventsByDate.
	 */
	private int mDateInt;	
	private String mTitle;
	private String mLocation;
	private String mUrl;
	private long mEventId;
	private String mNotes;
	private boolean mAllDay;
	private long mStartTime;
	private long mEndTime;
	/**
	 * Zero means the repeat has no end; the code tests for values above zero before using it.
	 */
	private int mEndDateInt;
	private Frequency mFrequency;
	/**
	 * Read back through Math.max(1, ...), so zero or negative values behave as 1.
	 */
	private int mInterval;
	private boolean mNotify;
    /**
     * Zero-based weekday indexes; the code adds 1 to reach Calendar.DAY_OF_WEEK, so 0 is Sunday
     * and 6 is Saturday.
     */
    private ArrayList<Integer> mWeekDays;
    /**
     * Zero repeats a monthly event on the same day of the month; 1 to 4 pick the nth weekday; a
     * negative value takes the "last" branches.
     */
    private int mWeekNumber;
    /**
     * Dates skipped by a repeating event; they are ignored when the frequency is Never.
     */
    private ArrayList<Integer> mExDateInts;
    /**
     * Tracked apart from the inherited dirty flag so a change to the repeat alone can be detected.
     */
    private boolean mIsRepeatDirty;
    private boolean mSchoolEvent;
    private boolean mStudentPrivateEvent;
    private boolean mOtherSchoolEvent;
    private String mFromUuid;

    /**
     * Bits in the inherited mFlags word; deflate sets or clears each one and inflate reads them
     * back.
     */
    public static final long F_ALLDAY = 0x100;
    public static final long F_NOTIFY = 0x200;
    public static final long F_SCHOOL_EVENT = 0x400;
    public static final long F_STUDENT_PRIVATE_EVENT = 0x800;
    public static final long F_OTHER_SCHOOL_EVENT = 0x1000;
    
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK values 1 through 7.
	 */
	public static String[] weekdaySymbols = new DateFormatSymbols().getWeekdays();
	private static final String[] shortWeekdaySymbols = new DateFormatSymbols().getShortWeekdays();
	/**
	 * Indexed by week number; slot 0 also serves every out-of-range number.
	 */
	private static final String[] ordinals = {"last","first", "second", "third", "fourth"};

    /**
     * Two years before today, moved to the first month of that year while keeping the day of the
     * month.
     */
    public static GregorianCalendar getMinDate() {
		GregorianCalendar minDate = Calendars.toBeginningOfToday();
        minDate.add(Calendar.YEAR, -2);
        minDate.set(Calendar.MONTH, minDate.getActualMinimum(Calendar.MONTH));
        return minDate;
    }
    
    /**
     * Two years after today, moved to the last month of that year while keeping the day of the
     * month.
     */
    public static GregorianCalendar getMaxDate() {
		GregorianCalendar maxDate = Calendars.toBeginningOfToday();
        maxDate.add(Calendar.YEAR, 2);
        maxDate.set(Calendar.MONTH, maxDate.getActualMaximum(Calendar.MONTH));
        return maxDate;
    }
    
	
	/**
	 * Gives the lists fresh empty instances so later isEmpty and contains calls have an object to
	 * work on; mWeekNumber is left as it was.
	 */
	private void _resetRepeat() {
		mFrequency = Frequency.Never;    	
    	mEndDateInt= 0;
    	mInterval= 1;
    	mExDateInts= new ArrayList<Integer>();
    	mWeekDays= new ArrayList<Integer>();    	
	}
	
	public Event(Teacher teacher, GregorianCalendar date) {
		this(date);
	    setTeacher(teacher);
	}
	
	/**
	 * mAllDay is still false here, so setDefaultTimes always produces hourly times for a new
	 * event.
	 */
	public Event(GregorianCalendar date) {
		mDateInt = Utils.dateIntFromDate(date);
		setDefaultTimes();
		_resetRepeat();
		mIsRepeatDirty = false;
	}
	
	/**
	 * Leaves the frequency and the lists null; getFrequency and isRepeating treat a null frequency
	 * as Never.
	 */
	public Event() {
	}
	@Override
	public boolean allowModify() {
		// Modifying requires an account that is not read-only; with no account it is refused.
		return mAccount != null && !mAccount.isReadOnly() ;
	}
	@Override
	public String getName() {
		String rv = null;
		if(mClass != null) {
			rv = mClass.getName();
		}
		return rv;
}
	@Override
	public void setDefaultImage(ImageView imageView) {
		imageView.setImageResource(R.drawable.circle448_class);
	}
	
	public String getFromUuid() {
		return mFromUuid;
	}
	public void setFromUuid(String fromUuid) {
		mFromUuid = fromUuid;
	}
	
	private Teacher mTeacher;
	public Teacher getTeacher() {
		return mTeacher;		
	}
	/**
	 * Keeps the id in step with the object; passing null stores 0.
	 */
	public void setTeacher(Teacher teacher) {
		mTeacher = teacher;
		mTeacherId = (teacher == null) ? 0 : teacher.getLocalId();
	}

	private SchoolClass mClass;
	public SchoolClass getSchoolClass() {
		return mClass;		
	}
	public void setSchoolClass(SchoolClass c) {
		mClass = c;
		if(c != null) {
			mClassId = c.getLocalId();
		} else {
			mClassId = 0;
		}
	}
	
	public long getTeacherId() {
		return mTeacherId;
	}
	
	/**
	 * Does not touch mTeacher; when mTeacher is set, save overwrites this id with the teacher's
	 * local id.
	 */
	public void setTeacherId(long n) {
		mTeacherId = n;
	}
	
	@Override
	public long getClassId() {
		return mClassId;
	}
	
	public void setClassId(long n) {
		mClassId = n;
	}
	
	public int getDateInt() {
		return mDateInt;
	}
	
	public void setDateInt(int n) {
		mDateInt = n;
	}
	
	public GregorianCalendar getDate() {
		return Utils.dateFromDateInt(mDateInt);
	}
	
	public void setDate(GregorianCalendar date) {
		mDateInt = Utils.dateIntFromDate(date);
	}
	
	public int getEndDateInt() {
		return mEndDateInt;
	}
	
	public void setEndDateInt(int n) {
		mEndDateInt = n;
	}
	
	public GregorianCalendar getEndDate() {
		return Utils.dateFromDateInt(mEndDateInt);
	}
	
	public void setEndDate(GregorianCalendar date) {
		mEndDateInt = Utils.dateIntFromDate(date);
	}
	
	public long getEventId() {
		return mEventId;
	}
	
	public void setEventId(long n) {
		mEventId= n;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String s) {
		mTitle = s;
	}
	
	public String getLocation() {
		return mLocation;
	}
	
	public void setLocation(String s) {
		mLocation = s;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String s) {
		mUrl = s;
	}
	
	public String getNotes() {
		return mNotes;
	}
	
	public void setNotes(String s) {
		mNotes = s;
	}
	
	public boolean isAllDay() {
		return mAllDay;
	}
	
	/**
	 * Clears both times whether all-day is switched on or off.
	 */
	public void setAllDay(boolean b) {
		mAllDay = b;
		mStartTime= 0;
		mEndTime= 0;
	}
	
	public long getStartTime() {
		return mStartTime;
	}
	
	public void setStartTime(long n) {
		mStartTime = n;
	}
	
	public long getEndTime() {
		return mEndTime;
	}
	
	public void setEndTime(long n) {
		mEndTime = n;
	}
		
	public ArrayList<Integer> getExDates() {
		return mExDateInts;
	}
	
	public void setExDates(ArrayList<Integer> exDateInts) {
		mExDateInts = exDateInts;
	}
	
	public Frequency getFrequency() {
		return (mFrequency == null) ? Frequency.Never : mFrequency;
	}
	
	/**
	 * Never clears the whole repeat rule; any other value only raises the interval to at least 1.
	 */
	public void setFrequency(Frequency frequency) {
		mFrequency = frequency;
		if(mFrequency == Frequency.Never) {
			_resetRepeat();
		} else {
			mInterval = Math.max(1, mInterval);			
		}
	}
	public void setFrequencyInt(int n) {
		setFrequency( Frequency.fromInteger(n));
	}
		
	public int getInterval() {
		return Math.max(1, mInterval);
	}
	
	public void setInterval(int interval) {
		mInterval = Math.max(1, interval);
	}
	
	public ArrayList<Integer> getWeekDays() {
		return mWeekDays;
	}
	
	public void setWeekDays(ArrayList<Integer> weekDays) {
		mWeekDays = weekDays;
	}
	
	public int getWeekNumber() {
		return mWeekNumber;
	}
	
	public void setWeekNumber(int weekNumber) {
		mWeekNumber = weekNumber;
	}
		
	public boolean isNotify() {
		return mNotify;
	}
	
	public void setNotify(boolean b) {
		mNotify = b;
	}
	
	public boolean isSchoolEvent() {
		return mSchoolEvent;
	}
	
	public void setSchoolEvent(boolean b) {
		mSchoolEvent = b;
	}
	public boolean isStudentPrivateEvent() {
		return mStudentPrivateEvent;
	}
	
	public void setStudentPrivateEvent(boolean b) {
		mStudentPrivateEvent = b;
	}
	public boolean isOtherSchoolEvent() {
		return mOtherSchoolEvent;
	}
	
	public void setOtherSchoolEvent(boolean b) {
		mOtherSchoolEvent = b;
	}
	
	public boolean isRepeating() {
		return (mFrequency != null && mFrequency != Frequency.Never);
	}
	
	/**
	 * Counts as custom when the interval is above 1, when a weekly rule lists explicit weekdays,
	 * or when a monthly rule uses a week number.
	 */
	public boolean hasCustomRepeat() {
		boolean rv = false;
		switch(mFrequency) {
			case Never: rv = mInterval > 1; break;
			case Yearly: rv = mInterval > 1; break;
			case Daily: rv = mInterval > 1; break;
			case Weekly: rv = !mWeekDays.isEmpty() || mInterval > 1; break;
			case Monthly: rv = (mWeekNumber != 0 || mInterval > 1); break;
		}
		return rv;
	}
	
	/**
	 * Times are milliseconds after midnight. Start is the current hour (at least 1) and end is one
	 * hour later, capped at 23:00. At 00:15 this gives 1:00 to 2:00; at 23:30 start and end are
	 * both 82,800,000.
	 */
	public void setDefaultTimes() {
		if(mAllDay) {
			mStartTime= 0;
			mEndTime= 0;
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			long startHour = Math.max(cal.get(Calendar.HOUR_OF_DAY), 1);
			long secondsPerHour = 60 * 60;
			mStartTime= startHour * secondsPerHour * 1000;
			long endTime = getStartTime() + secondsPerHour * 1000;
			long lastTime = 23 * secondsPerHour * 1000;
			mEndTime = Math.min(endTime, lastTime);
		}
	}

	public boolean isRepeatDirty() {
		return mIsRepeatDirty;
	}
	
	public void setRepeatDirty(boolean b) {
		mIsRepeatDirty = b;
	}
	
	/**
	 * True when only the repeat rule changed since the last save.
	 */
	public boolean isOnlyRepeatDirty() {
		return isRepeatDirty() && !isDirty();
	}
	
	public boolean isAnyDirty() {
		return isDirty() || isRepeatDirty();
	}
	
	@Override
	public Photo newPhoto() {
		return new Photo(ImageType.Event, mUuid);
	}
	@Override
	public Photo loadPhoto() {
		return getDb().loadPhoto(ImageType.Event, mUuid);
	}
	
	/**
	 * Turns this event into an unsaved copy with a new UUID, dated the app's current date. The
	 * photo is read before the UUID changes, since loadPhoto looks it up by mUuid, and is then
	 * detached and copied for the new identity.
	 */
	public void makeNew(boolean resetRepeat) {
		Photo photo = getPhoto();
		setLocalId(0);
		setWebId(0);
		setUuid(UUID.randomUUID().toString());
		setDateInt(mApp.getDateInt());
		if(resetRepeat) {
			setFrequency(Frequency.Never);
			setRepeatDirty(false);
		}

		if(hasImage()) {
			if(photo != null) {
				setPhoto(null);
				copyPhoto(photo);
			}
		}
	}
	
	@Override
	public void inflate() {
		super.inflate();
		mAllDay = (mFlags & F_ALLDAY) != 0;
		mNotify = (mFlags & F_NOTIFY) != 0;
		mSchoolEvent = (mFlags & F_SCHOOL_EVENT) != 0;
		mStudentPrivateEvent = (mFlags & F_STUDENT_PRIVATE_EVENT) != 0;
		mOtherSchoolEvent = (mFlags & F_OTHER_SCHOOL_EVENT) != 0;
	}

	@Override
	public void deflate() {
		super.deflate();
		if(mAllDay) {
			mFlags |= F_ALLDAY;
		} else {
			mFlags &= ~F_ALLDAY;
		}
		if(mNotify) {
			mFlags |= F_NOTIFY;
		} else {
			mFlags &= ~F_NOTIFY;
		}
		if(mSchoolEvent) {
			mFlags |= F_SCHOOL_EVENT;
		} else {
			mFlags &= ~F_SCHOOL_EVENT;
		}
		if(mStudentPrivateEvent) {
			mFlags |= F_STUDENT_PRIVATE_EVENT;
		} else {
			mFlags &= ~F_STUDENT_PRIVATE_EVENT;
		}
		if(mOtherSchoolEvent) {
			mFlags |= F_OTHER_SCHOOL_EVENT;
		} else {
			mFlags &= ~F_OTHER_SCHOOL_EVENT;
		}
	}
	
	static public void delete(Event event) {
		getDb().deleteEvent(event);		
	}
	
	@Override
	public Event save() {
		if(mSaving) {
			return this;
		}
		mSaving = true;
		if(mTeacher != null) {
			mTeacherId = mTeacher.getLocalId();
		}
		if(mClass != null) {
			mClassId = mClass.getLocalId();
		}
		Utils.assertTrue(mApp.isAdmin() || mApp.isStudent() || mTeacherId != 0 || mClassId != 0);
		
		if(isDirty() || getLocalId() == 0) {
			setModified(true);
		}
		_save();
		mSaving = false;		
		return this;
	}
	
	/**
	 * Dirty is cleared first. A local id of 0 means the event has not been stored yet, so it is
	 * inserted; otherwise it is updated.
	 */
	public void _save() {
		setDirty(false);
		if(getLocalId() == 0) {
			getDb().insertEvent(this);
		} else {
			getDb().updateEvent(this);
		}
	}

	/**
	 * Gives the unit word, for example "week" or "weeks". Never always yields "Never", whatever
	 * isSingular is.
	 */
	public static String getFrequencyTitle(Frequency frequency, boolean isSingular) {
		String s = "";
		switch(frequency) {
			case Daily: s = isSingular ? "day" : "days"; break;
			case Weekly: s = isSingular ? "week" : "weeks"; break;
			case Monthly: s = isSingular ? "month" : "months"; break;
			case Yearly: s = isSingular ? "year" : "years"; break;
			case Never: s = "Never"; break;
		}
		return s;
	}
	/**
	 * Singular only when the stored interval is exactly 1.
	 */
	public String getFrequencyTitle() {
		return getFrequencyTitle(mFrequency, mInterval==1);
	}
	
	/**
	 * Weekly with interval 3 gives "Every 3 weeks". Daily with interval 1 gives "Every day".
	 */
	public static String getFrequencyText(Frequency frequency, int interval) {
		String s = "";
		
		if(frequency == Frequency.Never) {
			s = getFrequencyTitle(frequency, interval==1);
		} else if(interval == 1) {
			s = String.format("Every %s", getFrequencyTitle(frequency, true));
		} else {
			s = String.format("Every %d %s", interval, getFrequencyTitle(frequency, false));
		}
		return s;
	}
	public String getFrequencyText() {
		return getFrequencyText(mFrequency, mInterval);
	}
	
	/**
	 * A week number of 2 gives "second". Numbers below 0 or above 4 become "last".
	 */
	public static String getWeekNumberOrdinal(int weekNumber) {
		if(weekNumber < 0 || weekNumber >= ordinals.length) {
			weekNumber = 0;
		}
		return ordinals[weekNumber];
	}
	
	public String getWeekNumberOrdinal() {
		return getWeekNumberOrdinal(mWeekNumber);
	}
	
	/**
	 * With no weekdays listed, a weekly rule uses the event date's full weekday name, for example
	 * "Every Monday". Several listed days use short names, as in "Every Mon, Wed". Five listed
	 * days that include neither Sunday (0) nor Saturday (6) become "Every weekday", or "Every 2
	 * weeks on weekdays" for an interval of 2. A monthly rule with a week number reads like "Every
	 * month on second Tuesday", and an end date adds " until" plus an abbreviated month string.
	 */
	public String getRepeatText() {
		String s;
		if(mFrequency == Frequency.Never) {
			s = "Does not repeat";
		} else {
			if(mInterval == 1) {
				if(mFrequency == Frequency.Weekly) {
					s = "Every";
				} else {
					s = String.format("Every %s", getFrequencyTitle());
				}
			} else {
				s = String.format("Every %d %s", mInterval, getFrequencyTitle());
			}
	
			if(mFrequency == Frequency.Weekly) {
				StringBuilder sb = new StringBuilder();
				if(mInterval ==1) {
					sb.append(" ");
				} else {
					sb.append(" on ");
				}
				if(mWeekDays.isEmpty()) {
					int dayIndex = getDate().get(Calendar.DAY_OF_WEEK);
					sb.append(weekdaySymbols[dayIndex]);
					
					
				} else if(mWeekDays.size() != 5 || mWeekDays.contains(6) || mWeekDays.contains(0)) {
					int maxDayIndex = mWeekDays.size() - 1;
					for(int i = 0; i <= maxDayIndex; ++i) {
						int dayIndex = mWeekDays.get(i) + 1; 
						String [] symbols = (maxDayIndex == 0)
								? weekdaySymbols : shortWeekdaySymbols;
						sb.append(symbols[dayIndex]);
						if(i < maxDayIndex) {
							sb.append(", ");
						}
					}
				} else {
					sb.append((mInterval == 1) ? "weekday" : "weekdays");
				}
				s += sb.toString();
			} else if(mFrequency == Frequency.Monthly && mWeekNumber != 0) {
				int dayIndex = getDate().get(Calendar.DAY_OF_WEEK);
				s += String.format(" on %s %s", getWeekNumberOrdinal(), weekdaySymbols[dayIndex]);
			}

			if(mEndDateInt > 0) {
				s += " " + String.format("until %s", 
						Dates.toAbbrevMonthString(Utils.dateFromDateInt(mEndDateInt).getTimeInMillis()));
			}
		}
		return s;		
	}
	
	/**
	 * Used after a calendar field change has pushed the date into a neighbouring month. It moves
	 * the date one week back toward the target year and month. For example, if the date lands in
	 * month M+1 while the target is M, inc is -1. The assertions require that a single week fixes
	 * it.
	 */
	private static void _fixMonth(GregorianCalendar date, int year, int month) {
		int inc = 0;
		if(date.get(Calendar.YEAR) != year) {
			inc = year - date.get(Calendar.YEAR);
		} else if(date.get(Calendar.MONTH) != month) {
			inc = month - date.get(Calendar.MONTH);
		}
		if(inc != 0) {
			Utils.assertTrue(Math.abs(inc) == 1);
			date.add(Calendar.WEEK_OF_MONTH,  inc);
			Utils.assertTrue(date.get(Calendar.YEAR) == year);
			Utils.assertTrue(date.get(Calendar.MONTH) == month);
		}
	}
	
	/**
	 * Builds a map from day int to the events on that day, using only days between startDate and
	 * endDate. Each event's rule is stepped from its own date. Occurrences are kept unless they
	 * are excluded dates or fail the role and registration test. Each day's list is sorted by
	 * time.
	 */
	public static SparseArray<ArrayList<Event>> getEventsByDate(GregorianCalendar startDate, 
			GregorianCalendar endDate, ArrayList<Event> allEvents, 
			boolean isAdmin, boolean isTeacher, boolean eventSignups, 
			Student sp)
	{
		SparseArray<ArrayList<Event>> sparseEvents = new SparseArray<ArrayList<Event>>();

		for (final Event event: allEvents) {
			GregorianCalendar eventDate = Utils.dateFromDateInt(event.mDateInt);
			GregorianCalendar endEventDate = Utils.dateFromDateInt(event.mEndDateInt);
			// Skips events that start after the range, and repeats that end before the range
			// begins.
			if(endDate.before(eventDate)) {
				continue ;
			}
			if(event.mEndDateInt > 0 && startDate.after(endEventDate)) {
				continue;
			}
			boolean hasRepeat = event.isRepeating();
			long maxDate = endDate.getTimeInMillis();
			// A repeat's end date can only shorten the walk, never extend it past endDate.
			if(hasRepeat && event.mEndDateInt > 0) {
				maxDate = Math.min(maxDate, event.getEndDate().getTimeInMillis());
			}
		    
			int iWeekDay = 0   ;
			dateLoop:
			for(GregorianCalendar date = eventDate; date.getTimeInMillis() <= maxDate; ) {
				// The second test matters for weekly rules: setting DAY_OF_WEEK can move the date
				// earlier than the event's own date within its first week.
				if(date.compareTo(startDate) >= 0 && date.compareTo(event.getDate()) >= 0) {
			    	boolean isGood = event.mFrequency == Frequency.Never || 
							!event.mExDateInts.contains(Utils.dateIntFromDate(date));
					// Non-staff users see every event, and student-private events always show.
					// Otherwise a student is needed, and when sign-ups are on or the list is a
					// student's private calendar (isAdmin), that student must be registered for
					// this exact date.
					if( isGood && (!isAdmin && !isTeacher || event.isStudentPrivateEvent() 
						|| sp != null && (!eventSignups && !isAdmin || getDb().hasEventRegistration(sp, event, date)))
						)
					{
						// SparseArray.append also accepts keys smaller than the largest one,
						// falling back to an ordered insert.
						int dateInt = Utils.dateIntFromDate(date);
						ArrayList<Event> weekEvents = sparseEvents.get(dateInt);
						if(weekEvents == null) {
							weekEvents = new ArrayList<Event>() {{add(event);}};
							sparseEvents.append(dateInt, weekEvents);
						} else {
							// The contains check avoids adding the same event to a day twice,
							// which can happen when a weekday step lands on a date already
							// recorded. The sort uses start time, then end time, then title, but
							// not the date.
							if(!weekEvents.contains(event)) {
								weekEvents.add(event);
								Collections.sort(sparseEvents.get(dateInt), new Event.Comparator(false));
							}
						}
					}
				}
				switch(event.mFrequency) {
					case Never:
						break dateLoop;
					case Daily: 
						date.add(Calendar.DAY_OF_MONTH, event.mInterval);
						break;
					// iWeekDay walks through the listed weekdays within one week. After the last
					// one, the date jumps ahead by the interval in weeks and the walk restarts.
					// For example, with [1, 3] and an event on a Monday, the steps go Monday,
					// Wednesday, then Monday again after the interval.
					case Weekly: 
						if(event.mWeekDays.isEmpty()) {
							date.add(Calendar.WEEK_OF_MONTH, event.mInterval);
						} else {
							if(iWeekDay == event.mWeekDays.size()) {
								date.add(Calendar.WEEK_OF_MONTH, event.mInterval);
								iWeekDay = 0;
							}
							date.set(Calendar.DAY_OF_WEEK, event.mWeekDays.get(iWeekDay++) + 1);
						} 
						break;
					case Monthly: {  
						// Adding months clamps the day of the month, so it is restored whenever
						// the new month is long enough. For an event on the 31st, February clamps
						// to 28; March then gets 31 again rather than 28.
						date.add(Calendar.MONTH, event.mInterval);
						if(event.mWeekNumber == 0) {
							int iDayOfMonth = event.getDate().get(Calendar.DAY_OF_MONTH);
							if(iDayOfMonth != date.get(Calendar.DAY_OF_MONTH)) {
								GregorianCalendar endOfMonth = Calendars.getEndOfMonth(date);
								int maxDay = endOfMonth.get(Calendar.DAY_OF_MONTH); 
								if(iDayOfMonth <= maxDay) {
									date.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
								}
							}
						} else {
							int iDayOfWeek = event.getDate().get(Calendar.DAY_OF_WEEK);
							int iYear = date.get(Calendar.YEAR);
							int iMonth = date.get(Calendar.MONTH);
							date.set(Calendar.DAY_OF_WEEK, iDayOfWeek);
							_fixMonth(date, iYear, iMonth);
							// A day of the month at or below (n-1)*7 is too early to be the nth
							// occurrence, so it is pushed one week later. For example, with n=2,
							// day 5 becomes day 12.
							if(event.mWeekNumber > 0) {
								date.set(Calendar.WEEK_OF_MONTH, event.mWeekNumber);
								_fixMonth(date, iYear, iMonth);
								if(date.get(Calendar.DAY_OF_MONTH) - (event.mWeekNumber-1) * 7 <= 0) {
									date.add(Calendar.WEEK_OF_MONTH, 1);
								}
							} else {
								// Moves one week later, then steps back if that crossed into the
								// next month.
								date.add(Calendar.WEEK_OF_MONTH, 1);
								if(date.get(Calendar.MONTH) != iMonth) {
									date.add(Calendar.WEEK_OF_MONTH, -1);
								}
							}
						}
						break;
					}
					case Yearly: 
						date.add(Calendar.YEAR,  event.mInterval);
						break;
				}
			}
		}

		return sparseEvents;
	}	

	/**
	 * Orders events by date int when compareDate is set, then by start time, end time and title.
	 */
	public static class Comparator implements java.util.Comparator<Event> {
		boolean mCompareDate;
		
		public Comparator(boolean compareDate) {
			mCompareDate = compareDate;
		}

		@Override
		public int compare(final Event a, final Event b) {
			int rv;
			
			rv = mCompareDate ? Utils.compare(a.getDateInt(), b.getDateInt()) : 0;
			if(rv == 0) {
				rv = Utils.compare(a.getStartTime(), b.getStartTime()) ;
			}
			if(rv == 0) {
				rv = Utils.compare(a.getEndTime(), b.getEndTime());
			}
			if(rv == 0) {
				rv = a.getTitle().compareTo(b.getTitle());
			}
			return rv;
		}
	}

	
}
