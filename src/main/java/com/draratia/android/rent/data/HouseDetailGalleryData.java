package com.draratia.android.rent.data;

import android.graphics.Bitmap;

/**
 * One gallery image: its URL, the md5 cache key of the URL and the decoded bitmap.
 */
public class HouseDetailGalleryData {
	private String mUrl;
	private String mKey;
	private Bitmap mBitmap;

	/**
	 * All three fields start null and are set one by one. getBitmap returns null until setBitmap
	 * has been called.
	 */
	public HouseDetailGalleryData() {

	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
