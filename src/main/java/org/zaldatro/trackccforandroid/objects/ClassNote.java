/*
 * Models a dated text note attached to a school class, with an optional photo looked up by the
 * class's name, its term name and the note date. Editing the text or the date marks the note
 * dirty. `save` takes the class id again from the attached class and then inserts the note or
 * updates it. The comparator lists the newest note first.
 */
package org.zaldatro.trackccforandroid.objects;

import android.widget.ImageView;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

/**
 * ClassNote contains data that describes a class/subject note for a date.
 */
public class ClassNote extends PhotoObject {
    private SchoolClass mSchoolClass;
    private long mClassId;
    private String mText;
    private long mDate;

    /**
     * The class must be non-null, because its local id is read right away.
     */
    public ClassNote(SchoolClass schoolClass, String text, long date) {
        super();
        mSchoolClass = schoolClass;
        mClassId = schoolClass.getLocalId();
        mText = text;
        mDate = date;
    }

    public ClassNote() {
        super();
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && !mAccount.isReadOnly();
    }

    @Override
    public String getName() {
        return mSchoolClass != null ? mSchoolClass.getName() : null;
    }

    @Override
    public void setDefaultImage(ImageView image) {
        image.setImageResource(R.drawable.circle448_class);
    }

    public SchoolClass getSchoolClass() {
        return mSchoolClass;
    }

    /**
     * A null class resets the class id to 0.
     */
    public void setSchoolClass(SchoolClass schoolClass) {
        mSchoolClass = schoolClass;
        mClassId = mSchoolClass != null ? mSchoolClass.getLocalId() : 0;
    }

    @Override
    public long getClassId() {
        return mClassId;
    }

    public void setClassId(long classId) {
        mClassId = classId;
    }

    public long getDate() {
        return mDate;
    }

    /**
     * Changing the date marks the note dirty; the photo key also uses the date, so loadPhoto will
     * then look up the photo for the new date.
     */
    public void setDate(long date) {
        mDate = date;
        setDirty(true);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        setDirty(true);
    }

    /**
     * Photos are keyed by class name, term name and date rather than by the note's id, so two
     * notes for the same class on the same date share one key.
     */
    @Override
    public Photo newPhoto() {
        return new Photo(
                ImageType.ClassNote,
                null,
                null,
                getSchoolClass().getName(),
                getSchoolClass().getTermName(),
                mDate);
    }

    @Override
    public Photo loadPhoto() {
        SchoolClass schoolClass = getSchoolClass();
        if (schoolClass != null)
            return getDb().loadPhoto(getImageType(), null, null, schoolClass.getName(), schoolClass.getTermName(), getDate());
        else
            return null;
    }

    @Override
    public ClassNote save() {
        if (mSaving) return this;
        mSaving = true;

        // Requires an attached class: the id set through setClassId is overwritten here and must
        // come out non-zero.
        mClassId = mSchoolClass.getLocalId();
        Utils.assertTrue("ClassNote class id = 0", mClassId != 0);
        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }
        _save();
        mSaving = false;
        return this;
    }

    public void _save() {
        setDirty(false);
        if (getLocalId() == 0)
            getDb().insertClassNote(this);
        else
            getDb().updateClassNote(this);
    }

    /**
     * Sorts by date in descending order, by passing rhs first.
     */
    public static class Comparator implements java.util.Comparator<ClassNote> {
        @Override
        public int compare(ClassNote lhs, ClassNote rhs) {
            return Utils.compare(rhs.getDate(), lhs.getDate());
        }
    }
}
