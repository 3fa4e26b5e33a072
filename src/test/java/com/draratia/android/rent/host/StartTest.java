/*
 * Checks the app's start-up path. AppHost prepares the app and launches it from a plain launcher
 * intent. The resulting MainActivity hosts its tab screens through a LocalActivityManager, with
 * SearchActivity current at first. Each tab is then pressed in turn, and the test checks that the
 * expected screen is hosted and that its window's decor view is visible.
 */
package com.draratia.android.rent.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.SearchActivity;
import com.draratia.android.rent.activity.focus.FocusTabActivity;
import com.draratia.android.rent.activity.mine.MyHistoryActivity;
import com.draratia.android.rent.activity.more.MoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: SplashActivity leads to MainActivity, whose four tabs each show their screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToMainWhoseTabsShowTheirScreens() throws Exception {
        AppHost.prepare();
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SearchActivity);

        Class<?>[] screens = {SearchActivity.class, FocusTabActivity.class, MyHistoryActivity.class,
                MoreActivity.class};
        // Going from the last tab down means the first press already moves away from the
        // SearchActivity shown at start, so each check follows a real switch.
        for (int i = screens.length - 1; i >= 0; i--) {
            AppHost.pressTab(main, i);
            Activity shown = main.getLocalActivityManager().getCurrentActivity();
            assertEquals(screens[i], shown.getClass());
            View decor = shown.getWindow().getDecorView();
            assertEquals(View.VISIBLE, decor.getVisibility());
            assertTrue(decor.isShown());
        }
    }
}
