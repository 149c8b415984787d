/*
 * Holds only the integer status of a student-account reply.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostStudentAccountResponse {
    public int Status;
}
