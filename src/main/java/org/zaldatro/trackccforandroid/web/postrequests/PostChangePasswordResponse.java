/*
 * Response body carrying only the Status code of a password change.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostChangePasswordResponse {

    public int Status;
}
