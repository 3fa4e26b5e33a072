/*
 * Callback through which a download reports an integer progress value with attached info.
 */
package com.draratia.android.common.util;

public interface IDownloadPublisher<E> {
	public void publishProgress(int progress, E info);
}
