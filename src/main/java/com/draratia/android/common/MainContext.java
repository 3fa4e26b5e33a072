package com.draratia.android.common;

import android.app.Activity;

/**
 * Supplies MainHelper with the main Activity and the app's launch-time settings.
 */
public interface MainContext {
    public Activity getActivity();

    /**
     * Paired with setShortcutSign: MainHelper reads the value and the app stores what it writes
     * back.
     */
    public int getShortcutSign();

    public void setShortcutSign(int sign);

    /**
     * Folder on external storage that receives the .nomedia marker.
     */
    public String getAppSdcardFolder();

    public String getAppName();

    public String getVersionName();

    /**
     * Package name used in the market URI.
     */
    public String getPackage();

    /**
     * Paired with setUsedTimes: the app keeps the count and MainHelper reads and updates it.
     */
    public int getUsedTimes();

    public void setUsedTimes(int times);

    public String getStringAppName();
}
