package com.draratia.android.common.load;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draratia.android.common.app.LoadingActivity;

/**
 * An adapter whose rows show images loaded in the background. getView calls bindImage; the
 * subclass supplies the loads (loadImageLocal reads its cache, loadImageRemote downloads; null on a
 * miss), which run on worker threads, local first. Register the adapter with
 * LoadingActivity.addLifeCycleMonitor so loads are shown only while the activity is resumed and the
 * workers end with it.
 */
public abstract class IconAdapter<K, E> extends BaseAdapter implements LoadingActivity.LifeCycleMoniter {
    private final int mDefaultResId;
    private final int mLoadingResId;
    private final LoadQueue<K, E> mQueue;

    /**
     * newestFirst: the most recent request is loaded next, so list and grid rows now on screen come
     * first; false loads in request order (galleries). One worker thread.
     */
    public IconAdapter(boolean newestFirst, int defaultResId, int loadingResId) {
        // One worker, so loads run one at a time.
        this(newestFirst, defaultResId, loadingResId, 1);
    }

    /**
     * As above with threadCount worker threads. defaultResId is shown before and after a failed
     * load, loadingResId (0: the default picture) while the load runs.
     */
    public IconAdapter(boolean newestFirst, int defaultResId, int loadingResId, int threadCount) {
        mDefaultResId = defaultResId;
        mLoadingResId = loadingResId;
        // The queue only forwards to the subclass's loads; newestFirst and threadCount set the
        // order and how many loads run at once.
        mQueue = new LoadQueue<K, E>(newestFirst, threadCount) {
            @Override
            Bitmap loadLocal(K key, String url, E extra) {
                return loadImageLocal(key, url, extra);
            }

            @Override
            Bitmap loadRemote(K key, String url, E extra) {
                return loadImageRemote(key, url, extra);
            }
        };
    }

    /**
     * Main thread. Binds view to key and loads the image in the background; the result is set on
     * view only if it is still bound to key then.
     */
    public void bindImage(K key, String url, ImageView view, E extra) {
        // Call from getView for every row, recycled ones too. Rebinding replaces the view's old
        // key, so a late result for the previous row never lands on it.
        mQueue.bind(key, url, view, extra, mDefaultResId, mLoadingResId);
    }

    /**
     * Worker thread: the cached image, or null.
     */
    protected abstract Bitmap loadImageLocal(K key, String url, E extra);

    /**
     * Worker thread, after a local miss: the downloaded image, or null.
     */
    protected abstract Bitmap loadImageRemote(K key, String url, E extra);

    public void onResume() {
        // Shows the loads that finished while paused.
        mQueue.resume();
    }

    public void onPause() {
        // Finished loads are held, not dropped, and the workers keep loading.
        mQueue.pause();
    }

    /**
     * Nothing beyond onPause, which always comes first.
     */
    public void onStop() {
    }

    public void onDestroy() {
        // After this, bindImage only sets the loading or default picture; this adapter cannot load
        // again.
        mQueue.destroy();
    }
}
