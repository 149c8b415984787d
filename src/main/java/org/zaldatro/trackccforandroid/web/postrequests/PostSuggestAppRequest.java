/*
 * Carries the signed-in account's name and password plus a contact email supplied by the caller.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import org.zaldatro.trackccforandroid.App;

public class PostSuggestAppRequest {
	public String EmailAddress,Password;
	public String ContactEmail;
	public PostSuggestAppRequest(String recipientsEmail) {
		App a = App.getInstance();
		EmailAddress = a.getAccountName();
		Password = a.getAccountPassword();
		ContactEmail=recipientsEmail;
	}
}
