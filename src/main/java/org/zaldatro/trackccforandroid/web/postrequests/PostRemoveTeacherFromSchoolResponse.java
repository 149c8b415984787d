/*
 * Holds one integer Status field and no other response data.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostRemoveTeacherFromSchoolResponse {
    public int Status;
}
