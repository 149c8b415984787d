/*
 * Holds a single integer EmailSent value from a verify reply.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostVerifyResponse {
    public int EmailSent;
}
