/*
 * Activity-group counterpart of AbsActivity that hides the title bar, optionally forwards
 * lifecycle calls to MobClickCombiner, and always runs the AppHooks init hook when one is
 * registered, with no flag to skip it and no state tracking.
 */
package com.draratia.android.common.app;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.Window;

import com.draratia.android.common.util.MobClickCombiner;

public abstract class AbsActivityGroup extends ActivityGroup {
    protected boolean mMobClickEnabled = false;
    
    protected void enableMobClick(boolean enabled){
        mMobClickEnabled = enabled;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕标题栏隐藏(需放在 setContentView 前)
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // The flag is read here, so enableMobClick has to run before super.onCreate in a subclass.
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
