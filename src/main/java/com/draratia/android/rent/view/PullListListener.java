package com.draratia.android.rent.view;

/**
 * Callbacks of a PullToRefreshListView; index is the value given to setPullRefresh.
 */
public interface PullListListener {

	/** The refresh has finished and the header is hidden: the list should show its first row. */
	void goFirstList(int index);

	/** The user pulled the header down far enough and released it: reload from the start. */
	void pullToRefresh(int index);
}
