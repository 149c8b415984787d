/*
 * Loads other teachers' calendar events into the local database in one transaction. Other-school
 * calendar data is cleared first. Each referenced teacher and class id is then resolved to a
 * stored record, or to a new calendar-only placeholder. Events not already stored are saved,
 * followed by registrations for only those newly saved events. The method returns the classes it
 * had to create, sorted.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetTeacherStudentEventsRequest extends GetRequest {
    public GetTeacherStudentEventsRequest() {
        setRequestType(WebService.RequestType.GetTeacherStudentEvents);
    }

    public static class Response {
        public long UpMs;

        public List<GetAllSchoolEventsRequest.Response.TeacherNameRef> Teachers;
        public List<GetAllSchoolEventsRequest.Response.ClassNameRef> Classes;

        public List<GetAllSchoolEventsRequest.Response.SchoolCalendarEventData> Events;
        public List<GetAllSchoolEventsRequest.Response.SchoolCalendarEventData> DeletedEvents;
        public List<WebTeacherData.ClassStudentsData.StudentCalendarEventRegData> EventRegs;
        public List<WebTeacherData.ClassStudentsData.StudentCalendarEventRegData> DeletedEventRegs;

        /**
         * Only classes created in this call are returned; classes found already stored are used
         * but not returned. Exceptions are not caught, so they propagate once endTransaction has
         * run.
         */
        public ArrayList<SchoolClass> process() {
            ArrayList<SchoolClass> newClasses = new ArrayList<>();

            WebRequest.getDb().beginTransaction();
            try {
                SparseArray<SchoolClass> classById = new SparseArray<>();
                SparseArray<Teacher> teacherById = new SparseArray<>();
                HashSet<String> eventUuids = new HashSet<>();

                // Previously imported calendar data is cleared before this response is reloaded.
                WebRequest.getDb().clearOtherSchoolCalendarData();

                if (Teachers != null) {
                    for (GetAllSchoolEventsRequest.Response.TeacherNameRef teacherNameRef: Teachers) {
                        // An existing teacher with this web id is reused; otherwise a
                        // calendar-only placeholder holding just the id and names is saved.
                        Teacher teacher = WebRequest.getDb().loadTeacherByWebId(teacherNameRef.SchoolTeacherId);
                        if (teacher == null) {
                            teacher = new Teacher();
                            teacher.setCalendarOnly(true);

                            teacher.setWebId(teacherNameRef.SchoolTeacherId);

                            teacher.setFirstName(teacherNameRef.FirstName);
                            teacher.setLastName(teacherNameRef.LastName);
                            teacher._save();
                        }
                        teacherById.put(teacherNameRef.SchoolTeacherId, teacher);
                    }
                }

                if (Classes != null) {
                    for (GetAllSchoolEventsRequest.Response.ClassNameRef classNameRef: Classes) {
                        // Same lookup-or-create rule as for teachers, and each newly created class
                        // is also collected for the return value.
                        SchoolClass schoolClass = WebRequest.getDb().loadSchoolClassByWebId(classNameRef.ClassId);
                        if (schoolClass == null) {
                            schoolClass = new SchoolClass();
                            schoolClass.setCalendarOnly(true);

                            schoolClass.setWebId(classNameRef.ClassId);

                            schoolClass.setName(classNameRef.ClassName);
                            schoolClass._save();

                            newClasses.add(schoolClass);
                        }
                        classById.put(classNameRef.ClassId, schoolClass);
                    }
                }

                if (Events != null) {
                    for (GetAllSchoolEventsRequest.Response.SchoolCalendarEventData eventData: Events) {
                        // An id missing from Teachers or Classes gives null from SparseArray.get,
                        // and that null is passed on to loadEventById and processEvent.
                        Teacher teacher = teacherById.get(eventData.SchoolTeacherId);
                        SchoolClass schoolClass = classById.get(eventData.ClassId);
                        // Events already stored are skipped, and only newly processed events have
                        // their UUID recorded.
                        if (WebRequest.getDb().loadEventById(teacher, schoolClass, eventData.Data.EventId, eventData.Data.UUID) == null) {
                            WebTeacherData.processEvent(eventData.Data, teacher, schoolClass, false, true);
                            eventUuids.add(eventData.Data.UUID);
                        }
                    }
                }

                if (EventRegs != null) {
                    for (WebTeacherData.ClassStudentsData.StudentCalendarEventRegData data: EventRegs) {
                        // A registration whose event was skipped above, or not in Events at all,
                        // is ignored because its UUID was never recorded.
                        if (eventUuids.contains(data.EventUUID))
                            WebTeacherData.processEventRegistration(data, true);
                    }
                }

                WebRequest.getDb().setTransactionSuccessful();
            } finally {
                WebRequest.getDb().endTransaction();
            }
            // Sorting happens after the transaction has ended and affects only the returned list.
            Collections.sort(newClasses, new SchoolClass.Comparator());
            return newClasses;
        }
    }
}
