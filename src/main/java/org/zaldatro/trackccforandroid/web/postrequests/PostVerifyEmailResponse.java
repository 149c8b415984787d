/*
 * Holds a single integer Verified value from an email-verify reply.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostVerifyEmailResponse {
    public int Verified;
}
