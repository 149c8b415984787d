/*
 * Requests updates to a parent's data. The response may hold a full parent data set, incremental
 * tracking data, or both, and process hands both, either of which may be null, to
 * WebUserData.process, tagged with this request type.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetParentDataUpdatesRequest extends GetRequest {
    public GetParentDataUpdatesRequest(){
        super();
        setRequestType(WebService.RequestType.GetParentDataUpdates);
    }

    public class Response {
        public int id;
        public String Updated;
        public long UpMs;
        public WebParentData FullUpdate;
        public WebIncrementalData TrackingUpdates;
        public GetTeacherDataUpdatesRequest.Response.UpdatedTimes UpdateDetails;

        public void process() {
            WebUserData.process(FullUpdate,TrackingUpdates, WebService.RequestType.GetParentDataUpdates.toString());
        }
    }
}
