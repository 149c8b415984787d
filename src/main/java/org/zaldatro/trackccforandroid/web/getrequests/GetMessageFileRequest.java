/*
 * Stores a downloaded message attachment and, when a receiver is waiting, shows it in the
 * receiver's ImageView. Response.process decodes the Base64 content and saves the MessageFile
 * under its UUID inside a database transaction, updating an existing row when one is found. The
 * view update is posted to the main thread. A non-zero Status saves nothing and only reports
 * through Utils.wtf.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetMessageFileRequest extends GetRequest {

    public GetMessageFileRequest(){
        super();
        setRequestType(WebService.RequestType.GetMessageFile);
    }

    public static class Response {
        public int Status;
        public String UUID;
        public String ContentB64;

        public void process(final MessageFile.ImageReceiver receiver){
            if(Status==0) {
                // setTransactionSuccessful runs only after the save, and endTransaction sits in
                // finally, so it runs even when decoding or saving throws.
                WebRequest.getDb().beginTransaction();
                try {
                    // Without a receiver there is no file name, and the file is stored with a null
                    // name.
                    String fileName=(receiver!=null)?receiver.getMessage().getFileName():null;
                    // save message file in DB
                    byte[] fileContent= Base64.decode(ContentB64,0);
                    MessageFile file=new MessageFile(fileName,UUID,fileContent,true);
                    MessageFile old=WebRequest.getDb().loadMessageFile(UUID);
                    // Reusing the old local id makes save update the existing row for this UUID
                    // instead of adding a second one.
                    if(old!=null){file.setLocalId(old.getLocalId());} // otherwise it will insert in table on save
                    file.save();
                    WebRequest.getDb().setTransactionSuccessful();

                    // if this is image then show it in view
                    if(receiver!=null) {
                        String fileName2=fileName;
                        (new Handler(Looper.getMainLooper())).post(() -> {
                            ImageView imageView = receiver.getImageView();
                            if (imageView != null) {
                                // A named file shows a 64-size drawable chosen from its file name;
                                // an unnamed one is decoded from the downloaded bytes as a bitmap.
                                if(fileName2!=null) {
                                    imageView.setImageDrawable(MessageFile.drawableWithFileName(fileName2, 64, false));
                                } else {
                                    Bitmap bitmap=BitmapFactory.decodeByteArray(fileContent,0,fileContent.length);
                                    Utils.assertTrue(bitmap!=null);
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } finally {
                    WebRequest.getDb().endTransaction();
                }
            } else {
                Utils.wtf();
            }
        }
    }
}
