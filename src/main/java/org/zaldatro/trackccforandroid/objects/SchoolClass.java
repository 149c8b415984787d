/*
 * Holds one school class in memory: its settings, its students, and the attendance, Aika,
 * behavior, grading, note and event records for the day being shown. Each load method reads a
 * date's records through getDb() and hands them to the students, and each save or clear method
 * writes back through the records' own save calls. Nine boolean settings are packed into the
 * inherited mFlags bits: inflate() unpacks them and deflate() packs them, so deflate() must run
 * before the flags are stored. The label tables (the name arrays and type lists) start from the
 * app's resource string arrays in init() and can be replaced from legend lists. Class-level
 * attendance and grading objects set defaults for the whole class, while per-student values live
 * on each Student.
 */
package org.zaldatro.trackccforandroid.objects;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

/**
 * A class record that keeps its settings, cached student lists and per-date class records side by
 * side, so the students list must be loaded before any of the per-student load, count or clear
 * methods run.
 */
public class SchoolClass extends PhotoObject {
    private final static String DEFAULT_QRCODE = "zaldatro";

    /**
     * The teacher object and its id are kept together by setTeacher and the four-argument
     * constructor, which copy the teacher's local id into mTeacherId.
     */
    private Teacher mTeacher;
    private long mTeacherId;

    private School mSchool;
    private long mSchoolId;

    /**
     * The term is held both as a uuid and as a name; getTermUuid falls back to the name when the
     * uuid is not set.
     */
    private String mTermUuid;
    private String mTermName;
    private SchoolTerm mSchoolTerm;
    private long mParentId;
    private String mName;
    private String mNotes;
    private String mAttendanceQRCode;
    private String mCheckinMsg;
    private String mCheckoutMsg;
    private boolean mSelfAttendance;
    private boolean mSelfAbsence;
    private boolean mParentAttendance;
    private boolean mAttendanceQR;
    private boolean mCheckinQuestions;
    private boolean mCheckoutQuestions;
    private boolean mCalendarOnly;
    private boolean mSchoolPro;
    private boolean mAdminSelf;

    /**
     * Bit masks for the boolean settings in mFlags. Each mask is a single distinct bit, so inflate
     * and deflate can test and set each setting on its own without touching the others.
     */
    public final static long F_SELF_ATTENDANCE      = 0x00000100L;
    public final static long F_SELF_ABSENCE         = 0x00010000L;
    public final static long F_PARENT_ATTENDANCE    = 0x00000200L;
    public final static long F_ATTENDANCE_QR        = 0x00000400L;
    public final static long F_CHECKIN_QUESTIONS   = 0x00000800L;
    public final static long F_CHECKOUT_QUESTIONS  = 0x00001000L;
    public final static long F_CALENDAR_ONLY        = 0x00002000L;
    public final static long F_SCHOOL_PRO           = 0x00004000L;
    public final static long F_ADMIN_SELF           = 0x00008000L;

    /**
     * When true, the next loadStudents call rebuilds mStudents even if it is not empty.
     */
    private boolean mReloadStudents;
    /**
     * Students currently loaded for this class; most per-student loops below walk this list.
     */
    private ArrayList<Student> mStudents;
    private ArrayList<Student> mSelectedStudents;
    private ArrayList<Student> mOtherStudents;
    /**
     * Class-level check-in and check-out records; each is either null or holds the Present value,
     * as setClassAttendance asserts.
     */
    private Attendance mClassAttendance;
    private Attendance mClassCheckout;
    private ArrayList<ClassNote> mClassNotes;
    /**
     * One class-level Grading per grading type for the loaded date. It carries the shared maximum
     * value and description that the students' gradings of that type copy.
     */
    private HashMap<Grading.GradingType, Grading> mClassGradings;
    private ArrayList<Event> mEvents;

    /**
     * Labels for attendance values, keyed by the value's integer form, with mAttendanceValues
     * giving the order in which the values are listed; the checkout pair below works the same way.
     */
    private SparseArray<String> mAttendanceNames;
    private ArrayList<Attendance.AttendanceValue> mAttendanceValues;

    private SparseArray<String> mCheckoutNames;
    private ArrayList<Attendance.AttendanceValue> mCheckoutValues;

    private SparseArray<String> mAikaNames;
    private ArrayList<Integer> mAikaTypes;

    private SparseArray<String> mBehaviorNames;
    private ArrayList<Behavior.BehaviorType> mBehaviorTypes;

    private SparseArray<String> mGradingNames;
    private ArrayList<Grading.GradingType> mGradingTypes;

    private ArrayList<GradingSymbol> mGradingSymbols; // for class work
    private ArrayList<GradingSymbol> mOverallGradingSymbols; // for overall grades
    /**
     * Stored and read through get/setTotalAllAttendanceTypes, chosen by the checkout flag.
     */
    private int mTotalAllCheckinTypes;
    private int mTotalAllCheckoutTypes;

    /**
     * These maps act as sets, each key mapped to itself, holding the types recorded on the loaded
     * date; getRecorded*Types turns them into sorted lists.
     */
    private HashMap<Integer, Integer> mRecordedAikaTypes;
    private HashMap<Behavior.BehaviorType, Behavior.BehaviorType> mRecordedBehaviorTypes;
    private HashMap<Grading.GradingType, Grading.GradingType> mRecordedGradingTypes;
    private ArrayList<Invitation> mColleagueInvitations;

    /**
     * Orders classes by name through Utils.compare.
     */
    public static class Comparator implements java.util.Comparator<SchoolClass> {
        public int compare(SchoolClass c1, SchoolClass c2) {
            return Utils.compare(c1.getName(), c2.getName());
        }
    }

    /**
     * Builds an empty class whose collections and default label tables are ready, so the getters
     * never return null lists.
     */
    public SchoolClass() {
        init();
    }

    /**
     * The id replaces the inherited uuid only when given, and the term name is taken from the
     * teacher's current term. init() runs last, so the default label tables are built after the
     * teacher is set.
     */
    public SchoolClass(Teacher teacher, School school, String name, String id) {
        if (id != null)
            mUuid = id;
        if (teacher != null) {
            mTeacher = teacher;
            mTeacherId = teacher.getLocalId();
            mTermName = mTeacher.getCurrentTermName();
        }
        mSchool = school;
        if (school != null)
            mSchoolId = school.getLocalId();
        mName = name;
        init();
    }

    /**
     * A class is its own class id, so code that asks any object for its class id gets this local
     * id.
     */
    @Override
    public long getClassId() {
        return getLocalId();
    }

    /**
     * Modifying is allowed only with an account that permits customizing self attendance or
     * assigning students; with no account it is refused.
     */
    @Override
    public boolean allowModify() {
        return mAccount != null && (mAccount.allowCustomizeSelfAttendance() || mAccount.allowAssignStudents());
    }

    /**
     * Returns null when no row has that id. Otherwise the teacher is attached and the photo is
     * read only when an image id is stored, so classes without images skip the photo query.
     */
    public static SchoolClass load(Teacher teacher, long id) {
        SchoolClass c = getDb().loadSchoolClassById(id);
        if (c != null) {
            c.setTeacher(teacher);
            if (c.getImageId() != 0)
                c.setPhoto(c.loadPhoto());
        }
        return c;
    }

    /**
     * Does nothing for a class that was never stored (local id 0). After the row is deleted, the
     * in-memory students and both symbol lists are emptied and the local id is reset to 0, so a
     * later save() would insert a new row instead of updating the deleted one.
     */
    public static void delete(SchoolClass c) {
        if (c.getLocalId() != 0) {
            getDb().deleteSchoolClass(c);
            c.mStudents.clear();
            c.getGradingSymbols(false).clear();
            c.getGradingSymbols(true).clear();
            c.setLocalId(0);
        }
    }

    @Override
    public void setDefaultImage(ImageView image) {
        image.setImageResource(R.drawable.circle448_class);
    }

    public int getTotalAllAttendanceTypes(boolean checkout) {
        return checkout ? mTotalAllCheckoutTypes : mTotalAllCheckinTypes;
    }

    public void setTotalAllAttendanceTypes(int totalAll, boolean checkout) {
        if (checkout) {
            mTotalAllCheckoutTypes = totalAll;
        } else {
            mTotalAllCheckinTypes = totalAll;
        }
    }

    /**
     * Shared by both constructors. It creates every collection and builds the default label tables
     * by passing null legends, once for check-in and once for check-out attendance.
     */
    private void init() {
        mStudents = new ArrayList<Student>();
        mSelectedStudents = new ArrayList<Student>();
        mOtherStudents = new ArrayList<Student>();
        mColleagueInvitations = new ArrayList<Invitation>();
        mRecordedAikaTypes = new HashMap<Integer, Integer>();
        mRecordedBehaviorTypes = new HashMap<Behavior.BehaviorType, Behavior.BehaviorType>();
        mRecordedGradingTypes = new HashMap<Grading.GradingType, Grading.GradingType>();
        mClassGradings = new HashMap<Grading.GradingType, Grading>();
        mGradingSymbols = new ArrayList<GradingSymbol>();
        mOverallGradingSymbols = new ArrayList<GradingSymbol>();
        mEvents = new ArrayList<Event>();
        initAttendanceNames(null, false, false);
        initAttendanceNames(null, false, true);
        initAikaNames(null);
        initBehaviorNames(null);
        initGradingNames(null);
    }

    /**
     * Reads the settings out of mFlags after the parent class has filled it. For example, mFlags
     * of 0x0300 turns on self attendance and parent attendance and leaves the other seven settings
     * off.
     */
    @Override
    public void inflate() {
        super.inflate();
        mSelfAttendance = (mFlags & F_SELF_ATTENDANCE) != 0;
        mSelfAbsence = (mFlags & F_SELF_ABSENCE) != 0;
        mParentAttendance = (mFlags & F_PARENT_ATTENDANCE) != 0;
        mAttendanceQR = (mFlags & F_ATTENDANCE_QR) != 0;
        mCheckinQuestions = (mFlags & F_CHECKIN_QUESTIONS) != 0;
        mCheckoutQuestions = (mFlags & F_CHECKOUT_QUESTIONS) != 0;
        mCalendarOnly = (mFlags & F_CALENDAR_ONLY) != 0;
        mSchoolPro = (mFlags & F_SCHOOL_PRO) != 0;
        mAdminSelf = (mFlags & F_ADMIN_SELF) != 0;
    }

    /**
     * Writes each setting back into its own bit and leaves every other bit of mFlags as it was.
     * Turning self attendance off, for example, clears only 0x100.
     */
    @Override
    public void deflate() {
        super.deflate();
        if (mSelfAttendance)
            mFlags |= F_SELF_ATTENDANCE;
        else
            mFlags &= ~F_SELF_ATTENDANCE;
        if (mSelfAbsence)
            mFlags |= F_SELF_ABSENCE;
        else
            mFlags &= ~F_SELF_ABSENCE;
        if (mParentAttendance)
            mFlags |= F_PARENT_ATTENDANCE;
        else
            mFlags &= ~F_PARENT_ATTENDANCE;
        if (mAttendanceQR)
            mFlags |= F_ATTENDANCE_QR;
        else
            mFlags &= ~F_ATTENDANCE_QR;
        if (mCheckinQuestions)
            mFlags |= F_CHECKIN_QUESTIONS;
        else
            mFlags &= ~F_CHECKIN_QUESTIONS;
        if (mCheckoutQuestions)
            mFlags |= F_CHECKOUT_QUESTIONS;
        else
            mFlags &= ~F_CHECKOUT_QUESTIONS;
        if (mCalendarOnly)
            mFlags |= F_CALENDAR_ONLY;
        else
            mFlags &= ~F_CALENDAR_ONLY;
        if (mSchoolPro)
            mFlags |= F_SCHOOL_PRO;
        else
            mFlags &= ~F_SCHOOL_PRO;
        if (mAdminSelf)
            mFlags |= F_ADMIN_SELF;
        else
            mFlags &= ~F_ADMIN_SELF;
    }

    /**
     * mSaving stops a save that re-enters through a record's save path from writing twice. A new
     * class (local id 0) or a dirty one is marked modified before the row is written.
     */
    public SchoolClass save() {
        if (mSaving) // recursion prevention
            return this;
        mSaving = true;
        if (isDirty() || getLocalId() == 0)
            setModified(true);
        _save();
        mSaving = false;
        return this;
    }

    /**
     * The dirty flag is cleared before the write. A local id of 0 selects insert, which is how
     * delete() makes a deleted class insert again.
     */
    public void _save() {
        setDirty(false);
        if (getLocalId() == 0) // new school class
            getDb().insertSchoolClass(this);
        else
            getDb().updateSchoolClass(this);
    }

    public void setReloadStudents(boolean reload) {
        mReloadStudents = reload;
    }

    /**
     * Counts in the database, so it does not depend on whether mStudents has been loaded.
     */
    public long studentCount() {
        return getDb().loadStudentCount(this);
    }

    /**
     * Uses the cached list unless it is empty or a reload was requested, and clears the request
     * after reading.
     */
    public void loadStudents() {
        if (mReloadStudents || mStudents.isEmpty()) {
            mStudents.clear();
            getDb().loadSchoolClassObjects(this, null, false);
            mReloadStudents = false;
        }
    }

    /**
     * With no teacher deactivations this is the same as loadStudents. Otherwise it fills the list
     * through the query's third-argument-true form and sets the reload flag, so the next
     * loadStudents call replaces this list with the standard one.
     */
    public void loadAllStudents() {
        if (hasDeactivations()) {
            mStudents.clear(); // clear class students
            getDb().loadSchoolClassObjects(this, null, true);
            mReloadStudents = true;
        } else {
            loadStudents();
        }
    }

    /**
     * Same pattern as loadAllStudents but limited to the given period; the reload flag makes the
     * next plain loadStudents call discard this period-specific list.
     */
    public void loadPeriodStudents(Period period) {
        if (hasDeactivations()) {
            mStudents.clear();  // clear class students
            getDb().loadSchoolClassObjects(this, period, false);
            mReloadStudents = true;
        } else {
            loadStudents();
        }
    }

    /**
     * False when no teacher is attached.
     */
    public boolean hasDeactivations() {
        if (mTeacher != null)
            return !mTeacher.getDeactivations().isEmpty();
        return false;
    }

    /**
     * The four loadModified methods share one cutoff: records changed since the current user's
     * last upload time.
     */
    public ArrayList<Attendance> loadModifiedClassAttendances(boolean checkout) {
        return getDb().loadModifiedClassAttendances(this, App.getInstance().getCurrentUser().getLastUploadTime(), checkout);
    }

    public ArrayList<Grading> loadModifiedClassGradings() {
        return getDb().loadModifiedClassGradings(this, App.getInstance().getCurrentUser().getLastUploadTime());
    }

    public ArrayList<Event> loadModifiedEvents() {
        return getDb().loadModifiedEvents(this, App.getInstance().getCurrentUser().getLastUploadTime());
    }

    public ArrayList<AttendanceQuestion> loadModifiedAttendanceQuestions() {
        return getDb().loadModifiedAttendanceQuestions(this, App.getInstance().getCurrentUser().getLastUploadTime());
    }

    /**
     * Replaces the cached class attendance for the chosen side with the one stored for that date,
     * which may be null.
     */
    public void loadClassAttendance(long date, boolean checkout) {
        setClassAttendance(Attendance.loadClassAttendanceForDate(this, date, checkout), checkout);
    }

    /**
     * The class attendance must be loaded first because it decides the student step: when no class
     * record exists for the date, each student's attendance is set to null without a query. Each
     * student is also pointed at this class before its attendance is set.
     */
    public void loadAttendance(long date, boolean checkout) {
        loadClassAttendance(date, checkout);
        boolean hasClassAttendance = getClassAttendanceValue(checkout) != Attendance.AttendanceValue.NotRecorded;
        for (Student student : getStudents()) {
            student.setCurrentClass(this);
            student.setAttendance(hasClassAttendance ? Attendance.loadForDate(student, this, date, checkout) : null, checkout);
        }
    }

    /**
     * True for an empty class, since no student can break the condition.
     */
    public boolean allNotRecorded(boolean checkout) {
        for (Student student : getStudents()) {
            if (student.getAttendanceValue(this, checkout) != Attendance.AttendanceValue.NotRecorded)
                return false;
        }
        return true;
    }

    /**
     * Wrapped in the app's fast-save section. The class attendance is marked Present and saved
     * first, then every loaded student gets the chosen value. Deactivated students are read from
     * the database and set to NotRecorded, with the fourth argument true unlike the loop above.
     */
    public void setAttendanceForAll(Attendance.AttendanceValue avValue, long date, long time, boolean checkout) {
        mApp.beginFastSave();
        setClassAttendance(date, time, checkout, false);
        getClassAttendance(checkout).save();
        for (Student student : getStudents()) {
            student.setAttendanceValue(avValue, date, time, false, checkout, false, false);
        }
        // deactivated students were not in the mStudents array
        if (hasDeactivations()) {
            for (Student student : getDb().loadDeactivatedStudents(this)) {
                student.setAttendanceValue(Attendance.AttendanceValue.NotRecorded, date, time, true, checkout, false, false);
            }
        }
        mApp.endFastSave();
    }

    /**
     * Clears loaded students and, when the teacher has deactivations, the deactivated students
     * read from the database, all inside one fast-save section.
     */
    public void clearAttendance(long date, long time, boolean checkout) {
        mApp.beginFastSave();
        for (Student student : getStudents()) {
            student.clearAttendance(date, time, checkout);
        }
        if (hasDeactivations()) {
            for (Student student : getDb().loadDeactivatedStudents(this)) {
                student.clearAttendance(date, time, checkout);
            }
        }
        mApp.endFastSave();
    }

    /**
     * Counts only students in mStudents, so the result depends on which load method filled the
     * list.
     */
    public int countOfAttendancesWithValue(Attendance.AttendanceValue avValue, boolean checkout) {
        int total = 0;
        for (Student s : mStudents) {
            Attendance.AttendanceValue av = s.getAttendanceValue(this, checkout);
            if (av == avValue)
                total++;
        }
        return total;
    }

    public ArrayList<ClassNote> getClassNotes() {
        return mClassNotes;
    }

    public void setClassNotes(ArrayList<ClassNote> notes) {
        mClassNotes = notes;
    }

    public ArrayList<Event> getEvents() {
        return mEvents;
    }

    public void setEvents(ArrayList<Event> events) {
        mEvents = events;
    }

    /**
     * Rebuilds the set of recorded Aika types for the date: each student gets its records, and
     * only students whose setAikas returns true add their types.
     */
    public void loadAikas(long date) {
        mRecordedAikaTypes.clear();
        for (Student student : mStudents) {
            ArrayList<Aika> aikas = getDb().loadAikasByDate(student, date);
            if (student.setAikas(aikas, date)) {
                addAikaTypes(aikas);
            }
        }
    }

    /**
     * Collects every loaded student's records of one type into a new list sorted by start time.
     */
    public ArrayList<Aika> getAikas(int type) {
        ArrayList<Aika> byType = new ArrayList<Aika>();
        for (Student student : mStudents) {
            for (Aika aika : student.getAikas()) {
                if (aika.getTypeIndex() == type)
                    byType.add(aika);
            }
        }
        Collections.sort(byType, new Aika.StartTimeComparator());
        return byType;
    }

    public boolean hasRecordedAikaType(int type) {
        for (Student student : mStudents) {
            if (student.hasRecordedAikaType(type))
                return true;
        }
        return false;
    }

    public boolean isRecordingAika(int type) {
        for (Student student : mStudents) {
            if (student.isRecordingAika(type))
                return true;
        }
        return false;
    }

    /**
     * Returns true when at least one student's setBehaviors returned true, and rebuilds the
     * recorded behavior types from those students only.
     */
    public boolean loadBehaviors(long date) {
        boolean recorded = false;
        mRecordedBehaviorTypes.clear();
        for (Student student : mStudents) {
            ArrayList<Behavior> behaviors = getDb().loadBehaviorsByDate(student, date);
            if (student.setBehaviors(behaviors, date)) {
                addBehaviorTypes(behaviors);
                recorded = true;
            }
        }
        return recorded;
    }

    public boolean hasBehaviorType(Behavior.BehaviorType type) {
        for (Student student : mStudents) {
            if (student.hasBehaviorType(type))
                return true;
        }
        return false;
    }

    /**
     * Order matters here. addMissingGradings runs for every student before initClassGradings, so
     * each student holds a grading of every class type when _ensureMaxValues reads them. The
     * recording student is the last one whose setGradings returned true, and the return value says
     * whether any did.
     */
    public boolean loadGradings(long date) {
        Student recordingStudent = null;
        mRecordedGradingTypes.clear();
        mClassGradings.clear();
        for (Student student : mStudents) {
            ArrayList<Grading> gradings = getDb().loadGradingsByDate(student, date);
            if (student.setGradings(gradings, date)) {
                addGradingTypes(gradings);
                recordingStudent = student;
            }
            addMissingGradings(student, date);
        }
        initClassGradings(recordingStudent, date);
        return recordingStudent != null;
    }

    public boolean hasGradingType(Grading.GradingType type) {
        for (Student student : mStudents) {
            if (student.hasGrading(type))
                return true;
        }
        return false;
    }

    /**
     * Photos are read only for notes that have an image id.
     */
    public void loadClassNotes(long date) {
        ArrayList<ClassNote> classNotes = getDb().loadClassNotesByDate(this, date);
        for (ClassNote classNote : classNotes) {
            if (classNote.getImageId() != 0) {
                classNote.setPhoto(classNote.loadPhoto());
            }
        }
        setClassNotes(classNotes);
    }

    public ArrayList<ClassNote> loadModifiedClassNotes() {
        return getDb().loadModifiedClassNotes(this, App.getInstance().getCurrentUser().getLastUploadTime());
    }

    /**
     * The flag is passed to each student, which decides whether a note is created when none
     * exists.
     */
    public void loadStudentNotes(long date, boolean createIfNecessary) {
        for (Student student : mStudents) {
            student.loadStudentNote(this, date, createIfNecessary);
        }
    }

    public boolean hasStudentNote() {
        for (Student student : mStudents) {
            if (student.hasStudentNote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads all events for the class, not one date, and reads photos only for events with an image
     * id.
     */
    public void loadEvents() {
        ArrayList<Event> events = getDb().loadEvents(this);
        for (Event event : events) {
            if (event.getImageId() != 0) {
                event.setPhoto(event.loadPhoto());
            }
        }
        setEvents(events);
    }

    /**
     * Gives a student an empty Grading for each class grading type it lacks, dated the loaded
     * date.
     */
    private void addMissingGradings(Student student, long date) {
        for (Grading.GradingType type : getGradingTypes()) {
            Grading grading = student.getGrading(type);
            if (grading == null) {
                grading = new Grading(student, type, date);
                student.setGrading(grading);
            }
        }
    }

    /**
     * Copies the recording student's raw maximum for each type onto every loaded student's grading
     * of that type. This needs addMissingGradings to have run, or getGrading could return null.
     */
    private void _ensureMaxValues(Student recordingStudent) {
        for (Grading.GradingType type : getGradingTypes()) {
            Grading grading = recordingStudent.getGrading(type);
            for (Student student : mStudents) {
                student.getGrading(type)._setMaxValue(grading.getRawMaxValue());
            }
        }
    }

    /**
     * With a recording student, the class gradings follow that student's grading types. A stored
     * class grading is reused, or a new one is tied to this class. The maximum is copied only from
     * a student grading that has been saved (local id not 0). Without a recording student, one
     * class grading is prepared for each class grading type. Notes is skipped in both branches.
     */
    public void initClassGradings(Student recordingStudent, long date) {
        mClassGradings.clear();
        if (recordingStudent != null) {
            for (Grading.GradingType type : recordingStudent.getGradings().keySet()) {
                Grading studentGrading = recordingStudent.getGrading(type);
                if (type == Grading.GradingType.Notes)
                    continue;
                Grading classGrading = getDb().loadClassGradingByTypeAndDate(this, type, date);
                if (classGrading == null) {
                    classGrading = new Grading(null, type, date);
                    classGrading.setClassId(getLocalId());
                }
                if (studentGrading.getLocalId() != 0) {
                    classGrading.setMaxValue(studentGrading.getRawMaxValue());
                }
                mClassGradings.put(type, classGrading);
            }
            _ensureMaxValues(recordingStudent);
        } else {
            for (Grading.GradingType type : getGradingTypes()) {
                if (type == Grading.GradingType.Notes)
                    continue;
                Grading classGrading = getDb().loadClassGradingByTypeAndDate(this, type, date);
                if (classGrading == null) {
                    classGrading = new Grading(null, type, date);
                    classGrading.setClassId(getLocalId());
                }
                mClassGradings.put(type, classGrading);
            }
        }
    }

    public Grading getClassGrading(Grading.GradingType type) {
        return mClassGradings.get(type);
    }

    /**
     * Each grading is marked dirty first so save() writes it even when unchanged.
     */
    public void saveClassGradings() {
        for (Grading.GradingType gradingType : mClassGradings.keySet()) {
            Grading grading = mClassGradings.get(gradingType);
            grading.setDirty(true);
            grading.save();
        }
    }

    /**
     * Resets every class grading's maximum to NOT_RECORDED and saves it; student gradings are left
     * alone.
     */
    public void clearClassGradings() {
        for (Grading.GradingType gradingType : mClassGradings.keySet()) {
            Grading grading = mClassGradings.get(gradingType);
            grading.setMaxValue(Grading.NOT_RECORDED);
            grading.save();
        }
    }

    public void clearClassGrading(Grading.GradingType type) {
        Grading grading = getClassGrading(type);
        if (grading != null) {
            grading.setMaxValue(Grading.NOT_RECORDED);
            grading.save();
        }
    }

    public void clearGradings() {
        for (Student student : mStudents) {
            student.clearGradings();
        }
    }

    public void clearGradings(Grading.GradingType gradingType) {
        for (Student student : mStudents) {
            student.clearGrading(gradingType);
        }
    }

    /**
     * These four getters need the type to be in mClassGradings, which initClassGradings or
     * setGradingMaxValue fills; for a missing type get returns null and the call throws a
     * NullPointerException.
     */
    public double getGradingMaxValue(Grading.GradingType type) {
        return mClassGradings.get(type).getMaxValue();
    }

    public double getGradingRawMaxValue(Grading.GradingType type) {
        return mClassGradings.get(type).getRawMaxValue();
    }

    public String getGradingMaxStringValue(Grading.GradingType type) {
        return mClassGradings.get(type).getStringMaxValue();
    }

    public String getGradingMaxStringValueForEdit(Grading.GradingType type) {
        return mClassGradings.get(type).getStringMaxValueForEdit();
    }

    /**
     * Creates the class grading when missing, then copies the maximum only to student gradings
     * dated the same day. Students with another date or no grading of that type are logged and
     * left unchanged.
     */
    public void setGradingMaxValue(Grading.GradingType type, double maxValue, long date) {
        Grading grading = mClassGradings.get(type);
        if (grading == null) {
            grading = new Grading(null, type, date);
            grading.setClassId(getLocalId());
        }
        grading.setMaxValue(maxValue);
        mClassGradings.put(type, grading);
        for (Student student : mStudents) {
            Grading studentGrading = student.getGrading(type);
            if (studentGrading != null && studentGrading.getDate() == date)
                studentGrading.setMaxValue(maxValue);
            else
                Log.d("setGradingMaxValue", studentGrading != null ? "Grading dates don't match" : "Grading type not found");
        }
    }

    /**
     * Only marks the class grading dirty; saveClassGradings or another save writes it later.
     */
    public void setGradingDescription(Grading.GradingType type, String description, long date) {
        Grading grading = mClassGradings.get(type);
        if (grading == null) {
            grading = new Grading(null, type, date);
            grading.setClassId(getLocalId());
        }
        grading.setNotes(description);
        grading.setDirty(true);
        mClassGradings.put(type, grading);
    }

    /**
     * Skips unrecorded records and types already present, so each type is stored once.
     */
    private void addAikaTypes(ArrayList<Aika> aikas) {
        for (Aika aika : aikas) {
            if (!aika.isRecorded() || mRecordedAikaTypes.get(aika.getTypeIndex()) != null)
                continue;
            mRecordedAikaTypes.put(aika.getTypeIndex(), aika.getTypeIndex());
        }
    }

    /**
     * Returns a new sorted list, so callers may change it without touching the set.
     */
    public ArrayList<Integer> getRecordedAikaTypes() {
        ArrayList<Integer> typesList = new ArrayList<Integer>(Arrays.asList(mRecordedAikaTypes.keySet().toArray(new Integer[0])));
        Collections.sort(typesList);
        return typesList;
    }

    /**
     * Notes records never count as a recorded behavior type.
     */
    private void addBehaviorTypes(ArrayList<Behavior> behaviors) {
        for (Behavior b : behaviors) {
            if (b.getBehaviorType() == Behavior.BehaviorType.Notes || !b.isRecorded() || mRecordedBehaviorTypes.get(b.getBehaviorType()) != null)
                continue;
            mRecordedBehaviorTypes.put(b.getBehaviorType(), b.getBehaviorType());
        }
    }

    /**
     * Enum values sort in their declaration order.
     */
    public ArrayList<Behavior.BehaviorType> getRecordedBehaviorTypes() {
        ArrayList<Behavior.BehaviorType> typesList = new ArrayList<Behavior.BehaviorType>(Arrays.asList(mRecordedBehaviorTypes.keySet().toArray(new Behavior.BehaviorType[0])));
        Collections.sort(typesList);
        return typesList;
    }

    private void addGradingTypes(ArrayList<Grading> gradings) {
        for (Grading g : gradings) {
            if (g.getGradingType() == Grading.GradingType.Notes || !g.isRecorded() || mRecordedGradingTypes.get(g.getGradingType()) != null)
                continue;
            mRecordedGradingTypes.put(g.getGradingType(), g.getGradingType());
        }
    }

    public ArrayList<Grading.GradingType> getRecordedGradingTypes() {
        ArrayList<Grading.GradingType> typesList = new ArrayList<Grading.GradingType>(Arrays.asList(mRecordedGradingTypes.keySet().toArray(new Grading.GradingType[0])));
        Collections.sort(typesList);
        return typesList;
    }

    /**
     * Selects the overall-grade symbols when true and the class-work symbols when false.
     */
    public ArrayList<GradingSymbol> getGradingSymbols(boolean overall) {
        return overall ? mOverallGradingSymbols : mGradingSymbols;
    }

    /**
     * Adds to memory only; addExistingStudent also writes the membership.
     */
    public void addStudent(Student student) {
        mStudents.add(student);
    }

    /**
     * The membership check inside the transaction keeps a second link row from being written when
     * the student already belongs to the class.
     */
    public void addExistingStudent(Student student) {
        mStudents.add(student);
        getDb().beginTransaction();
        try {
            if (!getDb().isStudentMemberOfClass(student, this)) {
                getDb().addStudentToClass(student, this);
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    public Student findStudent(long localId) {
        for (Student student : mStudents) {
            if (student.getLocalId() == localId)
                return student;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match; a null or empty SSID returns null without searching.
     */
    public Student findStudent(String SSID) {
        if (!TextUtils.isEmpty(SSID)) {
            for (Student student : mStudents) {
                if (SSID.equals(student.getSSID()))
                    return student;
            }
        }
        return null;
    }

    /**
     * Both names are compared ignoring case, and the first match wins.
     */
    public Student findStudent(String firstName, String lastName) {
        for (Student student : mStudents) {
            if (student.getLastName().equalsIgnoreCase(lastName) && student.getFirstName().equalsIgnoreCase(firstName))
                return student;
        }
        return null;
    }

    /**
     * The student is detached from the class through Student.removeFromClass before it leaves the
     * list.
     */
    public void removeStudent(long localId) {
        Student student = findStudent(localId);
        if (student != null) {
            student.removeFromClass(this);
            mStudents.remove(student);
        }
    }

    /**
     * Any other class of the current teacher that has this student in the database is told to
     * reload its students on its next loadStudents call.
     */
    private void _reloadStudentInOtherClasses(Student student) {
        for (SchoolClass schoolClass : mApp.getCurrentUser().getTeacher().getClasses()) {
            if (schoolClass == this)
                continue;
            if (getDb().isStudentMemberOfClass(student, schoolClass)) {
                schoolClass.setReloadStudents(true);
            }
        }
    }

    /**
     * Keeps the student's position when the id is found and flags other classes to reload. When
     * the id is not found, the student is appended and no other class is flagged.
     */
    public void replaceStudent(long localId, Student student) {
        for (int i = 0; i < mStudents.size(); i++) {
            if (mStudents.get(i).getLocalId() == localId) {
                mStudents.set(i, student);
                _reloadStudentInOtherClasses(student);
                return;
            }
        }
        mStudents.add(student);
    }

    /**
     * Removes entries from the second list, not the first: for each student in the first list, at
     * most one second-list entry with the same first and last name (case-sensitive) is removed.
     * With [Ann Lee] and [Ann Lee, Ann Lee, Bo Kim], the second list becomes [Ann Lee, Bo Kim].
     */
    public static void removeStudentsFromStudents(ArrayList<Student> students, ArrayList<Student> excludeStudents) {
        for (Student student : students) {
            Iterator<Student> itr = excludeStudents.iterator();
            while (itr.hasNext()) {
                Student eStudent = itr.next();
                if (student.getLastName().equals(eStudent.getLastName()) && student.getFirstName().equals(eStudent.getFirstName())) {
                    itr.remove();
                    break;
                }
            }
        }
    }

    public ArrayList<Student> getSelectedStudents() {
        return mSelectedStudents;
    }

    /**
     * Skips a student already selected, so the list holds no duplicates.
     */
    public void selectStudent(Student s) {
        if (!mSelectedStudents.contains(s))
            mSelectedStudents.add(s);
    }

    public void unselectStudent(Student s) {
        mSelectedStudents.remove(s);
    }

    public boolean isSelected(Student s) {
        return mSelectedStudents.contains(s);
    }

    public void clearSelectedStudents() {
        mSelectedStudents.clear();
    }

    /**
     * Replaces any earlier selection with every loaded student.
     */
    public void selectAllStudents() {
        mSelectedStudents.clear();
        mSelectedStudents.addAll(mStudents);
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Falls back in order: the stored uuid, then the uuid for this class's term name, then the
     * uuid for the user's current term name. The name lookups run only when a term name and a
     * current user exist. The assertion allows a null result only for calendar-only classes or
     * when the user has no current term.
     */
    public String getTermUuid() {
        String termUuid = mTermUuid;
        if (termUuid == null) {
            User user = mApp.getCurrentUser();
            if (mTermName != null && user != null) {
                termUuid = user.uuidFromTermName(mTermName);
                if (termUuid == null) {
                    String currentTermName = mApp.getCurrentUser().getCurrentTermName();
                    if (currentTermName != null)
                        termUuid = user.uuidFromTermName(currentTermName);
                }
            }
        }
        Utils.assertTrue(termUuid != null || isCalendarOnly() || mApp.getCurrentUser().getCurrentTermName() == null);
        return termUuid;
    }

    public void setTermUuid(String uuid) {
        mTermUuid = uuid;
    }

    public String getTermName() {
        return mTermName;
    }

    public void setTermName(String termName) {
        mTermName = termName;
    }

    public SchoolTerm getSchoolTerm() {
        return mSchoolTerm;
    }

    /**
     * The term must not be null; its uuid and name overwrite the stored ones so all three stay in
     * step.
     */
    public void setSchoolTerm(SchoolTerm term) {
        mSchoolTerm = term;
        mTermUuid = term.getUuid();
        mTermName = term.getName();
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

    public long getSchoolId() {
        return mSchoolId;
    }

    public void setSchoolId(long schoolId) {
        mSchoolId = schoolId;
    }

    public Teacher getTeacher() {
        return mTeacher;
    }

    /**
     * A null teacher resets the teacher id to 0.
     */
    public void setTeacher(Teacher teacher) {
        mTeacher = teacher;
        mTeacherId = mTeacher != null ? mTeacher.getLocalId() : 0;
    }

    public School getSchool() {
        return mSchool;
    }

    /**
     * A null school resets the school id to 0.
     */
    public void setSchool(School school) {
        mSchool = school;
        mSchoolId = mSchool != null ? mSchool.getLocalId() : 0;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public String getAttendanceQRCode() {
        return mAttendanceQRCode;
    }

    public void setAttendanceQRCode(String code) {
        mAttendanceQRCode = code;
    }

    public String getCheckinMsg() {
        return mCheckinMsg;
    }

    public void setCheckinMsg(String checkinMsg) {
        mCheckinMsg = checkinMsg;
    }

    public String getCheckoutMsg() {
        return mCheckoutMsg;
    }

    public void setCheckoutMsg(String checkoutMsg) {
        mCheckoutMsg = checkoutMsg;
    }

    /**
     * The checkout flag picks the check-out message; otherwise the check-in message.
     */
    public String getAttendanceMsg(boolean checkout) {
        return checkout ? getCheckoutMsg() : getCheckinMsg();
    }

    public void setAttendanceMsg(String attendanceMsg, boolean checkout) {
        if (checkout) {
            setCheckoutMsg(attendanceMsg);
        } else {
            setCheckinMsg(attendanceMsg);
        }
    }

    public boolean isSelfAttendance() {
        return mSelfAttendance;
    }

    public void setSelfAttendance(boolean selfAttendance) {
        mSelfAttendance = selfAttendance;
    }

    public boolean isParentAttendance() {
        return mParentAttendance;
    }

    public void setParentAttendance(boolean parentAttendance) {
        mParentAttendance = parentAttendance;
    }

    public boolean isAttendanceQR() {
        return mAttendanceQR;
    }

    public void setAttendanceQR(boolean attendanceQR) {
        mAttendanceQR = attendanceQR;
    }

    public boolean isCheckinQuestions() {
        return mCheckinQuestions;
    }

    /**
     * The same checkout switch used by the other paired accessors.
     */
    public boolean isAttendanceQuestions(boolean checkout) {
        return checkout ? mCheckoutQuestions : mCheckinQuestions;
    }

    public void setCheckinQuestions(boolean checkinQuestions) {
        mCheckinQuestions = checkinQuestions;
    }

    public boolean isCheckoutQuestions() {
        return mCheckoutQuestions;
    }

    public void setCheckoutQuestions(boolean checkoutQuestions) {
        mCheckoutQuestions = checkoutQuestions;
    }

    public void setAttendanceQuestions(boolean attendanceQuestions, boolean checkout) {
        if (checkout) {
            mCheckoutQuestions = attendanceQuestions;
        } else {
            mCheckinQuestions = attendanceQuestions;
        }
    }

    public boolean isCalendarOnly() {
        return mCalendarOnly;
    }

    public void setCalendarOnly(boolean calendarOnly) {
        mCalendarOnly = calendarOnly;
    }

    public boolean isSchoolPro() {
        return mSchoolPro;
    }

    public void setSchoolPro(boolean schoolPro) {
        mSchoolPro = schoolPro;
    }

    public boolean isAdminSelf() {
        return mAdminSelf;
    }

    public void setAdminSelf(boolean adminSelf) {
        mAdminSelf = adminSelf;
    }

    public ArrayList<Student> getStudents() {
        return mStudents;
    }

    public void setStudents(ArrayList<Student> students) {
        mStudents = students;
    }

    public ArrayList<Student> getOtherStudents() {
        return mOtherStudents;
    }

    public void setOtherStudents(ArrayList<Student> students) {
        mOtherStudents = students;
    }

    public void addOtherStudent(Student student) {
        mOtherStudents.add(student);
    }

    public Attendance getClassAttendance(boolean checkout) {
        return checkout ? mClassCheckout : mClassAttendance;
    }

    /**
     * Only null or a Present record is accepted, so getClassAttendanceValue can map null to
     * NotRecorded and anything else to Present.
     */
    public void setClassAttendance(Attendance attendance, boolean checkout) {
        // Class attendance is either absent (null) or Present
        Utils.assertTrue(attendance == null || attendance.getValue() == Attendance.AttendanceValue.Present);
        if (checkout) {
            mClassCheckout = attendance;
        } else {
            mClassAttendance = attendance;
        }
    }

    public Attendance.AttendanceValue getClassAttendanceValue(boolean checkout) {
        Attendance attendance = checkout ? mClassCheckout : mClassAttendance;
        if (attendance != null) {
            Utils.assertTrue(attendance.getValue() == Attendance.AttendanceValue.Present);
            return Attendance.AttendanceValue.Present;
        }
        return Attendance.AttendanceValue.NotRecorded;
    }

    /**
     * Returns 0 when no class record is loaded for that side.
     */
    public long getClassAttendanceCreated(boolean checkout) {
        Attendance attendance = checkout ? mClassCheckout : mClassAttendance;
        return attendance != null ? attendance.getCreated() : 0;
    }

    /**
     * Reuses the cached record for the chosen side, or creates a Present one with the given date
     * and time and caches it. The mark-all-not-recorded flag is set and the record is saved on
     * every call.
     */
    public void setClassAttendance(long date, long createTime, boolean checkout, boolean markNotRecorded) {
        Attendance attendance = checkout ? mClassCheckout : mClassAttendance;
        if (attendance != null) {
            attendance.setValue(Attendance.AttendanceValue.Present);
        } else {
            attendance = new Attendance(this, Attendance.AttendanceValue.Present, date, createTime, checkout);
            if (checkout) {
                mClassCheckout = attendance;
            } else {
                mClassAttendance = attendance;
            }
        }
        attendance.setMarkAllNotRecorded(markNotRecorded);
        attendance.save();
    }

    /**
     * Matches ignoring case and skips students without an SSID, unlike findStudent(String), which
     * compares exactly.
     */
    public Student studentWithSSID(String scannedCode) {
        for (Student student : mStudents) {
            if (student.getSSID() != null && student.getSSID().equalsIgnoreCase(scannedCode)) {
                return student;
            }
        }
        return null;
    }

    public SparseArray<String> getAttendanceNames(boolean checkout) {
        return checkout ? mCheckoutNames : mAttendanceNames;
    }

    public void setAttendanceNames(SparseArray<String> attendanceNames, boolean checkout) {
        if (checkout) {
            mCheckoutNames = attendanceNames;
        } else {
            mAttendanceNames = attendanceNames;
        }
    }

    public SparseArray<String> getAikaNames() {
        return mAikaNames;
    }

    public void setAikaNames(SparseArray<String> aikaNames) {
        mAikaNames = aikaNames;
    }

    public SparseArray<String> getBehaviorNames() {
        return mBehaviorNames;
    }

    public void setBehaviorNames(SparseArray<String> behaviorNames) {
        mBehaviorNames = behaviorNames;
    }

    public SparseArray<String> getGradingNames() {
        return mGradingNames;
    }

    public void setGradingNames(SparseArray<String> gradingNames) {
        mGradingNames = gradingNames;
    }

    public ArrayList<Attendance.AttendanceValue> getAttendanceValues(boolean checkout) {
        return checkout ? mCheckoutValues : mAttendanceValues;
    }

    public void setAttendanceValues(ArrayList<Attendance.AttendanceValue> values, boolean checkout) {
        if (checkout) {
            mCheckoutValues = values;
        } else {
            mAttendanceValues = values;
        }
    }

    public ArrayList<Integer> getAikaTypes() {
        return mAikaTypes;
    }

    public ArrayList<Behavior.BehaviorType> getBehaviorTypes() {
        return mBehaviorTypes;
    }

    public ArrayList<Grading.GradingType> getGradingTypes() {
        return mGradingTypes;
    }

    /**
     * Legend labels come first, in legend order. Then every attendance value whose integer form
     * indexes the resource array and has no legend is added with its default label. For example,
     * with legends for values 0 and 2 and a four-entry array, values 1 and 3 get default labels
     * after them. With recordLegends, each such default is also saved as a new legend.
     */
    public void initAttendanceNames(ArrayList<AttendanceLegend> legends, boolean recordLegends, boolean checkout) {
        SparseArray<String> attNames = new SparseArray<String>();
        ArrayList<Attendance.AttendanceValue> attValues = new ArrayList<Attendance.AttendanceValue>();
        if (legends != null && !legends.isEmpty()) {
            for (AttendanceLegend legend : legends) {
                attNames.put(legend.getType().toInteger(), legend.getLabel());
                attValues.add(legend.getType());
            }
        }
        String[] defNames = App.getInstance().getResources().getStringArray(checkout ? R.array.checkout_values : R.array.attendance_values);
        for (Attendance.AttendanceValue attType : Attendance.AttendanceValue.values()) {
            if (attType.toInteger() < 0 || attType.toInteger() >= defNames.length)
                continue;
            if (!attValues.contains(attType)) {
                attNames.put(attType.toInteger(), defNames[attType.toInteger()]);
                attValues.add(attType);
                if (recordLegends) {
                    AttendanceLegend legend = new AttendanceLegend(mTeacher, attType, checkout);
                    legend.setLabel(defNames[attType.toInteger()]);
                    legend.save();
                }
            }
        }
        setAttendanceNames(attNames, checkout);
        setAttendanceValues(attValues, checkout);
    }

    /**
     * Saves one legend per listed attendance value with its current label and returns them in list
     * order.
     */
    public ArrayList<AttendanceLegend> initCustomAttendanceLegends(boolean checkout) {
        ArrayList<AttendanceLegend> legendsList = new ArrayList<AttendanceLegend>();
        for (Attendance.AttendanceValue attValue : getAttendanceValues(checkout)) {
            AttendanceLegend legend = new AttendanceLegend(mTeacher, attValue, checkout);
            legend.setLabel(getAttendanceNames(checkout).get(attValue.toInteger()));
            legend.save();
            legendsList.add(legend);
        }
        return legendsList;
    }

    /**
     * Unlike attendance, any legend list replaces the defaults entirely; with no legends, position
     * i in the resource array becomes type i.
     */
    public void initAikaNames(ArrayList<AikaLegend> legends) {
        mAikaNames = new SparseArray<String>();
        mAikaTypes = new ArrayList<Integer>();
        if (legends != null && !legends.isEmpty()) {
            for (AikaLegend legend : legends) {
                mAikaNames.put(legend.getTypeIndex(), legend.getLabel());
                mAikaTypes.add(legend.getTypeIndex());
            }
        } else {
            String[] names = App.getInstance().getResources().getStringArray(R.array.aika_types);
            for (int i = 0; i < names.length; i++) {
                mAikaNames.put(i, names[i]);
                mAikaTypes.add(i);
            }
        }
    }

    /**
     * Saves one legend per Aika type with its current label.
     */
    public ArrayList<AikaLegend> initCustomAikaLegends() {
        ArrayList<AikaLegend> legendsList = new ArrayList<AikaLegend>();
        for (int aType : mAikaTypes) {
            AikaLegend legend = new AikaLegend(this, aType);
            legend.setLabel(mAikaNames.get(aType));
            legend.save();
            legendsList.add(legend);
        }
        return legendsList;
    }

    /**
     * Legends replace the defaults entirely. The defaults skip Notes and any type whose integer
     * form falls outside the resource array.
     */
    public void initBehaviorNames(ArrayList<BehaviorLegend> legends) {
        mBehaviorNames = new SparseArray<String>();
        mBehaviorTypes = new ArrayList<Behavior.BehaviorType>();
        if (legends != null && !legends.isEmpty()) {
            for (BehaviorLegend legend : legends) {
                mBehaviorNames.put(legend.getType().toInteger(), legend.getLabel());
                mBehaviorTypes.add(legend.getType());
            }
        } else {
            String[] names = App.getInstance().getResources().getStringArray(R.array.behavior_types);
            for (Behavior.BehaviorType bType : Behavior.BehaviorType.values()) {
                if (bType == Behavior.BehaviorType.Notes) continue; // illegal
                if (bType.toInteger() < 0 || bType.toInteger() >= names.length) continue;
                mBehaviorNames.put(bType.toInteger(), names[bType.toInteger()]);
                mBehaviorTypes.add(bType);
            }
        }
    }

    /**
     * Adds the plus or minus value of each student's recorded aggregate points for the type.
     * Students with no entry or unrecorded points add nothing.
     */
    public int getTotalValueForBehaviorType(Behavior.BehaviorType bType, boolean plus) {
        int total = 0;
        for (Student student : getStudents()) {
            Behavior.Points points = student.getAggregateBehaviors().get(bType);
            if (points != null && points.isRecorded())
                total += plus ? points.getPlusValue() : points.getMinusValue();
        }
        return total;
    }

    /**
     * Saves one legend per behavior type with its current label.
     */
    public ArrayList<BehaviorLegend> initCustomBehaviorLegends() {
        ArrayList<BehaviorLegend> legendsList = new ArrayList<BehaviorLegend>();
        for (Behavior.BehaviorType bType : mBehaviorTypes) {
            BehaviorLegend legend = new BehaviorLegend(this, bType);
            legend.setLabel(mBehaviorNames.get(bType.toInteger()));
            legend.save();
            legendsList.add(legend);
        }
        return legendsList;
    }

    /**
     * Same rules as initBehaviorNames: legends replace the defaults, and the defaults skip Notes
     * and out-of-range types.
     */
    public void initGradingNames(ArrayList<GradingLegend> legends) {
        mGradingNames = new SparseArray<String>();
        mGradingTypes = new ArrayList<Grading.GradingType>();
        if (legends != null && !legends.isEmpty()) {
            for (GradingLegend legend : legends) {
                mGradingNames.put(legend.getType().toInteger(), legend.getLabel());
                mGradingTypes.add(legend.getType());
            }
        } else {
            String[] names = App.getInstance().getResources().getStringArray(R.array.grading_types);
            for (Grading.GradingType gType : Grading.GradingType.values()) {
                if (gType == Grading.GradingType.Notes) continue; // illegal
                if (gType.toInteger() < 0 || gType.toInteger() >= names.length) continue;
                mGradingNames.put(gType.toInteger(), names[gType.toInteger()]);
                mGradingTypes.add(gType);
            }
        }
    }

    /**
     * Legends are built for every grading type but are saved only when initializing is true.
     */
    public ArrayList<GradingLegend> initCustomGradingLegends(boolean initializing) {
        ArrayList<GradingLegend> legendsList = new ArrayList<GradingLegend>();
        for (Grading.GradingType gType : mGradingTypes) {
            GradingLegend legend = new GradingLegend(this, gType);
            legend.setLabel(mGradingNames.get(gType.toInteger()));
            if (initializing) {
                legend.save();
            }
            legendsList.add(legend);
        }
        return legendsList;
    }

    public ArrayList<AikaLegend> loadAikaLegends(boolean upload) {
        return getDb().loadAikaLegends(this, upload);
    }

    public ArrayList<BehaviorLegend> loadBehaviorLegends(boolean upload) {
        return getDb().loadBehaviorLegends(this, upload);
    }

    public ArrayList<GradingLegend> loadGradingLegends(boolean upload) {
        return getDb().loadGradingLegends(this, upload);
    }

    /**
     * The new photo is keyed by class image type, name and term name, the same key loadPhoto falls
     * back to.
     */
    @Override
    public Photo newPhoto() {
        return new Photo(ImageType.Class, null, null, getName(), getTermName(), 0L);
    }

    /**
     * Prefers the stored image id; otherwise looks the photo up by type, name and term name.
     */
    @Override
    public Photo loadPhoto() {
        if (mImageId != 0L)
            return getDb().loadPhoto(mImageId);
        return getDb().loadPhoto(getImageType(), null, null, getName(), getTermName(), 0L);
    }

    /**
     * Returns 0 when no legend exists for the type.
     */
    public double loadGradingWeight(Grading.GradingType gType) {
        GradingLegend legend = getDb().loadGradingLegend(this, gType, false);
        if (legend != null)
            return legend.getWeight();
        return 0;
    }

    /**
     * Only the Homework weight is checked; weights on other types do not count here.
     */
    public boolean hasGradingWeights() {
        return loadGradingWeight(Grading.GradingType.Homework) > 0;
    }

    /**
     * True as soon as any loaded student reports a dirty grading.
     */
    public boolean anyDirtyGradings() {
        for (Student student : getStudents()) {
            if (student.anyDirtyGradings())
                return true;
        }
        return false;
    }

    public ArrayList<Invitation> getColleagueInvitations() {
        return mColleagueInvitations;
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    public Invitation getColleagueInvitation(int index) {
        if (index >= 0 && index < mColleagueInvitations.size()) {
            return mColleagueInvitations.get(index);
        }
        return null;
    }

    /**
     * An index below the size replaces an entry and an index equal to the size appends. A larger
     * index is ignored: with three invitations, index 3 appends and index 5 does nothing.
     */
    public void setColleagueInvitation(Invitation invitation, int index) {
        if (index < mColleagueInvitations.size()) {
            mColleagueInvitations.set(index, invitation);
        } else if (index == mColleagueInvitations.size()) {
            mColleagueInvitations.add(invitation);
        }
    }

    /**
     * Matches email ignoring case and returns -1 when no invitation matches.
     */
    public int getColleagueInvitationIndex(String email) {
        int index = 0;
        for (Invitation invitation : mColleagueInvitations) {
            if (invitation.getEmail().equalsIgnoreCase(email)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * The list is re-sorted after each add, so indexes from earlier calls may no longer point at
     * the same invitation.
     */
    public void addInvitation(Invitation invitation) {
        mColleagueInvitations.add(invitation);
        Collections.sort(mColleagueInvitations, new Invitation.Comparator());
    }

    public Invitation removeColleagueInvitation(int index) {
        if (index < mColleagueInvitations.size()) {
            return mColleagueInvitations.remove(index);
        }
        return null;
    }

    /**
     * Matches by local id and removes only the first match.
     */
    public void removeColleagueInvitation(Invitation invitation) {
        int index = -1;
        for (int i = 0; i < mColleagueInvitations.size(); i++) {
            if (mColleagueInvitations.get(i).getLocalId() == invitation.getLocalId()) {
                index = i;
                break;
            }
        }
        if (index >= 0)
            mColleagueInvitations.remove(index);
    }

    /**
     * Deletes every held invitation through Invitation.deleteInvitation, empties the list, and
     * returns the removed invitations.
     */
    public ArrayList<Invitation> removeInvitations(Invitation.InvitationType iType) {
        ArrayList<Invitation> invitations = new ArrayList<Invitation>();
        for (Invitation invitation : mColleagueInvitations) {
            invitations.add(invitation);
            Invitation.deleteInvitation(invitation);
        }
        mColleagueInvitations.clear();
        return invitations;
    }

    public void clearInvitations() {
        mColleagueInvitations.clear();
    }

    /**
     * An id of 0 returns null without searching; otherwise the first class with that local id is
     * returned.
     */
    public static SchoolClass classFromClassId(long classId, ArrayList<SchoolClass> classes) {
        if (classId != 0) {
            for (SchoolClass sc : classes) {
                if (classId == sc.getLocalId())
                    return sc;
            }
        }
        return null;
    }
}
