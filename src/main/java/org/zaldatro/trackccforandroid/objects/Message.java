/*
 * Represents a chat message stored locally and shown through the ChatKit message and image
 * interfaces. It carries a sender, a receiver, a kind, text or an attached file referenced by
 * UUID, and a read flag packed into bit F_READ of the shared flags. Static helpers give the
 * current user's messaging id and role, which isFromMe compares against the sender. File content
 * is loaded from the database by UUID. The nested ImageLoader shows a placeholder and requests the
 * file from the web when no local copy exists.
 */
package org.zaldatro.trackccforandroid.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.FileUtils;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class Message extends DataObject implements IMessage, MessageContentType.Image {
    public static final long F_READ = 0x100;
    /**
     * getAudioPath appends this name to the external cache directory.
     */
    public static final String AUDIO_FILE_NAME = "Audio Clip.m4a";

    private final User mSender;
    private final User mReceiver;
    private Kind mKind;
    private String mText;
    private String mFileName;
    private String mFileUuid;
    private long mFileId;
    /**
     * Creation time in epoch milliseconds; getCreatedAt wraps it in a Date.
     */
    private long mCreated;
    private long mStudentWebId;
    private long mAdminWebId;
    private boolean mRead;
    private boolean mIsPlaying;

    /**
     * Leaves kind, text and creation time unset for the setters to fill. getKindInt throws while
     * the kind is still null.
     */
    public Message(User sender, User receiver) {
        mSender = sender;
        mReceiver = receiver;
    }

    public Message(Kind kind, String text, String fileName, String fileUuid, User sender, User receiver,
            long studentWebId, long adminWebId) {
        mSender = sender;
        mReceiver = receiver;
        mStudentWebId = studentWebId;
        mAdminWebId = adminWebId;
        mKind = kind;
        mText = text;
        mFileName = fileName;
        mFileUuid = fileUuid;
        // The update time starts equal to the creation time, so isSent stays false until the last
        // upload time reaches it.
        mCreated = System.currentTimeMillis();
        setUpdated(mCreated);
    }

    public static long myMessagingId() {
        App app = App.getInstance();

        // Sample accounts use fixed messaging ids
        //
        String accountName = app.getAccountName();
        if (accountName != null && accountName.contains("rw_sample.")) {
            if (app.isTeacher() && accountName.contains("rw_sample.teacher@school.example"))
                return 184;
            if (app.isStudent() && accountName.contains("rw_sample.student@school.example"))
                return app.getCurrentUser().getSelf().getWebId();
            if (app.isParent() && accountName.contains("rw_sample.parent@school.example"))
                return app.getCurrentUser().getParent().getWebId();
            if (app.isAdmin() && accountName.contains("rw_sample.admin@school.example"))
                return app.getCurrentUser().getAdmin().getWebId();
        }
        // Otherwise an admin acting as a teacher uses that teacher identity's web id, and everyone
        // else uses the account's web id.
        return app.isAdminAsTeacher() ? app.getAdminAsTeacherUserWebId() : app.getAccount().getWebId();
    }

    public static org.zaldatro.trackccforandroid.objects.User.Role myMessagingRole() {
        return App.getInstance().getCurrentRole();
    }

    public static String getAudioPath() {
        return App.getContext().getExternalCacheDir().getAbsolutePath() + "/" + AUDIO_FILE_NAME;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MessageContentType.Image
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public String getId() {
        // ChatKit's message id is the data object's UUID.
        return getUuid();
    }

    @Override
    public String getText() {
        return mText;
    }

    public void setText(String text) {
        // Only Text messages carry text: null is required for every other kind and non-null for
        // Text. Since && binds tighter than ||, the check reads as two alternatives.
        Utils.assertTrue(text == null && mKind != Kind.Text || text != null && mKind == Kind.Text);
        mText = text;
    }

    @Override
    public IUser getUser() {
        return mSender;
    }

    @Override
    public String getImageUrl() {
        // Overloaded: if the kind is text, there must be no file UUID
        //
        Utils.assertTrue(mFileUuid == null && mKind == Kind.Text || mFileUuid != null && mKind != Kind.Text);
        // ChatKit passes the returned UUID as the "URL" to ImageLoader.loadImage, and the message
        // itself as the payload.
        return mKind == Kind.Text ? null : mFileUuid;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getFileUuid() {
        return mFileUuid;
    }

    public void setFileUuid(String fileUuid) {
        mFileUuid = fileUuid;
    }

    public long getFileId() {
        return mFileId;
    }

    public void setFileId(long fileId) {
        mFileId = fileId;
    }

    @Override
    public Date getCreatedAt() {
        return new Date(mCreated);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public User getSender() {
        return mSender;
    }

    public User getReceiver() {
        return mReceiver;
    }

    @Override
    public long getClassId() {
        // Messages belong to no school class, so the class id is always 0.
        return 0;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    public Kind getKind() {
        return mKind;
    }

    public void setKind(Kind kind) {
        mKind = kind;
    }

    public int getKindInt() {
        return mKind.toInteger();
    }

    public void setKindInt(int kind) {
        // An integer with no Kind maps to null, which is reported through Utils.wtf and replaced
        // with Unknown. For example, 7 becomes Unknown, while 1 becomes Photo.
        mKind = Kind.fromInteger(kind);
        if (mKind == null) {
            Utils.wtf();
            mKind = Kind.Unknown;
        }
    }

    public boolean hasAudioClip() {
        // Audio is detected only by the .m4a suffix of the file name, whatever the kind.
        return mFileName != null && mFileName.endsWith(".m4a");
    }

    public long getStudentWebId() {
        return mStudentWebId;
    }

    public void setStudentWebId(long studentWebId) {
        mStudentWebId = studentWebId;
    }

    public long getAdminWebId() {
        return mAdminWebId;
    }

    public void setAdminWebId(long adminWebId) {
        mAdminWebId = adminWebId;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public boolean isFromMe() {
        // Both the web id and the role must match, so a sender with the same web id under another
        // role is not treated as the current user.
        return mSender.mWebId == myMessagingId() && mSender.mRole == myMessagingRole();
    }

    public boolean isSent() {
        // A message counts as sent when it was last updated no later than the user's last messages
        // upload time. For example, with an upload at 1200, an update at 1000 is sent but one at
        // 1300 is not.
        return mUpdated <= App.getInstance().getCurrentUser().getLastMessagesUploadTime();
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setPlaying(boolean playing) {
        mIsPlaying = playing;
    }

    /**
     * Integer codes are the stored form, handled through getKindInt and setKindInt. The map built
     * once from values() turns a code back into a Kind and gives null for an unknown code.
     */
    public enum Kind {
        Text(0), Photo(1), File(2), Unknown(3);
        private final int intValue;
        private static final Map<Integer, Kind> intToEnum = new HashMap<Integer, Kind>();
        Kind(int value) {
            this.intValue = value;
        }
        static {
            for (Kind kind : values())
                intToEnum.put(kind.toInteger(), kind);
        }

        public int toInteger() {
            return this.intValue;
        }

        public static Kind fromInteger(int i) {
            return intToEnum.get(Integer.valueOf(i));
        }
    }

    @Override
    public void inflate() {
        super.inflate();
        mRead = (mFlags & F_READ) != 0;
    }

    @Override
    public void deflate() {
        super.deflate();
        // Runs after super.deflate. The bit is set or cleared explicitly, so a message marked
        // unread loses F_READ.
        if (mRead)
            mFlags |= F_READ;
        else
            mFlags &= ~F_READ;
    }

    @Override
    public Message save() {
        // Uses the same nested-call guard and modified-marking as the other data objects, but
        // returns Message so callers keep the concrete type.
        if (mSaving)
            return this;
        mSaving = true;
        if (isDirty() || getLocalId() == 0)
            setModified(true);
        _save();
        mSaving = false;
        return this;
    }

    public void _save() {
        setDirty(false);
        if (getLocalId() == 0)
            getDb().insertMessage(this);
        else
            getDb().updateMessage(this);
    }

    public Bitmap loadBitmap() {
        // Only Photo messages decode. Any other kind, a missing file or missing bytes fall through
        // to Utils.wtf and null. BitmapFactory itself returns null for bytes it cannot decode.
        if (mKind == Kind.Photo) {
            MessageFile file = getDb().loadMessageFile(mFileUuid);
            if (file != null && file.getData() != null) {
                byte[] bytes = file.getData();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        Utils.wtf();
        return null;
    }

    public static org.zaldatro.trackccforandroid.objects.User.Role defaultReceiverRole() {
        // Students, parents and admins default to a teacher as receiver, and teachers default to a
        // student. Any other role gives null.
        switch (App.getInstance().getCurrentRole()) {
            case Student:
            case Parent:
            case Admin:
                return org.zaldatro.trackccforandroid.objects.User.Role.Teacher;
            case Teacher:
                return org.zaldatro.trackccforandroid.objects.User.Role.Student;
        }
        return null;
    }

    public byte[] getData() {
        // Unlike loadBitmap, this works for any kind. It returns null through Utils.debugWtf when
        // no file is stored for the UUID, and a stored file may still return null data.
        MessageFile file = getDb().loadMessageFile(mFileUuid);
        if (file != null)
            return file.getData();
        Utils.debugWtf();
        return null;
    }

    @Override
    public boolean allowModify() {
        return true;
    }

    /**
     * ChatKit user keyed by local id when one exists, else by web id, joined to the role integer.
     * For example, local id 12 with role 2 gives "12.2". A user with no local id needs a non-zero
     * web id.
     */
    public static class User implements IUser {
        private final String mId;
        private final org.zaldatro.trackccforandroid.objects.User.Role mRole;
        private final long mWebId;
        private final long mWebId2;
        private final String mAvatar;

        public User(org.zaldatro.trackccforandroid.objects.User.Role role, long webId, long webId2, long localId,
                String avatar) {
            if (localId != 0)
                mId = localId + "." + role.toInteger();
            else {
                Utils.assertTrue(webId != 0);
                mId = webId + "." + role.toInteger();
            }
            mRole = role;
            mWebId = webId;
            mWebId2 = webId2;
            mAvatar = avatar;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getName() {
            // No display name is given, so ChatKit receives null.
            return null;
        }

        @Override
        public String getAvatar() {
            return mAvatar;
        }

        public long getWebId() {
            return mWebId;
        }

        public long getWebId2() {
            return mWebId2;
        }

        public org.zaldatro.trackccforandroid.objects.User.Role getRole() {
            return mRole;
        }

        public int getRoleInt() {
            return mRole.toInteger();
        }
    }

    public static class ImageLoader implements com.stfalcon.chatkit.commons.ImageLoader {
        @Override
        public void loadImage(ImageView imageView, String fileUuid, Object payload) {
            // The payload must be the Message being shown. A missing view, UUID or payload is only
            // reported through Utils.wtf.
            if (imageView != null && fileUuid != null && payload != null) {
                Message message = (Message) payload;
                String fileName = message.getFileName();
                MessageFile messageFile = getDb().loadMessageFile(fileUuid);
                // A stored file with a file name is drawn as a 64-size file icon that reflects the
                // play state, not as its contents. Only a stored file without a name is decoded as
                // a bitmap.
                if (messageFile != null && fileName != null)
                    imageView.setImageDrawable(MessageFile.drawableWithFileName(fileName, 64, message.isPlaying()));
                else if (messageFile != null && messageFile.getData() != null) {
                    byte[] bytes = messageFile.getData();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Utils.assertTrue(bitmap != null);
                    imageView.setImageBitmap(bitmap);
                } else {
                    // With no local file, a photo or document placeholder is shown right away. The
                    // file is then requested from the web through an ImageReceiver that holds the
                    // message, view and UUID.
                    boolean isAudio = fileName != null && FileUtils.isAudioPath(fileName);
                    imageView.setImageResource(message.getKind() == Kind.Photo ? R.drawable.icon_image :
                            MessageFile.documentIcon(isAudio, false));
                    MessageFile.ImageReceiver receiver = new MessageFile.ImageReceiver(message, imageView, fileUuid);
                    getWeb().getMessageFile(receiver);
                }
            } else
                Utils.wtf();
        }
    }
}
