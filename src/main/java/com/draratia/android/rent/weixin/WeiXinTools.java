package com.draratia.android.rent.weixin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Shares a web page to the WeChat messenger without its SDK: a plain-text ACTION_SEND aimed at the
 * messenger's package, which lets the user pick a contact or the feed there.
 */
public class WeiXinTools {
	/**
	 * The messenger is addressed only by this package name; no SDK is involved.
	 */
	private static final String WEIXIN_PACKAGE = "com.tencent.mm";

	private final Context mContext;

	private WeiXinTools(Context context) {
		mContext = context;
	}

	public static WeiXinTools createWeiXinTools(Context context) {
		return new WeiXinTools(context);
	}

	/**
	 * Whether the messenger is installed.
	 */
	public boolean checkValid() {
		try {
			// Flag 0 asks for no extra details; only whether NameNotFoundException is thrown
			// matters.
			mContext.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Share to one contact. False when the messenger cannot be started. */
	public boolean sendWebPage(String url, String title, String desc) {
		return send(url, title, desc);
	}

	/** Share to the contacts' feed. False when the messenger cannot be started. */
	public boolean shareWithFriends(String url, String title, String desc) {
		// This builds the same intent as sendWebPage, and the user picks a contact or the feed
		// inside the messenger.
		return send(url, title, desc);
	}

	private boolean send(String url, String title, String desc) {
		StringBuilder text = new StringBuilder();
		// Title, description and url each go on a line and are skipped when null, so all null
		// gives empty text.
		if (title != null) {
			text.append(title).append("\n");
		}
		if (desc != null) {
			text.append(desc).append("\n");
		}
		if (url != null) {
			text.append(url);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Aiming at the package skips the chooser, so if the messenger is missing, startActivity
		// throws and false is returned.
		intent.setPackage(WEIXIN_PACKAGE);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		// A non-activity context needs NEW_TASK or startActivity throws.
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			mContext.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
