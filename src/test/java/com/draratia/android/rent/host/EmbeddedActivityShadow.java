package com.draratia.android.rent.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The OS's part for embedded activities: an activity that an ActivityGroup starts through its
 * LocalActivityManager has the group as its parent. Robolectric answers getParent() from a field
 * of its own that only setParent() fills; without one, this answers with the parent the framework
 * gave the activity when it attached it.
 */
@Implements(Activity.class)
public class EmbeddedActivityShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        // Robolectric's own answer comes first, so a parent given through setParent still wins.
        Activity parent = super.getParent();
        // mParent is what the framework set when attaching the activity. For a top-level activity
        // it is null, and null is returned.
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }
}
