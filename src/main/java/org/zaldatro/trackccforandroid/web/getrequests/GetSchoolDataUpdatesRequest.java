/*
 * Requests school data updates and starts processing whichever parts the response holds: a full
 * school data set, incremental tracking data, or both. Each part that is present begins with
 * onStart, tagged with the request type; the flag is true for the full set and false for
 * incremental data.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetSchoolDataUpdatesRequest extends GetRequest {
    public GetSchoolDataUpdatesRequest(){
        super();
        setRequestType(WebService.RequestType.GetSchoolDataUpdates);
    }

    public static class Response {
        public int id;
        public String Updated;
        public long UpMs;
        public WebSchoolData FullUpdate;
        public WebIncrementalData TrackingUpdates;
        public GetTeacherDataUpdatesRequest.Response.UpdatedTimes UpdateDetails;

        public void process() {
            String requestType = WebService.RequestType.GetSchoolDataUpdates.toString();
            if(FullUpdate!=null){
                FullUpdate.onStart(requestType,true);
            }
            if(TrackingUpdates!=null){
                TrackingUpdates.onStart(requestType,false);
            }
            // With neither part present, WebUserData.onFinish is called directly, so the request
            // type still reaches it even though nothing was started.
            if((FullUpdate==null)&&(TrackingUpdates==null)){
                WebUserData.onFinish(false,requestType);
            }
        }
    }
}
