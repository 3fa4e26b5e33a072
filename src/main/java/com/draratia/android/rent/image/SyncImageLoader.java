/*
 * Loads list images for positions in a scrolling list, checking a soft-reference memory cache,
 * then the shared disk cache, then the network. loadImage queues each request on runInOtherThread,
 * where the job waits while loading is locked, drops positions outside the load limits, and then
 * fetches the image. Results go back through handler, so listener callbacks run on the thread that
 * constructed the loader. lock, unlock, restore and setLoadLimit change which queued jobs run and
 * whether finished results are delivered.
 */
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

public class SyncImageLoader {

    
    private static final String mCacheDir = Environment.getExternalStorageDirectory()
            .getPath() + "/Android/data/99fang/rent/cache/";

    /**
     * Monitor that paused jobs wait on; unlock wakes all of them at once.
     */
    private Object lock = new Object();

    private boolean mAllowLoad = true;
    private boolean firstLoad = true;
    /**
     * Inclusive range of positions loaded once firstLoad is off; both start at 0, so only position
     * 0 passes until setLoadLimit is called.
     */
    private int mStartLoadLimit = 0;
    private int mStopLoadLimit = 0;

    final Handler handler = new Handler();

    /**
     * URL to drawable, read and written only by jobs on runInOtherThread; a soft reference can be
     * cleared under memory pressure, and a cleared entry counts as a miss.
     */
    private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    
    private RunInOtherThread  runInOtherThread = new RunInOtherThread();
    public SyncImageLoader(){
        runInOtherThread.start();
    }

    public interface OnImageLoadListener {
        public void onImageLoad(Integer position, Drawable drawable, ImageView imageView);

        public void onError(Integer position);
    }

    public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
        // A reversed range is ignored and the old limits stay, so (10, 5) changes nothing; equal
        // values allow exactly one position.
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
        // Also ends the first-load phase: with limits (3, 8), after lock and unlock position 2 is
        // dropped and 5 is loaded, until restore lets every position load again.
        firstLoad = false;
    }

    public void unlock() {
        mAllowLoad = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void loadImage(final Integer position, final String imageUrl,
            final OnImageLoadListener listener,final ImageView imageView) {
        
        runInOtherThread.post(new Runnable() {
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

                // Checked again after waking; outside the first load, only a position with start
                // <= position <= stop is loaded, and others are dropped without a callback.
                if (mAllowLoad
                        && (firstLoad || position <= mStopLoadLimit
                                && position >= mStartLoadLimit)) {
                    loadImage(imageUrl, position, listener,imageView);
                }
            }
        });
    }

    private void loadImage(final String imageUrl, final Integer position,
            final OnImageLoadListener listener,final ImageView imageView) {
        // A hit with a live drawable is delivered without touching disk or network; a cleared
        // reference falls through and reloads.
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            final Drawable drawable = softReference.get();
            if (drawable != null) {
                handler.post(new Runnable() {
                    public void run() {
                        // mAllowLoad is read again when the callback runs, so a lock between fetch
                        // and delivery drops the result.
                        if (mAllowLoad) {
                            listener.onImageLoad(position, drawable,imageView);
                        }
                    }
                });
                return;
            }
        }
        try {
            final Drawable drawable = getImage(imageUrl);
            // A null drawable is not cached but is still passed to onImageLoad, so listeners must
            // accept null.
            if (drawable != null) {
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
            }
            handler.post(new Runnable() {
                public void run() {
                    if (mAllowLoad) {
                        listener.onImageLoad(position, drawable,imageView);
                    }
                }
            });
        } catch (IOException e) {
            // This path does not check mAllowLoad, so onError is delivered even while locked.
            handler.post(new Runnable() {
                public void run() {
                    listener.onError(position);
                }
            });
            e.printStackTrace();
        }
    }

    private Drawable getImage(String url) throws IOException {
        // Disk is tried before network; a disk hit is not resized or rounded again.
        Drawable drawable = loadImageLocal(url);
        if (drawable == null) {
            drawable = loadImageRemote(url);
        }
        return drawable;
    }

    private Drawable loadImageRemote(final String url) throws IOException {
        Drawable drawable = null;

        try {
            byte[] data = NetworkUtils.downLoadImage(url);
            // Larger bounds and radius than ImageDownload uses for the same cache file, so
            // whichever class first saves a URL decides the size both later read.
            int maxWidth = 100;
            int maxHeight = 100;
            Bitmap bm = BitmapUtils.decodeBitmap(data, maxWidth, maxHeight);
            if (bm != null) {
                bm = ImageUtils.getRoundedCornerBitmap(bm, 8f);
                saveImage(bm, ImageDownload.LIST_CACHE_DIR,
                        DigestUtils.md5Hex(url));
                drawable = ImageUtils.bitmap2Drawable(bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    private Drawable loadImageLocal(String url) {
        Drawable drawable = null;
        StringBuilder sb = new StringBuilder(mCacheDir);
        sb.append(ImageDownload.LIST_CACHE_DIR).append("/")
                .append(DigestUtils.md5Hex(url)).append(".dat");
        // Null when the file is absent or cannot be decoded, which getImage treats as a miss.
        Bitmap bm = BitmapFactory.decodeFile(sb.toString());
        if (bm != null) {
            drawable = ImageUtils.bitmap2Drawable(bm);
        }
        return drawable;
    }

    /** save image */
    private void saveImage(Bitmap bm, String dir, String fileName) {
        String name = fileName + ".dat";
        BitmapUtils.saveBitmapToSD(bm, mCacheDir + dir, name);
    }
}
