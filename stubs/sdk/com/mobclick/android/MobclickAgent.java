/*
 * Plain stand-in for the Umeng analytics SDK (com.mobclick.android.MobclickAgent), not the real SDK.
 * It accepts the calls the app makes and records or sends nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String event) {
	}

	public static void onEvent(Context context, String event, String label) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
