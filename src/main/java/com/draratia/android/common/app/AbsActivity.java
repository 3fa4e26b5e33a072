/*
 * Base activity that hides the title bar, optionally forwards create, resume and pause to
 * MobClickCombiner, runs the app-wide init hook from AppHooks on create, and tracks foreground and
 * destroyed state so callers can check isActive and isDestroyed.
 */
package com.draratia.android.common.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.draratia.android.common.util.MobClickCombiner;

public abstract class AbsActivity extends Activity {
    /**
     * Read in onCreate, so a subclass must call enableMobClick before super.onCreate for the
     * create call to be made.
     */
    protected boolean mMobClickEnabled = false;
    /**
     * Lets a subclass skip the shared init hook; like the flag above, it is only read in onCreate.
     */
    protected boolean mInitHookEnabled = true;
    protected boolean mStatusActive = false;
    protected boolean mStatusDestroyed = false;
    
    protected void enableMobClick(boolean enable){
        mMobClickEnabled = enable;
    }
    
    protected void enableInitHook(boolean enable){
        mInitHookEnabled = enable;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕标题栏隐藏(需放在 setContentView 前)
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        if (mMobClickEnabled){
            MobClickCombiner.onError(this);
        }
        AppHooks.InitHook hook = AppHooks.getInitHook();
        if (hook != null && mInitHookEnabled){
            hook.tryInit(this);
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        mStatusActive = true;
        if (mMobClickEnabled){
            MobClickCombiner.onResume(this);
        }
    }
    
    @Override
    protected void onStop(){
        super.onStop();
        mStatusActive = false;
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Cleared on both pause and stop, so isActive is true only between onResume and the next
        // onPause.
        mStatusActive = false;
        if (mMobClickEnabled){
            MobClickCombiner.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStatusDestroyed = true;
    }
    
    public boolean isActive(){
        return mStatusActive;
    }
    
    public boolean isDestroyed() {
        return mStatusDestroyed;
    }
    
    
}
