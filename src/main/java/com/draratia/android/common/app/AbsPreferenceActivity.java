/*
 * Preference-screen counterpart of AbsActivity that hides the title bar, optionally reports
 * create, resume and pause to MobClickCombiner, and runs any registered AppHooks init hook,
 * without tracking active or destroyed state.
 */
package com.draratia.android.common.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.draratia.android.common.util.MobClickCombiner;

public abstract class AbsPreferenceActivity extends PreferenceActivity {
    protected boolean mMobClickEnabled = false;
    
    protected void enableMobClick(boolean enabled){
        mMobClickEnabled = enabled;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        // 屏幕标题栏隐藏(需放在 setContentView 前)
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);
        // A subclass must call enableMobClick before this onCreate runs, or this create call is
        // skipped.
        if (mMobClickEnabled){
            MobClickCombiner.onError(this);
        }
        AppHooks.InitHook hook = AppHooks.getInitHook();
        if (hook != null){
            hook.tryInit(this);
        }
    }
    
    protected void onResume(){
        super.onResume();
        if (mMobClickEnabled){
            MobClickCombiner.onResume(this);
        }
    }
    
    protected void onPause(){
        super.onPause();
        if (mMobClickEnabled){
            MobClickCombiner.onPause(this);
        }
    }
}
