/*
 * Carries an email address, password and code exactly as the caller passes them in.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostVerifyEmailRequest {
	public String EmailAddress, Password, Code;
	public PostVerifyEmailRequest(String emailAddress,String password,String code) {
		EmailAddress=emailAddress;
		Password=password;
		Code=code;
	}
}
