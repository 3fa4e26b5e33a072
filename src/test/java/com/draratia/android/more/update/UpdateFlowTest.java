/*
 * Runs the update flow end to end through the app host with the server offering version 2: the
 * startup check posts an availability notification whose intent opens UpdateActivity, and its
 * update button starts a download that ends either in a failure notification or in a ready
 * notification carrying an install intent. Notifications are found by id through Robolectric's
 * shadow of the notification manager.
 */
package com.draratia.android.more.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.draratia.android.R;
import com.draratia.android.common.app.UpdateActivity;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An update offered by the server (version 2 for the installed 1): the startup check's notification,
 * the More tab's badge, UpdateActivity, and the package download with its progress, then ready or
 * failed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void offerAnUpdate() throws Exception {
        // The host is prepared and the offer set before any app starts, so the startup check sees
        // version 2.
        AppHost.prepare();
        server.SampleServer.setOfferedVersion("rent", 2);
        app = AppHost.app();
        nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    @After
    public void offerNone() {
        // Resets the sample server's offer so later tests see no update.
        server.SampleServer.setOfferedVersion("rent", 0);
    }

    private Notification notification(int id) {
        return shadowOf(nm).getNotification(id);
    }

    private static String text(UpdateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The startup check, then the screen its notification opens. */
    private UpdateActivity openFromStartupNotification() throws Exception {
        AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        // Lets startup work run for 3000 ms, then waits up to 8000 ms for the notification.
        AppHost.idle(3000);
        assertTrue(AppHost.idleUntil(() -> notification(R.id.ssl_notify_update_avail) != null, 8000));
        Notification avail = notification(R.id.ssl_notify_update_avail);
        // The saved intent is what the notification would start; launching it stands for the user
        // tapping it.
        Intent open = shadowOf(avail.contentIntent).getSavedIntent();
        assertEquals(UpdateActivity.class.getName(), open.getComponent().getClassName());
        return AppHost.launch(UpdateActivity.class, open);
    }

    @Test
    public void startupCheckNotifiesAndItsScreenDownloadsWhichFailsForAPackageThatIsNotThisApp() throws Exception {
        UpdateActivity update = openFromStartupNotification();
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        // The tab at index 3 shows the badge "1" for the pending update.
        assertEquals("1", AppHost.tabBadge(main, 3));
        AppHost.idle(4500); // its startup check, which finds the same update

        assertTrue(text(update, R.id.update_title).contains("2.0"));
        assertEquals("1. 修复若干问题\n2. 优化列表加载速度\n3. 适配Android新版本", text(update, R.id.whatsnew));
        update.findViewById(R.id.update_btn).performClick();
        assertEquals(View.VISIBLE, update.findViewById(R.id.stop_btn).getVisibility());
        assertTrue(AppHost.idleUntil(() -> notification(R.id.ssl_notify_downloading) != null, 3000));
        // Starting the download removes the availability notification.
        assertNull(notification(R.id.ssl_notify_update_avail));

        // No archive info is registered for the downloaded file here, so it is not recognised as
        // this app and the flow ends in the failure notification.
        assertTrue(AppHost.idleUntil(() -> notification(R.id.ssl_notify_download_fail) != null, 8000));
        AppHost.idle(1000);
        // After failure the progress notification is gone and the screen shows the update button
        // again instead of stop.
        assertNull(notification(R.id.ssl_notify_downloading));
        assertEquals(app.getString(R.string.ssl_download_fail),
                notification(R.id.ssl_notify_download_fail).tickerText.toString());
        assertEquals(View.GONE, update.findViewById(R.id.stop_btn).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_btn).getVisibility());
    }

    @Test
    public void aDownloadedPackageOfThisAppSignedAsInstalledIsReadyToInstall() throws Exception {
        // The same Signature is given to the installed package and to the archive info, so the
        // downloaded package matches this app's name and signature.
        Signature cert = new Signature("3082");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {cert};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {cert};
        UpdateHelper helper = UpdateHelper.getInstance();
        // Registers archive info at the helper's apk path, so reading the downloaded file yields
        // this package.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(helper.mApkName, archive);

        UpdateActivity update = openFromStartupNotification();
        update.findViewById(R.id.update_btn).performClick();
        assertTrue(AppHost.idleUntil(() -> notification(R.id.ssl_notify_download_ok) != null, 8000));
        AppHost.idle(1000);
        Notification ready = notification(R.id.ssl_notify_download_ok);
        Intent install = shadowOf(ready.contentIntent).getSavedIntent();
        // The ready notification opens the apk file with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(helper.mApkName, install.getData().getPath());

        assertEquals(View.VISIBLE, update.findViewById(R.id.install_btn).getVisibility());
        update.findViewById(R.id.install_btn).performClick();
        // Pressing install starts an intent for the same apk path.
        assertEquals(helper.mApkName, AppHost.nextStarted().getData().getPath());
        update.findViewById(R.id.back_btn).performClick();
        // Back finishes the update screen.
        assertTrue(update.isFinishing());
    }
}
