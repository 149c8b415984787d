package org.zaldatro.trackccforandroid.web.postrequests;

public class PostVerifyRequest {
	public String Password, EmailAddress;
	public int Force;
	/**
	 * Arguments are email then password; Force is always 1.
	 */
	public PostVerifyRequest(String a,String p) {
		EmailAddress=a;
		Password=p;
		Force=1;
	}
}
