/*
 * Builds, in its constructor alone, a settings payload from the signed-in account and the current
 * admin. It takes the account name, password and app version from the App singleton, then copies
 * the admin's four feature-flag sets from TeacherSettings, the third-gender option of the admin's
 * own teacher record, the school name and the default teacher password. It stamps the payload with
 * WebService's last-updated value and the device's current time with zone. Constructing it needs a
 * current user whose admin is already set up.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import java.util.Date;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.TeacherSettings;
import org.zaldatro.trackccforandroid.objects.Admin;
import org.zaldatro.trackccforandroid.web.WebService;
import org.zaldatro.trackccforandroid.web.getrequests.GetSchoolTermsRequest;

public class PostSchoolSettingsRequest {

	public static class Response {
		public int Status;
	}

	public String EmailAddress;
	public String DeviceTime,Updated,Password,Version;
	public GetSchoolTermsRequest.Response.SchoolSettings Settings;
	public long UpMs;

	public PostSchoolSettingsRequest() {
		App a=App.getInstance();
		Admin admin=a.getCurrentUser().getAdmin();
		TeacherSettings ts=admin.getTeacherSettings();
		a.getDb();
		EmailAddress = a.getAccountName();
		Password = a.getAccountPassword();
		Version = a.getAppVersion();
		// A fresh settings object is filled field by field rather than reused from the admin.
		Settings = new GetSchoolTermsRequest.Response.SchoolSettings();
		Settings.Features = ts.getJsonFlags1();
		Settings.Features2 = ts.getJsonFlags2();
		Settings.Features3 = ts.getJsonFlags3();
		Settings.Features4 = ts.getJsonFlags4();
		Settings.ThirdGender = admin.getSelfTeacher().getThirdGender();
		Settings.SchoolName = admin.getSchoolName();
		Settings.DefaultTeacherPwd = admin.getDefaultTeacherPassword();
		UpMs = WebService.getLastUpdated();
		DeviceTime = Dates.toStringWithTimeZone(new Date().getTime());
	}
}
