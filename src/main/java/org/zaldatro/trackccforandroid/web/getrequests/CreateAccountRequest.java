/*
 * A GET request tagged with the CreateAccount request type, adding nothing else to GetRequest.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class CreateAccountRequest extends GetRequest
{
  public CreateAccountRequest()
  {
    super();
    setRequestType(WebService.RequestType.CreateAccount);
  }

}
