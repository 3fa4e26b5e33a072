/*
 * Opens the update screen after writing update info to shared preferences and installing a freshly
 * built UpdateHelper as the singleton, then checks its buttons and texts for a server version that
 * counts as newer and for version 0.
 */
package com.draratia.android.more.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.draratia.android.R;
import com.draratia.android.common.AppContext;
import com.draratia.android.common.app.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * common.app.UpdateActivity over a fresh UpdateHelper (set here, in UpdateHelper's package).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private UpdateActivity open(int serverVersionCode) {
        final Context ctx = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the values are written before the helper and activity read
        // them.
        ctx.getSharedPreferences(UpdateHelper.SP_UPDATE_INFO, Context.MODE_PRIVATE).edit()
                .putInt(UpdateHelper.KEY_VERSION_CODE, serverVersionCode)
                .putString(UpdateHelper.KEY_LAST_VERSION, "9.9")
                .putString(UpdateHelper.KEY_WHATS_NEW, "faster\\nsmaller").commit();
        // Replacing the singleton makes each call read the preferences just written instead of
        // reusing a helper from an earlier call.
        UpdateHelper.mInstance = new UpdateHelper(new AppContext() {
            public Context getContext() { return ctx; }
            public String getStringAppName() { return "test"; }
            public void log(String tag, String msg) { }
            public String getAppName() { return "test"; }
            public String getVersion() { return "1"; }
        }, 0);
        // setup takes the activity through create, start and resume so its views are ready.
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    @Test
    public void newerVersionOffersUpdateWithWhatsNewAndCurrentOneOffersNothing() {
        // 999 is expected to count as newer than the installed app, so an update is offered.
        UpdateActivity a = open(999);
        assertEquals(View.VISIBLE, a.findViewById(R.id.update_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.install_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.stop_btn).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.update_title)).getText().toString().contains("9.9"));
        assertEquals("faster\nsmaller", ((TextView) a.findViewById(R.id.whatsnew)).getText().toString());

        // Version code 0 means nothing newer: no update button, the what's-new section hidden, and
        // the no-update title.
        a = open(0);
        assertEquals(View.GONE, a.findViewById(R.id.update_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.whatsnew_container).getVisibility());
        assertEquals(a.getString(R.string.ssl_update_none),
                ((TextView) a.findViewById(R.id.update_title)).getText().toString());
    }
}
