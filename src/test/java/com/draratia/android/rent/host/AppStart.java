package com.draratia.android.rent.host;

import android.content.Intent;

import com.draratia.android.rent.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric as the OS would (README: mvn test -Dtest=AppStart).
 * The replacement server and the map stand-in run with it; screenshots go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must come before startApp builds any activity.
        AppHost.prepare();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = AppHost.startApp(launch, "start");
        // In tab-bar order, so names[i] is the tab pressTab(main, i) presses.
        String[] names = {"search", "focus", "mine", "more"};
        // From more (3) down to search (0), so the run ends on the first tab.
        for (int i = names.length - 1; i >= 0; i--) {
            AppHost.pressTab(main, i);
            // This comes on top of the 300 ms that pressTab already idles.
            AppHost.idle(1500);
            AppHost.screenshot(main.getWindow().getDecorView(), "start-tab-" + names[i]);
        }
        System.out.println("Screenshots: target/screens/start-*.png");
    }
}
