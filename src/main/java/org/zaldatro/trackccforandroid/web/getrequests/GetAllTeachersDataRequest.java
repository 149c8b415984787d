package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetAllTeachersDataRequest extends GetRequest
{
  public static class Response
  {
    public int id;
    public List<OtherTeacher> Teachers;
    public static class OtherTeacher
    {
      public int TeacherId;
      public long ImageUpsecs;
      public String SchoolName;
      public String FirstName;
      public String LastName;
      public String ImageUpdated;
      public String AdminEmail;  // used by /school
      public String Expiration;
      public String Subscription;  // used by /school
      public String Role;  // user has "req.Role" of either Role.School or Role.User
      public String FullName;
      public boolean HasImage;
      public GetAccountRequest.TeacherLimits Limits;  // used by /school
      public List<ClassListData> Classes;
      public List<String> AllSchoolYears;
      public List<WebTeacherData.SchoolTermData> AllSchoolTerms;
      public boolean isSchool()
      {
        return Role != null && Role.equalsIgnoreCase("school");
      }
      public static class ClassListData
      {
        public String SchoolYear;
        public long RecentMs;
        public String UUID;
        public String ClassName;
        public String Grade;
        public int TeacherId;
        public int ClassId;  // class doesn't have to be unique
        public String SchoolTermUUID;
        public boolean HasImage;
        public boolean IsSchool;
      }
      public static class SchoolComparator implements Comparator<OtherTeacher>
      {
        @Override
        public int compare(OtherTeacher o1, OtherTeacher o2)
        {
          int compare = Boolean.compare(o1.isSchool(), o2.isSchool());
          if (compare == 0)
            compare = Utils.compare(o1.SchoolName, o2.SchoolName);
          if (compare == 0)
            compare = Integer.compare(o1.TeacherId, o2.TeacherId);
          return compare;
        }
      }
    }

    // note - if a user has a TEACHER role as well as SCHOOL role, the user will show up twice.
    public boolean process(Teacher currentTeacher, boolean allowInsert)
    {
      boolean found = false;

      // this data should ALWAYS be from the admin perspective, not just individual teacher.
      App app = App.getInstance();
      Utils.assertTrue(!app.isAdminAsTeacher());
      // Classes might be for current user, or other teacher, or school... or ADMIN!
      boolean isOtherTeacher = app.isOtherTeacher();
      long realWebId;
      if (isOtherTeacher)
        realWebId = app.getOtherTeacherWebId();
      else
        realWebId = currentTeacher.getWebId();
      boolean isUserDemo = app.getAccountName().equals("demo.teacher@classapp.example");

      // process school terms
      WebRequest.getDb().deleteSchoolTerms();
      if (this.Teachers != null)
      {
        for (OtherTeacher teacherData : this.Teachers)
        {
          // pass in "teacher" object, but it also becomes the "otherteacher" object as well
          // only set the appropriate one (the passed in current user or the selected teacher context
          if ((teacherData.TeacherId == realWebId && isOtherTeacher == teacherData.Role.equalsIgnoreCase("School"))
              || isUserDemo)
          {
            HashMap<String, Long> schoolYearLastUpdated = new HashMap<>();
            if (teacherData.Classes != null)
            {
              for (OtherTeacher.ClassListData schoolYearData : teacherData.Classes)
              {
                String schoolYear = schoolYearData.SchoolYear;
                Long lastUpdate = schoolYearLastUpdated.get(schoolYear);
                if (lastUpdate == null || schoolYearData.RecentMs > lastUpdate)
                  schoolYearLastUpdated.put(schoolYear, schoolYearData.RecentMs);
              }
            }
            WebTeacherData.processSchoolTermsAndYears(currentTeacher, teacherData.AllSchoolTerms,
                teacherData.AllSchoolYears, schoolYearLastUpdated, allowInsert);
            currentTeacher.setSubscription(teacherData.Subscription);
            currentTeacher.setAdminEmail(teacherData.AdminEmail);
            currentTeacher.setExpirationDate(Dates.parseDate(teacherData.Expiration));
            currentTeacher._save();
            // could be FALSE if a non-admin user refreshing entire screen
            // in that case, this data will be ignored
            Utils.assertTrue(!found);
            found = true;
          }
        }
      }
      return found;
    }
  }

  public GetAllTeachersDataRequest()
  {
    super();
    setRequestType(WebService.RequestType.GetAllTeachersData);
  }


}
