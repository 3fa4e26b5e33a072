/*
 * Shows a small rounded-corner image in one ImageView, taking it from a disk cache when present
 * and otherwise downloading it on a new thread. getImage tries loadImageLocal first; on a miss,
 * downloadImage runs downloadBitmap off the calling thread and hands the result to handler, which
 * sets it on the view. The cache file is the MD5 hex of the URL plus ".dat" under LIST_CACHE_DIR,
 * the same layout SyncImageLoader uses, so a file saved by either class is returned by both.
 */
package com.draratia.android.rent.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.NetworkUtils;

public class ImageDownload {

    private static final String mCacheDir = Environment.getExternalStorageDirectory()
            .getPath() + "/Android/data/99fang/rent/cache/";

    public static final String LIST_CACHE_DIR = "recomment_list";
    public static final String sufname = ".dat";

    public static final int DOWNLOAD_SUCCESS = 12;
    public static final int DOWNLOAD_ERROR = 13;

    /**
     * Created without a Looper argument, so it runs on the thread that constructs this object, and
     * the view is only touched there; an error message leaves the view unchanged.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_SUCCESS: {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    imageView.setImageBitmap(bitmap);
                    break;
                }
                case DOWNLOAD_ERROR: {
                    break;
                }
            }
        }

    };
    private ImageView imageView;

    public ImageDownload(ImageView imageView) {
        this.imageView = imageView;
    }

    public Bitmap downloadBitmap(String url) {
        Bitmap bm = null;
        try {
            byte[] data = NetworkUtils.downLoadImage(url);
            // The bounds passed to decodeBitmap; later cache hits return the saved result as is,
            // without resizing.
            int maxWidth = 29;
            int maxHeight = 29;
            bm = BitmapUtils.decodeBitmap(data, maxWidth,maxHeight );
            if (bm != null) {
                bm = getRoundedCornerBitmap(bm, 5.0f);
                // Saved only after rounding, so cache hits come back already rounded; an exception
                // here is printed and the rounded bitmap is still returned.
                saveImage(bm, LIST_CACHE_DIR, DigestUtils.md5Hex(url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    public void getImage(String url) {
        Bitmap bitmap = loadImageLocal(url);
        if (bitmap == null) {
            downloadImage(url);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void downloadImage(final String url) {
        // 开启线程下载图片
        new Thread() {
            public void run() {
                super.run();
                Bitmap bitmap = downloadBitmap(url);
                if (bitmap != null) {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_SUCCESS;
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD_ERROR;
                    handler.sendMessage(msg);
                }
            };
        }.start();

    }

    public Bitmap loadImageLocal(String url) {
        StringBuilder sb = new StringBuilder(mCacheDir);
        sb.append(LIST_CACHE_DIR).append("/").append(DigestUtils.md5Hex(url))
                .append(sufname);
        return BitmapFactory.decodeFile(sb.toString());
    }

    /** save image */
    public void saveImage(Bitmap bm, String dir, String fileName) {
        String name = fileName + sufname;
        BitmapUtils.saveBitmapToSD(bm, mCacheDir + dir, name);
    }

    /** 圆角矩形 */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        // A new ARGB_8888 bitmap of the same size is cleared to transparent and an opaque rounded
        // rectangle is drawn as a mask. SRC_IN then keeps source pixels only where the mask has
        // alpha, so pixels outside each quarter-circle of radius roundPx stay transparent; with 29
        // by 29 and 5.0f, a 5 pixel arc is cut from each corner. Only the alpha of the paint color
        // matters.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
