package org.zaldatro.trackccforandroid.objects;

import android.widget.ImageView;

import org.zaldatro.trackccforandroid.R;

/**
 * The school a class belongs to, stored in the school table and looked up by name.
 */
public class School extends PhotoObject {

	private String mName;
	private String mCountry;
	private String mState;
	private String mCity;
	private String mAddress;
	private double mLongitude;
	private double mLatitude;

	public School() {
		this(null);
	}

	public School(String name) {
		mName = name;
	}

	/**
	 * Returns null when no stored school has that name.
	 */
	public static School findSchool(String name) {
		return getDb().loadSchoolByName(name);
	}

	@Override
	public School save() {
		if (mSaving) return this;
		mSaving = true;
		if (isDirty() || getLocalId() == 0) {
			setModified(true);
		}
		_save();
		mSaving = false;
		return this;
	}

	public void _save() {
		setDirty(false);
		if (getLocalId() == 0) {
			getDb().insertSchool(this);
		} else {
			getDb().updateSchool(this);
		}
	}

	@Override
	public boolean allowModify() {
		return mAccount != null && mAccount.isFullAccess();
	}

	@Override
	public long getClassId() {
		return 0;
	}

	@Override
	public Photo newPhoto() {
		return new Photo(ImageType.School, null, null, mName, null, 0);
	}

	@Override
	public Photo loadPhoto() {
		if (mImageId != 0)
			return getDb().loadPhoto(mImageId);
		return getDb().loadPhoto(ImageType.School, null, null, mName, null, 0);
	}

	@Override
	public void setDefaultImage(ImageView imageView) {
		imageView.setImageResource(R.drawable.circle448_school);
	}

	@Override
	public String getName() { return mName; }
	public void setName(String name) { mName = name; }

	public String getCountry() { return mCountry; }
	public void setCountry(String country) { mCountry = country; }

	public String getState() { return mState; }
	public void setState(String state) { mState = state; }

	public String getCity() { return mCity; }
	public void setCity(String city) { mCity = city; }

	public String getAddress() { return mAddress; }
	public void setAddress(String address) { mAddress = address; }

	public double getLongitude() { return mLongitude; }
	public void setLongitude(double longitude) { mLongitude = longitude; }

	public double getLatitude() { return mLatitude; }
	public void setLatitude(double latitude) { mLatitude = latitude; }
}
