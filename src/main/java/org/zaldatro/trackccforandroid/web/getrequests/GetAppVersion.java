/*
 * Request of type GetAppVersion whose response carries the latest app version and ShowPromo, two
 * fields GetAccountResponse also has.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetAppVersion extends GetRequest
{
  public static class GetAppVersionResponse
  {
    public String LatestAppVersion;
    public int ShowPromo;
  }

  public GetAppVersion()
  {
    super();
    setRequestType(WebService.RequestType.GetAppVersion);
  }

}
