/*
 * A legend entry for one behavior type, scoped to a teacher, a class or both, whose default names
 * come from the BehaviorType catalogue and which is stored through the behavior-legend database
 * calls.
 */
package org.zaldatro.trackccforandroid.objects;

import org.zaldatro.trackccforandroid.objects.Behavior.BehaviorType;

public class BehaviorLegend extends Legend {
    public BehaviorLegend(Teacher teacher, BehaviorType type) {
        super();
        mType = type;
        setTeacher(teacher);
    }

    public BehaviorLegend(SchoolClass schoolClass, BehaviorType type) {
        super();
        mType = type;
        setSchoolClass(schoolClass);
    }

    public BehaviorLegend(Teacher teacher, SchoolClass schoolClass, BehaviorType type) {
        super();
        mType = type;
        setTeacher(teacher);
        setSchoolClass(schoolClass);
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && mAccount.allowCustomizeBehavior();
    }

    @Override
    public void _save() {
        setDirty(false);
        if (getLocalId() == 0)
            getDb().insertBehaviorLegend(this);
        else
            getDb().updateBehaviorLegend(this);
    }

    /**
     * Set in every constructor and never changed afterwards; getTypeInt exposes its numeric code,
     * for example 6 for Custom1.
     */
    private final BehaviorType mType;

    public BehaviorType getType() {
        return mType;
    }

    @Override
    public int getTypeInt() {
        return mType.toInteger();
    }

    @Override
    public String[] getDefaultNames() {
        return BehaviorType.getDefaultNames();
    }
}
