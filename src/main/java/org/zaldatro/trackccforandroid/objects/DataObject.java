/*
 * Base for records kept in the local database, holding the fields every table shares: local id,
 * UUID, web id, a flag bitmask and an updated timestamp. Flags exist twice: as the long mFlags
 * that is stored, and as the EnumSet mDataFlags that the accessors read and change. inflate copies
 * mFlags into the set, and deflate copies it back. So after initFromCursor call inflate, and
 * before initRootContent call deflate. Marking an object modified also marks it dirty and raises
 * mUpdated. For objects other than User and Message, it also flags the current user as modified
 * and may save that user.
 */
package org.zaldatro.trackccforandroid.objects;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.EnumSet;
import java.util.UUID;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.DbHelper;
import org.zaldatro.trackccforandroid.InflateDeflate;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.activities.BaseActivity;
import org.zaldatro.trackccforandroid.activities.CardAttendanceSettingsActivity;
import org.zaldatro.trackccforandroid.web.WebService;

public abstract class DataObject implements InflateDeflate
{
	public static DbHelper getDb()
	{
		return App.getInstance().getDb();
	}
	public static WebService getWeb()
	{
		return App.getInstance().getWebService();
	}
	
	/**
	 * Stored bit values; the four DataFlag members map to the first four bits only.
	 */
	protected static final long F_DIRTY       = 0x0001;
	protected static final long F_DELETED     = 0x0002;
	protected static final long F_MODIFIED    = 0x0004;
	public static final long F_HASIMAGE     = 0x0008;
	protected static final long F_RESERVED2   = 0x0010;
	protected static final long F_RESERVED3   = 0x0020;
	protected static final long F_RESERVED4   = 0x0040;
	protected static final long F_RESERVED5   = 0x0080;
	protected static final long F_RESERVED_LAST  = F_RESERVED5;

	public enum DataFlag
	{
		DIRTY,
		DELETED,
		MODIFIED,
		HASIMAGE,
	}
	
	protected long mId = 0;
	protected long mFlags = 0;
	protected long mWebId;
	/**
	 * This runs before the constructor body sets mAccount, so a subclass whose allowModify reads
	 * mAccount sees null here and the stamp starts at 0.
	 */
	protected long mUpdated = allowModify() ? System.currentTimeMillis() : 0;
	private final EnumSet<DataFlag> mDataFlags = EnumSet.noneOf(DataFlag.class);
	/**
	 * Each new object gets a random UUID; initFromCursor replaces it with the stored one.
	 */
	protected String mUuid = UUID.randomUUID().toString();
	
	protected boolean mSelected;
	
	protected App mApp;
	protected Account mAccount;
	
	protected boolean	mSaving;
	
	public DataObject()
	{
		mApp = App.getInstance();
		mAccount = mApp.getAccount();
	}
	
	public abstract boolean allowModify();
	
	public abstract DataObject save();
	
	/**
	 * Shifts one bit left, e.g. F_RESERVED_LAST 0x80 gives 0x100.
	 */
	protected long nextFlag(long flag) { return flag << 1; }
	
	/**
	 * The flags column comes from mFlags, so changes made through the set are written only after
	 * deflate.
	 */
	public ContentValues initRootContent() {

		ContentValues values = new ContentValues();
		
		values.put("uuid", getUuid());
		values.put("webid", getWebId());
		values.put("flags", getFlags());
		values.put("updated", getUpdated());
		
		return values;
	}

	/**
	 * Only mFlags is loaded; isDirty and the other flag checks read the set, which stays stale
	 * until inflate runs.
	 */
	public void initFromCursor(Cursor cursor)
	{
		setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
		setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
		setWebId(cursor.getLong(cursor.getColumnIndex("webid")));
		setFlags(cursor.getLong(cursor.getColumnIndex("flags")));
		setUpdated(cursor.getLong(cursor.getColumnIndex("updated")));
	}
	
	@Override
	public void inflate()
	{
		// Cleared first so the set mirrors mFlags exactly; e.g. mFlags 0x5 yields DIRTY and
		// MODIFIED.
		mDataFlags.clear();
		
		if( (mFlags & F_DIRTY) != 0 )
			mDataFlags.add(DataFlag.DIRTY);
		if( (mFlags & F_DELETED) != 0 )
			mDataFlags.add(DataFlag.DELETED);
		if( (mFlags & F_MODIFIED) != 0 )
			mDataFlags.add(DataFlag.MODIFIED);
		if( (mFlags & F_HASIMAGE) != 0 )
			mDataFlags.add(DataFlag.HASIMAGE);
	}

	@Override
	public void deflate()
	{
		// Rebuilt from zero, so any bit outside the four flags, such as 0x10, does not survive.
		mFlags = 0;
		for( DataFlag f : mDataFlags ) {
			switch(f) {
				case DIRTY:
					mFlags |= F_DIRTY;
					break;
				case DELETED:
					mFlags |= F_DELETED;
					break;
				case MODIFIED:
					mFlags |= F_MODIFIED;
					break;
				case HASIMAGE:
					mFlags |= F_HASIMAGE;
					break;
				default:
					break;
			}
		}
	}

	public long getLocalId()
	{
		return mId;
	}
	public void setLocalId(long id)
	{
		mId = id;
	}
	
	public String getUuid()
	{
		return mUuid;
	}
	public void setUuid(String uuid)
	{
		mUuid = uuid;
	}
	
	public long getFlags()
	{
		return mFlags;
	}
	public void setFlags(long flags)
	{
		mFlags = flags;
	}
	
	public long getWebId()
	{
		return mWebId;
	}
	public void setWebId(long webId)
	{
		mWebId = webId;
	}
	
	public long getUpdated()
	{
		return mUpdated;
	}
	public void setUpdated(long updated)
	{
		mUpdated = updated;
	}
	
	public abstract long getClassId();

	public boolean isSelected()
	{
		return mSelected;
	}
	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}
	
	public boolean isDirty()
	{
		return mDataFlags.contains(DataFlag.DIRTY);
	}
	public void setDirty(boolean dirty)
	{
		if( dirty ) {
			mDataFlags.add(DataFlag.DIRTY);
		}
		else {
			mDataFlags.remove(DataFlag.DIRTY);
		}
	}
	
	/**
	 * Uses timestamps, not the MODIFIED flag: true only when a current user exists and mUpdated is
	 * after that user's last upload. A change found on an object that disallows modification goes
	 * to Utils.wtf and reports false.
	 */
	public boolean isModified()
	{
		boolean modified = false;
		User user = mApp.getCurrentUser();
		if( user != null ) {
			boolean modifiedSince = isModifiedSince(user.getLastUploadTime());
			// a modification that was never allowed is reported and ignored
			if( modifiedSince && !allowModify() )
				Utils.wtf();
			else
				modified = modifiedSince;
		}
		return modified;
	}
	/**
	 * false removes MODIFIED only; DIRTY and mUpdated are left as they are.
	 */
	public final void setModified(boolean modified)
	{
		if( modified )
			setModified(System.currentTimeMillis());
		else
			mDataFlags.remove(DataFlag.MODIFIED);
	}

	private boolean _isCardAttendance() 
	{
		BaseActivity cur = mApp.getCurrentActivity();
		return (cur != null && cur.getClass() == CardAttendanceSettingsActivity.class);
	}
	
	private boolean _allowModify() 
	{
		// Teachers may modify only when allowModify is true; non-teachers always may.
		return allowModify() || !mAccount.isTeacher();
	}
	
	/**
	 * mUpdated never moves backward: with mUpdated 2000, passing 1500 keeps 2000. When refused, no
	 * flag or time changes, and Utils.assertTrue checks that the card attendance settings screen
	 * is current.
	 */
	public final void setModified(long updated)
	{
		if( _allowModify() ) {
			mDataFlags.add(DataFlag.MODIFIED);
			setDirty(true);
			mUpdated = Math.max(updated, mUpdated);
			// User is excluded because flagging the user calls this same method on it, which would
			// otherwise recurse forever.
			if ( !(this instanceof User) && !(this instanceof Message) ) _setUserModified();
		}
		else {
			Utils.assertTrue(_isCardAttendance());
		}
	}
	
	private void _setUserModified()
	{
		User user = mApp.getCurrentUser();
		if( user != null ) {
			user.setModified(true);
			// While the app suppresses user saves, the user stays flagged but is not written.
			if( !mApp.isSuppressUserSave() ) user.save();
		}
	}
	
	public boolean isModifiedSince(long since)
	{
		// Strictly greater, so a timestamp equal to since counts as unmodified.
		return mUpdated > since;
	}

	public boolean isDeleted()
	{
		return mDataFlags.contains(DataFlag.DELETED);
	}
	/**
	 * Deleting marks dirty and stamps the time without the allowModify check; undeleting leaves
	 * DIRTY and mUpdated alone.
	 */
	public void setDeleted(boolean deleted)
	{
		if( deleted ) {
			mDataFlags.add(DataFlag.DELETED);
			mDataFlags.add(DataFlag.DIRTY);
			mUpdated = System.currentTimeMillis();
		}
		else {
			mDataFlags.remove(DataFlag.DELETED);
		}
	}
	
	/**
	 * Flags only; mUpdated is not touched.
	 */
	public void clearDirtySetModified() {
		mDataFlags.remove(DataFlag.DIRTY);
		mDataFlags.add(DataFlag.MODIFIED);
	}
	
	public boolean hasImage()
	{
		return mDataFlags.contains(DataFlag.HASIMAGE);
	}
	public void setHasImage(boolean hasImage)
	{
		if( hasImage )
			mDataFlags.add(DataFlag.HASIMAGE);
		else
			mDataFlags.remove(DataFlag.HASIMAGE);
	}
}
