package com.draratia.android.rent.host;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The OS's rule for implicit service intents: refused only from Lollipop's target on. Robolectric
 * refuses them whatever the app targets; this app targets Android 2.x and binds Subscription by action.
 * Also the OS's one location service: every context of the process sees the same fixes, where
 * Robolectric gives each context a LocationManager of its own.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceIntentShadow extends ShadowContextImpl {

    @RealObject
    private Context context;

    @Override
    protected void validateServiceIntent(Intent service) {
        // An app targeting below Lollipop has implicit service intents accepted, as on the device.
        if (org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The Application's own base context is left to Robolectric. Otherwise
        // app.getSystemService, which asks that context, would come back here without end.
        if (Context.LOCATION_SERVICE.equals(name) && app != null && app.getBaseContext() != null
                && app.getBaseContext() != context) {
            // Every other context gets the Application's LocationManager. That is the one
            // AppHost.setLocation gives its fixes to.
            return app.getSystemService(name);
        }
        return super.getSystemService(name);
    }
}
