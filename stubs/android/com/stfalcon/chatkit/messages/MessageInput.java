// Stand-in for chatkit's MessageInput (library not served): an attachment button (shown once an AttachmentsListener
// is set), a text box and a send button that submits the non-blank text and clears the box when accepted.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    private final EditText mInput;
    private final ImageButton mAttachmentButton;
    private InputListener mInputListener;
    private AttachmentsListener mAttachmentsListener;

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    /**
     * Styling attributes in attrs are not read here, unlike chatkit.
     */
    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mAttachmentButton = new ImageButton(context);
        mAttachmentButton.setImageResource(android.R.drawable.ic_input_add);
        mAttachmentButton.setVisibility(GONE);
        mAttachmentButton.setOnClickListener(v -> {
            if (mAttachmentsListener != null)
                mAttachmentsListener.onAddAttachments();
        });
        mInput = new EditText(context);
        ImageButton sendButton = new ImageButton(context);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        sendButton.setOnClickListener(v -> {
            String text = mInput.getText().toString();
            if (mInputListener != null && !text.trim().isEmpty() && mInputListener.onSubmit(text))
                mInput.setText("");
        });
        addView(mAttachmentButton);
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(sendButton);
    }

    public EditText getInputEditText() {
        return mInput;
    }

    public void setInputListener(InputListener listener) {
        mInputListener = listener;
    }

    /**
     * The attachment button shows exactly while a listener is set, whereas chatkit's MessageInput
     * takes its visibility from the showAttachmentButton layout attribute.
     */
    public void setAttachmentsListener(AttachmentsListener listener) {
        mAttachmentsListener = listener;
        mAttachmentButton.setVisibility(listener != null ? VISIBLE : GONE);
    }
}
