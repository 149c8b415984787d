/*
 * Rebuilds the local database copy of the current teacher's data from a downloaded bundle held in
 * plain public-field objects. _process deletes the teacher's local data. Inside one database
 * transaction it then saves the teacher, school terms and years, periods, legends, grading symbols
 * and class-free events, and walks each class with its students and their attendance, activities,
 * behaviors, gradings, notes and properties. The public static process helpers each turn one kind
 * of item into a model object, save it and attach it to its owner, and many do nothing when the
 * matching teacher setting is off. Order matters: teacher-level legends and per-date grading
 * maxima must exist before the per-class steps that read them, and student accounts are matched
 * only after every class's students have been built.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.AikaLegend;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceLegend;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.Behavior.BehaviorType;
import org.zaldatro.trackccforandroid.objects.BehaviorLegend;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.EventRegistration;
import org.zaldatro.trackccforandroid.objects.GradeLevel;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.Grading.GradingType;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
import org.zaldatro.trackccforandroid.objects.Legend;
import org.zaldatro.trackccforandroid.objects.Period;
import org.zaldatro.trackccforandroid.objects.School;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.StudentNote;
import org.zaldatro.trackccforandroid.objects.StudentProperty;
import org.zaldatro.trackccforandroid.objects.StudentPropertyLegend;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebUtils;

/**
 * The public fields hold the downloaded bundle and are read by _process. Lists may be null: _safe
 * turns a null list into an empty one, so the matching loop simply runs zero times.
 */
public class WebTeacherData extends WebUserData {

    /**
     * Teacher profile. _process copies names, notes, score type, default password, ThirdGender,
     * the image flag and the two second-count timestamps onto the local Teacher.
     */
    public static class FullTeacherData {
        public int TeacherId;
        public String FullName, FirstName, LastName;
        public String ThirdGender;
        public int SchoolId;
        /**
         * Features through Features4 go, in order, to setJsonFlags1 through setJsonFlags4 of
         * TeacherSettings, after setDefaults has reset the settings.
         */
        public int Features, Features2, Features3, Features4, DisplayFlags;
        public int Classes, Students, RequestNotification;
        public boolean IsPublic;
        public int ScoreType;
        public String CurrentYear;
        public String PageCustomName;
        public String DefaultPassword;
        public String Notes;
        public boolean HasImage;
        public long ImageUpsecs;
        public String ImageUpdated;
        public String Updated;
        /**
         * The timestamps _process uses are the second counts Upsecs and ImageUpsecs, converted
         * with Dates.dateFromSeconds; the Updated and ImageUpdated strings are not parsed.
         */
        public long Upsecs;
    }

    /**
     * School attached to a class. _process reuses a local School with the same SchoolName,
     * creating one when none is found. It then overwrites web id, address, country code, state,
     * city, coordinates and image fields from here.
     */
    public static class SchoolFullData {
        public int SchoolId;
        public String SchoolName;
        public String Address;
        public String City, State, CCode;
        public double Longitude, Latitude;
        public int Teachers;
        public boolean HasImage;
        public long ImageUpsecs;
        public String ImageUpdated;
        public String Updated;
        public long Upsecs;
    }

    /**
     * One student's login account. processStudentAccount matches StudentId against each local
     * student's web id. A nonzero NonemailAccount routes Email and StudentAccountId to the
     * non-email fields. Zero routes them, together with Invited, to the email fields.
     */
    public static class StudentAccountData {
        public int StudentAccountId;
        public int StudentId;
        public String Email;
        public String ContactEmail;
        public int NonemailAccount;
        public boolean Invited;
        public String Updated;
        public long Upsecs;
    }

    /**
     * One downloaded term. processSchoolTerm makes it read-only when IsReadOnly or Inactive is
     * set, except in review mode, and maps IsSchoolVal through SchoolTerm.IsSchoolVal.fromInteger.
     */
    public static class SchoolTermData {
        public int SchoolTermId;
        public String Name;
        public String BeginDate, EndDate;
        public boolean IsReadOnly, Inactive;
        public int NumStudents;
        public int IsSchoolVal;
        public String SchoolTermUUID;
        public String Updated;
        public long Upsecs;

        /**
         * Compares EndDate and then BeginDate with the arguments of Utils.compare swapped, so the
         * order is the reverse of the one Utils.compare gives. Two terms with equal EndDate fall
         * back to BeginDate in the same reversed way, and terms equal in both dates give 0.
         */
        public static class ReverseComparator implements Comparator<SchoolTermData> {
            public int compare(SchoolTermData lhs, SchoolTermData rhs) {
                int rv = Utils.compare(rhs.EndDate, lhs.EndDate);
                if (rv == 0) {
                    rv = Utils.compare(rhs.BeginDate, lhs.BeginDate);
                }
                return rv;
            }
        }
    }

    /**
     * processPeriods skips any period with an empty Name. It uses SchoolYear as the period's term
     * only when the teacher is not admin-self.
     */
    public static class PeriodData {
        public int PeriodId;
        public String Name;
        public String SchoolYear;
        public String BeginDate, EndDate;
        public String Updated;
        public long Upsecs;
    }

    /**
     * Bit 0 of Flags marks the legend as admin-only. Flags 1 or 5 give true, and 2 or 4 give
     * false.
     */
    public static class StudentPropertyLegendData {
        public int PropNumber;
        public String Text;
        public int Flags;
        public String Updated;
        public long Upsecs;
    }

    public static class GradeLevelData {
        public int Position;
        public String Text;
        public String Updated;
        public long Upsecs;
    }

    /**
     * Value is mapped through Attendance.AttendanceValue.fromInteger. Unlike most legend kinds, an
     * entry is saved even when Text is empty, because the loop skips only null items.
     */
    public static class AttendanceLegendData {
        public int Value;
        public String Text;
        public String Updated;
        public long Upsecs;
    }

    /**
     * Same shape as AttendanceLegendData. The entry is saved as an AttendanceLegend with true
     * passed in the place where attendance legends pass false.
     */
    public static class CheckoutLegendData {
        public int Value;
        public String Text;
        public String Updated;
        public long Upsecs;
    }

    public static class AikaLegendData {
        public int Index;
        public String Text;
        public String Updated;
        public long Upsecs;
    }

    /**
     * Letter is turned into a BehaviorType with BehaviorType.fromIndex, both for teacher-level
     * legends and for class-level ones.
     */
    public static class BehaviorLegendData {
        public String Letter;
        public String Text;
        public String Updated;
        public long Upsecs;
    }

    public static class GradingLegendData {
        public String Letter;
        public String Text;
        /**
         * A boxed Double handed to setWeight as it is, so an absent weight arrives there as null.
         */
        public Double Weight;
        public String Updated;
        public long Upsecs;
    }

    /**
     * Grading symbol. Its term name is the teacher's current term for an admin-self teacher and
     * SchoolYear otherwise. MinValue and MaxValue are copied without any range check.
     */
    public static class GradingSymbolData {
        public int GradingSymbolId;
        public String UUID;
        public String Text;
        public String SchoolYear;
        public boolean IsSchool;
        public String SchoolTermUUID;
        public double MinValue, MaxValue;
        public boolean Overall;
        public String Updated;
        public long Upsecs;
    }

    public static class ScoreLegendData {
        public int ScoreValue;
        public double ScoreWeight;
        public String Text;
        public String Updated;
        public long Upsecs;
    }

    /**
     * Everything downloaded for one class: the class row and its school, class-wide attendance,
     * checkout and grading dates, class notes, class legends and grading symbols, events with
     * registrations, and the students with all their records.
     */
    public static class ClassStudentsData {

        public static class TeacherClassData {
            public int ClassId;
            public String ClassName;
            public String Grade;
            public String SchoolYear;
            public String SchoolTermUUID;
            public String Notes;
            public String CCode;
            public String State;
            public String City;
            public String UUID;
            public int SchoolId;
            public String SchoolName;
            /**
             * 0 turns self attendance off. Any nonzero value turns it on, 2 also turns on parent
             * attendance and 3 also turns on QR attendance.
             */
            public int SelfAttendance;
            public String AttendanceQRCode;
            /**
             * 1 means check-in questions, 2 means check-out questions, 3 means both, and any other
             * value means neither.
             */
            public int AttendanceQuestions;
            public String CheckInMSG;
            public String CheckOutMSG;
            public boolean IsSchool;
            public boolean HasImage;
            public long ImageUpsecs;
            public String ImageUpdated;
            public String Updated;
            public long Upsecs;
        }

        /**
         * A student's registration for one instance of an event, tied by EventUUID and the
         * student's web id. InstanceDate becomes a date int and RegFlags becomes an
         * EventRegistration.Repeat.
         */
        public static class StudentCalendarEventRegData {
            public String EventUUID;
            public int RegFlags;
            public int StudentId;
            public String InstanceDate;
            public String Updated;
            public long Upsecs;
        }

        /**
         * Repeat rule applied by processRepeat: a WeekNumber above 4 is stored as -1, WeekDays are
         * sorted, and each ExDates string becomes a date int.
         */
        public static class CalendarEventRepeat {
            public int Frequency;
            public int Interval;
            public List<Integer> WeekDays;
            public int WeekNumber;
            public String EndDate;
            public List<String> ExDates;
        }

        public static class CalendarEventData {
            public long EventId;
            public String Title;
            public String EventDate;
            public int Notify;
            public String UUID, FromUUID;
            public String URL, Location, Notes;
            public CalendarEventRepeat Repeat;
            /**
             * Start and end times are copied only when AllDay is false.
             */
            public long StartTimeMs;
            public long EndTimeMs;
            public boolean AllDay;
            public boolean IsSchoolEvent;
            public boolean HasImage;
            public String Updated;
            public long Upsecs;
        }

        /**
         * One student with every record in this class. Attendances and Checkouts share
         * AttendanceData and differ only by the checkout flag passed on. StudentNotes and
         * PrivateNotes likewise share StudentNoteData and differ only by the private flag.
         */
        public static class StudentAndScoresData {

            public static class StudentScoreData {
                public String StandardId;
                public int Value;
                public String Notes;
                public String Updated;
                public long Upsecs;
            }

            public static class StudentPropertyData {
                public int PropNumber;
                public String Text;
                public String Updated;
                public long Upsecs;
            }

            public static class StudentFullData {
                public String FirstName;
                public String LastName;
                public String FullName;
                /**
                 * The web id that links the same person across classes; _process reuses the first
                 * local id it gets for it.
                 */
                public int StudentId;
                public int TeacherId;
                public String SchoolYear;
                public String Grade;
                public String Phone;
                public String Gender;
                public String DateOfBirth;
                public String SSID;
                /**
                 * Notes become student property number 1 when no property 1 is in Properties. A
                 * non-null Deactivated becomes a Deactivation for this class.
                 */
                public String Notes;
                public String Deactivated;
                public String UUID;
                public boolean HasImage;
                public long ImageUpsecs;
                public String ImageUpdated;
                public String Updated;
                public long Upsecs;
            }

            /**
             * A Value of 0 takes the short path in processAttendance, which keeps only date and
             * notes. Any other value also carries created and update times, the self- and
             * guardian-reported flags and Answers. A CreatedMs of 0 is replaced by the update
             * time.
             */
            public static class AttendanceData {
                public ArrayList<Integer> Answers;
                public int Value;
                public String AttendanceDate;
                public String Notes;
                public String Updated;
                public long Upsecs;
                public long CreatedMs;
                public boolean SelfReported, GuardianReported;
            }

            public static class AikaData {
                public String ActivityDate;
                public int Index;
                /**
                 * StartTime is always converted with Utils.timeIntFromString. EndTime is converted
                 * only when it is non-null.
                 */
                public String StartTime;
                public String EndTime;
                public String Notes;
                public String UUID;
                public String Updated;
                public long Upsecs;
            }

            /**
             * Values maps behavior letters to values and must be non-null, since processBehavior
             * iterates its keys directly. Created is a time with zone; when it is null, the update
             * time is used instead.
             */
            public static class BehaviorData {
                public String BehaviorDate;
                public String Created;
                public HashMap<String, Integer> Values;
                public String Notes;
                public String UUID;
                public String Updated;
                public long Upsecs;
            }

            public static class GradingData {
                public String GradingDate;
                /**
                 * Maps grading letters to the student's score for GradingDate and must be
                 * non-null. Each letter's maximum comes from the class's GradingDateData for the
                 * same date.
                 */
                public HashMap<String, Double> Values;
                public String Notes;
                public String Updated;
                public long Upsecs;
            }

            public static class StudentNoteData {
                public int NoteId;
                public String NoteDate;
                public boolean HasImage;
                public String Text;
                public String Updated;
                public long Upsecs;
            }

            public StudentFullData StudentInfo;
            public List<StudentScoreData> Scores;
            public List<StudentPropertyData> Properties;
            public List<AttendanceData> Attendances;
            public List<AttendanceData> Checkouts;
            public List<AikaData> Activities;
            public List<BehaviorData> Behaviors;
            public List<GradingData> Gradings;
            public List<StudentNoteData> StudentNotes;
            public List<StudentNoteData> PrivateNotes;
        }

        public static class AttendanceQuestionData {
            public int Index;
            public String Text;
            public int Value;
            public boolean Hidden;
            public boolean CheckOut;
            public String Updated;
            public long Upsecs;
        }

        /**
         * Class-wide marker for a date with attendance taken. processAttendanceDate stores it as a
         * Present attendance that has no student.
         */
        public static class AttendanceDateData {
            public String AttendanceDate;
            public String Notes;
            public boolean MarkAllNotRecorded;
            public String Updated;
            public long Upsecs;
            public long CreatedMs;
        }

        public static class BehaviorDateData {
            public String BehaviorDate;
            public String Notes;
            public String Updated;
            public long Upsecs;
        }

        /**
         * Per-date class data: Values gives each letter's maximum value and Descs each letter's
         * description, stored as grading notes. Both maps must be non-null. processGradingDate
         * asserts that Notes is empty.
         */
        public static class GradingDateData {
            public String GradingDate;
            public HashMap<String, Double> Values;
            public HashMap<String, String> Descs;
            public String Notes;
            public String Updated;
            public long Upsecs;
        }

        public static class ClassNoteData {
            public int NoteId;
            public String NoteDate;
            public boolean HasImage;
            public String Text;
            public String Updated;
            public long Upsecs;
        }

        public TeacherClassData ClassInfo;
        public SchoolFullData SchoolInfo;
        public List<String> StandardIds;
        public List<AttendanceQuestionData> AttendanceQuestions;
        public List<AttendanceDateData> AttendanceDates;
        public List<AttendanceDateData> CheckoutDates;
        public List<BehaviorDateData> BehaviorDates;
        public List<GradingDateData> GradingDates;
        public List<ClassNoteData> ClassNotes;
        /**
         * Class-specific legend lists. When one of them is null, _process uses the teacher-level
         * list of the same kind. An empty list is kept as it is and leaves the class without
         * legends of that kind.
         */
        public List<GradingLegendData> GradingLegends;
        public List<GradingSymbolData> GradingSymbols;
        public List<BehaviorLegendData> BehaviorLegends;
        public List<AikaLegendData> ActivityLegends;
        public List<CheckoutLegendData> CheckoutLegends;
        public List<CalendarEventData> Events;
        public List<StudentCalendarEventRegData> CalendarEventReg;
        public List<StudentAndScoresData> Students;
    }

    public FullTeacherData TeacherInfo;
    public SchoolFullData SchoolInfo;
    public List<StudentPropertyLegendData> StudentPropLegends;
    public List<GradingLegendData> GradingLegends;
    public List<GradingSymbolData> GradingSymbols;
    public List<AttendanceLegendData> AttendanceLegends;
    public List<CheckoutLegendData> CheckoutLegends;
    public List<ScoreLegendData> Legends;
    public List<BehaviorLegendData> BehaviorLegends;
    public List<AikaLegendData> ActivityLegends;
    public List<GradeLevelData> GradeLevels;
    /**
     * Each year string becomes a school-year SchoolTerm whose dates come from
     * Utils.beginDateForSchoolYear and Utils.endDateForSchoolYear.
     */
    public List<String> AllSchoolYears;
    public List<SchoolTermData> AllSchoolTerms;
    public List<PeriodData> Periods;
    public List<ClassStudentsData> Classes;
    public List<StudentAccountData> StudentAccounts;
    /**
     * Events and registrations tied to no class, processed with a null class before the class
     * loop.
     */
    public List<ClassStudentsData.CalendarEventData> NoClassEvents;
    public List<ClassStudentsData.StudentCalendarEventRegData> NoClassEventReg;

    public int id;
    public String Updated;
    /**
     * Becomes the user's updated time at the end of a run that finishes without an exception.
     */
    public long Upsecs;

    /**
     * Replaces the current teacher's local data with this bundle. It returns at once when there is
     * no current user or teacher. Otherwise all writes happen between beginTransaction and
     * endTransaction, and setTransactionSuccessful is reached only when every step finished
     * without throwing. On an exception the method logs and reports it and returns normally, so a
     * caller sees no error.
     */
    @Override
    public void _process() {
        // Start time for the total duration logged at the end.
        final long tmStart = System.currentTimeMillis();
        final User user = App.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }

        final Teacher teacher = user.getTeacher();
        if (teacher == null) {
            return;
        }

        // These two clears run before beginTransaction, so they stay in effect even when the
        // rebuild below fails.
        App.getInstance().getWebService().clearPosts();
        teacher.getNewClassList().clear();

        getDb().beginTransaction();

        // Sums, over all classes, the milliseconds spent saving attendance dates, checkout dates
        // and grading dates. For example, 300 ms in one class and 1200 ms in another are logged as
        // 1.5s.
        long changeAttDatesTimeKeeper = 0;

        try {
            // The teacher's local data is deleted, and both the teacher's local id and the user's
            // link to it are reset to 0 before anything is rebuilt. The link is set again near the
            // end, once the teacher has been saved.
            Teacher.delete(teacher);

            teacher.setLocalId(0);
            user.setTeacherId(0);

            // Set before any helper reads getCurrentTermName; processPeriods and
            // processGradingSymbols use it for admin-self teachers.
            teacher.setCurrentTermName(teacher.termNameForDownload());

            // Student web id to local id. The first class that lists a student gives it a local
            // id. Each later class builds its own Student object, sets that same id on it, and
            // adds a class link with insertStudentInClass.
            HashMap<Integer, Long> studentsWebIdToLocalId = new HashMap<Integer, Long>();

            // Without TeacherInfo the teacher keeps its current fields, but the rest of the bundle
            // is still processed.
            if (TeacherInfo != null) {
                TeacherSettings settings = teacher.getSettings();
                teacher.setWebId(TeacherInfo.TeacherId);
                teacher.setFirstName(TeacherInfo.FirstName);
                teacher.setLastName(TeacherInfo.LastName);
                // Settings are reset to defaults before the four downloaded flag words are
                // applied, and they are saved right after the teacher.
                settings.setDefaults();
                settings.setJsonFlags1(TeacherInfo.Features);
                settings.setJsonFlags2(TeacherInfo.Features2);
                settings.setJsonFlags3(TeacherInfo.Features3);
                settings.setJsonFlags4(TeacherInfo.Features4);
                teacher.setNotes(TeacherInfo.Notes);
                teacher.setScoreType(TeacherInfo.ScoreType);
                teacher.setDefaultPassword(TeacherInfo.DefaultPassword);
                teacher.setThirdGender(TeacherInfo.ThirdGender);
                teacher.setUpdated(Dates.dateFromSeconds(TeacherInfo.Upsecs));
                teacher.setHasImage(TeacherInfo.HasImage);
                teacher.setImageUpdated(Dates.dateFromSeconds(TeacherInfo.ImageUpsecs));
                teacher._save();

                getDb().saveUserSettings(settings);

                // For a teacher that is not a school teacher, the user mirrors the teacher's names
                // and image, is linked to the teacher's local id and is saved here. For a school
                // teacher only the user's image flag changes, taken from the account, and the user
                // is saved at the end of the run.
                if (!App.getInstance().isSchoolTeacher()) {
                    user.setTeacherId(teacher.getLocalId());
                    user.setFirstName(teacher.getFirstName());
                    user.setLastName(teacher.getLastName());
                    user.setHasImage(TeacherInfo.HasImage);
                    user.setImageUpdated(Dates.dateFromSeconds(TeacherInfo.ImageUpsecs));
                    user.save();
                } else {
                    user.setHasImage(App.getInstance().getAccount().hasImage());
                }
            }

            // No existing-id map is passed, so every term gets a new local id. Restore is on, so a
            // download term whose name changed can be found again through its UUID.
            processSchoolTermsAndYears(teacher, AllSchoolTerms, AllSchoolYears, null, true);
            processPeriods(teacher, Periods, false);
            // useWebId is false, so new legends are built without looking up old ones. The
            // attendance and checkout legends saved here are read back for each class by the class
            // overload of processLegends.
            processLegends(teacher, GradeLevels, StudentPropLegends, AttendanceLegends, CheckoutLegends, ActivityLegends,
                    BehaviorLegends, GradingLegends, false);
            processGradingSymbols(teacher, null, GradingSymbols);
            // Class-free events and their registrations are saved with a null class.
            processCalendarEvents(teacher, null, NoClassEvents, false);
            processEventRegistrations(teacher, null, NoClassEventReg);

            for (ClassStudentsData classStudentsData : _safe(Classes)) {
                School school = null;
                // A class without SchoolInfo gets a null school. Classes that name the same school
                // share one local School, whose fields are overwritten by each class's copy in
                // turn.
                if (classStudentsData.SchoolInfo != null) {
                    school = School.findSchool(classStudentsData.SchoolInfo.SchoolName);
                    if (school == null) {
                        final String schoolName = classStudentsData.SchoolInfo.SchoolName;
                        school = new School(schoolName);
                    }
                    school.setWebId(classStudentsData.SchoolInfo.SchoolId);
                    school.setAddress(classStudentsData.SchoolInfo.Address);
                    school.setCountry(classStudentsData.SchoolInfo.CCode);
                    school.setState(classStudentsData.SchoolInfo.State);
                    school.setCity(classStudentsData.SchoolInfo.City);
                    school.setLatitude(classStudentsData.SchoolInfo.Latitude);
                    school.setLongitude(classStudentsData.SchoolInfo.Longitude);
                    school.setUpdated(Dates.dateFromSeconds(classStudentsData.SchoolInfo.Upsecs));
                    school.setHasImage(classStudentsData.SchoolInfo.HasImage);
                    school.setImageUpdated(Dates.dateFromSeconds(classStudentsData.SchoolInfo.ImageUpsecs));
                    school._save();
                }

                final SchoolClass schoolClass = processClass(classStudentsData.ClassInfo, teacher, school);
                // Maps each parsed grading date to that date's per-letter maxima. It is built
                // before the student loop because processGradings looks each grading's date up
                // here. When two entries parse to the same date, the later one wins.
                HashMap<Long, HashMap<String, Double>> gradingDateToValues = new HashMap<Long, HashMap<String, Double>>();
                for (ClassStudentsData.GradingDateData gradingDateData : _safe(classStudentsData.GradingDates)) {
                    long gradingDate = Dates.parseDate(gradingDateData.GradingDate);
                    gradingDateToValues.put(gradingDate, gradingDateData.Values);
                }
                for (ClassStudentsData.StudentAndScoresData studentAndScoresData : _safe(classStudentsData.Students)) {

                    final String firstName = studentAndScoresData.StudentInfo.FirstName;
                    final String lastName = studentAndScoresData.StudentInfo.LastName;
                    final String UUID = studentAndScoresData.StudentInfo.UUID;
                    // A fresh Student object per class, even for a student already seen in another
                    // class; only the local id is shared.
                    Student student = new Student(schoolClass, firstName, lastName, UUID);

                    if (studentsWebIdToLocalId.containsKey(studentAndScoresData.StudentInfo.StudentId)) {
                        student.setLocalId(studentsWebIdToLocalId.get(studentAndScoresData.StudentInfo.StudentId));
                        getDb().insertStudentInClass(student.getLocalId(), schoolClass.getLocalId());
                    }

                    student.setCurrentClass(schoolClass);
                    student.setTeacherId(teacher.getLocalId());

                    // Fills web id, grade, phone, gender, birth date, term, SSID and image fields
                    // before the save; the names and UUID were already given to the constructor.
                    processStudent(student, studentAndScoresData.StudentInfo);
                    student._save();

                    // Recorded after the save, so a student seen for the first time maps to the id
                    // that save produced.
                    studentsWebIdToLocalId.put(studentAndScoresData.StudentInfo.StudentId, student.getLocalId());

                    schoolClass.addStudent(student);

                    // The deactivation date is stored as a date int tied to this student and
                    // class; teacher.loadDeactivations after the class loop reads these back.
                    if (studentAndScoresData.StudentInfo.Deactivated != null) {
                        int deactivated = Utils.dateIntFromDate(Dates.toDate(studentAndScoresData.StudentInfo.Deactivated));
                        new Deactivation(deactivated, student, schoolClass)._save();
                    }

                    // Each record kind is saved only when its teacher setting is on. Checkouts and
                    // private notes reuse the attendance and note helpers with the flag set to
                    // true.
                    processStudentProperties(student, teacher, studentAndScoresData.Properties, studentAndScoresData.StudentInfo.Notes);
                    processAttendances(student, teacher, studentAndScoresData.Attendances, false);
                    processAttendances(student, teacher, studentAndScoresData.Checkouts, true);
                    processAikas(student, teacher, studentAndScoresData.Activities);
                    processBehaviors(student, teacher, studentAndScoresData.Behaviors);
                    processGradings(student, teacher, studentAndScoresData.Gradings, gradingDateToValues);
                    processStudentNotes(student, schoolClass, teacher, false, studentAndScoresData.StudentNotes);
                    processStudentNotes(student, schoolClass, teacher, true, studentAndScoresData.PrivateNotes);
                }

                // Only these three class-wide steps are counted in changeAttDatesTimeKeeper.
                long changeAttDatesStart = System.currentTimeMillis();
                processAttendanceDates(schoolClass, teacher, classStudentsData.AttendanceDates, false);
                processAttendanceDates(schoolClass, teacher, classStudentsData.CheckoutDates, true);
                processGradingDates(schoolClass, teacher, classStudentsData.GradingDates);
                changeAttDatesTimeKeeper += System.currentTimeMillis() - changeAttDatesStart;
                processClassNotes(schoolClass, teacher, classStudentsData.ClassNotes);
                // A class list replaces the teacher-level list only when it is non-null.
                processLegends(schoolClass, classStudentsData.ActivityLegends != null ? classStudentsData.ActivityLegends : ActivityLegends,
                        classStudentsData.BehaviorLegends != null ? classStudentsData.BehaviorLegends : BehaviorLegends,
                        classStudentsData.GradingLegends != null ? classStudentsData.GradingLegends : GradingLegends);
                processGradingSymbols(teacher, schoolClass, classStudentsData.GradingSymbols);
                processCalendarEvents(teacher, schoolClass, classStudentsData.Events, false);
                processEventRegistrations(teacher, schoolClass, classStudentsData.CalendarEventReg);
                processAttendanceQuestions(schoolClass, classStudentsData.AttendanceQuestions);
            }

            // Runs after every class is built, since processStudentAccount scans the students of
            // all the teacher's classes.
            processStudentAccount(teacher, StudentAccounts);
            teacher.loadDeactivations();

            // The user is relinked and saved, and the teacher saved again, inside the transaction,
            // so these writes are undone along with the rest if a later step fails.
            user.setTeacherId(teacher.getLocalId());
            user.setUpdated(Dates.dateFromSeconds(Upsecs));
            user.save();
            teacher._save();

            getDb().setTransactionSuccessful();

        } catch (final Exception e) {
            // The exception is logged and reported but not rethrown. The new rows are rolled back
            // and clearData already removed the old ones, so the teacher is emptied and its ids
            // set to 0.
            Log.e("_process", e.getLocalizedMessage(), e);
            Teacher.delete(teacher);
            teacher.setLocalId(0);
            user.setTeacherId(0);
            WebUtils.postException("GetTeacherDataUpdates", e);
        } finally {
            // Runs on success and on failure alike; only the success path has called
            // setTransactionSuccessful before it.
            getDb().endTransaction();
        }

        final long tmEnd = System.currentTimeMillis();

        // Times are printed in seconds; for example, 2350 ms appears as 2.35s.
        Log.d("AttendanceDates", "Time " + (float) changeAttDatesTimeKeeper / 1000.0 + "s");
        Log.d("process", "Time " + (float) (tmEnd - tmStart) / 1000.0 + "s");
    }

    /**
     * Returns an empty immutable list for null, so callers can loop without a null check. A
     * non-null list is returned as it is, so the loop sees the caller's own list.
     */
    private static <T> List<T> _safe(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * Rebuilds the holder's term list from scratch. The UUID of the user's download term is looked
     * up before the terms are deleted. existing maps names to local ids to keep, and null gives
     * every term 0.
     */
    public static void processSchoolTermsAndYears(SchoolTermHolder parent, List<SchoolTermData> termData, List<String> yearData, HashMap<String, Long> existing, boolean restore) {

        final User user = App.getInstance().getCurrentUser();
        final String termName = user.getTermNameForDownload();
        final String termUuid;
        if (termName != null) {
            termUuid = user.uuidFromTermName(termName);
        } else {
            termUuid = null;
        }

        // After this delete and the new empty list, the holder's list ends up with only the
        // downloaded terms and years.
        getDb().deleteAllSchoolTerms();

        parent.setSchoolTerms(new ArrayList<SchoolTerm>());

        processSchoolTerms(parent, termData, existing);

        // School years are skipped only when the account is a teacher database and the user is a
        // sample or read-write sample; every other combination processes them.
        if (!App.getInstance().getAccount().isTeacherDb() || (!user.isSample() && !user.isRwSample())) {
            processSchoolYears(parent, yearData, existing);
        }

        ArrayList<SchoolTerm> allTerms = parent.getSchoolTerms();

        // Sorted before the UUID search, so if several terms carried the saved UUID, the one last
        // in this order would set the name.
        Collections.sort(allTerms, new SchoolTerm.ReverseComparator());

        // A null result here means the saved name names no term after the rebuild, so the name is
        // recovered by matching the earlier UUID, ignoring case, and copied into the user's
        // download term and the holder's current and selected term.
        if (restore && termUuid != null && user.uuidFromTermName(termName) == null) {
            for (SchoolTerm term : allTerms) {
                if (termUuid.equalsIgnoreCase(term.getUuid())) {
                    final String strTermName = term.getName();
                    user.setTermNameForDownload(strTermName);
                    parent.setCurrentTermName(strTermName);
                    parent.setSelectedTermName(strTermName);
                }
            }
        }
    }

    /**
     * Each term keeps the local id listed for its name in existing. It gets 0 when existing is
     * null or lacks that name.
     */
    public static void processSchoolTerms(SchoolTermHolder parent, List<SchoolTermData> termData, HashMap<String, Long> existing) {
        for (SchoolTermData item : _safe(termData)) {
            long localId = 0;
            if (existing != null) {
                Long id = existing.get(item.Name);
                if (id != null) {
                    localId = id.longValue();
                }
            }
            processSchoolTerm(parent, localId, item);
        }
    }

    public static SchoolTerm processSchoolTerm(SchoolTermHolder parent, long localId, SchoolTermData item) {
        // The read-only flag is (IsReadOnly or Inactive) and not review mode: an inactive term is
        // read-only normally and editable in review mode. The school value False given here is
        // replaced by the downloaded IsSchoolVal below.
        SchoolTerm schoolTerm = new SchoolTerm(parent, item.Name, localId, Dates.parseDate(item.BeginDate), Dates
                .parseDate(item.EndDate), false, SchoolTerm.IsSchoolVal.False, (item.IsReadOnly || item.Inactive)
                && !App.getInstance().isReviewMode());
        schoolTerm.setIsSchoolVal(SchoolTerm.IsSchoolVal.fromInteger(item.IsSchoolVal));
        schoolTerm.setWebId(item.SchoolTermId);
        schoolTerm.setUuid(item.SchoolTermUUID);
        schoolTerm.setStudentCount(item.NumStudents);
        schoolTerm.setUpdated(Dates.dateFromSeconds(item.Upsecs));
        // The term joins the holder's list before it is saved.
        parent.getSchoolTerms().add(schoolTerm);
        schoolTerm._save();
        return schoolTerm;
    }

    public static void processSchoolYears(SchoolTermHolder parent, List<String> years, HashMap<String, Long> existing) {
        for (String year : _safe(years)) {
            long localId = 0;
            if (existing != null) {
                Long id = existing.get(year);
                if (id != null) {
                    localId = id.longValue();
                }
            }
            // Built with the school-year flag set, dates derived from the year string, never
            // read-only, and an updated time of 0.
            SchoolTerm schoolYear = new SchoolTerm(parent, year, localId, Utils
                    .beginDateForSchoolYear(year), Utils.endDateForSchoolYear(year), true,
                    SchoolTerm.IsSchoolVal.False, false);
            schoolYear.setUpdated(0);
            parent.getSchoolTerms().add(schoolYear);
            schoolYear._save();
        }
    }

    /**
     * With useWebId, a Period with the same web id is updated in place and keeps its term;
     * otherwise a new one is built. A new period's term is the current term for an admin-self
     * teacher and SchoolYear otherwise. Periods join the teacher's list only in the admin-self
     * case, but the list is sorted every time. _process passes false.
     */
    public static void processPeriods(Teacher teacher, List<PeriodData> periodData, boolean useWebId) {

        for (PeriodData item : _safe(periodData)) {
            if (TextUtils.isEmpty(item.Name)) {
                continue;
            }
            Period period = null;
            if (useWebId) {
                period = teacher.getPeriod(item.PeriodId);
            }
            if (period == null) {
                period = new Period(
                        teacher,
                        item.Name,
                        teacher.isAdminSelf() ? teacher.getCurrentTermName() : item.SchoolYear,
                        Dates.parseDate(item.BeginDate),
                        Dates.parseDate(item.EndDate));
            } else {
                period.setName(item.Name);
                period.setStartDate(Dates.parseDate(item.BeginDate));
                period.setEndDate(Dates.parseDate(item.EndDate));
            }

            period.setWebId(item.PeriodId);
            period.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            if (teacher.isAdminSelf()) {
                teacher.getPeriods().add(period);
            }
            period._save();
        }
        Collections.sort(teacher.getPeriods(), new Period.ReverseComparator());
    }

    /**
     * Saves teacher-level legends of seven kinds. With useWebId, an existing legend with the same
     * key is loaded and relabelled; otherwise a new one is made. Only student-property legends and
     * grade levels are collected and set on the teacher, replacing its lists; the other kinds are
     * only saved. Items with empty Text are skipped, except for attendance and checkout legends,
     * which skip only null items.
     */
    public static void processLegends(Teacher teacher, List<GradeLevelData> gradeLevelsData,
                                      List<StudentPropertyLegendData> studentPropLegendData,
                                      List<AttendanceLegendData> attendanceLegendsData, List<CheckoutLegendData> checkoutLegendsData,
                                      List<AikaLegendData> activityLegendsData,
                                      List<BehaviorLegendData> behaviorLegendsData,
                                      List<GradingLegendData> gradingLegendsData, boolean useWebId) {

        ArrayList<StudentPropertyLegend> studentPropLegends = new ArrayList<StudentPropertyLegend>();
        for (StudentPropertyLegendData item : _safe(studentPropLegendData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            StudentPropertyLegend l = null;
            if (useWebId) {
                l = getDb().loadStudentPropertyLegend(teacher, item.PropNumber, false);
            }
            if (l == null) {
                l = new StudentPropertyLegend(teacher, item.PropNumber);
            }
            l.setLabel(item.Text);
            l.setAdminOnly((item.Flags & 1) != 0);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
            studentPropLegends.add(l);
        }
        teacher.setStudentPropertyLegends(studentPropLegends);

        ArrayList<GradeLevel> gradeLevels = new ArrayList<GradeLevel>();
        for (GradeLevelData item : _safe(gradeLevelsData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            GradeLevel l = null;
            if (useWebId) {
                l = getDb().loadGradeLevel(teacher, item.Position, false);
            }
            if (l == null) {
                l = new GradeLevel(teacher, item.Position);
            }
            l.setLabel(item.Text);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
            gradeLevels.add(l);
        }
        teacher.setGradeLevels(gradeLevels);

        for (AttendanceLegendData item : _safe(attendanceLegendsData)) {
            if (item == null) {
                continue;
            }
            AttendanceLegend l = null;
            if (useWebId) {
                l = getDb().loadAttendanceLegend(teacher, Attendance.AttendanceValue.fromInteger(item.Value), false, false);
            }
            if (l == null) {
                l = new AttendanceLegend(teacher, Attendance.AttendanceValue.fromInteger(item.Value), false);
            }
            l.setLabel(item.Text);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
        }

        for (CheckoutLegendData item : _safe(checkoutLegendsData)) {
            if (item == null) {
                continue;
            }
            AttendanceLegend l = null;
            if (useWebId) {
                l = getDb().loadAttendanceLegend(teacher, Attendance.AttendanceValue.fromInteger(item.Value), true, false);
            }
            if (l == null) {
                l = new AttendanceLegend(teacher, Attendance.AttendanceValue.fromInteger(item.Value), true);
            }
            l.setLabel(item.Text);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
        }

        for (AikaLegendData item : _safe(activityLegendsData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            AikaLegend l = null;
            if (useWebId) {
                l = getDb().loadAikaLegend(teacher, item.Index, false);
            }
            if (l == null) {
                l = new AikaLegend(teacher, item.Index);
            }
            l.setLabel(item.Text);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
        }

        for (BehaviorLegendData item : _safe(behaviorLegendsData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            BehaviorLegend l = null;
            if (useWebId) {
                l = getDb().loadBehaviorLegend(teacher, BehaviorType.fromIndex(item.Letter), false);
            }
            if (l == null) {
                l = new BehaviorLegend(teacher, BehaviorType.fromIndex(item.Letter));
            }
            l.setLabel(item.Text);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
        }

        for (GradingLegendData item : _safe(gradingLegendsData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            GradingLegend l = null;
            if (useWebId) {
                l = getDb().loadGradingLegend(teacher,
                        Grading.GradingType.fromIndex(item.Letter), false);
            }
            if (l == null) {
                l = new GradingLegend(teacher, Grading.GradingType.fromIndex(item.Letter));
            }
            l.setLabel(item.Text);
            l.setWeight(item.Weight);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
        }
    }

    /**
     * Sets up one class's legends. Attendance and checkout legends are not downloaded per class:
     * the teacher's saved ones are loaded twice, sorted with Legend.Comparator and given to
     * initAttendanceNames. The two passes differ in the flag that the teacher-level code sets for
     * checkout legends. Activity, behavior and grading legends are created new for the class,
     * saved, sorted and given to the class's init name methods.
     */
    public static void processLegends(SchoolClass schoolClass, List<AikaLegendData> activityLegendsData,
                                      List<BehaviorLegendData> behaviorLegendsData, List<GradingLegendData> gradingLegendsData) {

        ArrayList<AttendanceLegend> attLegends = getDb().loadAttendanceLegends(schoolClass.getTeacher(), false, true);
        Collections.sort(attLegends, new Legend.Comparator());
        schoolClass.initAttendanceNames(attLegends, false, false);

        attLegends = getDb().loadAttendanceLegends(schoolClass.getTeacher(), true, true);
        Collections.sort(attLegends, new Legend.Comparator());
        schoolClass.initAttendanceNames(attLegends, false, true);

        ArrayList<AikaLegend> legends = new ArrayList<AikaLegend>();
        for (AikaLegendData item : _safe(activityLegendsData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            AikaLegend l = new AikaLegend(schoolClass, item.Index);
            l.setLabel(item.Text);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
            legends.add(l);
        }
        Collections.sort(legends, new Legend.Comparator());
        schoolClass.initAikaNames(legends);

        ArrayList<BehaviorLegend> behLegends = new ArrayList<BehaviorLegend>();
        for (BehaviorLegendData item : _safe(behaviorLegendsData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            BehaviorLegend l = new BehaviorLegend(schoolClass, BehaviorType.fromIndex(item.Letter));
            l.setLabel(item.Text);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
            behLegends.add(l);
        }
        Collections.sort(behLegends, new Legend.Comparator());
        schoolClass.initBehaviorNames(behLegends);

        ArrayList<GradingLegend> gradLegends = new ArrayList<GradingLegend>();
        for (GradingLegendData item : _safe(gradingLegendsData)) {
            if (TextUtils.isEmpty(item.Text)) {
                continue;
            }
            GradingLegend l = new GradingLegend(schoolClass,
                    Grading.GradingType.fromIndex(item.Letter));
            l.setLabel(item.Text);
            l.setWeight(item.Weight);
            l.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            l._save();
            gradLegends.add(l);
        }
        Collections.sort(gradLegends, new Legend.Comparator());
        schoolClass.initGradingNames(gradLegends);
    }

    /**
     * Saves one GradingSymbol per item, with no lookup of existing ones, and registers it through
     * gs.add. A null schoolClass, as in the call before the class loop, gives teacher-level
     * symbols.
     */
    public static void processGradingSymbols(Teacher teacher, SchoolClass schoolClass,
                                             List<GradingSymbolData> legendsData) {

        for (GradingSymbolData item : _safe(legendsData)) {
            GradingSymbol gs = new GradingSymbol(teacher, schoolClass, item.SchoolYear, item.Overall);
            gs.setWebId(item.GradingSymbolId);
            gs.setUuid(item.UUID);
            gs.setText(item.Text);
            gs.setTermName(teacher.isAdminSelf() ? teacher.getCurrentTermName() : item.SchoolYear);
            gs.setMinValue(item.MinValue);
            gs.setMaxValue(item.MaxValue);
            gs.setOverall(item.Overall);
            gs.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            gs._save();
            gs.add(teacher, schoolClass);
        }
    }

    /**
     * Builds and saves a SchoolClass, and adds it to the teacher when the teacher is non-null.
     */
    public static SchoolClass processClass(ClassStudentsData.TeacherClassData classInfo, Teacher teacher,
                                           School school) {

        final SchoolClass schoolClass = new SchoolClass(teacher, school, classInfo.ClassName, classInfo.UUID);
        schoolClass.setTermName(classInfo.SchoolYear);
        schoolClass.setTermUuid(classInfo.SchoolTermUUID);
        schoolClass.setWebId(classInfo.ClassId);
        schoolClass.setNotes(classInfo.Notes);
        // Tracing SelfAttendance: 0 leaves all three off, 1 sets self only, 2 sets self and
        // parent, and 3 sets self and QR.
        boolean selfAttendance = classInfo.SelfAttendance != 0;
        schoolClass.setSelfAttendance(selfAttendance);
        schoolClass.setParentAttendance(classInfo.SelfAttendance == 2);
        schoolClass.setAttendanceQR(classInfo.SelfAttendance == 3);
        // Tracing AttendanceQuestions: 3 sets both flags, 1 only check-in, 2 only check-out, and 0
        // neither.
        boolean checkinQuestions = classInfo.AttendanceQuestions == 1 || classInfo.AttendanceQuestions == 3;
        boolean checkoutQuestions = classInfo.AttendanceQuestions == 2 || classInfo.AttendanceQuestions == 3;
        schoolClass.setCheckinQuestions(checkinQuestions);
        schoolClass.setCheckoutQuestions(checkoutQuestions);
        schoolClass.setAttendanceQRCode(classInfo.AttendanceQRCode);
        schoolClass.setCheckinMsg(classInfo.CheckInMSG);
        schoolClass.setCheckoutMsg(classInfo.CheckOutMSG);
        schoolClass.setUpdated(Dates.dateFromSeconds(classInfo.Upsecs));
        schoolClass.setHasImage(classInfo.HasImage);
        schoolClass.setImageUpdated(Dates.dateFromSeconds(classInfo.ImageUpsecs));
        schoolClass._save();
        if (teacher != null) {
            teacher.addClass(schoolClass);
        }
        return schoolClass;
    }

    /**
     * Saves every downloaded property; property number 1 also serves the student's notes. When
     * notes are non-empty and no property 1 came down, a property 1 is created from the notes, and
     * legend 1 is created with the localized additional-info label if none loads. For example,
     * notes with properties 2 and 3 give three properties. Notes alongside a downloaded property 1
     * are dropped.
     */
    public static void processStudentProperties(Student student, Teacher teacher,
                                                List<ClassStudentsData.StudentAndScoresData.StudentPropertyData> propData,
                                                String studentNotes) {

        boolean additionalInfoFound = false;
        for (ClassStudentsData.StudentAndScoresData.StudentPropertyData item : _safe(propData)) {
            processStudentProperty(item, student);
            if (item.PropNumber == 1) {
                additionalInfoFound = true;
            }
        }

        if (!TextUtils.isEmpty(studentNotes) && !additionalInfoFound) {
            StudentPropertyLegend l = getDb().loadStudentPropertyLegend(teacher, 1,
                    true);
            if (l == null) {
                l = new StudentPropertyLegend(teacher, 1);
                String legendName = App.getInstance().getResources().getString(R.string.additional_info);
                l.setLabel(legendName);
                l._save();
            }
            StudentProperty property = new StudentProperty(student, studentNotes, 1);
            property._save();
        }
    }

    public static void processStudentProperty(ClassStudentsData.StudentAndScoresData.StudentPropertyData item,
                                              Student student) {
        // A null item is reported through Utils.wtf and skipped, so the remaining properties are
        // still saved.
        if (item == null) {
            Utils.wtf();
            return;
        }

        StudentProperty property = new StudentProperty(student, item.Text, item.PropNumber);
        property.setUpdated(Dates.dateFromSeconds(item.Upsecs));
        property._save();
    }

    public static void processAttendanceDates(SchoolClass schoolClass, Teacher teacher,
                                              List<ClassStudentsData.AttendanceDateData> attendanceData, boolean checkout) {

        // Nothing is saved when attendance tracking is off; checkout dates use the same setting.
        if (!teacher.getSettings().isTrackAttendance()) {
            return;
        }

        for (ClassStudentsData.AttendanceDateData item : _safe(attendanceData)) {
            processAttendanceDate(item, schoolClass, checkout);
        }
    }

    public static void processAttendances(Student student, Teacher teacher,
                                          List<ClassStudentsData.StudentAndScoresData.AttendanceData> attendanceData, boolean checkout) {

        if (!teacher.getSettings().isTrackAttendance()) {
            return;
        }

        for (ClassStudentsData.StudentAndScoresData.AttendanceData item : _safe(attendanceData)) {
            processAttendance(item, student, checkout);
        }
    }

    public static void processAttendanceQuestions(SchoolClass schoolClass,
                                                  List<ClassStudentsData.AttendanceQuestionData> questionData) {
        for (ClassStudentsData.AttendanceQuestionData item : _safe(questionData)) {
            processAttendanceQuestion(item, schoolClass);
        }
    }

    /**
     * No lookup is done, so two questions with the same Index are both saved.
     */
    public static void processAttendanceQuestion(ClassStudentsData.AttendanceQuestionData item,
                                                 SchoolClass schoolClass) {

        AttendanceQuestion attendanceQuestion = new AttendanceQuestion();
        attendanceQuestion.setIndex(item.Index);
        attendanceQuestion.setText(item.Text);
        attendanceQuestion.setValue(item.Value);
        attendanceQuestion.setSchoolClass(schoolClass);
        attendanceQuestion.setHidden(item.Hidden);
        attendanceQuestion.setCheckout(item.CheckOut);
        attendanceQuestion.setUpdated(Dates.dateFromSeconds(item.Upsecs));
        attendanceQuestion._save();
    }

    public static void processAikas(Student student, Teacher teacher,
                                    List<ClassStudentsData.StudentAndScoresData.AikaData> aikaData) {

        // Activity records are dropped entirely when activity tracking is off.
        if (!teacher.getSettings().isTrackAika()) {
            return;
        }

        for (ClassStudentsData.StudentAndScoresData.AikaData item : _safe(aikaData)) {
            processAika(item, student);
        }
    }

    public static void processBehaviors(Student student, Teacher teacher,
                                        List<ClassStudentsData.StudentAndScoresData.BehaviorData> behaviorData) {

        if (!teacher.getSettings().isTrackBehavior()) {
            return;
        }

        for (ClassStudentsData.StudentAndScoresData.BehaviorData item : _safe(behaviorData)) {
            processBehavior(item, student);
        }
    }

    /**
     * gradingValues is the date-to-maxima map built in _process. newOnes is passed as null, so
     * only the class's per-date values can supply a maximum.
     */
    public static void processGradings(Student student, Teacher teacher,
                                       List<ClassStudentsData.StudentAndScoresData.GradingData> gradingData,
                                       HashMap<Long, HashMap<String, Double>> gradingValues) {

        if (!teacher.getSettings().isTrackGrading()) {
            return;
        }

        for (ClassStudentsData.StudentAndScoresData.GradingData item : _safe(gradingData)) {
            processGrading(item, student, gradingValues, null);
        }
    }

    public static void processGradingDates(SchoolClass schoolClass, Teacher teacher,
                                           List<ClassStudentsData.GradingDateData> gradingData) {

        if (!teacher.getSettings().isTrackGrading()) {
            return;
        }

        for (ClassStudentsData.GradingDateData item : _safe(gradingData)) {
            processGradingDate(item, schoolClass);
        }
    }

    public static void processClassNotes(SchoolClass schoolClass, Teacher teacher,
                                         List<ClassStudentsData.ClassNoteData> notesData) {

        if (!teacher.getSettings().isClassNotes()) {
            return;
        }

        for (ClassStudentsData.ClassNoteData item : _safe(notesData)) {
            processClassNote(item, schoolClass);
        }
    }

    public static void processStudentNotes(Student student, SchoolClass schoolClass,
                                           Teacher teacher, boolean isPrivate, List<ClassStudentsData.StudentAndScoresData.StudentNoteData> notesData) {

        // The private flag picks the gate: private notes need isPrivateNotes, and other notes need
        // isStudentNotes.
        if (isPrivate && !teacher.getSettings().isPrivateNotes()) {
            return;
        } else if (!isPrivate && !teacher.getSettings().isStudentNotes()) {
            return;
        }

        for (ClassStudentsData.StudentAndScoresData.StudentNoteData item : _safe(notesData)) {
            processStudentNote(item, student, schoolClass, isPrivate);
        }
    }

    public static void processCalendarEvents(Teacher teacher, SchoolClass schoolClass,
                                             List<ClassStudentsData.CalendarEventData> eventsData, boolean privateEvents) {

        // A null teacher skips the settings gate, so every event is processed. _process passes its
        // non-null teacher and privateEvents false.
        if (teacher != null && !teacher.getSettings().isCalendar()) {
            return;
        }

        for (ClassStudentsData.CalendarEventData item : _safe(eventsData)) {
            processEvent(item, teacher, schoolClass, privateEvents, false);
        }
    }

    public static void processAttendanceDate(ClassStudentsData.AttendanceDateData item,
                                             SchoolClass schoolClass, boolean checkout) {
        // class-level attendance entry without a student
        long date = Dates.parseDate(item.AttendanceDate);
        // The update time doubles as the created time when CreatedMs is 0; for example, Upsecs 60
        // with CreatedMs 0 gives both the value Dates.dateFromSeconds(60).
        long updated = Dates.dateFromSeconds(item.Upsecs);
        // The student is null and the value is Present, so the row records only that the class has
        // attendance on this date.
        Attendance attendance = new Attendance(null, 0, 0, checkout);
        attendance.setValue(Attendance.AttendanceValue.Present);
        attendance.setDate(date);
        long created = item.CreatedMs != 0 ? item.CreatedMs : updated;
        attendance.setCreated(created);
        attendance.setSchoolClass(schoolClass);
        attendance.setUpdated(updated);
        attendance._save();
    }

    public static void processAttendance(ClassStudentsData.StudentAndScoresData.AttendanceData item,
                                         Student student, boolean checkout) {

        if (item == null) {
            Utils.wtf();
            return;
        }

        Attendance attendance = new Attendance(student, Attendance.AttendanceValue
                .fromInteger(item.Value), 0, 0, checkout);

        // The zero path sets no created or update time, reported flags or answers.
        if (item.Value == 0) {
            attendance.setDate(Dates.parseDate(item.AttendanceDate));
            attendance.setNotes(item.Notes);
        } else {
            long updated = Dates.dateFromSeconds(item.Upsecs);
            long created = item.CreatedMs != 0 ? item.CreatedMs : updated;
            attendance.setDate(Dates.parseDate(item.AttendanceDate));
            attendance.setCreated(created);
            attendance.setNotes(item.Notes);
            attendance.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            attendance.setSelfReported(item.SelfReported);
            attendance.setParentReported(item.GuardianReported);
            attendance.setAnswers(item.Answers);
        }
        attendance._save();
    }

    /**
     * Builds and saves one Aika per item for the student, with the downloaded UUID and the
     * converted date and times.
     */
    public static void processAika(ClassStudentsData.StudentAndScoresData.AikaData item,
                                   Student student) {

        Aika aika = new Aika(student, item.Index);
        aika.setUuid(item.UUID);
        aika.setDate(Dates.parseDate(item.ActivityDate));
        aika.setStartTimeInt(Utils.timeIntFromString(item.StartTime));
        if (item.EndTime != null) {
            aika.setEndTimeInt(Utils.timeIntFromString(item.EndTime));
        }
        aika.setUpdated(Dates.dateFromSeconds(item.Upsecs));
        aika.setNotes(item.Notes);
        aika._save();
    }

    public static void processClassNote(ClassStudentsData.ClassNoteData item,
                                        SchoolClass schoolClass) {

        // Each class note is saved as a new ClassNote whose web id is NoteId.
        ClassNote note = new ClassNote();
        note.setSchoolClass(schoolClass);
        note.setWebId(item.NoteId);
        note.setDate(Dates.parseDate(item.NoteDate));
        note.setText(item.Text);
        note.setUpdated(Dates.dateFromSeconds(item.Upsecs));
        note.setImageUpdated(Dates.dateFromSeconds(item.Upsecs));
        note.setHasImage(item.HasImage);
        note._save();
    }

    public static void processStudentNote(ClassStudentsData.StudentAndScoresData.StudentNoteData item,
                                          Student student, SchoolClass schoolClass, boolean isPrivate) {

        StudentNote note = new StudentNote();
        note.setStudent(student);
        note.setSchoolClass(schoolClass);
        note.setWebId(item.NoteId);
        note.setDate(Dates.parseDate(item.NoteDate));
        note.setText(item.Text);
        note.setUpdated(Dates.dateFromSeconds(item.Upsecs));
        note.setImageUpdated(Dates.dateFromSeconds(item.Upsecs));
        note.setHasImage(item.HasImage);
        // The private flag is the only difference between the two note lists.
        note.setPrivate(isPrivate);
        note._save();
    }

    public static void processStudent(Student student,
                                      ClassStudentsData.StudentAndScoresData.StudentFullData item) {

        student.setWebId(item.StudentId);
        student.setGrade(item.Grade);
        student.setPhone(item.Phone);
        student.setGender(Student.Gender.fromShortString(item.Gender));
        // A null birth date leaves the student's date of birth unset.
        if (item.DateOfBirth != null) {
            student.setDateOfBirth(Dates.parseDate(item.DateOfBirth));
        }
        student.setTermName(item.SchoolYear);
        student.setSSID(item.SSID);
        student.setUpdated(Dates.dateFromSeconds(item.Upsecs));
        student.setHasImage(item.HasImage);
        student.setImageUpdated(Dates.dateFromSeconds(item.ImageUpsecs));
    }

    /**
     * Scans every student of every class for each account, so the cost grows with accounts times
     * students. A student listed in several classes is a separate Student object per class, and
     * every copy with the matching web id is updated and saved. An account matching no student
     * changes nothing.
     */
    public static void processStudentAccount(Teacher teacher, List<StudentAccountData> accountData) {

        for (StudentAccountData item : _safe(accountData)) {
            for (SchoolClass schoolClass : teacher.getClasses()) {
                for (Student student : schoolClass.getStudents()) {
                    if (item.StudentId == student.getWebId()) {
                        if (item.NonemailAccount != 0) {
                            student.setNonEmail(item.Email);
                            student.setNonEmailUserWebId(item.StudentAccountId);
                        } else {
                            student.setEmail(item.Email);
                            student.setEmailUserWebId(item.StudentAccountId);
                            student.setInvited(item.Invited);
                        }
                        student._save();
                    }
                }
            }
        }
    }

    /**
     * Builds and saves a new Event. studentPrivateEvent and isOtherSchoolEvent are stored as
     * given; start and end times are copied only for events that are not all-day, and the repeat
     * rule only when present.
     */
    public static void processEvent(ClassStudentsData.CalendarEventData data, Teacher teacher,
                                    SchoolClass schoolClass, boolean studentPrivateEvent, boolean isOtherSchoolEvent) {
        Event event = new Event();
        event.setStudentPrivateEvent(studentPrivateEvent);
        event.setOtherSchoolEvent(isOtherSchoolEvent);
        event.setTeacher(teacher);
        event.setSchoolClass(schoolClass);
        event.setWebId(data.EventId);
        event.setUuid(data.UUID);
        event.setDate(Dates.toDate(data.EventDate));
        event.setTitle(data.Title);
        event.setLocation(data.Location);
        event.setUrl(data.URL);
        event.setNotes(data.Notes);
        event.setAllDay(data.AllDay);
        if (!data.AllDay) {
            event.setStartTime(data.StartTimeMs);
            event.setEndTime(data.EndTimeMs);
        }

        if (data.Repeat != null) {
            processRepeat(event, data.Repeat);
        }
        // Any nonzero Notify turns notification on.
        event.setNotify(data.Notify != 0);
        event.setSchoolEvent(data.IsSchoolEvent);
        event.setHasImage(data.HasImage);
        event.setUpdated(Dates.dateFromSeconds(data.Upsecs));
        event.setImageUpdated(Dates.dateFromSeconds(data.Upsecs));
        event._save();
    }

    /**
     * Copies the repeat rule onto the event. WeekNumber 3 is kept, while 5 becomes -1; values of 4
     * or below, negatives included, pass through. The WeekDays cast requires the list to be an
     * ArrayList at run time. A null ExDates gives an empty exception-date list.
     */
    public static void processRepeat(Event event, ClassStudentsData.CalendarEventRepeat repeat) {
        event.setFrequencyInt(repeat.Frequency);
        event.setInterval(repeat.Interval);
        int weekNumber;
        if (repeat.WeekNumber <= 4) {
            weekNumber = repeat.WeekNumber;
        } else {
            weekNumber = -1;
        }
        event.setWeekNumber(weekNumber);
        if (!TextUtils.isEmpty(repeat.EndDate)) {
            event.setEndDate(Dates.toDate(repeat.EndDate));
        }
        if (repeat.WeekDays != null) {
            event.setWeekDays((ArrayList<Integer>) repeat.WeekDays);
            Collections.sort(event.getWeekDays());
        }

        ArrayList<Integer> exDates = new ArrayList<Integer>();
        for (String exDate : _safe(repeat.ExDates)) {
            exDates.add(Utils.dateIntFromDate(Dates.toDate(exDate)));
        }
        event.setExDates(exDates);
    }

    public static void processEventRegistrations(Teacher teacher, SchoolClass schoolClass, List<ClassStudentsData.StudentCalendarEventRegData> eventRegData) {
        if (!teacher.getSettings().isEventRegistrations()) {
            return;
        }

        for (ClassStudentsData.StudentCalendarEventRegData item : _safe(eventRegData)) {
            processEventRegistration(item, false);
        }
    }

    /**
     * Saves one EventRegistration; the int RegFlags is widened to long for
     * EventRegistration.Repeat.fromLong.
     */
    public static void processEventRegistration(ClassStudentsData.StudentCalendarEventRegData item, boolean isOtherSchoolEvent) {
        EventRegistration eventReg = new EventRegistration();
        eventReg.setOtherSchoolEvent(isOtherSchoolEvent);
        eventReg.setEventUuid(item.EventUUID);
        eventReg.setStudentWebId(item.StudentId);
        eventReg.setDateInt(Utils.dateIntFromDate(Dates.toDate(item.InstanceDate)));
        eventReg.setRepeat(EventRegistration.Repeat.fromLong(item.RegFlags));
        eventReg._save();
    }


    /**
     * Saves one Behavior per key of Values, all sharing the item's UUID, date, created time and
     * update time, plus one Notes row with the same UUID and times. For example, two letters give
     * three rows. Created falls back to the update time when the item has none.
     */
    public static void processBehavior(ClassStudentsData.StudentAndScoresData.BehaviorData item, Student student) {
        long date = Dates.parseDate(item.BehaviorDate);
        long updated = Dates.dateFromSeconds(item.Upsecs);
        long created = item.Created != null ? Dates.parseTimeWithTimeZone(item.Created) : updated;
        for (String letter : item.Values.keySet()) {
            Behavior behavior = new Behavior(student, BehaviorType.fromIndex(letter), item.UUID);
            behavior.setValue(item.Values.get(letter));
            behavior.setDate(date);
            behavior.setCreated(created);
            behavior.setUpdated(updated);
            behavior._save();
        }
        Behavior behavior = new Behavior(student, BehaviorType.Notes, item.UUID);
        behavior.setDate(date);
        behavior.setCreated(created);
        behavior.setNotes(item.Notes);
        behavior.setUpdated(updated);
        behavior._save();
    }

    /**
     * Saves one Grading per letter plus one Notes row for the date. A letter's maximum comes first
     * from gradingValues for the same date, then from newOnes by grading type; when neither has
     * it, the maximum is not set. For example, with gradingValues holding 50 for letter A on that
     * date, a grading of A and B gives A maximum 50 and leaves B's maximum unset.
     */
    public static void processGrading(ClassStudentsData.StudentAndScoresData.GradingData item, Student student, HashMap<Long, HashMap<String, Double>> gradingValues, HashMap<GradingType, Double> newOnes) {
        long date = Dates.parseDate(item.GradingDate);
        long updated = Dates.dateFromSeconds(item.Upsecs);
        for (String letter : item.Values.keySet()) {
            Grading grading = new Grading(student, GradingType.fromIndex(letter), date);
            grading.setValue(item.Values.get(letter));
            grading.setUpdated(updated);
            HashMap<String, Double> map = gradingValues.get(date);
            Double maxVal = null;
            if (map != null) {
                maxVal = map.get(letter);
            }
            if (maxVal == null && newOnes != null) {
                maxVal = newOnes.get(GradingType.fromIndex(letter));
            }
            if (maxVal != null) {
                grading._setMaxValue(maxVal);
            }
            grading._save();
        }
        Grading grading = new Grading(student, GradingType.Notes, date);
        grading.setNotes(item.Notes);
        grading.setUpdated(updated);
        grading._save();
    }

    /**
     * Saves class-wide grading rows for one date, with no student. Each non-empty description
     * first makes a row with maximum 100 and the description as notes. Each Values entry other
     * than 100 then sets the maximum, reusing that row when the type already has one, so a type
     * gets one row carrying both. For example, Descs of A, with Values of A 50 and B 100, give one
     * A row with the notes and maximum 50, and nothing for B.
     */
    public static void processGradingDate(ClassStudentsData.GradingDateData item,
                                          SchoolClass schoolClass) {
        HashMap<GradingType, Grading> alsoNotes = new HashMap<GradingType, Grading>();
        for (String key : item.Descs.keySet()) {
            String val = item.Descs.get(key);
            if (TextUtils.isEmpty(val)) {
                continue;
            }
            Grading grading = new Grading();
            final GradingType type = GradingType.fromIndex(key);
            grading.setGradingType(type);
            grading.setValue(Grading.NOT_RECORDED);
            grading.setMaxValue(100);
            grading.setDate(Dates.parseDate(item.GradingDate));
            grading.setClassId(schoolClass.getLocalId());
            grading.setNotes(val);
            grading.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            grading._save();
            alsoNotes.put(type, grading);
        }
        for (String key : item.Values.keySet()) {
            double val = item.Values.get(key);
            // A maximum of 100 is skipped because rows created from Descs already use 100.
            if (val == 100) {
                continue;
            }
            final GradingType type = GradingType.fromIndex(key);
            Grading grading = alsoNotes.get(type);
            if (grading == null) {
                grading = new Grading();
                grading.setUpdated(Dates.dateFromSeconds(item.Upsecs));
            }
            grading.setGradingType(type);
            grading.setValue(Grading.NOT_RECORDED);
            grading.setMaxValue(val);
            grading.setDate(Dates.parseDate(item.GradingDate));
            grading.setClassId(schoolClass.getLocalId());
            // Keeps the later of the row's update time and the item's; for a reused row both
            // values equal the item's time.
            grading.setUpdated(Math.max(grading.getUpdated(), Dates.dateFromSeconds(item.Upsecs)));
            grading._save();
        }
        Utils.assertTrue(TextUtils.isEmpty(item.Notes));
    }

    /**
     * Each call goes through App.getInstance() to get the database helper, so every static helper
     * and _process use whatever DbHelper the App returns.
     */
    public static DbHelper getDb() {
        return App.getInstance().getDb();
    }
}
