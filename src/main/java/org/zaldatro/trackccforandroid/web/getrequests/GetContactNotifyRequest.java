/*
 * Request of type GetContactNotify whose response holds a Status and one NotifySettingData with an
 * Updated string, an int per notification category, and Enabled.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetContactNotifyRequest extends GetRequest
{
  /**
   * Both response classes are non-static inner classes, so each instance needs an enclosing
   * instance of its outer class.
   */
  public class GetContactNotifyResponse
  {
    public int Status;
    public NotifySettingData NotifySetting;
    public class NotifySettingData
    {
      public String Updated;
      public int Calendar;
      public int Grading;
      public int StudentNotes;
      public int ClassNotes;
      public int Activity;
      public int Attendance;
      public int Behavior;
      public int Enabled;
    }
  }

  public GetContactNotifyRequest()
  {
    super();
    setRequestType(WebService.RequestType.GetContactNotify);
  }

}
