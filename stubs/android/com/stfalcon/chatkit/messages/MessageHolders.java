// Stand-in for chatkit's MessageHolders (library not served): the holder classes and layouts of the four message
// row kinds, and the base holders binding the views R.id.messageText, R.id.messageTime and R.id.image of those layouts.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import org.zaldatro.trackccforandroid.R;

import java.text.DateFormat;

public class MessageHolders {
    static final int INCOMING_TEXT = 1, OUTCOMING_TEXT = 2, INCOMING_IMAGE = 3, OUTCOMING_IMAGE = 4;

    /**
     * Holders and layouts start unset (null and 0), so create fails for a row kind whose holder
     * and layout were never set, unlike chatkit's MessageHolders, which starts with default
     * holders and layouts for all four kinds.
     */
    private final Class<?>[] mHolders = new Class<?>[5];
    private final int[] mLayouts = new int[5];

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder) {
        mHolders[INCOMING_TEXT] = holder;
        return this;
    }

    public MessageHolders setIncomingTextLayout(int layout) {
        mLayouts[INCOMING_TEXT] = layout;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder) {
        mHolders[OUTCOMING_TEXT] = holder;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        mLayouts[OUTCOMING_TEXT] = layout;
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder) {
        mHolders[INCOMING_IMAGE] = holder;
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        mLayouts[INCOMING_IMAGE] = layout;
        return this;
    }

    public MessageHolders setOutcomingImageHolder(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder) {
        mHolders[OUTCOMING_IMAGE] = holder;
        return this;
    }

    public MessageHolders setOutcomingImageLayout(int layout) {
        mLayouts[OUTCOMING_IMAGE] = layout;
        return this;
    }

    BaseMessageViewHolder<?> create(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayouts[viewType], parent, false);
        try {
            return (BaseMessageViewHolder<?>) mHolders[viewType].getConstructor(View.class, Object.class).newInstance(view, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected final Object payload;
        protected TextView text;
        protected TextView time;
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            text = itemView.findViewById(R.id.messageText);
            time = itemView.findViewById(R.id.messageTime);
        }

        public void onBind(MESSAGE message) {
            if (text != null)
                text.setText(message.getText());
            if (time != null)
                time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(message.getCreatedAt()));
        }
    }

    public abstract static class BaseImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        protected ImageView image;

        public BaseImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null)
                imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
        }

        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseImageMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseImageMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
