/*
 * Holds only the integer status of a suggest-app reply.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostSuggestAppResponse {
    public int Status;
}
