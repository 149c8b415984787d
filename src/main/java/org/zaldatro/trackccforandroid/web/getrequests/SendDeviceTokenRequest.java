/*
 * Request of type SendDeviceToken whose response holds only an integer Status.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class SendDeviceTokenRequest extends GetRequest {
    public SendDeviceTokenRequest() {
        setRequestType(WebService.RequestType.SendDeviceToken);
    }

    public static class SendDeviceTokenResponse {
        public int Status;
    }
}
