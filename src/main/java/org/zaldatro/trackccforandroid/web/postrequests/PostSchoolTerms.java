/*
 * Builds a school-terms upload whose constructor copies the account name, password and app version
 * from the App singleton. It then fills the term list through
 * PostTeacherDataRequest.getSchoolTermsData, passing no first argument and the request itself.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.web.PostRequest;

public class PostSchoolTerms extends PostRequest {
	
	public static class Response {
		public int Status;
	}
	
	public String EmailAddress;
	public String Updated,Password,Version;
    public List<PostTeacherDataRequest._TeacherData._SchoolTermData> SchoolTerms;
    public long UpMs;
    public String DeviceTime;
    
    public PostSchoolTerms() {
    	super();
    	App a=App.getInstance();
    	EmailAddress = a.getAccountName();
    	Password = a.getAccountPassword();
    	Version = a.getAppVersion();
    	// Runs last, after the credential fields are set, and hands over the partly built object.
    	SchoolTerms = PostTeacherDataRequest.getSchoolTermsData(null, this);
    }
}
