package org.zaldatro.trackccforandroid.web.postrequests;

public class PostVerifyEmailRequest {
	public String EmailAddress, Password, Code;
	/**
	 * Arguments are email, password and code, in that order.
	 */
	public PostVerifyEmailRequest(String a,String p,String c) {
		EmailAddress=a;
		Password=p;
		Code=c;
	}
}
