/*
 * Represents one indexed student property legend and stores its admin-only setting as a bit in the
 * inherited flags, written on deflate and read back on inflate. Saving inserts new legends and
 * updates stored ones.
 */
package org.zaldatro.trackccforandroid.objects;

public class StudentPropertyLegend extends Legend {
	
	/**
	 * Bit 8 (value 256) of mFlags; deflate sets or clears it from mAdminOnly, and inflate reads it
	 * back.
	 */
	public static final long F_ADMIN_ONLY = 1 << 8;
	
	private int mIndex;
	private boolean mAdminOnly;

	public StudentPropertyLegend(Teacher teacher,  int index) {
		mIndex = index;
		setTeacher(teacher);
	}
	
	@Override
	public boolean allowModify() {
		return mAccount != null && !mAccount.isReadOnly();
	}	
	
	@Override
	public int getTypeInt() {
		return mIndex;
	}
	
	public boolean isAdminOnly() {
		return mAdminOnly;
	}
	
	public void setAdminOnly(boolean adminOnly) {
		mAdminOnly = adminOnly;
	}
	
	public void deflate() {
		super.deflate();
		if (mAdminOnly) {
			mFlags |= F_ADMIN_ONLY;
		} else {
			mFlags &= ~F_ADMIN_ONLY;
		}
	}
	
	public void inflate() {
		super.inflate();
		mAdminOnly = (mFlags & F_ADMIN_ONLY) != 0;
	}

	@Override
	public void _save() {
		setDirty(false);
		// A local id of 0 marks an unstored legend, so it is inserted; otherwise its row is
		// updated.
		if (getLocalId() == 0L) {
			getDb().insertStudentPropertyLegend(this);
		} else {
			getDb().updateStudentPropertyLegend(this);
		}
	}

	@Override
	public String[] getDefaultNames() {
		// Don't use default names for properties
		return new String[0];
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}
	

	
}
