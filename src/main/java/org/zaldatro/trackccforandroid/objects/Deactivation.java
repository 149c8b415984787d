/*
 * Records a student's deactivation in a school class from a date held as an int. The student and
 * the class are kept as local ids. save stamps the record as modified if it is new or dirty,
 * clears the dirty flag, then inserts or updates it depending on whether its local id is still 0.
 */
package org.zaldatro.trackccforandroid.objects;

import java.util.GregorianCalendar;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.Utils;

public class Deactivation extends DataObject {
	private int		mDateInt;
	private long	mStudentId;
	private long	mClassId;
	
	public Deactivation() { }
	
	public Deactivation(int dataInt, Student s, SchoolClass c)
	{
		setDateInt(dataInt);
		setStudent(s);
		setSchoolClass(c);
	}
	
	public int getDateInt()
	{
		return mDateInt;
	}
	public void setDateInt(int dateInt)
	{
		mDateInt = dateInt;
	}
	
	public GregorianCalendar getDate() {
		return Utils.dateFromDateInt(mDateInt);
	}
	
	/**
	 * One calendar day before the deactivation date.
	 */
	public long getLastActiveDateMillis() {
		GregorianCalendar cal = Utils.dateFromDateInt(mDateInt);
		cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
		return cal.getTimeInMillis();
	}
	
	public String getDateString() {
		return Dates.toLongDateString(Utils.dateFromDateInt(mDateInt).getTimeInMillis());
	}
	
	public void setStudent(Student student)
	{
		// A null student stores 0, the same id an unsaved student has.
		mStudentId = student != null ? student.getLocalId() : 0;
	}
	
	public void setSchoolClass(SchoolClass c) 
	{
		mClassId = c != null ? c.getLocalId() : 0;
	}
	
	public long getStudentId()
	{
		return mStudentId;
	}
	public void setStudentId(long id)
	{
		mStudentId = id;
	}
	
	@Override
	public long getClassId()
	{
		return mClassId;
	}
	public void setClassId(long id)
	{
		mClassId = id;
	}
	
	@Override
	public boolean allowModify() {
		// False while mAccount is null, which includes field initialisation, so mUpdated starts at
		// 0 for this type.
		return mAccount != null && mAccount.allowAssignStudents();
	}

	@Override
	public DataObject save() {
		// mSaving blocks re-entry during a save; if _save throws, it stays true and later calls
		// return at once.
		if( mSaving ) return this;
		mSaving = true;
		// setModified only takes effect when the account allows it, and it sets DIRTY, which _save
		// then clears.
		if( isDirty() || getLocalId() == 0 ) setModified(true); 
		_save();
		mSaving = false;
		return this;
	}

	public void _save() {
		setDirty( false );
		
		// A local id of 0 means the record has never been inserted.
		if( getLocalId() == 0 ) {
			getDb().insertDeactivation(this);
		}
		else {
			getDb().updateDeactivation(this);
		}
	}
}
