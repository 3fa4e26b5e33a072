package com.draratia.android.rent.data;

import java.io.Serializable;

/**
 * One house detail record: the fields DetailThread fills from the detail response plus the local
 * state kept with it in the detail database (city, read/called/favourite bits, call count).
 */
public class DetailData implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized records readable after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Origin id of the house. */
	public long mId;
	public String mRoom;
	public String mTitle;
	public int mArea;
	/** 0 whole, 1 part. */
	public int mRentType;
	public String mThumbnail;
	public String mAgencyStatus;
	public String mAddress;
	public int mPrice;
	/** Publish time, seconds as a decimal string. */
	public String mPublishTime;
	public String mCommName;
	public String mFloor;
	public String mMasterNumber;
	public String mExtNumber;
	public String mContactPerson;
	public String mPhone;
	public String mFromSite;
	public String mAbstract;
	public String mContactPath;
	/** Degrees; 0 or less means no location. */
	public double mLongitude;
	public double mLatitude;
	public String mUrl;
	public String[] mImages;
	public String mFitment;

	// local fields
	public String mCity;
	/** 6 once the house has been read. */
	public int mType;
	/** Bit set: 1 read, 2 called, 4 favourite. */
	public int mDataType;
	public int mCalledTimes;
	/** Last call, in ms. */
	public long mLastCalledTime;
	/** md5 of the thumbnail URL, the image cache key. */
	public String mHash;

	/** Add-to-favourite toggle state of a list row; not stored. */
	private boolean mFoucs;

	/**
	 * All fields start at 0, null or false, so mDataType 0 means no bit is set.
	 */
	public DetailData() {

	}

	/**
	 * Whether bit flag (1 read, 2 called, 4 favourite) is set in dataType.
	 */
	public static boolean checkDataType(int dataType, int flag) {
		// Any shared bit counts. For data type 5 (read and favourite), flag 4 gives true, flag 2
		// gives false and flag 6 gives true.
		return (dataType & flag) != 0;
	}

	public boolean isFoucs() {
		return mFoucs;
	}

	public void setFoucs(boolean foucs) {
		mFoucs = foucs;
	}
}
