/*
 * Holds one event registration for a student and packs its repeat mode and other-school marker
 * into the inherited mFlags bit field. inflate decodes those bits into mRepeat and
 * mOtherSchoolEvent after super.inflate(), and deflate writes them back after super.deflate(), so
 * the fields and flags agree only once the matching call has run. save marks new or dirty objects
 * as modified, then inserts or updates through getDb().
 */
package org.zaldatro.trackccforandroid.objects;

import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.Utils;

public class EventRegistration extends DataObject {

    private String mEventUuid;
    private long mStudentWebId;
    private int mDateInt;
    public Repeat mRepeat;
    private boolean mOtherSchoolEvent;
    private long mEventRegistrationId;

    /**
     * Each value is a single bit, and shifted left by 8 it lands on the matching F_ flag, for
     * example One(2)<<8 = 0x200 = F_REPEATING_ONE.
     */
    public enum Repeat {
        None(1),    // 0x00000001
        One(2),     // 0x00000002
        All(4);     // 0x00000004

        private final long mValue;
        Repeat(long value) {
            mValue = value;

        }

        /**
         * Filled once when the enum loads, so fromLong returns null for anything but 1, 2 or 4.
         */
        private static final Map<Long,Repeat> longToEnum = new HashMap<Long, Repeat>();
        static
        {
            for(Repeat r : values())
                longToEnum.put(r.toLong(), r);
        }

        public static Repeat fromLong(long i) {
            return longToEnum.get(i);
        }

        public long toLong() {
            return mValue;
        }

        /**
         * Only the repeat bits are looked up, so this returns null unless exactly one of them is
         * set. For example, 0x200>>8 = 2 gives One.
         */
        public static Repeat fromFlags(long flags) {
            Utils.assertTrue(true);

            return longToEnum.get((flags&(F_NON_REPEATING|F_REPEATING_ONE|F_REPEATING_ALL))>>8);

        }


        public long toFlags() {
            Utils.assertTrue(true);

            return mValue<<8;

        }



    }

    /**
     * Bits 8 to 10 must equal Repeat values shifted left by 8; bit 11 marks an event from another
     * school.
     */
    public static final long F_NON_REPEATING = 0x0000000100L;
    public static final long F_REPEATING_ONE = 0x0000000200L;
    public static final long F_REPEATING_ALL = 0x0000000400L;
    public static final long F_OTHER_SCHOOL_EVENT = 0x0000000800L;

   public boolean allowModify() {
       if (mAccount == null || mAccount.isReadOnly())
           return false;
       else
          return true;
   }

    public EventRegistration() {
        super();
    }



    public long getEventRegistrationId() {
        return mEventRegistrationId;
    }

    public void setEventRegistrationId(long eventRegistrationId) {
        this.mEventRegistrationId = eventRegistrationId;
    }

    public String getEventUuid() {
        return mEventUuid;
    }

    public void setEventUuid(String eventId) {
        this.mEventUuid = eventId;
    }

    public long getStudentWebId() {
        return mStudentWebId;
    }

    public void setStudentWebId(long studentId) {
        this.mStudentWebId = studentId;
    }

    public int getDateInt() {
        return mDateInt;
    }

    public void setDateInt(int instanceDate) {
        this.mDateInt = instanceDate;
    }

    public Repeat getRepeat() {
        return mRepeat;
    }

    public void setRepeat(Repeat repeat) {
        this.mRepeat = repeat;
    }

    public boolean isOtherSchoolEvent() {
        return mOtherSchoolEvent;
    }

    public void setOtherSchoolEvent(boolean otherSchoolEvent) {
        this.mOtherSchoolEvent = otherSchoolEvent;
    }


    public void inflate() {
        super.inflate();

        mRepeat = Repeat.fromFlags(mFlags);
        mOtherSchoolEvent = (0 != (mFlags&F_OTHER_SCHOOL_EVENT));
    }

    public void deflate() {
        super.deflate();

        // Clearing all three repeat bits first leaves only the current mode set, so an earlier
        // mode cannot combine with it.
        mFlags &= ~(F_NON_REPEATING|F_REPEATING_ONE|F_REPEATING_ALL);
        mFlags |= mRepeat.toFlags();

        // The else branch is needed because the bit may still be set from an earlier value.
        if (mOtherSchoolEvent)
            mFlags |= F_OTHER_SCHOOL_EVENT;
        else
            mFlags &= ~F_OTHER_SCHOOL_EVENT;

    }

    public long getClassId() { return 0L;}


    /**
     * mSaving turns a re-entrant call into a no-op; local id 0 means never stored, so a new object
     * is marked modified like a dirty one.
     */
    public  EventRegistration save() {
        if (mSaving)
            return this;

        mSaving = true;

        if (isDirty() || (getLocalId() == 0)) {
            setModified(true);
        }

        _save();

        mSaving = false;

        return this;
    }

    /**
     * Dirty is cleared before writing; local id 0 selects an insert, any other id an update.
     */
    public void _save() {
        setDirty(false);

        if (getLocalId() == 0)
        {
            getDb().insertEventRegistration(this);
        }
        else {
            getDb().updateEventRegistration(this);
        }
    }


}
