/*
 * Keeps one image's metadata (owner type, names, term, date and size), while the pixel bytes live
 * in a separate database store keyed by the photo's local id. getBitmap and setBitmap read and
 * write those bytes, so a photo must be inserted before bytes are stored for it. The size is
 * persisted as one bit of mFlags through inflate and deflate. save wraps _save with
 * modified-tracking and a reentry guard.
 */
package org.zaldatro.trackccforandroid.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.zaldatro.trackccforandroid.PhotoHelper;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.PhotoObject.ImageType;

public class Photo extends DataObject {

	private ImageType mType;
	private String mLastName;
	private String mFirstName;
	private String mName;
	private String mTermName;
	private long mDate;
	private ImageSize mImageSize;

	/**
	 * Bit 8 of mFlags: set means Large, clear means Medium.
	 */
	public static final long F_LARGE = 256L;

	public enum ImageSize {
		Small, Medium, Large
	}

	public static class Comparator implements java.util.Comparator<Photo> {
		@Override
		public int compare(Photo p1, Photo p2) {
			// Orders by update time, oldest first.
			return Long.valueOf(p1.getUpdated()).compareTo(p2.getUpdated());
		}
	}
	
	public Photo(ImageType type, String firstName, String lastName, String name, String termName, long date) {
		mType = type;
		mFirstName = firstName;
		mLastName = lastName;
		mName = name;
		mTermName = termName;
		mDate = date;
		mImageSize = ImageSize.Large;
		// Both constructors default to Large and stamp the update time with the current clock.
		setUpdated(System.currentTimeMillis());
	}

	public Photo(ImageType type, String uuid) {
		mType = type;
		mUuid = uuid;
		mImageSize = ImageSize.Large;
		setUpdated(System.currentTimeMillis());
	}

    @Override
    public boolean allowModify() {
        // Any account that is not read-only may edit; with no account the photo cannot be changed.
        return mAccount != null && !mAccount.isReadOnly();
    }

    public ImageType getType() {
		return mType;
	}

	public void setType(ImageType type) {
		mType = type;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getTermName() {
		return mTermName;
	}

	public void setTermName(String termName) {
		mTermName = termName;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public ImageSize getImageSize() {
		return mImageSize;
	}

	public void setImageSize(ImageSize size) {
		mImageSize = size;
	}

	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		try {
			// A missing byte row gives null; so does running out of memory while loading or
			// decoding, which is reported through Utils.wtf() instead of being thrown.
			byte[] bytes = getDb().loadPhotoBytes(getLocalId());
			if (bytes != null)
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (OutOfMemoryError e) {
			Utils.wtf();
		}
		return bitmap;
	}

	public void setBitmap(Bitmap b) {
		byte[] bytes = PhotoHelper.getBytes(b);
		// Written under getLocalId(), which is 0 until the photo has been inserted.
		getDb().savePhotoBytes(bytes, getLocalId());
	}

	@Override
	public void inflate() {
		super.inflate();
		// Only two sizes survive a round trip: Small is stored without the bit and comes back as
		// Medium.
		mImageSize = (mFlags & F_LARGE) != 0 ? ImageSize.Large : ImageSize.Medium;
	}

	@Override
	public void deflate() {
		super.deflate();
		if (mImageSize == ImageSize.Large)
			mFlags |= F_LARGE;
		else
			mFlags &= ~(F_LARGE);
	}

    @Override
    public DataObject save() {
        // A save that re-enters itself during the write returns at once instead of writing twice.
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
            getDb().insertPhoto(this);
        else
            getDb().updatePhoto(this);
    }

    @Override
    public long getClassId() {
        return 0;
    }
}
