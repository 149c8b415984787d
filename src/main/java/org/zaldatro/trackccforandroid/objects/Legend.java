/*
 * Base class for legend entries tied to a teacher, a school class or both, holding their ids and a
 * label. save skips nested calls and marks new or dirty entries modified. It then leaves the
 * insert or update to each subclass's _save. Subclasses also supply the default names and the
 * integer type that the comparator sorts on.
 */
package org.zaldatro.trackccforandroid.objects;

import org.zaldatro.trackccforandroid.Utils;

public abstract class Legend extends DataObject {
    private long mTeacherId;
    private long mClassId;
    private String mLabel;
    protected Teacher mTeacher;
    protected SchoolClass mClass;

    public String getDefaultName(int index) {
        String[] names = getDefaultNames();
        // An index past the end gives null; for example, index 5 with 3 default names returns
        // null. A negative index throws.
        return index < names.length ? names[index] : null;
    }
    public abstract String[] getDefaultNames();

    public abstract int getTypeInt();

    public long getTeacherId() {
        return mTeacherId;
    }

    public void setTeacherId(long teacherId) {
        mTeacherId = teacherId;
    }

    @Override
    public long getClassId() {
        return mClassId;
    }

    public void setClassId(long classId) {
        mClassId = classId;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

    /**
     * The id is refreshed only for a non-null teacher, so setTeacher(null) clears the reference
     * but keeps the old id.
     */
    public void setTeacher(Teacher teacher) {
        mTeacher = teacher;
        if (mTeacher != null)
            mTeacherId = teacher.getLocalId();
    }

    public SchoolClass getSchoolClass() {
        return mClass;
    }

    public void setSchoolClass(SchoolClass schoolClass) {
        mClass = schoolClass;
        if (mClass != null)
            mClassId = schoolClass.getLocalId();
    }

    @Override
    public DataObject save() {
        if (mSaving)
            return this;
        mSaving = true;
        if (isDirty() || getLocalId() == 0)
            setModified(true);
        _save();
        mSaving = false;
        return this;
    }

    abstract void _save();

    public static class Comparator implements java.util.Comparator<Legend> {
        @Override
        public int compare(Legend x, Legend y) {
            // Orders legends by their integer type.
            return Utils.compare(x.getTypeInt(), y.getTypeInt());
        }
    }
}
