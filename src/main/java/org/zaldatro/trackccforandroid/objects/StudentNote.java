/*
 * A dated text note about a student in one class, with its private bit kept in mFlags through
 * inflate and deflate. Changing the text, date or privacy marks the note dirty. save refreshes the
 * student and class ids from the linked objects, asserts that both are non-zero, marks new or
 * dirty notes as modified, and inserts or updates through _save. Photos are keyed by the student's
 * names, the class name, the student's term name and the note date.
 */
package org.zaldatro.trackccforandroid.objects;

import android.widget.ImageView;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class StudentNote extends PhotoObject {

    private Student mStudent;

    private long mStudentId;

    private SchoolClass mClass;

    private long mClassId;

    private String mText;

    private long mDate;

    private boolean mPrivate;

    public static final long F_PRIVATE = 0x100;


    /**
     * Student and class must be non-null, since their local ids are read here.
     */
    public StudentNote(Student student, SchoolClass schoolClass, String text, long date, boolean isPrivate) {
        mStudent = student;
        mStudentId = student.getLocalId();
        mClass = schoolClass;
        mClassId = schoolClass.getLocalId();
        mText = text;
        mDate = date;
        mPrivate = isPrivate;
    }

    /**
     * An empty note whose links must be set before save or photo use, because both dereference
     * them.
     */
    public StudentNote() {
    }

    @Override
    public boolean allowModify() {
        // Allowed with any attached account that is not read-only.
        return mAccount != null && !mAccount.isReadOnly();
    }

    @Override
    public String getName() {
        return mStudent != null ? mStudent.getName() : null;
    }

    @Override
    public void setDefaultImage(ImageView imageView) {
        imageView.setImageResource(R.drawable.circle448_student);
    }


    public long getStudentId() {
        return mStudentId;
    }

    public void setStudentId(long studentId) {
        mStudentId = studentId;
    }

    public Student getStudent() {
        return mStudent;
    }

    public void setStudent(Student student) {
        // Linking copies the local id, and unlinking resets it to 0; this setter does not mark the
        // note dirty.
        mStudent = student;
        if (mStudent != null) {
            mStudentId = mStudent.getLocalId();
        } else {
            mStudentId = 0;
        }
    }

    // name conflicts with DataObject.getClassId()
    public SchoolClass getSchoolClass() {
        return mClass;
    }

    public void setSchoolClass(SchoolClass schoolClass) {
        mClass = schoolClass;
        if (mClass != null) {
            mClassId = mClass.getLocalId();
        } else {
            mClassId = 0;
        }
    }

    @Override
    public long getClassId() {
        return mClassId;
    }

    public void setClassId(long id) {
        mClassId = id;
    }


    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        // The content setters mark the note dirty, so that save flags it as modified.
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

    public boolean isPrivate() {
        return mPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        mPrivate = aPrivate;
        setDirty(true);
    }

    @Override
    public Photo newPhoto() {
        return new Photo(getImageType(), mStudent.getFirstName(), mStudent.getLastName(), mClass.getName(),
                                                                         mStudent.getTermName(), mDate);
    }

    @Override
    public Photo loadPhoto() {
        return getDb().loadPhoto(getImageType(), mStudent.getFirstName(), mStudent.getLastName(), mClass.getName(),
                                                                         mStudent.getTermName(), mDate);
    }

    @Override
    public void inflate() {
        super.inflate();
        // Decode the private bit after the base class has loaded mFlags.
        mPrivate = (mFlags & F_PRIVATE) != 0;
    }


    @Override
    public void deflate() {
        super.deflate();
        if (mPrivate) {
            mFlags |= F_PRIVATE;
        } else {
            mFlags &= ~F_PRIVATE;
        }
    }


    public StudentNote save() {

        // If _save leads back into save, the nested call returns at once without writing.
        if (mSaving) return this; mSaving = true; // don't reenter

        // in case student class id changed
        mStudentId = mStudent.getLocalId();
        mClassId = mClass.getLocalId();
        // Fails when either linked object has not been stored yet and so still has local id 0.
        Utils.assertTrue("StudentNote student id = 0", mStudentId != 0);
        Utils.assertTrue("StudentNote class id = 0", mClassId != 0);

        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }
        _save();
        mSaving = false;
        return this;
    }


    public void _save() {
        // Dirty is cleared before the write; a local id of 0 inserts, any other value updates.
        setDirty(false);
        if (getLocalId() == 0) {
            getDb().insertStudentNote(this);
        }
        else {
            getDb().updateStudentNote(this);
        }
    }


    public static class Comparator implements java.util.Comparator<StudentNote> {

        @Override
        public int compare(StudentNote thisNote, StudentNote thatNote) {
            // The arguments are swapped so later dates sort first, e.g. dates 5 and 9 come out as
            // 9, then 5.
            return Utils.compare(thatNote.getDate(), thisNote.getDate());
        }
    }
}
