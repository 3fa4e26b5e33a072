package com.draratia.android.common.util;

import android.content.Context;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The process-wide cookie store that the app's HTTP clients share, so a cookie one server reply
 * sets goes out with every later request. Kept in memory only.
 */
public class DefaultCookieStore extends BasicCookieStore {
	private static final long serialVersionUID = 1L;
	/**
	 * Created lazily by getSingleStore, under the class lock.
	 */
	private static DefaultCookieStore sStore;

	/**
	 * Private, so getSingleStore is the only way to get a store.
	 */
	private DefaultCookieStore() {
	}

	/**
	 * Every call returns the same store; the arguments identify the calling app and are not needed
	 * by an in-memory store.
	 */
	public static synchronized DefaultCookieStore getSingleStore(Context context, String versionName,
			String appName) {
		if (sStore == null) {
			sStore = new DefaultCookieStore();
		}
		return sStore;
	}
}
