/*
 * Builds the upload body that sends a teacher's locally changed records to the server. It starts
 * with the teacher's own info, then walks each class, its students and their per-student records,
 * and ends with teacher-wide legends, terms, periods and symbols. Each record sits in a holder
 * whose Change code is "W" for modified entries, "D" for deleted ones and "N" for entries sent
 * only to identify a parent. A second constructor builds a request to delete one student from a
 * class, or one whole class. Building has side effects. Deleted local objects and changed images
 * are registered with the WebService against the passed WebRequest, and classes with new items are
 * recorded in the teacher's new-class list. The list builders return null when nothing changed,
 * and the main constructor uses that to decide whether a class needs to be sent.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Calendars;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Account;
import org.zaldatro.trackccforandroid.objects.Aika;
import org.zaldatro.trackccforandroid.objects.AikaLegend;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceLegend;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.Behavior;
import org.zaldatro.trackccforandroid.objects.BehaviorLegend;
import org.zaldatro.trackccforandroid.objects.ClassNote;
import org.zaldatro.trackccforandroid.objects.Deactivation;
import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.GradeLevel;
import org.zaldatro.trackccforandroid.objects.Grading;
import org.zaldatro.trackccforandroid.objects.GradingLegend;
import org.zaldatro.trackccforandroid.objects.GradingSymbol;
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
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.WebTeacherData;

/**
 * Root of the request body. Its public fields are assigned here and never read in this code, which
 * is why they carry unused-suppressions. Their names and nesting give the request its structure.
 * The main constructor fills them for a full change upload; the (studentId, classId, request)
 * constructor fills them for a single deletion.
 */
public class PostTeacherDataRequest {
    /** This is a gigantic class with nested classes, many of which are very large themselves. */

    @SuppressWarnings("unused")
    public String EmailAddress;

    /**
     * The account name, password and version come from App, not from the User passed to the
     * constructor. Both constructors fill them the same way.
     */
    @SuppressWarnings("unused")
    public String Password;

    @SuppressWarnings("unused")
    public String Version;

    /**
     * Boxed, so it stays null rather than 0 unless app.isAdminAsTeacher() is true. In that case it
     * holds app.getAdminAsTeacherWebId().
     */
    @SuppressWarnings("unused")
    public Long AdminAsTeacher;

    /**
     * Copied from app.isSchoolTeacher(). The same value is also written into the teacher, class
     * and student records.
     */
    @SuppressWarnings("unused")
    public boolean IsSchool;    // is school teacher

    /**
     * Device clock reading with time zone, taken as the last step of each constructor, after all
     * data has been gathered.
     */
    @SuppressWarnings("unused")
    public String DeviceTime;

    /**
     * Holds WebService.getLastUpdated() as read when the request is built.
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public long UpMs;

    /**
     * Always set by both constructors, together with its TeacherInfo.
     */
    @SuppressWarnings("unused")
    public _TeacherData TeacherData;


    /**
     * Container for everything sent about one teacher. Each list or array field stays null unless
     * at least one entry of that kind was found. Builders create the collection only when the
     * first entry exists, so a null field means nothing of that kind is sent.
     */
    public static class _TeacherData {

        /**
         * Always present. Its Change code decides whether the server receives the full teacher
         * record or only identity and flag fields.
         */
        public _TeacherData._TeacherInfo TeacherInfo;

        public static class _TeacherInfo  {
            /**
             * "W" only when the teacher is modified and the account has full access. Otherwise
             * "N", and in that case only the image flag, score type and feature words are filled.
             */
            public String Change;

            public _TeacherInfo._FullTeacherData Data;

            /**
             * TeacherId is always filled. Names, year, notes, default password, third gender and
             * Updated are filled only in the full-access modified case. In every other case those
             * fields stay null.
             */
            public static class _FullTeacherData {
                public int TeacherId;
                public String FirstName;
                public String LastName;
                public String FullName;
                public boolean IsSchool;
                public String CurrentYear;
                public String DefaultPassword;
                public String ThirdGender;
                public String Updated;
                public String ImageUpdated;
                public String Notes;
                public boolean HasImage;
                public int ScoreType;
                /**
                 * The four feature words copy getJsonFlags1 through getJsonFlags4 from the
                 * teacher's settings. They are sent in both branches, so the server always
                 * receives the current flags.
                 */
                public int Features;
                public int Features2;
                public int Features3;
                public int Features4;
            }
        }

        /**
         * Filled only for full-access accounts, from terms modified since the current user's last
         * upload time.
         */
        public List<_SchoolTermData> SchoolTerms;
        public static class _SchoolTermData {
            public String Change;
            public WebTeacherData.SchoolTermData Data;
        }

        public List<_StudentPropertyLegendData> StudentPropLegends;
        public static class _StudentPropertyLegendData {
            public String Change;
            public WebTeacherData.StudentPropertyLegendData Data;
        }

        /**
         * Filled only for full-access accounts. It stays null when loadModifiedGradeLevels returns
         * nothing.
         */
        public List<_GradeLevelData> GradeLevels;
        public static class _GradeLevelData {
            public String Change;
            public WebTeacherData.GradeLevelData Data;
        }

        /**
         * Periods use their own PeriodData shape rather than a WebTeacherData one. A renamed
         * period produces two entries here: a write under the new name and a delete under the old
         * one.
         */
        public List<_Period> Periods;
        public static class _Period {
            public String Change;
            public _Period.PeriodData Data;
            public static class PeriodData {
                public String Name;
                public boolean IsSchool;
                public String SchoolYear;
                public String SchoolTermUUID;
                public String BeginDate;
                public String EndDate;
                public String Updated;
            }
        }

        /**
         * Attendance and checkout legends both come from teacher.loadAttendanceLegends. They
         * differ only in the boolean passed (false here, true for checkouts), and both are always
         * sent with Change "W".
         */
        public List<_AttendanceLegendData> AttendanceLegends;
        public static class _AttendanceLegendData {
            public String Change;
            public WebTeacherData.AttendanceLegendData Data;
        }

        public List<_CheckoutLegendData> CheckoutLegends;
        public static class _CheckoutLegendData {
            public String Change;
            public WebTeacherData.CheckoutLegendData Data;
        }

        /**
         * Has no list at teacher level. Instances are used only per class, in
         * _ClassStudentsData.ActivityLegends.
         */
        public static class _AikaLegendData {
            public String Change;
            public WebTeacherData.AikaLegendData Data;
        }

        public List<_BehaviorLegendData> BehaviorLegends;
        public static class _BehaviorLegendData {
            public String Change;
            public WebTeacherData.BehaviorLegendData Data;
        }

        public List<_GradingLegendData> GradingLegends;
        public static class _GradingLegendData {
            public String Change;
            public WebTeacherData.GradingLegendData Data;
        }

        /**
         * Teacher-level symbols, loaded with no class. Symbols belonging to a class are sent
         * separately in that class's GradingSymbols list.
         */
        public List<_GradingSymbolData> GradingSymbols;
        public static class _GradingSymbolData {
            public String Change;
            public WebTeacherData.GradingSymbolData Data;
        }

        /**
         * Events not tied to a class. This is set only when the teacher has modified no-class
         * events. Its TeacherId is always teacher.getWebId(), even when TeacherInfo uses another
         * teacher's id.
         */
        public _NoClassData NoClassDatas;
        public static class _NoClassData {
            public int TeacherId;
            public String SchoolTermUUID;
            public List<_ClassStudentsData._CalendarEventData> Events;
        }

        public _SchoolData SchoolData;
        /**
         * Filled from a School record only for a modified class, with full access, whose school id
         * is non-zero and found in the database.
         */
        public static class _SchoolData {
            public double Latitude;
            public double Longitude;
            public String SchoolName;
            public int SchoolId;
        }

        /**
         * One entry per class that has at least one change. The list itself exists whenever the
         * teacher has any class, so it can be empty but non-null.
         */
        public List<_ClassStudentsData> ClassScores;
        /**
         * Everything sent for one class. Each array is sized exactly to the number of changed
         * records of its kind, and each list is created only when its first entry is added.
         */
        public static class _ClassStudentsData {
            public _ClassData ClassInfo;
            public static class _ClassData {
                public String Change;
                public _ClassData._TeacherClassData Data;
                /**
                 * SelfAttendance and AttendanceQuestions hold small integer codes computed in
                 * getClassData. Both stay 0 unless the class is sent as a modified full-access
                 * record.
                 */
                public static class _TeacherClassData {
                    public int ClassId;
                    public String ClassName;
                    public boolean IsSchool;
                    public String Grade;
                    public String SchoolYear;
                    public String SchoolTermUUID;
                    public String Updated;
                    public String ImageUpdated;
                    public String Notes;
                    public int SelfAttendance;
                    public int AttendanceQuestions;
                    public String AttendanceQRCode;
                    public String CheckInMSG;
                    public String CheckOutMSG;
                    public boolean HasImage;
                    public String UUID;
                }
                /**
                 * Present only while the class's web id is 0. It carries the local UUID for a
                 * class not yet known to the server by id.
                 */
                public _ClassData._ClassIdData IdData;
                public static class _ClassIdData {
                    public String UUID;
                }
            }

            public _SchoolData SchoolData;

            /**
             * The three legend lists are set only when the account allows customizing that legend
             * kind and at least one legend is modified. Otherwise they stay null.
             */
            public List<_AikaLegendData> ActivityLegends;
            public List<_BehaviorLegendData> BehaviorLegends;
            public List<_GradingLegendData> GradingLegends;
            public List<_GradingSymbolData> GradingSymbols;      // used to upload grading symbols
            /**
             * Attendance and checkout dates share one element type. They come from
             * loadModifiedClassAttendances(false) and loadModifiedClassAttendances(true)
             * respectively.
             */
            public _ClassStudentsData._AttendanceDateData[] AttendanceDates;
            public _ClassStudentsData._AttendanceDateData[] CheckoutDates;
            /**
             * One element per date key gathered in the per-class grading map. That map merges
             * maximum values from student gradings with the class's own grading descriptions.
             */
            public _ClassStudentsData._GradingDateData[] GradingDates;
            public _ClassStudentsData._ClassNoteData[] ClassNotes;
            public _ClassStudentsData._CalendarEventData[] Events;      // used to upload calendar events

            public _ClassStudentsData._BehaviorDateData[] BehaviorDates;
            public static class _BehaviorDateData {
                public String Change;
                public WebTeacherData.ClassStudentsData.BehaviorDateData Data;
            }

            public static class _AttendanceDateData {
                public String Change;
                public WebTeacherData.ClassStudentsData.AttendanceDateData Data;
            }

            public static class _GradingDateData {
                public String Change;
                public WebTeacherData.ClassStudentsData.GradingDateData Data;
            }

            public static class _ClassNoteData {
                public String Change;
                public WebTeacherData.ClassStudentsData.ClassNoteData Data;
            }

            public static class _CalendarEventData {
                public String Change;
                public WebTeacherData.ClassStudentsData.CalendarEventData Data;
            }

            /**
             * Set only when self-attendance customization is allowed and the class has modified
             * questions.
             */
            public _ClassStudentsData._AttendanceQuestionData[] AttendanceQuestions;
            public static class _AttendanceQuestionData {
                public String Change;
                public WebTeacherData.ClassStudentsData.AttendanceQuestionData Data;
            }

            /**
             * Only students with their own changes, or with changed associated data, are added.
             * The list may therefore stay empty when the class has students.
             */
            public List<_ClassStudentsData._StudentsData> Students;
            public static class _StudentsData {

                /**
                 * Always present for a student who is sent. Its Change code and filled fields
                 * depend on allowAssignStudents and on whether the student is modified.
                 */
                public _StudentsData._StudentFullData StudentInfo;
                public static class _StudentFullData {
                    public String Change;
                    public _StudentFullData._FullData Data;
                    /**
                     * StudentId, UUID, IsSchool and TeacherId are always filled. The remaining
                     * fields are filled only when the student is modified and the account may
                     * assign students.
                     */
                    public static class _FullData {
                        public int StudentId;
                        public String UUID;
                        public String FirstName;
                        public String LastName;
                        public String FullName;
                        public String Phone;
                        public String DateOfBirth;
                        public String Gender;
                        public String Grade;
                        public String SSID;
                        public String SchoolYear;
                        public String SchoolTermUUID;
                        public String Updated;
                        /**
                         * Set only when a Deactivation exists for this student in this class. It
                         * is sent as a date-only string.
                         */
                        public String Deactivated;
                        public String ImageUpdated;
                        public String Notes;
                        public boolean IsSchool;
                        public int TeacherId;
                        public boolean HasImage;
                    }
                    /**
                     * Present only while the student's web id is 0. It carries the local UUID in
                     * place of an id.
                     */
                    public _StudentFullData._StudentIdData IdData;
                    public static class _StudentIdData {
                        public String UUID;
                    }
                }

                public static class _GradingLegendData {
                    public String Change;
                    public WebTeacherData.GradingLegendData Data;
                }

                public static class _BehaviorLegendData {
                    public String Change;
                    public WebTeacherData.BehaviorLegendData Data;
                }

                /**
                 * Sent only for full-access accounts. Each modified property becomes one entry.
                 */
                public List<_StudentsData._StudentPropertyData> StudentProps;
                public static class _StudentPropertyData {
                    public String Change;
                    public _StudentPropertyData._StudentProperty Data;
                    public static class _StudentProperty {
                        public int PropNumber;
                        public String Text;
                        public String Updated;
                    }
                }

                /**
                 * Attendance and checkout records use separate but identically shaped types. Both
                 * are filled from Student.loadModifiedAttendances, with the checkout flag false
                 * here and true for checkouts.
                 */
                public List<_StudentsData._AttendanceData> Attendances;
                public static class _AttendanceData {
                    public String Change;
                    public _AttendanceData._Attendance Data;
                    public static class _Attendance {
                        public ArrayList<Integer> Answers;
                        public String AttendanceDate;
                        public String Created;
                        public String Notes;
                        public boolean SelfReported;
                        public String Updated;
                        public int Value;
                    }
                }

                public List<_StudentsData._CheckoutData> Checkouts;
                public static class _CheckoutData {
                    public String Change;
                    public _CheckoutData._Attendance Data;
                    public static class _Attendance {
                        public ArrayList<Integer> Answers;
                        public String AttendanceDate;
                        public String Created;
                        public String Notes;
                        public boolean SelfReported;
                        public String Updated;
                        public int Value;
                    }
                }

                /**
                 * Each entry is one Aika record. Deleted ones are also registered with the
                 * WebService for deletion after the request.
                 */
                public List<_StudentsData._AikaData> Activities;
                public static class _AikaData {
                    public String Change;
                    public _StudentsData._AikaData._Aika Data;
                    /**
                     * StartTime and EndTime are strings produced by Utils.string24FromTimeInt from
                     * the aika's time integers.
                     */
                    public static class _Aika {
                        public String UUID;
                        public String ActivityDate;
                        public int Index;
                        public String StartTime;
                        public String EndTime;
                        public String Notes;
                        public String Updated;
                    }
                }

                /**
                 * One element per distinct behavior UUID, built by aggregateBehaviors from every
                 * modified behavior record of the student in this class.
                 */
                public _StudentsData._BehaviorData[] Behaviors;
                public static class _BehaviorData {
                    public String Change;

                    public _BehaviorData._Behavior Data;
                    /**
                     * Values maps a behavior-type index string to the sum of all recorded,
                     * non-deleted values of that type under the same UUID.
                     */
                    public static class _Behavior {
                        public String BehaviorDate;
                        public String UUID;
                        public HashMap<String, Integer> Values;
                        public String Notes;
                        public String Updated;
                        public String Created;
                    }
                }

                /**
                 * One element per run of equal dates in the student's modified gradings, built by
                 * aggregateGradings.
                 */
                public _StudentsData._GradingData[] Gradings;
                public static class _GradingData {
                    public String Change;

                    public _GradingData._Grading Data;
                    public static class _Grading {
                        public String GradingDate;
                        /**
                         * Maps a grading-type index to the recorded value. A later recorded
                         * grading of the same type on the same date replaces an earlier one.
                         */
                        public HashMap<String, Double> Values;
                        public String Notes;
                        public String Updated;
                    }
                }

                /**
                 * Public and private notes share one element type. They are loaded with
                 * loadModifiedStudentNotes(schoolClass, false) and
                 * loadModifiedStudentNotes(schoolClass, true) respectively.
                 */
                public _StudentsData._StudentNoteData[] StudentNotes;
                public static class _StudentNoteData {
                    public String Change;
                    public WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentNoteData Data;
                }

                public _StudentsData._StudentNoteData[] PrivateNotes;

                public _StudentsData._StudentScoreData[] Scores;
                public static class _StudentScoreData {
                    public String Change;
                    public _StudentsData._StudentScoreData._ScoreData Data;
                    public static class _ScoreData {
                        public String StandardId;
                        public int Value;
                        public String Notes;
                        public String Updated;
                    }
                }
            }
        }
    }

    /**
     * Main upload constructor. The user must have a teacher, and App must provide an account and
     * database. It fills teacher info, then no-class events, then one entry per changed class with
     * its students. Teacher-wide lists are filled only with full access, and UpMs and DeviceTime
     * are filled last. Along the way it registers image posts and deferred deletions with the
     * WebService against request.
     */
    public PostTeacherDataRequest(User user, WebRequest request) {
        final App app = App.getInstance();

        Teacher teacher = user.getTeacher();
        Account account = app.getAccount();
        DbHelper db = app.getDb();

        /* Get all modified objects */
        boolean fullAccess = account.isFullAccess();
        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();
        this.IsSchool = app.isSchoolTeacher();
        if (app.isAdminAsTeacher()) {
            this.AdminAsTeacher = app.getAdminAsTeacherWebId();
        }

        this.TeacherData = new _TeacherData();
        this.TeacherData.TeacherInfo = new _TeacherData._TeacherInfo();
        this.TeacherData.TeacherInfo.Change =
                (teacher.isModified() && fullAccess) ? "W" : "N";

        this.TeacherData.TeacherInfo.Data = new _TeacherData._TeacherInfo._FullTeacherData();
        // When app.isOtherTeacher() is true, the other teacher's web id is sent instead of the
        // user's own. The long ids are narrowed to int here, as they are everywhere in this
        // request.
        this.TeacherData.TeacherInfo.Data.TeacherId = (int)((app.isOtherTeacher()) ?
                app.getOtherTeacherWebId() : teacher.getWebId());
        // Without changes or without full access, only HasImage, ScoreType and the feature words
        // are filled. Names, notes, password and Updated stay null, and IsSchool inside Data stays
        // false.
        if (!teacher.isModified() || !fullAccess) {
            this.TeacherData.TeacherInfo.Data.HasImage = teacher.hasImage();
            this.TeacherData.TeacherInfo.Data.ScoreType = teacher.getScoreType();
            this.TeacherData.TeacherInfo.Data.Features = teacher.getSettings().getJsonFlags1();
            this.TeacherData.TeacherInfo.Data.Features2 = teacher.getSettings().getJsonFlags2();
            this.TeacherData.TeacherInfo.Data.Features3 = teacher.getSettings().getJsonFlags3();
            this.TeacherData.TeacherInfo.Data.Features4 = teacher.getSettings().getJsonFlags4();
        } else {
            this.TeacherData.TeacherInfo.Data.FirstName = teacher.getFirstName();
            this.TeacherData.TeacherInfo.Data.LastName = teacher.getLastName();
            this.TeacherData.TeacherInfo.Data.IsSchool = app.isSchoolTeacher();
            this.TeacherData.TeacherInfo.Data.CurrentYear = teacher.getCurrentTermName();
            this.TeacherData.TeacherInfo.Data.Updated = Dates.toStringWithTimeZone(teacher.getUpdated());
            this.TeacherData.TeacherInfo.Data.Notes = teacher.getNotes();
            this.TeacherData.TeacherInfo.Data.HasImage = teacher.hasImage();
            this.TeacherData.TeacherInfo.Data.DefaultPassword = teacher.getDefaultPassword();
            this.TeacherData.TeacherInfo.Data.ThirdGender = teacher.getThirdGender();
            this.TeacherData.TeacherInfo.Data.ScoreType = teacher.getScoreType();
            this.TeacherData.TeacherInfo.Data.Features = teacher.getSettings().getJsonFlags1();
            this.TeacherData.TeacherInfo.Data.Features2 = teacher.getSettings().getJsonFlags2();
            this.TeacherData.TeacherInfo.Data.Features3 = teacher.getSettings().getJsonFlags3();
            this.TeacherData.TeacherInfo.Data.Features4 = teacher.getSettings().getJsonFlags4();
        }

        // The JSON carries only the HasImage flag. The image itself goes through the WebService,
        // tied to this request.
        if (teacher.isImageModified()) {
            app.getWebService().postImageAfterRequestCompletes(request, user);
        }

        // Only modified events without a class are gathered here. When there are none,
        // NoClassDatas stays null.
        ArrayList<Event> modifiedEvents = teacher.loadModifiedNoClassEvents();
        if (!modifiedEvents.isEmpty()) {
            this.TeacherData.NoClassDatas = new _TeacherData._NoClassData();
            this.TeacherData.NoClassDatas.TeacherId = (int)teacher.getWebId();
            // The term UUID is resolved from the teacher's current term name through the user, not
            // read from a stored term.
            this.TeacherData.NoClassDatas.SchoolTermUUID = user.uuidFromTermName(teacher.getCurrentTermName());
            this.TeacherData.NoClassDatas.Events = new LinkedList<>();

            for (Event ev : modifiedEvents) {
                // getEventData also registers a deferred deletion for deleted events, or an image
                // post for events whose image changed since the last upload.
                this.TeacherData.NoClassDatas.Events.add(getEventData(request, ev));
            }
        }


        ArrayList<SchoolClass> classList = db.loadAllClasses(teacher, true);
        // ClassScores is created as soon as any class exists. A class is appended only at the end
        // of its loop iteration, and only if something in it changed.
        if (!classList.isEmpty()) {
            this.TeacherData.ClassScores = new LinkedList<>();

            for (SchoolClass schoolClass : classList) {
                // Starts from the class's own modified flag. Each later section that finds changed
                // data sets it to true.
                boolean hasAnyModifiedItems = schoolClass.isModified();

                _TeacherData._ClassStudentsData classStudentsData = new _TeacherData._ClassStudentsData();
                classStudentsData.ClassInfo = new _TeacherData._ClassStudentsData._ClassData();
                //noinspection ConstantConditions
                String change =
                        !fullAccess ? "N" :
                        !schoolClass.isDeleted() ? (schoolClass.isModified() ? "W" : "N") :
                        "D";
                // With full access, a deleted class gets "D" even if it is also modified; a
                // modified class gets "W"; others get "N". Without full access every class gets
                // "N", including deleted ones.
                classStudentsData.ClassInfo.Change = change;
                classStudentsData.ClassInfo.Data = new _TeacherData._ClassStudentsData._ClassData._TeacherClassData();
                classStudentsData.ClassInfo.Data.ClassId = (int) schoolClass.getWebId();
                classStudentsData.ClassInfo.Data.UUID = schoolClass.getUuid();
                classStudentsData.ClassInfo.Data.IsSchool = app.isSchoolTeacher();
                // Unchanged classes, or any class without full access, send only identity and
                // HasImage. Otherwise getClassData replaces Data with the full record and refills
                // ClassId, UUID and IsSchool itself.
                if (!schoolClass.isModified() || !fullAccess) {
                    classStudentsData.ClassInfo.Data.HasImage = schoolClass.hasImage();
                } else {
                    classStudentsData.ClassInfo.Data = PostTeacherDataRequest.getClassData(user, schoolClass);
                    // School id 0 means the class has no school. A non-zero id that is not found
                    // in the database also leaves SchoolData null.
                    if (schoolClass.getSchoolId() != 0) {
                        School school = db.loadSchoolById(schoolClass.getSchoolId());
                        if (school != null) {
                            classStudentsData.SchoolData = new _TeacherData._SchoolData();
                            classStudentsData.SchoolData.SchoolName = school.getName();
                            classStudentsData.SchoolData.SchoolId = (int) school.getWebId();
                            classStudentsData.SchoolData.Latitude = school.getLatitude();
                            classStudentsData.SchoolData.Longitude = school.getLongitude();
                        }
                    }
                }
                // This runs regardless of the Change code. A class with web id 0 always carries
                // its UUID and is recorded in the teacher's new-class list. The same class is also
                // recorded when one of its students has no web id.
                if (schoolClass.getWebId() == 0) {
                    classStudentsData.ClassInfo.IdData = new _TeacherData._ClassStudentsData._ClassData._ClassIdData();
                    classStudentsData.ClassInfo.IdData.UUID = schoolClass.getUuid();
                    teacher.getNewClassList().put(schoolClass, schoolClass);
                }
                if (schoolClass.isImageModified()) {
                    app.getWebService().postImageAfterRequestCompletes(request, schoolClass);
                }

                /* All grading date, one class at a time */
                HashMap<Long, HashMap<Grading.GradingType, Grading>> classGradings = new HashMap<>();

                /* Activity, behavior and grading legends */
                if (account.allowCustomizeAika()) {
                    // Each legend builder returns null when no legend is modified, so a non-null
                    // result marks the class as changed. The per-class grading map declared just
                    // above is shared by every student of this class and is read only after the
                    // student loop.
                    classStudentsData.ActivityLegends = PostTeacherDataRequest.getAikaLegendsData(schoolClass, request);
                    hasAnyModifiedItems = hasAnyModifiedItems || (classStudentsData.ActivityLegends != null);
                }
                if (account.allowCustomizeBehavior()) {
                    classStudentsData.BehaviorLegends = PostTeacherDataRequest.getBehaviorLegendsData(schoolClass, request);
                    hasAnyModifiedItems = hasAnyModifiedItems || (classStudentsData.BehaviorLegends != null);
                }
                if (account.allowCustomizeGrading()) {
                    classStudentsData.GradingLegends = PostTeacherDataRequest.getGradingLegendsData(schoolClass, request);
                    hasAnyModifiedItems = hasAnyModifiedItems || (classStudentsData.GradingLegends != null);
                }

                /* Students in this class: students may be uploaded even if not modified,
                   because other data associated with student may have been modified */
                ArrayList<Student> studentList = db.loadAllStudents(schoolClass);
                // The Students list is created whenever the class has students. It may still end
                // up empty, because each student is added only if it carries something to send.
                if (!studentList.isEmpty()) {
                    classStudentsData.Students = new LinkedList<>();

                    for (Student student : studentList) {
                        // Starts from the student's own modified flag. Every section below that
                        // adds at least one entry sets it to true.
                        boolean hasModifiedAssociatedData = student.isModified();

                        _TeacherData._ClassStudentsData._StudentsData studentsData = new _TeacherData._ClassStudentsData._StudentsData();

                        studentsData.StudentInfo = new _TeacherData._ClassStudentsData._StudentsData._StudentFullData();
                        // When students may be assigned: deleted gives "D", otherwise modified
                        // gives "W", otherwise "N". When they may not be assigned, the code is
                        // always "N", even for deleted students.
                        String studentChange = account.allowAssignStudents() ?
                                (!student.isDeleted() ? (student.isModified() ? "W" : "N") :
                                "D") : "N";
                        studentsData.StudentInfo.Change = studentChange;
                        studentsData.StudentInfo.Data = new _TeacherData._ClassStudentsData._StudentsData._StudentFullData._FullData();
                        studentsData.StudentInfo.Data.StudentId = (int) student.getWebId();
                        studentsData.StudentInfo.Data.UUID = student.getUuid();
                        studentsData.StudentInfo.Data.IsSchool = app.isSchoolTeacher();
                        // TeacherId here is always the user's own teacher web id, even when
                        // TeacherInfo uses another teacher's id.
                        studentsData.StudentInfo.Data.TeacherId = (int) teacher.getWebId();

                        // Details are sent only under the same two conditions that allow "W". A
                        // student marked "N" or "D" sends identity and HasImage only.
                        if (!student.isModified() || !account.allowAssignStudents()) {
                            studentsData.StudentInfo.Data.HasImage = student.hasImage();
                        } else {
                            studentsData.StudentInfo.Data.FirstName = student.getFirstName();
                            studentsData.StudentInfo.Data.LastName = student.getLastName();
                            studentsData.StudentInfo.Data.FullName = student.getName();
                            studentsData.StudentInfo.Data.Phone = student.getPhone();
                            // A date of birth of 0, or one that Calendars treats as the distant
                            // past, is left out, so DateOfBirth stays null.
                            if (!Calendars.isDistantPast(student.getDateOfBirth()) && (student.getDateOfBirth() != 0)) {
                                studentsData.StudentInfo.Data.DateOfBirth = Dates.toStringWithDateOnly(student.getDateOfBirth());
                            }
                            studentsData.StudentInfo.Data.Gender = student.getGender().toShortString();
                            studentsData.StudentInfo.Data.Grade = student.getGrade();
                            studentsData.StudentInfo.Data.SSID = student.getSSID();
                            studentsData.StudentInfo.Data.SchoolYear = student.getTermName();
                            studentsData.StudentInfo.Data.SchoolTermUUID = user.uuidFromTermName(student.getTermName());
                            studentsData.StudentInfo.Data.Notes = student.getNotes();
                            studentsData.StudentInfo.Data.HasImage = student.hasImage();
                            Deactivation deactivation = db.loadDeactivation(student, schoolClass);
                            if (deactivation != null) {
                                studentsData.StudentInfo.Data.Deactivated = Dates.toStringWithDateOnly(deactivation.getDate().getTimeInMillis());
                            }
                            studentsData.StudentInfo.Data.Updated = Dates.toStringWithTimeZone(student.getUpdated());
                        }

                        // A student without a web id puts its class into the teacher's new-class
                        // list as well, even when the class already has a web id.
                        if (student.getWebId() == 0) {
                            teacher.getNewClassList().put(schoolClass, schoolClass);
                            studentsData.StudentInfo.IdData = new _TeacherData._ClassStudentsData._StudentsData._StudentFullData._StudentIdData();
                            studentsData.StudentInfo.IdData.UUID = student.getUuid();
                        }

                        // if we add scores here, we must set hasModifiedAssociatedData = true

                        /* Student properties: full access only */
                        if (fullAccess) {
                            // Student properties are gathered only with full access. Each modified
                            // property becomes a "W" entry, or "D" if deleted, and marks the
                            // student as having data to send.
                            ArrayList<StudentProperty> sps = student.loadModifiedStudentProperties();
                            if (!sps.isEmpty()) {
                                studentsData.StudentProps = new LinkedList<>();

                                for (StudentProperty sp : sps) {
                                    _TeacherData._ClassStudentsData._StudentsData._StudentPropertyData spData =
                                            new _TeacherData._ClassStudentsData._StudentsData._StudentPropertyData();
                                    spData.Change = sp.isDeleted() ? "D" : "W";
                                    spData.Data = new _TeacherData._ClassStudentsData._StudentsData._StudentPropertyData._StudentProperty();
                                    spData.Data.PropNumber = sp.getIndex();
                                    spData.Data.Text = sp.getText();
                                    spData.Data.Updated = Dates.toStringWithTimeZone(sp.getUpdated());
                                    studentsData.StudentProps.add(spData);
                                    hasModifiedAssociatedData = true;
                                }
                            }
                        }

                        /* Attendance */
                        ArrayList<Attendance> sras = student.loadModifiedAttendances(schoolClass.getLocalId(), false);
                        // Attendance records for this class, with the checkout flag false. The
                        // checkout section below builds the same fields from the true variant.
                        if (!sras.isEmpty()) {
                            studentsData.Attendances = new LinkedList<>();

                            for (Attendance sra : sras) {
                                _TeacherData._ClassStudentsData._StudentsData._AttendanceData raData = new _TeacherData._ClassStudentsData._StudentsData._AttendanceData();
                                raData.Change = sra.isDeleted() ? "D" : "W";
                                raData.Data = new _TeacherData._ClassStudentsData._StudentsData._AttendanceData._Attendance();
                                raData.Data.AttendanceDate = Dates.toStringWithDateOnly(sra.getDate());
                                raData.Data.Value = sra.getValue().toInteger();
                                raData.Data.SelfReported = sra.isSelfReported();
                                raData.Data.Answers = sra.getAnswers();
                                raData.Data.Notes = sra.getNotes();
                                raData.Data.Created = Dates.toStringWithTimeZone(sra.getCreated());
                                // A low-priority record is sent with a zero update time in place
                                // of its real one. Its Created time is still sent as is.
                                raData.Data.Updated = Dates.toStringWithTimeZone(sra.isLowPriority() ? 0 : sra.getUpdated());
                                studentsData.Attendances.add(raData);
                                hasModifiedAssociatedData = true;
                            }
                        }

                        /* Checkout */
                        ArrayList<Attendance> coas = student.loadModifiedAttendances(schoolClass.getLocalId(), true);
                        if (!coas.isEmpty()) {
                            studentsData.Checkouts = new LinkedList<>();

                            for (Attendance coa : coas) {
                                _TeacherData._ClassStudentsData._StudentsData._CheckoutData cData = new _TeacherData._ClassStudentsData._StudentsData._CheckoutData();
                                cData.Change = coa.isDeleted() ? "D" : "W";
                                cData.Data = new _TeacherData._ClassStudentsData._StudentsData._CheckoutData._Attendance();
                                cData.Data.AttendanceDate = Dates.toStringWithDateOnly(coa.getDate());
                                cData.Data.Value = coa.getValue().toInteger();
                                cData.Data.SelfReported = coa.isSelfReported();
                                cData.Data.Answers = coa.getAnswers();
                                cData.Data.Notes = coa.getNotes();
                                cData.Data.Created = Dates.toStringWithTimeZone(coa.getCreated());
                                cData.Data.Updated = Dates.toStringWithTimeZone(coa.isLowPriority() ? 0 : coa.getUpdated());
                                studentsData.Checkouts.add(cData);
                                hasModifiedAssociatedData = true;
                            }
                        }

                        /* Behaviors */
                        ArrayList<Behavior> behaviors = student.loadModifiedBehaviors(schoolClass.getLocalId());
                        // behaviors holds raw per-type records. aggregateBehaviors merges them
                        // into one element per UUID before they are placed into the fixed-size
                        // array.
                        if (!behaviors.isEmpty()) {
                            ArrayList<_TeacherData._ClassStudentsData._StudentsData._BehaviorData._Behavior> aggBehaviors =
                                    this.aggregateBehaviors(student, behaviors);
                            if (!aggBehaviors.isEmpty()) {
                                studentsData.Behaviors = new _TeacherData._ClassStudentsData._StudentsData._BehaviorData[aggBehaviors.size()];
                                int i = 0;
                                for (_TeacherData._ClassStudentsData._StudentsData._BehaviorData._Behavior aggBehavior : aggBehaviors) {
                                    studentsData.Behaviors[i] = new _TeacherData._ClassStudentsData._StudentsData._BehaviorData();
                                    // An aggregated behavior with no notes and no values is sent
                                    // as "D". For example, every record under a UUID being deleted
                                    // or NOT_RECORDED leaves its map empty.
                                    studentsData.Behaviors[i].Change = ((aggBehavior.Notes == null) && aggBehavior.Values.isEmpty()) ?
                                            "D" : "W";
                                    studentsData.Behaviors[i].Data = aggBehavior;
                                    i++;
                                }
                                hasModifiedAssociatedData = true;
                            }
                        }

                        /* Aika */
                        ArrayList<Aika> allAikas = student.loadModifiedAikas(schoolClass.getLocalId());
                        // Each modified Aika becomes one entry. Deleted ones are also registered
                        // for deletion after the request, which other per-student attendance and
                        // behavior records are not.
                        if (!allAikas.isEmpty()) {
                            studentsData.Activities = new LinkedList<>();

                            for (Aika aika : allAikas) {
                                _TeacherData._ClassStudentsData._StudentsData._AikaData aikaData =
                                        new _TeacherData._ClassStudentsData._StudentsData._AikaData();
                                aikaData.Change = (aika.isDeleted() ? "D" : "W");
                                aikaData.Data = new _TeacherData._ClassStudentsData._StudentsData._AikaData._Aika();
                                aikaData.Data.UUID = aika.getUuid();
                                aikaData.Data.ActivityDate = Dates.toStringWithDateOnly(aika.getDate());
                                aikaData.Data.Index = aika.getTypeIndex();
                                aikaData.Data.StartTime = Utils.string24FromTimeInt(aika.getStartTimeInt());
                                aikaData.Data.EndTime = Utils.string24FromTimeInt(aika.getEndTimeInt());
                                aikaData.Data.Notes = aika.getNotes();
                                aikaData.Data.Updated = Dates.toStringWithTimeZone(aika.getUpdated());
                                studentsData.Activities.add(aikaData);
                                hasModifiedAssociatedData = true;

                                if(aika.isDeleted()) {
                                    app.getWebService().deleteDbObjectAfterRequestCompletes(request, aika);
                                }
                            }
                        }

                        /* Student grading */
                        ArrayList<Grading> gs = student.loadModifiedGradings(schoolClass.getLocalId());
                        // aggregateGradings also writes modified maximum values into the per-class
                        // grading map. That is why it must run for every student before the class
                        // grading-dates section reads the map.
                        if (!gs.isEmpty()) {
                            ArrayList<_TeacherData._ClassStudentsData._StudentsData._GradingData._Grading> grGradings =
                                    this.aggregateGradings(student, gs, classGradings);
                            if (!grGradings.isEmpty()) {
                                studentsData.Gradings = new _TeacherData._ClassStudentsData._StudentsData._GradingData[grGradings.size()];
                                int i = 0;
                                for (_TeacherData._ClassStudentsData._StudentsData._GradingData._Grading grGrading : grGradings) {
                                    studentsData.Gradings[i] = new _TeacherData._ClassStudentsData._StudentsData._GradingData();
                                    // Empty or null notes together with no recorded values mean
                                    // "D". For example, a date whose only gradings are unrecorded
                                    // and carry no notes is sent as a deletion.
                                    studentsData.Gradings[i].Change =
                                            (TextUtils.isEmpty(grGrading.Notes) && grGrading.Values.isEmpty()) ?
                                            "D" : "W";
                                    studentsData.Gradings[i].Data = grGrading;
                                    i++;
                                }
                                hasModifiedAssociatedData = true;
                            }
                        }

                        /* Student notes */
                        ArrayList<StudentNote> studentNotes = student.loadModifiedStudentNotes(schoolClass, false);
                        // Each note's NoteId is its web id narrowed to int. A note not yet on the
                        // server therefore sends 0.
                        if (!studentNotes.isEmpty()) {
                            studentsData.StudentNotes = new _TeacherData._ClassStudentsData._StudentsData._StudentNoteData[studentNotes.size()];
                            int i = 0;
                            for (StudentNote studentNote : studentNotes) {
                                studentsData.StudentNotes[i] = new _TeacherData._ClassStudentsData._StudentsData._StudentNoteData();
                                _TeacherData._ClassStudentsData._StudentsData._StudentNoteData data = studentsData.StudentNotes[i];
                                data.Change = studentNote.isDeleted() ? "D" : "W";
                                data.Data = new WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentNoteData();
                                data.Data.NoteDate = Dates.toStringWithDateOnly(studentNote.getDate());
                                data.Data.Text = studentNote.getText();
                                data.Data.NoteId = (int)studentNote.getWebId();
                                data.Data.HasImage = studentNote.hasImage();
                                data.Data.Updated = Dates.toStringWithTimeZone(studentNote.getUpdated());
                                hasModifiedAssociatedData = true;
                                // A deleted note is registered for deletion and never gets an
                                // image post. A live note posts its image only if the image
                                // changed since the user's last upload time.
                                if (studentNote.isDeleted()) {
                                    app.getWebService().deleteDbObjectAfterRequestCompletes(request, studentNote);
                                } else {
                                    if (studentNote.isImageModifiedSince(user.getLastUploadTime())) {
                                        app.getWebService().postImageAfterRequestCompletes(request, studentNote);
                                    }
                                }
                                i++;
                            }
                        }

                        /* Private student notes */
                        studentNotes = student.loadModifiedStudentNotes(schoolClass, true);
                        // Private notes get the same conversion and image or deletion handling as
                        // public notes. They come from the true variant of
                        // loadModifiedStudentNotes.
                        if (!studentNotes.isEmpty()) {
                            studentsData.PrivateNotes = new _TeacherData._ClassStudentsData._StudentsData._StudentNoteData[studentNotes.size()];
                            int i = 0;
                            for (StudentNote studentNote : studentNotes) {
                                studentsData.PrivateNotes[i] = new _TeacherData._ClassStudentsData._StudentsData._StudentNoteData();
                                _TeacherData._ClassStudentsData._StudentsData._StudentNoteData data = studentsData.PrivateNotes[i];
                                data.Change = studentNote.isDeleted() ? "D" : "W";
                                data.Data = new WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentNoteData();
                                data.Data.NoteDate = Dates.toStringWithDateOnly(studentNote.getDate());
                                data.Data.Text = studentNote.getText();
                                data.Data.NoteId = (int)studentNote.getWebId();
                                data.Data.HasImage = studentNote.hasImage();
                                data.Data.Updated = Dates.toStringWithTimeZone(studentNote.getUpdated());
                                hasModifiedAssociatedData = true;
                                if (studentNote.isDeleted()) {
                                    app.getWebService().deleteDbObjectAfterRequestCompletes(request, studentNote);
                                } else {
                                    if (studentNote.isImageModifiedSince(user.getLastUploadTime())) {
                                        app.getWebService().postImageAfterRequestCompletes(request, studentNote);
                                    }
                                }
                                i++;
                            }
                        }

                        // The student's image post is decided only by the image time. It can be
                        // registered even when the student entry itself is not added because
                        // nothing else changed.
                        if (student.isImageModifiedSince(user.getLastUploadTime())) {    // this is student info image
                            app.getWebService().postImageAfterRequestCompletes(request, student);
                        }
                        // Adding a student also marks the whole class as changed, so a class with
                        // only student-level edits is still sent.
                        if (hasModifiedAssociatedData) {
                            classStudentsData.Students.add(studentsData);
                            hasAnyModifiedItems = true;
                        }
                    }
                }

                /* Class attendance and checkout dates */
                ArrayList<Attendance> attendances = schoolClass.loadModifiedClassAttendances(false);
                // Class-level attendance dates carry the MarkAllNotRecorded flag and their own
                // Updated time. Deleted ones get "D", but no deferred deletion is registered for
                // them here.
                if (!attendances.isEmpty()) {
                    classStudentsData.AttendanceDates = new _TeacherData._ClassStudentsData._AttendanceDateData[attendances.size()];
                    int i = 0;
                    for(Attendance attendance : attendances) {
                        classStudentsData.AttendanceDates[i] = new _TeacherData._ClassStudentsData._AttendanceDateData();
                        classStudentsData.AttendanceDates[i].Change = attendance.isDeleted() ? "D" : "W";
                        classStudentsData.AttendanceDates[i].Data = new WebTeacherData.ClassStudentsData.AttendanceDateData();
                        classStudentsData.AttendanceDates[i].Data.AttendanceDate = Dates.toStringWithDateOnly(attendance.getDate());
                        classStudentsData.AttendanceDates[i].Data.MarkAllNotRecorded = attendance.isMarkAllNotRecorded();
                        classStudentsData.AttendanceDates[i].Data.Updated = Dates.toStringWithTimeZone(attendance.getUpdated());
                        i++;
                    }
                    hasAnyModifiedItems = true;
                }
                // Checkout dates reuse the attendance-date element type, with the checkout flag
                // true.
                attendances = schoolClass.loadModifiedClassAttendances(true);    // checkout
                if (!attendances.isEmpty()) {
                    classStudentsData.CheckoutDates = new _TeacherData._ClassStudentsData._AttendanceDateData[attendances.size()];
                    int i = 0;
                    for(Attendance coa : attendances) {
                        classStudentsData.CheckoutDates[i] = new _TeacherData._ClassStudentsData._AttendanceDateData();
                        classStudentsData.CheckoutDates[i].Change = coa.isDeleted() ? "D" : "W";
                        classStudentsData.CheckoutDates[i].Data = new WebTeacherData.ClassStudentsData.AttendanceDateData();
                        classStudentsData.CheckoutDates[i].Data.AttendanceDate = Dates.toStringWithDateOnly(coa.getDate());
                        classStudentsData.CheckoutDates[i].Data.MarkAllNotRecorded = coa.isMarkAllNotRecorded();
                        classStudentsData.CheckoutDates[i].Data.Updated = Dates.toStringWithTimeZone(coa.getUpdated());
                        i++;
                    }
                    hasAnyModifiedItems = true;
                }

                /* Class grading dates (maximum value, descriptions) */
                ArrayList<Grading> gs = schoolClass.loadModifiedClassGradings();
                // Class gradings write their maximum value and notes over any placeholder entries
                // left by students. Running after the student loop is what lets the class values
                // win.
                if (!gs.isEmpty()) {
                   this.addDescriptionsToGradingDates(gs, classGradings);
                }
                // Dates come from HashMap key order, so the array is not sorted by date.
                if (!classGradings.isEmpty()) {
                    /* Dates with neither max values nor descriptions are sent as deleted */
                    classStudentsData.GradingDates = new _TeacherData._ClassStudentsData._GradingDateData[classGradings.size()];
                    int i = 0;
                    for (Long gradingDate : classGradings.keySet()) {
                        classStudentsData.GradingDates[i] = new _TeacherData._ClassStudentsData._GradingDateData();
                        classStudentsData.GradingDates[i].Data = new WebTeacherData.ClassStudentsData.GradingDateData();
                        classStudentsData.GradingDates[i].Data.GradingDate = Dates.toStringWithDateOnly(gradingDate);
                        HashMap<Grading.GradingType, Grading> gradingsForDate = classGradings.get(gradingDate);
                        // The date's Updated is the largest Updated among its grading types. It
                        // starts from Calendars.distantPast(), so any real timestamp replaces it.
                        long dateUpdated = Calendars.distantPast();
                        classStudentsData.GradingDates[i].Data.Values = new HashMap<>();
                        classStudentsData.GradingDates[i].Data.Descs = new HashMap<>();
                        for(Grading.GradingType gradingType : gradingsForDate.keySet()) {
                            Grading grading = gradingsForDate.get(gradingType);
                            classStudentsData.GradingDates[i].Data.Values.put(gradingType.toIndex(), grading.getMaxValue());
                            // "[not_recorded]" is the placeholder note aggregateGradings sets on
                            // maximum values that come only from student gradings. Such entries,
                            // and empty notes, contribute a value but no description. For example,
                            // a date with only a student-side max of 10 yields Values holding 10
                            // and empty Descs.
                            if(!Objects.equals(grading.getNotes(), "[not_recorded]") &&
                                    !TextUtils.isEmpty(grading.getNotes())) {
                                classStudentsData.GradingDates[i].Data.Descs.put(gradingType.toIndex(), grading.getNotes());
                            }
                            if (grading.getUpdated() > dateUpdated) {
                                dateUpdated = grading.getUpdated();
                            }
                        }
                        if((classStudentsData.GradingDates[i].Data.Values.isEmpty()) &&
                                (classStudentsData.GradingDates[i].Data.Descs.isEmpty())) {
                            classStudentsData.GradingDates[i].Change = "D";
                        } else {
                            classStudentsData.GradingDates[i].Change = "W";
                        }
                        classStudentsData.GradingDates[i].Data.Updated = Dates.toStringWithTimeZone(dateUpdated);
                        i++;
                    }
                    hasAnyModifiedItems = true;
                }

                // Class-specific symbols are checked against the user's last upload time rather
                // than a modified flag. The list is created on the first changed symbol, and
                // deleted symbols are also registered for deletion.
                if(account.allowCustomizeGrading()) {
                    for(GradingSymbol symbol : GradingSymbol.loadGradingSymbols(teacher, schoolClass, true)) {
                        if(symbol.isModifiedSince(user.getLastUploadTime())) {
                            if(classStudentsData.GradingSymbols == null) {
                                classStudentsData.GradingSymbols = new LinkedList<>();
                            }
                            classStudentsData.GradingSymbols.add(symbol.getData());
                            hasAnyModifiedItems = true;
                            if (symbol.isDeleted()) {
                                app.getWebService().deleteDbObjectAfterRequestCompletes(request, symbol);
                            }
                        }
                    }
                }

                /* Class notes */
                ArrayList<ClassNote> classNotes = schoolClass.loadModifiedClassNotes();
                // Class notes follow the same rules as student notes. Deleted ones register a
                // deletion, and live ones post an image only if it changed since the last upload.
                if (!classNotes.isEmpty()) {
                    classStudentsData.ClassNotes = new _TeacherData._ClassStudentsData._ClassNoteData[classNotes.size()];
                    int i = 0;
                    for (ClassNote classNote : classNotes) {
                        classStudentsData.ClassNotes[i] = new _TeacherData._ClassStudentsData._ClassNoteData();
                        classStudentsData.ClassNotes[i].Change = classNote.isDeleted() ? "D" : "W";
                        classStudentsData.ClassNotes[i].Data = new WebTeacherData.ClassStudentsData.ClassNoteData();
                        classStudentsData.ClassNotes[i].Data.NoteDate = Dates.toStringWithDateOnly(classNote.getDate());
                        classStudentsData.ClassNotes[i].Data.Text = classNote.getText();
                        classStudentsData.ClassNotes[i].Data.NoteId = (int)classNote.getWebId();
                        classStudentsData.ClassNotes[i].Data.HasImage = classNote.hasImage();
                        classStudentsData.ClassNotes[i].Data.Updated = Dates.toStringWithTimeZone(classNote.getUpdated());
                        hasAnyModifiedItems = true;
                        if (classNote.isDeleted()) {
                            app.getWebService().deleteDbObjectAfterRequestCompletes(request, classNote);
                        } else {
                            if (classNote.isImageModifiedSince(user.getLastUploadTime())) {
                                app.getWebService().postImageAfterRequestCompletes(request, classNote);
                            }
                        }
                        i++;
                    }
                }

                /* Class and School Events */
                ArrayList<Event> classEvents = schoolClass.loadModifiedEvents();
                // Class and school events are converted by getEventData, which also registers
                // their deletion or image post.
                if (!classEvents.isEmpty()) {
                    classStudentsData.Events = new _TeacherData._ClassStudentsData._CalendarEventData[classEvents.size()];
                    int i = 0;
                    for (Event ev : classEvents) {
                        classStudentsData.Events[i] = getEventData(request, ev);
                        i++;
                    }
                    hasAnyModifiedItems = true;
                }

                // Attendance questions are sent only when the account allows customizing
                // self-attendance. Otherwise they are neither gathered nor registered for
                // deletion.
                if(account.allowCustomizeSelfAttendance()) {
                    /* Attendance questions */
                    ArrayList<AttendanceQuestion> questions = schoolClass.loadModifiedAttendanceQuestions();
                    if(!questions.isEmpty()) {
                        classStudentsData.AttendanceQuestions = new _TeacherData._ClassStudentsData._AttendanceQuestionData[questions.size()];
                        int i = 0;
                        for(AttendanceQuestion question : questions) {
                            classStudentsData.AttendanceQuestions[i] = getAttendanceQuestionData(request, question);
                            i++;
                        }
                        hasAnyModifiedItems = true;
                    }
                }

                // A class with no change of its own and nothing changed beneath it is left out
                // entirely. Its image post and new-class entry may still have been registered
                // above.
                if (hasAnyModifiedItems) {
                    this.TeacherData.ClassScores.add(classStudentsData);
                }
            }
        }

        // Teacher-wide lists are sent only with full access. Each builder may return null, leaving
        // its field unset.
        if (fullAccess) {
            this.TeacherData.SchoolTerms = PostTeacherDataRequest.getSchoolTermsData(teacher, request);
            this.TeacherData.StudentPropLegends = PostTeacherDataRequest.getStudentPropertyLegendsData(teacher, request);
            this.TeacherData.GradeLevels = PostTeacherDataRequest.getGradeLevelsData(teacher, request);
            this.TeacherData.Periods = PostTeacherDataRequest.getPeriodsData(teacher, request);
            this.TeacherData.AttendanceLegends = PostTeacherDataRequest.getAttendaceLegendsData(teacher, request);
            this.TeacherData.CheckoutLegends = PostTeacherDataRequest.getCheckoutLegendsData(teacher, request);

            this.TeacherData.GradingSymbols = PostTeacherDataRequest.getGradingSymbolsData(teacher, request);
        }

        // UpMs and DeviceTime are read after all gathering, so they reflect the moment the request
        // body was finished.
        UpMs = WebService.getLastUpdated();
        DeviceTime = Dates.toStringWithTimeZone(new Date().getTime());
    }

    /**
     * Builds a class record. ClassId, UUID and IsSchool are always filled. All other fields are
     * filled only when the class is modified and the account has full access, so for any other
     * class the result carries identity only.
     */
    public static _TeacherData._ClassStudentsData._ClassData._TeacherClassData getClassData(User user, SchoolClass schoolClass) {
        final App app = App.getInstance();
        user.getTeacher();
        Account account = app.getAccount();
        app.getDb();
        boolean fullAccess = account.isFullAccess();

        _TeacherData._ClassStudentsData._ClassData._TeacherClassData classData = new _TeacherData._ClassStudentsData._ClassData._TeacherClassData();
        classData.ClassId = (int)schoolClass.getWebId();
        classData.UUID = schoolClass.getUuid();
        classData.IsSchool = app.isSchoolTeacher();
        if (schoolClass.isModified() && fullAccess) {
            classData.ClassName = schoolClass.getName();
            classData.SchoolYear = schoolClass.getTermName();
            // A stored term UUID is preferred. When it is null, the UUID is resolved through the
            // user from the class's term name.
            classData.SchoolTermUUID = schoolClass.getTermUuid() != null ? schoolClass.getTermUuid() : user.uuidFromTermName(schoolClass.getTermName());
            // In the codes below, parent attendance takes precedence over QR. A class with self,
            // parent and QR flags all set gets 2, and one with self and QR but not parent gets 3.
            classData.Notes = schoolClass.getNotes();
            // 0: none, 1: self, 2: parent, 3: QR code
            classData.SelfAttendance = schoolClass.isSelfAttendance() ? (schoolClass.isParentAttendance() ?
                    2 : (schoolClass.isAttendanceQR() ?
                    3 : 1)) :
                    0;
            // 0: none, 1: check-in, 2: checkout, 3: both
            classData.AttendanceQuestions = (schoolClass.isCheckinQuestions() && schoolClass.isCheckoutQuestions()) ?
                    3 : (schoolClass.isCheckoutQuestions() ?
                    2 : (schoolClass.isCheckinQuestions() ?
                    1 :
                    0));
            classData.AttendanceQRCode = schoolClass.getAttendanceQRCode();
            classData.CheckInMSG = schoolClass.getCheckinMsg();
            classData.CheckOutMSG = schoolClass.getCheckoutMsg();
            classData.HasImage = schoolClass.hasImage();
            classData.Updated = Dates.toStringWithTimeZone(schoolClass.getUpdated());
        }

        return classData;
    }

    /**
     * Sends terms modified since the current user's last upload time. Returns null when there are
     * none. Each term is asserted not to be a school year, and deleted terms are registered for
     * deletion after the request.
     */
    public static List<_TeacherData._SchoolTermData> getSchoolTermsData(Teacher teacher, WebRequest request) {
        List<_TeacherData._SchoolTermData> teacherData = null;
        DbHelper db = App.getInstance().getDb();

        for (SchoolTerm sTerm : db.loadModifiedSchoolTerms(teacher, App.getInstance().getCurrentUser().getLastUploadTime())) {
            Utils.assertTrue(!sTerm.isSchoolYear());
            if (teacherData == null) {
                teacherData = new LinkedList<>();
            }
            _TeacherData._SchoolTermData c = new _TeacherData._SchoolTermData();
            c.Change = sTerm.isDeleted() ? "D" : "W";
            c.Data = new WebTeacherData.SchoolTermData();
            c.Data.SchoolTermUUID = sTerm.getUuid();
            c.Data.SchoolTermId = (int) sTerm.getWebId();
            c.Data.Name = sTerm.getName();
            // The is-school value is sent as an integer, and a read-only term is sent as Inactive.
            c.Data.IsSchoolVal = sTerm.getIsSchoolVal().toInteger();
            c.Data.BeginDate = Dates.toStringWithDateOnly(sTerm.getStartDate());
            c.Data.EndDate = Dates.toStringWithDateOnly(sTerm.getEndDate());
            c.Data.Inactive = sTerm.isReadOnly();
            c.Data.Updated = Dates.toStringWithTimeZone(sTerm.getUpdated());
            teacherData.add(c);
            if (sTerm.isDeleted()) {
                App.getInstance().getWebService().deleteDbObjectAfterRequestCompletes(request, sTerm);
            }
        }

        return teacherData;
    }

    /**
     * Uses each legend's modified flag, not the last upload time. Returns null when no legend is
     * modified, which the main constructor reads as "no activity-legend change" for the class.
     */
    public static List<_TeacherData._AikaLegendData> getAikaLegendsData(SchoolClass schoolClass, WebRequest request) {
        List<_TeacherData._AikaLegendData> teacherData = null;

        for (AikaLegend legend : schoolClass.loadAikaLegends(true)) {
            if (legend.isModified()) {
                if (teacherData == null) {
                    teacherData = new LinkedList<>();
                }
                _TeacherData._AikaLegendData al = new _TeacherData._AikaLegendData();
                al.Change = legend.isDeleted() ? "D" : "W";
                al.Data = new WebTeacherData.AikaLegendData();
                // The legend is identified by its type index. The label and Updated travel with
                // it.
                al.Data.Index = legend.getTypeIndex();
                al.Data.Text = legend.getLabel();
                al.Data.Updated = Dates.toStringWithTimeZone(legend.getUpdated());
                teacherData.add(al);
            }
        }

        return teacherData;
    }

    /**
     * Same pattern as the activity legends, but the legend is identified by Letter, the index of
     * its behavior type.
     */
    public static List<_TeacherData._BehaviorLegendData> getBehaviorLegendsData(SchoolClass schoolClass, WebRequest request) {
        List<_TeacherData._BehaviorLegendData> teacherData = null;

        for (BehaviorLegend legend : schoolClass.loadBehaviorLegends(true)) {
            if (legend.isModified()) {
                if (teacherData == null) {
                    teacherData = new LinkedList<>();
                }
                _TeacherData._BehaviorLegendData bl = new _TeacherData._BehaviorLegendData();
                bl.Change = legend.isDeleted() ? "D" : "W";
                bl.Data = new WebTeacherData.BehaviorLegendData();
                bl.Data.Letter = legend.getType().toIndex();
                bl.Data.Text = legend.getLabel();
                bl.Data.Updated = Dates.toStringWithTimeZone(legend.getUpdated());
                teacherData.add(bl);
            }
        }

        return teacherData;
    }

    /**
     * Same pattern as the behavior legends, with the legend's Weight added.
     */
    public static List<_TeacherData._GradingLegendData> getGradingLegendsData(SchoolClass schoolClass, WebRequest request) {
        List<_TeacherData._GradingLegendData> teacherData = null;

        for (GradingLegend legend : schoolClass.loadGradingLegends(true)) {
            if (legend.isModified()) {
                if (teacherData == null) {
                    teacherData = new LinkedList<>();
                }
                _TeacherData._GradingLegendData gl = new _TeacherData._GradingLegendData();
                gl.Change = legend.isDeleted() ? "D" : "W";
                gl.Data = new WebTeacherData.GradingLegendData();
                gl.Data.Letter = legend.getType().toIndex();
                gl.Data.Text = legend.getLabel();
                gl.Data.Weight = legend.getWeight();
                gl.Data.Updated = Dates.toStringWithTimeZone(legend.getUpdated());
                teacherData.add(gl);
            }
        }

        return teacherData;
    }

    /**
     * Passing null as the class loads the teacher-level symbols. Each symbol builds its own
     * element through getData, and deleted ones are registered for deletion.
     */
    public static List<_TeacherData._GradingSymbolData> getGradingSymbolsData(Teacher teacher, WebRequest request) {
        List<_TeacherData._GradingSymbolData> teacherData = null;

        for (GradingSymbol symbol : GradingSymbol.loadGradingSymbols(teacher, null, true)) {
            if (symbol.isModifiedSince(App.getInstance().getCurrentUser().getLastUploadTime())) {
                if (teacherData == null) {
                    teacherData = new LinkedList<>();
                }
                teacherData.add(symbol.getData());
                if(symbol.isDeleted()) {
                    App.getInstance().getWebService().deleteDbObjectAfterRequestCompletes(request, symbol);
                }
            }
        }

        return teacherData;
    }

    /**
     * Sent only when modified since the current user's last upload. Change is always "W", because
     * nothing here marks these legends as deleted. The false flag selects attendance legends.
     */
    public static List<_TeacherData._AttendanceLegendData> getAttendaceLegendsData(Teacher teacher, WebRequest request) {
        List<_TeacherData._AttendanceLegendData> teacherData = null;

        for (AttendanceLegend legend : teacher.loadAttendanceLegends(false)) {
            if (legend.isModifiedSince(App.getInstance().getCurrentUser().getLastUploadTime())) {
                if (teacherData == null) {
                    teacherData = new LinkedList<>();
                }
                _TeacherData._AttendanceLegendData al = new _TeacherData._AttendanceLegendData();
                al.Change = "W";
                al.Data = new WebTeacherData.AttendanceLegendData();
                al.Data.Value = legend.getType().toInteger();
                al.Data.Text = legend.getLabel();
                al.Data.Updated = Dates.toStringWithTimeZone(legend.getUpdated());
                teacherData.add(al);
            }
        }

        return teacherData;
    }

    /**
     * Same as the attendance legends but with the true flag, selecting checkout legends, sent
     * under CheckoutLegends.
     */
    public static List<_TeacherData._CheckoutLegendData> getCheckoutLegendsData(Teacher teacher, WebRequest request) {
        List<_TeacherData._CheckoutLegendData> teacherData = null;

        for (AttendanceLegend legend : teacher.loadAttendanceLegends(true)) {
            if (legend.isModifiedSince(App.getInstance().getCurrentUser().getLastUploadTime())) {
                if (teacherData == null) {
                    teacherData = new LinkedList<>();
                }
                _TeacherData._CheckoutLegendData cl = new _TeacherData._CheckoutLegendData();
                cl.Change = "W";
                cl.Data = new WebTeacherData.CheckoutLegendData();
                cl.Data.Value = legend.getType().toInteger();
                cl.Data.Text = legend.getLabel();
                cl.Data.Updated = Dates.toStringWithTimeZone(legend.getUpdated());
                teacherData.add(cl);
            }
        }

        return teacherData;
    }

    /**
     * Returns null rather than an empty list when nothing is modified. Deleted levels are sent as
     * "D" and registered for deletion.
     */
    public static List<_TeacherData._GradeLevelData> getGradeLevelsData(Teacher teacher, WebRequest request) {
        List<_TeacherData._GradeLevelData> teacherData = null;

        ArrayList<GradeLevel> gradeLevels = teacher.loadModifiedGradeLevels();
        if (gradeLevels.isEmpty()) {
            return null;
        }

        teacherData = new LinkedList<>();

        for (GradeLevel gl : gradeLevels) {
            _TeacherData._GradeLevelData c = new _TeacherData._GradeLevelData();
            c.Change = gl.isDeleted() ? "D" : "W";
            c.Data = new WebTeacherData.GradeLevelData();
            c.Data.Position = gl.getIndex();
            c.Data.Text = gl.getLabel();
            c.Data.Updated = Dates.toStringWithTimeZone(gl.getUpdated());
            teacherData.add(c);
            if (gl.isDeleted()) {
                App.getInstance().getWebService().deleteDbObjectAfterRequestCompletes(request, gl);
            }
        }

        return teacherData;
    }

    /**
     * Flags is 1 for an admin-only legend and 0 otherwise. Deleted legends are sent as "D" and
     * registered for deletion.
     */
    public static List<_TeacherData._StudentPropertyLegendData> getStudentPropertyLegendsData(Teacher teacher, WebRequest request) {
        List<_TeacherData._StudentPropertyLegendData> teacherData = null;

        ArrayList<StudentPropertyLegend> spLegends = teacher.loadModifiedStudentPropertyLegends();
        if (spLegends.isEmpty()) {
            return null;
        }

        teacherData = new LinkedList<>();

        for (StudentPropertyLegend spl : spLegends) {
            _TeacherData._StudentPropertyLegendData c = new _TeacherData._StudentPropertyLegendData();
            c.Change = spl.isDeleted() ? "D" : "W";
            c.Data = new WebTeacherData.StudentPropertyLegendData();
            c.Data.PropNumber = spl.getIndex();
            c.Data.Text = spl.getLabel();
            c.Data.Flags = spl.isAdminOnly() ? 1 : 0;
            c.Data.Updated = Dates.toStringWithTimeZone(spl.getUpdated());
            teacherData.add(c);
            if (spl.isDeleted()) {
                App.getInstance().getWebService().deleteDbObjectAfterRequestCompletes(request, spl);
            }
        }

        return teacherData;
    }

    /**
     * IsSchool is true for a school teacher or an admin. A period with a non-empty old name also
     * emits a "D" entry under that old name. For example, renaming a period from A to B yields a
     * "W" entry for B followed by a "D" entry for A.
     */
    public static List<_TeacherData._Period> getPeriodsData(Teacher teacher, WebRequest request) {
        List<_TeacherData._Period> teacherData = null;
        App app = App.getInstance();
        final User user = app.getCurrentUser();

        ArrayList<Period> periods = teacher.loadModifiedPeriods();
        if (periods.isEmpty()) {
            return null;
        }

        teacherData = new LinkedList<>();

        for (Period p : periods) {
            _TeacherData._Period c = new _TeacherData._Period();
            // The entry is added before it is filled. The list holds the same object, so the later
            // assignments still appear in the request.
            teacherData.add(c);
            c.Change = p.isDeleted() ? "D" : "W";
            c.Data = new _TeacherData._Period.PeriodData();
            c.Data.Name = p.getName();
            c.Data.IsSchool = app.isSchoolTeacher() || app.isAdmin();
            c.Data.SchoolYear = p.getTermName();
            c.Data.SchoolTermUUID = user.uuidFromTermName(p.getTermName());
            c.Data.BeginDate = Dates.toStringWithDateOnly(p.getStartDate());
            c.Data.EndDate = Dates.toStringWithDateOnly(p.getEndDate());
            c.Data.Updated = Dates.toStringWithTimeZone(p.getUpdated());
            if (!TextUtils.isEmpty(p.getOldName())) {
                // The old-name delete entry carries only name, term and Updated. Its dates stay
                // null and IsSchool stays false.
                _TeacherData._Period d = new _TeacherData._Period();
                teacherData.add(d);
                d.Change = "D";
                d.Data = new _TeacherData._Period.PeriodData();
                d.Data.Name = p.getOldName();
                d.Data.SchoolYear = p.getTermName();
                d.Data.SchoolTermUUID = user.uuidFromTermName(p.getTermName());
                d.Data.Updated = Dates.toStringWithTimeZone(p.getUpdated());
            }
            if (p.isDeleted()) {
                app.getWebService().deleteDbObjectAfterRequestCompletes(request, p);
            }
        }

        return teacherData;
    }

    /* Constructor: process delete request */
    public PostTeacherDataRequest(long studentId, long classId, WebRequest request) {
        // Deletion constructor. A non-zero studentId deletes that student from classId's class; a
        // studentId of 0 deletes the class itself. It sends only TeacherInfo marked "N" and one
        // ClassScores entry, and registers the matching deferred deletion.
        final App app = App.getInstance();
        User user = app.getCurrentUser();
        // Without a current user there is no teacher to identify, so construction fails before any
        // field is filled.
        if (user == null) {
            throw new IllegalArgumentException();
        }

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();
        this.IsSchool = app.isSchoolTeacher();
        if (app.isAdminAsTeacher()) {
            this.AdminAsTeacher = app.getAdminAsTeacherWebId();
        }
        this.DeviceTime = Dates.toStringWithTimeZone(new Date().getTime());
        this.UpMs = WebService.getLastUpdated();

        DbHelper db = app.getDb();
        // A studentId of 0 skips the student lookup. A non-zero id that cannot be loaded fails, as
        // does a missing class.
        Student student = (studentId != 0) ? db.loadStudentById(studentId, true) : null;
        SchoolClass schoolClass = db.loadSchoolClassById(classId, true, false);
        if ((student == null) && (studentId != 0)) {
            throw new IllegalArgumentException(String.format("Student %d not found", studentId));
        }
        if (schoolClass == null) {
            throw new IllegalArgumentException(String.format("Class %d not found", classId));
        }

        this.TeacherData = new _TeacherData();
        this.TeacherData.TeacherInfo = new _TeacherData._TeacherInfo();
        this.TeacherData.TeacherInfo.Change = "N";
        this.TeacherData.TeacherInfo.Data = new _TeacherData._TeacherInfo._FullTeacherData();
        // The id is chosen by isSchoolTeacher here, unlike the main constructor, which chooses by
        // isOtherTeacher.
        this.TeacherData.TeacherInfo.Data.TeacherId = (int)
                ((app.isSchoolTeacher()) ? app.getSchoolTeacherWebId() : user.getTeacher().getWebId());
        this.TeacherData.TeacherInfo.Data.IsSchool = app.isSchoolTeacher();

        this.TeacherData.ClassScores = new LinkedList<>();
        _TeacherData._ClassStudentsData classStudentsData = new _TeacherData._ClassStudentsData();
        this.TeacherData.ClassScores.add(classStudentsData);
        classStudentsData.ClassInfo = new _TeacherData._ClassStudentsData._ClassData();
        // The class is sent as "D" only if it is already marked deleted. Otherwise "N" just
        // identifies the class that holds the deleted student.
        classStudentsData.ClassInfo.Change = schoolClass.isDeleted() ? "D" : "N";
        classStudentsData.ClassInfo.Data = new _TeacherData._ClassStudentsData._ClassData._TeacherClassData();
        classStudentsData.ClassInfo.Data.ClassId = (int)schoolClass.getWebId();
        classStudentsData.ClassInfo.Data.IsSchool = app.isSchoolTeacher();
        classStudentsData.ClassInfo.Data.UUID = schoolClass.getUuid();
        classStudentsData.ClassInfo.Data.Updated = Dates.toStringWithTimeZone(schoolClass.getUpdated());
        if (schoolClass.getWebId() == 0) {
            classStudentsData.ClassInfo.IdData = new _TeacherData._ClassStudentsData._ClassData._ClassIdData();
            classStudentsData.ClassInfo.IdData.UUID = schoolClass.getUuid();
        }

        // With a student, only the student gets "D" and only the student is registered for
        // deletion. Without one, the class is registered for deletion whatever its Change code is.
        if (student != null) {
            classStudentsData.Students = new LinkedList<>();
            _TeacherData._ClassStudentsData._StudentsData studentsData = new _TeacherData._ClassStudentsData._StudentsData();
            classStudentsData.Students.add(studentsData);
            studentsData.StudentInfo = new _TeacherData._ClassStudentsData._StudentsData._StudentFullData();
            studentsData.StudentInfo.Change = "D";
            studentsData.StudentInfo.Data = new _TeacherData._ClassStudentsData._StudentsData._StudentFullData._FullData();
            studentsData.StudentInfo.Data.StudentId = (int)student.getWebId();
            studentsData.StudentInfo.Data.UUID = student.getUuid();
            studentsData.StudentInfo.Data.Updated = Dates.toStringWithTimeZone(student.getUpdated());
            studentsData.StudentInfo.Data.IsSchool = app.isSchoolTeacher();
            if (student.getWebId() == 0) {
                studentsData.StudentInfo.IdData = new _TeacherData._ClassStudentsData._StudentsData._StudentFullData._StudentIdData();
                studentsData.StudentInfo.IdData.UUID = student.getUuid();
            }
            app.getWebService().deleteDbObjectAfterRequestCompletes(request, student);
        } else {
            app.getWebService().deleteDbObjectAfterRequestCompletes(request, schoolClass);
        }
    }

    /* This aggregates behaviors from a list of behaviors on all dates */
    private ArrayList<_TeacherData._ClassStudentsData._StudentsData._BehaviorData._Behavior>
            aggregateBehaviors(Student student, ArrayList<Behavior> behaviors) {

        // Merges a student's behavior records into one element per UUID. The first record of each
        // group supplies the date, Updated and Created, and later records add notes and values.
        ArrayList<_TeacherData._ClassStudentsData._StudentsData._BehaviorData._Behavior> allBehaviors =
                new ArrayList<>();

        // Sorting changes the caller's list in place. Grouping depends on this sort placing
        // records with equal UUIDs next to each other.
        Collections.sort(behaviors, new Behavior.UuidComparator());

        String lastUuid = null;
        _TeacherData._ClassStudentsData._StudentsData._BehaviorData._Behavior currentBehavior = null;
        for (Behavior behavior : behaviors) {
            if (behavior.getUuid() == null) {   // should not happen, but just in case...
                Utils.assertTrue(false);
                // The missing UUID is replaced on the Behavior object itself with a random one, so
                // that record starts a group of its own.
                behavior.setUuid(UUID.randomUUID().toString());
            }
            // lastUuid starts null and equalsIgnoreCase(null) is false, so the first record always
            // opens a group.
            if (!behavior.getUuid().equalsIgnoreCase(lastUuid)) {
                lastUuid = behavior.getUuid();
                currentBehavior = new _TeacherData._ClassStudentsData._StudentsData._BehaviorData._Behavior();
                currentBehavior.BehaviorDate = Dates.toStringWithDateOnly(behavior.getDate());
                currentBehavior.Updated = Dates.toStringWithTimeZone(behavior.getUpdated());
                currentBehavior.Created = Dates.toStringWithTimeZone(behavior.getCreated());
                currentBehavior.Values = new HashMap<>();
                currentBehavior.UUID = lastUuid;
                allBehaviors.add(currentBehavior);
            }
            // A Notes-type record sets the group's notes even when it is deleted. If several
            // exist, the last in sorted order wins.
            if (behavior.getBehaviorType() == Behavior.BehaviorType.Notes) {
                currentBehavior.Notes = behavior.getNotes();
            } else {
                // Values of the same type are summed. For example, two live records of one type
                // with values 2 and 3 give 5. NOT_RECORDED and deleted records add nothing, so
                // their type may be missing from the map.
                if ((behavior.getValue() != Behavior.NOT_RECORDED) && !behavior.isDeleted()) {
                    String f = behavior.getBehaviorType().toIndex();
                    Integer fVal = currentBehavior.Values.get(f);
                    int value = behavior.getValue();
                    if (fVal != null) {
                        value += fVal;
                    }
                    currentBehavior.Values.put(f, value);
                }
            }
        }

        return allBehaviors;
    }

    /* This groups a student's gradings by date; modified maximum values are also collected in classGradings */
    private ArrayList<_TeacherData._ClassStudentsData._StudentsData._GradingData._Grading>
    aggregateGradings(Student student, ArrayList<Grading> gs,
                      HashMap<Long, HashMap<Grading.GradingType, Grading>> classGradings) {

        // Groups gradings into runs of equal date. A date merges into one element only when its
        // gradings arrive next to each other in gs, and each run takes its Updated from its first
        // grading.
        ArrayList<_TeacherData._ClassStudentsData._StudentsData._GradingData._Grading> allGradings =
                new ArrayList<>();

        // Starting from Calendars.distantPast() makes the first grading open a group, unless its
        // own date equals that value.
        long lastDate = Calendars.distantPast();
        _TeacherData._ClassStudentsData._StudentsData._GradingData._Grading currentGrading = null;

        for (Grading g : gs) {
            if (g.getDate() != lastDate) {
                lastDate = g.getDate();
                currentGrading = new _TeacherData._ClassStudentsData._StudentsData._GradingData._Grading();
                currentGrading.GradingDate = Dates.toStringWithDateOnly(g.getDate());
                currentGrading.Updated = Dates.toStringWithTimeZone(g.getUpdated());
                currentGrading.Values = new HashMap<>();
                allGradings.add(currentGrading);
            }
            if (g.getGradingType() == Grading.GradingType.Notes) {
                currentGrading.Notes = g.getNotes();
            } else {
                // Unrecorded gradings add no value, but their maximum value is still collected
                // below when modified.
                if (g.isRecorded()) {
                    currentGrading.Values.put(g.getGradingType().toIndex(), g.getValue());
                }

                /* The type and maximum value are recorded in classGradings */
                if (g.isMaxValueModified()) {
                    // The per-class map is keyed first by date and then by grading type. It is
                    // shared across all students of the class.
                    HashMap<Grading.GradingType, Grading> gTypeForDate = classGradings.get(g.getDate());
                    if (gTypeForDate == null) {
                        gTypeForDate = new HashMap<>();
                        classGradings.put(g.getDate(), gTypeForDate);
                    }

                    Grading gTmp = gTypeForDate.get(g.getGradingType());

                    // The first student to report a modified maximum for a date and type sets it,
                    // tagged with "[not_recorded]" notes. Later students only raise Updated. For
                    // example, max 10 at time t1 followed by max 20 at a later t2 keeps 10 with
                    // Updated t2.
                    if (gTmp == null) {
                        gTmp = new Grading(null, g.getGradingType());
                        gTmp._setMaxValue(g.getMaxValue());
                        gTmp.setNotes("[not_recorded]");
                        gTmp.setUpdated(g.getUpdated());
                    } else if (g.getUpdated() > gTmp.getUpdated()) {
                        gTmp.setUpdated(g.getUpdated());
                    }
                    gTypeForDate.put(g.getGradingType(), gTmp);
                }
            }
        }

        return allGradings;
    }

    /**
     * Writes each class grading's maximum value and notes into the per-class map, creating missing
     * entries, and keeps the later Updated. It runs after every student has been aggregated. For
     * example, a placeholder of max 10 with "[not_recorded]" notes and a class grading of max 12
     * with notes "Quiz" become max 12 with description "Quiz".
     */
    private void addDescriptionsToGradingDates(ArrayList<Grading> gs, HashMap<Long, HashMap<Grading.GradingType, Grading>> classGradings) {
        for(Grading g : gs) {
            Utils.assertTrue(g.isClassGrading());
            HashMap<Grading.GradingType, Grading> gTypeForDate = classGradings.get(g.getDate());
            if(gTypeForDate == null) {
                gTypeForDate = new HashMap<>();
                classGradings.put(g.getDate(), gTypeForDate);
            }
            // Next we get grading for this date and same type. If grading does not exist, create it
            // and set notes and max value
            Grading gTmp = gTypeForDate.get(g.getGradingType());
            if(gTmp == null) {
                gTmp = new Grading(null, g.getGradingType());
                // A newly created entry takes the class grading's Updated. The comparison below
                // then leaves it unchanged.
                gTmp.setUpdated(g.getUpdated());
            }
            gTmp.setMaxValue(g.getMaxValue());
            gTmp.setNotes(g.getNotes());
            if(g.getUpdated() > gTmp.getUpdated()) {
                gTmp.setUpdated(g.getUpdated());
            }
            gTypeForDate.put(g.getGradingType(), gTmp);
        }
    }

    /**
     * Converts one event and registers the matching deferred action. Deleted events are queued for
     * deletion; live events post their image only if it changed since the current user's last
     * upload.
     */
    public static _TeacherData._ClassStudentsData._CalendarEventData getEventData(WebRequest request, Event ev) {
        _TeacherData._ClassStudentsData._CalendarEventData evData = new _TeacherData._ClassStudentsData._CalendarEventData();
        evData.Change = ev.isDeleted() ? "D" : "W";
        evData.Data = PostTeacherDataRequest.getCalendarEventData(ev);

        if (ev.isDeleted()) {
            App.getInstance().getWebService().deleteDbObjectAfterRequestCompletes(request, ev);
        } else {
            if (ev.isImageModifiedSince(App.getInstance().getCurrentUser().getLastUploadTime())) {
                App.getInstance().getWebService().postImageAfterRequestCompletes(request, ev);
            }
        }

        return evData;
    }

    /**
     * Builds the event payload. Start and end times are sent only for events that are not all-day,
     * and the Repeat block is sent only for repeating events. Inside Repeat, EndDate, WeekDays and
     * ExDates are left null when there is no end date int, no weekdays or no exception dates.
     */
    public static WebTeacherData.ClassStudentsData.CalendarEventData getCalendarEventData(Event ev) {
        WebTeacherData.ClassStudentsData.CalendarEventData dEv = new WebTeacherData.ClassStudentsData.CalendarEventData();
        dEv.EventId = ev.getWebId();
        dEv.UUID = ev.getUuid();
        dEv.FromUUID = ev.getFromUuid();
        dEv.EventDate = Dates.toStringWithDateOnly(ev.getDate().getTimeInMillis());
        dEv.Title = ev.getTitle();
        dEv.Location = ev.getLocation();
        dEv.URL = ev.getUrl();
        dEv.Notes = ev.getNotes();
        dEv.AllDay = ev.isAllDay();
        if(!ev.isAllDay()) {
            dEv.StartTimeMs = ev.getStartTime();
            dEv.EndTimeMs = ev.getEndTime();
        }
        if (ev.isRepeating()) {
            dEv.Repeat = new WebTeacherData.ClassStudentsData.CalendarEventRepeat();
            dEv.Repeat.Frequency = ev.getFrequency().toInteger();
            dEv.Repeat.Interval = ev.getInterval();
            dEv.Repeat.WeekNumber = ev.getWeekNumber();
            if(ev.getEndDateInt() > 0) {
                dEv.Repeat.EndDate = Dates.toStringWithDateOnly(ev.getEndDate().getTimeInMillis());
            }
            if(!ev.getWeekDays().isEmpty()) {
                dEv.Repeat.WeekDays = ev.getWeekDays();
            }
            if (!ev.getExDates().isEmpty()) {
                ArrayList<String> newSet = new ArrayList<>();
                // Each exception date int is converted through Utils.dateFromDateInt into a
                // date-only string, keeping the order of getExDates.
                for(Integer exDate : ev.getExDates()) {
                    newSet.add(Dates.toStringWithDateOnly(Utils.dateFromDateInt(exDate).getTimeInMillis()));
                }
                dEv.Repeat.ExDates = newSet;
            }
        }
        // The notify flag is sent as 1 or 0 rather than a boolean.
        dEv.Notify = ev.isNotify() ? 1 : 0;
        dEv.HasImage = ev.hasImage();
        dEv.Updated = Dates.toStringWithTimeZone(ev.getUpdated());
        dEv.IsSchoolEvent = ev.isSchoolEvent();

        return dEv;
    }

    /**
     * Converts one attendance question, including its hidden and checkout flags. A deleted
     * question is sent as "D" and registered for deletion after the request.
     */
    public static _TeacherData._ClassStudentsData._AttendanceQuestionData getAttendanceQuestionData(WebRequest request,
                                                                                              AttendanceQuestion question) {
        _TeacherData._ClassStudentsData._AttendanceQuestionData questionData = new _TeacherData._ClassStudentsData._AttendanceQuestionData();
        questionData.Change = question.isDeleted() ? "D" : "W";
        questionData.Data = new WebTeacherData.ClassStudentsData.AttendanceQuestionData();
        questionData.Data.Value = question.getValue();
        questionData.Data.Text = question.getText();
        questionData.Data.Index = question.getIndex();
        questionData.Data.Hidden = question.isHidden();
        questionData.Data.CheckOut = question.isCheckout();
        questionData.Data.Updated = Dates.toStringWithTimeZone(question.getUpdated());

        if (question.isDeleted()) {
            App.getInstance().getWebService().deleteDbObjectAfterRequestCompletes(request, question);
        }

        return questionData;
    }
}
