/*
 * Holds only an integer Status for the password reset reply.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostResetPasswordResponse {
    public int Status;
}
