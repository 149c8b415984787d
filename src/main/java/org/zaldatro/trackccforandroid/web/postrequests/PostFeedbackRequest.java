/*
 * Request body for user feedback, carrying the description, an email address, the app version, the
 * Android release and the device type. No password is included.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import android.os.Build;
import android.text.TextUtils;

import org.zaldatro.trackccforandroid.App;

@SuppressWarnings("CanBeFinal")
public class PostFeedbackRequest {

    public String EmailAddress;
    public String Description;
    public String AppVersion;
    public String iOSVersion; // holds the Android version
    public String DeviceType;

    public PostFeedbackRequest(String description, String email) {
        App app = App.getInstance();

        // if no email address is given, use the account email address
        this.EmailAddress = TextUtils.isEmpty(email) ? app.getAccountName() : email;

        this.Description = description;
        // This field reads the static App.appVersion field directly instead of calling
        // getAppVersion() on the instance.
        this.AppVersion = App.appVersion;
        this.iOSVersion = Build.VERSION.RELEASE;
        this.DeviceType = App.getDeviceType();
    }
}
