/*
 * Models a school administrator account: it binds to the app's current user, carries subscription
 * and license details, and holds the school's teachers, classes and students in lists that the add
 * methods keep sorted. Construction creates a self teacher and a self class flagged as
 * admin-owned. Every school-term call is forwarded to that self teacher, so term state lives there
 * rather than here. The send-assign-email option travels through the inherited flag bits: inflate
 * reads it out and deflate writes it back. save guards against re-entry, marks new or dirty
 * records modified, then _save inserts or updates through the database helper.
 */
package org.zaldatro.trackccforandroid.objects;

import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;

public class Admin extends PhotoObject
{
    private long            mUserId;
    private String          mName;
    private String          mFirstName;
    private String          mLastName;
    private String          mSubscription;
    private long            mExpirationDate;
    private int             mSubscriptionType;
    private String          mDefaultTeacherPassword;
    private String          mSchoolName;
    private String          mNotes;
    private String          mEmail;

    private int             mLicenseId;
    private int             mLicenseType;
    private int             mTeacherLicenseCount;
    private int             mStudentLicenseCount;
    private long            mPurchaseDate;

    private User            mUser;

    private ArrayList<Teacher> mTeachers;
    private ArrayList<SchoolClass> mClasses;
    private ArrayList<Student> mStudents;
    /**
     * Teacher lists per class, keyed by class web id; getClassTeacherList reads this first and
     * only scans mTeachers when a class has no entry.
     */
    private LongSparseArray<ArrayList<Teacher>> mClassTeachers;
    private Teacher         mSelfTeacher;
    private SchoolClass    mSelfClass;

    /**
     * Built-in fallback returned by getDefaultTeacherPassword whenever the stored value is null or
     * empty.
     */
    private static final String DEFAULT_TEACHER_PASSWORD = "zaldatro";
    
    /**
     * Bit in the inherited mFlags word that persists mSendAssignEmail; inflate and deflate are the
     * only places that read or write it.
     */
    public static final long F_SEND_ASSIGN_EMAIL    = 0x0000000100;

    private boolean mSendAssignEmail;

    // ----------------------------------------
    // Constructors.
    // ----------------------------------------

    public Admin()
    {
        // Leaves both names null, and those nulls are also handed to the self teacher built below.
        this(null, null);
    }

    public Admin(String firstName, String lastName)
    {
        mFirstName = firstName;
        mLastName = lastName;

        // Needs a current user to exist, since its local id is read straight away with no null
        // check; the admin's user id is taken from it.
        mUser = App.getInstance().getCurrentUser();
        mUserId = mUser.getLocalId();

        mDefaultTeacherPassword = DEFAULT_TEACHER_PASSWORD;
        
        mTeachers = new ArrayList<Teacher>();
        mClasses = new ArrayList<SchoolClass>();
        mStudents = new ArrayList<Student>();
        mClassTeachers = new LongSparseArray<ArrayList<Teacher>>();
        
        // The self teacher stands in for the admin as a teacher: it shares the user's web id and
        // user, and is registered back on the user so both sides point at each other.
        mSelfTeacher = new Teacher(mFirstName, mLastName, null);
        mSelfTeacher.setAdminSelf(true);
        mSelfTeacher.setWebId(mUser.getWebId());
        mSelfTeacher.setUser(mUser);
        mSelfTeacher.init();
        mUser.setTeacher(mSelfTeacher);

        // The self class is owned by the self teacher; setSelfTeacher later replaces only the
        // field, so this class and the user keep the teacher given here.
        mSelfClass = new SchoolClass();
        mSelfClass.setAdminSelf(true);
        mSelfClass.setTeacher(mSelfTeacher);
    }

    // ----------------------------------------
    // Other overridden methods.
    // ----------------------------------------

    @Override
    public void setDefaultImage(ImageView view)
    {
        // Used when no photo is shown, which is every case here because loadPhoto and newPhoto
        // return null.
        view.setImageResource(R.drawable.circle448_principal);
    }

    // ----------------------------------------
    // Getters and setters.
    // ----------------------------------------

    public String getFirstName()
    {
        return mFirstName;
    }

    public void setFirstName(String firstName)
    {
        mFirstName = firstName;
    }

    public String getLastName()
    {
        return mLastName;
    }

    public void setLastName(String lastName)
    {
        mLastName = lastName;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    public void setName(String value)
    {
        mName = value;
    }

    public long getUserId()
    {
        return mUserId;
    }

    public void setUserId(long userId)
    {
        mUserId = userId;
    }

    public User getUser()
    {
        return mUser;
    }

    public void setUser(User value)
    {
        mUser = value;
        // Keeps mUserId in step with the user; clearing the user sets the id to 0.
        mUserId = mUser != null ? mUser.getLocalId() : 0;
    }

    public Teacher getSelfTeacher()
    {
        return mSelfTeacher;
    }

    public void setSelfTeacher(Teacher selfTeacher)
    {
        mSelfTeacher = selfTeacher;
    }

    public SchoolClass getSelfClass()
    {
        return mSelfClass;
    }

    public void setSelfClass(SchoolClass selfClass)
    {
        mSelfClass = selfClass;
    }

    public String getCurrentTermName()
    {
        // Like every term accessor down to hasMultipleSchoolTerms, this reads from the self
        // teacher, so swapping the self teacher swaps all term state seen through the admin.
        return mSelfTeacher.getCurrentTermName();
    }

    public void setCurrentTermName(String schoolTermName)
    {
        mSelfTeacher.setCurrentTermName(schoolTermName);
    }

    public String getSelectedTermName()
    {
        return mSelfTeacher.getSelectedTermName();
    }

    public void setSelectedTermName(String schoolTermName)
    {
        mSelfTeacher.setSelectedTermName(schoolTermName);
    }

    public String termNameForDownload()
    {
        return mSelfTeacher.termNameForDownload();
    }

    public String getLatestTermName()
    {
        return mSelfTeacher.getLatestTermName();
    }

    public SchoolTerm getCurrentTerm()
    {
        return mSelfTeacher.getCurrentTerm();
    }

    public void reloadSchoolTerms()
    {
        mSelfTeacher.reloadSchoolTerms();
    }

    public SchoolTerm getSchoolTerm(long id)
    {
        // Looks the term up by id in the database rather than in the self teacher's term list,
        // passing null as the first argument.
        return getDb().loadSchoolTerm(null, id);
    }

    public SchoolTerm getSchoolTerm(String termName)
    {
        return mSelfTeacher.getSchoolTerm(termName);
    }

    public ArrayList<SchoolTerm> getSchoolTerms()
    {
        return mSelfTeacher.getSchoolTerms();
    }

    public void setSchoolTerms(ArrayList<SchoolTerm> value)
    {
        mSelfTeacher.setSchoolTerms(value);
    }

    public ArrayList<String> getSchoolTermNames()
    {
        return mSelfTeacher.getSchoolTermNames();
    }

    public boolean hasMultipleSchoolTerms()
    {
        return mSelfTeacher.hasMultipleSchoolTerms();
    }

    public ArrayList<Teacher> getTeachers()
    {
        return mTeachers;
    }

    public ArrayList<Teacher> getActiveTeachers()
    {
        // Builds a new list, so callers can change it without touching mTeachers; the getTeachers
        // getter instead hands out the live list.
        ArrayList<Teacher> teachers = new ArrayList<Teacher>(mTeachers.size());
        for (Teacher t : mTeachers)
        {
            if (t.isActive())
            {
                teachers.add(t);
            }
        }

        return teachers;
    }

    public void setTeachers(ArrayList<Teacher> teachers)
    {
        mTeachers = teachers;
    }

    public void addTeacher(Teacher teacher)
    {
        mTeachers.add(teacher);
        // Re-sorting after each insert keeps mTeachers ordered by Teacher.Comparator; lists passed
        // to setTeachers are stored as given and are not sorted.
        Collections.sort(mTeachers, new Teacher.Comparator());
    }

    public ArrayList<SchoolClass> getClasses()
    {
        return mClasses;
    }

    public void setClasses(ArrayList<SchoolClass>classes)
    {
        mClasses = classes;
    }

    public void addClass(SchoolClass sc)
    {
        mClasses.add(sc);
        Collections.sort(mClasses, new SchoolClass.Comparator());
    }

    /**
     * Linear search by local id; returns the first match or null when no class has that id.
     */
    public SchoolClass findClass(long id)
    {
        for (SchoolClass sc : mClasses)
        {
            if (sc.getLocalId() == id)
            {
                return sc;
            }
        }
        return null;
    }

    /**
     * Same search keyed on web id, for matching classes known to the server.
     */
    public SchoolClass classWithWebId(long webId)
    {
        for (SchoolClass sc : mClasses)
        {
            if (sc.getWebId() == webId)
            {
                return sc;
            }
        }
        return null;
    }

    public ArrayList<Student> getStudents()
    {
        return mStudents;
    }

    public void setStudents(ArrayList<Student>students)
    {
        mStudents = students;
    }

    public void addStudent(Student student)
    {
        mStudents.add(student);
        Collections.sort(mStudents, new Student.Comparator());
    }

    /**
     * Membership is decided by each student's own class list, so a student shows up here only if
     * that list contains this exact class object (by equals).
     */
    public ArrayList<Student> getClassStudents(SchoolClass sc)
    {
        ArrayList<Student> students = new ArrayList<Student>();
        for (Student s : mStudents)
        {
            if (s.getClasses().contains(sc))
            {
                students.add(s);
            }
        }
        return students;
    }

    public ArrayList<SchoolClass> getClasses(String schoolTermName)
    {
        ArrayList<SchoolClass> list = new ArrayList<SchoolClass>();
        for (SchoolClass sc : mClasses)
        {
            // Add the SchoolClass if the passed name is null or matches its term name.
            if (schoolTermName == null ||
                schoolTermName.equals(sc.getTermName()))
            {
                list.add(sc);
            }
        }

        // Sorting a fresh list leaves mClasses untouched; passing null as the term name returns
        // every class, sorted.
        Collections.sort(list, new SchoolClass.Comparator());

        return list;
    }

    public ArrayList<SchoolClass> getCurrentClasses()
    {
        // If the current term name is null this yields all classes, not an empty list.
        return getClasses(getCurrentTermName());
    }

    public String getNotes()
    {
        return mNotes;
    }

    public void setNotes(String notes)
    {
        mNotes = notes;
    }

    public String getSubscription()
    {
        return mSubscription;
    }

    public void setSubscription(String subscription)
    {
        mSubscription = subscription;
    }

    public int getSubscriptionType()
    {
        return mSubscriptionType;
    }

    public void setSubscriptionType(int subscriptionType)
    {
        mSubscriptionType = subscriptionType;
    }

    public long getExpirationDate()
    {
        return mExpirationDate;
    }

    public void setExpirationDate(long expirationDate)
    {
        mExpirationDate = expirationDate;
    }

    public TeacherSettings getTeacherSettings()
    {
        return mSelfTeacher.getSettings();
    }

    public void setTeacherSettings(TeacherSettings settings)
    {
        mSelfTeacher.setSettings(settings);
    }

    public String getSchoolName()
    {
        return mSchoolName;
    }

    public void setSchoolName(String schoolName)
    {
        mSchoolName = schoolName;
    }

    public String getDefaultTeacherPassword()
    {
        // Falls back when the stored password is null or empty, so callers never get an empty
        // default.
        return TextUtils.isEmpty(mDefaultTeacherPassword) ? DEFAULT_TEACHER_PASSWORD : mDefaultTeacherPassword;
    }

    public void setDefaultTeacherPassword(String defaultTeacherPassword)
    {
        mDefaultTeacherPassword = defaultTeacherPassword;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

    public int getLicenseId()
    {
        return mLicenseId;
    }

    public void setLicenseId(int licenseId)
    {
        mLicenseId = licenseId;
    }

    public int getLicenseType()
    {
        return mLicenseType;
    }

    public void setLicenseType(int licenseType)
    {
        mLicenseType = licenseType;
    }

    public int getTeacherLicenseCount()
    {
        return mTeacherLicenseCount;
    }

    public void setTeacherLicenseCount(int teacherLicenseCount)
    {
        mTeacherLicenseCount = teacherLicenseCount;
    }

    public int getStudentLicenseCount()
    {
        return mStudentLicenseCount;
    }

    public void setStudentLicenseCount(int studentLicenseCount)
    {
        mStudentLicenseCount = studentLicenseCount;
    }

    public long getPurchaseDate()
    {
        return mPurchaseDate;
    }

    public void setPurchaseDate(long purchaseDate)
    {
        mPurchaseDate = purchaseDate;
    }

    public boolean isSendAssignEmail()
    {
        return mSendAssignEmail;
    }

    public void setSendAssignEmail(boolean sendAssignEmail)
    {
        mSendAssignEmail = sendAssignEmail;
    }

    public void setClassTeachers(LongSparseArray<ArrayList<Teacher>> classTeachers)
    {
        mClassTeachers = classTeachers;
    }

    /**
     * Matches classes by web id rather than by object, so a teacher's copy of a class counts as
     * long as the web ids agree.
     */
    ArrayList<Teacher> getClassTeachers(SchoolClass sc)
    {
        ArrayList<Teacher> teachers = new ArrayList<>();

        for (Teacher teacher : mTeachers)
        {
            for (SchoolClass tsc : teacher.getClasses())
            {
                if (tsc.getWebId() == sc.getWebId())
                {
                    teachers.add(teacher);
                }
            }
        }

        return teachers;
    }

    public String getClassTeacherList(SchoolClass sc)
    {
        // Example: with no cached entry for web id 7, the teachers found by the scan are joined as
        // "Ann, Bob"; an empty match gives an empty string.
        ArrayList<Teacher> teachers = mClassTeachers.get(sc.getWebId());

        if (teachers == null)
        {
            teachers = getClassTeachers(sc);
        }

        // The first flag puts ", " only between names, never before the first.
        StringBuilder teacherList = new StringBuilder();
        boolean first = true;
        for (Teacher teacher : teachers)
        {
            if (!first)
            {
                teacherList.append(", ");
            }
            teacherList.append(teacher.getName());
            first = false;
        }

        return teacherList.toString();
    }

    public int getActiveStudentCount()
    {
        int count = 0;
        // Sums the student counts of every term that is not read-only, so students in closed terms
        // are left out.
        for (SchoolTerm st : getSchoolTerms())
        {
            if (!st.isReadOnly())
            {
                count += st.getStudentCount();
            }
        }
        return count;
    }

    public int getActiveTeacherCount()
    {
        int count = 0;
        for (Teacher t : mTeachers)
        {
            if (t.isActive())
            {
                count++;
            }
        }
        return count;
    }

    // ----------------------------------------
    // Overridden methods.
    // ----------------------------------------

    public void clearOldIdData()
    {
        // The self teacher can be null only after setSelfTeacher(null); in that case there is
        // nothing to clear.
        if (mSelfTeacher != null)
        {
            mSelfTeacher.clearOldIdData();
        }
    }

    @Override
    public void inflate()
    {
        super.inflate();

        // Runs after super.inflate so it reads the flag word as the superclass has left it.
        mSendAssignEmail = (mFlags & F_SEND_ASSIGN_EMAIL) != 0;
    }

    @Override
    public void deflate()
    {
        super.deflate();

        // Runs after super.deflate so the bit written here is not overwritten; example: flags
        // 0x101 with the option off become 0x001.
        if (mSendAssignEmail)
        {
            mFlags |= F_SEND_ASSIGN_EMAIL;
        }
        else
        {
            mFlags &= ~F_SEND_ASSIGN_EMAIL;
        }
    }

    @Override
    public Admin save()
    {
        // Re-entry guard: a save reached again while one is in progress returns at once instead of
        // writing twice.
        if (mSaving)
        {
            return this;
        }

        mSaving = true;

        // A new admin is always considered modified.
        if (isDirty() || getLocalId() == 0)
        {
            // Local id 0 means the record has never been stored, so it is marked modified even if
            // nothing set it dirty.
            setModified(true);
        }

        _save();

        mSaving = false;

        return this;
    }

    public void _save()
    {
        // Dirty is cleared before the write, so whatever changes during insert or update is
        // tracked afresh.
        setDirty(false);

        // The local id picks between insert, for a never-stored record, and update.
        if (getLocalId() == 0)
        {
            getDb().insertAdmin(this);
        }
        else
        {
            getDb().updateAdmin(this);
        }
    }

    /**
     * Three scopes, each pairing a stored integer with a menu string resource; fromInt and
     * fromString map back to the constant and return null for values with no entry.
     */
    public enum Scope
    {
        School(0, R.string.school_wide),
        Teacher(1, R.string.teacher_specific),
        Class(2, R.string.class_specific);

        private static final Map<Integer, Scope> intToEnum = new HashMap<Integer, Scope>();
        private static final Map<String, Scope> stringToEnum = new HashMap<String, Scope>();
        static {
            for (Scope env : values()) {
                intToEnum.put(env.intValue(), env);
                // The string map is keyed by the localized menu text read when the enum class
                // first loads, so fromString matches only text in that same language.
                stringToEnum.put(App.getInstance().getString(env.mMenuStringId), env);
            }
        }

        private final int mIntValue;
        private final int mMenuStringId;

        Scope(int intValue, int stringId)
        {
            mIntValue = intValue;
            mMenuStringId = stringId;
        }

        public static Scope fromInt(int i)
        {
            return intToEnum.get(i);
        }

        public static Scope fromString(String s) { return stringToEnum.get(s); }

        public int intValue()
        {
            return mIntValue;
        }

        public String menuText()
        {
            // Reads the resource on every call instead of caching, so it follows the app's current
            // resources.
            return App.getInstance().getString(mMenuStringId);
        }
    }

    // ----------------------------------------
    // Overridden methods.
    // ----------------------------------------

    @Override
    public boolean allowModify()
    {
        // The admin record can always be modified, unlike records that check an account for
        // read-only access.
        return true;
    }

    @Override
    public long getClassId()
    {
        // An admin belongs to no class, so 0 is reported.
        return 0;
    }

    @Override
    public Photo loadPhoto()
    {
        // No photo object exists for an admin, so views fall back to setDefaultImage.
        return null;
    }

    @Override
    public Photo newPhoto()
    {
        return null;
    }
}
