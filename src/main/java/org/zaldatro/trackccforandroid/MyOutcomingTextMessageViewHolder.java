/*
 * Binds an outgoing ChatKit text message and overwrites its time label with a status line built
 * from the message's read and sent flags and its short creation time.
 */
package org.zaldatro.trackccforandroid;

import android.view.View;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

import org.zaldatro.trackccforandroid.objects.Message;

public class MyOutcomingTextMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<IMessage> {

    public MyOutcomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(IMessage message) {
        super.onBind(message);

        App app = App.getInstance();
        Message zaldaTroMessage = (Message) message;
        String formatoituAika = Dates.toShortTimeString(zaldaTroMessage.getCreated());
        String ilmoitettavaAika;
        // Read is checked before sent, so a message with both flags shows as read; only a read or
        // sent message gets its time, after a single space.
        if (zaldaTroMessage.isRead())
            ilmoitettavaAika = app.getString(R.string.Read) + " " +  formatoituAika;
        else if (zaldaTroMessage.isSent()) {
            ilmoitettavaAika = app.getString(R.string.Sent) + " " +  formatoituAika;
        }
        else
            ilmoitettavaAika = app.getString(R.string.not_sent);

        time.setText(ilmoitettavaAika);
    }
}
