/*
 * Grade level legend entry identified by an index that also serves as its type number, with
 * default names from the grades string array and saving through the database helper.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.res.Resources;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;

public class GradeLevel extends Legend {
    /**
     * Index bounds published for callers.
     */
    public static final int MIN_INDEX = 1;
    public static final int MAX_INDEX = 100;
    private int mIndex;

    public GradeLevel(Teacher teacher, int index) {
        super();
        mIndex = index;
        setTeacher(teacher);
    }

    @Override
    public boolean allowModify() {
        // Editable only with an account that is not read-only; a null account blocks changes.
        return mAccount != null && !mAccount.isReadOnly();
    }

    @Override
    public int getTypeInt() {
        return mIndex;
    }

    @Override
    public void _save() {
        // Clears the dirty flag first, then inserts when the local id is 0, meaning not yet
        // stored, and updates otherwise.
        setDirty(false);
        if (getLocalId() == 0L) {
            getDb().insertGradeLevel(this);
        } else {
            getDb().updateGradeLevel(this);
        }
    }

    @Override
    public String[] getDefaultNames() {
        Resources resources = App.getInstance().getResources();
        return resources.getStringArray(R.array.grades);
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }
}
