/*
 * Holds the legend entry for one attendance value, tied to a teacher. A checkout flag selects
 * which default name set applies. That flag travels through the F_CHECKOUT bit of mFlags via
 * inflate and deflate, and changes require a full-access account. isValid checks that a list of
 * legends covers every attendance value exactly once, in ascending order.
 */
package org.zaldatro.trackccforandroid.objects;

import java.util.ArrayList;

public class AttendanceLegend extends Legend {

	private final Attendance.AttendanceValue  mType;
    private boolean                         mCheckout;

	public AttendanceLegend(final Teacher teacher, final Attendance.AttendanceValue type, final boolean checkout) {
		mType  	                                    = type;
        mCheckout                                   = checkout;
		setTeacher(teacher);
	}

	@Override
	public boolean allowModify() {
		return mAccount != null && mAccount.isFullAccess();
	}
	
    public boolean          isCheckout() {
        return mCheckout;
    }
    public void             setCheckout(boolean checkout) {
        mCheckout   = checkout;
    }
	
	static public boolean	isValid(final ArrayList<AttendanceLegend> attendanceLegends) {
		// Valid only if the list has one entry per enum value and position i holds the value whose
		// integer is i. For example, a list of 6 whose third entry is AbsentExcused (2) passes
		// that position.
		if (attendanceLegends.size() != Attendance.AttendanceValue.values().length)
			return false;
		//we expect that the values are ascending
		for (int i = 0; i < Attendance.AttendanceValue.values().length; ++i) {
			if (attendanceLegends.get(i).mType.toInteger() != i)
				return false;
		}
		return true;
	}
	
	@Override
	public void	_save() {
		setDirty(false);
		
		if (getLocalId() == 0) {
			getDb().insertAttendanceLegend(this);
		} else {
			getDb().updateAttendanceLegend(this);
		}	
		
	}

    @Override
    public void    inflate() {
        super.inflate();
        // Reads the same bit that Attendance uses for its own checkout flag, after the superclass
        // inflate step.
        mCheckout               = (mFlags & Attendance.F_CHECKOUT) != 0;
    }

    @Override
    public void    deflate() {
        super.deflate();
        if (mCheckout)
            mFlags |= Attendance.F_CHECKOUT;
        else
            mFlags &= ~Attendance.F_CHECKOUT;
    }

    
    @Override
    public String[] getDefaultNames() {
        return Attendance.AttendanceValue.getDefaultNames(mCheckout);
    }
    
	public Attendance.AttendanceValue	getType() {
		return mType;
	}
	@Override
	public int	getTypeInt() {
		return mType.toInteger();
	}
	
}
