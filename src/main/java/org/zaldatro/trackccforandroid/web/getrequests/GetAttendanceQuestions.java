/*
 * Fetches attendance questions per class for the admin and replaces the local set.
 * Response.process clears the attendancequestion table, then for each class entry finds the
 * admin's class by web id and stores its questions through
 * WebTeacherData.processAttendanceQuestions.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetAttendanceQuestions extends GetRequest
{
  public static class SchoolClassCustomizations
  {
    public int ClassId;
    public String ClassUUID;
    public List<WebTeacherData.ClassStudentsData.AttendanceQuestionData> AttendanceQuestions;
  }

  public static class Response
  {
    public int id;
    public int SchoolTermId;
    public SchoolClassCustomizations Classes[];

    public void process()
    {
      Admin admin = App.getInstance().getCurrentUser().getAdmin();
      // Clearing first means a class absent from the response ends with no questions; a class the
      // admin does not have is skipped after Utils.wtf.
      WebRequest.getDb().clearTable("attendancequestion");
      if (Classes != null)
      {
        for (SchoolClassCustomizations items : Classes)
        {
          SchoolClass clazz = admin.classWithWebId(items.ClassId);
          if (clazz != null)
            WebTeacherData.processAttendanceQuestions(clazz, items.AttendanceQuestions);
          else
            Utils.wtf();
        }
      }
    }
  }

  public GetAttendanceQuestions()
  {
    super();
    setRequestType(WebService.RequestType.GetAttendanceQuestions);
  }

}
