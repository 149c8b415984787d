/*
 * Fetches every student in the school as Student objects. getSchoolStudents builds each from its
 * name and UUID, fills the rest through WebTeacherData.processStudent, stamps the current user's
 * term name, and returns the list sorted by Student.Comparator.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.ArrayList;
import java.util.Collections;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.Student;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetAllSchoolStudentsRequest extends GetRequest
{
  public static class Response
  {
    public int id;
    public WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData Students[];

    public ArrayList<Student> getSchoolStudents()
    {
      ArrayList<Student> list = new ArrayList<>();

      // A null Students array gives an empty list rather than null.
      if (Students != null)
      {
        for (WebTeacherData.ClassStudentsData.StudentAndScoresData.StudentFullData json : Students)
        {
          Student student = new Student(null, json.FirstName, json.LastName, json.UUID);
          WebTeacherData.processStudent(student, json);
          // Requires a current user; each student gets that user's current term name, not one from
          // the response.
          student.setTermName(App.getInstance().getCurrentUser().getCurrentTermName());
          list.add(student);
        }
      }
      Collections.sort(list, new Student.Comparator());
      return list;
    }
  }

  public GetAllSchoolStudentsRequest()
  {
    super();
    setRequestType(WebService.RequestType.GetAllSchoolStudents);
  }

}
