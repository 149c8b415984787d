/*
 * Binds an incoming ChatKit image message, overwriting the time label with the message's short
 * creation time, and hands the whole message to the image loader as its payload. Every bound
 * message must be a Message instance, or the cast throws ClassCastException.
 */
package org.zaldatro.trackccforandroid;

import android.view.View;

import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.messages.MessageHolders;

import org.zaldatro.trackccforandroid.objects.Message;

public class MyIncomingImageMessageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<MessageContentType.Image> {

    public MyIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(MessageContentType.Image message) {
        super.onBind(message);
        String formatoituAika = Dates.toShortTimeString(((Message) message).getCreated());
        time.setText(formatoituAika);
    }

    @Override
    protected Object getPayloadForImageLoader(MessageContentType.Image message) {
        return message;
    }
}
