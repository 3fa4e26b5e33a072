/*
 * Declares what a host screen supplies to MoreHelper: its context and activity, list entries with
 * feedback and update positions, row background resources, update and feedback state, and a hook
 * to notify the main screen.
 */
package com.draratia.android.rent.activity.more;

import android.app.Activity;
import android.content.Context;

import com.draratia.android.common.AppContext;

public interface MoreContext {
	String [] getListEntries();
	AppContext getAppContext();
	int getFeedbackEntryIndex();
	int getUpdateEntryIndex();
	Context getContext();
	Activity getActivity();
	int getListHeadBackground();
	int getListCenterBackground();
	int getListEndBackground();
	int getListArrowBackground();
	boolean getNeedUpdated(Context context);
	void notifyMainActivity();
	String getPackage();
	boolean hasFeedbackNotify();
}
