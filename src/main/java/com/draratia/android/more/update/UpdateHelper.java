/*
 * Keeps this app's installed APK up to date, and runs on threads that share state. A background
 * check asks a version service over HTTP for the latest version code, version name, notes and
 * download URL, and saves them to SharedPreferences. A download thread fetches the APK into a
 * temporary file on external storage, renames it into place and accepts it only if its signatures
 * match the installed package. A second thread samples shared progress and reports it. Every
 * notification change goes through one Handler, so the notification work happens in order on that
 * Handler's thread. Saved data loads lazily under this object's lock, and mInfo's lock guards
 * progress and the end of a download.
 */
package com.draratia.android.more.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.draratia.android.R;
import com.draratia.android.common.AppContext;
import com.draratia.android.common.app.UpdateActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateHelper {
    static final String TAG = "UpdateHelper";
    static final Object mLock = new Object();
    /**
     * The app-wide helper; it stays null until init runs.
     */
    static UpdateHelper mInstance;
    public static final String KEY_DOWNLOAD_VERSION = "download_version";
    public static final String KEY_DOWNLOAD_SIZE = "download_size";
    public static final String KEY_DOWNLOAD_ETAG = "download_etag";

    public static final String VERSION_URL = "http://www.app-vendor.example/service/check_version?platform=0&name=";
    /**
     * Three days in milliseconds, 259,200,000, which is the least time between version checks.
     */
    public static final int TIMEFORUPDATE = 3*24*60*60*1000;
    /**
     * 30,000 ms, used for both the connect timeout and the socket read timeout.
     */
    public static final int TIMEOUT = 30 * 1000;
    public static final String SP_UPDATE_INFO = "update_info";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_LAST_VERSION = "last_version";
    public static final String KEY_WHATS_NEW = "whats_new";
    public static final String KEY_LAST_CHECK_TIME = "last_check_time";
    public static final String KEY_URL = "url";

    /**
     * Only the first call creates the helper; later calls leave it unchanged.
     */
    public static void init(AppContext appContext) {
        if (mInstance == null) {
            mInstance = new UpdateHelper(appContext, R.drawable.update_icon);
        }

    }

    /**
     * Returns null if init has not run yet.
     */
    public static UpdateHelper getInstance() {
        return mInstance;
    }

    /**
     * Codes 1–5 move the notifications to a new state, and codes 10–13 each remove a single
     * notification.
     */
    public static final int MSG_UPDATE_READY = 1;
    public static final int MSG_UPDATE_AVAIL = 2;
    public static final int MSG_DOWNLOAD_INIT = 3;
    public static final int MSG_DOWNLOAD_FAIL = 4;
    public static final int MSG_DOWNLOAD_PROGRESS = 5;

    public static final int MSG_CANCEL_READY = 10;
    public static final int MSG_CANCEL_AVAIL = 11;
    public static final int MSG_CANCEL_FAIL = 12;
    public static final int MSG_CANCEL_PROGRESS = 13;

    /**
     * The application context, so the helper does not hold a reference to an activity.
     */
    final Context mContext;
    final AppContext mAppContext;
    String mVerboseName;
    NotificationManager mNm;
    Notification mNotification;
    /**
     * True once loadData has filled the fields below. It is read and set under this object's lock.
     */
    boolean mInited = false;
    final int mNotificationIconId;
    static final String APK_NAME = "update.apk";
    static final String TMP_APK_NAME = "update.apk.part";
    static final long MAX_APK_SIZE = 50 * 1024 * 1024;
    /**
     * The app's directory on external storage, built by hand from the package name.
     */
    String mFilesDir;
    String mApkName;
    /**
     * The download writes here, and the file is renamed to mApkName only after a successful
     * download.
     */
    String mTmpApkName;
    String mDownloadUrl = "";
    int mCurrentVersion = 0;
    /**
     * The version code offered by the service, or 0 until a check has succeeded.
     */
    int mVersionCode = 0;
    String mLastVersion = "";
    String mWhatsNew = "";

    long mLastCheckTime = 0;
    String mDownloadEtag = "";
    /**
     * The version code that the APK on disk (or the one being fetched) belongs to.
     */
    int mDownloadVersion = 0;
    int mDownloadSize = 0;

    /**
     * True from startDownload until DownloadThread ends. While it is true, new checks and
     * downloads are refused.
     */
    volatile boolean mUpdating = false;

    DownloadThread mDownloadThread = null;
    UpdateNotifyThread mNotifyThread = null;
    /**
     * Also serves as the lock for progress, for cancelling and for the end of a download.
     */
    DownloadInfo mInfo;

    final String mAppName;

    /**
     * Must run on a thread with a Looper, because the Handler binds to the current thread's
     * looper.
     */
    public UpdateHelper(AppContext appContext, int resId) {
        mNotificationIconId = resId;

        mAppContext = appContext;
        mContext = appContext.getContext().getApplicationContext();
        mAppName = appContext.getAppName();
        mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sends every message to handleMsg on the constructing thread, so notification changes
        // arrive in posting order.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                UpdateHelper.this.handleMsg(msg);
            }
        };

        // Environment files directory
        mFilesDir = Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/" + mContext.getPackageName() + "/files";
        mApkName = mFilesDir + "/" + APK_NAME;
        mTmpApkName = mFilesDir + "/" + TMP_APK_NAME;

        mInfo = new DownloadInfo();
        mInfo.byteSoFar = 0;
        mInfo.contentLength = 0;
        // Clears a progress notification left over from an earlier run of the process.
        mNm.cancel(R.id.ssl_notify_downloading);
    }

    final Handler mHandler;

    /**
     * Runs on the Handler's thread. Each state first cancels the notifications that would conflict
     * with it, so only one update state shows at a time.
     */
    void handleMsg(Message msg) {
        switch (msg.what) {
        case MSG_UPDATE_READY:
            mNm.cancel(R.id.ssl_notify_downloading);
            mNm.cancel(R.id.ssl_notify_update_avail);
            mNm.cancel(R.id.ssl_notify_download_fail);
            notifyDownloadReady();
            break;
        case MSG_UPDATE_AVAIL:
            mNm.cancel(R.id.ssl_notify_download_ok);
            mNm.cancel(R.id.ssl_notify_download_fail);
            notifyUpdateAvail();
            break;
        case MSG_DOWNLOAD_INIT:
            mNm.cancel(R.id.ssl_notify_downloading);
            mNm.cancel(R.id.ssl_notify_download_fail);
            mNm.cancel(R.id.ssl_notify_download_ok);
            mNm.cancel(R.id.ssl_notify_update_avail);
            // Builds a new progress notification at 0%. MSG_DOWNLOAD_PROGRESS keeps updating this
            // same object.
            mNotification = createNotification(mNotificationIconId);
            mNm.notify(R.id.ssl_notify_downloading, mNotification);
            break;
        case MSG_DOWNLOAD_FAIL:
            mNm.cancel(R.id.ssl_notify_downloading);
            mNm.cancel(R.id.ssl_notify_download_ok);
            mNm.cancel(R.id.ssl_notify_update_avail);
            notifyDownloadFail();
            break;
        case MSG_DOWNLOAD_PROGRESS: {
            // The percentage computed by UpdateNotifyThread, from 1 to 99.
            int progress = msg.arg1;

            if (mNotification == null) {
                mNotification = createNotification(mNotificationIconId);
            }

            RemoteViews view = mNotification.contentView;
            view.setProgressBar(R.id.progress, 100, progress, false);
            view.setTextViewText(R.id.progress_text, progress + "%");
            mNm.notify(R.id.ssl_notify_downloading, mNotification);
            break;
        }
        case MSG_CANCEL_READY:
            mNm.cancel(R.id.ssl_notify_download_ok);
            break;
        case MSG_CANCEL_AVAIL:
            mNm.cancel(R.id.ssl_notify_update_avail);
            break;
        case MSG_CANCEL_FAIL:
            mNm.cancel(R.id.ssl_notify_download_fail);
            break;
        case MSG_CANCEL_PROGRESS:
            mNm.cancel(R.id.ssl_notify_downloading);
            break;
        }
    }

    /**
     * Posting the cancel, rather than cancelling at once, places it after any messages already
     * queued.
     */
    public void cancelNotifyAvai() {
        mHandler.sendEmptyMessage(MSG_CANCEL_AVAIL);
    }

    public void cancelNotifyReady() {
        mHandler.sendEmptyMessage(MSG_CANCEL_READY);
    }

    public String getVerboseAppName() {
        return mAppContext.getStringAppName();
    }

    /**
     * Returns an empty string until a check has stored a version name.
     */
    public synchronized String getLastVersion() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        return mLastVersion;
    }

    public synchronized String getWhatsNew() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        return mWhatsNew;
    }

    public synchronized boolean isUpdating() {
        return mUpdating;
    }

    // return: if the current version out of date
    public synchronized boolean isCurrentVersionOut() {
        // For example, with 12 installed and 13 offered the result is true. With 0 offered,
        // meaning never checked, the result is false.
        boolean res = true;
        if (!mInited) {
            loadData();
            mInited = true;
        }

        if (mCurrentVersion >= mVersionCode) {
            res = false;
        }

        return res;
    }

    public synchronized boolean isLastCheckingTimeOut() {
        boolean res = true;
        if (!mInited) {
            loadData();
            mInited = true;
        }

        long t = System.currentTimeMillis();
        // For example, if the last check was at time 0 (never checked), any current time is past
        // 259,200,000, so the result is true.
        if (t <= mLastCheckTime + TIMEFORUPDATE) {
            res = false;
        }
        return res;
    }

    /**
     * Returns the downloaded APK only if it belongs to the offered version, exists, is less than a
     * day old and is signed like the installed app. Otherwise it returns null.
     */
    public synchronized File getUpdateReadyApk() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        File f = null;

        // An APK left from an older offer is ignored, but it is not deleted here.
        if (mDownloadVersion != mVersionCode) {
            return null;
        }

        f = new File(mApkName);
        if (!f.exists() || !f.isFile()) {
            return null;
        }

        long tm = f.lastModified();
        // 86,400,000 ms is one day. An older file is deleted, so a fresh download is needed.
        if (System.currentTimeMillis() - tm > 1 * 24 * 60 * 60 * 1000) {
            try {
                f.delete();
            } catch(Exception e) {
            }
            return null;
        }

        // A file with signatures that do not match is deleted, so it is never offered again.
        if (!hasMatchingSignature(f)) {
            try {
                f.delete();
            } catch(Exception e) {
            }
            return null;
        }

        return f;
    }

    // return: true if the archive is this package, signed with the installed certificates
    private boolean hasMatchingSignature(File apk) {
        // Any exception from PackageManager makes the result false.
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            // The archive must contain at least one signature and must carry this app's package
            // name.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null) {
                return false;
            }
            // Comparing as sets ignores the order and any duplicates; the two sets must be exactly
            // equal.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            Log.w(TAG, "signature check error: " + e);
            return false;
        }
    }

    // return:true if succeed
    public boolean checkUpdate() {
        // Stays false on a non-200 status, a network error or a JSON error, and in those cases
        // nothing is saved.
        boolean res = false;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            // Redirects are not followed, so a redirect response is not 200 and counts as a
            // failure.
            HttpClientParams.setRedirecting(httpParams, false);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet get = new HttpGet(VERSION_URL + mAppName);
            HttpResponse response = httpClient.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject obj = new JSONObject(body);
                // getInt and getString throw if a key is missing. The catch then handles it, and
                // none of the four values gets stored.
                int versionCode = obj.getInt(KEY_VERSION_CODE);
                String lastVersion = obj.getString(KEY_LAST_VERSION);
                String url = obj.getString(KEY_URL);
                String whatsNew = obj.getString(KEY_WHATS_NEW);
                // The network request and the parsing happen outside the lock; only the update of
                // the fields is locked.
                synchronized(this) {
                    if (!mInited) {
                        loadData();
                        mInited = true;
                    }

                    mVersionCode = versionCode;
                    mLastVersion = lastVersion;
                    mDownloadUrl = url;
                    mWhatsNew = whatsNew;

                    // The check time is recorded only on success, so a failed check is tried again
                    // on the next doUpdate.
                    mLastCheckTime = System.currentTimeMillis();
                    saveData();
                    res = true;
                }
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.w(TAG, "check update error: " + e);
        }
        return res;
    }

    /**
     * check download contents
     * check time out of current version?
     */
    public void startCheckUpdate() {
        // The mUpdating check is made under the lock, but the thread starts after the lock is
        // released.
        synchronized (this) {
            if (!mInited) {
                loadData();
                mInited = true;
            }

            if (mUpdating) {
                return;
            }
        }

        // Exceptions inside doUpdate are dropped here.
        Thread t = new Thread() {
            @Override
            public void run() {
                try  {
                    doUpdate();
                } catch (Exception e) {

                }
            }
        };

        t.start();
    }

    /**
     * Runs on a background thread. It calls the service at most once every three days, then
     * decides between showing "ready" and showing "available".
     */
    void doUpdate() {
        // Before a new check, both APK files are deleted, so files from an older offer are not
        // used.
        if (isLastCheckingTimeOut()) {
            try {
                File f = new File(mApkName);
                if (f.exists()) {
                    f.delete();
                }
                File tmpFile = new File(mTmpApkName);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            } catch(Exception e) {}

            // If the check fails, no notification is shown.
            if (!checkUpdate()) {
                return;
            }
        }
        // isCurrentVersionOut compares against either the newly fetched offer or the saved one.
        if (isCurrentVersionOut()) {
            synchronized (this) {
                File f = new File(mApkName);
                // The APK counts as ready only if it belongs to the offered version and is not
                // empty. A saved download version of 0 or 1 never counts.
                if (mDownloadVersion > 1
                    && mDownloadVersion == mVersionCode
                    && f.exists()
                    && f.isFile()
                    && f.length() > 0) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_READY);
                } else {
                    // remove old downloaded file
                    try {
                        if (f.exists()) {
                            f.delete();
                        }
                    } catch(Exception e) {
                    }

                    // send notification to notify updating
                    if (mCurrentVersion < mVersionCode) {
                        mHandler.sendEmptyMessage(MSG_UPDATE_AVAIL);
                    }
                }
            }
        }
    }

    /**
     * Refuses to start while a download is running. Otherwise it starts one download thread and
     * one progress thread.
     */
    public void startDownload() {
        synchronized (this) {
            if (!mInited) {
                loadData();
                mInited = true;
            }

            if (mUpdating) {
                return;
            }
            // Progress is reset so the new progress thread does not show the last download's
            // numbers.
            mInfo.byteSoFar = 0;
            mInfo.contentLength = 0;
            mUpdating = true;

            try {
                File f = new File(mTmpApkName);
                if (f.exists()) {
                    f.delete();
                }
                File apkFile = new File(mApkName);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
            } catch(Exception e) {}

            // A change of version is saved, with size -1 and an empty ETag, before the download
            // begins.
            if (mDownloadVersion != mVersionCode) {
                mDownloadVersion = mVersionCode;
                saveDownloadInfo(mDownloadVersion, -1, "");
            }
        }

        // Both threads start outside the lock, and they replace the references to any earlier
        // threads.
        mDownloadThread = new DownloadThread();
        mDownloadThread.start();
        mNotifyThread = new UpdateNotifyThread();
        mNotifyThread.start();
    }
    
    /**
     * Same start sequence as startDownload, but it does not call loadData and does not record a
     * download version.
     */
    public void startDownloadRoomMate() {
        synchronized (this) {
            if (!mInited) {
                mInited = true;
            }

            if (mUpdating) {
                return;
            }
            mInfo.byteSoFar = 0;
            mInfo.contentLength = 0;
            mUpdating = true;

            try {
                File f = new File(mTmpApkName);
                if (f.exists()) {
                    f.delete();
                }
                File apkFile = new File(mApkName);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
            } catch(Exception e) {}
        }

        mDownloadThread = new DownloadThread();
        mDownloadThread.start();
        mNotifyThread = new UpdateNotifyThread();
        mNotifyThread.start();
    }


    /**
     * Stops both threads and removes the progress and failure notifications right away, without
     * going through the Handler.
     */
    public void onExit() {
        synchronized (mInfo) {
            if (mNotifyThread != null) {
                mNotifyThread.cancel();
            }
            if (mDownloadThread != null) {
                mDownloadThread.cancel();
            }
            mNm.cancel(R.id.ssl_notify_downloading);
            mNm.cancel(R.id.ssl_notify_download_fail);
        }
    }

    /**
     * Holding mInfo means the progress thread sees the cancel before it can post another update.
     */
    public void cancelDownload() {
        synchronized (mInfo) {
            if (mNotifyThread != null) {
                mNotifyThread.cancel();
            }
            if (mDownloadThread != null) {
                mDownloadThread.cancel();
            }
            // This goes to the Handler after any progress messages already queued, so the
            // notification does not come back.
            mHandler.sendEmptyMessage(MSG_CANCEL_PROGRESS);
        }
    }

    /**
     * The saved offer: the app's own helper (the one init made) keeps it in SP_UPDATE_INFO; a
     * helper for another app (PublishActivity's) in a file of that app's name, so the other app's
     * version is never taken for this one's.
     */
    private SharedPreferences prefs() {
        // A helper built directly with the constructor, and not through init, always uses the
        // suffixed name.
        String name = this == mInstance ? SP_UPDATE_INFO : SP_UPDATE_INFO + "_" + mAppName;
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Saves only the check results; download fields go through saveDownloadInfo. commit writes
     * synchronously.
     */
    private void saveData() {
        SharedPreferences sp = prefs();
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_VERSION_CODE, mVersionCode);
        editor.putString(KEY_LAST_VERSION, mLastVersion);
        editor.putString(KEY_WHATS_NEW, mWhatsNew);
        editor.putLong(KEY_LAST_CHECK_TIME, mLastCheckTime);
        editor.commit();
    }

    /**
     * Updates the fields and the stored values together. The call from startDownload already holds
     * this lock, and Java locks can be re-entered.
     */
    synchronized void saveDownloadInfo(int version, int size, String etag) {
        mDownloadVersion = version;
        mDownloadSize = size;
        mDownloadEtag = etag;
        SharedPreferences sp = prefs();
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_DOWNLOAD_VERSION, mDownloadVersion);
        editor.putInt(KEY_DOWNLOAD_SIZE, mDownloadSize);
        editor.putString(KEY_DOWNLOAD_ETAG, mDownloadEtag);
        editor.commit();
    }

    /**
     * Same as the method above, but it leaves the download version unchanged.
     */
    synchronized void saveDownloadInfo(int size, String etag) {
        mDownloadSize = size;
        mDownloadEtag = etag;
        SharedPreferences sp = prefs();
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_DOWNLOAD_SIZE, mDownloadSize);
        editor.putString(KEY_DOWNLOAD_ETAG, mDownloadEtag);
        editor.commit();
    }

    /**
     * Both values are written under one lock, so a reader never sees a count from one update with
     * a length from another.
     */
    void updateProgress(int byteSoFar, int contentLength) {
        synchronized (mInfo) {
            mInfo.byteSoFar = byteSoFar;
            mInfo.contentLength = contentLength;
        }
    }

    /**
     * Copies both values into the caller's object, so the caller gets a consistent pair.
     */
    public void getProgress(DownloadInfo di) {
        synchronized (mInfo) {
            di.byteSoFar = mInfo.byteSoFar;
            di.contentLength = mInfo.contentLength;
        }
    }


    /**
     * Callers hold this object's lock and set mInited afterwards.
     */
    private void loadData() {
        try {
            PackageManager mgr = mContext.getPackageManager();
            PackageInfo info
                = mgr.getPackageInfo(mContext.getPackageName(), 0);

            if (info != null) {
                mCurrentVersion = info.versionCode;
            }
        } catch (Exception e) {
            // If the installed version cannot be read, or is below 1, 1 is used.
            mCurrentVersion = 1;
        }
        if (mCurrentVersion < 1) {
            mCurrentVersion = 1;
        }

        SharedPreferences sp = prefs();
        // The defaults mean no offer (0), never checked (0) and unknown size (-1).
        mVersionCode = sp.getInt(KEY_VERSION_CODE, 0);
        mLastVersion = sp.getString(KEY_LAST_VERSION, "");
        mWhatsNew = sp.getString(KEY_WHATS_NEW, "");
        mLastCheckTime = sp.getLong(KEY_LAST_CHECK_TIME, 0);
        mDownloadEtag = sp.getString(KEY_DOWNLOAD_ETAG, "");
        mDownloadVersion = sp.getInt(KEY_DOWNLOAD_VERSION, 0);
        mDownloadSize = sp.getInt(KEY_DOWNLOAD_SIZE, -1);
    }

    /**
     * Every 1.5 seconds, turns mInfo into a percentage and posts it to the Handler.
     */
    class UpdateNotifyThread extends Thread {
        volatile boolean mCanceled = false;
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // An interrupt only makes the thread check sooner; the loop keeps running.
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
                // The exit test and the post happen under mInfo, so no progress message can follow
                // DownloadThread's final message.
                synchronized(mInfo) {
                    if (mCanceled || !mUpdating) {
                        break;
                    }
                    int byteSoFar = mInfo.byteSoFar;
                    int contentLength = mInfo.contentLength;
                    int progress = 1;
                    if (contentLength > 0) {
                        // Multiplying as a long avoids overflow. For example, 30,000,000 × 100
                        // exceeds the int limit. As another example, 12,345,678 of 20,000,000
                        // bytes gives 61.
                        progress = (int) ((long) byteSoFar * 100 / contentLength);
                        if (progress > 99) {
                            progress = 99;
                        }
                    }
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS);
                    msg.arg1 = progress;
                    mHandler.sendMessage(msg);
                }
            }

        }
    }

    /**
     * Downloads the offered APK, puts it in place, verifies it and posts exactly one final
     * message.
     */
    class DownloadThread extends Thread {
        volatile boolean mCanceled = false;
        /**
         * Sets the flag and stops the Downloader. The Downloader is created in the constructor, so
         * cancel works even before run starts.
         */
        public void cancel() {
            mCanceled = true;
            downloader.cancel();
        }

        Downloader downloader;

        /**
         * The Downloader is given this helper and the context.
         */
        DownloadThread() {
            downloader = new Downloader(UpdateHelper.this, mContext);
        }

        @Override
        public void run() {
            // Shows the progress notification before the network check starts.
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_INIT);
            boolean ok = false;
            try {
                // Checks for updates again before downloading, so the URL and version code are
                // current.
                if (checkUpdate() && isCurrentVersionOut()) {
                    File dir = new File(mFilesDir);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        Log.e(TAG, "can not mkdir files dir: "
                              + mFilesDir);
                    } else {
                        boolean success
                            = downloader.downloadFile(mDownloadUrl,
                                                      mTmpApkName);
                        File apk = new File(mApkName);
                        // Any old final APK is deleted whether or not the download succeeded.
                        apk.delete();
                        if (success) {
                            File tmpApk = new File(mTmpApkName);
                            if (tmpApk.isFile()
                                && tmpApk.renameTo(apk)) {
                                ok = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "download error: " + e);
            }

            // The signature check runs outside the try block. A mismatched file is deleted and
            // counts as a failure.
            if (ok) {
                File f = new File(mApkName);
                if (!f.isFile()) {
                    ok = false;
                } else if (!hasMatchingSignature(f)) {
                    ok = false;
                    f.delete();
                }
            }

            // Clearing mUpdating and posting the result under mInfo ends the progress thread
            // before the final notification is shown.
            synchronized(mInfo) {
                mUpdating = false;
                if (ok) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_READY);
                } else {
                    // A cancelled download only removes the progress notification and does not
                    // report a failure.
                    if (mCanceled) {
                        mHandler.sendEmptyMessage(MSG_CANCEL_PROGRESS);
                    } else {
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                    }
                }
            }
        }
    }

    /**
     * Checks the file and its signature again at the moment the notification is built, and deletes
     * the file if the check fails.
     */
    private void notifyDownloadReady() {
        File f = new File(mApkName);
        if (!f.exists() || !f.isFile()) {
            return;

        }

        // Without this check, a tap on the notification could offer an APK that is not signed like
        // the installed app.
        if (!hasMatchingSignature(f)) {
            f.delete();
            return;
        }

        String verboseName = mAppContext.getStringAppName();
        String fmt = mContext.getString(R.string.ssl_notify_ready_ticker);
        String ticker = String.format(fmt, verboseName, mLastVersion);
        Notification notification
            = new Notification(mNotificationIconId,
                               ticker,
                               System.currentTimeMillis());

        fmt = mContext.getString(R.string.ssl_notify_ready_fmt);
        String content = String.format(fmt, mLastVersion);

        // ACTION_VIEW with the package-archive MIME type lets the system installer open the file.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f),
                              "application/vnd.android.package-archive");
        PendingIntent contentIntent
            = PendingIntent.getActivity(mContext, 0, intent, 0);

        notification.setLatestEventInfo(mContext, verboseName, content, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNm.notify(R.id.ssl_notify_download_ok, notification);
        // Sets the default-preferences flag "is_downloading" to false.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext.getContext());
        sp.edit().putBoolean("is_downloading", false).commit();
    }

    /**
     * Shows the failure only while the installed version is still out of date.
     */
    private void notifyDownloadFail() {
        if (isCurrentVersionOut()) {
            String verboseName = mAppContext.getStringAppName();
            String content = mContext.getString(R.string.ssl_download_fail);
            Notification notification
                = new Notification(android.R.drawable.stat_notify_error,
                                   content,
                                   System.currentTimeMillis());

            // The intent has no target, so tapping only dismisses the notification through
            // FLAG_AUTO_CANCEL.
            Intent intent = new Intent();
            PendingIntent contentIntent
                = PendingIntent.getActivity(mContext, 0, intent, 0);

            notification.setLatestEventInfo(mContext, verboseName, content, contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNm.notify(R.id.ssl_notify_download_fail, notification);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext.getContext());
            sp.edit().putBoolean("is_downloading", false).commit();
        }
    }

    /**
     * Shown only while the installed version is out of date. Tapping it opens UpdateActivity.
     */
    private void notifyUpdateAvail() {
        if (isCurrentVersionOut()) {
            String verboseName = mAppContext.getStringAppName();
            String fmt = mContext.getString(R.string.ssl_notify_avail_ticker);
            String ticker = String.format(fmt, verboseName, mLastVersion);
            Notification notification
                = new Notification(mNotificationIconId,
                                   ticker,
                                   System.currentTimeMillis());

            fmt = mContext.getString(R.string.ssl_notify_avail_fmt);
            String content = String.format(fmt, mLastVersion);
            // SINGLE_TOP reuses an UpdateActivity that is already on top instead of stacking a new
            // one.
            Intent intent = new Intent(mContext, UpdateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent
                = PendingIntent.getActivity(mContext, 0, intent, 0);

            notification.setLatestEventInfo(mContext, verboseName, content, contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNm.notify(R.id.ssl_notify_update_avail, notification);
        }
    }

    /**
     * The status bar shows the system download icon, while iconId appears only inside the custom
     * layout.
     */
    private Notification createNotification(int iconId) {
        String verboseName = mAppContext.getStringAppName();

        Notification notification = new Notification(
                                                     android.R.drawable.stat_sys_download,
                                                     verboseName,
                                                     System.currentTimeMillis());

        RemoteViews contentView
            = new RemoteViews(mContext.getPackageName(),
                              R.layout.ssl_notification_progress);

        String fmt = mContext.getString(R.string.ssl_notify_download_fmt);
        String title = String.format(fmt, verboseName, mLastVersion);
        contentView.setTextViewText(R.id.title, title);

        contentView.setProgressBar(R.id.progress, 100, 0, false);
        contentView.setImageViewResource(R.id.notification_icon, iconId);

        notification.contentView = contentView;
        // Ongoing, so the user cannot swipe it away; a message must cancel it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        Intent intent = new Intent(mContext, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent
            = PendingIntent.getActivity(mContext, 0, intent, 0);
        notification.contentIntent = contentIntent;
        return notification;
    }
}
