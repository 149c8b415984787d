/*
 * Fetches calendar events for the whole school and merges them into the local database.
 * Response.process runs in one transaction: it clears other-school calendar data, resolves each
 * referenced teacher and class by web id (creating calendar-only records when missing), then adds
 * each event not already stored. It returns only the classes it newly created, sorted with
 * SchoolClass.Comparator.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zaldatro.trackccforandroid.objects.Event;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetAllSchoolEventsRequest extends GetRequest
{
  public static class Response
  {
    public long UpMs;
    public SchoolCalendarEventData[] Events;
    public SchoolCalendarEventData[] DeletedEvents;
    public List<TeacherNameRef> Teachers;
    public List<ClassNameRef> Classes;

    public static class TeacherNameRef
    {
      public int SchoolTeacherId;
      public String FirstName, LastName;
    }

    public static class ClassNameRef
    {
      public int ClassId;
      public String ClassName;
    }

    public static class SchoolCalendarEventData
    {
      public int SchoolTeacherId;
      public int ClassId;
      public WebTeacherData.ClassStudentsData.CalendarEventData Data;
    }

    public ArrayList<SchoolClass> process()
    {
      ArrayList<SchoolClass> onlineNames = new ArrayList<>();
      // If a step throws before setTransactionSuccessful, the finally block still ends the
      // transaction without marking it successful.
      WebRequest.getDb().beginTransaction();
      try
      {
        // Maps from web id to local record, filled by the teacher and class loops so the event
        // loop can resolve each event's ids.
        SparseArray<SchoolClass> classes = new SparseArray<>();
        SparseArray<Teacher> teachers = new SparseArray<>();

        // Runs before the lookups, so records kept from an earlier sync are reloaded rather than
        // duplicated only if this call leaves them in place.
        WebRequest.getDb().clearOtherSchoolCalendarData();

        if (this.Teachers != null)
        {
          for (TeacherNameRef otherTeacher : this.Teachers)
          {
            Teacher t = WebRequest.getDb().loadTeacherByWebId(otherTeacher.SchoolTeacherId);
            if (t == null)
            {
              t = new Teacher();
              t.setCalendarOnly(true);  // true indicates ONLY classes from school, not from teacher.
              t.setWebId(otherTeacher.SchoolTeacherId);
              t.setFirstName(otherTeacher.FirstName);
              t.setLastName(otherTeacher.LastName);
              t._save();
            }
            // Existing and newly created teachers both go into the map.
            teachers.put(otherTeacher.SchoolTeacherId, t);
          }
        }

        if (this.Classes != null)
        {
          for (ClassNameRef otherClass : this.Classes)
          {
            SchoolClass c = WebRequest.getDb().loadSchoolClassByWebId(otherClass.ClassId);
            if (c == null)
            {
              c = new SchoolClass();
              c.setCalendarOnly(true);  // true indicates ONLY classes from school, not from teacher.
              c.setWebId(otherClass.ClassId);
              c.setName(otherClass.ClassName);
              c._save();
              // Only classes created here are returned; ones already in the database are mapped
              // but not listed.
              onlineNames.add(c);
            }
            classes.put(otherClass.ClassId, c);
          }

        }
        if (this.Events != null)
        {
          for (SchoolCalendarEventData event : this.Events)
          {
            // An id absent from Teachers or Classes gives null, which is passed on to
            // loadEventById and processEvent as is.
            Teacher teacher = teachers.get(event.SchoolTeacherId);
            SchoolClass clazz = classes.get(event.ClassId);
            Event calendarEvent = WebRequest.getDb()
                .loadEventById(teacher, clazz, event.Data.EventId, event.Data.UUID);
            // Events already stored, matched by EventId and UUID under this teacher and class, are
            // left unchanged.
            if (calendarEvent == null)
            {
              WebTeacherData.processEvent(event.Data, teacher, clazz, false, true);
            }
          }
        }
        WebRequest.getDb().setTransactionSuccessful();
      }
      finally
      {
        WebRequest.getDb().endTransaction();
      }
      Collections.sort(onlineNames, new SchoolClass.Comparator());
      return onlineNames;
    }
  }

  public GetAllSchoolEventsRequest()
  {
    super();
    setRequestType(WebService.RequestType.GetAllSchoolEvents);
  }
}
