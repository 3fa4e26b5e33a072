package com.draratia.android.common.load;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Background image loading for single views outside an adapter: bindImage shows the loading (or
 * default) picture, then a worker thread tries loadImageLocal and, on a miss, loadImageRemote; the
 * result is set only if the view is still bound to that key. One worker, requests in order.
 */
public abstract class ImageLoader<E> {
	/**
	 * false and 1: requests load in the order made, one at a time.
	 */
	private final LoadQueue<String, E> mQueue = new LoadQueue<String, E>(false, 1) {
		@Override
		Bitmap loadLocal(String key, String url, E extra) {
			return loadImageLocal(key, url, extra);
		}

		@Override
		Bitmap loadRemote(String key, String url, E extra) {
			return loadImageRemote(key, url, extra);
		}
	};

	public ImageLoader() {
	}

	/**
	 * Main thread. loadingResId 0 shows the default picture while loading; a failed load shows the
	 * default picture.
	 */
	public void bindImage(String key, String url, E extra, ImageView view, int defaultResId,
			int loadingResId) {
		// Unlike IconAdapter, extra comes before view here. With no pause or destroy, the daemon
		// worker lasts as long as the process.
		mQueue.bind(key, url, view, extra, defaultResId, loadingResId);
	}

	protected abstract Bitmap loadImageLocal(String key, String url, E extra);

	protected abstract Bitmap loadImageRemote(String key, String url, E extra);
}
