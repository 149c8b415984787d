/*
 * Models one student: profile and contact fields, the student's own and parent invitations, and
 * the per-date attendance, behavior, grading, aika, note and event records shown for the current
 * class. The static load methods read the student row and its properties through getDb(). save()
 * writes the row and then the properties and both attendance records. Three booleans are packed
 * into the inherited mFlags by deflate() and unpacked by inflate(). The per-date collections are
 * rebuilt by the set...() and init...ForDate() methods, which take behavior, grading and aika
 * types from mCurrentClass, so that class must be set first. The increment, notes and save...()
 * methods then edit and persist those collections.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.getrequests.GetInvitationsRequest;

public class Student extends PhotoObject {

    /**
     * Single-bit masks in the inherited mFlags word. inflate() reads them into mInvited, mIsSchool
     * and mHasAccess, and deflate() writes them back. The bits are distinct (256, 512, 1024), so
     * each flag can be set or cleared without touching the others.
     */
    public final static long F_INVITED = 256;
    public final static long F_ISSCHOOL = 512;
    public final static long F_HASACCESS = 1024;

    /**
     * Sort indexes returned by App.getStudentSortIndex() and switched on by Comparator. For any
     * index above SORT_LAST_NAME, ties are broken by display name. SORT_MAX is one past the last
     * handled index and has no case of its own.
     */
    public static final int SORT_FIRST_NAME = 0;
    public static final int SORT_LAST_NAME = 1;
    public static final int SORT_GENDER = 2;
    public static final int SORT_AGE = 3;
    public static final int SORT_SSID = 4;
    public static final int SORT_GRADE_LEVEL = 5;
    public static final int SORT_MAX = 6;

    /**
     * Mirrors mCurrentClass's local id. setCurrentClass() keeps the two in step, while
     * setCurrentClassId() changes only this id.
     */
    private long mCurrentClassId;
    private SchoolClass mCurrentClass;

    private long mParentId;

    private long mTeacherId;

    // default sort order is first name, last name, otherwise based on the student sort setting
    private String mFirstName;
    private String mLastName;

    private String mQualifiedName;

    private Gender mGender;

    /**
     * Birth time in epoch milliseconds. 0 means not specified, and formatDateOfBirth() treats any
     * value within one day of 0 as unspecified.
     */
    private long mDateOfBirth;

    /**
     * Replaced wholesale by loadSchoolTerms(). getSchoolTermNames() also reorders this list in
     * place.
     */
    private ArrayList<SchoolTerm> mSchoolTerms;

    private ArrayList<SchoolClass> mClasses;

    /**
     * Final, so references handed out by getParentInvitations() stay live. addInvitation() keeps
     * the list sorted with Invitation.Comparator, but setParentInvitation() places entries by
     * index without resorting.
     */
    private final ArrayList<Invitation> mParentInvitations;
    private Invitation mSelfInvitation;

    private String mNotes;

    private String mGrade;
    private String mSSID;
    private long mZaldaTroId;

    private String mTermName;

    private String mEmail;
    private String mNonEmail;
    private String mPhone;
    /**
     * Web ids of the user accounts tied to the email and non-email contacts. 0 means no such
     * account, which is what hasAccount() and hasNonEmail() test.
     */
    private long mEmailUserWebId;
    private long mNonEmailUserWebId;

    private boolean mInvited;
    private boolean mIsSchool;
    private boolean mHasAccess;

    private boolean mSelected;

    private ArrayList<StudentProperty> mStudentProperties;

    /**
     * Check-in and check-out records for the selected date. Every attendance method picks one of
     * the two with its checkout flag. null means the student has no own record, and the value and
     * created getters then fall back to the class-wide value.
     */
    private Attendance mAttendance;
    private Attendance mCheckout;

    /**
     * mAikas is the flat list for the date. mAikaMap groups the same objects by type index and is
     * rebuilt from scratch by setAikas().
     */
    private ArrayList<Aika> mAikas;
    private final TreeMap<Integer, ArrayList<Aika>> mAikaMap;

    /**
     * Working set for the selected date. After setBehaviors() it holds at most the Notes behavior,
     * which is asserted there. updateBehavior() then inserts typed behaviors at the front.
     */
    private final ArrayList<Behavior> mBehaviors;
    /**
     * Regenerated on every setBehaviors() call. Behaviors created afterwards by updateBehavior()
     * and setBehaviorNotes() share this uuid until saveBehaviors() stamps a fresh one on every
     * dirty entry.
     */
    private String mNewBehaviorUuid;

    // use aggregate behaviors when we don't need to show uuid connections between behaviors
    private int mTotalPlusBehavior;
    /**
     * Running sums. The plus total only grows through positive values and the minus total only
     * through negative ones, so getTotalBehavior() is their net.
     */
    private int mTotalMinusBehavior;
    /**
     * Per-type tallies of plus and minus points. They are seeded for every class behavior type by
     * initBehaviorsForDate() and setBehaviors(), and incrementBehavior() and decrementBehavior()
     * expect the key to be present.
     */
    private final TreeMap<Behavior.BehaviorType, Behavior.Points> mAggregateBehaviors;

    // use behavior log when uuid connections between behaviors matter
    private final ArrayList<Behavior> mBehaviorLog;

    /**
     * At most one Grading per type, because put() by type replaces any earlier entry. Notes is
     * held as an ordinary type key.
     */
    private final HashMap<Grading.GradingType, Grading> mGradings;

    private StudentNote mStudentNote;

    private ArrayList<Event> mEvents;

    public Student() {
        // Delegates with nulls, so there is no current class and the uuid stays as the superclass
        // set it.
        this(null, null, null, null);
    }

    /**
     * The uuid overrides the inherited mUuid only when non-null. All collections are created here.
     * The final ones are never reassigned later, only cleared and refilled.
     */
    public Student(SchoolClass sclass, String firstName, String lastName, String uuid) {
        if (null != uuid) {
            mUuid = uuid;
        }
        mFirstName = firstName;
        mLastName = lastName;
        mGender = Gender.NotSpecified;
        mDateOfBirth = 0;
        mSchoolTerms = new ArrayList<SchoolTerm>();
        mClasses = new ArrayList<SchoolClass>();
        mParentInvitations = new ArrayList<Invitation>();
        mStudentProperties = new ArrayList<StudentProperty>();

        // When sclass is null, setCurrentClass() is skipped and mCurrentClassId keeps its default
        // of 0.
        if (null != sclass) {
            setCurrentClass(sclass);
        }

        mAttendance = null;
        mCheckout = null;

        mAikas = new ArrayList<Aika>();
        mAikaMap = new TreeMap<Integer, ArrayList<Aika>>();

        mBehaviors = new ArrayList<Behavior>();
        mBehaviorLog = new ArrayList<Behavior>();
        mGradings = new HashMap<Grading.GradingType, Grading>();
        mAggregateBehaviors = new TreeMap<Behavior.BehaviorType, Behavior.Points>();

        mEvents = new ArrayList<Event>();
    }

    @Override
    public boolean allowModify() {
        // Modification is allowed only when an account is attached and that account permits
        // assigning students.
        return null != mAccount && mAccount.allowAssignStudents();
    }

    /**
     * Loads the student by id and, when it is found, attaches sclass as the current class. Returns
     * null when no row exists.
     */
    public static Student load(SchoolClass sclass, long studentId) {
        Student s = Student.load(studentId);
        if (null != s) {
            s.setCurrentClass(sclass);
        }
        return s;
    }

    /**
     * Reads the student row and then its properties, so save() later iterates the stored property
     * list rather than an empty one.
     */
    public static Student load(long studentId) {
        Student s = getDb().loadStudentById(studentId);
        if (null != s) {
            ArrayList<StudentProperty> properties = getDb().loadStudentProperties(s);
            s.setStudentProperties(properties);
        }
        return s;
    }

    public static void delete(Student s) {
        // A local id of 0 means the student was never inserted, so there is no row to delete.
        if (s.getLocalId() != 0) {
            getDb().deleteStudent(s);
        }
    }

    @Override
    public void setDefaultImage(ImageView iv) {
        iv.setImageResource(R.drawable.circle448_student);
    }

    /**
     * Removes the class membership, then bumps the updated time and rewrites the student row so
     * the change is recorded on the student itself. Returns the id reported by the removal call.
     */
    public long removeFromClass(SchoolClass sclass) {
        long localId = getDb().removeStudentFromClass(this, sclass);
        setUpdated(System.currentTimeMillis());
        getDb().updateStudent(this);
        return localId;
    }

    @Override
    public Student save() {
        // Re-entry guard: a nested call to save() while one is already running returns at once
        // instead of saving again.
        if (mSaving) {
            return this;
        }
        mSaving = true;
        // New students, with local id 0, are always flagged modified, as are existing ones with
        // pending changes.
        if (isDirty() || getLocalId() == 0) {
            setModified(true);
        }

        // Writes the student row first, then each property, then the check-in and check-out
        // attendance records if present.
        _save();

        for (StudentProperty sp : mStudentProperties) {
            sp.save();
        }

        if (null != mAttendance) {
            mAttendance.save();
        }

        if (null != mCheckout) {
            mCheckout.save();
        }

        mSaving = false;
        return this;
    }

    /**
     * Clears the dirty flag, then inserts when the local id is 0 and updates otherwise. Unlike
     * save(), it sets no modified flag and saves no child records.
     */
    public void _save() {
        setDirty(false);

        if (getLocalId() == 0) {
            getDb().insertStudent(this);
        } else {
            getDb().updateStudent(this);
        }
    }

    @Override
    public void inflate() {
        // The superclass inflate runs first, and the three booleans are then derived from the bits
        // in mFlags.
        super.inflate();
        mInvited = 0 != (mFlags & F_INVITED);
        mHasAccess = 0 != (mFlags & F_HASACCESS);
        mIsSchool = 0 != (mFlags & F_ISSCHOOL);
    }

    @Override
    public void deflate() {
        // Each flag bit is set or cleared on its own, so the other bits of mFlags survive.
        // Example: mFlags 1280 (256|1024) with mInvited false, mHasAccess true and mIsSchool true
        // becomes 1024 after the invited clear, stays 1024 after the access set, and becomes 1536
        // after the school set.
        super.deflate();
        if (mInvited) {
            mFlags |= F_INVITED;
        } else {
            mFlags &= ~F_INVITED;
        }

        if (mHasAccess) {
            mFlags |= F_HASACCESS;
        } else {
            mFlags &= ~F_HASACCESS;
        }

        if (mIsSchool) {
            mFlags |= F_ISSCHOOL;
        } else {
            mFlags &= ~F_ISSCHOOL;
        }
    }

    public boolean isInvited() {
        return mInvited;
    }

    public void setInvited(boolean invited) {
        mInvited = invited;
    }

    public boolean isSchool() {
        return mIsSchool;
    }

    public void setSchool(boolean school) {
        mIsSchool = school;
    }

    public boolean hasAccess() {
        return mHasAccess;
    }

    public void setAccess(boolean hasAccess) {
        mHasAccess = hasAccess;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean hasNonEmail() {
        // Tests the non-email account web id, not whether the mNonEmail string is filled.
        return 0 != mNonEmailUserWebId;
    }

    public boolean hasAccount() {
        return 0 != mEmailUserWebId || 0 != mNonEmailUserWebId;
    }

    /**
     * Shallow copy of identity, profile and contact fields. It shares the uuid, mId and mWebId
     * with the source, so it refers to the same record. Flags, parent id, account web ids,
     * invitations, properties, attendance, behaviors, gradings, aikas and events are not copied
     * and start out at their constructor defaults.
     */
    public Student cloneme() {
        Student s = new Student(mCurrentClass, mFirstName, mLastName, getUuid());
        s.mWebId = mWebId;
        s.mId = mId;
        s.mTeacherId = mTeacherId;
        s.mGrade = mGrade;
        s.mGender = mGender;
        s.mDateOfBirth = mDateOfBirth;
        s.mSSID = mSSID;
        s.mZaldaTroId = mZaldaTroId;
        s.setHasImage(hasImage());
        s.mImageId = mImageId;
        s.mNotes = mNotes;
        s.mTermName = mTermName;
        s.mEmail = mEmail;
        s.mNonEmail = mNonEmail;
        s.mPhone = mPhone;
        return s;
    }

    /**
     * A student is inactive in a class on a day if any deactivation matches this student's mId and
     * the class's local id and is dated on or before that day. A deactivation on day d therefore
     * hides the student from d onward, while earlier days still count as active.
     */
    private boolean _isActive(ArrayList<Deactivation> deactivations, SchoolClass sclass, int dateInt) {
        for (Deactivation deactivation : deactivations) {
            if (deactivation.getStudentId() == mId) {
                if (deactivation.getClassId() == sclass.getLocalId()) {
                    if (deactivation.getDateInt() <= dateInt) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Users who are not teachers or admins, or who have no current user or teacher, see every
     * student as active. Otherwise the check uses the period's start day when a period is given,
     * and the app's current date when it is not.
     */
    public boolean isActive(SchoolClass sclass, Period period) {

        if (!mApp.isTeacherOrAdmin() || mApp.getCurrentUser() == null || mApp.getCurrentUser().getTeacher() == null) {
            return true; // active if not a teacher or unknown
        }

        ArrayList<Deactivation> deactivations = mApp.getCurrentUser().getTeacher().getDeactivations();
        if (!deactivations.isEmpty()) {
            int dateInt = (null == period) ? mApp.getDateInt() : Utils.dateIntFromMs(period.getStartDate());
            return _isActive(deactivations, sclass, dateInt);
        }

        return true; // active unless deactivated
    }

    /**
     * Uses the deactivations of the class's own teacher rather than the current user's, so sclass
     * and its teacher must both be non-null.
     */
    public boolean isActive(SchoolClass sclass, long timeMs) {
        ArrayList<Deactivation> deactivations = sclass.getTeacher().getDeactivations();
        if (!deactivations.isEmpty()) {
            int dateInt = Utils.dateIntFromMs(timeMs);
            return _isActive(deactivations, sclass, dateInt);
        }

        return true; // active unless deactivated
    }

    /**
     * With no deactivations at all the result is true, even for an empty class list. Otherwise it
     * returns true at the first class where the database confirms membership and no deactivation
     * applies on the app's current date, and false when no class qualifies.
     */
    public boolean isActiveInAnyClass(ArrayList<SchoolClass> classes, ArrayList<Deactivation> deactivations) {
        if (deactivations.isEmpty()) return true;
        int dateInt = mApp.getDateInt();
        for (SchoolClass sclass : classes) {
            if (getDb().isStudentMemberOfClass(this, sclass)) {
                if (_isActive(deactivations, sclass, dateInt)) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getEmailUserWebId() {
        return mEmailUserWebId;
    }

    public void setEmailUserWebId(long emailUserWebId) {
        mEmailUserWebId = emailUserWebId;
    }

    public long getNonEmailUserWebId() {
        return mNonEmailUserWebId;
    }

    public void setNonEmailUserWebId(long nonEmailUserWebId) {
        mNonEmailUserWebId = nonEmailUserWebId;
    }

    /**
     * Resets the email fields, account web ids and the invited and access flags. Phone and
     * invitations are left untouched.
     */
    public void clearContactData() {
        mEmail = mNonEmail = null;
        mInvited = mHasAccess = false;
        mEmailUserWebId = mNonEmailUserWebId = 0;
    }

    public void setContactData(GetInvitationsRequest.InvitationsResponse.ContactData result) {
        // A non-zero ContactId marks an email contact. Having access also counts as invited. The
        // non-email branch updates only the address and web id and leaves both flags as they were.
        if (result.ContactId != 0) {
            // email attached to student
            mEmail = result.ContactEmail;
            mEmailUserWebId = result.UserId;
            mInvited = result.Invited || result.HasAccess;
            mHasAccess = result.HasAccess;
        } else {
            // non-email attached to student
            mNonEmail = result.ContactEmail;
            mNonEmailUserWebId = result.UserId;
        }
    }

    public boolean isActive(SchoolClass sclass) {
        // A null period makes isActive() use the app's current date.
        return isActive(sclass, (Period) null);
    }

    /**
     * Compares last and then first names case-insensitively. A null last name on only one side
     * gives false. First names go through getFirstName(), which maps null to "".
     */
    public boolean isEqual(Student s) {
        if (mLastName == null && s.getLastName() != null || mLastName != null && s.getLastName() == null) {
            return false;
        } else if (mLastName.equalsIgnoreCase(s.getLastName()) && getFirstName().equalsIgnoreCase(s.getFirstName())) {
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<StudentProperty> getStudentProperties() {
        return mStudentProperties;
    }

    public void setStudentProperties(ArrayList<StudentProperty> studentProperties) {
        mStudentProperties = studentProperties;
    }

    /**
     * Returns the first property whose index matches, or null.
     */
    public StudentProperty getStudentProperty(int index) {
        for (StudentProperty sp : mStudentProperties) {
            if (sp.getIndex() == index) {
                return sp;
            }
        }
        return null;
    }

    /**
     * The current user's last upload time is the lower bound, so only properties changed since the
     * previous upload are returned. The other loadModified... methods work the same way and also
     * need a current user.
     */
    public ArrayList<StudentProperty> loadModifiedStudentProperties() {
        long uploadStartTime = App.getInstance().getCurrentUser().getLastUploadTime();
        return getDb().loadModifiedStudentProperties(this, uploadStartTime);
    }

    public ArrayList<Attendance> loadModifiedAttendances(long sclassLocalId, boolean checkout) {
        long uploadStartTime = App.getInstance().getCurrentUser().getLastUploadTime();
        return getDb().loadModifiedAttendances(this, sclassLocalId, uploadStartTime, checkout);
    }

    public ArrayList<Behavior> loadModifiedBehaviors(long sclassLocalId) {
        long uploadStartTime = App.getInstance().getCurrentUser().getLastUploadTime();
        return getDb().loadModifiedBehaviors(this, sclassLocalId, uploadStartTime);
    }

    public ArrayList<Behavior> loadBehaviorsForDate(long date) {
        return Behavior.loadForDate(this, date);
    }

    public ArrayList<Aika> loadModifiedAikas(long sclassLocalId) {
        long uploadStartTime = App.getInstance().getCurrentUser().getLastUploadTime();
        return getDb().loadModifiedAikas(this, sclassLocalId, uploadStartTime);
    }

    public ArrayList<Aika> loadAikasForDate(long date) {
        return Aika.loadForDate(this, date);
    }

    public TreeMap<Integer, ArrayList<Aika>> getAikaMap() {
        return mAikaMap;
    }

    public void saveAikas() {
        // One timestamp is shared by every dirty aika saved in this pass.
        long now = System.currentTimeMillis();
        for (Aika aika : mAikas) {
            if (aika.isDirty()) {
                aika.save(now);
            }
        }
    }

    public boolean anyDirtyAika() {
        for (Aika aika : mAikas) {
            if (aika.isDirty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRecordingAika() {
        for (Aika aika : mAikas) {
            if (aika.isRecording()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if an aika of this type index is currently recording.
     */
    public boolean isRecordingAika(int aikaTypeIndex) {
        for (Aika aika : mAikas) {
            if (aika.isRecording() && aika.getTypeIndex() == aikaTypeIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on the stored aikas for the date, not on mAikas. Each one is marked deleted and saved
     * with a single timestamp. mAikas and mAikaMap are not changed.
     */
    public void clearAikas(long date) {
        ArrayList<Aika> aikaTypes = Aika.loadForDate(this, date);
        long now = System.currentTimeMillis();
        for (Aika aika : aikaTypes) {
            aika.setDeleted(true);
            aika.save(now);
        }
    }

    public boolean hasAika() {
        return !mAikas.isEmpty();
    }

    public boolean hasAikaType(int aikaTypeIndex) {
        for (Aika aika : mAikas) {
            if (aika.getTypeIndex() == aikaTypeIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasAikaType(), which ignores state, the matching aika must also be recorded.
     */
    public boolean hasRecordedAikaType(int aikaTypeIndex) {
        for (Aika aika : mAikas) {
            if (aika.getTypeIndex() == aikaTypeIndex && aika.isRecorded()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Behavior> getAllBehaviors() {
        return Behavior.loadBehaviors(this);
    }

    public ArrayList<Behavior> getBehaviorsForDate(long date) {
        return Behavior.loadForDate(this, date);
    }

    /**
     * Resets totals and all three behavior collections, then seeds an empty Points for each
     * behavior type of the current class. mCurrentClass must be non-null.
     */
    public void initBehaviorsForDate(long date) {
        mTotalPlusBehavior = mTotalMinusBehavior = 0;
        mBehaviors.clear();
        mAggregateBehaviors.clear();
        mBehaviorLog.clear();
        for (Behavior.BehaviorType bt : mCurrentClass.getBehaviorTypes()) {
            mAggregateBehaviors.put(bt, new Behavior.Points());
        }
    }

    /**
     * The type must already be a key of mAggregateBehaviors, or the get returns null. An
     * unrecorded tally starts at plus 1 and minus 0. Otherwise plus grows by one and minus is
     * kept, so Points(2, -1) becomes Points(3, -1). The total plus rises by one before the
     * per-behavior record is updated.
     */
    public void incrementBehavior(Behavior.BehaviorType bt, long date) {
        int plusVal = mAggregateBehaviors.get(bt).mPlus;
        int minusVal = mAggregateBehaviors.get(bt).mMinus;
        if (plusVal == Behavior.NOT_RECORDED) {
            mAggregateBehaviors.put(bt, new Behavior.Points(1, 0));
        } else {
            mAggregateBehaviors.put(bt, new Behavior.Points(plusVal + 1, minusVal));
        }
        mTotalPlusBehavior += 1;
        updateBehavior(bt, date, 1);
    }

    /**
     * Mirror of incrementBehavior(): an unrecorded tally starts at plus 0 and minus -1, otherwise
     * Points(2, -1) becomes Points(2, -2). The total minus drops by one.
     */
    public void decrementBehavior(Behavior.BehaviorType bt, long date) {
        int plusVal = mAggregateBehaviors.get(bt).mPlus;
        int minusVal = mAggregateBehaviors.get(bt).mMinus;
        if (minusVal == Behavior.NOT_RECORDED) {
            mAggregateBehaviors.put(bt, new Behavior.Points(0, -1));
        } else {
            mAggregateBehaviors.put(bt, new Behavior.Points(plusVal, minusVal - 1));
        }
        mTotalMinusBehavior -= 1;
        updateBehavior(bt, date, -1);
    }

    /**
     * Finds the first behavior of type bt in mBehaviors. If there is none, it creates one carrying
     * mNewBehaviorUuid, the date, and created and updated both set to now, puts it at the front of
     * mBehaviors and appends it to the log. If one exists, the value is added in. A sum of zero
     * removes the behavior from both lists and the database. Example: +1 then -1 on one type
     * creates a behavior with value 1, then removes it, and since the tally Points(1, -1) cancels
     * out it is reset to not recorded.
     */
    private void updateBehavior(Behavior.BehaviorType bt, long date, int value) {

        long now = System.currentTimeMillis();

        // find this behavior
        Behavior behaviorToUpdate = null;
        for (Behavior b : mBehaviors) {
            if (b.getBehaviorType() == bt) {
                behaviorToUpdate = b;
                break;
            }
        }

        // if existing behavior, adjust value, otherwise create new
        if (behaviorToUpdate == null) {
            behaviorToUpdate = new Behavior(this, bt, mNewBehaviorUuid);
            behaviorToUpdate.setDate(date);
            behaviorToUpdate.setCreated(now);
            behaviorToUpdate.setUpdated(behaviorToUpdate.getCreated());
            behaviorToUpdate.setValue(value);
            mBehaviors.add(0, behaviorToUpdate);
            mBehaviorLog.add(behaviorToUpdate);
        } else {
            // combine with the existing recording
            int newVal = behaviorToUpdate.getValue() + value;
            if (newVal != 0) {
                behaviorToUpdate.setValue(newVal);
                behaviorToUpdate.setUpdated(now);
            } else {
                mBehaviors.remove(behaviorToUpdate);
                mBehaviorLog.remove(behaviorToUpdate);
                getDb().deleteBehavior(behaviorToUpdate);
                // The tally is reset only when its plus and minus cancel exactly. A type that nets
                // to zero with other history keeps its points.
                if (mAggregateBehaviors.get(bt).getPlusValue() == -mAggregateBehaviors.get(bt).getMinusValue()) {
                    mAggregateBehaviors.put(bt, new Behavior.Points(Behavior.NOT_RECORDED, Behavior.NOT_RECORDED));
                }
                behaviorToUpdate = null;
            }
        }

        // dirty and save
        if (behaviorToUpdate != null) {
            // The dirty flag is set after save(), so it is still set afterwards and
            // saveBehaviors() will treat the entry as pending and stamp it with the shared save
            // uuid.
            behaviorToUpdate.save(now);
            behaviorToUpdate.setDirty(true);
        }
    }

    // dirties recorded or note behaviors with the given uuid and saves all of them
    public void dirtyBehaviorsWithUuid(String uuid, ArrayList<Behavior> theBehaviors, long now) {
        // A behavior with a null uuid trips the assertion and then gets a random uuid so the
        // case-insensitive comparison can go on. Every behavior in the list is saved with the same
        // timestamp, whether or not it matched.
        Utils.assertTrue(uuid != null);
        for (Behavior b : theBehaviors) {
            if (b.getUuid() == null) {
                Utils.assertTrue(false);
                b.setUuid(UUID.randomUUID().toString());
            }
            if (b.getUuid().equalsIgnoreCase(uuid)) {
                if (b.isRecorded() || b.getBehaviorType() == Behavior.BehaviorType.Notes) {
                    b.setDirty(true);
                }
            }
            b.save(now);

        }
    }

    /**
     * True when another log entry, compared by reference, carries the same uuid as behavior,
     * meaning it was recorded together with others.
     */
    private boolean _needSplit(Behavior behavior) {
        for (Behavior b : mBehaviorLog) {
            if (b == behavior) continue;
            if (Utils.equals(b.getUuid(), behavior.getUuid())) return true;
        }
        return false;
    }

    /**
     * Moves the created time to the given hour, minute and second on the app's selected date. It
     * then dirties and saves the working behaviors that share b's uuid. If other log entries share
     * the uuid, they are dirtied and saved under the old uuid, and b alone gets a new random uuid
     * so it leaves that group. Finally b is dirtied and saved.
     */
    public void changeBehaviorCreatedTime(Behavior b, int hour, int minute, int second) {
        long now = System.currentTimeMillis();
        GregorianCalendar gc = mApp.getDate();
        gc.set(GregorianCalendar.HOUR_OF_DAY, hour);
        gc.set(GregorianCalendar.MINUTE, minute);
        gc.set(GregorianCalendar.SECOND, second);
        b.setCreated(gc.getTimeInMillis());

        dirtyBehaviorsWithUuid(b.getUuid(), mBehaviors, now);

        if (_needSplit(b)) {
            dirtyBehaviorsWithUuid(b.getUuid(), mBehaviorLog, now);
            b.setUuid(UUID.randomUUID().toString());
        }

        b.setDirty(true);
        b.save(now);
    }

    public void saveBehaviors() {
        long now = System.currentTimeMillis();
        // One fresh uuid per pass, so every behavior written together shares it.
        String thisUuid = UUID.randomUUID().toString();
        for (Behavior b : mBehaviors) {
            // Notes are always rewritten, even without edits, which makes them take this pass's
            // uuid and created time.
            if (b.getBehaviorType() == Behavior.BehaviorType.Notes) {
                b.setDirty(true);
            }
            if (b.isDirty()) {
                b.setUuid(thisUuid);
                b.setCreated(now);
                b.save(now);
            }
        }
    }

    public boolean anyDirtyBehavior() {
        for (Behavior b : mBehaviors) {
            if (b.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the in-memory totals and gives each existing tally key an empty Points. The keys are
     * kept, and mBehaviors and mBehaviorLog are left as they are. Then the stored behaviors for
     * the date are loaded and each is saved as not recorded.
     */
    public void clearBehaviors(long date) {
        mTotalPlusBehavior = mTotalMinusBehavior = 0;
        // put() on existing keys changes only values, not the map's structure, so iterating
        // keySet() while doing it is allowed by TreeMap.
        for (Behavior.BehaviorType bt : mAggregateBehaviors.keySet()) {
            mAggregateBehaviors.put(bt, new Behavior.Points());
        }
        ArrayList<Behavior> behaviors = Behavior.loadForDate(this, date);
        long now = System.currentTimeMillis();
        for (Behavior b : behaviors) {
            b.setValue(Behavior.NOT_RECORDED);
            b.save(now);
        }
    }

    public boolean hasBehavior() {
        // True if either total is non-zero. Because the totals are kept separately, +1 and -1
        // still count as having behavior.
        return !(mTotalPlusBehavior == 0 && mTotalMinusBehavior == 0);
    }

    public boolean hasBehaviorType(Behavior.BehaviorType bt) {
        // The type must both have a tally and have that tally recorded.
        return mAggregateBehaviors.containsKey(bt) && mAggregateBehaviors.get(bt).isRecorded();
    }

    public ArrayList<Grading> getAllGradings() {
        return Grading.loadGradings(this);
    }

    public ArrayList<Grading> getGradingsForDate(long date) {
        return Grading.getGradingsForDate(this, date);
    }

    public ArrayList<Grading> loadModifiedGradings(long sclassLocalId) {
        long uploadStartTime = App.getInstance().getCurrentUser().getLastUploadTime();
        return getDb().loadModifiedGradings(this, sclassLocalId, uploadStartTime);
    }

    /**
     * Builds one fresh Grading per grading type of the current class, plus Notes, which is put
     * last and so replaces any Notes entry from the class types. mCurrentClass must be non-null.
     */
    public void initGradingsForDate(long date) {
        mGradings.clear();
        for (Grading.GradingType gt : mCurrentClass.getGradingTypes()) {
            mGradings.put(gt, new Grading(this, gt, date));
        }
        mGradings.put(Grading.GradingType.Notes, new Grading(this, Grading.GradingType.Notes, date));
    }

    /**
     * Replaces any existing grading of this type with a new empty one and returns it.
     */
    public Grading addGradingForDate(Grading.GradingType gt, long date) {
        mGradings.put(gt, new Grading(this, gt, date));
        return mGradings.get(gt);
    }

    public boolean hasGrading(Grading.GradingType gt) {
        // A null type asks whether any grading is recorded. Otherwise the entry must exist and be
        // recorded.
        if (null == gt) {
            return anyGradings();
        } else {
            return mGradings != null && mGradings.get(gt) != null ? mGradings.get(gt).isRecorded() : false;
        }
    }

    public Grading getGrading(Grading.GradingType gt) {
        return mGradings != null ? mGradings.get(gt) : null;
    }

    /**
     * Clears values in memory only. Nothing is saved.
     */
    public void clearGradings() {
        for (Grading.GradingType gt : mGradings.keySet()) {
            mGradings.get(gt).clear();
        }
    }

    /**
     * Clears one grading, which must exist, then dirties and saves every grading in the map, so
     * the whole set is written again.
     */
    public void clearGrading(Grading.GradingType gt) {
        mGradings.get(gt).clear();
        for (Grading.GradingType type : mGradings.keySet()) {
            Grading grading = mGradings.get(type);
            grading.setDirty(true);
            grading.save();
        }
    }

    public boolean anyGradings() {
        for (Grading.GradingType gt : mGradings.keySet()) {
            Grading g = mGradings.get(gt);
            if (null != g && g.isRecorded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike anyGradings(), this assumes no null values in the map.
     */
    public boolean anyDirtyGradings() {
        for (Grading.GradingType gt : mGradings.keySet()) {
            Grading g = mGradings.get(gt);
            if (g.isDirty()) {
                return true;
            }
        }
        return false;
    }

    public void saveGradings() {
        // All or nothing: when any grading is dirty, every grading is dirtied and saved, so the
        // set for the date is written as a whole.
        if (anyDirtyGradings()) {
            for (Grading.GradingType gt : mGradings.keySet()) {
                Grading g = mGradings.get(gt);
                g.setDirty(true);
                g.save();
            }
        }
    }

    public StudentNote getStudentNote() {
        return mStudentNote;
    }

    public void setStudentNote(StudentNote studentNote) {
        mStudentNote = studentNote;
    }

    public boolean hasStudentNote() {
        // A note counts if it has text or an image, even if the other is missing.
        return mStudentNote != null && (!TextUtils.isEmpty(mStudentNote.getText()) || mStudentNote.hasImage());
    }

    /**
     * Loads the note for this class, date and role and eagerly attaches its photo when it has an
     * image id. When no note is found, null is stored, which replaces any earlier note.
     */
    public void loadStudentNote(SchoolClass sclass, long date, boolean isStudent) {
        StudentNote note = getDb().loadStudentNoteByDate(this, sclass, date, isStudent);
        if (null != note) {
            if (note.getImageId() != 0) {
                note.setPhoto(note.loadPhoto());
            }
        }
        setStudentNote(note);
    }

    public ArrayList<StudentNote> loadModifiedStudentNotes(SchoolClass sclass, boolean isParent) {
        long uploadStartTime = App.getInstance().getCurrentUser().getLastUploadTime();
        return getDb().loadModifiedStudentNotes(this, sclass, isParent, uploadStartTime);
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public long getTeacherId() {
        return mTeacherId;
    }

    public void setTeacherId(long teacherId) {
        mTeacherId = teacherId;
    }

    public String getFirstName() {
        // Returns "" for null. getName() and newPhoto() read the raw field instead.
        return null != mFirstName ? mFirstName : "";
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return null != mLastName ? mLastName : "";
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getQualifiedName() {
        return mQualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        mQualifiedName = qualifiedName;
    }

    @Override
    public String getName() {
        // Passes the raw, possibly null name fields to the app's display-name formatting.
        return mApp.getDisplayName(mFirstName, mLastName);
    }

    /**
     * Deduplicates by uuid, falling back to the term name. A null term trips the assertion and is
     * then ignored.
     */
    private void _addTerm(SchoolTerm st, ArrayList<SchoolTerm> schoolTerms, HashSet<String> existingTerms) {
        Utils.assertTrue(st != null);
        if (st != null) {
            String key = st.getUuid() != null ? st.getUuid() : st.getName();
            if (!existingTerms.contains(key)) {
                schoolTerms.add(st);
                existingTerms.add(key);
            }
        }

    }

    /**
     * Collects the distinct terms of every class the student belongs to, looked up by term uuid if
     * the class has one and by term name otherwise. A class with neither reaches Utils.wtf() and
     * adds nothing. The result replaces mSchoolTerms.
     */
    public void loadSchoolTerms() {
        ArrayList<SchoolTerm> theSchoolTerms = new ArrayList<SchoolTerm>();
        HashSet<String> existingTerms = new HashSet<String>();
        for (SchoolClass sclass : getDb().loadStudentClasses(this, null, false)) {
            if (sclass.getTermUuid() != null) {
                SchoolTerm st = getDb().loadSchoolTerm(sclass.getTermUuid());
                _addTerm(st, theSchoolTerms, existingTerms);
            } else if (sclass.getTermName() != null) {
                SchoolTerm st = getDb().loadSchoolYear(sclass.getTermName());
                _addTerm(st, theSchoolTerms, existingTerms);
            } else {
                Utils.wtf();
            }
        }
        setSchoolTerms(theSchoolTerms);
    }

    public ArrayList<SchoolTerm> getSchoolTerms() {
        return mSchoolTerms;
    }

    public void setSchoolTerms(ArrayList<SchoolTerm> schoolTerms) {
        mSchoolTerms = schoolTerms;
    }

    public ArrayList<String> getSchoolTermNames() {
        // Sorts mSchoolTerms itself in place, so the stored order changes as a side effect of
        // reading names.
        Collections.sort(mSchoolTerms, new SchoolTerm.ReverseComparator());
        ArrayList<String> names = new ArrayList<String>();
        for (SchoolTerm st : mSchoolTerms) {
            names.add(st.getName());
        }
        return names;
    }

    public boolean hasMultipleSchoolTerms() {
        return mSchoolTerms.size() > 1;
    }

    public String getLatestTermName() {
        return SchoolTerm.getLatestTermName(mSchoolTerms);
    }

    /**
     * Joins the stored web ids with commas and no spaces: ids 12 and 34 give "12,34", and no ids
     * give "". The debug assertion accepts an empty list only for school students.
     */
    public String getWebIdList() {
        StringBuilder sb = new StringBuilder();
        ArrayList<StudentWebId> studentWebIds = getDb().loadStudentWebIds(this);
        Utils.debugAssert(!studentWebIds.isEmpty() || isSchool());
        for (StudentWebId studentWebId : studentWebIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(studentWebId.getWebId());
        }
        return sb.toString();
    }

    public Gender getGender() {
        return mGender;
    }

    public void setGender(Gender gender) {
        // A null gender is stored as NotSpecified, so getGender() never returns null through this
        // setter.
        mGender = Objects.requireNonNullElse(gender, Gender.NotSpecified);
    }

    public long getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setDateOfBirth(long dob) {
        mDateOfBirth = dob;
    }

    public String formatDateOfBirth() {
        return formatDateOfBirth(mDateOfBirth);
    }

    /**
     * Integer division by 86,400,000 ms per day truncates toward zero, so 0 or 3,600,000 both give
     * 0 days and the "not specified" text. -86,400,000 gives -1 and is formatted as a real date.
     */
    public static String formatDateOfBirth(long dateOfBirth) {
        long days = dateOfBirth / 86400000L;
        if (days != 0) {
            return Dates.toAbbrevMonthString(dateOfBirth);
        } else {
            return App.getContext().getString(R.string.not_specified);
        }
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        mGrade = grade;
    }

    public String getSSID() {
        return mSSID;
    }

    public String getSSIDNonNull() {
        // Returns "" instead of null.
        return null == mSSID ? "" : mSSID;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public long getZaldaTroId() {
        return mZaldaTroId;
    }

    public void setZaldaTroId(long zaldaTroId) {
        mZaldaTroId = zaldaTroId;
    }

    public String getTermName() {
        return mTermName;
    }

    public void setTermName(String termName) {
        mTermName = termName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getNonEmail() {
        return mNonEmail;
    }

    public void setNonEmail(String nonEmail) {
        mNonEmail = nonEmail;
    }

    /**
     * The email comes first. The non-email contact is used only when the teacher's settings enable
     * non-email student accounts and it is non-empty. Otherwise the result is "".
     */
    public String getBestContact(Teacher t) {
        String contact;
        if (!TextUtils.isEmpty(mEmail)) {
            contact = mEmail;
        } else if (null != t && t.getSettings() != null && t.getSettings().isStudentNonEmailAccounts() && !TextUtils.isEmpty(mNonEmail)) {
            contact = mNonEmail;
        } else {
            contact = "";
        }
        return contact;
    }

    /**
     * A status line is produced only when there is a contact and no non-email account. With access
     * the status is empty, since the contact is already known to be non-empty. Invited without
     * access gives "not activated", and neither gives "not invited". Example: an uninvited student
     * with email contact X yields the not-invited text, a newline, then X. A student with access
     * yields just X.
     */
    public String getAccountText(Teacher t) {
        Context c = App.getContext();
        String contact = getBestContact(t);
        String accountText;
        if (!contact.isEmpty() && !hasNonEmail()) {
            if (hasAccess() || isInvited()) {
                if (hasAccess()) {
                    if (TextUtils.isEmpty(getBestContact(t))) {
                        accountText = c.getString(R.string.no_student_account);
                    } else {
                        accountText = "";
                    }
                } else {
                    accountText = c.getString(R.string.student_account_not_activated);
                }
            } else {
                accountText = c.getString(R.string.student_not_invited);
            }
        } else {
            accountText = "";
        }

        // The newline is added only after a non-empty status. trim() removes stray whitespace when
        // either part is empty.
        if (!accountText.isEmpty()) accountText += "\n";
        accountText += contact;
        accountText = accountText.trim();
        return accountText;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public Invitation getSelfInvitation() {
        return mSelfInvitation;
    }

    public void setSelfInvitation(Invitation selfInvitation) {
        mSelfInvitation = selfInvitation;
    }

    public ArrayList<Invitation> getParentInvitations() {
        return mParentInvitations;
    }

    public Invitation getParentInvitation(int index) {
        // Returns null for negative or too-large indexes.
        if (index >= 0 && index < mParentInvitations.size()) {
            return mParentInvitations.get(index);
        }
        return null;
    }

    /**
     * An index inside the list replaces that entry, and an index equal to the size appends. Any
     * larger index leaves the list unchanged, but the invitation is still given the email, flagged
     * to post and saved. The list is not resorted.
     */
    public void setParentInvitation(Invitation invitation, int index, String email) {
        if (index < mParentInvitations.size()) {
            mParentInvitations.set(index, invitation);
        } else if (index == mParentInvitations.size()) {
            mParentInvitations.add(invitation);
        }
        invitation.setEmail(email);
        invitation.setShouldPost(true);
        invitation.save();
    }

    /**
     * Returns the position of the first invitation whose email matches case-insensitively, or -1.
     * Stored invitation emails must be non-null.
     */
    public int getParentInvitationIndex(String email) {
        int i = 0;
        for (Invitation invitation : mParentInvitations) {
            if (invitation.getEmail().equalsIgnoreCase(email)) {
                return i;
            }
            ++i;
        }

        return -1;
    }

    /**
     * A student-type invitation becomes the self invitation unless it has contact id 0 and
     * HasAccess status, in which case it is dropped. Every other type is appended, and the list is
     * resorted.
     */
    public void addInvitation(Invitation inv) {
        if (inv.getType() == Invitation.InvitationType.Student) {
            if (inv.getContactId() != 0 || inv.getStatus() != Invitation.InvitationStatus.HasAccess) {
                mSelfInvitation = inv;
            }
        } else {
            mParentInvitations.add(inv);
            Collections.sort(mParentInvitations, new Invitation.Comparator());
        }
    }

    /**
     * Returns the removed invitation, or null when the index is at or past the end.
     */
    public Invitation removeParentInvitation(int index) {
        if (index < mParentInvitations.size()) {
            return mParentInvitations.remove(index);
        }
        return null;
    }

    /**
     * Matches by local id rather than by reference and removes only the first match.
     */
    public void removeParentInvitation(Invitation piToRemove) {
        int indexToRemove = -1;
        for (int i = 0; i < mParentInvitations.size(); i++) {
            if (mParentInvitations.get(i).getLocalId() == piToRemove.getLocalId()) {
                indexToRemove = i;
                break;
            }
        }
        if (indexToRemove >= 0) {
            mParentInvitations.remove(indexToRemove);
        }
    }

    /**
     * Calls the database invitation load for this student first. It then deletes either the self
     * invitation or every parent invitation through Invitation.deleteInvitation(), clears the
     * in-memory references, and returns what was removed.
     */
    public ArrayList<Invitation> removeInvitations(Invitation.InvitationType type) {
        getDb().loadStudentInvitations(this, false);
        ArrayList<Invitation> removedInvites = new ArrayList<Invitation>();
        if (type == Invitation.InvitationType.Student) {
            if (null != mSelfInvitation) {
                removedInvites.add(mSelfInvitation);
                Invitation.deleteInvitation(mSelfInvitation);
            }
            mSelfInvitation = null;
        } else {
            for (Invitation invite : mParentInvitations) {
                removedInvites.add(invite);
                Invitation.deleteInvitation(invite);
            }
            mParentInvitations.clear();
        }
        return removedInvites;
    }

    /**
     * Clears only the in-memory references. Nothing is deleted from the database, unlike
     * removeInvitations().
     */
    public void clearInvitations() {
        mSelfInvitation = null;
        mParentInvitations.clear();
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public long getCurrentClassId() {
        return mCurrentClassId;
    }

    public void setCurrentClassId(long classId) {
        mCurrentClassId = classId;
    }

    public SchoolClass getCurrentClass() {
        return mCurrentClass;
    }

    /**
     * Keeps mCurrentClassId consistent: a class gives its local id, and null gives 0.
     */
    public void setCurrentClass(SchoolClass sclass) {
        mCurrentClass = sclass;
        if (null != mCurrentClass) {
            mCurrentClassId = sclass.getLocalId();
        } else {
            mCurrentClassId = 0;
        }
    }

    public ArrayList<SchoolClass> getClasses() {
        return mClasses;
    }

    public void setClasses(ArrayList<SchoolClass> classes) {
        mClasses = classes;
    }

    /**
     * Asks the database rather than checking mClasses.
     */
    public boolean isInClass(SchoolClass sclass) {
        return getDb().isStudentMemberOfClass(this, sclass);
    }

    public Attendance getAttendance(boolean checkout) {
        return checkout ? mCheckout : mAttendance;
    }

    public void setAttendance(Attendance attendance, boolean checkout) {
        if (checkout) {
            mCheckout = attendance;
        } else {
            mAttendance = attendance;
        }
    }

    /**
     * Without a student record, the class-wide attendance value for the same check-in or check-out
     * is returned.
     */
    public Attendance.AttendanceValue getAttendanceValue(SchoolClass c, boolean checkout) {
        Attendance a = checkout ? mCheckout : mAttendance;
        if (null != a) {
            return a.getValue();
        } else {
            return c.getClassAttendanceValue(checkout);
        }
    }

    public boolean isAttendanceSelfReported(boolean checkout) {
        Attendance a = checkout ? mCheckout : mAttendance;
        boolean selfReported = null != a && a.isSelfReported();
        return selfReported;
    }

    /**
     * Only the check-in record can be parent-reported here.
     */
    public boolean isAttendanceParentReported() {
        Attendance a = mAttendance;

        boolean parentReported = null != a && a.isParentReported();
        return parentReported;
    }

    public String getAttendanceNotes(boolean checkout) {
        Attendance a = checkout ? mCheckout : mAttendance;
        if (null != a) {
            return a.getNotes();
        } else {
            return null;
        }
    }

    /**
     * Falls back to the class-wide created time when the student has no record.
     */
    public long getAttendanceCreated(SchoolClass c, boolean checkout) {
        Attendance a = checkout ? mCheckout : mAttendance;
        if (null != a) {
            return a.getCreated();
        } else {
            return c.getClassAttendanceCreated(checkout);
        }
    }

    public boolean hasAttendanceNote(boolean checkout) {
        Attendance a = checkout ? mCheckout : mAttendance;
        return null != a && !TextUtils.isEmpty(a.getNotes());
    }

    /**
     * Reuses the check-in or check-out record, or creates and stores a new one. An existing record
     * that is reused at low priority gets created time 0, while a new record keeps the created
     * time passed in. Low-priority records are written with _save(), which skips save()'s extra
     * steps. Returns the record that was written.
     */
    public Attendance setAttendanceValue(Attendance.AttendanceValue value, long date, long created, boolean lowPriority, boolean checkout, boolean selfReported, boolean parentReported) {
        Attendance a = checkout ? mCheckout : mAttendance;
        if (null != a) {
            a.setSelfReported(selfReported);
            a.setParentReported(parentReported);
            a.setValue(value);
            a.setCreated(lowPriority ? 0 : created);
        } else {
            a = new Attendance(this, value, date, created, checkout);
            a.setSelfReported(selfReported);
            a.setParentReported(parentReported);
            setAttendance(a, checkout);
        }

        a.setLowPriority(lowPriority);

        if (lowPriority) {
            a._save();
        } else {
            a.save();
        }

        return a;
    }

    /**
     * Writes NotRecorded at normal priority and then, if the record has notes, clears them with a
     * second save.
     */
    public void clearAttendance(long date, long created, boolean checkout) {
        Attendance attendance = setAttendanceValue(Attendance.AttendanceValue.NotRecorded, date, created, false, checkout, false, false);
        if (null != attendance && !TextUtils.isEmpty(attendance.getNotes())) {
            attendance.setNotes(null);
            attendance.save();
        }
    }

    /**
     * With no record and empty notes, nothing happens. With no record and non-empty notes, a
     * record is created, set to Present when the call comes from an absence note, and stored. The
     * record is saved only when the notes actually differ.
     */
    public void setAttendanceNotes(String notes, long date, long created, boolean checkout, boolean invokedByAbsenceNote) {
        Attendance a = checkout ? mCheckout : mAttendance;
        if (null == a) {
            if (!TextUtils.isEmpty(notes)) {
                a = new Attendance(this, date, created, checkout);
                if (invokedByAbsenceNote) {
                    a.setValue(Attendance.AttendanceValue.Present);
                }
                setAttendance(a, checkout);
            } else {
                return;
            }
        }
        if (!Utils.equals(notes, a.getNotes())) {
            a.setNotes(notes);
            a.save();
        }
    }

    /**
     * For every attendance loaded for the class, writes a NotRecorded record for this student on
     * that record's date, with created and updated both 0, through _save().
     */
    private void _clearAllAttendances(SchoolClass theClass, boolean checkout) {
        ArrayList<Attendance> attendances = getDb().loadClassAttendance(theClass, checkout);
        for (Attendance a : attendances) {
            Attendance b = new Attendance(this, Attendance.AttendanceValue.NotRecorded, a.getDate(), 0, checkout);
            b.setSchoolClass(theClass);
            b.setUpdated(0);
            b._save();
        }
    }

    /**
     * Clears check-out and then check-in attendance between beginFastSave() and endFastSave(), so
     * both passes run inside one fast-save span.
     */
    public void clearAllAttendances(SchoolClass theClass) {

        mApp.beginFastSave();

        _clearAllAttendances(theClass, true);
        _clearAllAttendances(theClass, false);

        mApp.endFastSave();
    }

    public ArrayList<Aika> getAikas() {
        return mAikas;
    }

    /**
     * Rebuilds mAikaMap with one empty list per aika type of the current class that has a
     * non-empty label, then files each aika under its type. An aika whose type has no list reaches
     * Utils.wtf() and stays only in mAikas. Always returns true.
     */
    public boolean setAikas(ArrayList<Aika> aikas, long date) {

        mAikaMap.clear();
        for (Integer i : mCurrentClass.getAikaTypes()) {
            if (!TextUtils.isEmpty(Aika.getString(i, mCurrentClass))) {
                ArrayList<Aika> aikaList = new ArrayList<Aika>();
                mAikaMap.put(i, aikaList);
            }
        }

        mAikas = aikas;
        for (Aika a : mAikas) {
            int typeIndex = a.getTypeIndex();
            if (mAikaMap.containsKey(typeIndex)) {
                ArrayList<Aika> aikaList = mAikaMap.get(typeIndex);
                if (null != aikaList) {
                    aikaList.add(a);
                }
            } else {
                Utils.wtf();
            }
        }

        return true;
    }

    /**
     * Appends the aika and rebuilds the whole type map using the app's current date.
     */
    public void addAika(Aika aika) {
        mAikas.add(aika);
        setAikas(mAikas, mApp.getDateMillis());
    }

    public ArrayList<Behavior> getBehaviors() {
        return mBehaviors;
    }

    /**
     * Resets totals, collections and the new-behavior uuid. Empty input seeds empty tallies, using
     * today in place of a distant-past date. Otherwise the Notes behavior takes slot 0 of
     * mBehaviors, and each recorded typed value is added to the totals, appended to the log and
     * folded into its type's tally. Example: +2 and -1 of one type give Points(2, -1), a plus
     * total of 2 and a minus total of -1. Returns whether anything recorded or any Notes was seen.
     */
    public boolean setBehaviors(ArrayList<Behavior> behaviors, long selectedDate) {

        boolean recorded = false;
        mTotalPlusBehavior = mTotalMinusBehavior = 0;
        mBehaviors.clear();
        mAggregateBehaviors.clear();
        mBehaviorLog.clear();

        mNewBehaviorUuid = UUID.randomUUID().toString();

        if (behaviors == null || behaviors.isEmpty()) {
            if (Calendars.isDistantPast(selectedDate)) {
                selectedDate = Calendars.today();
            }
            initBehaviorsForDate(selectedDate);
        } else {

            for (Behavior b : behaviors) {
                // Once true, recorded stays true for the rest of the loop.
                if (recorded || b.isRecorded() || b.getBehaviorType() == Behavior.BehaviorType.Notes) {
                    recorded = true;
                }

                if (b.getBehaviorType() == Behavior.BehaviorType.Notes) {
                    if (mBehaviors.isEmpty()) {
                        mBehaviors.add(b);
                    } else {
                        // A later Notes behavior replaces an earlier one, keeping mBehaviors at a
                        // single entry.
                        mBehaviors.set(0, b);
                    }
                } else {
                    int value = b.getValue();
                    if (value != Behavior.NOT_RECORDED) {
                        // A value of 0 takes the minus branch but changes nothing.
                        if (value > 0) {
                            mTotalPlusBehavior += value;
                        } else {
                            mTotalMinusBehavior += value;
                        }
                    }

                    if (value != Behavior.NOT_RECORDED) {
                        int plusIncrement = 0;
                        int minusIncrement = 0;
                        Behavior.Points p = mAggregateBehaviors.get(b.getBehaviorType());
                        // A tally that is missing or still unrecorded is counted from zero.
                        if (p == null || !p.isRecorded()) {
                            p = new Behavior.Points(0, 0);
                        }
                        if (value > 0) {
                            plusIncrement += value;
                        } else {
                            minusIncrement += value;
                        }
                        Behavior.Points newPoints = new Behavior.Points(p.mPlus + plusIncrement, p.mMinus + minusIncrement);
                        mBehaviorLog.add(b);
                        mAggregateBehaviors.put(b.getBehaviorType(), newPoints);
                    }
                }
            }

            // Class types with no recorded behavior get an empty tally, so incrementBehavior()
            // finds every key.
            for (Behavior.BehaviorType bt : mCurrentClass.getBehaviorTypes()) {
                Behavior.Points p = mAggregateBehaviors.get(bt);
                if (p == null) {
                    p = new Behavior.Points();
                    mAggregateBehaviors.put(bt, p);
                }
            }

        }

        // The log is ordered by created time, whatever order the input arrived in.
        Collections.sort(mBehaviorLog, new Behavior.CreatedComparator());
        Utils.assertTrue(mBehaviors.size() <= 1);
        return recorded;
    }

    public TreeMap<Behavior.BehaviorType, Behavior.Points> getAggregateBehaviors() {
        return mAggregateBehaviors;
    }

    public int getTotalPlusBehavior() {
        return mTotalPlusBehavior;
    }

    public int getTotalMinusBehavior() {
        return mTotalMinusBehavior;
    }

    public int getTotalBehavior() {
        return mTotalPlusBehavior + mTotalMinusBehavior;
    }

    public String getBehaviorNotes() {
        // Returns "" when there is no Notes behavior.
        for (Behavior b : mBehaviors) {
            if (b.getBehaviorType() == Behavior.BehaviorType.Notes) {
                return b.getNotes();
            }
        }
        return "";
    }

    /**
     * Creates a Notes behavior with the shared new-behavior uuid only when there is text to store.
     * A change only marks it dirty, and saveBehaviors() persists it later.
     */
    public void setBehaviorNotes(String notes, long date) {
        Behavior b = null;
        for (Behavior behavior : mBehaviors) {
            if (behavior.getBehaviorType() == Behavior.BehaviorType.Notes) {
                b = behavior;
                break;
            }
        }
        if (null == b) {
            if (!TextUtils.isEmpty(notes)) {
                b = new Behavior(this, Behavior.BehaviorType.Notes, mNewBehaviorUuid);
                mBehaviors.add(b);
                b.setDate(date);
                b.setCreated(System.currentTimeMillis());
            } else {
                return;
            }
        }
        if (!Utils.equals(notes, b.getNotes())) {
            b.setNotes(notes);
            b.setDirty(true);
        }
    }

    public String getAikaNotes() {
        // Returns the first non-empty aika note, or "".
        for (Aika aika : mAikas) {
            if (!TextUtils.isEmpty(aika.getNotes())) {
                return aika.getNotes();
            }
        }
        return "";
    }

    /**
     * Writes the same note to every aika and marks each dirty without saving. With no aikas the
     * note is lost.
     */
    public void setAikaNotes(String notes) {
        long now = System.currentTimeMillis();
        for (Aika aika : mAikas) {
            aika.setNotes(notes);
            aika.setUpdated(now);
            aika.setDirty(true);
        }
    }

    public ArrayList<Behavior> getBehaviorLog() {
        return mBehaviorLog;
    }

    public HashMap<Grading.GradingType, Grading> getGradings() {
        return mGradings;
    }

    // setGradings clobbers locally edited gradings, so when you call this, understand what you're doing.
    public boolean setGradings(ArrayList<Grading> gradings, long date) {
        // A later grading of the same type replaces an earlier one. Null or empty input leaves the
        // map empty and returns false. recorded becomes true for any recorded grading, any Notes
        // grading, or a maximum other than 100.0.
        mGradings.clear();

        boolean recorded = false;
        if (gradings != null && !gradings.isEmpty()) {
            for (Grading g : gradings) {
                if (recorded || g.isRecorded() || g.getGradingType() == Grading.GradingType.Notes ||
                        g.getMaxValue() != 100.0) {
                    recorded = true;
                }
                mGradings.put(g.getGradingType(), g);
            }
        }

        return recorded;
    }

    public void setGrading(Grading grading) {
        // Replaces any grading already held for this type.
        mGradings.put(grading.getGradingType(), grading);
    }

    public String getGradingNotes() {

        for (Grading.GradingType gt : mGradings.keySet()) {
            Grading g = mGradings.get(gt);
            if (g.getGradingType() == Grading.GradingType.Notes) {
                return g.getNotes();
            }
        }
        return "";
    }

    /**
     * Creates the Notes grading only when there is text to store. A change only marks it dirty,
     * and saveGradings() then writes the whole set.
     */
    public void setGradingNotes(String notes, long date) {
        Grading g = null;
        for (Grading.GradingType gt : mGradings.keySet()) {
            Grading grading = mGradings.get(gt);
            if (grading.getGradingType() == Grading.GradingType.Notes) {
                g = grading;
                break;
            }
        }
        if (null == g) {
            if (!TextUtils.isEmpty(notes)) {
                g = new Grading(this, Grading.GradingType.Notes, date);
                mGradings.put(g.getGradingType(), g);
            } else {
                return;
            }
        }
        if (!Utils.equals(notes, g.getNotes())) {
            g.setNotes(notes);
            g.setDirty(true);
        }
    }

    public ArrayList<Event> getEvents() {
        return mEvents;
    }

    public void setEvents(ArrayList<Event> events) {
        mEvents = events;
    }

    /**
     * Student and parent accounts get events from all teachers for the contact's current-term
     * classes of this student. With the all-school calendar, the classes are those that are
     * calendar-only or among the student's current-term classes, and registered or all events are
     * loaded depending on the view. Otherwise the current teacher's classes give registered
     * events, and with no teacher the list is empty. Photos are loaded eagerly. mAccount must be
     * non-null.
     */
    public void loadEvents() {
        ArrayList<Event> events;
        if (mAccount.isStudent() || mAccount.isParent()) {
            ArrayList<Teacher> teachers = getDb().loadAllTeachers();
            ArrayList<SchoolClass> classes = mApp.getCurrentUser().getContact().getClassesForCurrentTerm(this, true);
            events = getDb().loadAllEvents(teachers, classes, mApp.isStudentPrivateCalendar());
        } else if (mApp.isAllSchoolCalendar()) {
            ArrayList<Teacher> teachers = getDb().loadAllTeachers();
            ArrayList<SchoolClass> allClasses = getDb().loadAllClasses();
            ArrayList<SchoolClass> classes = getDb().loadStudentClasses(this, mApp.getCurrentUser().getCurrentTermName(), false);
            // Indexes the term classes by local id so that filtering all classes needs only one
            // lookup each.
            LongSparseArray<SchoolClass> termClassesSparseArray = new LongSparseArray<SchoolClass>();
            for (SchoolClass sclass : classes) {
                termClassesSparseArray.append(sclass.getLocalId(), sclass);
            }
            ArrayList<SchoolClass> termClasses = new ArrayList<SchoolClass>();
            for (SchoolClass sclass : allClasses) {
                if (sclass.isCalendarOnly() || termClassesSparseArray.get(sclass.getLocalId()) != null) {
                    termClasses.add(sclass);
                }
            }
            if (mApp.isRegistrationsView()) {
                events = getDb().loadRegisteredEvents(teachers, termClasses, this);
            } else {
                events = getDb().loadAllEvents(teachers, termClasses, false);
            }
        } else {
            Teacher teacher = App.getInstance().getCurrentUser().getTeacher();
            if (teacher != null) {
                ArrayList<Teacher> teachers = new ArrayList<Teacher>();
                teachers.add(teacher);
                ArrayList<SchoolClass> classes = teacher.getCurrentClasses();

                events = getDb().loadRegisteredEvents(teachers, classes, this);
            } else {
                Utils.wtf();
                events = new ArrayList<>();
            }
        }
        for (Event event : events) {
            if (event.getImageId() != 0) {
                event.setPhoto(event.loadPhoto());
            }
        }
        setEvents(events);
    }

    @Override
    public Photo newPhoto() {
        // Uses the Student image type and the raw, possibly null name fields.
        return new Photo(PhotoObject.ImageType.Student, mFirstName, mLastName, null, null, 0);
    }

    @Override
    public Photo loadPhoto() {
        // Loads by image id when there is one, and otherwise looks up by image type and names.
        // Returns null when there is no database.
        Photo photo = null;
        if (getDb() != null) {
            if (mImageId != 0) {
                photo = getDb().loadPhoto(mImageId);
            } else {
                photo = getDb().loadPhoto(
                        getImageType(),
                        getFirstName(),
                        getLastName(),
                        null,
                        null,
                        0);
            }
        }
        return photo;
    }

    @Override
    public long getClassId() {
        // Always 0 for a student, regardless of mCurrentClassId.
        return 0;
    }

    /**
     * Each integer value is also the position of the gender's label in R.array.genders, which
     * toString() and fromString() rely on. Short codes are the stored form.
     */
    public enum Gender {
        NotSpecified(0, ""),
        Female(1, "F"),
        Male(2, "M"),
        Other(3, "O");

        private final int intValue;
        private final String name;
        private static final Map<Integer, Gender> intToEnum = new HashMap<Integer, Gender>();
        private static final Map<String, Gender> stringToEnum = new HashMap<String, Gender>();

        private Gender(int value, String name) {
            this.intValue = value;
            this.name = name;
        }

        static {
            // The enum constants already exist when this static block runs, so values() can fill
            // both lookup maps.
            for (Gender gender : values()) {
                intToEnum.put(gender.toInteger(), gender);
                stringToEnum.put(gender.toShortString(), gender);
            }
        }

        public static Gender fromInteger(int value) {
            // Returns null for an unknown integer, unlike fromShortString().
            return intToEnum.get(value);
        }

        public static Gender fromShortString(String value) {
            // An unknown or null code falls back to NotSpecified.
            Gender gender = stringToEnum.get(value);
            return gender == null ? NotSpecified : gender;
        }

        /**
         * Matches a localized label by its position in the genders array and turns that position
         * into a value, so the label at position 2 gives Male. If no label matches, the teacher's
         * custom third-gender label maps to Other, and anything else maps to NotSpecified.
         */
        public static Gender fromString(String value, Teacher t) {
            String[] genders = App.getInstance().getResources().getStringArray(R.array.genders);
            int index = 0;
            for (String gender : genders) {
                if (gender.equals(value)) {
                    return fromInteger(index);
                }
                ++index;
            }
            if (null != t && Utils.equals(value, t.getThirdGender())) {
                return Other;
            } else {
                return NotSpecified;
            }
        }

        public int toInteger() {
            return intValue;
        }

        public String toShortString() {
            return name;
        }

        public String toString(Teacher t) {
            String gender;
            // Uses the teacher's custom third-gender label for Other when one is set, and
            // otherwise the array label at intValue.
            if (this == Other && t != null && !TextUtils.isEmpty(t.getThirdGender())) {
                gender = t.getThirdGender();
            } else {
                gender = App.getInstance().getResources().getStringArray(R.array.genders)[intValue];
            }
            return gender;
        }
    }

    /**
     * Reads the sort index on every call, so a change in settings applies to the next sort. Name
     * sorts break ties on the other name. Gender sorts by integer value, so NotSpecified comes
     * first. For indexes above SORT_LAST_NAME, ties fall back to the display name, and an
     * unhandled index such as SORT_MAX compares by display name alone.
     */
    public static class Comparator implements java.util.Comparator<Student> {

        @Override
        public int compare(Student left, Student right) {
            final int baselineResult;

            int index = App.getInstance().getStudentSortIndex();
            int compareResult = 0;
            switch (index) {
                case SORT_FIRST_NAME:
                    compareResult = Utils.compare(left.getFirstName(), right.getFirstName());
                    if (compareResult == 0) {
                        compareResult = Utils.compare(left.getLastName(), right.getLastName());
                    }
                    break;
                case SORT_LAST_NAME:
                    compareResult = Utils.compare(left.getLastName(), right.getLastName());
                    if (compareResult == 0) {
                        compareResult = Utils.compare(left.getFirstName(), right.getFirstName());
                    }
                    break;
                case SORT_GENDER:
                    // Values range from 0 to 3, so the subtraction cannot overflow.
                    compareResult = left.getGender().toInteger() - right.getGender().toInteger();
                    break;
                case SORT_AGE:
                    long lMillis = left.getDateOfBirth();
                    long rMillis = right.getDateOfBirth();
                    // Negated so that, when Utils.compare orders ascending, later birth times
                    // (younger students) sort first.
                    compareResult = -Utils.compare(lMillis, rMillis);
                    break;
                case SORT_SSID:
                    compareResult = Utils.compare(left.getSSID(), right.getSSID());
                    break;
                case SORT_GRADE_LEVEL:
                    compareResult = Utils.compare(left.getGrade(), right.getGrade());
                    break;
            }
            if (index > SORT_LAST_NAME && compareResult == 0) {
                compareResult = Utils.compare(left.getName(), right.getName());
            }
            baselineResult = compareResult;
            return baselineResult;
        }
    }
}
