package com.draratia.android.rent.tools;

import android.content.Context;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.rent.Rent;

/**
 * Network check and dip conversion for callers without their own helpers.
 */
public class CommonUtils {

	public static boolean isNetworkConnected(Context context) {
		return NetworkUtils.isNetworkAvailable(context);
	}

	/**
	 * Whole pixels for dip at the app's display density.
	 */
	public static int getPixByDip(float dip) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 2.4 gives 2, and
		// 2.5 gives 3.
		return (int) (UIUtils.dip2Px(Rent.getAppContext(), dip) + 0.5f);
	}
}
