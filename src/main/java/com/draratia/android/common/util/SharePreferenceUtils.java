/*
 * Reads and writes single values in the app's default shared preferences, and opens private named
 * preference files. The static setters commit synchronously, and the static getters fall back to 0
 * or null when the key is missing or the context is null. A null context makes a setter do
 * nothing.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePreferenceUtils {
    
    /**
     * This is an instance method, unlike the static helpers, so it needs an instance of this
     * class. It opens the named file in MODE_PRIVATE.
     */
    public SharedPreferences getPrivatePreference(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    
    /**
     * Each call returns a new Editor, and its changes are saved only once commit or apply is
     * called on that same Editor.
     */
    public SharedPreferences.Editor getPrivateEdit(Context context, String name){
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }
    
    /**
     * Sets long value.
     * 
     * @param context the context
     * 
     * @param key the key
     * 
     * @param flag the flag
     */
    public static void setLongValue(Context context, String key, long flag){
        if (context!=null){
            SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes to disk on the calling thread before returning, and its success flag
            // is discarded.
            settings.edit().putLong(key, flag).commit();
        }
    }
    public static long getLongValue(Context context, String key){
        // A missing key and a null context both yield 0, so callers cannot tell them apart from a
        // stored 0.
        long result=0;
        if (context!=null){
            SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
            result=settings.getLong(key, 0);
        }
        return result;
    }
    
    public static void setStringtValue(Context context, String key, String flag){
        if (context!=null){
            SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putString(key, flag).commit();
        }
    }
    public static String getStringValue(Context context, String key){
        // Likewise, null means a missing key, a null context or a stored null.
        String result=null;
        if (context!=null){
            SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
            result=settings.getString(key, null);
        }
        return result;
    }
}
