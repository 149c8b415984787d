/*
 * Rebuilds the local school-administrator data set from one server response deserialized into this
 * object's public fields. _process resets the current user's Admin, then runs the _process steps
 * in a fixed order inside one database transaction. Teachers, classes and students are built first
 * and indexed by web id in the transient maps. Later steps look those maps up to link teachers and
 * students to classes, mark licensed teachers active and attach student properties. Legends,
 * periods and grading symbols go to the admin's self teacher, and built-in defaults are saved when
 * the response carries none.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.util.Log;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebUtils;

public class WebSchoolData extends WebUserData {
	public int id;
	public long Upsecs;
	public String Updated;
	public int PerClassCustom;
	/**
	 * One school teacher as sent by the server; _processTeachers copies it into a Teacher, while
	 * for LicensedTeachers only SchoolTeacherId is read.
	 */
	public static class SchoolTeacherSimple {
		public int SchoolTeacherId;
		public int TeacherUserId;

		public String UUID;
		public String FirstName;
		public String LastName;
		public String FullName;
		public String Email;

		public String Updated;
		public long Upsecs;
		public String Expiration;

		public String ImageUpdated;
		public long ImageUpsecs;
		public boolean HasImage;
	}

	public static class StudentClassAssignment {
		public int StudentId;
		public String StudentUUID;
		public int ClassId;
		public String ClassUUID;
		/**
		 * A non-null value is parsed into a Deactivation record for the student and class pair;
		 * null adds no record.
		 */
		public String Deactivated; // may be null
	}

	public static class SchoolTeacherClassAssignment {
		public int SchoolTeacherId;
		public String SchoolTeacherUUID;
		public int ClassId;
		public String ClassUUID;
	}

	public static class SchoolStudentProps {
		public int StudentId;

		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentPropertyData> Properties;
	}

	public SchoolTeacherSimple[] LicensedTeachers;
	public SchoolTeacherSimple[] Teachers;
	public WebTeacherData.ClassStudentsData.TeacherClassData[] Classes;
	public WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData[] Students;
	public SchoolStudentProps[] StudentProperties;
	public SchoolTeacherClassAssignment[] TeacherClasses;
	public StudentClassAssignment[] StudentClasses;
	public List<WebTeacherData.GradingLegendData> GradingLegends;
	public List<WebTeacherData.GradingSymbolData> GradingSymbols;
	public List<WebTeacherData.AttendanceLegendData> AttendanceLegends;
	public List<WebTeacherData.CheckoutLegendData> CheckoutLegends;
	public List<WebTeacherData.AikaLegendData> ActivityLegends;
	public List<WebTeacherData.BehaviorLegendData> BehaviorLegends;
	public List<WebTeacherData.PeriodData> Periods;
	public List<WebTeacherData.GradeLevelData> GradeLevels;
	public List<WebTeacherData.StudentPropertyLegendData> StudentPropLegends;

	// Helpers
	transient LongSparseArray<SchoolClass> mClassMap;
	/**
	 * Web id to object lookups filled by the builder steps and read by the linking steps; each
	 * stays null until its builder has run, so the step order in _process matters.
	 */
	transient LongSparseArray<Student> mStudentMap;
	transient LongSparseArray<Teacher> mTeacherMap;
	transient Admin mAdmin;
	transient Teacher mSelfTeacher;

	public static DbHelper getDb() {
		return App.getInstance().getDb();
	}

	/**
	 * Builds a Teacher for each entry, saves it, indexes it in mTeacherMap by web id and gives the
	 * admin the list sorted by Teacher.Comparator; a null array gives the admin an empty list.
	 */
	private void _processTeachers() {
		if (Teachers != null) {
			ArrayList<Teacher> teachers = new ArrayList<Teacher>(Teachers.length);
			mTeacherMap = new LongSparseArray<Teacher>(Teachers.length);
			for (SchoolTeacherSimple st : Teachers) {
				Teacher teacher = new Teacher(st.FirstName, st.LastName,
						st.FullName);
				teacher.setWebId(st.SchoolTeacherId);
				teacher.setUserWebId(st.TeacherUserId);
				teacher.setEmail(st.Email);
				teacher.setExpirationDate(Dates.parseDate(st.Expiration));
				teacher.setHasImage(st.HasImage);
				teacher.setImageUpdated(Dates.dateFromSeconds(st.ImageUpsecs));
				teacher.setUpdated(Dates.dateFromSeconds(st.Upsecs));
				teacher._save();
				teachers.add(teacher);
				mTeacherMap.put(teacher.getWebId(), teacher);
			}
			Collections.sort(teachers, new Teacher.Comparator());
			mAdmin.setTeachers(teachers);

		} else {
			mAdmin.setTeachers(new ArrayList<Teacher>());
		}
	}

	/**
	 * Converts each class through WebTeacherData.processClass with no teacher or student context,
	 * indexes it by web id and hands the admin a sorted list, or an empty list when Classes is
	 * null.
	 */
	private void _processClasses() {
		if (Classes != null) {
			ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>(
					Classes.length);
			mClassMap = new LongSparseArray<SchoolClass>(Classes.length);
			for (WebTeacherData.ClassStudentsData.TeacherClassData tc : Classes) {
				SchoolClass schoolClass = WebTeacherData.processClass(tc, null,
						null);
				classes.add(schoolClass);
				mClassMap.put(schoolClass.getWebId(), schoolClass);
			}
			Collections.sort(classes, new SchoolClass.Comparator());
			mAdmin.setClasses(classes);

		} else {
			mAdmin.setClasses(new ArrayList<SchoolClass>());
		}
	}

	/**
	 * Same pattern for students: each is constructed from its names and UUID, filled by
	 * processStudent, saved, indexed by web id and given to the admin sorted.
	 */
	private void _processStudents() {
		if (Students != null) {
			mStudentMap = new LongSparseArray<Student>(Students.length);
			ArrayList<Student> students = new ArrayList<Student>(Students.length);
			for (WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData sfd : Students) {
				Student student = new Student(null, sfd.FirstName,
						sfd.LastName, sfd.UUID);
				WebTeacherData.processStudent(student, sfd);
				student._save();
				students.add(student);
				mStudentMap.put(student.getWebId(), student);
			}
			Collections.sort(students, new Student.Comparator());
			mAdmin.setStudents(students);

		} else {
			mAdmin.setStudents(new ArrayList<Student>());
		}
	}

	/**
	 * Applies each property to the student whose web id matches, so it must run after
	 * _processStudents has filled mStudentMap.
	 */
	private void _processStudentProperties() {
		if (StudentProperties != null) {
			for (SchoolStudentProps sp : StudentProperties) {
				Student student = mStudentMap.get(sp.StudentId);
				for (WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentPropertyData spd : sp.Properties) {
					WebTeacherData.processStudentProperty(spd, student);
				}
			}
		}
	}

	/**
	 * Teacher class lists are emptied first so the assignments in this response replace earlier
	 * ones instead of adding to them. For each pair found in both maps the class is added in
	 * memory and a join row is written; a pair with an unknown id is reported through Utils.wtf
	 * and skipped.
	 */
	private void _processTeacherClasses() {
		for (Teacher teacher : mAdmin.getTeachers()) {
			teacher.getClasses().clear();
		}
		if (TeacherClasses != null) {
			for (SchoolTeacherClassAssignment tca : TeacherClasses) {
				Teacher teacher = mTeacherMap.get(tca.SchoolTeacherId);
				if (teacher != null && mClassMap.get(tca.ClassId) != null) {
					SchoolClass schoolClass = mClassMap.get(tca.ClassId);
					long teacherId = teacher.getLocalId();
					long schoolClassId = schoolClass.getLocalId();
					// The join row is keyed by local ids, so the class must already carry a
					// nonzero local id from when it was built.
					Utils.assertTrue("classId " + tca.ClassId + " not found",
							schoolClassId != 0);
					teacher.addClass(schoolClass);
					getDb().insertTeacherInClass(teacherId, schoolClassId);
				} else {
					Utils.wtf("teacherId " + tca.SchoolTeacherId + " or classId "
							+ tca.ClassId + " not found");
				}
			}
			for (Teacher teacher : mAdmin.getTeachers()) {
				Collections.sort(teacher.getClasses(),
						new SchoolClass.Comparator());
			}
		}
	}

	/**
	 * Clears both sides of the student and class relation and rebuilds it from StudentClasses.
	 * Each link is added in memory on both sides and as a database row, then every class roster
	 * and every student's class list is sorted.
	 */
	private void _processStudentClasses() {
		for (SchoolClass schoolClass : mAdmin.getClasses()) {
			schoolClass.getStudents().clear();
		}
		for (Student student : mAdmin.getStudents()) {
			student.getClasses().clear();
		}
		if (StudentClasses != null) {
			for (StudentClassAssignment sca : StudentClasses) {
				Student student = mStudentMap.get(sca.StudentId);
				SchoolClass schoolClass = mClassMap.get(sca.ClassId);
				if (student != null && schoolClass != null) {
					schoolClass.addStudent(student);
					student.getClasses().add(schoolClass);
					getDb().insertStudentInClass(student.getLocalId(),
							schoolClass.getLocalId());
					// The deactivation string becomes the integer date form from
					// Utils.dateIntFromDate and is saved with the student and class it belongs to.
					if (sca.Deactivated != null) {
						int deactivation = Utils.dateIntFromDate(Dates
								.toDate(sca.Deactivated));
						Deactivation d = new Deactivation(deactivation,
								student, schoolClass);
						d._save();
					}
				} else {
					Utils.wtf("studentId " + sca.StudentId + " or classId "
							+ sca.ClassId + " not found");
				}
			}
			for (SchoolClass schoolClass : mAdmin.getClasses()) {
				Collections.sort(schoolClass.getStudents(),
						new Student.Comparator());
			}
			for (Student student : mAdmin.getStudents()) {
				Collections.sort(student.getClasses(),
						new SchoolClass.Comparator());
			}
		}
	}

	/**
	 * Teachers listed as licensed that were already built are marked active and saved again;
	 * unknown ids are passed over without a report, unlike in the assignment steps.
	 */
	private void _processLicensedTeachers() {
		if (LicensedTeachers != null) {
			for (SchoolTeacherSimple st : LicensedTeachers) {
				Teacher teacher = mTeacherMap.get(st.SchoolTeacherId);
				if (teacher != null) {
					teacher.setActive(true);
					teacher._save();
				}
			}
		}
	}

	/**
	 * Legends are stored on the self teacher; the default grading legends are saved only when the
	 * response has no grading legends, whatever the other legend lists hold.
	 */
	private void _processLegends() {
		WebTeacherData.processLegends(mSelfTeacher, GradeLevels,
				StudentPropLegends, AttendanceLegends, CheckoutLegends,
				ActivityLegends, BehaviorLegends, GradingLegends, false);
		if (GradingLegends == null || GradingLegends.isEmpty()) {
			_populateDefaultGradingLegends();
		}
	}

	/**
	 * The self teacher's period list is reset first; server periods are processed when present,
	 * otherwise twelve monthly default periods are created.
	 */
	private void _processPeriods() {
		mSelfTeacher.setPeriods(new ArrayList<Period>());
		if (Periods != null && !Periods.isEmpty()) {
			WebTeacherData.processPeriods(mSelfTeacher, Periods, false);
		} else {
			_populateDefaultPeriods();
		}
	}

	/**
	 * Both symbol lists, for overall false and true, are cleared, refilled from the response or
	 * from defaults, then each sorted with GradingSymbol.Comparator.
	 */
	private void _processGradingSymbols() {
		mSelfTeacher.getGradingSymbols(false).clear();
		mSelfTeacher.getGradingSymbols(true).clear();
		if (GradingSymbols != null && !GradingSymbols.isEmpty()) {
			WebTeacherData.processGradingSymbols(mSelfTeacher, null,
					GradingSymbols);
		} else {
			_populateDefaultGradingSymbols();
		}
		Collections.sort(mSelfTeacher.getGradingSymbols(false),
				new GradingSymbol.Comparator());
		Collections.sort(mSelfTeacher.getGradingSymbols(true),
				new GradingSymbol.Comparator());
	}

	/**
	 * Creates one legend per default grading type, pairing type index i with weights[i]; the four
	 * weights add up to 100, so index 2 gets weight 40.0.
	 */
	private void _populateDefaultGradingLegends() {
		String[] types = Grading.GradingType.getDefaultNames();
		double[] weights = { 20.0, 30.0, 40.0, 10.0 };
		Utils.debugAssert(types.length == 4);
		for (int i = 0; i < types.length; ++i) {
			GradingLegend legend = new GradingLegend(mSelfTeacher,
					Grading.GradingType.fromInteger(i));
			legend.setLabel(types[i]);
			legend.setWeight(weights[i]);
			legend.save();
		}
		App.getInstance().setPostDefaults(true);
	}

	/**
	 * Starts at the first of the current month and makes twelve consecutive month-long periods
	 * under the current term name, each labelled with month and year. After a month's end time is
	 * read, moving to the beginning of the next day lands on the first of the following month for
	 * the next pass.
	 */
	private void _populateDefaultPeriods() {
		GregorianCalendar gc = new GregorianCalendar();
		Calendars.toBeginningOfMonth(gc);
		for (int i = 0; i < 12; ++i) {
			String label = Dates.toMonthOnlyString(gc) + " "
					+ Dates.toYearOnlyString(gc);
			long startTime = gc.getTimeInMillis();
			Calendars.toEndOfMonth(gc);
			long endTime = gc.getTimeInMillis();
			Period period = new Period(mSelfTeacher, label,
					mAdmin.getCurrentTermName(), startTime, endTime);
			mSelfTeacher.getPeriods().add(period);
			period.save();
			Calendars.toBeginningOfNextDay(gc);
		}
		App.getInstance().setPostDefaults(true);
	}

	/**
	 * Five letter grades with score ranges, each saved twice, once with overall false and once
	 * with true, giving ten symbols; a score of 85 falls in B's range of 80.0 to 89.9.
	 */
	private void _populateDefaultGradingSymbols() {
		String labels[] = { "A", "B", "C", "D", "F" };
		double minValues[] = { 90.0, 80.0, 70.0, 60.0, 0.0 };
		double maxValues[] = { 100.0, 89.9, 79.9, 69.9, 59.9 };
		for (int i = 0; i < labels.length; ++i) {
			boolean[] args = { false, true };
			for (boolean overall : args) {
				GradingSymbol symbol = new GradingSymbol(mSelfTeacher, null,
						mAdmin.getCurrentTermName(), overall);
				symbol.setText(labels[i]);
				symbol.setMinValue(minValues[i]);
				symbol.setMaxValue(maxValues[i]);
				symbol.save();
				symbol.add(mSelfTeacher, null);
			}
		}
		App.getInstance().setPostDefaults(true);
	}

	/**
	 * Returns without changing anything when there is no current user or no admin. Otherwise
	 * pending posts are cleared and all steps run in one transaction, marked successful only if
	 * every step completes; any exception is logged and reported under GetSchoolDataUpdates, and
	 * the finally block ends the transaction either way.
	 */
	@Override
	void _process() {
		App app = App.getInstance();
		long time = System.currentTimeMillis();

		User user = app.getCurrentUser();
		if (user == null) {
			return;
		}
		mAdmin = user.getAdmin();
		if (mAdmin == null) {
			return;
		}
		mSelfTeacher = mAdmin.getSelfTeacher();
		app.getWebService().clearPosts();
		getDb().beginTransaction();
		try {
			// With the local id reset, the following _save stores the admin as a new row carrying
			// this response's web id and update time.
			mAdmin.setLocalId(0);
			mAdmin.setWebId(this.id);
			mAdmin.setUpdated(Dates.dateFromSeconds(this.Upsecs));
			mAdmin._save();
			// The three builders must come first, since they fill the maps that the linking and
			// licensing steps read.
			_processTeachers();
			_processClasses();
			_processStudents();
			_processStudentProperties();
			_processTeacherClasses();
			_processStudentClasses();
			_processLicensedTeachers();
			_processLegends();
			_processPeriods();
			_processGradingSymbols();
			app.setPerClassCustom(PerClassCustom);
			getDb().setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("_process", e.getLocalizedMessage(), e);
			// The new Admin row is rolled back and clearData already removed the old one.
			mAdmin.setLocalId(0);
			WebUtils.postException("GetSchoolDataUpdates", e);
		} finally {
			getDb().endTransaction();
		}

		// Elapsed milliseconds become seconds for the debug log, so 2500 ms is logged as 2.5s.
		time = System.currentTimeMillis() - time;
		double t = (float) time / 1000.0;
		Log.d("process", "Time " + t + "s");
	}

}
