/*
 * Holds a download's byte count so far and its total length, for progress.
 */
package com.draratia.android.more.update;

public class DownloadInfo {
	public int byteSoFar;
	public int contentLength;
}
