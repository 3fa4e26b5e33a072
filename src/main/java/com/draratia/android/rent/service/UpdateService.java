/*
 * Runs a single, delayed update check as a started service. onStart launches one
 * CheckUpdateThread. That thread waits a minute, then waits in steps of up to two hours until a
 * network is available, then calls UpdateHelper.startCheckUpdate and stops the service. onDestroy
 * cancels the thread, and the shared lock wakes any wait so the thread can exit.
 */
package com.draratia.android.rent.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.more.update.UpdateHelper;

public class UpdateService extends Service {

    CheckUpdateThread mThread = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through onStart.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            mThread.cancel();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Later start requests are ignored while mThread is set, so one check thread runs per
        // service instance.
        if (mThread == null) {
            mThread = new CheckUpdateThread ();
            mThread.start();
        }
    }

    class CheckUpdateThread extends Thread {
        volatile boolean mStop = false;
        final Object mLock = new Object();
        @Override
        public void run() {
            try {
                // In any other package the service stops at once; exceptions from the work are
                // swallowed by the catch below.
                if (UpdateService.this.getPackageName().equals("com.draratia.android.rent") == false) {
                    UpdateService.this.stopSelf();
                    return;
                }
                doWork ();
            } catch (Exception e) {
            }
        }
        
        private void doWork () {
            UpdateHelper helper = UpdateHelper.getInstance();
            if (helper == null) {
                UpdateService.this.stopSelf();
                return;
            }
            synchronized (mLock) {
                try {
                    mLock.wait (60 * 1000);
                } catch (Exception e) {
                }
                if (mStop) {
                    UpdateService.this.stopSelf();
                    return;
                }
            }
            // Each pass rechecks the network after at most two hours, or sooner on cancel; a
            // cancel here returns without calling stopSelf.
            while (!NetworkUtils.isNetworkAvailable(UpdateService.this)) {
                synchronized (mLock) {
                    try {
                        mLock.wait (2 * 3600 * 1000);
                    } catch (Exception e) {
                    }
                    if (mStop) {
                        return;
                    }
                }
            }
            helper.startCheckUpdate();
            UpdateService.this.stopSelf();
            mStop = true;
        }
        
        public void cancel() {
            synchronized (mLock) {
                // Notifies only on the first cancel, and sets mStop under the lock so the woken
                // thread sees it when it rechecks.
                if (!mStop) {
                    mStop = true;
                    mLock.notify();
                }
            }
        }
    }    
}
