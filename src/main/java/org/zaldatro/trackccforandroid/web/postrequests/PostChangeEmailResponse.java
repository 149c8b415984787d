/*
 * Response body carrying only the Status code of an email change.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostChangeEmailResponse {

    public int Status;
}
