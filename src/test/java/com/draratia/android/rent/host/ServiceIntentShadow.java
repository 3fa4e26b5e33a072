package com.draratia.android.rent.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The OS's rule for implicit service intents: refused only from Lollipop's target on. Robolectric
 * refuses them whatever the app targets; this app targets Android 2.x and binds Subscription by action.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceIntentShadow extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
