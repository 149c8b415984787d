/*
 * Response body for an image upload, echoing the image type, id and date together with status,
 * update markers and a sync flag.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

@SuppressWarnings("CanBeFinal")
public class PostImageResponse {

    public int Status;
    public String ImageType;
    public String ImageId;
    public String Updated;
    public long UpMs;
    public String ImageDate;
    public boolean SyncRequired;
}
