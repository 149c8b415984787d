/*
 * A user account of the app, kept as a PhotoObject: email, names, verification, its current role,
 * links to the role objects (Admin, Teacher, Student, Parent, Self) and the local ids of those
 * objects. It also holds sync timestamps, most of which only move forward, and account flags that
 * inflate and deflate pack into bits of mFlags after bit 128. The Role enum maps integer and
 * string codes to roles. save() writes the user through getDb(). Term and class lookups pick the
 * Teacher, Admin or contact object according to a role.
 */
package org.zaldatro.trackccforandroid.objects;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class User extends PhotoObject {
	/**
	 * Each role carries an integer code, a string code and a display value read from app resources
	 * when the enum class first loads, so App.getInstance() must already be usable by then;
	 * Guest's display value is empty.
	 */
	public enum Role {
		Guest(0, "Guest", ""),
		Student(1, "Student", App.getInstance().getResources().getString(R.string.student)),
		Parent(2, "Parent", App.getInstance().getResources().getString(R.string.parent)),
		Teacher(3, "Teacher", App.getInstance().getResources().getString(R.string.teacher)),
		Admin(4, "SchoolAdmin", App.getInstance().getResources().getString(R.string.admin));

		private final int mInt;
		private final String mString;
		private final String mDisplayValue;

		private Role(int mInt, String mString, String displayValue) {
			this.mInt = mInt;
			this.mString = mString;
			this.mDisplayValue = displayValue;
		}

		/**
		 * The static block runs after the constants exist and fills both maps. A lookup with an
		 * unknown code returns null: fromInteger(4) gives Admin, fromString("SchoolAdmin") gives
		 * Admin, but fromString("Admin") gives null.
		 */
		private final static Map<Integer, Role> intToEnum = new HashMap<>();
		private final static Map<String, Role> stringToEnum = new HashMap<>();

		static {
			for (Role e: Role.values()) {
				intToEnum.put(e.mInt, e);
				stringToEnum.put(e.mString, e);
			}
		}

		public static Role fromInteger(int x) {
			return intToEnum.get(x);
		}

		public static Role fromString(String s) {
			return stringToEnum.get(s);
		}

		public int toInteger() {
			return mInt;
		}

		@Override
		public String toString() {
			return mString;
		}

		public String getDisplayValue() {
			return mDisplayValue;
		}
	}

	public User() {
		this(null);
	}

	/**
	 * A new user starts as Guest with no flags and its three sync times at distant past, so the
	 * first real time given to a forward-only setter is always kept; the message times start at 0.
	 */
	public User(String email) {
		mEmail = email;
		currentRole = Role.Guest;
		mUserFlags = EnumSet.noneOf(UserFlag.class);
		mLastDownloadTime = Calendars.distantPast();
		mLastUploadTime = Calendars.distantPast();
		mPendingUploadTime = Calendars.distantPast();
	}

	@Override
	public boolean allowModify() {
		// A user without an account, or with a read-only account, cannot be modified.
		return mAccount != null && !mAccount.isReadOnly();
	}

	@Override
	public long getClassId() {
		return 0;
	}

	public boolean isVerified() {
		return verified != 0;
	}

	public boolean shouldPostUserData() {
		// Posting also needs a download since distant past, so a modified user that has never
		// downloaded is not posted.
		return allowModify() && isModified() && getLastDownloadTime() > Calendars.distantPast();
	}

	private int _getDefaultImageResource() {
		switch (currentRole) {
		case Admin:
			return R.drawable.circle448_principal;
		case Student:
			return R.drawable.circle448_student;
		case Parent:
			return R.drawable.circle448_parent;
		case Teacher:
			return R.drawable.circle448_teacher;
		case Guest:
		default:
			return R.drawable.circle448_school;
		}
	}

	@Override
	public void setDefaultImage(ImageView iv) {
		iv.setImageResource(_getDefaultImageResource());
	}

	@Override
	public User save() {
		if (mSaving)
			return this;
		mSaving = true;
		if (getLocalId() == 0)
			getDb().insertUser(this);
		else
			getDb().updateUser(this);
		mSaving = false;
		return this;
	}

	/**
	 * The declaration order matters: inflate and deflate give each flag the bit reached by that
	 * many nextFlag steps from 128.
	 */
	private static enum UserFlag {
		VERIFY_EMAIL_SENT,
		SAMPLE_ACCOUNT,
		NEED_CHANGE_PASSWORD,
	}

	@Override
	public void inflate() {
		super.inflate();
		// Reads each flag from the bit after the previous one, as nextFlag gives it, starting
		// after 128. The sequence must stay in step with the fall-through in deflate.
		long bit = nextFlag(128L);
		if ((mFlags & bit) != 0)
			mUserFlags.add(UserFlag.VERIFY_EMAIL_SENT);
		bit = nextFlag(bit);
		if ((mFlags & bit) != 0)
			mUserFlags.add(UserFlag.SAMPLE_ACCOUNT);
		bit = nextFlag(bit);
		if ((mFlags & bit) != 0)
			mUserFlags.add(UserFlag.NEED_CHANGE_PASSWORD);
	}

	@Override
	public void deflate() {
		super.deflate();
		for (UserFlag f : mUserFlags) {
			// Through the fall-through, VERIFY_EMAIL_SENT applies nextFlag once, SAMPLE_ACCOUNT
			// twice and NEED_CHANGE_PASSWORD three times, which matches the order in inflate. Only
			// bits of flags in the set are ORed in.
			long bit = 128L;
			// later flags fall through to advance past the earlier bits
			switch (f) {
			case NEED_CHANGE_PASSWORD:
				bit = nextFlag(bit);
			case SAMPLE_ACCOUNT:
				bit = nextFlag(bit);
			case VERIFY_EMAIL_SENT:
				bit = nextFlag(bit);
				break;
			}
			mFlags |= bit;
		}
	}

	public boolean isVerifyEmailSent() {
		return mUserFlags.contains(UserFlag.VERIFY_EMAIL_SENT);
	}

	public void setVerifyEmailSent(boolean verifyEmailSent) {
		if (verifyEmailSent)
			mUserFlags.add(UserFlag.VERIFY_EMAIL_SENT);
		else
			mUserFlags.remove(UserFlag.VERIFY_EMAIL_SENT);
	}

	public boolean isNeedChangePassword() {
		return mUserFlags.contains(UserFlag.NEED_CHANGE_PASSWORD);
	}

	public void setNeedChangePassword(boolean needChangePassword) {
		if (needChangePassword)
			mUserFlags.add(UserFlag.NEED_CHANGE_PASSWORD);
		else
			mUserFlags.remove(UserFlag.NEED_CHANGE_PASSWORD);
	}

	/**
	 * This field is held in memory only; it is neither a flag bit nor a serialized field.
	 */
	private boolean startUpdates;

	public boolean isStartUpdates() {
		return startUpdates;
	}

	public void setStartUpdates(boolean startUpdates) {
		this.startUpdates = startUpdates;
	}

	public boolean isSample() {
		return mUserFlags.contains(UserFlag.SAMPLE_ACCOUNT);
	}

	public boolean isRwSample() {
		// The check uses the app's account name, not this user's email or the SAMPLE_ACCOUNT flag.
		// Both substrings must appear, and a null account name gives false.
		String accountToUse = App.getInstance().getAccountName();
		if (accountToUse == null)
			return false;
		return accountToUse.contains("rw_sample.")
				&& accountToUse.contains("@demo-host.example");
	}

	public void setSample(boolean sampleAccount) {
		if (sampleAccount)
			mUserFlags.add(UserFlag.SAMPLE_ACCOUNT);
		else
			mUserFlags.remove(UserFlag.SAMPLE_ACCOUNT);
	}

	private String mEmail;

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	/**
	 * The Gson keys map the server's JSON fields to these fields.
	 */
	@SerializedName("FirstName")
	private String firstName;

	@SerializedName("LastName")
	private String lastName;

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		// StringBuilder appends a null part as the text "null", so firstName "Ann" with a null
		// lastName gives "Ann null".
		sb.append(firstName).append(" ").append(lastName);
		return sb.toString();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * isVerified counts any non-zero value as verified.
	 */
	@SerializedName("Verified")
	private int verified;

	public int getVerified() {
		return verified;
	}

	public void setVerified(int verified) {
		this.verified = verified;
	}

	@SerializedName("SelfAssessOnly")
	private int selfAssessOnly;

	public int getSelfAssessOnly() {
		return selfAssessOnly;
	}

	public void setSelfAssessOnly(int selfAssessOnly) {
		this.selfAssessOnly = selfAssessOnly;
	}

	/**
	 * The four ids mirror the linked objects: setParent, setStudent, setTeacher and setSelf store
	 * the object's local id, or 0 for null.
	 */
	private long parentId;

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	private long studentId;

	public long getStudentId() {
		return studentId;
	}

	public void setStudentId(long studentId) {
		this.studentId = studentId;
	}

	private long teacherId;

	public long getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(long teacherId) {
		this.teacherId = teacherId;
	}

	private long selfId;

	public long getSelfId() {
		return selfId;
	}

	public void setSelfId(long selfId) {
		this.selfId = selfId;
	}

	private Role currentRole;

	public Role getCurrentRole() {
		return currentRole;
	}

	public void setCurrentRole(Role currentRole) {
		this.currentRole = currentRole;
	}

	private long mLastUploadTime;

	public long getLastUploadTime() {
		return mLastUploadTime;
	}

	public void setLastUploadTime(long lastUploadTime) {
		// Forward-only: with a stored 500, a call with 300 or 500 leaves 500. Only
		// resetLastUploadTime moves the time back.
		if (lastUploadTime > mLastUploadTime) {
			mLastUploadTime = lastUploadTime;
		}
	}

	public void resetLastUploadTime() {
		mLastUploadTime = Calendars.distantPast();
	}

	private long mLastDownloadTime;

	public long getLastDownloadTime() {
		return mLastDownloadTime;
	}

	public void setLastDownloadTime(long lastDownloadTime) {
		if (lastDownloadTime > mLastDownloadTime) {
			mLastDownloadTime = lastDownloadTime;
		}
	}

	// bypass sets the time even if it is not newer
	public void setLastDownloadTime(long lastDownloadTime, boolean bypass) {
		if (bypass)
			mLastDownloadTime = lastDownloadTime;
		else
			setLastDownloadTime(lastDownloadTime);
	}

	/**
	 * The messages download time resets to 0, not to distant past.
	 */
	public void resetLastDownloadTime() {
		mLastDownloadTime = Calendars.distantPast();
		mLastMessagesDownloadTime = 0;
	}

	private long mLastMessagesDownloadTime;

	public long getLastMessagesDownloadTime() {
		return mLastMessagesDownloadTime;
	}

	/**
	 * Unlike the main sync times, both message times take any value, earlier ones included.
	 */
	public void setLastMessagesDownloadTime(long lastMessagesDownloadTime) {
		mLastMessagesDownloadTime = lastMessagesDownloadTime;
	}

	public void resetLastMessagesDownloadTime() {
		mLastMessagesDownloadTime = 0;
	}

	private long mLastMessagesUploadTime;

	public long getLastMessagesUploadTime() {
		return mLastMessagesUploadTime;
	}

	public void setLastMessagesUploadTime(long lastMessagesUploadTime) {
		mLastMessagesUploadTime = lastMessagesUploadTime;
	}

	private Admin mAdmin;

	public Admin getAdmin() {
		return mAdmin;
	}

	public void setAdmin(Admin admin) {
		mAdmin = admin;
	}

	private Teacher teacher;

	public Teacher getTeacher() {
		return teacher;
	}

	public void setTeacher(Teacher teacher) {
		// When the app runs as admin, the teacher passed in must report isAdminSelf().
		Utils.assertTrue(!App.getInstance().isAdmin() || teacher.isAdminSelf());
		this.teacher = teacher;
		if (teacher != null)
			teacherId = teacher.getLocalId();
		else
			teacherId = 0;
	}

	/**
	 * Separate from teacher; setting it does not change teacherId.
	 */
	private Teacher teacherObject;

	public Teacher getTeacherObject() {
		return teacherObject;
	}

	public void setTeacherObject(Teacher teacherObject) {
		this.teacherObject = teacherObject;
	}

	private Student student;

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
		if (student != null)
			studentId = student.getLocalId();
		else
			studentId = 0;
	}

	private Parent parent;

	public Parent getParent() {
		return parent;
	}

	public void setParent(Parent parent) {
		this.parent = parent;
		if (parent != null)
			parentId = parent.getLocalId();
		else
			parentId = 0;
	}

	private Self self;

	public Self getSelf() {
		return self;
	}

	public void setSelf(Self self) {
		this.self = self;
		if (self != null)
			selfId = self.getLocalId();
		else
			selfId = 0;
	}

	public StudentContact getContact() {
		// A Parent role uses the parent object; every other role uses self.
		return getCurrentRole() == Role.Parent ? parent : self;
	}

	/**
	 * The cast fails for the wrong subtype. Unlike setParent and setSelf, this does not update
	 * parentId or selfId.
	 */
	public void setContact(StudentContact contact) {
		if (getCurrentRole() == User.Role.Parent)
			parent = (Parent) contact;
		else
			self = (Self) contact;
	}

	private SchoolClass schoolClass;

	public SchoolClass getSchoolClass() {
		return schoolClass;
	}

	public void setSchoolClass(SchoolClass schoolClass) {
		this.schoolClass = schoolClass;
	}

	public ArrayList<SchoolClass> getCurrentClasses() {
		// The branch is chosen from the app's role checks, not from currentRole; roles other than
		// teacher and admin read the contact's classes for the current term.
		return mApp.isTeacher() ? getTeacher().getCurrentClasses() :
				mApp.isAdmin() ? getAdmin().getCurrentClasses() :
					getContact().getClassesForCurrentTerm(getStudent(), true);
	}

	private final EnumSet<UserFlag> mUserFlags;

	private long mPendingUploadTime;

	public long getPendingUploadTime() {
		return mPendingUploadTime;
	}

	public void setPendingUploadTime(long pendingUploadTime) {
		// Both pending upload times are forward-only, like the last upload time.
		if (pendingUploadTime > mPendingUploadTime) {
			mPendingUploadTime = pendingUploadTime;
		}
	}

	private long mPendingMessagesUploadTime;

	public long getPendingMessagesUploadTime() {
		return mPendingMessagesUploadTime;
	}

	public void setPendingMessagesUploadTime(long pendingMessagesUploadTime) {
		if (pendingMessagesUploadTime > mPendingMessagesUploadTime) {
			mPendingMessagesUploadTime = pendingMessagesUploadTime;
		}
	}

	public String getCurrentTermName() {
		String name = null;
		// Switches on the app's current role, not this user's field. A missing role object gives
		// null, and Guest is reported through Utils.wtf before null is returned.
		switch (mApp.getCurrentRole()) {
		case Admin:
			name = getAdmin() != null ? getAdmin().getCurrentTermName() : null;
			break;
		case Teacher:
			name = getTeacher() != null ? getTeacher().getCurrentTermName() : null;
			break;
		case Parent:
		case Student:
			name = getContact() != null ? getContact().getCurrentTermName() : null;
			break;
		case Guest:
			Utils.wtf();
			break;
		}
		return name;
	}

	private String mTermNameForDownload;

	public String getTermNameForDownload() {
		return mTermNameForDownload;
	}

	public void setTermNameForDownload(String termNameForDownload) {
		mTermNameForDownload = termNameForDownload;
	}

	public String uuidFromTermName(String termName) {
		// The term list comes from this user's currentRole; for contacts it is the selected
		// student's terms when one is selected. The first non-school-year term whose name matches
		// wins; no match, or a null name reported through wtf, returns null.
		ArrayList<SchoolTerm> aTerms =
				getCurrentRole() == Role.Teacher ? getTeacher().getSchoolTerms() :
					getCurrentRole() == Role.Admin ? getAdmin().getSchoolTerms() :
				getContact().getSelectedStudent() != null ? getContact().getSelectedStudent().getSchoolTerms() :
						getContact().getSchoolTerms();
		if (termName != null) {
			for (SchoolTerm st: aTerms) {
				if (!st.isSchoolYear() && Utils.equals(st.getName(), termName))
					return st.getUuid();
			}
		} else
			Utils.wtf();
		return null;
	}

	public String uuidFromCurrentTerm() {
		// Guest is reported through wtf and still looks up the initial name. Admin uses the
		// current term name, while the other roles use termNameForDownload.
		String termName = "";
		switch (getCurrentRole()) {
		case Guest:
			Utils.wtf();
			break;
		case Student:
		case Parent:
			termName = getContact().termNameForDownload();
			break;
		case Teacher:
			termName = getTeacher().termNameForDownload();
			break;
		case Admin:
			termName = getAdmin().getCurrentTermName();
			break;
		}
		return uuidFromTermName(termName);
	}

	@Override
	public Photo newPhoto() {
		// The photo is keyed by the user's first and last name; loadPhoto looks it up by the same
		// pair under getImageType().
		return new Photo(ImageType.User, getFirstName(), getLastName(), null, null, 0);
	}

	@Override
	public Photo loadPhoto() {
		return getDb().loadPhoto(getImageType(), getFirstName(), getLastName(), null, null, 0);
	}

}
