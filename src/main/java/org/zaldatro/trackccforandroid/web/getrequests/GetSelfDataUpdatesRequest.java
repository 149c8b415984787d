/*
 * Response to the self-data updates request: process() hands the full update and the incremental
 * tracking data to WebUserData.process, tagged with the request type's name. UpdateDetails reuses
 * the timestamp type defined by the teacher updates response.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetSelfDataUpdatesRequest extends GetRequest {
    public GetSelfDataUpdatesRequest() {
        setRequestType(WebService.RequestType.GetSelfDataUpdates);
    }

    public static class Response {
        public int id;
        public long UpMs;

        public String Updated;
        public GetTeacherDataUpdatesRequest.Response.UpdatedTimes UpdateDetails;

        public WebIncrementalData TrackingUpdates;
        public WebSelfData FullUpdate;

        public void process() {
            // The request type name is passed along with the data.
            WebUserData.process(FullUpdate, TrackingUpdates, WebService.RequestType.GetSelfDataUpdates.toString());
        }
    }
}
