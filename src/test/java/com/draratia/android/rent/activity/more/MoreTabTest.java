/*
 * Exercises the More tab (tab index 3) of a freshly started app under Robolectric: the push switch
 * with its frequency and agency menus, the update check against the local sample server, the
 * share, help, about and roommate rows, and the recommended-app banners. Setup stores the tab's
 * hosted activity in more, then calls nextStarted once and ignores the result, so that intent does
 * not reach the tests' own checks. Helpers find rows by group view and child index, pick items
 * from the latest menu dialog and read the next alarm through the shadow AlarmManager. The update
 * test stops the server and turns the network off, and puts both back before it ends.
 */
package com.draratia.android.rent.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.HelpActivity;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.RecommendActivity;
import com.draratia.android.rent.data.Banner;
import com.draratia.android.rent.data.ShareUtils;
import com.draratia.android.rent.host.AppHost;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The More tab's rows, as a user reaches them from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoreTabTest {

    private MainActivity main;
    private MoreActivity more;

    @Before
    public void start() throws Exception {
        AppHost.prepare();
        main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        AppHost.pressTab(main, 3);
        // The cast holds only while the More tab is the current one.
        more = (MoreActivity) main.getLocalActivityManager().getCurrentActivity();
        AppHost.nextStarted();
    }

    /**
     * Rows are found by their index inside a group view, so these tests follow the layout's row
     * order.
     */
    private View row(int group, int i) {
        return ((ViewGroup) more.findViewById(group)).getChildAt(i);
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.mytab_common_label)).getText().toString();
    }

    /** Picks item i of the MMAlert menu sheet on screen. */
    private static void pick(int i) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        // The shadow builds the list's child views, so getChildAt can return a row to click;
        // position and id are both passed as i.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(i), i, i);
        AppHost.idle(100);
    }

    /** The notify alarm, as set through the More tab's context. */
    private long nextAlarm() {
        AlarmManager am = (AlarmManager) more.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
        // peek leaves the alarm scheduled; -1 stands for no alarm at all.
        return a == null ? -1 : a.triggerAtTime;
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void pushSwitchAndMenusStoreTheChoiceAndRescheduleTheNotifyService() {
        CheckBox push = (CheckBox) more.findViewById(R.id.push_switch);
        // Children 1 and 2 of the push group are the frequency and agency rows.
        View frequency = row(R.id.mytab_push_ll, 1), agency = row(R.id.mytab_push_ll, 2);

        push.performClick();
        // Switching push off stores PUSH_NEVER under "push_freq" in the RENT_SETTING preferences,
        // hides the frequency row and shows the broadcast group.
        assertEquals(MoreActivity.PUSH_NEVER, more.getSharedPreferences(RentData.RENT_SETTING, 0).getInt("push_freq", 0));
        assertEquals(View.GONE, frequency.getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.mytab_broad_ll).getVisibility());

        push.performClick();
        assertEquals(View.VISIBLE, frequency.getVisibility());
        assertEquals(more.getString(R.string.push_realtime), label(frequency));
        // real time: the next quarter hour more than 3 minutes away, plus up to 3 minutes
        long now = System.currentTimeMillis();
        // Worst case for the 21-minute bound: at 12 minutes and 1 second past the hour, the
        // quarter hour is under 3 minutes away, so the alarm goes to half past (about 18 minutes)
        // plus up to 3.
        assertTrue(nextAlarm() > now + 3 * 60 * 1000 && nextAlarm() <= now + 21 * 60 * 1000);

        frequency.performClick();
        // Item 3 of the frequency menu is once a day.
        pick(3);
        assertEquals(more.getString(R.string.push_1d), label(frequency));
        assertEquals(MoreActivity.PUSH_FREQUENCY_1DAY, more.getSharedPreferences(RentData.RENT_SETTING, 0).getInt("push_freq", 0));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(nextAlarm());
        // The daily alarm falls at noon, within three minutes after it.
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.get(Calendar.MINUTE) <= 3);

        agency.performClick();
        pick(1);
        assertEquals(more.getResources().getStringArray(R.array.push_person_item)[1], label(agency));
        // Menu item 1 is stored as agency type 0.
        assertEquals(0, RentData.getPushAgencyType(more));
    }

    /** A click on the row, and the dialog that answers once the check (behind its checking dialog) is done. */
    private AlertDialog answer(View check) throws InterruptedException {
        // The click first shows a checking dialog, which must be the latest one right away.
        check.performClick();
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.ssl_checking_update), message(checking));
        // Up to 8 seconds for the reply to show a different dialog; the checking dialog must be
        // closed by then.
        assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != checking, 8000));
        assertTrue(!checking.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkUpdateRowAnswersNoUpdateNetworkErrorOrWhatsNewWithUpdateAndCancel() throws Exception {
        // Child 2 of the favourite group is the update-check row.
        View check = row(R.id.mytab_favourate_ll, 2);
        // Server running and no newer version offered: the no-update message.
        assertEquals(more.getString(R.string.ssl_no_update_version), message(answer(check)));

        // With the server stopped the check fails with the network-error message; the finally
        // block restarts it so later tests can still reach it.
        server.SampleServer.stop();
        try {
            assertEquals(more.getString(R.string.ssl_network_error), message(answer(check)));
        } finally {
            server.SampleServer.start();
        }

        // With no network the answer comes at once, without the checking dialog, so the latest
        // dialog is read directly.
        AppHost.network(false);
        check.performClick();
        // The network is turned back on before the assertion, so a failure does not leave it off.
        AppHost.network(true);
        assertEquals(more.getString(R.string.ssl_network_unavailable), message(ShadowAlertDialog.getLatestAlertDialog()));

        // Offering version 2 makes an update available; the finally block resets the offer to 0.
        server.SampleServer.setOfferedVersion("rent", 2);
        try {
            AlertDialog whatsNew = answer(check);
            // The what's-new dialog shows the offered release notes exactly, including the leading
            // space.
            assertEquals(" 1. 修复若干问题\n2. 优化列表加载速度\n3. 适配Android新版本", message(whatsNew));
            whatsNew.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.idle(100);
            assertTrue(!whatsNew.isShowing());
            // Declining closes the dialog and starts no update.
            assertTrue(!UpdateHelper.getInstance().isUpdating());

            NotificationManager nm = (NotificationManager) more.getSystemService(Context.NOTIFICATION_SERVICE);
            answer(check).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting starts the download: its notification must appear within 3 seconds, and
            // the update must end within 5.
            assertTrue(AppHost.idleUntil(() -> shadowOf(nm).getNotification(R.id.ssl_notify_downloading) != null, 3000));
            assertTrue(AppHost.idleUntil(() -> !UpdateHelper.getInstance().isUpdating(), 5000));
        } finally {
            server.SampleServer.setOfferedVersion("rent", 0);
        }
    }

    @Test
    public void tellFriendsSharesTheAppTextAndLinkAndFindRoommateOpensItsPage() {
        // Row 0 shares a text/plain message: the download-link string followed by the app's
        // address.
        row(R.id.mytab_favourate_ll, 0).performClick();
        Intent share = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(more.getString(R.string.rent_downloadurl_string) + "http://app.sample-homes.example/rent",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Calling ShareUtils directly also starts a text/plain share.
        new ShareUtils(more).share("http://app.sample-homes.example/rent", "好房 ", more);
        assertEquals("text/plain", AppHost.nextStarted().getType());

        row(R.id.mytab_find_friend, 0).performClick();
        Intent page = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The find-roommate row opens its page with ACTION_VIEW.
        assertEquals("http://m.sample-homes.example/roommate", page.getDataString());
    }

    @Test
    public void rentTipsAndUsageHelpShowTheirTexts() throws Exception {
        // Entry 0 is the usage-help text; entries 1 to 6 match the six tips rows in order.
        int[] raws = {R.raw.help_faq, R.raw.renting_tips_1, R.raw.renting_tips_2, R.raw.renting_tips_3,
                R.raw.renting_tips_4, R.raw.renting_tips_5, R.raw.renting_tips_6};
        row(R.id.mytab_settings_ll, 0).performClick();
        RentTipsActivity tips = AppHost.launch(RentTipsActivity.class, AppHost.nextStarted());
        ViewGroup rows = (ViewGroup) tips.findViewById(R.id.mytab_record_ll);
        assertEquals(6, rows.getChildCount());
        for (int flag = 1; flag <= 6; flag++) {
            // Row flag - 1 must open a help screen titled with that row's label and showing
            // raws[flag].
            rows.getChildAt(flag - 1).performClick();
            HelpActivity help = AppHost.launch(HelpActivity.class, AppHost.nextStarted());
            assertEquals(label(rows.getChildAt(flag - 1)), ((TextView) help.findViewById(R.id.help_title)).getText().toString());
            assertEquals(raw(raws[flag]), ((TextView) help.findViewById(R.id.text_help)).getText().toString());
        }

        row(R.id.mytab_settings_ll, 1).performClick();
        HelpActivity help = AppHost.launch(HelpActivity.class, AppHost.nextStarted());
        assertEquals(more.getString(R.string.settings_use_help), ((TextView) help.findViewById(R.id.help_title)).getText().toString());
        // The usage-help row shows entry 0, the FAQ text.
        assertEquals(raw(raws[0]), ((TextView) help.findViewById(R.id.text_help)).getText().toString());
    }

    private String raw(int id) throws Exception {
        // Reads the whole raw resource as UTF-8 text; the stream is closed on return or failure.
        try (java.io.InputStream in = more.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void aboutShowsTheVersionAndOffersPartnerMailAndShare() {
        row(R.id.mytab_settings_ll, 2).performClick();
        AboutActivity about = AppHost.launch(AboutActivity.class, AppHost.nextStarted());
        // The About screen shows the version as a fixed label followed by 1.0.
        assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());

        about.findViewById(R.id.hezuo).performClick();
        Intent mail = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The partner button sends mail with this address as the first recipient.
        assertEquals("partner@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        about.findViewById(R.id.share_to_friends_button).performClick();
        Intent share = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the app's share string resource.
        assertEquals(about.getString(R.string.rent_setting_share_app), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A reply with one recommended app shows it alone. */
    @Test
    public void aSingleRecommendedAppShowsAlone() throws Exception {
        ViewGroup apps = (ViewGroup) more.findViewById(R.id.mytab_application_ll);
        // Waits up to 8 seconds for the tab's own banner load to show the group before the test
        // feeds its own reply.
        assertTrue(AppHost.idleUntil(() -> apps.getVisibility() == View.VISIBLE, 8000));
        Banner one = new Banner();
        one.display = "banner";
        one.verboseName = "装修笔记";
        one.description = "记录装修预算和进度";
        one.imageUrl = "http://api.rent.example/icon/decor.png";
        // A successful reply with a single banner, passed straight to the tab's callback.
        more.onBannerReceived(true, null, Arrays.asList(one));
        AppHost.idle(100);
        assertEquals("装修笔记", ((TextView) apps.getChildAt(0).findViewById(R.id.tv_find_friend)).getText().toString());
        // With one banner the second slot is hidden.
        assertEquals(View.GONE, apps.getChildAt(1).getVisibility());
    }

    @Test
    public void recommendedAppsShowTwoBannersAndTheListOpensEachDownloadLink() throws Exception {
        ViewGroup apps = (ViewGroup) more.findViewById(R.id.mytab_application_ll);
        assertTrue(AppHost.idleUntil(() -> apps.getVisibility() == View.VISIBLE, 8000));
        // The second banner's icon counts as loaded once it is a BitmapDrawable.
        assertTrue(AppHost.idleUntil(() -> ((ImageView) apps.getChildAt(1).findViewById(R.id.iv_friend)).getDrawable()
                instanceof BitmapDrawable, 8000));
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals("找室友", ((TextView) apps.getChildAt(0).findViewById(R.id.tv_find_friend)).getText().toString());
        assertEquals("搬家助手", ((TextView) apps.getChildAt(1).findViewById(R.id.tv_find_friend)).getText().toString());

        apps.getChildAt(1).performClick();
        // A banner click opens that app's download link.
        assertEquals("http://www.app-vendor.example/download/movehelper.apk", AppHost.nextStarted().getDataString());

        apps.getChildAt(2).performClick();
        // The third child opens the full recommended list.
        RecommendActivity list = AppHost.launch(RecommendActivity.class, AppHost.nextStarted());
        ListView rows = (ListView) list.findViewById(R.id.list_container);
        // The adapter count is read before populateItems, which then builds the row views for the
        // checks below.
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).populateItems();
        assertEquals("找室友", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        shadowOf(rows).performItemClick(0);
        Intent open = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.app-vendor.example/download/roommate.apk", open.getDataString());

        // installed, but with no launcher entry: its download link still opens
        PackageInfo roommate = new PackageInfo();
        roommate.packageName = "com.draratia.android.roommate";
        // The shadow package manager gets the package with no activities at all.
        shadowOf(list.getPackageManager()).installPackage(roommate);
        shadowOf(rows).performItemClick(0);
        assertEquals(open.getDataString(), AppHost.nextStarted().getDataString());
    }
}
