/*
 * Carries the caller's email and password, with Force always set to 1 by the constructor.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

public class PostVerifyRequest {
	public String Password, EmailAddress;
	public int Force;
	public PostVerifyRequest(String emailAddress,String password) {
		EmailAddress=emailAddress;
		Password=password;
		Force=1;
	}
}
