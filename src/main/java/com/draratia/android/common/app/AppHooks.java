package com.draratia.android.common.app;

import android.content.Context;

/**
 * Holds the app's init hook. The activities and services of the library call it on creation so the
 * app can set itself up whichever component the process starts with; null means no hook.
 */
public class AppHooks {
    /**
     * volatile, so a hook set on one thread is seen by components created on another.
     */
    private static volatile InitHook sInitHook;

    public interface InitHook {
        public void tryInit(Context ctx);
    }

    public static InitHook getInitHook() {
        return sInitHook;
    }

    /**
     * Passing null removes the hook.
     */
    public static void setInitHook(InitHook hook) {
        sInitHook = hook;
    }
}
