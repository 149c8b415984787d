/*
 * Response body carrying only the Status code for a posted attendance record.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostAttendanceResponse {

    public int Status;
}
