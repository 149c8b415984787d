/*
 * Response body with the Status code and the BugId and FeatureId the server returns.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostFeedbackResponse {

    public int BugId;
    public int FeatureId;
    public int Status;
}
