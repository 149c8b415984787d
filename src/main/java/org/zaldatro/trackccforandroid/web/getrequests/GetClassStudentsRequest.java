/*
 * Requests the student ids of a class and copies them onto local students. processStudentIds,
 * inside one transaction, finds the user's class by ClassId and, for each returned student,
 * matches a local student of that class by first and last name, saving the web id only when it
 * differs.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.List;

import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetClassStudentsRequest extends GetRequest
{
  public static class ClassStudentsResponse
  {
    public int TeacherId;
    public int ClassId;
    public List<StudentIdName> Students;
    public static class StudentIdName
    {
      public int StudentId;
      public String FirstName;
      public String LastName;
    }

    public void processStudentIds(Teacher user)
    {
      List<StudentIdName> studentsData = Students;

      WebRequest.getDb().beginTransaction();
      try
      {
        for (StudentIdName studentPair : studentsData)
        {
          // if not a current class, then we won't have record of it...
          SchoolClass schoolClass = WebRequest.getDb().loadSchoolClassByWebId(user, ClassId);
          // With no local class, every student in the response is skipped and nothing changes.
          if (schoolClass != null)
          {
            String firstName = studentPair.FirstName;
            String lastName = studentPair.LastName;
            // Students are matched by name only; a returned name with no local match is ignored.
            Student student = WebRequest.getDb().loadClassStudentByName(schoolClass.getLocalId(), firstName, lastName);
            // Skipping students whose web id already matches avoids a save for them.
            if (student != null && student.getWebId() != studentPair.StudentId)
            {
              student.setWebId(studentPair.StudentId);
              student.save();
            }
          }
        }
        // Only reached when no step threw, so partial updates are not marked successful.
        WebRequest.getDb().setTransactionSuccessful();
      }
      finally
      {
        WebRequest.getDb().endTransaction();
      }
    }
  }

  public GetClassStudentsRequest()
  {
    super();
    setRequestType(WebService.RequestType.GetClassStudents);
  }

}
