/*
 * Activity that lets other objects follow its lifecycle: registered monitors are told of resume,
 * pause, stop and destroy, each time before the base class handles the event.
 */
package com.draratia.android.common.app;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends AbsActivity {
    protected List<LifeCycleMoniter> mMonitors;

    /**
     * Creates the list on first use; duplicates are kept, so a monitor added twice is called
     * twice, and nothing here removes one.
     */
    public void addLifeCycleMonitor(LifeCycleMoniter monitor) {
        if (mMonitors == null){
            mMonitors = new ArrayList<LifeCycleMoniter>();
        }
        mMonitors.add(monitor);
    }

    @Override
    protected void onResume() {
        // Monitors run before super.onResume, so isActive still returns false while they handle
        // the resume.
        if (mMonitors != null){
            for(LifeCycleMoniter monitor:mMonitors){
                monitor.onResume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mMonitors != null){
            for(LifeCycleMoniter monitor:mMonitors){
                monitor.onPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mMonitors != null){
            for(LifeCycleMoniter monitor:mMonitors){
                monitor.onStop();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mMonitors != null){
            for(LifeCycleMoniter monitor:mMonitors){
                monitor.onDestroy();
            }
        }
        super.onDestroy();
    }
    
    public interface LifeCycleMoniter {
        public void onResume();

        public void onPause();
        
        public void onStop();

        public void onDestroy();
    }
    
}
