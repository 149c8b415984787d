/*
 * Declares the GetNonEmailAccount request and its response shape, a single NonEmail string.
 * Nothing here processes that response.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetNonEmailAccountRequest extends GetRequest {
    public GetNonEmailAccountRequest(){
        super();
        setRequestType(WebService.RequestType.GetNonEmailAccount);
    }

    public static class Response {
        public String NonEmail;
    }
}
