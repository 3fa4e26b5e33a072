package com.draratia.android.common.util;

public class StringUtils {

	/**
	 * Only null and "" are empty; blanks count as content, so " " is not empty.
	 */
	public static boolean isEmpty(String s) {
		// Short-circuit keeps length() from being called on null.
		return s == null || s.length() == 0;
	}
}
