package com.draratia.android.rent.data;

/**
 * One row of the search tab's menu; index is the row's original position.
 */
public class SearchHouseData {
	private String mTitle;
	private String mDescription;
	private int mIcon;
	private int mIndex;

	/**
	 * The title and description start null and the icon and index start at 0. Callers set each
	 * one; nothing here checks them.
	 */
	public SearchHouseData() {

	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	/** Drawable resource id. */
	public int getIcon() {
		return mIcon;
	}

	public void setIcon(int icon) {
		mIcon = icon;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}
}
