/*
 * Rebuilds the signed-in admin's local school data from this response inside one database
 * transaction. process() clears the stored data, resets the admin's lists and feature flags, and
 * copies the admin's own fields. It then walks each term assignment: each unexpired teacher
 * becomes a saved Teacher, and each of that teacher's classes becomes a SchoolClass under the
 * admin's copy of the term. During one process() call, mClassIds stops a class shared by several
 * teachers from being saved twice, and mClassTeachers collects the teachers of each class.
 * Finally, teachers without the current term are deleted. getSchoolTeachers builds a separate
 * unsaved list of colleagues for one term.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.util.Log;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.SchoolTerm;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetSchoolTeachersRequest extends GetRequest {
    public GetSchoolTeachersRequest() {
        setRequestType(WebService.RequestType.GetSchoolTeachers);
    }

    /**
     * The public capitalised fields carry the response data that process() reads; the private
     * m-prefixed fields are working state used only while process() runs.
     */
    public static class Response {
        public int id;
        public int Features, Features2, Features4, Features3;

        private Admin mAdmin;
        /**
         * Web ids of classes already saved in this run. It is created only when
         * SchoolTermAssignments is non-null and reset to null in the finally block, so
         * _processClasses works only when called from inside process().
         */
        private Set<Integer> mClassIds;
        /**
         * Maps a class web id to every unexpired teacher that listed it. A class taught by two
         * teachers ends with both, and the finished map is handed to the admin.
         */
        private LongSparseArray<ArrayList<Teacher>> mClassTeachers;

        public int CurrentSchoolTerm;

        public SchoolTeacher SchoolAdmin;
        public List<SchoolTermTeacherAssignment> SchoolTermAssignments;

        /**
         * Returns false without writing when there is no current user or SchoolAdmin is null.
         * Returns false when any step throws, because setTransactionSuccessful is then skipped.
         * Returns true otherwise.
         */
        public boolean process() {
            long t1 = System.currentTimeMillis();

            User user = App.getInstance().getCurrentUser();
            if (user == null) {
                Utils.wtf();
                return false;
            }

            if (SchoolAdmin == null) {
                Log.e("SchoolTeachers", "NULL response");
                return false;
            }

            mAdmin = user.getAdmin();

            // Every write below is marked successful only after the last step has run; an
            // exception jumps past setTransactionSuccessful to the catch block.
            WebRequest.getDb().beginTransaction();
            try {
                // Stored data is cleared first so the response fully replaces it, and the
                // in-memory lists are reset right after to match the empty store.
                WebRequest.getDb().clearData();

                mAdmin.setSchoolTerms(new ArrayList<>());
                mAdmin.setTeachers(new ArrayList<>());
                mAdmin.setClasses(new ArrayList<>());
                mAdmin.setClassTeachers(new LongSparseArray<>());

                TeacherSettings settings = mAdmin.getTeacherSettings();
                // Defaults are restored before the four flag words are applied, so a flag absent
                // from the response falls back to its default rather than keeping an old value.
                settings.setDefaults();

                settings.setJsonFlags1(Features);
                settings.setJsonFlags2(Features2);
                settings.setJsonFlags3(Features3);
                settings.setJsonFlags4(Features4);

                mAdmin.setTeacherSettings(settings);
                WebRequest.getDb().saveUserSettings(settings);

                mAdmin.setWebId(SchoolAdmin.TeacherUserId);
                mAdmin.setSubscription(SchoolAdmin.Subscription);
                mAdmin.setExpirationDate(Dates.parseDate(SchoolAdmin.Expiration));

                mAdmin.setSchoolName(SchoolAdmin.SchoolName);

                user.setHasImage(SchoolAdmin.HasImage);

                user.save();

                if (SchoolTermAssignments != null) {
                    mClassIds = new HashSet<>();
                    mClassTeachers = new LongSparseArray<>();
                    for (SchoolTermTeacherAssignment schoolTermTeacherAssignment: SchoolTermAssignments) {
                        // The admin gets its own copy of each term before that term's teachers are
                        // read, so every class can attach to it as adminTerm.
                        SchoolTerm adminTerm = WebTeacherData.processSchoolTerm(mAdmin.getSelfTeacher(), 0, schoolTermTeacherAssignment.SchoolTerm);
                        if (schoolTermTeacherAssignment.Teachers != null) {
                            for (SchoolTeacher schoolTeacher: schoolTermTeacherAssignment.Teachers) {
                                // Passing true saves the teacher and appends it to the admin's
                                // list. An expired teacher yields null, so its classes are never
                                // recorded.
                                Teacher teacher = _processSchoolTeacher(schoolTeacher, true);
                                if (teacher != null) {
                                    SchoolTerm teacherTerm = WebTeacherData.processSchoolTerm(teacher, 0, schoolTermTeacherAssignment.SchoolTerm);
                                    if (schoolTeacher.Classes != null) {
                                        _processClasses(schoolTeacher.Classes, teacher, teacherTerm, adminTerm);
                                    }
                                }
                            }
                            Collections.sort(mAdmin.getTeachers(), new Teacher.Comparator());
                            Collections.sort(mAdmin.getClasses(), new SchoolClass.Comparator());
                        }
                    }

                    // Keeps only teachers holding a term whose uuid matches the admin's current
                    // term, ignoring case; the rest are deleted by local id. For example, a
                    // teacher whose only term is an older one is dropped. This requires
                    // getCurrentTerm() to be non-null here.
                    String currentTermUuid = mAdmin.getCurrentTerm().getUuid();
                    ArrayList<Teacher> withClasses = new ArrayList<>();
                    for (Teacher teacher: mAdmin.getTeachers()) {
                        for (SchoolTerm term: teacher.getSchoolTerms()) {
                            if (term.getUuid().equalsIgnoreCase(currentTermUuid)) {
                                withClasses.add(teacher);
                                break;
                            }
                        }
                        // This works because withClasses was appended to just above for a matching
                        // teacher, so a teacher absent from it had no current-term match.
                        if (!withClasses.contains(teacher)) {
                            WebRequest.getDb().deleteTeacher(teacher.getLocalId());
                        }
                    }
                    mAdmin.setTeachers(withClasses);
                    mAdmin.setClassTeachers(mClassTeachers);
                }

                mAdmin._save();

                WebRequest.getDb().setTransactionSuccessful();

            } catch (Exception e) {
                Log.e("GetSchoolTeachers", e.getLocalizedMessage(), e);
                return false;
            } finally {
                // mClassIds is reset whether the run succeeded or threw, so a later process() call
                // starts with a fresh set.
                mClassIds =  null;
                WebRequest.getDb().endTransaction();
            }

            long t2 = System.currentTimeMillis();
            // Elapsed milliseconds are divided by 1000, so 1250 ms logs as 1.25s.
            Log.d("GetSchoolTeachers", "Time " + ((float)(t2 - t1)/1000.0) + "s");
            return true;
        }

        /**
         * Builds a Teacher from the response entry and returns null when isExpired() is true. With
         * addToList set, the teacher is saved and appended to mAdmin. Without it, nothing is
         * stored and mAdmin is not touched, which lets getSchoolTeachers call this method outside
         * process().
         */
        private Teacher _processSchoolTeacher(SchoolTeacher schoolTeacher, boolean addToList) {
            Teacher teacher = new Teacher(schoolTeacher.FirstName, schoolTeacher.LastName, schoolTeacher.FullName);
            teacher.setName(schoolTeacher.FullName);
            teacher.setWebId(schoolTeacher.TeacherId);
            teacher.setUserWebId(schoolTeacher.TeacherUserId);
            teacher.setEmail(schoolTeacher.Email);

            teacher.setSubscription(schoolTeacher.Subscription);
            teacher.setExpirationDate(Dates.parseDate(schoolTeacher.Expiration));

            teacher.setHasImage(schoolTeacher.HasImage);
            teacher.setImageUpdated(Dates.dateFromSeconds(schoolTeacher.ImageUpsecs));

            if (!teacher.isExpired()) {
                if (addToList) {
                    teacher._save();
                    mAdmin.addTeacher(teacher);
                }
                return teacher;
            }
            return null;
        }

        /**
         * For each class, the teacher's term RecentMs is raised to the newest value seen. The
         * class itself is saved only the first time its web id appears, owned by the first teacher
         * listing it. The admin term's RecentMs rises only from those newly saved classes. For
         * example, if class 7 is listed by A then B, it is saved once with teacher A, and
         * mClassTeachers[7] becomes [A, B].
         */
        private void _processClasses(ClassListData[] classes, Teacher teacher, SchoolTerm teacherTerm, SchoolTerm adminTerm) {
            for (ClassListData classData: classes) {

                if (classData.RecentMs > teacherTerm.getRecentMs()) {
                    teacherTerm.setRecentMs(classData.RecentMs);
                    teacherTerm._save();
                }

                if (!mClassIds.contains(classData.ClassId)) {
                    SchoolClass newClass = new SchoolClass();

                    newClass.setWebId(classData.ClassId);
                    newClass.setTeacher(teacher);
                    newClass.setName(classData.ClassName);

                    newClass.setSchoolTerm(adminTerm);
                    newClass.setTermName(classData.SchoolYear);
                    newClass.setTermUuid(classData.SchoolTermUUID);

                    newClass.setUuid(classData.UUID);
                    newClass.setHasImage(classData.HasImage);

                    newClass._save();

                    mAdmin.addClass(newClass);
                    mClassIds.add(classData.ClassId);

                    if (classData.RecentMs > adminTerm.getRecentMs()) {
                        adminTerm.setRecentMs(classData.RecentMs);
                        adminTerm._save();
                    }
                }

                ArrayList<Teacher> teachers = mClassTeachers.get(classData.ClassId);
                if (teachers == null) {
                    teachers = new ArrayList<>();
                    mClassTeachers.put(classData.ClassId, teachers);
                }

                if (!teacher.isExpired()) {
                    teachers.add(teacher);
                }
            }
        }

        /**
         * Returns colleagues for the given term, skipping assignments for other term uuids
         * (compared ignoring case), entries with a zero id, the current user's own messaging id,
         * and expired teachers. Keying by user web id means a teacher listed in two matching
         * assignments appears once, with the later entry winning. The result is sorted by
         * Teacher.Comparator. currentTermUuid and each assignment's SchoolTerm must be non-null.
         */
        public ArrayList<Teacher> getSchoolTeachers(String currentTermUuid) {
            HashMap<Long, Teacher> teachers = new HashMap<>();
            if (SchoolTermAssignments != null) {
                for (SchoolTermTeacherAssignment assignment: SchoolTermAssignments) {
                    if (currentTermUuid.equalsIgnoreCase(assignment.SchoolTerm.SchoolTermUUID)) {
                        if (assignment.Teachers != null) {
                            for (SchoolTeacher schoolTeacher: assignment.Teachers) {
                                if (schoolTeacher.TeacherUserId == 0 || schoolTeacher.TeacherId == 0) {
                                    continue;
                                }

                                if (schoolTeacher.TeacherUserId == Message.myMessagingId())
                                    continue;

                                Teacher teacher = _processSchoolTeacher(schoolTeacher, false);
                                if (teacher != null) {
                                    teachers.put(teacher.getUserWebId(), teacher);
                                }
                            }
                        }
                    }
                }
            }
            ArrayList<Teacher> sorted = new ArrayList<>(teachers.values());
            Collections.sort(sorted, new Teacher.Comparator());
            return sorted;
        }

        /**
         * RecentMs is compared against the term's RecentMs in _processClasses, so the larger value
         * is kept on both the teacher's and the admin's term.
         */
        public static class ClassListData {
            public int TeacherId;
            public int ClassId;
            public String ClassName;
            public String SchoolYear;
            public String Grade;
            public String UUID;
            public String SchoolTermUUID;
            public long RecentMs;
            public boolean HasImage, IsSchool;
        }

        /**
         * Pairs one term with the teachers assigned in it; process() creates the term for the
         * admin and for each teacher before reading that teacher's classes.
         */
        public static class SchoolTermTeacherAssignment {
            public WebTeacherData.SchoolTermData SchoolTerm;
            public List<SchoolTeacher> Teachers;
        }

        public static class SchoolTeacher {
            public int TeacherId, TeacherUserId;

            public String FullName, FirstName, LastName, Email;
            public String Subscription, Expiration, Role, SchoolName;
            public GetAccountRequest.TeacherLimits Limits;

            public boolean HasImage;
            public long ImageUpsecs;
            public String ImageUpdated;

            /**
             * A null Classes array is skipped in process(), so the teacher is saved with no
             * classes.
             */
            public ClassListData[] Classes;
        }
    }
}
