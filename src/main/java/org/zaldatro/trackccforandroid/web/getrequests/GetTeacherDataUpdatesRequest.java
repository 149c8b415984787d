/*
 * Response to the teacher data updates request, built like the self-data one but with a
 * WebTeacherData full update; process() forwards both update kinds to WebUserData.process under
 * this request type's name.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetTeacherDataUpdatesRequest extends GetRequest {
    public GetTeacherDataUpdatesRequest() {
        setRequestType(WebService.RequestType.GetTeacherDataUpdates);
    }

    public static class Response {
        public int id;
        public long UpMs;

        public String Updated;
        public UpdatedTimes UpdateDetails;

        public WebIncrementalData TrackingUpdates;
        public WebTeacherData FullUpdate;

        public void process() {
            WebUserData.process(FullUpdate, TrackingUpdates, WebService.RequestType.GetTeacherDataUpdates.toString());
        }

        /**
         * Holds one long value per update category; GetSelfDataUpdatesRequest reuses this type for
         * its own UpdateDetails.
         */
        public static class UpdatedTimes {
            public long All;
            public long Tracking;
            public long Periods;
            public long Legends;
            public long Other;
        }
    }

}
