/*
 * Binds an incoming ChatKit text message and, after the library's own binding, overwrites the time
 * label with the message's short creation time; messages must be Message instances, or the cast
 * throws.
 */
package org.zaldatro.trackccforandroid;

import android.view.View;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

import org.zaldatro.trackccforandroid.objects.Message;

public class MyIncomingTextMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<IMessage> {

    public MyIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(IMessage message) {
        super.onBind(message);
        String formatoituAika = Dates.toShortTimeString(((Message) message).getCreated());
        time.setText(formatoituAika);
    }
}
