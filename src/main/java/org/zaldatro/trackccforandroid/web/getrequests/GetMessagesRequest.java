/*
 * Applies a downloaded message list to the local database and moves the user's message sync times
 * forward. process runs in one transaction: when no earlier download time is stored, it deletes
 * every message and inserts the whole list; otherwise it looks each message up by UUID and updates
 * it, or creates it when it is new. _setContent fills the kind-specific content: text, a photo's
 * file UUID, or a file name and UUID parsed out of the content string.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetMessagesRequest extends GetRequest {
    public GetMessagesRequest(){
        super();
        setRequestType(WebService.RequestType.GetMessages);
    }

    public static class Response {
        public static class MessageData {
            public String UUID;
            public int MessageId;
            public int AdminId;
            public int StudentId;

            public int SenderId;
            public String SenderRole;
            public int RecipId;
            public String RecipRole;
            public int ClassId;
            public int Kind;
            public String Content;
            public long CreatSecs;
            public long UpSecs;
            public boolean IsRead;
        }

        /**
         * Server timestamp for this download, used to advance the user's sync times.
         */
        public long UpMs;
        public List<MessageData> Messages;

        public void process(){
            App app=App.getInstance();
            // process needs a logged-in user: its download time is read with no null check.
            User currentUser = app.getCurrentUser();
            WebRequest.getDb().beginTransaction();
            try {
                // process messages
                if(Messages!=null){

                    // A stored download time of 0 means this is the first download, so the list is
                    // treated as complete. Example: time 0 deletes all messages and inserts them
                    // fresh.
                    boolean incrementalUpdate=(currentUser.getLastMessagesDownloadTime()>0);
                    if(!incrementalUpdate){
                        // remove all previous messages
                        WebRequest.getDb().deleteMessages();
                    }
                    for(MessageData data:Messages){
                        Message message=null;
                        if(incrementalUpdate) {
                            // In a full download the table was just emptied, so the lookup is
                            // skipped.
                            message=WebRequest.getDb().loadMessage(data.UUID);
                        }
                        if(message==null){
                            // New messages are built from the sender and recipient roles and ids;
                            // both sides carry the message's StudentId.
                            Message.User sender=new Message.User(User.Role.fromString(data.SenderRole),data.SenderId,0,data.StudentId,null);
                            Message.User recip=new Message.User(User.Role.fromString(data.RecipRole),data.RecipId,0,data.StudentId,null);
                            message=new Message(sender,recip);
                            message.setUuid(data.UUID);
                        }
                        message.setWebId(data.MessageId);
                        message.setAdminWebId(data.AdminId);
                        message.setStudentWebId(data.StudentId);
                        // The kind must be set before _setContent, which switches on getKind.
                        message.setKindInt(data.Kind);
                        _setContent(data,message);
                        message.setRead(data.IsRead);
                        message.setCreated(Dates.dateFromSeconds(data.CreatSecs));
                        message.setUpdated(Dates.dateFromSeconds(data.UpSecs));
                        // Every message in the list is marked as not deleted, even one that was
                        // deleted locally.
                        message.setDeleted(false);
                        message._save();
                    }
                }

                // update last messages download time
                if(UpMs>currentUser.getLastMessagesDownloadTime()){
                    currentUser.setLastMessagesDownloadTime(UpMs);
                }
                if(UpMs>currentUser.getLastMessagesUploadTime()){
                    currentUser.setLastMessagesUploadTime(UpMs);
                }
                currentUser.save();

                WebRequest.getDb().setTransactionSuccessful();
            } finally {
                WebRequest.getDb().endTransaction();
            }

        }

        /**
         * Text keeps the content as is, Photo treats it as the file UUID, and File parses it.
         * Other kinds leave the content unset.
         */
        private void _setContent(MessageData data,Message message){
            switch(message.getKind()){
                default:
                    break;
                case Text:
                    message.setText(data.Content);
                    break;
                case Photo:
                    message.setFileUuid(data.Content);
                    break;
                case File:{
                    String filenameAndUUID=data.Content;
                    // File content has the form "<name>uuid". The greedy match runs from the first
                    // '<' to the last '>'. Example: for "ab<report.pdf>1234" the match is 2 to 14,
                    // the name is substring(3,13) = "report.pdf" and the UUID is substring(14,18)
                    // = "1234".
                    Pattern pattern=Pattern.compile("<.*>");
                    Matcher matcher=pattern.matcher(filenameAndUUID);
                    if(matcher.find()) {
                        int start=matcher.start()+1;
                        int end=matcher.end();
                        // "<>" gives end-1 equal to start, so no name is set and the case is
                        // reported.
                        if(end-1>start) {
                            message.setFileName(filenameAndUUID.substring(start,end-1));
                        } else {
                            Utils.wtf();
                        }
                        int length=filenameAndUUID.length();
                        // Content that ends right at '>' has no UUID, so none is set and the case
                        // is reported.
                        if(length>end) {
                            message.setFileUuid(filenameAndUUID.substring(end,length));
                        } else {
                            Utils.wtf();
                        }
                    } else {
                        // Content with no bracketed part becomes a text message showing a
                        // placeholder inside angle brackets.
                        message.setKind(Message.Kind.Text);
                        message.setText("<"+App.getInstance().getString(R.string.unknown_content)+">");
                    }
                    break;
                }
            }
        }
    }
}
