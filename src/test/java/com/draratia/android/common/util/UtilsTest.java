/*
 * Covers three helpers: the empty-string check, a process-wide cookie store, and a collector of
 * alert entries found in JSON responses.
 */
package com.draratia.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void onlyNullAndEmptyStringsAreEmpty() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // A single space is not empty, so no trimming is done.
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void cookieStoreIsSharedByEveryCaller() {
        Context ctx = RuntimeEnvironment.getApplication();
        DefaultCookieStore first = DefaultCookieStore.getSingleStore(ctx, "1.0", "rent");
        // Cleared first because the store is shared and may hold cookies from earlier tests.
        first.clear();
        first.addCookie(new BasicClientCookie("sid", "42"));
        // Different version and name arguments still return the first instance with its cookie.
        DefaultCookieStore second = DefaultCookieStore.getSingleStore(ctx, "2.0", "other");
        assertSame(first, second);
        assertEquals("42", second.getCookies().get(0).getValue());
    }

    @Test
    public void checkDataCollectsAlertsWithDescriptionUntilCleared() throws Exception {
        // Alerts live in static state, so the test clears it before and after.
        AppAlert.clear();
        AppAlert.checkData(new JSONObject("{\"data\":[]}"));
        assertEquals(0, AppAlert.alertCount());
        // Of the three entries, the one without a description is skipped and the one without a
        // title is kept, giving a count of 2 in array order.
        AppAlert.checkData(new JSONObject("{\"data\":[],\"app_alert\":["
                + "{\"title\":\"t\",\"description\":\"d1\",\"action_url\":\"http://x/\"},"
                + "{\"title\":\"no description\"},"
                + "{\"description\":\"d2\"}]}"));
        assertEquals(2, AppAlert.alertCount());
        assertEquals("d1", AppAlert.getAlerts().get(0).getString(AppAlert.JSON_DESCRIPTION));
        assertEquals("d2", AppAlert.getAlerts().get(1).getString(AppAlert.JSON_DESCRIPTION));
        AppAlert.clear();
        assertEquals(0, AppAlert.alertCount());
    }
}
