/*
 * Models one attendance question that belongs to a school class, either for check-in or for
 * check-out, with a default answer coded as NA, YES or NO. The per-mode defaults come from string
 * resources paired with the static answer arrays. `ensure` inserts them for a class that has none
 * yet. The checkout and hidden booleans exist as fields and are packed into the inherited flag
 * word by `deflate` and unpacked by `inflate`. Persistence goes through `save`, which picks an
 * insert or an update based on whether a local id has been assigned.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

/**
 * AttendanceQuestion contains the data for a custom question, include
 * 1) index: the position among the questions of a school class
 * 2) text: the question text
 * 3) answer: can be "yes", "no", "not-applicable"
 * 4) class id: owner
 *
 */
public class AttendanceQuestion extends DataObject {
    /**
     * Answer codes double as positions in the answer_texts resource array, so `getAnswerText(YES)`
     * reads entry 1.
     */
    public static final int NA = 0;
    public static final int YES = 1;
    public static final int NO = 2;

    public static final int MAX_INDEX = 100;

    /**
     * Flag bits stored in the inherited flag word: F_CHECKOUT is 256 and F_HIDDEN is 512, so a
     * stored value of 768 means a hidden checkout question.
     */
    public static final long F_HIDDEN = 1 << 9;
    public static final long F_CHECKOUT = 1 << 8;

    private int mIndex;
    private String mText;
    private int mValue;
    private long mClassId;
    private boolean mCheckout;
    private boolean mHidden;

    /**
     * Default answers, position by position, for the default check-in and check-out texts; each
     * array must have exactly as many entries as its string resource, which
     * getDefaultAttendanceQuestions asserts.
     */
    public static final Integer sDefaultCheckinAnswers[] = {YES, YES, YES, NO};
    public static final Integer sDefaultCheckoutAnswers[] = {NO, NO, YES};

    public AttendanceQuestion() {
        super();
    }

    public AttendanceQuestion(int index, String text, int value, SchoolClass schoolClass, boolean checkout) {
        super();
        mIndex = index;
        mText = text;
        mValue = value;
        mCheckout = checkout;
        setSchoolClass(schoolClass);
    }

    /**
     * Picks the checkout or the check-in text array from resources; the question set is decided
     * only by the flag.
     */
    private static String[] _getDefaultTexts(boolean checkout) {
        Context context = App.getContext();
        String[] defaultTexts = context.getResources().getStringArray(
                checkout ? R.array.default_checkout_texts : R.array.default_checkin_texts);
        return defaultTexts;
    }

    /**
     * Builds unsaved default questions in resource order: entry i gets index i, the text at i and
     * the answer at i, and is marked dirty so a later save records it as modified.
     */
    public static ArrayList<AttendanceQuestion> getDefaultAttendanceQuestions(SchoolClass schoolClass, boolean checkout) {
        String[] defaultTexts = _getDefaultTexts(checkout);

        Integer[] defaultAnswers;
        if (checkout)
            defaultAnswers = sDefaultCheckoutAnswers;
        else
            defaultAnswers = sDefaultCheckinAnswers;

        Utils.assertTrue(defaultTexts.length == defaultAnswers.length);
        ArrayList<AttendanceQuestion> questions = new ArrayList<AttendanceQuestion>(defaultTexts.length);
        for (int i = 0; i < defaultTexts.length; i++) {
            AttendanceQuestion q = new AttendanceQuestion(
                    i,
                    defaultTexts[i],
                    defaultAnswers[i],
                    schoolClass,
                    checkout
                );
            q.setDirty(true);
            questions.add(q);
        }

        return questions;
    }

    /**
     * Copies the static array into a new ArrayList, because a list from Arrays.asList writes
     * through to the array; callers can therefore change the result without altering the shared
     * defaults.
     */
    public static ArrayList<Integer> getDefaultAttendanceAnswers(boolean checkout) {
        Integer[] defaultAnswers;
        if (checkout)
            defaultAnswers = sDefaultCheckoutAnswers;
        else
            defaultAnswers = sDefaultCheckinAnswers;
        ArrayList<Integer> answers = new ArrayList<Integer>(Arrays.asList(defaultAnswers));
        return answers;
    }

    /**
     * Any code outside the resource array's bounds, for example -1, is reported through Utils.wtf
     * and then shown as the NA text instead of throwing.
     */
    public static String getAnswerText(int answer) {
        Context context = App.getContext();
        String[] answerTexts = context.getResources().getStringArray(R.array.answer_texts);

        if (answer >= 0 && answer < answerTexts.length)
            return answerTexts[answer];
        Utils.wtf();
        return answerTexts[AttendanceQuestion.NA];
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getText() {
        return mText;
    }

    public void setText(String question) {
        mText = question;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    @Override
    public long getClassId() {
        return mClassId;
    }

    public void setClassId(long classId) {
        mClassId = classId;
    }

    /**
     * A null class leaves the question with class id 0.
     */
    public void setSchoolClass(SchoolClass schoolClass) {
        if (schoolClass != null)
            mClassId = schoolClass.getLocalId();
        else
            mClassId = 0;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public boolean isCheckout() {
        return mCheckout;
    }

    public void setCheckout(boolean checkout) {
        mCheckout = checkout;
    }

    /**
     * Returns true only when it has just inserted the defaults. It returns false when the class
     * does not use questions for this mode, or when the database already holds some. Passing isNew
     * only sets the dirty flag again on questions that are already dirty.
     */
    public static boolean ensure(SchoolClass schoolClass, boolean checkout, boolean isNew) {
        if (!schoolClass.isAttendanceQuestions(checkout))
            return false;
        if (!getDb().hasAttendanceQuestions(schoolClass, checkout)) {
            ArrayList<AttendanceQuestion> questions = getDefaultAttendanceQuestions(schoolClass, checkout);
            for (AttendanceQuestion question : questions) {
                if (isNew) {
                    question.setDirty(true);
                }
                question.save();
            }
            return true;
        }
        return false;
    }

    public static void delete(AttendanceQuestion question) {
        getDb().deleteAttendanceQuestion(question);
    }

    @Override
    public boolean allowModify() {
        return mAccount != null && mAccount.allowCustomizeSelfAttendance();
    }

    @Override
    public void inflate() {
        super.inflate();

        // Rebuilds the booleans from the loaded flag word; for example flags of 256 give checkout
        // true and hidden false.
        mCheckout = (mFlags & F_CHECKOUT) != 0;
        mHidden = (mFlags & F_HIDDEN) != 0;
    }

    @Override
    public void deflate() {
        super.deflate();

        // Sets or clears only these two bits, so the other bits that the superclass wrote stay as
        // they were.
        if (mCheckout)
            mFlags |= F_CHECKOUT;
        else
            mFlags &= ~F_CHECKOUT;
        if (mHidden)
            mFlags |= F_HIDDEN;
        else
            mFlags &= ~F_HIDDEN;
    }

    /**
     * Orders questions by their position index, ascending.
     */
    public static class Comparator implements java.util.Comparator<AttendanceQuestion> {
        @Override
        public int compare(AttendanceQuestion lhs, AttendanceQuestion rhs) {
            return Utils.compare(lhs.getIndex(), rhs.getIndex());
        }
    }

    @Override
    public DataObject save() {
        // A call made while this object is already saving returns at once, which stops recursive
        // saves.
        if (mSaving) return this;
        mSaving = true;

        // Only a changed or never-inserted question gets its modified mark; an unchanged one is
        // still written but is not flagged.
        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }
        _save();
        mSaving = false;
        return this;
    }

    public void _save() {
        // A local id of 0 means the row was never inserted.
        setDirty(false);
        if (getLocalId() == 0)
            getDb().insertAttendanceQuestion(this);
        else
            getDb().updateAttendanceQuestion(this);
    }
}
