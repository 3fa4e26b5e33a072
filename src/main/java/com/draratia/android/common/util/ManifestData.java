package com.draratia.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestData {

	/**
	 * The value of an &lt;application&gt; meta-data entry as text, or null when it is missing.
	 */
	public static String getString(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				Object value = info.metaData.get(key);
				if (value != null) {
					// Numeric and boolean meta-data values come back as their text.
					return value.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Logged, then the method falls through and returns null.
			e.printStackTrace();
		}
		return null;
	}
}
