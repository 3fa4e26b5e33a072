package com.draratia.android.rent.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.view.ImageUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Loads drawables one at a time on a worker thread, using a memory cache, then the disk cache,
 * then the network, and delivers results on the constructing thread.
 */
public class SyncImageLoader {

    
    private static final String mCacheDir = Environment.getExternalStorageDirectory()
            .getPath() + "/Android/data/99fang/rent/cache/";

    /**
     * Monitor for pausing queued jobs between lock() and unlock().
     */
    private Object lock = new Object();

    private boolean mAllowLoad = true;
    private boolean firstLoad = true;
    private int mStartLoadLimit = 0;
    private int mStopLoadLimit = 0;

    /**
     * Must be constructed on the UI thread so listener callbacks run there.
     */
    final Handler handler = new Handler();

    /**
     * Read and written only from the worker thread. Soft references let the VM drop drawables when
     * memory is low.
     */
    private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    
    private RunInOtherThread  runInOutherThread = new RunInOtherThread();
    public SyncImageLoader(){
        runInOutherThread.start();
    }

    public interface OnImageLoadListener {
        public void onImageLoad(Integer t, Drawable drawable, ImageView imageView);

        public void onError(Integer t);
    }

    public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
        // An inverted range is ignored and the previous limits are kept.
        if (startLoadLimit > stopLoadLimit) {
            return;
        }
        mStartLoadLimit = startLoadLimit;
        mStopLoadLimit = stopLoadLimit;
    }

    public void restore() {
        mAllowLoad = true;
        firstLoad = true;
    }

    public void lock() {
        mAllowLoad = false;
        // Clearing firstLoad means that after unlocking, only positions inside the load limits are
        // fetched, until restore() is called.
        firstLoad = false;
    }

    public void unlock() {
        mAllowLoad = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void loadImage(final Integer t, final String imageUrl,
            final OnImageLoadListener listener,final ImageView imageView) {
        final OnImageLoadListener mListener = listener;
        final String mImageUrl = imageUrl;
        final Integer mt = t;
        
        runInOutherThread.post(new Runnable() {
            public void run() {
                // A paused job blocks the single worker, so every later job waits behind it until
                // unlock(). The flag is read again under the lock, so an unlock() that came after
                // the first read is not missed.
                if (!mAllowLoad) {
                    synchronized (lock) {
                        try {
                            if (!mAllowLoad) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Checked again after waking; outside the first load, only positions t with start
                // <= t <= stop are loaded, and others are dropped without a callback.
                if (mAllowLoad
                        && (firstLoad || mt <= mStopLoadLimit
                                && mt >= mStartLoadLimit)) {
                    loadImage(mImageUrl, mt, mListener,imageView);
                }
            }
        });
    }

    private void loadImage(final String mImageUrl, final Integer mt,
            final OnImageLoadListener mListener,final ImageView imageView) {
        if (imageCache.containsKey(mImageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(mImageUrl);
            final Drawable d = softReference.get();
            if (d != null) {
                handler.post(new Runnable() {
                    public void run() {
                        // Re-checked on the UI thread, so a result arriving while locked is
                        // discarded.
                        if (mAllowLoad) {
                            mListener.onImageLoad(mt, d,imageView);
                        }
                    }
                });
                return;
            }
        }
        try {
            // A failed local and remote load still gives onImageLoad a null drawable; onError is
            // reached only on IOException, which loadImageRemote catches itself.
            final Drawable d = getImage(mImageUrl);
            if (d != null) {
                imageCache.put(mImageUrl, new SoftReference<Drawable>(d));
            }
            handler.post(new Runnable() {
                public void run() {
                    if (mAllowLoad) {
                        mListener.onImageLoad(mt, d,imageView);
                    }
                }
            });
        } catch (IOException e) {
            handler.post(new Runnable() {
                public void run() {
                    mListener.onError(mt);
                }
            });
            e.printStackTrace();
        }
    }

    private Drawable getImage(String url) throws IOException {
        Drawable re = loadImageLocal(url);
        if (re == null) {
            re = loadImageRemote(url);
        }
        return re;
    }

    private Drawable loadImageRemote(final String url) throws IOException {
        Drawable re = null;

        try {
            byte[] data = NetworkUtils.downLoadImage(url);
            int w = 100;
            int h = 100;
            Bitmap bm = BitmapUtils.decodeBitmap(data, w, h);
            if (bm != null) {
                // Rounded before saving, so later disk loads come back already rounded.
                bm = ImageUtils.getRoundedCornerBitmap(bm, 8f);
                saveImage(bm, "recomment_list",
                        DigestUtils.md5Hex(url));
                re = ImageUtils.bitmap2Drawable(bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }

    private Drawable loadImageLocal(String url) {
        Drawable re = null;
        StringBuilder sb = new StringBuilder(mCacheDir);
        // Must match the dir and name used when saveImage is called from loadImageRemote.
        sb.append("recomment_list").append("/")
                .append(DigestUtils.md5Hex(url)).append(".dat");
        Bitmap bm = BitmapFactory.decodeFile(sb.toString());
        if (bm != null) {
            re = ImageUtils.bitmap2Drawable(bm);
        }
        return re;
    }

    /** save image */
    private void saveImage(Bitmap bm, String dir, String fname) {
        String name = fname + ".dat";
        BitmapUtils.saveBitmapToSD(bm, mCacheDir + dir, name);
    }
}
