/*
 * A numbered text property of a student, stored with the student's local id and saved by insert or
 * update on the property table.
 */
package org.zaldatro.trackccforandroid.objects;

import org.zaldatro.trackccforandroid.Utils;

public class StudentProperty extends DataObject {

    /**
     * Bounds for mIndex; the constructor and setIndex take the value as given.
     */
    public static final int MIN_INDEX = 1;

    public static final int MAX_INDEX = 50;

    /**
     * The student must be non-null; its current local id is copied, which may be 0 until the
     * student is stored.
     */
    public StudentProperty(Student student, String text, int index) {
        mStudent = student;
        mStudentId = student.getLocalId();
        mText = text;
        mIndex = index;
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && mAccount.isFullAccess();
    }

    private Student mStudent;

    private long mStudentId;

    private String mText;

    private int mIndex;


    public Student getStudent() {
        return mStudent;
    }

    public void setStudent(Student student) {
        mStudent = student;
        // Requires a non-null student.
        mStudentId = mStudent.getLocalId();
    }

    public long getStudentId() {
        return mStudentId;
    }

    public void setStudentId(long studentId) {
        mStudentId = studentId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public StudentProperty save() {

        // A re-entrant call returns at once, and mSaving is cleared after _save.
        if (mSaving) return this; mSaving = true; // don't reenter

        // Refresh the id so a student stored after this property was created is picked up, then
        // assert that it is non-zero.
        mStudentId = mStudent.getLocalId();
        Utils.assertTrue("StudentProperty studentId = 0", mStudentId != 0);

        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }
        _save();
        mSaving = false;
        return this;
    }


    public void _save() {
        setDirty(false);
        if (getLocalId() == 0) {
            getDb().insertStudentProperty(this);
        }
        else {
            getDb().updateStudentProperty(this);
        }
    }

    @Override
    public long getClassId() {
        // Properties are not tied to a class, so this is 0.
        return 0;
    }
}
