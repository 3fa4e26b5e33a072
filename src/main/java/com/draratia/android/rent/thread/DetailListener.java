/*
 * Callback told after each detail message whether it succeeded.
 */
package com.draratia.android.rent.thread;

public interface DetailListener {

    public void statusChanged(boolean status);

}
