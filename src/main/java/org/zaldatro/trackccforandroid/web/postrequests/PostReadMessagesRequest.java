/*
 * Lists the web ids of messages to report as read, along with the account name, password and app
 * version from App.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Message;

public class PostReadMessagesRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public List<Long> MessageIds;

    public PostReadMessagesRequest(ArrayList<Message> messageList) {
        App app = App.getInstance();

        EmailAddress = app.getAccountName();
        Password = app.getAccountPassword();
        Version = app.getAppVersion();

        MessageIds = new LinkedList<Long>();
        for (Message message : messageList) {
            // Every message passed in must still be unread locally. Ids keep the input order, and
            // an empty input gives an empty MessageIds list.
            Utils.assertTrue(!message.isRead());
            MessageIds.add(message.getWebId());
        }
    }

    public class Response {
        public int Status;
    }

}
