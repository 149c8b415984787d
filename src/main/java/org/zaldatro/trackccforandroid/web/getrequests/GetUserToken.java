/*
 * Request of type GetUserToken whose response carries a single Token string.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetUserToken extends GetRequest {
    public GetUserToken() {
        setRequestType(WebService.RequestType.GetUserToken);
    }

    public static class Response {
        public String Token;
    }
}
