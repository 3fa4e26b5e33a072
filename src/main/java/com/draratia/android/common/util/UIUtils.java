package com.draratia.android.common.util;

import android.content.Context;

public class UIUtils {

	/**
	 * Density-independent pixels to pixels at the screen's density; callers cast to int where they
	 * need whole pixels.
	 */
	public static float dip2Px(Context context, float dip) {
		// At density 1.5, 10 dip gives 15.0 px.
		return dip * context.getResources().getDisplayMetrics().density;
	}
}
