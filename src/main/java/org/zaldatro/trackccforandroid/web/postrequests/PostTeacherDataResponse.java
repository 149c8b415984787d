/*
 * Public-field holder for a status, a sync-required flag, update stamps and an id.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostTeacherDataResponse {
    public int Status;
    public boolean SyncRequired;
    public String Updated;
    public long UpMs;
    public int Id;
}
