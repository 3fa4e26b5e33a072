package com.draratia.android.common;

import android.content.Context;

/**
 * What the library threads and UpdateHelper need to know about the app that hosts them.
 */
public interface AppContext {
    /**
     * The context the library threads and UpdateHelper run with.
     */
    public Context getContext();

    /**
     * The app's display name, shown in notifications and sent with feedback.
     */
    public String getStringAppName();

    public void log(String tag, String msg);

    /**
     * The short app name the servers know the app by (appended to the version-check URL).
     */
    public String getAppName();

    public String getVersion();
}
