/*
 * Rebuilds the local database for a parent account from a downloaded snapshot whose parts arrive
 * in the public fields. _process works inside one database transaction. It calls Parent.delete on
 * the current parent, saves the parent again under a fresh local id taken from ParentInfo and
 * updates the current user. It then hands the class entries to processClassData and the class-less
 * teacher entries to processNoClassDatas. Both static methods keep per-call maps keyed by web id
 * or name, so repeated teachers, schools, classes and students in the payload become a single
 * local object. The nested static classes give the shape of each payload record.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Parent;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentContact;
import org.zaldatro.trackccforandroid.objects.StudentWebId;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebUtils;

public class WebParentData
		extends WebUserData
{
	
	/**
	 * Dereferenced by _process without a null check, so it must be present. The list fields are
	 * passed on to the processors.
	 */
	public ParentFullData ParentInfo;
	public List<SharedStudentClassData> StudentClasses;
	public List<String> AllSchoolYears;
	public List<WebTeacherData.SchoolTermData> AllSchoolTerms;
	public List<WebSelfData.NoClassData> NoClassDatas;
	/**
	 * Upsecs is a time in seconds. It becomes the current user's updated date only after all data
	 * has been absorbed.
	 */
	public String Updated;
	public long Upsecs;
	public int id;
	
	
	/**
	 * Raw types let one helper serve every list type, and callers cast the result back unchecked.
	 * A null list becomes an empty one, so the for-each loops simply run zero times.
	 */
	private static List safe(List list)
	{
		return
				list != null ? list : Collections.emptyList();
	}
	
	/**
	 * Looked up through the App singleton on every call instead of being cached in a field.
	 */
	public static DbHelper getDb()
	{
		return App.getInstance().getDb();
	}
	
	
	/**
	 * teachersById is local to this call, so a teacher already created by processClassData in the
	 * same run is not found here. Within this list, the first entry for a TeacherId creates and
	 * saves a Teacher. Later entries with the same id only rename that object. Every entry's
	 * events and registrations are attached with a null class. Each entry's Teacher record must be
	 * non-null.
	 */
	public static void processNoClassDatas(List<WebSelfData.NoClassData> noClassDatas)
	{
		SparseArray<Teacher> teachersById = new SparseArray<Teacher>();
		
		for (WebSelfData.NoClassData noClassData : (List<WebSelfData.NoClassData>) safe(noClassDatas))
		{
			Teacher teacher = teachersById.get(noClassData.Teacher.TeacherId);
			if (teacher != null)
			{
				teacher.setFirstName(noClassData.Teacher.FirstName);
				teacher.setLastName(noClassData.Teacher.LastName);
			}
			else
			{
				teacher = new Teacher(noClassData.Teacher.FirstName, noClassData.Teacher.LastName, null);
				teacher.setWebId(noClassData.Teacher.TeacherId);
				
				teachersById.put(noClassData.Teacher.TeacherId, teacher);
				teacher._save();
			}
			
			WebTeacherData.processCalendarEvents(teacher, null, noClassData.Events, false);
			
			WebTeacherData.processEventRegistrations(teacher, null, noClassData.CalendarEventReg);
		}
	}
	
	
	/**
	 * The contact's terms and years are processed first, because the term-matching loop below
	 * reads studentContact.getSchoolTerms(). Each class entry then resolves or creates its
	 * teacher, school, class and student. Full per-student records are loaded only for the student
	 * selected in the app, and only in the contact's download term. Afterwards every teacher
	 * created here is finalised, and the contact's students are sorted and saved.
	 */
	public static void processClassData(StudentContact studentContact,
										List<SharedStudentClassData> studentClasses,
										List<String> allSchoolYears,
										List<WebTeacherData.SchoolTermData> allSchoolTerms)
	{
		App app = App.getInstance();
		User currentUser = app.getCurrentUser();
		
		SparseArray<School> schoolsById = new SparseArray<School>();
		SparseArray<Teacher> teachersById = new SparseArray<Teacher>();
		SparseArray<SchoolClass> classesById = new SparseArray<SchoolClass>();
		HashMap<String, Student> studentsByName = new HashMap<>();
		
		WebTeacherData.processSchoolTermsAndYears(studentContact, allSchoolTerms, allSchoolYears, null, true);
		
		for (SharedStudentClassData classData : (List<SharedStudentClassData>) safe(studentClasses))
		{
			// Keyed by parsed grading date. If two GradingDates share a date, the later entry's
			// values replace the earlier ones.
			HashMap<Long, HashMap<String, Double>> gradingValuesByDate = new HashMap<>();
			for (WebTeacherData.ClassStudentsData.GradingDateData gradingDateData : (List<WebTeacherData.ClassStudentsData.GradingDateData>) safe(classData.GradingDates))
			{
				gradingValuesByDate.put(Dates.parseDate(gradingDateData.GradingDate), gradingDateData.Values);
			}
			

			SharedStudentClassData.StudentPublicData studentData = classData.Student;
			SharedStudentClassData.ClassRollupData teacherData = classData.TeacherInfo;
			SharedStudentClassData.TeacherClassData classInfo = classData.ClassInfo;
			
			// teacherExists is false only for the first entry of a TeacherId in this call. That
			// flag decides, at the end of the iteration, whether periods and grading symbols are
			// loaded.
			Teacher teacher = teachersById.get(teacherData.TeacherId);
			boolean teacherExists = teacher != null;
			
			if (!teacherExists)
			{
				teacher = new Teacher(teacherData.FirstName, teacherData.LastName, teacherData.FullName);
				teacher.setWebId(teacherData.TeacherId);
				// With no class info the teacher is never marked as school pro.
				teacher.setSchoolPro(classInfo != null && classInfo.IsSchool);
				
				TeacherSettings settings = teacher.getSettings();
				
				// Defaults are applied first, and then the four feature bitfields are written over
				// them.
				settings.setDefaults();
				settings.setJsonFlags1(teacherData.Features);
				settings.setJsonFlags2(teacherData.Features2);
				settings.setJsonFlags3(teacherData.Features3);
				settings.setJsonFlags4(teacherData.Features4);
				
				teacher.setDefaultPassword(teacherData.DefaultPassword);
				teacher.setThirdGender(teacherData.ThirdGender);
				
				teacher.init();
				
				teacher.save();
				
				settings.save();
				
				teachersById.put(teacherData.TeacherId, teacher);
			}
			
			// Replaced on every iteration, so after the loop the user holds the teacher of the
			// last class entry.
			currentUser.setTeacher(teacher);
			
			SchoolTerm schoolTerm = null;
			SchoolClass schoolClass = null;
			School school = null;
			
			// Without class info no school, class or term exists. The student is then created with
			// a null class, and no StudentWebId record is written.
			if (classInfo != null)
			{
				school = schoolsById.get(classInfo.SchoolId);
				
				if (school == null)
				{
					school = new School(classInfo.SchoolName);
					school.setCountry(classInfo.CCode);
					school.setState(classInfo.State);
					school.setCity(classInfo.City);
					school.setWebId(classInfo.SchoolId);
					
					school.save();
					
					schoolsById.put(classInfo.SchoolId, school);
				}
				
				schoolClass = classesById.get(classInfo.ClassId);
				if (schoolClass == null)
				{
					schoolClass = new SchoolClass(teacher, school, classInfo.ClassName, classInfo.UUID);
					schoolClass.setSchoolPro(classInfo.IsSchool);
					schoolClass.setTermName(classInfo.SchoolYear);
					schoolClass.setTermUuid(classInfo.SchoolTermUUID);
					schoolClass.setParentId(studentContact.getLocalId());
					schoolClass.setWebId(classInfo.ClassId);
					schoolClass.setNotes(classInfo.Notes);
					// SelfAttendance is a code: 0 means off and any other value means on. 2 adds
					// parent attendance and 3 adds QR. For example, a value of 3 gives
					// selfAttendance true, parent false and QR true.
					schoolClass.setSelfAttendance(classInfo.SelfAttendance != 0);
					schoolClass.setParentAttendance(classInfo.SelfAttendance == 2);
					schoolClass.setAttendanceQR(classInfo.SelfAttendance == 3);
					// AttendanceQuestions works the same way: 1 means check-in only, 2 means
					// check-out only and 3 means both.
					schoolClass.setCheckinQuestions(classInfo.AttendanceQuestions == 1 || classInfo.AttendanceQuestions == 3);
					schoolClass.setCheckoutQuestions(classInfo.AttendanceQuestions == 2 || classInfo.AttendanceQuestions == 3);
					schoolClass.setAttendanceQRCode(classInfo.AttendanceQRCode);
					schoolClass.setCheckinMsg(classInfo.CheckInMSG);
					schoolClass.setCheckoutMsg(classInfo.CheckOutMSG);
					
					schoolClass.setUpdated(Dates.dateFromSeconds(classInfo.Upsecs));
					schoolClass.setHasImage(classInfo.HasImage);
					schoolClass.setImageUpdated(Dates.dateFromSeconds(classInfo.ImageUpsecs));
					
					classesById.put(classInfo.ClassId, schoolClass);
				}
				else
				{
					// A class met again under another entry is reassigned to the teacher of the
					// current entry.
					schoolClass.setTeacher(teacher);
				}
				
				// Find the matching school term.
				
				for (SchoolTerm term : studentContact.getSchoolTerms())
				{
					// A term UUID, when present, is matched case-insensitively. Without one, the
					// class's SchoolYear must equal the name of a school-year term exactly. The
					// loop stops at the first match.
					if (classInfo.SchoolTermUUID != null)
					{
						if (classInfo.SchoolTermUUID.equalsIgnoreCase(term.getUuid()))
						{
							schoolTerm = term;
							schoolClass.setSchoolTerm(schoolTerm);
						}
					}
					else
					{
						if (term.isSchoolYear() && term.getName().equals(classInfo.SchoolYear))
						{
							schoolTerm = term;
							schoolClass.setSchoolTerm(schoolTerm);
						}
					}
					
					if (schoolTerm != null)
					{
						break;
					}
				}
				
				Utils.assertTrue(schoolTerm != null);

				schoolClass.save();
			}
			
			// A null school name becomes "". This keeps the key and the qualified name free of the
			// text "null".
			String qualifiedSchoolName = Utils.emptyIfNull(teacherData.SchoolName);
			
			// Dedupe key. For example, FullName "Ana Diaz" at school "Lincoln" gives "Ana Diaz -
			// Lincoln", so the same student in two classes of that school becomes one Student.
			// With no school name the key is "Ana Diaz - ".
			String studentFullName = studentData.FullName + " - " + qualifiedSchoolName;
			Student student = studentsByName.get(studentFullName);
			if (student == null)
			{
				student = new Student(schoolClass, studentData.FirstName, studentData.LastName, studentData.UUID);
				student.setParentId(studentContact.getLocalId());
				
				if (schoolClass != null)
				{
					schoolClass.addStudent(student);
					student.setCurrentClass(schoolClass);
				}
				
				// Unlike the key, the suffix is dropped when the school name is empty. The two
				// examples above then give "Ana Diaz - Lincoln" and "Ana Diaz".
				student.setQualifiedName(student.getName() + (TextUtils.isEmpty(qualifiedSchoolName) ? "" : " - " + qualifiedSchoolName));
				student.setTermName(studentData.SchoolYear);
				student.setPhone(studentData.Phone);
				student.setGrade(studentData.Grade);
				student.setWebId(studentData.StudentId);
				student.setGender(Student.Gender.fromShortString(studentData.Gender));
				student.setDateOfBirth(Dates.parseDate(studentData.DateOfBirth));
				student.setHasImage(studentData.HasImage);
				student.setUpdated(Dates.dateFromSeconds(studentData.Upsecs));
				student.setImageUpdated(Dates.dateFromSeconds(studentData.ImageUpsecs));
				student.setSchool(studentData.IsSchool);
				
				student.save();
				
				// The local id exists only after the first save. The save at 269 persists this
				// ZaldaTroId.
				student.setZaldaTroId(student.getLocalId());
				
				studentsByName.put(studentFullName, student);
				
				// New students are appended in payload order. They are sorted once after the loop.
				studentContact.getStudents().add(student);
			}
			else if (schoolClass != null && schoolClass.findStudent(student.getLocalId()) == null)
			{
				// A student found again under a class that does not yet list them is linked to it
				// without being recreated.
				schoolClass.addExistingStudent(student);
			}
			
			// The web id differs per term. When an entry belongs to the user's download term, its
			// StudentId overwrites whatever an earlier entry set.
			if (schoolTerm != null && currentUser.getTermNameForDownload() != null && currentUser.getTermNameForDownload().equals(schoolTerm.getName()))
			{
				student.setWebId(studentData.StudentId);
			}
			
			student.save();
			
			if (schoolTerm != null)
			{
				// The contains check keeps a term from being listed twice when a student has
				// several classes in that term.
				if (!student.getSchoolTerms().contains(schoolTerm))
				{
					student.getSchoolTerms().add(schoolTerm);
				}
			}
			
			// One StudentWebId record is kept per pair of local student and web id, tagged with
			// the term. It is added only when a term was matched and the database lacks that pair.
			if (!getDb().hasStudentWebId(student.getLocalId(), studentData.StudentId) && schoolTerm != null)
			{
				StudentWebId studentWebId = new StudentWebId(studentData.StudentId, student, schoolTerm);
				getDb().insertStudentWebId(studentWebId);
			}
			
			// The selected student is identified by qualified name, not by id. It also has to be
			// in the contact's download term, which needs a matched term.
			boolean currentStudent = TextUtils.equals(student.getQualifiedName(), app.getSelectedStudentName()) &&
											 schoolTerm != null && TextUtils.equals(schoolTerm.getName(), studentContact.termNameForDownload());
			
			// Per-student records (properties, attendances, activities, behaviors, gradings,
			// notes) and per-class records load only for this student. For any other student, only
			// the class, term and web id are stored.
			if (schoolClass != null && currentStudent)
			{
				student.setCurrentClass(schoolClass);
				
				WebTeacherData.processStudentProperties(student, teacher, classData.Properties, studentData.Notes);
				WebTeacherData.processAttendances(student, teacher, classData.Attendances, false);
				WebTeacherData.processAttendances(student, teacher, classData.Checkouts, true);
				WebTeacherData.processAikas(student, teacher, classData.Activities);
				WebTeacherData.processBehaviors(student, teacher, classData.Behaviors);
				WebTeacherData.processGradings(student, teacher, classData.Gradings, gradingValuesByDate);
				WebTeacherData.processStudentNotes(student, schoolClass, teacher, false, classData.StudentNotes);
				
				WebTeacherData.processAttendanceDates(schoolClass, teacher, classData.AttendanceDates, false);
				WebTeacherData.processAttendanceDates(schoolClass, teacher, classData.CheckoutDates, true);
				WebTeacherData.processGradingDates(schoolClass, teacher, classData.GradingDates);
				WebTeacherData.processClassNotes(schoolClass, teacher, classData.ClassNotes);
				WebTeacherData.processLegends(schoolClass, classData.ActivityLegends, classData.BehaviorLegends, classData.GradingLegends);
				WebTeacherData.processGradingSymbols(teacher, schoolClass, classData.GradingSymbols);
				WebTeacherData.processCalendarEvents(teacher, schoolClass, classData.Events, false);
				WebTeacherData.processEventRegistrations(teacher, schoolClass, classData.CalendarEventReg);
				WebTeacherData.processAttendanceQuestions(schoolClass, classData.AttendanceQuestions);
			}
			
			if (currentStudent)
			{
				// Teacher-wide legend lists, including the activity, behavior and grading legends
				// already attached to the class above.
				WebTeacherData.processLegends(teacher,
					classData.GradeLevels,
					classData.StudentPropLegends,
					classData.AttendanceLegends,
					classData.CheckoutLegends,
					classData.ActivityLegends,
					classData.BehaviorLegends,
					classData.GradingLegends,
					false);
			}
			
			if (!teacherExists)
			{
				// Runs only on a teacher's first entry in this call. Periods and symbols of later
				// entries for the same teacher are not read.
				WebTeacherData.processPeriods(teacher, classData.Periods, false);
				WebTeacherData.processGradingSymbols(teacher, null, classData.GradingSymbols);
			}
		}
		
		// Finalises every teacher created in this call. reloadPeriods runs after all
		// processPeriods calls, and the current term name comes from the contact.
		for (int i = 0; i < teachersById.size(); i++)
		{
			Teacher teacher = teachersById.get(teachersById.keyAt(i));
			teacher.setCurrentTermName(studentContact.getCurrentTermName());
			teacher.reloadPeriods();
			teacher.save();
		}
		
		Collections.sort(studentContact.getStudents(), new Student.Comparator());
		
		// Saved last, so the sorted student list and the terms are persisted together.
		studentContact.save();
	}
	
	@Override
	public void _process()
	{
		// Without a current user or a parent linked to it, nothing is touched and no transaction
		// begins.
		User currentUser = App.getInstance().getCurrentUser();
		if (currentUser == null)
		{
			return;
		}
		
		Parent parent = currentUser.getParent();
		if (parent == null)
		{
			return;
		}
		
		// Kept so that the catch block can point the cached parent and user back at it.
		long oldLocalId = parent.getLocalId();
		getDb().beginTransaction();
		
		try
		{
			// Kill everything local.
			
			Parent.delete(parent);
			
			// The local id is cleared, so the save below gives the parent the new id that is then
			// copied into the user. That id must exist before processClassData, which stores it as
			// the parent id of classes and students.
			parent.setLocalId(0L);
			currentUser.setParentId(0L);
			
			// Set up the parent.
			
			parent.setWebId(ParentInfo.ParentId);
			parent.setFirstName(ParentInfo.FirstName);
			parent.setLastName(ParentInfo.LastName);
			
			parent.setUpdated(Dates.dateFromSeconds(ParentInfo.Upsecs));
			parent.setHasImage(ParentInfo.HasImage);
			parent.setImageUpdated(Dates.dateFromSeconds(ParentInfo.ImageUpsecs));
			
			parent.save();
			
			currentUser.setParentId(parent.getLocalId());
			currentUser.setFirstName(parent.getFirstName());
			currentUser.setLastName(parent.getLastName());
			
			currentUser.setHasImage(ParentInfo.HasImage);
			currentUser.setImageUpdated(Dates.dateFromSeconds(ParentInfo.ImageUpsecs));
			
			// The user is saved now with the new parent link and names. It is saved again after
			// the data is absorbed.
			currentUser.save();
			
			// Absorb the data
			
			processClassData(parent, StudentClasses, AllSchoolYears, AllSchoolTerms);
			processNoClassDatas(NoClassDatas);
			
			// The updated timestamp is written only after both processors finish. An exception
			// thrown earlier skips it.
			currentUser.setUpdated(Dates.dateFromSeconds(Upsecs));
			currentUser.save();
			
			// Reached only if every step above succeeded. endTransaction in the finally block runs
			// on both paths.
			getDb().setTransactionSuccessful();
		}
		catch (Exception e)
		{
			// The exception is logged and posted under the name "GetParentDataUpdates" rather than
			// rethrown, so callers of _process are not told that it failed.
			Log.e("_process", e.getLocalizedMessage(), e);
			// The transaction rolls back, so the cached objects point at the old Parent again.
			parent.setLocalId(oldLocalId);
			currentUser.setParentId(oldLocalId);
			WebUtils.postException("GetParentDataUpdates", e);
		}
		finally
		{
			getDb().endTransaction();
		}
	}
	
	
	/**
	 * Parent record of the payload. _process reads ParentId, FirstName, LastName, Upsecs, HasImage
	 * and ImageUpsecs. Upsecs and ImageUpsecs are seconds, converted with Dates.dateFromSeconds.
	 */
	public static class ParentFullData
	{
		
		public int ParentId;
		public String FirstName;
		public String LastName;
		public String FullName;
		public String CurrentYear;
		public int StudentClasses;
		public String Updated;
		public long Upsecs;
		public boolean HasImage;
		public String ImageUpdated;
		public long ImageUpsecs;
		
	}

	/**
	 * One entry per student-in-class pairing. Student and TeacherInfo are dereferenced without
	 * checks and must be non-null. ClassInfo may be null, which leaves the student without a
	 * class. The lists are passed unchanged to WebTeacherData processors.
	 */
	public static class  SharedStudentClassData
	{
		
		public StudentPublicData Student;
		public ClassRollupData TeacherInfo;
		public TeacherClassData ClassInfo;
		
		public List<WebTeacherData.ScoreLegendData> Legends;
		public List<WebTeacherData.GradeLevelData> GradeLevels;
		public List<WebTeacherData.StudentPropertyLegendData> StudentPropLegends;
		public List<WebTeacherData.AttendanceLegendData> AttendanceLegends;
		public List<WebTeacherData.CheckoutLegendData> CheckoutLegends;
		public List<WebTeacherData.AikaLegendData> ActivityLegends;
		public List<WebTeacherData.BehaviorLegendData> BehaviorLegends;
		public List<WebTeacherData.GradingLegendData> GradingLegends;
		public List<WebTeacherData.GradingSymbolData> GradingSymbols;
		public List<WebTeacherData.ClassStudentsData.CalendarEventData> Events;
		public List<WebTeacherData.ClassStudentsData.StudentCalendarEventRegData> CalendarEventReg;
		
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentScoreData> Scores;
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentPropertyData> Properties;
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.AttendanceData> Attendances;
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.AttendanceData> Checkouts;
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.AikaData> Activities;
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.BehaviorData> Behaviors;
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.GradingData> Gradings;
		public List<WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentNoteData> StudentNotes;
		
		public List<WebTeacherData.ClassStudentsData.AttendanceDateData> AttendanceDates;
		public List<WebTeacherData.ClassStudentsData.AttendanceDateData> CheckoutDates;
		public List<WebTeacherData.ClassStudentsData.BehaviorDateData> BehaviorDates;
		public List<WebTeacherData.ClassStudentsData.GradingDateData> GradingDates;
		public List<WebTeacherData.ClassStudentsData.ClassNoteData> ClassNotes;
		
		public List<WebTeacherData.ClassStudentsData.AttendanceQuestionData> AttendanceQuestions;
		
		public List<WebTeacherData.PeriodData> Periods;
		
		/**
		 * FullName plus the teacher's school name forms the dedupe key. StudentId is the web id
		 * stored on the student and in StudentWebId. DateOfBirth is parsed with Dates.parseDate,
		 * and Upsecs and ImageUpsecs are seconds.
		 */
		public static class StudentPublicData
		{
			
			public int StudentId;
			public String UUID;
			public String FirstName;
			public String LastName;
			public String FullName;
			public String DateOfBirth;
			public String SchoolYear;
			public String Updated;
			public long Upsecs;
			public String Grade;
			public String Phone;
			public String Gender;
			public boolean HasImage;
			public String ImageUpdated;
			public long ImageUpsecs;
			public boolean IsSchool;
			public int TeacherId;
			public String Notes;
			
		}
		
		/**
		 * Teacher and school fields. TeacherId is the dedupe key for teachers. Features through
		 * Features4 fill the four settings flag words, and SchoolName builds the student's
		 * qualified name and dedupe key.
		 */
		public static class ClassRollupData
		{
			
			public int TeacherId;
			public String FirstName;
			public String LastName;
			public String FullName;
			public String SchoolName;
			public String CCode;
			public String State;
			public String City;
			public int Features;
			public int Features2;
			public int Features3;
			public int Features4;
			public int SchoolId;
			public int ScoreType;
			public String DefaultPassword;
			public String ThirdGender;
			
		}
		
		/**
		 * ClassId and SchoolId are the dedupe keys for classes and schools. SchoolTermUUID, or
		 * SchoolYear when it is absent, selects the term. SelfAttendance and AttendanceQuestions
		 * are codes that processClassData turns into booleans.
		 */
		public static class TeacherClassData
		{
			
			public int ClassId;
			public String UUID;
			public int SchoolId;
			public String SchoolName;
			public String ClassName;
			public String Grade;
			public String Notes;
			public String SchoolYear;
			public String Updated;
			public long Upsecs;
			public boolean IsSchool;
			public String SchoolTermUUID;
			public String CheckInMSG;
			public String CheckOutMSG;
			public String City;
			public String State;
			public String CCode;
			public String AttendanceQRCode;
			public boolean HasImage;
			public String ImageUpdated;
			public long ImageUpsecs;
			public int SelfAttendance;
			public int AttendanceQuestions;
			
		}

	}
	
}
