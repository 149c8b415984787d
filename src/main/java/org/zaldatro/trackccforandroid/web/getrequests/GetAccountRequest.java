/*
 * Describes the account request, which uses the Login request type, and the account data it
 * returns. GetAccountResponse carries flags, counts, names and dates for the account, with
 * TeacherLimits and SMSInfo as nested objects. TeacherLimits is also reused by
 * GetAllTeachersDataRequest for each teacher's Limits.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetAccountRequest extends GetRequest
{
  /**
   * Caps on classes, students and devices plus sharing switches, read through
   * GetAccountResponse.TeacherLimits.
   */
  public static class TeacherLimits
  {
    public int MaxClasses;
    public int MaxStudents;
    public int MaxDevices;
    public boolean NonemailAccounts;
    public boolean ShareColleague;
  }
  /**
   * Text-message subscription details, read through GetAccountResponse.SmsSubscription.
   */
  public static class SMSInfo
  {
    public int RemainingTexts;
    public String Expiration;
    public String PhoneNumber;
  }
  public static class GetAccountResponse
  {
    public int Status;
    public int AccountRequired;
    public int ProductType;
    public boolean AssignedLicenses;  // !IsMainUser
    public boolean FreeDeviceInuse;
    public String FreeDeviceUser;  // name of person using free device

    public long UpMs;

    public int Expired;
    public boolean NeedChangePwd;

    public String Updated;
    public int Verified;  // 1 if email has been verified

    public int DeviceCount;
    public int DeviceLimit;
    public int MaxDevices;
    public int UserId;

    public int SelfAssessOnly;
    public int FreeUpgrade;
    public int ShowPromo;
    public String LatestAppVersion;  // for android
    public String FirstName;
    public String LastName;
    public String TimeOfDay;

    public boolean IsTeacher;

    public boolean HasImage;
    public int NoAsserts;
    public boolean IsSchoolAdmin;
    public String Expiration;

    public boolean IsTrial;
    public boolean AllowTrial;
    public boolean AllowTeacherPro;  // set if user has been associated with a school (even admins)

    public int TeacherSub;
    public int PrincipalSub;  // unset == 0
    public String PrincipalExpiration;
    public boolean SyncRequired;
    public SMSInfo SmsSubscription;

    public TeacherLimits TeacherLimits;
    public int NewDevice;
  }

  public GetAccountRequest()
  {
    super();
    // The Login type means fetching the account and logging in are the same server call.
    setRequestType(WebService.RequestType.Login);
  }
}
