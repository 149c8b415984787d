/*
 * Fetches the teachers of one class. getId returns TeacherUserId, not TeacherId, and getName joins
 * the first and last names.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.ArrayList;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetClassTeachersRequest extends GetRequest
{
  public static class Response
  {
    public int ClassId;
    public ArrayList<ClassTeacherData> Teachers;
    public static class ClassTeacherData
    {
      public int TeacherId;
      public int TeacherUserId;
      public String FirstName;
      public String LastName;
      public String Email;

      public int getId()
      {
        return TeacherUserId;
      }

      public String getName()
      {
        // Joins with one space, e.g. 'A' and 'B' give 'A B'; a null part appears as the text
        // 'null'.
        return FirstName + " " + LastName;
      }
    }
  }

  public GetClassTeachersRequest()
  {
    super();
    setRequestType(WebService.RequestType.GetClassTeachers);
  }

}
