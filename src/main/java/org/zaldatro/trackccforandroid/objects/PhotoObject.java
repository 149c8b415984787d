/*
 * Base for records that can own one photo: it keeps the photo's local id and server update time in
 * the record's own row, loads the Photo lazily when the record says it has an image, and shows it
 * or a fallback in views. Display methods compare mImageUpdated with the local photo's update
 * time, and when the server copy is newer they ask the web helper for a Medium image. ImageType
 * gives each kind an integer code and a text name, and getImageType picks the kind from the
 * runtime class. Subclasses supply the name, how to load or create a Photo, and the default image.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.PagerActivity;
import org.zaldatro.trackccforandroid.objects.User.Role;

public abstract class PhotoObject extends DataObject {

    private Photo mPhoto;
	protected long mImageUpdated;
	protected long mImageId;
	private boolean mDownloadPending;

	public static enum ImageType {
		Teacher(0), School(1), Class(2), User(3), Student(4), Parent(5),
		ClassNote(6), StudentNote(7), Event(8), PrivateNote(9);

		/**
		 * Filled once from values() so that fromInteger is a map lookup; an unknown code returns
		 * null.
		 */
		private static final Map<Integer, ImageType> intToEnum = new HashMap<Integer, ImageType>();
		static {
			for (ImageType i : ImageType.values())
				intToEnum.put(i.toInteger(), i);
		}

		private final int mValue;

		private ImageType(int value) {
			mValue = value;
		}

		public static ImageType fromInteger(int x) {
			return intToEnum.get(x);
		}

		public int toInteger() {
			return mValue;
		}

		public String toString() {
			switch (this) {
			case Teacher:
				final App app = App.getInstance();
				// The teacher name depends on the app's current role: admins, and admins acting as
				// teachers, get ADMINTEACHER.
				return app.getCurrentRole() == Role.Admin || app.isAdminAsTeacher() ? "ADMINTEACHER" : "TEACHER";
			case School:
				return "SCHOOL";
			case Class:
				return "CLASS";
			case User:
				return "USER";
			case Student:
				return "STUDENT";
			case Parent:
				return "PARENT";
			case ClassNote:
				return "CLASSNOTE";
			case StudentNote:
				return "STUDENTNOTE";
			case PrivateNote:
				// Private student notes share the StudentNote class but get their own name.
				return "STUDENTNOTEPRIV";
			case Event:
				return "CALEVENT";
			}
			return super.toString();
		}
	}

	public abstract String getName();

	public boolean isDownloadPending() {
		return mDownloadPending;
	}

	public void setDownloadPending(boolean downloadPending) {
		mDownloadPending = downloadPending;
	}

	public Photo ensurePhoto() {
		// Returns the existing photo or a new one from the subclass; a new one is not attached to
		// this object here.
		Photo photo = getPhoto();
		if (photo == null)
			photo = newPhoto();
		return photo;
	}

	public abstract Photo loadPhoto();

	public abstract Photo newPhoto();

	public void setPhotoInView(BaseActivity source, boolean touchable) {
		// Uses the activity's root view and rounded drawing, with no parent name, no delay and no
		// noPhoto override.
		setPhotoInView(source, null, true, touchable);
	}

	public void setPhotoInView(BaseActivity source, View view, boolean touchable) {
		setPhotoInView(source, view, null, true, touchable, false, 0);
	}

	public void setPhotoInView(BaseActivity source, View view, boolean rounded, boolean touchable) {
		setPhotoInView(source, view, null, rounded, touchable, false, 0);
	}

	public void setPhotoInView(BaseActivity source, View view, String parentName, boolean rounded, boolean touchable, boolean noPhoto, long delay) {

		// Nothing is touched when no account is signed in.
		if (!mApp.hasAccount())
			return;

		if (view == null) {
			// The root-view fallback is asserted never to be used from a PagerActivity.
			Utils.assertTrue(!(source instanceof PagerActivity));
			view = source.getWindow().getDecorView().getRootView();
		}

		final ImageView imageView = (ImageView) view.findViewById(R.id.photo);
		final TextView photoPrompt = (TextView) view.findViewById(R.id.photo_prompt);
		// The click listener is installed in every branch below; touchable and noPhoto are handed
		// to it.
		imageView.setOnClickListener(source.new PhotoClickListener(this, parentName, touchable, noPhoto));

		if (photoPrompt != null) {
			photoPrompt.setText(R.string.tap_to_change);
			photoPrompt.setTextColor(mApp.getResources().getColor(R.color.gray));
			photoPrompt.setVisibility(touchable ? View.VISIBLE : View.GONE);
		}

		// noPhoto forces the fixed student circle; otherwise a missing image or photo falls back
		// to the subclass default. In this branch the view is clickable only when touchable, but
		// it is always clickable once a photo is shown.
		if (noPhoto || !hasImage() || getPhoto() == null) {
			imageView.setClickable(touchable);
			if (noPhoto)
				imageView.setImageResource(R.drawable.circle448_student);
			else
				setDefaultImage(imageView);
		} else {
			if (rounded) {
				// Rounded drawing receives !touchable as its second argument; the unrounded path
				// leaves the view unchanged when the bitmap cannot be loaded.
				imageView.setImageDrawable(Utils.roundedDrawableFromBitmap(getPhoto().getBitmap(), !touchable));
			} else {
				Bitmap bitmap = getPhoto().getBitmap();
				if (bitmap != null)
					imageView.setImageBitmap(Utils.resizeToFit(bitmap, source.getResources().getDimension(R.dimen.feed_photo_size)));
			}
			imageView.setClickable(true);
		}

		// The fetch runs after delay milliseconds on a Handler bound to the calling thread's
		// looper, so the current local image is shown first.
		if (hasNewWebImage()) {
			final Handler h = new Handler();
			h.postDelayed(() -> getWeb().getImage(PhotoObject.this, Photo.ImageSize.Medium), delay);
		}
	}

	public abstract void setDefaultImage(ImageView imageView);

	public void setThumbnailInView(ImageView imageView, int size) {

		// The fallback icon is chosen by class: one for teachers, one for classes, and the student
		// icon for everything else.
		if (!hasImage() || getPhoto() == null || getDb() == null) {
			int id;
			if (this instanceof Teacher)
				id = R.drawable.icon_home_teachers;
			else if (this instanceof SchoolClass)
				id = R.drawable.icon_46x46_classes;
			else
				id = R.drawable.icon_36x36_students;
			imageView.setImageResource(id);
		} else {
			final DisplayMetrics metrics = App.getInstance().getResources().getDisplayMetrics();
			// size is in dp: 36 at density 2.0 becomes 72 px, and the bitmap is centre-cropped to
			// a 72 by 72 square.
			int px = (int) (size * metrics.density);
			Bitmap bitmap = ThumbnailUtils.extractThumbnail(getPhoto().getBitmap(), px, px);
			imageView.setImageDrawable(Utils.roundedDrawableFromBitmap(bitmap, false));
		}

		// Unlike setPhotoInView, the fetch starts immediately.
		if (hasNewWebImage())
			getWeb().getImage(PhotoObject.this, Photo.ImageSize.Medium);
	}

	public void setThumbnailInView(ImageView imageView) {
		setThumbnailInView(imageView, 36);
	}

	@Override
	public ContentValues initRootContent() {
		// Both image columns are added to the base row; initFromCursor reads the same column names
		// back, so the two must stay in step.
		ContentValues values = super.initRootContent();
		values.put("imageid", getImageId());
		values.put("imageupdated", getImageUpdated());
		return values;
	}

	@Override
	public void initFromCursor(Cursor cursor) {
		super.initFromCursor(cursor);
		setImageId(cursor.getLong(cursor.getColumnIndex("imageid")));
		setImageUpdated(cursor.getLong(cursor.getColumnIndex("imageupdated")));
	}

	public ImageType getImageType() {
		// Checked in order and the first match wins; Self maps to User, and anything unmatched is
		// treated as Student.
		if (this instanceof Teacher)
			return ImageType.Teacher;
		if (this instanceof Student)
			return ImageType.Student;
		if (this instanceof Parent)
			return ImageType.Parent;
		if (this instanceof School)
			return ImageType.School;
		if (this instanceof SchoolClass)
			return ImageType.Class;
		if (this instanceof User)
			return ImageType.User;
		if (this instanceof Self)
			return ImageType.User;
		if (this instanceof ClassNote)
			return ImageType.ClassNote;
		if (this instanceof StudentNote)
			return ((StudentNote) this).isPrivate() ? ImageType.PrivateNote : ImageType.StudentNote;
		if (this instanceof Event)
			return ImageType.Event;
		return ImageType.Student;
	}

	public boolean hasNewWebImage() {
		// getPhoto() runs first and may load mPhoto, so the second operand sees it non-null. For
		// example, mImageUpdated 2000 with a photo updated at 1500 gives true; equal times give
		// false.
		return hasImage() && (getPhoto() == null || mImageUpdated > mPhoto.getUpdated());
	}

	public long getImageId() {
		return mImageId;
	}

	public void setImageId(long imageId) {
		mImageId = imageId;
	}

	public boolean isImageModifiedSince(long updated) {
		return mImageUpdated > updated;
	}

	public boolean isImageModified() {
		final User currentUser = mApp.getCurrentUser();
		// Compares against the current user's last upload time; with no current user the image
		// counts as unchanged.
		return currentUser != null ? isImageModifiedSince(currentUser.getLastUploadTime()) : false;
	}

	public long getImageUpdated() {
		return mImageUpdated;
	}

	public void setImageUpdated(long imageUpdated) {
		mImageUpdated = imageUpdated;
	}

	public Photo getPhoto() {
		if (hasImage() && mPhoto == null)
			mPhoto = loadPhoto();
		return mPhoto;
	}

	public void setPhoto(Photo photo) {
		// Keeps mImageId in step with the photo; null resets it to 0.
		setImageId(photo != null ? photo.getLocalId() : 0);
		mPhoto = photo;
	}

	public void copyPhoto(Photo sourcePhoto) {
		Photo photo = ensurePhoto();
		photo.setUpdated(sourcePhoto.getUpdated());
		// _save runs before setBitmap because the bytes are stored under the photo's local id, and
		// it leaves the copy's modified flag untouched. The timestamps are then aligned with the
		// source, so hasNewWebImage stays false.
		photo._save();
		photo.setBitmap(sourcePhoto.getBitmap());
		setHasImage(true);
		setPhoto(photo);
		setImageUpdated(sourcePhoto.getUpdated());
	}

	public void deletePhoto() {
		final Photo photo = getPhoto();
		if (photo != null) {
			// The photo is marked deleted and saved rather than removed. The owner's image update
			// time becomes now, so isImageModified reports the removal until the next upload.
			photo.setDeleted(true);
			photo.save();
			setHasImage(false);
			setPhoto(null);
			setImageUpdated(System.currentTimeMillis());
		}
	}

    @Override
    public PhotoObject save() {
        return this;
    }
}
