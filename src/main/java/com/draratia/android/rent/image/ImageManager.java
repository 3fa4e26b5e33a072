/*
 * Maps detail, thumbnail, group and community images to .dat files under fixed external storage
 * folders, and prunes those folders by age. Each save method writes raw bytes through BitmapUtils,
 * and its matching get method rebuilds the same folder and file name to decode it, so a file is
 * found only by the getter paired with the saver that wrote it. Pruning starts in tryClearCache,
 * which compares the stored last clear time with the cycle and, when due, starts a background
 * thread that runs clearCache, which walks the three folders with checkDir.
 */
package com.draratia.android.rent.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.ToolUtils;
import com.draratia.android.rent.RentData;

import java.io.File;

public class ImageManager {
    public static final String COMMUNITY_PREFIX = "land_";
    public static final String DETAIL_PREFIX = "detail_";
    public static final String FLAT_PREFIX = "flat_";
    public static final String THUMB_PREFIX = "thumb_";

    /**
     * default expiration time is 2 days.
     */
    public static final int EXPIRE_DAYS = 2;

    private Context mContext;

    private String mCacheDir;

    private String mGroupDir;

    private String mCommunityDir;

    private String mDetailDir;

    /**
     * re-clear cache time cycle, default is expiration time. When the app start, it
     * will check the last clear cache time. For now, clear cache will be started only if
     * the cycle elapse the time.
     */
    private static long CLEAR_CACHE_CYCLE = 1000L * 60 * 60 * 24 * EXPIRE_DAYS;

    /**
     * Set once a clear thread is started and not reset here, so later tryClearCache calls in the
     * same process return at once.
     */
    private static volatile boolean mStarted = false;

    /**
     * Changes the value shared by every instance; tryClearCache uses it both as the interval
     * between runs and as the age limit passed to clearCache. The default is 1000*60*60*24*2 =
     * 172,800,000 ms.
     */
    public static void setClearChacheCycle(long time) {
        CLEAR_CACHE_CYCLE = time;
    }

    protected static long getClearChacheCycle() {
        return CLEAR_CACHE_CYCLE;
    }

    public ImageManager(Context context) {
        mContext = context;
        mCacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + mContext.getPackageName();
        try {
            ToolUtils.clearDir(mCacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The paths below use this folder, not the package-named one built above; each subfolder
        // path ends in "/", so names are appended straight to it.
        mCacheDir = Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/99fang/rent/cache";
        mCommunityDir = mCacheDir + "/community/image/";
        mGroupDir = mCacheDir + "/group/image/";
        mDetailDir = mCacheDir + "/detail/image/";
    }

    public boolean isSdcardAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as available but not as writable; clearCache asks for writable
        // because it deletes files.
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public boolean isSdcardWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * 保存房源详细界面的图片
     * 
     * @param data 图片数据
     * @param dir 图片所在的文件夹
     * @param name 图片名称
     */
    public boolean saveDetailImage(byte[] data, String dir, String name) {
        String fileName = DETAIL_PREFIX + name + ".dat";
        return BitmapUtils.saveImageData(data, mDetailDir + dir, fileName);
    }

    /**
     * 获得房源详细界面的图片
     * 
     * @param dir 图片所在的文件夹
     * @param name 图片名称
     * @return 图片不存在时返回null
     */
    public Bitmap getDetailImage(String dir, String name, int maxWidth,
            int maxHeight) {
        StringBuilder sb = new StringBuilder(mDetailDir);
        // Example: dir "12", name "a" gives mDetailDir + "12/detail_a.dat", the folder and name
        // saveDetailImage passes to BitmapUtils.
        sb.append(dir).append("/").append(DETAIL_PREFIX).append(name).append(".dat");
        return BitmapUtils.getBitmapFromSD(sb.toString(), maxWidth, maxHeight);
    }

    /**
     * 保存房源详细界面附带在房源列表缩略图
     * 
     * @param data 图片数据
     * @param dir 图片所在的文件夹
     * @param name 图片名称
     */
    public boolean saveDetailThumbnail(byte[] data, String dir, String name) {
        String fileName = THUMB_PREFIX + name + ".dat";
        return BitmapUtils.saveImageData(data, mDetailDir + dir, fileName);
    }

    /**
     * 获得房源列表缩略图
     * 
     * @param dir 图片所在的文件夹
     * @param name 图片名称
     * @return 图片不存在时返回null
     */
    public Bitmap getDetailThumbnail(String dir, String name) {
        StringBuilder sb = new StringBuilder(mDetailDir);
        sb.append(dir).append("/").append(THUMB_PREFIX).append(name).append(".dat");
        // Uses the overload without size bounds, unlike the other getters; thumbnails share the
        // detail folder and are told apart only by the thumb_ prefix.
        return BitmapUtils.getBitmapFromSD(sb.toString());
    }

    /**
     * 获得查看楼盘列表页面的图片保存的文件夹
     * 
     * @return 图片保存的文件夹名
     */
    public String getGroupDir() {
        return mGroupDir;
    }

    /**
     * 获得查看楼盘列表页面的图片保存的名称
     * 
     * @return 图片名称
     */
    public String getGroupImageName(String id) {
        // Matches the name saveGroupImage writes and getGroupImage reads; group files sit directly
        // in mGroupDir with no subfolder.
        return id + ".dat";
    }

    /**
     * 保存查看楼盘列表页面的图片
     * 
     * @param data 图片数据
     */
    public boolean saveGroupImage(byte[] data, String id) {
        String name = id + ".dat";
        return BitmapUtils.saveImageData(data, mGroupDir, name);
    }

    /**
     * 获得查看楼盘列表页面的图片
     * 
     * @return 图片不存在时返回null
     */
    public Bitmap getGroupImage(String id, int maxWidth, int maxHeight) {
        StringBuilder sb = new StringBuilder(mGroupDir);
        sb.append(id).append(".dat");
        return BitmapUtils.getBitmapFromSD(sb.toString(), maxWidth, maxHeight);
    }

    /**
     * 保存楼盘附加在查看楼盘界面的图片
     * 
     * @param data 图片数据
     * @param type 图片所在的文件夹
     * @param prefix 图片名称前缀
     */
    public boolean saveCommunityImage(byte[] data, String type, String prefix, String id) {
        String name = prefix + id + ".dat";
        return BitmapUtils.saveImageData(data, mCommunityDir + type, name);
    }

    /**
     * 获得楼盘附加在查看楼盘界面的图片
     * 
     * @param type 图片所在的文件夹
     * @param prefix 图片名称前缀
     * @return 图片不存在时返回null
     */
    public Bitmap getCommunityImage(String type, String prefix, String id,
            int maxWidth, int maxHeight) {
        StringBuilder sb = new StringBuilder(mCommunityDir);
        // Unlike group images, there is a type subfolder and a caller-given prefix; type "x",
        // prefix COMMUNITY_PREFIX and id "7" give mCommunityDir + "x/land_7.dat".
        sb.append(type).append("/").append(prefix).append(id).append(".dat");
        return BitmapUtils.getBitmapFromSD(sb.toString(), maxWidth, maxHeight);
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
    }

    /**
     * 清空缓存，缓存时间超过time毫秒的图片
     */
    public void clearCache(long time) {
        // Does nothing on read-only or unmounted storage, since no delete could succeed there.
        if (isSdcardWritable()){
            checkDir(time, new File(mGroupDir));
            checkDir(time, new File(mCommunityDir));
            checkDir(time, new File(mDetailDir));
        }
    }

    private void checkDir(long time, File dir) {
        // Subfolders such as detail/<dir>/ are checked the same way, and removed once they are
        // empty and old.
        if (dir.exists() && dir.isDirectory()) {
            File[] list = dir.listFiles();
            // listFiles returns null on an I/O error; that and an empty folder end the walk of
            // this folder.
            if (list == null || list.length == 0) {
                return;
            }
            // Taken once per folder, so every entry in it is judged against the same instant; only
            // files strictly older than time go, so with time 172,800,000 a file exactly that old
            // stays.
            long now = System.currentTimeMillis();
            for (File file : list) {
                // Errors are caught per entry, so one failing file does not stop the rest of the
                // folder.
                try {
                    if (file.isDirectory()) {
                        // The subfolder is pruned before its own age is checked, and File.delete
                        // removes a directory only when it is empty.
                        checkDir(time, file);
                    }
                    long lastModified = file.lastModified();
                    if (now - lastModified > time) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 检查最后一次清缓存时间，如果时间间隔大于{@link #getClearChacheCycle()}则触发清理缓存
     */
    public static void tryClearCache(Context context) {
        if (!mStarted) {
            long lastClearTime = RentData.getClearCacheTime(context);
            long now = System.currentTimeMillis();
            // With the default cycle, a last clear at time T lets this pass from T + 172,800,000
            // ms on, and not one millisecond earlier.
            if (now - lastClearTime >= ImageManager.getClearChacheCycle()) {
                // Saved before storage is checked, so when storage is not writable the next
                // attempt still waits a full cycle.
                RentData.saveClearCacheTime(context, now);
                final ImageManager manager = new ImageManager(context);
                if (manager.isSdcardWritable()) {
                    mStarted = true;
                    Log.d("Rent", "start clear cache");
                    Thread t = new Thread("ClearCache") {
                        @Override
                        public void run() {
                            // Runs at background priority; any exception from clearCache is
                            // dropped and the elapsed time is logged either way.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            long startTime = System.currentTimeMillis();
                            try {
                                manager.clearCache(ImageManager.getClearChacheCycle());
                            } catch (Exception e) {
                            }
                            long endTime = System.currentTimeMillis();
                            Log.d("Rent", "clear cache finished, time: "
                                    + (endTime - startTime) + " ms");
                        };
                    };
                    t.start();

                }
            }
        }
    }

}
