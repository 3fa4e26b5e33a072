package com.draratia.android.more.update;

import android.app.Activity;

/**
 * Runs a version check (download false) or an APK download (download true) through UpdateHelper
 * and reports the outcome to the listener from this thread. versionName and appName are
 * UpdateHelper's own (from the AppContext it was given).
 */
public class UpdateThread extends Thread {
    /**
     * Polling interval for the end of the download, in milliseconds.
     */
    private static final int POLL_MS = 1000;

    private final UpdateListener mListener;
    private final boolean mDownload;

    public interface UpdateListener {
        /**
         * Called on the UpdateThread: success is a completed check, or a downloaded APK ready to
         * install.
         */
        public void updateFinished(boolean success);
    }

    public UpdateThread(UpdateListener listener, Activity activity, boolean download, String versionName,
            String appName) {
        mListener = listener;
        mDownload = download;
    }

    @Override
    public void run() {
        UpdateHelper helper = UpdateHelper.getInstance();
        boolean success;
        if (mDownload) {
            // UpdateHelper downloads on its own thread (or one already runs); wait for it to end.
            helper.startDownload();
            try {
                // Returns as soon as UpdateHelper reports no update running, including when the
                // download failed.
                while (helper.isUpdating()) {
                    Thread.sleep(POLL_MS);
                }
            } catch (InterruptedException e) {
                // When interrupted, the listener is never called.
                return;
            }
            // Only a downloaded APK that is ready to install counts as success.
            success = helper.getUpdateReadyApk() != null;
        } else {
            // The check startCheckUpdate runs (it announces an available update), done on this
            // thread; the check time is saved only when the server answered.
            if (!helper.isUpdating()) {
                // Skipped while another check or download runs, so two never overlap.
                helper.doUpdate();
            }
            // Success means the last check time is still fresh, which may come from an earlier
            // check.
            success = !helper.isLastCheckingTimeOut();
        }
        if (mListener != null) {
            mListener.updateFinished(success);
        }
    }
}
