/*
 * Carries only the email address given to it, with no stored account credentials.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostResetPasswordRequest {

    public PostResetPasswordRequest(String emailAddress) {
        EmailAddress = emailAddress;
    }

    public String EmailAddress;
}
