/*
 * Packages one MessageFile for upload: account name, password and app version from App, the file's
 * UUID, and its bytes as Base64 text; the Response returns a Status and a UUID.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import android.util.Base64;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.MessageFile;

public class PostMessageFileRequest {
    public String EmailAddress;
    public String Password;
    public String Version;

    public String UUID;
    public String ContentB64;

    public PostMessageFileRequest(MessageFile file) {
        App app = App.getInstance();

        EmailAddress = app.getAccountName();
        Password = app.getAccountPassword();
        Version = app.getAppVersion();

        UUID = file.getUuid();
        // Base64.DEFAULT breaks long output into lines with newline characters.
        ContentB64 = Base64.encodeToString(file.getData(), Base64.DEFAULT);
    }

    public static class Response {
        public int Status;
        public String UUID;
    }
}
