/*
 * Request body that sends a contact's notification settings together with the current account's
 * credentials and app version. The constructor copies the NotifySettingData produced by the given
 * ContactSettings.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.ContactSettings;

@SuppressWarnings("CanBeFinal")
public class PostContactNotifyRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public NotifySettingData NotifySetting;

    public PostContactNotifyRequest(ContactSettings contactSettings) {
        App app = App.getInstance();

        this.EmailAddress = app.getAccountName();
        this.Password = app.getAccountPassword();
        this.Version = app.getAppVersion();

        this.NotifySetting = contactSettings.getNotifySettingData();
    }

    /**
     * Holds the settings as ints, one per area (behavior, attendance, grading, class and student
     * notes, calendar, activity), plus an overall Enabled value and an Updated timestamp string.
     */
    public static class NotifySettingData {
        public int Enabled;
        public int Behavior;
        public int Attendance;
        public int Grading;
        public int ClassNotes;
        public int StudentNotes;
        public int Calendar;
        public int Activity;
        public String Updated;
    }
}
