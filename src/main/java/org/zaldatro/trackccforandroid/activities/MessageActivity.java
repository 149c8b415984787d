/*
 * Shows a conversation with one or more receivers passed in the launching Intent and lets the user
 * send text, photo and file messages to them. Sent messages are saved locally as one Message per
 * receiver and then pushed through getWeb(), and downloads trigger a reload from getDb(). The
 * fields of mApp are used to hand message bytes and a file name to and from the attachment picker
 * and the photo viewer. mStartedMessageAttachment links onAddAttachments, onStart, onNewIntent and
 * handleSharedAttachment so that coming back from the picker does not open it again. Audio file
 * messages are played through a single MediaPlayer held in mMediaPlayer and mPlayingMessage.
 */
package org.zaldatro.trackccforandroid.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.zaldatro.trackccforandroid.Dates;
import org.zaldatro.trackccforandroid.FileUtils;
import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.MyIncomingImageMessageViewHolder;
import org.zaldatro.trackccforandroid.MyIncomingTextMessageViewHolder;
import org.zaldatro.trackccforandroid.MyOutcomingImageMessageViewHolder;
import org.zaldatro.trackccforandroid.MyOutcomingTextMessageViewHolder;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Message;
import org.zaldatro.trackccforandroid.objects.MessageFile;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.User;

public class MessageActivity extends BaseActivity implements MessagesListAdapter.OnMessageClickListener<Message>, MessagesListAdapter.OnMessageLongClickListener<Message>, MessageInput.AttachmentsListener {

    //region ==================== Members

    private ArrayList<String> mReceiverNames;
    /**
     * One id per receiver; its size decides group mode and how many messages _sendMessages
     * creates.
     */
    private ArrayList<Integer> mReceiverWebIds;
    /**
     * Optional per-receiver secondary ids, always read through _getOptionalId, so this may be
     * null, empty, one shared value or one value per receiver.
     */
    private ArrayList<Integer> mReceiverWebId2s;
    /**
     * Optional student ids, read the same way as the secondary ids; the Student row lookup indexes
     * this list directly.
     */
    private ArrayList<Integer> mStudentWebIds;
    /**
     * Optional admin ids, read through _getOptionalId when building each outgoing message.
     */
    private ArrayList<Integer> mAdminWebIds;
    private User.Role mReceiverRole;

    private Message.User mSelfUser;
    private MessagesListAdapter<Message> mMessagesListAdapter;
    /**
     * First optional student id, or 0 when none were passed.
     */
    private long mStudentWebId;
    /**
     * True when more than one receiver id was passed; this shows the recipient list and skips
     * loading history.
     */
    private boolean mIsMultiUser;
    /**
     * When set, the recipient list collapses to a single summary row.
     */
    private boolean mAllSelected;
    /**
     * Player for the audio clip now playing; it is null, along with mPlayingMessage, when nothing
     * plays.
     */
    private MediaPlayer mMediaPlayer;
    private Message mPlayingMessage;
    /**
     * Set when the attachment picker is launched; the next handleSharedAttachment call clears it
     * instead of acting.
     */
    private boolean mStartedMessageAttachment;

    //endregion ================= Members

    //region ==================== Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When shouldCreate returns false, none of the layout, fields or listeners below are set
        // up.
        if (!shouldCreate()) {
            return;
        }

        setContentView(R.layout.activity_message);

        mReceiverNames = getIntent().getStringArrayListExtra("ReceiverNames");
        mReceiverWebIds = getIntent().getIntegerArrayListExtra("ReceiverIds");
        mReceiverWebId2s = getIntent().getIntegerArrayListExtra("ReceiverId2s");
        mStudentWebIds = getIntent().getIntegerArrayListExtra("StudentIds");
        mAdminWebIds = getIntent().getIntegerArrayListExtra("AdminIds");

        // A missing extra gives 0, which the assertion below rejects.
        int nReceiverRole = getIntent().getIntExtra("ReceiverRole", 0);
        mReceiverRole = User.Role.fromInteger(nReceiverRole);
        mAllSelected = getIntent().getBooleanExtra("AllSelected", false);
        // Computed before mSelfUser because the self user carries this student id.
        mStudentWebId = _getOptionalId(0, mStudentWebIds);

        Utils.assertTrue( (mReceiverNames != null) && !mReceiverNames.isEmpty() );
        Utils.assertTrue( (mReceiverWebIds != null) && !mReceiverWebIds.isEmpty());
        Utils.assertTrue( nReceiverRole != 0 );

        mSelfUser = new Message.User(Message.myMessagingRole(), Message.myMessagingId(), 0, mStudentWebId, null);
        // For example, receiver ids [4, 9] give group mode, the group title and a visible
        // recipient list.
        mIsMultiUser = mReceiverWebIds.size() > 1;

        mNavBar.setTitle(mIsMultiUser ? getString(R.string.group_message_title) : mReceiverNames.get(0));
        setLeftButtonOnClickListener((View view) -> {
                stopActivity();
                return false;
        });
        mNavBar.hideRightButton(true);

        ListView listview = findViewById(R.id.recipients);
        listview.setVisibility(mIsMultiUser ? View.VISIBLE : View.GONE);
        listview.setAdapter(new ListViewAdapter() {

            //region ==================== ListViewAdapter Overrides

            @Override
            public int getCount() {
                // No rows for a single receiver, one summary row when all are selected, otherwise
                // one row per name.
                return !mIsMultiUser ? 0 :
                        mAllSelected ? 1 :
                                mReceiverNames.size();
            }

            @Override
            public Object getItem( int position) {
                // Loads the receiver's record by role; the Student case indexes mStudentWebIds
                // rather than mReceiverWebIds, so that list must cover every row position.
                switch (mReceiverRole) {
                    case Student:
                        PhotoObject student = getDb().loadStudentByWebId(mStudentWebIds.get(position));
                        Utils.assertTrue(student != null);
                        return student;
                    case Parent:
                        return getDb().loadParentByWebId(mReceiverWebIds.get(position));
                    case Teacher:
                        return getDb().loadTeacherByWebId(mReceiverWebIds.get(position));
                    default:
                        Utils.wtf();
                        return new Object();
                }
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Reuses the recycled row when given, otherwise inflates the centered layout for
                // the summary row or the normal row layout.
                View rowView = convertView != null ? convertView : inflater.inflate(
                        mAllSelected ? R.layout.row_list_centered : R.layout.row_list, parent, false);

                ImageView imageView = rowView.findViewById(R.id.rowimage);
                TextView textView = rowView.findViewById(R.id.rowview);

                // The icon depends only on the role; in summary mode the text becomes the group
                // label for that role.
                switch (mReceiverRole) {
                    case Student:
                        imageView.setImageResource(R.drawable.icon_36x36_students);
                        if (mAllSelected) textView.setText(R.string.all_students);
                        break;
                    case Parent:
                        imageView.setImageResource(R.drawable.icon_36x36_parents);
                        if (mAllSelected) textView.setText(R.string.all_guardians);
                        break;
                    case Teacher:
                        imageView.setImageResource(R.drawable.icon_36x36_classinfo);
                        if (mAllSelected) textView.setText(R.string.all_teachers);
                        break;
                }

                // Per-receiver rows show the loaded record's thumbnail when one was found and the
                // name at the same position.
                if (!mAllSelected) {
                    PhotoObject item = (PhotoObject) getItem(position);
                    if (item != null) {
                        item.setThumbnailInView(imageView);
                    }

                    textView.setText(mReceiverNames.get(position));
                }

                ImageView arrowView = rowView.findViewById(R.id.arrow);
                if (arrowView != null) {
                    arrowView.setVisibility(View.GONE);
                }

                return rowView;
            }

            //endregion ================= ListViewAdapter Overrides
        });

        // Called after the adapter is set, so the height can be worked out from its rows.
        ListViewAdapter.setListViewHeightBasedOnChildren(listview, false);
        findViewById(R.id.separator).setVisibility(mIsMultiUser ? View.VISIBLE : View.GONE);

        MessagesList messagesList = findViewById(R.id.messages_list);
        MessageHolders holdersConfig = new MessageHolders();

        holdersConfig.setIncomingTextHolder(MyIncomingTextMessageViewHolder.class);
        holdersConfig.setIncomingTextLayout(R.layout.message_incoming_text);
        holdersConfig.setOutcomingTextHolder(MyOutcomingTextMessageViewHolder.class);
        holdersConfig.setOutcomingTextLayout(R.layout.message_outcoming_text);
        holdersConfig.setIncomingImageHolder(MyIncomingImageMessageViewHolder.class);
        holdersConfig.setIncomingImageLayout(R.layout.message_incoming_image);
        holdersConfig.setOutcomingImageHolder(MyOutcomingImageMessageViewHolder.class);
        holdersConfig.setOutcomingImageLayout(R.layout.message_outcoming_image);
        // The adapter is keyed on the self id, so messages whose author has that id are drawn with
        // the outcoming holders.
        mMessagesListAdapter = new MessagesListAdapter<>(mSelfUser.getId(), holdersConfig, new Message.ImageLoader());
        mMessagesListAdapter.setDateHeadersFormatter(date -> Dates.toLongDateString(date.getTime()));
        messagesList.setAdapter(mMessagesListAdapter);

        mMessagesListAdapter.setOnMessageClickListener(this);
        mMessagesListAdapter.setOnMessageLongClickListener(this);

        // In group mode this returns at once, leaving the list empty until messages are sent.
        _loadMessages();

        mMessageInput = findViewById(R.id.message_input);
        // Typed text is sent as a Text message with no file name or file id.
        mMessageInput.setInputListener(input1 -> _sendMessages(Message.Kind.Text, input1.toString(), null, null));
        mMessageInput.setAttachmentsListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Skips the shared-content check while the picker launched from here is still pending.
        if (!mStartedMessageAttachment) {
            handleSharedAttachment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When a shared attachment was handled, the server fetch is skipped for this start;
        // otherwise the fetched messages arrive in onMessagesDownload, which reloads the list.
        if (!handleSharedAttachment()) {
            getWeb().getMessages();
        }
    }

    /**
     * Returns true only when it acted. A set flag is cleared and false is returned, so the start
     * that follows the picker fetches messages. A file name with data opens the picker. A file
     * name alone is appended to the typed text: "Hi" becomes "Hi a.pdf", and empty input becomes
     * "a.pdf".
     */
    private boolean handleSharedAttachment() {
        if (mStartedMessageAttachment) {
            mStartedMessageAttachment = false;
            return false;
        }

        if ((mApp.getMessageFileName() != null) && (mApp.getMessageData() != null)) {
            // The picker works with the name and data left in mApp; onActivityResult clears them
            // afterwards.
            onAddAttachments();
            mStartedMessageAttachment = true;
            return true;
        } else if (mApp.getMessageFileName() != null) {
            EditText et = mMessageInput.getInputEditText();
            String originalText = Utils.emptyIfNull(et.getText().toString());
            String separator = originalText.isEmpty() ? "" : " ";
            et.setText(originalText + separator + mApp.getMessageFileName());
            mApp.setMessageFileName(null);
            return true;
        }
        return false;
    }

    /**
     * Suppresses notifications for the user's own id and for the single receiver's first id or
     * first secondary id. Example: receivers [7] with secondary ids [9]: 7 and 9 give false, 12
     * gives true; in group mode every id except the user's own gives true.
     */
    public boolean shouldShowNotification(int webId) {
        if (webId == Message.myMessagingId()) return false;
        if (mIsMultiUser) return true;

        if ((mReceiverWebIds != null) && !mReceiverWebIds.isEmpty() && (webId == mReceiverWebIds.get(0))) return false;

        return (mReceiverWebId2s == null) || mReceiverWebId2s.isEmpty() ||
               (webId != mReceiverWebId2s.get(0));
    }

    /**
     * Saves one message per receiver, choosing each receiver's optional ids by index. Only the
     * last message is added to the visible list, so a group send shows one bubble. All pending
     * messages are then posted. Always returns true.
     */
    private boolean _sendMessages(Message.Kind kind, String text, String fileName, String id) {
        Message message = null;
        for (int i = 0; i < mReceiverWebIds.size(); i++) {

            int receiverId = mReceiverWebIds.get(i);
            // The long result is narrowed back to int; its values come from Integer lists or the
            // default 0.
            int receiverId2 = (int)_getOptionalId(i, mReceiverWebId2s);
            int studentId = (int) _getOptionalId(i, mStudentWebIds);
            int adminId = (int) _getOptionalId(i, mAdminWebIds);
            Message.User user =
                new Message.User(mReceiverRole, receiverId, receiverId2, studentId , null);
            message = new Message(kind, text, fileName, id, mSelfUser, user, studentId, adminId);

            message.save();
        }
        // Stays null only when there are no receivers, a case onCreate asserts against.
        if (message != null) {
            mMessagesListAdapter.addToStart(message, true);
        }
        getWeb().postMessages();
        return true;
    }

    /**
     * Null or empty gives 0, and a single entry is shared by every index. Otherwise the entry at
     * the index is used, and an index past the end reaches wtf and gives 0. Example: [5] at index
     * 3 gives 5, [5, 6] at index 1 gives 6, and [5, 6] at index 2 gives 0.
     */
    private long _getOptionalId(int messageIndex, ArrayList<Integer> optionalIds) {
        if (optionalIds == null || optionalIds.isEmpty()) {
            return 0;
        } else if (optionalIds.size() == 1) {
            return optionalIds.get(0);
        } else if (messageIndex < optionalIds.size()) {
            return optionalIds.get(messageIndex);
        } else {
            Utils.wtf();
            return 0;
        }
    }

    /**
     * Single-receiver only: loads the conversation with the first receiver from the database,
     * replaces the list contents, then reports unread incoming messages to the server as read.
     */
    private void _loadMessages() {

        if (mIsMultiUser) {
            return;
        }

        Message.User user =
            new Message.User(mReceiverRole, mReceiverWebIds.get(0), (int)_getOptionalId(0, mReceiverWebId2s), mStudentWebId, null);

        // The last argument is true when either side of the conversation has the Parent role.
        ArrayList<Message> messages = getDb().loadMessages(user, (int)_getOptionalId(0, mStudentWebIds), (mSelfUser.getRole() == User.Role.Parent) || (user.getRole() == User.Role.Parent));
        // Clearing first keeps repeated reloads from duplicating messages.
        mMessagesListAdapter.clear();
        mMessagesListAdapter.addToEnd(messages, true);

        //-------------------- Update server messages to read

        if (mAccount.isImpersonating()) {
            // While impersonating, messages are left unread on the server.
            return;
        }

        ArrayList<Message> messagesToMarkRead = new ArrayList<>();
        for (Message message : messages) {
            // A message counts as incoming when either the sender's web id or role differs, so the
            // same id under another role still counts.
            if ( (!message.isRead()) &&
                 ( (message.getSender().getWebId() != mSelfUser.getWebId()) ||
                   (message.getSender().getRole() != mSelfUser.getRole()) ) ) {
                messagesToMarkRead.add(message);
            }
        }

        if (!messagesToMarkRead.isEmpty()) {
            getWeb().postReadMessages(messagesToMarkRead);
        }
    }

    @Override
    protected void onPhotoDownload(Intent intent) {
    }

    @Override
    public void onMessagesDownload(Intent intent) {
        //-------------------- If we received more messages, reload them
        _loadMessages();
    }

    @Override
    public void onMessagesUpload(Intent intent) {
        // Plays a sent sound; the player releases itself when it finishes.
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.message_sent);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();

        //-------------------- If we sent messages, refresh in 1/2 second
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Redraws the list 500 ms later on the main thread.
        mainHandler.postDelayed(() -> {
                mMessagesListAdapter.notifyDataSetChanged();
            }, 500);
    }

    //endregion ================= Lifecycle

    //region ==================== Actions

    private void _copyMessage(Message m) {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Only text is copied; the long-click handler calls this just for Text messages.
        if (m.getKind() == Message.Kind.Text) {
            ClipData clip = ClipData.newPlainText("Text message", m.getText());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show();

        } else {
            Utils.wtf();
        }
    }

    private void _deleteMessage(Message m) {

        // Marks the message deleted, saves it, posts pending changes, then reloads the list from
        // the database.
        m.setDeleted(true);
        m.save();
        getWeb().postMessages();

        Toast.makeText(this, R.string.message_deleted, Toast.LENGTH_SHORT).show();
        _loadMessages();
    }

    //endregion ================= Actions

    //region ==================== MessagesListAdapter.OnMessageClickListener

    private void _playAudioClip(Message m) {
        // Stops the clip already playing first, so one player is active at a time.
        if (mPlayingMessage != null) {
            _stopAudioClip(mPlayingMessage);
        }
        mPlayingMessage = m;
        mMediaPlayer = new MediaPlayer();

        //-------------------- Write the audio data to the audio file synchronously

        String path = Message.getAudioPath();
        // Each clip is written to the same audio path; any old file there is deleted before the
        // message bytes are written.
        File file = new File(Message.getAudioPath());
        if (file.delete()) {
            Log.d("_playAudioClip", "Deleted: " + path);
        }
        try {
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(m.getData());
            }

            Log.d("_playAudioClip", "Created: " + path);

        } catch (IOException e) {
            Log.e("MediaPlayer", e.getLocalizedMessage());
            Utils.wtf();  //----------> Should never happen
        }

        try {
            // On completion the player releases itself and the playing state is cleared.
            mMediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                _onAudioFinished(m);
            });
            mMediaPlayer.setDataSource(path);
            // Prepares synchronously, so start only runs once the source is ready.
            mMediaPlayer.prepare();
            mMediaPlayer.start();

            m.setPlaying(true);
            mMessagesListAdapter.notifyDataSetChanged();

        } catch (IOException e) {
            // On failure the player is released and the message is drawn as not playing.
            mMediaPlayer.release();
            mMediaPlayer = null;
            m.setPlaying(false);
            mMessagesListAdapter.notifyDataSetChanged();
            Log.e("MediaPlayer", e.getLocalizedMessage());
            Utils.wtf(e.getLocalizedMessage());  //----------> Should never happen
        }
    }

    /**
     * Stops and releases the current player if any, then clears the playing state for the given
     * message.
     */
    private void _stopAudioClip(Message m) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        _onAudioFinished(m);
    }

    /**
     * Clears both playing fields and the message flag, then redraws so the clip's playing state
     * updates.
     */
    private void _onAudioFinished(Message m) {
        mMediaPlayer = null;
        mPlayingMessage = null;
        m.setPlaying(false);
        mMessagesListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageClick(Message m) {

        // Photo opens the viewer with its bytes held in mApp. File shows a toast when its data is
        // missing, toggles playback for an audio clip, or shares the file. Other kinds do nothing.
        switch (m.getKind()) {

            case Photo:
                mApp.setMessageData(m.getData());
                startActivity(MessagePhotoViewerActivity.class, null, false);
                break;

            case File:
                String fileName = m.getFileName();
                byte[] data = m.getData();
                // Missing data gives the not-downloaded toast; data present but an empty file name
                // reaches wtf.
                if (TextUtils.isEmpty(fileName) || data == null) {
                    if (data == null) {
                        Toast.makeText(this, R.string.data_not_downloaded, Toast.LENGTH_SHORT).show();
                    } else {
                        Utils.wtf();
                    }
                    break;
                }

                if (m.hasAudioClip()) {
                    if (m.isPlaying()) {
                        _stopAudioClip(m);
                    } else {
                        _playAudioClip(m);
                    }
                } else {
                    FileUtils.shareFile(fileName, m.getData(), this);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onMessageLongClick(Message m) {
        // Own text can be copied or deleted, other text only copied after a confirm. An own photo
        // can be shared through the viewer or deleted, and another user's photo opens the viewer
        // directly. A file can be shared, and also deleted when it is from the user.
        if (m.getKind() == Message.Kind.Text) {

            //-------------------- Copy or delete

            if (m.isFromMe()) {
                String[] choices = new String[] {
                    getString(R.string.Copy),
                    getString(R.string.Delete)
                };

                // Choice indexes follow the order of the choices array.
                showOptionDialog(getString(R.string.Message), choices, choice -> {
                    switch (choice) {
                        case 0:
                            _copyMessage(m);
                            break;
                        case 1:
                            _deleteMessage(m);
                            break;
                    }
                });

            } else {
                showConfirmDialog(getString(R.string.copy_this_message), () -> {
                    _copyMessage(m);
                });
            }

        } else if (m.getKind() == Message.Kind.Photo) {

            //-------------------- Share, or share or delete

            if (m.isFromMe()) {
                String[] choices = new String[] {
                    getString(R.string.Share),
                    getString(R.string.Delete)
                };

                showOptionDialog(getString(R.string.Message), choices, choice -> {
                    switch (choice) {
                        case 0:
                            mApp.setMessageData(m.getData());
                            startActivity(MessagePhotoViewerActivity.class, null, false);
                            break;
                        case 1:
                            _deleteMessage(m);
                            break;
                    }
                });

            } else {
                mApp.setMessageData(m.getData());
                startActivity(MessagePhotoViewerActivity.class, null, false);
            }

        } else if (m.getKind() == Message.Kind.File) {

            //-------------------- Share

            String[] choices = m.isFromMe() ?
                new String[] {
                    getString(R.string.Share),
                    getString(R.string.Delete)
                } :
                new String[] {
                    getString(R.string.Share)
                };

            // Choice 1 appears only in the user's own two-entry list.
            showOptionDialog(getString(R.string.Message), choices, (int choice) -> {

                switch (choice) {
                    case 0:
                        String fileName = m.getFileName();
                        byte[] data = m.getData();
                        if (!TextUtils.isEmpty(fileName) && data != null) {
                            FileUtils.shareFile(fileName, m.getData(), this);
                        } else {
                            Utils.wtf();
                        }
                        break;
                    case 1:
                        _deleteMessage(m);
                        break;
                }
            });
        }
    }

    //endregion ================= MessagesListAdapter.OnMessageClickListener

    @Override
    public void onAddAttachments() {
        // The flag makes the next onStart or onNewIntent clear it instead of handling the shared
        // attachment again.
        startActivityForResult(MessageAttachmentActivity.class, ADD_ATTACHMENT, null, false);
        mStartedMessageAttachment = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results for this request code are handled.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == ADD_ATTACHMENT)) {

            String fileName = mApp.getMessageFileName();
            byte[] photo = mApp.getMessageData();

            if (photo != null) {

                // A random UUID names the stored file, and each message refers to the file by that
                // id.
                String id = UUID.randomUUID().toString();
                MessageFile memFile = new MessageFile(fileName, id, photo, false);
                memFile.save();

                mApp.setMessageData(null);
                getWeb().postMessageFile(memFile);
                // Data with a file name is sent as a File; data without one is sent as a Photo.
                Message.Kind kind = fileName != null ? Message.Kind.File : Message.Kind.Photo;

                _sendMessages(kind, null, fileName, id);

            } else {
                Utils.wtf();
            }

            // The hand-off values in mApp are cleared whether or not data arrived.
            mApp.setMessageFileName(null);
            mApp.setMessageData(null);
        }
    }

    //region ==================== Member Variables

    MessageInput mMessageInput;
    /**
     * Request code that onActivityResult matches for the attachment picker.
     */
    public static final int ADD_ATTACHMENT = 44506;

    //endregion ================= Member Variables
}
