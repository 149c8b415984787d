/*
 * Holds the legend entry for one Aika type, identified by a fixed type index and tied to a
 * teacher, a school class or both. Changes are allowed only when the account permits Aika
 * customization, and default names come from Aika.
 */
package org.zaldatro.trackccforandroid.objects;

public class AikaLegend extends Legend{

	private final int mTypeIndex;
	
	public		AikaLegend(Teacher teacher, int typeIndex) {
		mTypeIndex = typeIndex;
		setTeacher(teacher);
	}
	
	public		AikaLegend(SchoolClass schoolClass, int typeIndex) {
		mTypeIndex = typeIndex;
		setSchoolClass(schoolClass);
	}
	
	public		AikaLegend(Teacher teacher, SchoolClass schoolClass, int typeIndex) {
		mTypeIndex = typeIndex;
		setTeacher(teacher);
		setSchoolClass(schoolClass);
	}	
	
	@Override
	public boolean allowModify() {
		return mAccount != null && mAccount.allowCustomizeAika();
	}
	
	@Override
	public void	_save() {
		setDirty(false);
		
		// A local id of 0 means the entry has no database row yet, so it is inserted; otherwise
		// the existing row is updated.
		if (getLocalId() == 0) {
			getDb().insertAikaLegend(this);
		} else {
			getDb().updateAikaLegend(this);
		}	
		
	}
	
	
	public int		getTypeIndex() {
		return mTypeIndex;
	}
	@Override
	public int	getTypeInt() {
		return mTypeIndex;
	}
	
	@Override
	public String[] getDefaultNames() {
		return Aika.getDefaultNames();
	}
	
}
