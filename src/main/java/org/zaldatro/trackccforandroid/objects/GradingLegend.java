/*
 * Holds a legend entry for one grading type, linked to a teacher, a school class or both. Each
 * constructor fixes the type and sets its owners through the inherited setters, which also copy
 * their local ids. Saving goes through Legend.save, which calls _save here.
 */
package org.zaldatro.trackccforandroid.objects;

public class GradingLegend extends Legend {
    private final Grading.GradingType mType;
    private double mWeight;

    public GradingLegend(Teacher teacher, Grading.GradingType type) {
        mType = type;
        setTeacher(teacher);
    }

    public GradingLegend(SchoolClass schoolClass, Grading.GradingType type) {
        mType = type;
        setSchoolClass(schoolClass);
    }

    public GradingLegend(Teacher teacher, SchoolClass schoolClass, Grading.GradingType type) {
        mType = type;
        setTeacher(teacher);
        setSchoolClass(schoolClass);
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && mAccount.allowCustomizeGrading();
    }

    public void setWeight(double weight) {
        mWeight = weight;
    }

    public double getWeight() {
        return mWeight;
    }

    @Override
    public void _save() {
        setDirty(false);
        // A local id of zero means the legend was never stored, so it is inserted; otherwise the
        // existing row is updated. The dirty flag is cleared first.
        if (getLocalId() == 0)
            getDb().insertGradingLegend(this);
        else
            getDb().updateGradingLegend(this);
    }

    @Override
    public String[] getDefaultNames() {
        return Grading.GradingType.getDefaultNames();
    }

    public Grading.GradingType getType() {
        return mType;
    }

    @Override
    public int getTypeInt() {
        return mType.toInteger();
    }
}
