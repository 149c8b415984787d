/*
 * Binds an outgoing ChatKit image message and replaces the time label with its delivery state,
 * checking read, then sent, then falling back to not sent, so a message that is both read and sent
 * shows as read.
 */
package org.zaldatro.trackccforandroid;

import android.view.View;

import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.messages.MessageHolders;

import org.zaldatro.trackccforandroid.objects.Message;

public class MyOutcomingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<MessageContentType.Image> {

    public MyOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(MessageContentType.Image message) {
        super.onBind(message);

        App app = App.getInstance();

        Message zaldaTroMessage = (Message) message;
        String formatoituAika = Dates.toShortTimeString(zaldaTroMessage.getCreated());
        String ilmoitettavaAika = null;

        // For example, a read message created at 09:15 shows the Read string, a space and 09:15;
        // an unsent one shows only the not-sent string, with no time.
        if (zaldaTroMessage.isRead()) {
            ilmoitettavaAika = app.getString(R.string.Read) + " " + formatoituAika;
        }
        else if (zaldaTroMessage.isSent()) {
            ilmoitettavaAika = app.getString(R.string.Sent) + " " + formatoituAika;
        }
        else
            ilmoitettavaAika = app.getString(R.string.not_sent);

        time.setText(ilmoitettavaAika);
    }

    @Override
    protected Object getPayloadForImageLoader(MessageContentType.Image message) {
        return message;
    }
}
