/*
 * Builds a student-account request for the current teacher. It carries the account credentials and
 * app version from App, the teacher's web id and current term name with that term's UUID, the
 * teacher's default password, and the caller's action string.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.Teacher;

public class PostStudentAccountRequest {
	public String EmailAddress,Password,Version;
	public int TeacherId;
	public String SchoolYear;
	public String SchoolTermUUID;
	public String DefaultPassword;
	public String Action;
	public PostStudentAccountRequest(String action) {
		App a = App.getInstance();
		Teacher teacher=a.getCurrentUser().getTeacher();
		EmailAddress = a.getAccountName();
		Password = a.getAccountPassword();
		Version = a.getAppVersion();
		// The web id is narrowed to int here, so it must fit in 32 bits.
		TeacherId = (int)teacher.getWebId();
		SchoolYear = teacher.getCurrentTermName();
		SchoolTermUUID = a.getCurrentUser().uuidFromTermName(teacher.getCurrentTermName());
		DefaultPassword = teacher.getDefaultPassword();
		Action = action;
	}
}
