/*
 * Response body whose only field is the Status code the server returns.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class MakeTeacherFreeResponse {

    public int Status;
}
