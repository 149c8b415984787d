// Stand-in for chatkit's MessagesListAdapter (library not served): keeps the messages newest first, with a date
// header after each day's messages (the list is laid out bottom-up), picks the incoming/outcoming text/image holder
// and reports clicks and long clicks.
package com.stfalcon.chatkit.messages;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int DATE_HEADER = 0;

    private final String mSenderId;
    private final MessageHolders mHolders;
    private final ImageLoader mImageLoader;
    // MESSAGE items, each day's group followed by its Date header
    private final List<Object> mItems = new ArrayList<>();
    private DateFormatter.Formatter mDateHeadersFormatter;
    private OnMessageClickListener<MESSAGE> mClickListener;
    private OnMessageLongClickListener<MESSAGE> mLongClickListener;
    private RecyclerView mRecyclerView;

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        mSenderId = senderId;
        mHolders = holders;
        mImageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        if (mItems.isEmpty() || !_sameDay(((IMessage) mItems.get(0)).getCreatedAt(), message.getCreatedAt())) {
            mItems.add(0, message.getCreatedAt());
            mItems.add(0, message);
            notifyItemRangeInserted(0, 2);
        } else {
            mItems.add(0, message);
            notifyItemInserted(0);
        }
        if (scroll && mRecyclerView != null)
            mRecyclerView.scrollToPosition(0);
    }

    /** Adds older messages; reverse means they come oldest first. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> list = new ArrayList<>(messages);
        if (reverse)
            Collections.reverse(list);
        int oldSize = mItems.size();
        for (MESSAGE message : list) {
            int last = mItems.size() - 1;
            if (last >= 0 && _sameDay((Date) mItems.get(last), message.getCreatedAt())) {
                mItems.add(last, message);
            } else {
                mItems.add(message);
                mItems.add(message.getCreatedAt());
            }
        }
        notifyItemRangeInserted(oldSize, mItems.size() - oldSize);
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) {
        mDateHeadersFormatter = formatter;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        mClickListener = listener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> listener) {
        mLongClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mItems.get(position);
        if (item instanceof Date)
            return DATE_HEADER;
        IMessage message = (IMessage) item;
        boolean outcoming = message.getUser() != null && mSenderId != null && mSenderId.equals(message.getUser().getId());
        if (message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null)
            return outcoming ? MessageHolders.OUTCOMING_IMAGE : MessageHolders.INCOMING_IMAGE;
        return outcoming ? MessageHolders.OUTCOMING_TEXT : MessageHolders.INCOMING_TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != DATE_HEADER)
            return mHolders.create(parent, viewType);
        TextView header = new TextView(parent.getContext());
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 16, 0, 16);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(header) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (item instanceof Date) {
            Date date = (Date) item;
            ((TextView) holder.itemView).setText(mDateHeadersFormatter != null ? mDateHeadersFormatter.format(date)
                    : DateFormat.getDateInstance().format(date));
            return;
        }
        MESSAGE message = (MESSAGE) item;
        MessageHolders.BaseMessageViewHolder<MESSAGE> messageHolder = (MessageHolders.BaseMessageViewHolder<MESSAGE>) holder;
        messageHolder.imageLoader = mImageLoader;
        messageHolder.onBind(message);
        holder.itemView.setOnClickListener(v -> {
            if (mClickListener != null)
                mClickListener.onMessageClick(message);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (mLongClickListener == null)
                return false;
            mLongClickListener.onMessageLongClick(message);
            return true;
        });
    }

    private static boolean _sameDay(Date a, Date b) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return day.format(a).equals(day.format(b));
    }
}
