/*
 * Declares the GetProTrial request and its response shape, a status and a user id, with no
 * processing of its own.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetProTrialRequest extends GetRequest {

    public GetProTrialRequest(){
        super();
        setRequestType(WebService.RequestType.GetProTrial);
    }

    public class Response {
        public int Status;
        public int UserId;
    }
}
