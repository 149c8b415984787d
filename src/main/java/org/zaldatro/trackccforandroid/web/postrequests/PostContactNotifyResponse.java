/*
 * Response body carrying only the Status code for saved notification settings.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostContactNotifyResponse {

    public int Status;
}
