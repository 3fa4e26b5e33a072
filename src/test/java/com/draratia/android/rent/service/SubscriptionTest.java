package com.draratia.android.rent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.focus.FocusSteps;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** While the app runs, MainActivity's bound Subscription is asked every 15 minutes for the follows' new houses. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void timerShowsTheNewHousesOnTheFocusTab() throws Exception {
        MainActivity main = FocusSteps.start();
        AppHost.idle(3500);
        FocusSteps.followThreeKinds(main);
        assertTrue(main.mSubscription != null);

        AppHost.passTimers(300);
        int found = main.mSubscription.hasNew();
        assertTrue(found > 0);
        // Houses found after the first 300 do not show yet; the badge gets their count only after
        // further timers pass.
        assertEquals(null, AppHost.tabBadge(main, 1));
        AppHost.passTimers(300);
        assertEquals(String.valueOf(found), AppHost.tabBadge(main, 1));
        AppHost.screenshot(main.getWindow().getDecorView(), "subscription-badge");

        FocusSteps.focusTab(main);
        // Seeing the Focus tab clears the badge to empty text, not to null.
        assertEquals("", AppHost.tabBadge(main, 1));
    }

    /** A check that gets no answer (every attempt, 105 s in all) leaves the window of the last one open. */
    @Test
    public void aCheckWithoutNetworkKeepsTheLastAccessTime() throws Exception {
        MainActivity main = FocusSteps.start();
        FocusSteps.followThreeKinds(main);
        server.SampleServer.stop();
        long last = RentData.getLastSubscriptionAccessTime(main);
        // This runs on the test thread, so the test waits through every failed attempt.
        main.mSubscription.check();
        // The time is unchanged, so the next check asks again from the same moment.
        assertEquals(last, RentData.getLastSubscriptionAccessTime(main));
    }
}
