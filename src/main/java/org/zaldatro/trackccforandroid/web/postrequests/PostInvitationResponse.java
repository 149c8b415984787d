/*
 * Response body with the status, a description of it, the update timestamp and a flag asking for a
 * sync.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostInvitationResponse {

    public int Status;
    public String Updated;
    public long UpMs;
    public boolean SyncRequired;
    public String StatusDescription;
}
