/*
 * Holds one message attachment (its file name, raw bytes, identifier and whether it has been
 * uploaded) and stores it through the database helper, inserting when it has no local id and
 * updating otherwise. While in memory the uploaded state is a boolean. When persisted it is bit
 * F_UPLOADED of the shared mFlags word, so deflate must run before writing and inflate after
 * reading for the two to agree. Static helpers build document and audio icons with a caption drawn
 * under the image. ImageReceiver carries the message, view and identifier that a caller needs when
 * an image load finishes.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.FileUtils;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;

public class MessageFile extends DataObject {

	private byte[] mData;
	private String mFileName;
	private boolean mUploaded;

	/**
	 * Bit 8 of mFlags; inflate and deflate move it to and from mUploaded.
	 */
	public static final long F_UPLOADED = 256L;

	/**
	 * 2048 * 1024 = 2,097,152 bytes, that is 2 MiB.
	 */
	public static final long MAX_SIZE = 2048 * 1024;

	public MessageFile(String fileName, String uuid, byte[] data, boolean uploaded) {
		mFileName = fileName;
		mUuid = uuid;
		mData = data;
		mUploaded = uploaded;
	}

	public MessageFile() {
	}

	public boolean isUploaded() {
		return mUploaded;
	}

	public void setUploaded(boolean uploaded) {
		mUploaded = uploaded;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		mData = data;
	}

    @Override
    public boolean allowModify() {
        return true;
    }

    @Override
    public long getClassId() {
        return 0;
    }

    @Override
    public MessageFile save() {
        // Dirty is cleared before the write; a local id of 0 means the row does not exist yet, so
        // it is inserted, otherwise updated.
        setDirty(false);
        if (getLocalId() == 0)
            getDb().insertMessageFile(this);
        else
            getDb().updateMessageFile(this);
        return this;
    }

	@Override
	public void inflate() {
		super.inflate();
		mUploaded = (mFlags & F_UPLOADED) != 0;
	}

	@Override
	public void deflate() {
		super.deflate();
		// Runs after super.deflate so this bit is applied on top of whatever the base class wrote;
		// both branches are needed so that a cleared upload state also clears the stored bit.
		if (mUploaded)
			mFlags |= F_UPLOADED;
		else
			mFlags &= ~(F_UPLOADED);
	}

    public static class ImageReceiver {

		private final Message mMessage;
		/**
		 * Weak so a pending image load does not keep a discarded view alive; getImageView returns
		 * null once the view has been collected, and callers must check for that.
		 */
		private final WeakReference<ImageView> mImageView;
		private final String mUuid;

		public ImageReceiver(Message message, ImageView view, String uuid) {
			mMessage = message;
			mImageView = new WeakReference<ImageView>(view);
			mUuid = uuid;
		}

		public Message getMessage() {
			return mMessage;
		}

		public ImageView getImageView() {
			return mImageView.get();
		}

		public String getUuid() {
			return mUuid;
		}
	}
    
    public static BitmapDrawable drawableWithText(int resid, String text, int textSize) {

		final Resources r = App.getContext().getResources();

		// On decode failure, or if the output bitmap cannot be made, Utils.wtf() is called and
		// null is returned.
		Bitmap drawable = BitmapFactory.decodeResource(r, resid);
		if (drawable == null) {
			Utils.wtf();
			return null;
		}

		// The icon is copied into a same-sized ARGB_8888 bitmap because bitmaps decoded from
		// resources are immutable by default and a Canvas needs a mutable one.
		Bitmap result = Bitmap.createBitmap(drawable.getWidth(), drawable.getHeight(), Bitmap.Config.ARGB_8888);
		if (result == null) {
			Utils.wtf();
			return null;
		}

		final Canvas canvas = new Canvas(result);
		canvas.drawBitmap(drawable, new Matrix(), null);

		final TextPaint documentNamePaint = new TextPaint();
		documentNamePaint.setStyle(Paint.Style.FILL);
		documentNamePaint.setColor(Color.BLACK);
		documentNamePaint.setTextSize(Utils.dpToPx(textSize));
		documentNamePaint.setAntiAlias(true);
		// Text wraps to the full bitmap width and each line is centred, with a line-spacing
		// multiplier of 1.0 and no extra spacing.
		StaticLayout layout = new StaticLayout(text, documentNamePaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		canvas.save();
		// Moves the origin so the top of the text block sits dpToPx(160) above the bottom edge;
		// save and restore keep the translation from leaking.
		canvas.translate(0, result.getHeight() - Utils.dpToPx(160));
		layout.draw(canvas);
		canvas.restore();

		return new BitmapDrawable(r, result);
	}

	public static int documentIcon(boolean audio, boolean playing) {
		// Audio and playing gives the stop icon, audio alone the audio icon, and a non-audio file
		// always gets the document icon whatever playing is.
		return audio ? playing ? R.drawable.icon_audio_stop : R.drawable.icon_audio : R.drawable.icon_document;
	}

	public static BitmapDrawable drawableWithFileName(String filename, int textSize, boolean playing) {
		// A null name counts as non-audio; audio names are captioned without their extension.
		final boolean audio = filename != null && FileUtils.isAudioPath(filename);
		return drawableWithText(documentIcon(audio, playing), audio ? FileUtils.stripExtension(filename) : filename, textSize);
	}
}
