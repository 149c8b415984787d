/*
 * Collects every locally modified message from DbHelper into change records, together with the
 * account name, password, app version and the current user's term UUID. Each message becomes a
 * ChangedMessageData whose Change is "D" when deleted and "W" otherwise. It wraps a MessageData
 * copied field by field, with web ids cast to int and dates turned into time-zone strings.
 * Messages whose sender or receiver has no web id are left out.
 */
package org.zaldatro.trackccforandroid.web.postrequests;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.User;

public class PostMessagesRequest {

    public String EmailAddress;
    public String Password;
    public String Version;

    public String SchoolTermUUID;

    public List<ChangedMessageData> Messages;

    public PostMessagesRequest() {
        App app = App.getInstance();

        User user = app.getCurrentUser();
        DbHelper db = app.getDb();

        EmailAddress = app.getAccountName();
        Password = app.getAccountPassword();
        Version = app.getAppVersion();

        SchoolTermUUID = user.uuidFromCurrentTerm();

        ArrayList<Message> messages = db.loadModifiedMessages();

        Messages = new LinkedList<ChangedMessageData>();

        // Records keep the order in which loadModifiedMessages returns them; an empty result gives
        // an empty Messages list, not null.
        for (Message message : messages) {
            // A web id of 0 means the party has no server id yet, so the message is skipped after
            // Utils.wtf() rather than sent with a 0 id; the receiver check below works the same
            // way.
            if (message.getSender().getWebId() == 0) {
                Utils.wtf();
                continue;
            }
            if (message.getReceiver().getWebId() == 0) {
                Utils.wtf();
                continue;
            }

            ChangedMessageData changedMessageData = new ChangedMessageData();

            // Deleted messages are still sent, marked "D", so the deletion is reported; every
            // other modified message is marked "W".
            changedMessageData.Change = message.isDeleted() ? "D" : "W";

            changedMessageData.Data = new MessageData();
            changedMessageData.Data.MessageId = (int) message.getWebId();
            changedMessageData.Data.UUID = message.getUuid();
            changedMessageData.Data.SenderRole = message.getSender().getRole().toString();
            changedMessageData.Data.SenderId = (int) message.getSender().getWebId();
            changedMessageData.Data.RecipRole = message.getReceiver().getRole().toString();
            changedMessageData.Data.RecipId = (int) message.getReceiver().getWebId();
            // The receiver's second web id goes out as NonemailRecipID alongside its main web id
            // in RecipId.
            changedMessageData.Data.NonemailRecipID = (int) message.getReceiver().getWebId2();
            changedMessageData.Data.AdminId = (int) message.getAdminWebId();
            changedMessageData.Data.StudentId = (int) message.getStudentWebId();
            changedMessageData.Data.Kind = message.getKindInt();

            // Content depends on the kind. Text sends the message text, Photo sends the file UUID,
            // and File combines name and UUID. Any kind not matched by a case leaves Content null.
            switch (message.getKind()) {
                case Text:
                    changedMessageData.Data.Content = message.getText();
                    break;

                case Photo:
                    changedMessageData.Data.Content = message.getFileUuid();
                    break;

                case File:
                    String fileName = message.getFileName();
                    String uuid = message.getFileUuid();
                    // With a missing name or UUID the message is still added, but Utils.wtf() is
                    // called and Content stays null.
                    if (fileName == null || uuid == null) {
                        Utils.wtf();
                    } else {
                        // For example, file name "notes.pdf" with UUID "ab12" gives the Content
                        // "<notes.pdf>ab12".
                        changedMessageData.Data.Content = "<" + fileName + ">" + uuid;
                    }
                    break;
            }

            changedMessageData.Data.IsRead = message.isRead();
            // Created and Updated are formatted with Dates.toStringWithTimeZone, so the server
            // receives the offset as well as the time.
            changedMessageData.Data.Created = Dates.toStringWithTimeZone(message.getCreated());
            changedMessageData.Data.Updated = Dates.toStringWithTimeZone(message.getUpdated());

            Messages.add(changedMessageData);
        }
    }

    /**
     * Change holds "W" for a write or "D" for a delete, and Data holds the message fields.
     */
    public static class ChangedMessageData {
        public String Change;
        public MessageData Data;
    }

    public static class MessageData {
        public int MessageId;
        public String UUID;
        public String SenderRole;
        public int SenderId;
        public String RecipRole;
        public int RecipId;
        public int NonemailRecipID;
        public int AdminId;
        public int StudentId;
        public int ClassId;
        public int Kind;
        public String Content;
        public boolean IsRead;
        public String Created;
        public String Updated;
    }

    public static class Response {
        public int Status;
    }
}
