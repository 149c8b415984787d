/*
 * A request of type DeleteAccount that switches the HTTP method to DELETE; DeleteAccountResponse
 * holds only a Status field.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class DeleteAccountRequest extends GetRequest
{
  public DeleteAccountRequest()
  {
    super();
    setHttpMethod("DELETE");
    setRequestType(WebService.RequestType.DeleteAccount);
  }

  public class DeleteAccountResponse
  {
    public int Status;
  }
}
