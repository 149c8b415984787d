/*
 * Response body carrying only the Status code for the delete request.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostDeletePermitStudentResponse {

    public int Status;
}
