package com.draratia.android.rent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.SplashActivity;
import com.draratia.android.rent.activity.focus.FocusSteps;
import com.draratia.android.rent.activity.focus.FocusTabActivity;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.thread.SearchThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** New-house notifications: the alarm RentData.tryInit sets, the check it starts, the notice and its tap. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    /**
     * Kept so that restoreZone can put the default back; otherwise later tests in the same JVM
     * would run at noon.
     */
    private TimeZone zone;

    /** The service keeps quiet from midnight to 9 o'clock: the device's clock shows about noon. */
    @Before
    public void noon() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(AppHost.noonZone());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A new user follows, looks around past the tab bar's first check, and leaves the app. */
    private MainActivity followAndLeave() throws Exception {
        MainActivity main = FocusSteps.start();
        AppHost.idle(3500);
        FocusSteps.followThreeKinds(main);
        // The service posts only while the app is not in front (see
        // nothingIsPostedWhileTheAppIsInFront).
        AppHost.setForeground(false);
        return main;
    }

    private static List<Notification> posted() {
        NotificationManager nm = (NotificationManager) AppHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * After the user left and the process ended, the alarm starts the service in a new process (set up
     * through Rent's init hook): it asks for the follows' houses and posts them; the tap opens the
     * Focus tab with those houses.
     */
    @Test
    public void alarmPostsNewHousesAndTheTapShowsThemOnTheFocusTab() throws Exception {
        followAndLeave();
        AppHost.freshProcess();
        AppHost.fireAlarm();
        AppHost.idle(3000);

        List<Notification> notes = posted();
        assertEquals(1, notes.size());
        Notification n = notes.get(0);
        // The RemoteViews must be inflated into real views before their texts can be read.
        View content = n.contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        int number = tap.getIntExtra(NotifyService.BUNDLE_NOTIFY_NUMBER, -1);
        ArrayList<HouseSource> notified = new ArrayList<HouseSource>();
        // The tap carries the reply as JSON text and the count as a separate extra, and both are
        // needed to rebuild the notified houses.
        SearchThread.parseHouse(new JSONObject(tap.getStringExtra(NotifyService.BUNDLE_NOTIFY_CONTENT))
                .getJSONArray("data"), number, notified);
        FocusSteps.assertFromFollows(notified, "国贸家园", "望京家园", "中关村家园");
        assertTrue(((TextView) content.findViewById(R.id.content_upper)).getText().toString()
                .contains(String.valueOf(number)));
        assertTrue(((TextView) content.findViewById(R.id.content_lower)).getText().toString()
                .contains(notified.get(0).mTitle));
        AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // After it fired, exactly one alarm is set, so the next check is scheduled but not
        // doubled.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        MainActivity main = AppHost.startApp(tap, null);
        FocusTabActivity f = (FocusTabActivity) main.getLocalActivityManager().getCurrentActivity();
        List<HouseSource> shown = FocusSteps.houses(f);
        assertEquals(number, shown.size());
        for (int i = 0; i < number; i++) {
            // The houses must be the same and in the same order as notified, not merely the same
            // number.
            assertEquals(notified.get(i).mOriginId, shown.get(i).mOriginId);
        }
        // Opening through the tap leaves an empty badge, as visiting the Focus tab does; null
        // means no badge was set.
        assertEquals("", AppHost.tabBadge(main, 1));
        AppHost.screenshot(main.getWindow().getDecorView(), "notify-focus-tab");
    }

    /** While the app is in front the service checks but posts nothing. */
    @Test
    public void nothingIsPostedWhileTheAppIsInFront() throws Exception {
        followAndLeave();
        AppHost.setForeground(true);
        AppHost.fireAlarm();
        AppHost.idle(3000);
        assertTrue(posted().isEmpty());
        // A stored access time shows that the check ran and only the posting was held back.
        assertTrue(RentData.getLastSubscriptionAccessTime(AppHost.app()) > 0);
    }

    /** tryInit sets the alarm by the push frequency: the next quarter hour, or noon once a day is chosen. */
    @Test
    public void theAlarmFollowsThePushFrequency() throws Exception {
        MainActivity main = FocusSteps.start();
        long now = System.currentTimeMillis();
        long at = nextAlarm();
        long delay = 3 * 60 * 1000;
        // The delay is 3 minutes, so the alarm lies more than 3 and at most 21 minutes ahead.
        assertTrue(at > now + delay && at <= now + 15 * 60 * 1000 + 2 * delay);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // The alarm must fall within 3 minutes after a quarter hour. The % binds before the
        // multiplications, so 12:16:30 gives 1 * 60000 + 30000 = 90000 ms, which is within 180000.
        assertTrue(c.get(Calendar.MINUTE) % 15 * 60 * 1000 + c.get(Calendar.SECOND) * 1000 <= delay);

        // Frequency 3 is the once-a-day choice, and the fresh process reads it when the app starts
        // again.
        RentData.savePushFrequency(main, 3);
        AppHost.freshProcess();
        AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        c.setTimeInMillis(nextAlarm());
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        assertTrue(c.get(Calendar.MINUTE) <= 3);
        // The clock is only about noon, so the alarm's day is not fixed and the alarm need only be
        // ahead.
        assertTrue(c.getTimeInMillis() > now);
    }

    private static long nextAlarm() {
        AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Exactly one alarm is allowed, so a restart must replace the alarm rather than add a
        // second one.
        assertEquals(1, alarms.size());
        return alarms.get(0).getTriggerAtMs();
    }
}
