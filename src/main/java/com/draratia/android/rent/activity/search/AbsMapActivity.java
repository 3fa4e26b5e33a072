/*
 * Base for map screens. On create it runs the app-wide init hook when one is registered. Once a
 * subclass has switched tracking on, it also calls MobClickCombiner's onError, onResume and
 * onPause at the matching lifecycle steps.
 */
package com.draratia.android.rent.activity.search;

import android.os.Bundle;

import com.baidu.mapapi.MapActivity;
import com.draratia.android.common.app.AppHooks;
import com.draratia.android.common.util.MobClickCombiner;

public abstract class AbsMapActivity extends MapActivity {

    protected boolean mMobClickEnabled = false;

    /**
     * The flag is read in onCreate after super.onCreate, so a subclass must call this before its
     * own super.onCreate call for the onCreate report to happen.
     */
    protected void enableMobClick(boolean enabled) {
        mMobClickEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mMobClickEnabled) {
            MobClickCombiner.onError(this);
        }

        AppHooks.InitHook hook = AppHooks.getInitHook();
        if (hook != null) {
            hook.tryInit(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mMobClickEnabled) {
            MobClickCombiner.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMobClickEnabled) {
            MobClickCombiner.onPause(this);
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return true;
    }
}
