/*
 * Cancellation flag set by one thread and polled by another; volatile makes the write visible
 * without locking.
 */
package com.draratia.android.common.util;

public class TaskInfo {
    private volatile boolean mCanceled = false;

    public void setCanceled() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
