/*
 * Models a teacher record: its profile fields, account and subscription state, and the in-memory
 * collections of classes, school terms, grade levels, student property legends, periods, grading
 * symbols, events and deactivations. Static loadTeacher reads the row through getDb() and then
 * fills some collections; other collections are filled by their own load or reload methods, or by
 * setters. The five boolean options are unpacked from the inherited mFlags by inflate() and
 * written back by deflate(), so deflate must run before a save for option changes to reach the
 * flags. save() marks the record modified and then inserts or updates it unless it is the
 * admin-self record.
 */
package org.zaldatro.trackccforandroid.objects;

import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.getrequests.SchoolTermHolder;

public class Teacher extends PhotoObject implements SchoolTermHolder {
	private static final String DEFAULT_PASSWORD = "zaldatro";
	
	private long mUserWebId;
	private String mFirstName;
	private String mLastName;
	private String mName;
	private String mEmail;
	private String mAdminEmail;
	private String mCurrentTermName;
	private boolean mIsCurrentTermReadOnly;
	private String mSelectedTermName;
	private int mScoreType;
	private ArrayList<SchoolTerm> mSchoolTerms;
	private ArrayList<GradeLevel> mGradeLevels;
	private ArrayList<StudentPropertyLegend> mStudentPropertyLegends;
	/**
	 * Kept final so every holder of the getClasses() reference sees the same list; it is only
	 * mutated, never replaced.
	 */
	private final ArrayList<SchoolClass> mClasses;
	private ArrayList<Period> mPeriods;
	private final ArrayList<GradingSymbol> mGradingSymbols;
	private final ArrayList<GradingSymbol> mOverallGradingSymbols;
	private String mNotes;
	/**
	 * Handed out as is by getNewClassList(); getNextClassId() removes entries from it one at a
	 * time.
	 */
	private final HashMap<SchoolClass, SchoolClass> mNewClassList;
	private long mUserId;
	private User mUser;
	private ArrayList<Event> mEvents;
	private ArrayList<Deactivation> mDeactivations;
	private TeacherSettings mSettings;
	
	private String mSubscription;
	private int mSubscriptionType;
	private long mExpirationDate;
	// values packed into mFlags
	private boolean mQueryPromoDone;
	private boolean mCalendarOnly;
	private boolean mSchoolPro;
	private boolean mActive;
	private boolean mAdminSelf;
	public static final long F_QUERY_PROMO_DONE = 0x100L;
	public static final long F_CALENDAR_ONLY = 0x200L;
	public static final long F_SCHOOL_PRO = 0x400L;
	public static final long F_ACTIVE = 0x800L;
	public static final long F_ADMIN_SELF = 0x1000L;
	
	private String mDefaultPassword;
	private String mThirdGender;

	public static class Comparator implements java.util.Comparator<Teacher> {
		@Override
		public int compare(Teacher t1, Teacher t2) {
			return Utils.compare(t1.getName(), t2.getName());
		}
	}

	/**
	 * Orders by Boolean.compare, so inactive teachers (false) sort before active ones (true) in an
	 * ascending sort.
	 */
	public static class ActiveComparator implements java.util.Comparator<Teacher> {
		@Override
		public int compare(Teacher t1, Teacher t2) {
			return Boolean.compare(t1.isActive(), t2.isActive());
		}
	}

	public Teacher() {
		this(null, null, null);
	}

	/**
	 * Requires App to have a current user, since its local id is read at once. All collections
	 * start empty and mDefaultPassword starts at the constant. The settings object is built with
	 * this teacher and given the same user.
	 */
	public Teacher(String firstName, String lastName, String displayName) {
		super();

		mFirstName = firstName;
		mLastName = lastName;
		mName = displayName;
		mUser = App.getInstance().getCurrentUser();
		mUserId = mUser.getLocalId();
		mDefaultPassword = DEFAULT_PASSWORD;
		mScoreType = 3;
		mSchoolTerms = new ArrayList<>();
		mGradeLevels = new ArrayList<>();
		mStudentPropertyLegends = new ArrayList<>();
		mClasses = new ArrayList<>();
		mPeriods = new ArrayList<>();
		mGradingSymbols = new ArrayList<>();
		mOverallGradingSymbols = new ArrayList<>();
		mNewClassList = new HashMap<>();
		mEvents = new ArrayList<>();
		mDeactivations = new ArrayList<>();

		mSettings = new TeacherSettings(this);
		mSettings.setUser(mUser);
	}
	
	private static List safe(List list) {
		return list == null ? Collections.EMPTY_LIST : list;
	}
	
	public void init() {
	}

	@Override
	public void setDefaultImage(ImageView imageView) {
		imageView.setImageResource(R.drawable.circle448_teacher);
	}
	
	@Override
	public long getClassId() {
		return 0;
	}

	@Override
	public boolean allowModify() {
		return mAccount != null && mAccount.isFullAccess();
	}
	
	/**
	 * Returns null when no row has this id. Otherwise it attaches the current app user and loads
	 * only grade levels, property legends and deactivations. Classes, periods and school terms are
	 * left for other calls.
	 */
	public static Teacher loadTeacher(long teacherId) {
		Teacher teacher = getDb().loadTeacherById(teacherId);
		if (teacher != null) {
			teacher.setUser(App.getInstance().getCurrentUser());
			teacher.loadGradeLevels();
			teacher.loadStudentPropertyLegends();
			teacher.loadDeactivations();
		}
		return teacher;
	}
	
	/**
	 * Only empties the in-memory collections of classes, periods, both grading-symbol lists and
	 * deactivations; it makes no database call itself.
	 */
	public static void delete(Teacher teacher) {
		teacher.getClasses().clear();
		teacher.getPeriods().clear();
		teacher.getGradingSymbols(false).clear();
		teacher.getGradingSymbols(true).clear();
		teacher.getDeactivations().clear();
	}

	@Override
	public Teacher save() {
		// mSaving blocks a nested save() of the same object from running _save() a second time
		// while the first is still in progress.
		if (mSaving) return this;
		
		mSaving = true;
		// A record never stored (local id 0) counts as modified even when it is not dirty.
		if (isDirty() || getLocalId() == 0) {
			setModified(true);
		}
		_save();
		mSaving = false;

		return this;
	}

	/**
	 * The dirty flag is cleared before the write. A local id of 0 means a new row, so it is
	 * inserted; any other id is updated. For the admin-self record nothing is written.
	 */
	public void _save() {
		if (!mAdminSelf) {
			setDirty(false);
			if (getLocalId() == 0) {
				getDb().insertTeacher(this);
			} else {
				getDb().updateTeacher(this);
			}
		} else {
			Utils.wtf();
		}
	}
	
	public void addClass(SchoolClass sc) {
		mClasses.add(sc);
	}
	
	/**
	 * Linear scan that returns the first class whose local id matches, or null.
	 */
	public SchoolClass findClass(long classId) {
		SchoolClass sc = null;
		for (SchoolClass c : mClasses) {
			if (c.getLocalId() == classId) {
				sc = c;
				break;
			}
		}
		return sc;
	}
	
	/**
	 * A null name, or no class whose name equals it, gives null. Null entries in the list are
	 * skipped.
	 */
	public SchoolClass findClass(String name) {
		SchoolClass sc = null;
		if (name != null) {
			for (SchoolClass c : mClasses) {
				if (c != null && name.equals(c.getName())) {
					sc = c;
					break;
				}
			}
		}
		return sc;
	}
	
	/**
	 * Soft delete: the class is flagged deleted, stamped with the current time and written to the
	 * database before it leaves the in-memory list. An unknown id does nothing.
	 */
	public void removeClass(long classId) {
		SchoolClass sc = findClass(classId);
		if (sc != null) {
			sc.setDeleted(true);
			sc.setUpdated(System.currentTimeMillis());
			getDb().updateSchoolClass(sc);
			mClasses.remove(sc);
		}
	}
	
	/**
	 * When no class has this local id, the loop ends with i equal to the size and the new class is
	 * appended. For example, with three classes and no match, i is 3, so the list grows to four.
	 */
	public void replaceClass(long classId, SchoolClass sc) {
		int i = 0;
		for (; i < mClasses.size(); i++) {
			SchoolClass c = mClasses.get(i);
			if (c.getLocalId() == classId) {
				break;
			}
		}
		if (i < mClasses.size()) {
			mClasses.set(i, sc);
		} else {
			mClasses.add(sc);
		}
	}

	// returns the first class without a web id, or null if all have one
	public SchoolClass allClassesHaveWebId() {
		SchoolClass result = null;
		for (SchoolClass sc : mClasses) {
			if (sc.getWebId() == 0) {
				result = sc;
				break;
			}
		}
		return result;
	}
	
	public ArrayList<SchoolClass> getClasses() {
		return mClasses;
	}

	/**
	 * Builds a new list, so sorting it leaves mClasses in its own order. A null termName keeps
	 * every non-null class, while any other name keeps only classes whose term name equals it.
	 */
	public ArrayList<SchoolClass> getClasses(String termName) {
		ArrayList<SchoolClass> list = new ArrayList<>();
		for (SchoolClass sc : mClasses) {
			if (sc != null && (termName == null || termName.equals(sc.getTermName()))) {
				list.add(sc);
			}
		}

		Collections.sort(list, new SchoolClass.Comparator());

		return list;
	}
	
	public long getUserWebId() {
		return mUserWebId;
	}
	
	public void setUserWebId(long userWebId) {
		mUserWebId = userWebId;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}

	public String getAdminEmail() {
		return mAdminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		mAdminEmail = adminEmail;
	}

	public ArrayList<SchoolClass> getCurrentClasses() {
		return getClasses(getCurrentTermName());
	}
	
	public int getClassCount() {
		return getClasses().size();
	}

	public int getClassCount(String termName) {
		return getClasses(termName).size();
	}
	
	public int getStudentCount(String termName) {
		return getDb().studentCount(termName);
	}
	
	/**
	 * Returns 0 when there is no current term name, that is, when none is set and no latest term
	 * can be found.
	 */
	public int getStudentCount() {
		int result = 0;
		String termName = getCurrentTermName();
		if (termName != null) {
			result = getDb().studentCount(termName);
		}
		return result;
	}
	
	/**
	 * Needs mAccount to be set. Exceeding the limit is strict: with a maximum of 30, a count of 30
	 * is not over but 31 is.
	 */
	public boolean isOverStudentLimit() {
		return getStudentCount() > mAccount.getMaxStudents();
	}
	
	public boolean isOverClassLimit() {
		return getClassCount() > mAccount.getMaxClasses();
	}
	
	public boolean isOverLimits() {
		return isOverStudentLimit() || isOverClassLimit();
	}

	public boolean hasMultipleSchoolTerms() {
		return mSchoolTerms.size() > 1;
	}

	/**
	 * The selected term wins; the latest term is the fallback when none is selected.
	 */
	public String termNameForDownload() {
		String result = getSelectedTermName();
		if (result == null) {
			result = getLatestTermName();
		}
		return result;
	}
	
	public String getLatestTermName() {
		return SchoolTerm.getLatestTermName(mSchoolTerms);
	}
	
	/**
	 * The old list is cleared before the reference is replaced, so any caller still holding it
	 * from getSchoolTerms() now sees an empty list.
	 */
	public void reloadSchoolTerms() {
		mSchoolTerms.clear();
		mSchoolTerms = getDb().loadSchoolTerms(this);
	}
	
	public SchoolTerm getSchoolTerm(long localId) {
		return getDb().loadSchoolTerm(this, localId);
	}
	
	public SchoolTerm getSchoolTerm(String termName) {
		SchoolTerm st = null;
		for (SchoolTerm term : mSchoolTerms) {
			if (Utils.equals(term.getName(), termName)) {
				st = term;
				break;
			}
		}
		return st;
	}
	
	public boolean isCurrentTermReadOnly() {
		return mIsCurrentTermReadOnly;
	}

	public void setCurrentTermReadOnly(boolean isCurrentTermReadOnly) {
		mIsCurrentTermReadOnly = isCurrentTermReadOnly;
	}

	public SchoolTerm getCurrentTerm() {
		return getSchoolTerm(getCurrentTermName());
	}
	
	/**
	 * The new term has no name and is only added to the in-memory list; it is not saved here.
	 */
	public SchoolTerm createSchoolTerm() {
		SchoolTerm st = new SchoolTerm(this, null, 0, 0, 0, false, SchoolTerm.IsSchoolVal.False, false);
		mSchoolTerms.add(st);
		return st;
	}
	
	/**
	 * The term always leaves the list, but only a term already stored (local id not 0) is flagged
	 * deleted. An unsaved one is simply dropped.
	 */
	public void deleteSchoolTerm(SchoolTerm st) {
		mSchoolTerms.remove(st);
		if (st.getLocalId() != 0) {
			st.setDeleted(true);
		}
	}

	/**
	 * Uses the app's current user's last upload time, not mUser, as the cut-off for what counts as
	 * modified.
	 */
	public ArrayList<SchoolTerm> loadModifiedSchoolTerms() {
		long lastUploadTime = App.getInstance().getCurrentUser().getLastUploadTime();
		return getDb().loadModifiedSchoolTerms(this, lastUploadTime);
	}

	@Override
	public ArrayList<SchoolTerm> getSchoolTerms() {
		return mSchoolTerms;
	}
	
	@Override
	public void setSchoolTerms(ArrayList<SchoolTerm> schoolTerms) {
		mSchoolTerms = schoolTerms;
	}
	
	/**
	 * Sorts mSchoolTerms itself with the reverse comparator, so the stored list's order changes as
	 * a side effect of reading names.
	 */
	public ArrayList<String> getSchoolTermNames() {
		Collections.sort(mSchoolTerms, new SchoolTerm.ReverseComparator());
		ArrayList<String> names = new ArrayList<>();
		for (SchoolTerm st : mSchoolTerms) {
			names.add(st.getName());
		}
		return names;
	}
	
	public void loadStudentPropertyLegends() {
		mStudentPropertyLegends = getDb().loadStudentPropertyLegends(this, false);
	}
	
	public StudentPropertyLegend getStudentPropertyLegend(int index) {
		StudentPropertyLegend spl = null;
		for (StudentPropertyLegend legend : mStudentPropertyLegends) {
			if (legend.getIndex() == index) {
				spl = legend;
				break;
			}
		}
		return spl;
	}
	
	public StudentPropertyLegend createStudentPropertyLegend() {
		StudentPropertyLegend spl = new StudentPropertyLegend(this, 0);
		mStudentPropertyLegends.add(spl);
		return spl;
	}
	
	public void deleteStudentPropertyLegend(StudentPropertyLegend spl) {
		mStudentPropertyLegends.remove(spl);
		if (spl.getLocalId() != 0) {
			spl.setDeleted(true);
		}
	}

	public ArrayList<StudentPropertyLegend> loadModifiedStudentPropertyLegends() {
		long lastUploadTime = App.getInstance().getCurrentUser().getLastUploadTime();
		return getDb().loadModifiedStudentPropertyLegends(this, lastUploadTime);
	}

	public ArrayList<StudentPropertyLegend> getStudentPropertyLegends() {
		return mStudentPropertyLegends;
	}
	
	public void setStudentPropertyLegends(ArrayList<StudentPropertyLegend> legends) {
		mStudentPropertyLegends = legends;
	}

	/**
	 * Index 0 of the grade resource array is skipped, so an array of n labels gives n - 1 levels
	 * with indexes 1 to n - 1. Each is saved at once, but the result is only returned, not put
	 * into mGradeLevels.
	 */
	public ArrayList<GradeLevel> initCustomGradeLevels() {
		ArrayList<GradeLevel> list = new ArrayList<>();
		String[] grades = App.getInstance().getResources().getStringArray(R.array.grades);
		for (int i = 1; i < grades.length; i++) {
			GradeLevel gl = new GradeLevel(this, i);
			gl.setLabel(grades[i]);
			gl.save();

			list.add(gl);
		}
		return list;
	}
	
	public void loadGradeLevels() {
		mGradeLevels = getDb().loadGradeLevels(this, false);
	}
	
	public GradeLevel getGradeLevel(int index) {
		GradeLevel gl = null;
		for (GradeLevel g : mGradeLevels) {
			if (g.getIndex() == index) {
				gl = g;
				break;
			}
		}
		return gl;
	}
	
	public GradeLevel createGradeLevel() {
		GradeLevel gl = new GradeLevel(this, 0);
		mGradeLevels.add(gl);
		return gl;
	}
	
	public void deleteGradeLevel(GradeLevel gl) {
		mGradeLevels.remove(gl);
		if (gl.getLocalId() != 0) {
			gl.setDeleted(true);
		}
	}

	public ArrayList<GradeLevel> loadModifiedGradeLevels() {
		long lastUploadTime = App.getInstance().getCurrentUser().getLastUploadTime();
		return getDb().loadModifiedGradeLevels(this, lastUploadTime);
	}

	public ArrayList<GradeLevel> getGradeLevels() {
		return mGradeLevels;
	}

	public void setGradeLevels(ArrayList<GradeLevel> gradeLevels) {
		mGradeLevels = gradeLevels;
	}
	
	/**
	 * Checks only students of the current term, read fresh from the database on each call.
	 */
	public boolean hasStudentsWithGradeLevel(String grade) {
		boolean result = false;
		ArrayList<Student> students = getDb().loadStudentsForTerm(this, getCurrentTermName());
		for (Student student : students) {
			if (TextUtils.equals(student.getGrade(), grade)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Each student whose grade equals oldLabel is relabelled, marked dirty so save() treats it as
	 * modified, and saved one by one.
	 */
	public void changeAllStudentsGradeLevels(String oldLabel, String newLabel) {
		ArrayList<Student> students = getDb().loadStudentsForTerm(this, getCurrentTermName());
		for (Student student : students) {
			if (TextUtils.equals(student.getGrade(), oldLabel)) {
				student.setGrade(newLabel);
				student.setDirty(true);
				student.save();
			}
		}
	}
	
	public void reloadPeriods() {
		mPeriods.clear();
		mPeriods = getDb().loadTeacherPeriods(this);
	}
	
	public Period getPeriod(long localId) {
		return getDb().loadTeacherPeriod(this, localId);
	}
	
	/**
	 * The new period takes the current term name and is not saved until its own save() runs.
	 */
	public Period createPeriod() {
		Period period = new Period(this, null, getCurrentTermName(), 0, 0);
		mPeriods.add(period);
		return period;
	}
	
	public void deletePeriod(Period period) {
		mPeriods.remove(period);
		if (period.getLocalId() != 0) {
			period.setDeleted(true);
		}
	}

	public ArrayList<Period> loadModifiedPeriods() {
		long lastUploadTime = App.getInstance().getCurrentUser().getLastUploadTime();
		return getDb().loadModifiedPeriods(this, lastUploadTime);
	}

	public ArrayList<Period> getPeriods() {
		return mPeriods;
	}

	public void setPeriods(ArrayList<Period> periods) {
		mPeriods = periods;
	}
	
	/**
	 * Returns the live list, so callers such as delete() change the teacher's own symbols.
	 */
	public ArrayList<GradingSymbol> getGradingSymbols(boolean isOverall) {
		return isOverall ? mOverallGradingSymbols : mGradingSymbols;
	}

	@Override
	public void inflate() {
		super.inflate();

		// Each option is true when its bit is set. For example, mFlags of 0x900 holds 0x800 and
		// 0x100, so active and query-promo-done are true and the other three are false.
		mQueryPromoDone = (mFlags & F_QUERY_PROMO_DONE) != 0;
		mCalendarOnly = (mFlags & F_CALENDAR_ONLY) != 0;
		mSchoolPro = (mFlags & F_SCHOOL_PRO) != 0;
		mActive = (mFlags & F_ACTIVE) != 0;
		mAdminSelf = (mFlags & F_ADMIN_SELF) != 0;
	}

	/**
	 * Each bit is set or cleared on its own, so bits of mFlags outside these five are kept. For
	 * example, 0x900 with calendar-only now true becomes 0xB00.
	 */
	@Override
	public void deflate() {
		super.deflate();

		if (mQueryPromoDone) {
			mFlags |= F_QUERY_PROMO_DONE;
		} else {
			mFlags &= ~F_QUERY_PROMO_DONE;
		}
		if (mCalendarOnly) {
			mFlags |= F_CALENDAR_ONLY;
		} else {
			mFlags &= ~F_CALENDAR_ONLY;
		}
		if (mSchoolPro) {
			mFlags |= F_SCHOOL_PRO;
		} else {
			mFlags &= ~F_SCHOOL_PRO;
		}
		if (mActive) {
			mFlags |= F_ACTIVE;
		} else {
			mFlags &= ~F_ACTIVE;
		}
		if (mAdminSelf) {
			mFlags |= F_ADMIN_SELF;
		} else {
			mFlags &= ~F_ADMIN_SELF;
		}
	}
	
	public boolean isQueryPromoDone() {
		return mQueryPromoDone;
	}

	public void setQueryPromoDone(boolean queryPromoDone) {
		mQueryPromoDone = queryPromoDone;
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

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isAdminSelf() {
		return mAdminSelf;
	}

	public void setAdminSelf(boolean adminSelf) {
		mAdminSelf = adminSelf;
	}

	public String getFirstName() {
		return mFirstName;
	}
	
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}
	
	public String getLastName() {
		return mLastName;
	}
	
	public void setLastName(String lastName) {
		mLastName = lastName;
	}
	
	/**
	 * Built from the first and last names through the app on each call; the display name passed to
	 * the constructor or setName() is not used here.
	 */
	@Override
	public String getName() {
		return mApp.getDisplayName(mFirstName, mLastName);
	}
	
	public void setName(String displayName) {
		mName = displayName;
	}
	
	/**
	 * When no term is set, the latest term stands in, so this can change as terms are added.
	 */
	@Override
	public String getCurrentTermName() {
		String termName = mCurrentTermName == null ? getLatestTermName() : mCurrentTermName;
		return termName;
	}
	
	/**
	 * The read-only flag is recomputed right after the name changes. It is false when no term
	 * matches the name, including when the name is null and there are no terms.
	 */
	@Override
	public void setCurrentTermName(String currentTermName) {
		mCurrentTermName = currentTermName;
		SchoolTerm st = getCurrentTerm();
		setCurrentTermReadOnly(st != null && st.isReadOnly());
	}
	
	@Override
	public String getSelectedTermName() {
		return mSelectedTermName;
	}
	
	@Override
	public void setSelectedTermName(String selectedTermName) {
		mSelectedTermName = selectedTermName;
	}
	
	public String getNotes() {
		return mNotes;
	}
	
	public void setNotes(String notes) {
		mNotes = notes;
	}

	/**
	 * A null or empty stored password falls back to the constant.
	 */
	public String getDefaultPassword() {
		return TextUtils.isEmpty(mDefaultPassword) ? DEFAULT_PASSWORD : mDefaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		mDefaultPassword = defaultPassword;
	}

	public String getThirdGender() {
		return mThirdGender;
	}

	public void setThirdGender(String thirdGender) {
		mThirdGender = thirdGender;
	}

	public int getScoreType() {
		return mScoreType;
	}

	public void setScoreType(int scoreType) {
		mScoreType = scoreType;
	}

	public long getUserId() {
		return mUserId;
	}
	
	public void setUserId(long userId) {
		mUserId = userId;
	}
	
	public User getUser() {
		return mUser;
	}
	
	/**
	 * Keeps mUserId in step with the user: a null user gives 0.
	 */
	public void setUser(User user) {
		mUser = user;
		mUserId = mUser != null ? mUser.getLocalId() : 0;
	}
	
	public String getSubscription() {
		return mSubscription;
	}

	public void setSubscription(String subscription) {
		mSubscription = subscription;
	}

	public int getSubscriptionType() {
		return mSubscriptionType;
	}

	public void setSubscriptionType(int subscriptionType) {
		mSubscriptionType = subscriptionType;
	}

	public long getExpirationDate() {
		return mExpirationDate;
	}

	public void setExpirationDate(long expirationDate) {
		mExpirationDate = expirationDate;
	}

	public boolean isExpired() {
		return mExpirationDate < Calendars.today();
	}

	public HashMap<SchoolClass, SchoolClass> getNewClassList() {
		return mNewClassList;
	}

	public TeacherSettings getSettings() {
		return mSettings;
	}
	
	public void setSettings(TeacherSettings settings) {
		mSettings = settings;
	}

	public ArrayList<Event> getEvents() {
		return mEvents;
	}

	public void setEvents(ArrayList<Event> events) {
		mEvents = events;
	}

	public ArrayList<Deactivation> getDeactivations() {
		return mDeactivations;
	}

	public void setDeactivations(ArrayList<Deactivation> deactivations) {
		mDeactivations = deactivations;
	}

	/**
	 * When all teachers are requested or this is the admin-self record, events of every teacher
	 * and class are loaded. Otherwise only this teacher and its current-term classes are used.
	 * Photos are loaded only for events with a non-zero image id, and the result replaces mEvents.
	 */
	public void loadEvents(boolean showHiddenEvents, boolean showAllTeachers) {
		ArrayList<Teacher> teachers;
		ArrayList<SchoolClass> classes;
		if (showAllTeachers || isAdminSelf()) {
			teachers = getDb().loadAllTeachers();
			classes = getDb().loadAllClasses();
		} else {
			teachers = new ArrayList<>(1);
			teachers.add(this);
			classes = getCurrentClasses();
		}
		ArrayList<Event> events = getDb().loadAllEvents(teachers, classes, showHiddenEvents);
		for (Event e : events) {
			if (e.getImageId() != 0) {
				e.setPhoto(e.loadPhoto());
			}
		}
		setEvents(events);
	}
	
	/**
	 * Loads every deactivation from the database, not only those tied to this teacher.
	 */
	public void loadDeactivations() {
		mDeactivations = getDb().loadAllDeactivations();
	}

	public ArrayList<Event> loadModifiedNoClassEvents() {
		long lastUploadTime = App.getInstance().getCurrentUser().getLastUploadTime();
		return getDb().loadModifiedNoClassEvents(this, lastUploadTime);
	}
	
	/**
	 * Takes an arbitrary entry, since HashMap iteration order is unspecified. The map must not be
	 * empty, because next() on an empty iterator throws NoSuchElementException. The key's web id
	 * is narrowed to int.
	 */
	public int getNextClassId() {
		int id = 0;
		
		SchoolClass sc = mNewClassList.keySet().iterator().next();
		if (sc != null) {
			mNewClassList.remove(sc);
			id = (int) sc.getWebId();
		}
		
		return id;
	}

	public ArrayList<AttendanceLegend> loadAttendanceLegends(boolean hidden) {
		return getDb().loadAttendanceLegends(this, hidden, false);
	}
	
	@Override
	public Photo newPhoto() {
		Photo photo = new Photo(getImageType(), mFirstName, mLastName, null, null, 0);
		return photo;
	}
	
	@Override
	public Photo loadPhoto() {
		Photo photo = null;
		// Returns null when there is no database to read from.
		if (getDb() != null) {
			photo = getDb().loadPhoto(getImageType(), mFirstName, mLastName, null, null, 0);
		}
		return photo;
	}

	/**
	 * Only periods with a non-empty old name are changed and saved; the rest are left as they are.
	 */
	public void clearOldIdData() {
		if (getPeriods() != null) {
			for (Period p : getPeriods()) {
				if (!TextUtils.isEmpty(p.getOldName())) {
					p.setOldName(null);
					p.save();
				}
			}
		}
	}
}
