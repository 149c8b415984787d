/*
 * Models a grade symbol: text with a minimum and maximum value, scoped to a teacher or school
 * class and a term. Its overall flag is packed into the shared flags word as bit F_OVERALL by
 * deflate and read back by inflate. The static helpers work on in-memory lists owned by the class
 * when one is given, and by the teacher otherwise. create, add and delete edit those lists, and
 * reload rebuilds them from the database. save marks new or dirty symbols as modified before _save
 * writes them, and getData builds the upload record.
 */
package org.zaldatro.trackccforandroid.objects;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.web.getrequests.WebTeacherData;
import org.zaldatro.trackccforandroid.web.postrequests.PostTeacherDataRequest;

public class GradingSymbol extends DataObject {
    /**
     * Bit in the inherited mFlags word that stores mOverall.
     */
    protected static final long F_OVERALL = 0x100;
    private String mText;
    private String mOldText;
    private double mMinValue;
    private double mMaxValue;
    private boolean mOverall;
    private String mTermName;
    private Teacher mTeacher;
    /**
     * Local ids are kept alongside the object references. setTeacher and setSchoolClass refresh
     * them only for a non-null object, so passing null keeps the old id.
     */
    private long mTeacherId;
    private long mClassId;
    private SchoolClass mClass;

    public GradingSymbol(Teacher teacher, SchoolClass schoolClass, String termName, boolean overall) {
        setTeacher(teacher);
        setSchoolClass(schoolClass);
        mTermName = termName;
        mOverall = overall;
    }

    /**
     * Copies every field of this class except mOldText and shares the teacher and class
     * references. It sets no inherited DataObject state, such as the local id.
     */
    public GradingSymbol(GradingSymbol symbol) {
        mOverall = symbol.isOverall();
        mText = symbol.getText();
        mMinValue = symbol.getMinValue();
        mMaxValue = symbol.getMaxValue();
        mTermName = symbol.getTermName();
        mTeacher = symbol.getTeacher();
        mTeacherId = symbol.getTeacherId();
        mClass = symbol.getSchoolClass();
        mClassId = symbol.getClassId();
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && mAccount.allowCustomizeGrading();
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getOldText() {
        return mOldText;
    }

    public void setOldText(String oldText) {
        mOldText = oldText;
    }

    public double getMinValue() {
        return mMinValue;
    }

    public void setMinValue(double value) {
        mMinValue = value;
    }

    public String getMinString() {
        // Always show the value with two decimals
        //
        DecimalFormat format = new DecimalFormat("0.00");
        // A min of 3.5 gives "3.50" and 7 gives "7.00"; the decimal separator follows the default
        // locale, so some locales show "3,50".
        return format.format(mMinValue);
    }

    public double getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(double value) {
        mMaxValue = value;
    }

    public boolean isOverall() {
        return mOverall;
    }

    public void setOverall(boolean overall) {
        mOverall = overall;
    }

    public String getTermName() {
        return mTermName;
    }

    public void setTermName(String termName) {
        mTermName = termName;
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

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

    /**
     * Orders by descending minimum value, because the arguments are swapped in Double.compare. For
     * example, a symbol with min 90 sorts before one with min 80.
     */
    public static class Comparator implements java.util.Comparator<GradingSymbol> {
        @Override
        public int compare(GradingSymbol s1, GradingSymbol s2) {
            return Double.compare(s2.getMinValue(), s1.getMinValue());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Save and fetch
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public DataObject save() {
        // On a nested call made while a save is in progress, this returns at once instead of
        // writing twice.
        if (mSaving)
            return this;
        mSaving = true;
        if (isDirty() || getLocalId() == 0)
            setModified(true);
        _save();
        mSaving = false;
        return this;
    }

    public void _save() {
        // The dirty flag is cleared before the write. A local id of zero selects insert; otherwise
        // update is used.
        setDirty(false);
        if (getLocalId() == 0)
            getDb().insertGradingSymbol(this);
        else
            getDb().updateGradingSymbol(this);
    }

    @Override
    public void inflate() {
        super.inflate();
        mOverall = (mFlags & F_OVERALL) != 0;
    }

    @Override
    public void deflate() {
        super.deflate();
        // Runs after super.deflate, so the bit is set or cleared on the flags as the base class
        // left them.
        if (mOverall)
            mFlags |= F_OVERALL;
        else
            mFlags &= ~F_OVERALL;
    }

    private static ArrayList<GradingSymbol> _getGradingSymbols(
            Teacher teacher, SchoolClass schoolClass, boolean overall)
    {
        // The class's list is used whenever a class is given. The teacher is dereferenced only
        // when the class is null, so passing null for both throws NullPointerException.
        return schoolClass != null ? schoolClass.getGradingSymbols(overall) : teacher.getGradingSymbols(overall);
    }

    public static ArrayList<GradingSymbol> loadGradingSymbols(
            Teacher teacher, SchoolClass schoolClass, boolean overall)
    {
        // Reads from the database rather than from the cached lists that _getGradingSymbols
        // returns.
        return schoolClass != null
                ? getDb().loadGradingSymbols(schoolClass, overall)
                : getDb().loadGradingSymbols(teacher, overall);
    }

    public static void reloadGradingSymbols(Teacher teacher, SchoolClass schoolClass) {
        ArrayList<GradingSymbol> symbols = _getGradingSymbols(teacher, schoolClass, false );
        ArrayList<GradingSymbol> symbolsOverall = _getGradingSymbols(teacher, schoolClass, true);
        // Clearing both cached lists first drops any in-memory symbols, so only rows loaded below
        // remain.
        symbols.clear();
        symbolsOverall.clear();
        // Only the non-overall query is loaded, and add picks each symbol's list by its own
        // overall flag. A symbol with a null term name, or with a term other than the teacher's
        // current one, is skipped.
        for (GradingSymbol symbol : loadGradingSymbols(teacher, schoolClass, false )) {
            if (symbol.getTermName() != null && symbol.getTermName().equals(teacher.getCurrentTermName()))
                symbol.add(teacher, schoolClass);
        }
    }

    public static GradingSymbol createGradingSymbol(Teacher teacher, SchoolClass schoolClass, boolean overall) {
        ArrayList<GradingSymbol> symbols = _getGradingSymbols(teacher, schoolClass, overall);
        // The new symbol takes the teacher's current term name and is listed at once but not
        // saved. teacher must be non-null even when a class is given.
        GradingSymbol symbol = new GradingSymbol(teacher, schoolClass, teacher.getCurrentTermName(), overall);
        symbols.add(symbol);
        return symbol;
    }

    public void add(Teacher teacher, SchoolClass schoolClass) {
        ArrayList<GradingSymbol> symbols = _getGradingSymbols(teacher, schoolClass, isOverall());
        symbols.add(this);
    }

    public void delete(Teacher teacher, SchoolClass schoolClass) {
        ArrayList<GradingSymbol> symbols = _getGradingSymbols(teacher, schoolClass, isOverall());
        // The symbol is removed from the list by equals. A never-stored symbol (local id 0) is
        // simply dropped, while a stored one is flagged deleted, so getData reports it with change
        // "D".
        symbols.remove(this);
        if (getLocalId() != 0)
            setDeleted(true);
    }

    public static boolean hasGradingSymbols(SchoolClass schoolClass) {
        // Goes through the fallback in getGradingSymbols, so a class with no symbols of its own
        // still counts when its teacher has non-overall ones.
        return schoolClass != null ? !getGradingSymbols(schoolClass, false ).isEmpty() : false;
    }

    public static ArrayList<GradingSymbol> getGradingSymbols(SchoolClass schoolClass, boolean overall) {
        ArrayList<GradingSymbol> result = null;
        if (schoolClass != null) {
            result = schoolClass.getGradingSymbols(overall);
            // When the class has none of the requested kind, the teacher's list of that kind is
            // returned, or the teacher's non-overall list when that is empty too. A null class
            // gives null.
            if (result.isEmpty() && schoolClass.getTeacher() != null) {
                result = schoolClass.getTeacher().getGradingSymbols(overall);
                if (result.isEmpty())
                    result = schoolClass.getTeacher().getGradingSymbols(false );
            }
        }
        return result;
    }

    public PostTeacherDataRequest._TeacherData._GradingSymbolData getData() {
        PostTeacherDataRequest._TeacherData._GradingSymbolData data =
                new PostTeacherDataRequest._TeacherData._GradingSymbolData();
        // "D" marks a deletion and "W" marks any other change.
        data.Change = isDeleted() ? "D" : "W";
        data.Data = new WebTeacherData.GradingSymbolData();
        data.Data.GradingSymbolId = (int)getWebId();
        data.Data.UUID = getUuid();
        data.Data.IsSchool = App.getInstance().isSchoolTeacher();
        data.Data.Text = getText();
        data.Data.Overall = isOverall();
        data.Data.MinValue = getMinValue();
        data.Data.MaxValue = getMaxValue();
        data.Data.SchoolYear = getTermName();
        // The term UUID is looked up from the term name through the current user.
        data.Data.SchoolTermUUID = mApp.getCurrentUser().uuidFromTermName(getTermName());
        data.Data.Updated = Dates.toStringWithTimeZone(getUpdated());
        return data;
    }
}
