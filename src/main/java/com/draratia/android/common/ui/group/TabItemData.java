package com.draratia.android.common.ui.group;

/**
 * One tab of TabView: its icons (normal and focused drawable ids) and an optional badge text.
 */
public class TabItemData {
	private int mResId;
	private int mFoucsResId;
	/**
	 * Badge text; null or blank shows no badge.
	 */
	private String mMessage;

	/** TabView finds a tab by its position, so the id is not kept. */
	public void setId(int id) {
	}

	/**
	 * Returns 0 until setResId is called.
	 */
	public int getResId() {
		return mResId;
	}

	public void setResId(int resId) {
		mResId = resId;
	}

	public int getFoucsResId() {
		return mFoucsResId;
	}

	public void setFoucsResId(int foucsResId) {
		mFoucsResId = foucsResId;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
