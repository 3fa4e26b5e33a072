/*
 * Opens PublishActivity from the Search tab and drives its roommate-app download. The first test
 * runs through the confirmation dialog, a downloading notification while the server holds the
 * download, and a wait toast on a second tap. It then gets a fail notification, after which a tap
 * asks again. The second test runs the same tap with the server stopped. Each test undoes
 * holdDownloads or stop in a finally block, so the server is back to normal afterwards.
 */
package com.draratia.android.rent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.rent.R;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Publish (the Search tab's last row): the roommate app's download after confirming. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    /** The Search tab's last row tapped: the screen it opens. */
    private static PublishActivity publish() throws Exception {
        AppHost.prepare();
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        AppHost.idle(3500);
        ListView rows = (ListView) main.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.search_house_list_view);
        // The pending started intent is dropped first, so the one read after the click is the one
        // the row starts.
        AppHost.nextStarted();
        // Position 5 is the last of the tab's six rows.
        shadowOf(rows).performItemClick(5);
        return AppHost.launch(PublishActivity.class, AppHost.nextStarted());
    }

    @Test
    public void confirmingDownloadsTheRoommateAppWithItsProgressNotification() throws Exception {
        PublishActivity publish = publish();

        publish.findViewById(R.id.roommate_download).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(publish.getString(R.string.roommate_dialog), shadowOf(confirm).getMessage().toString());
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Application.NOTIFICATION_SERVICE);
        // Holding downloads keeps the job running, so the downloading notification and the wait
        // toast can both be seen.
        server.SampleServer.holdDownloads(true);
        try {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.idleUntil(() -> shadowOf(nm).getNotification(R.id.ssl_notify_downloading) != null, 3000));
            publish.findViewById(R.id.roommate_download).performClick();
            // While a download runs, a second tap gives this toast rather than a new dialog.
            assertEquals(publish.getString(R.string.roommate_wait), ShadowToast.getTextOfLatestToast());
        } finally {
            server.SampleServer.holdDownloads(false);
        }

        // the sample package is no app, so it ends as a failed download, which may be tried again
        assertTrue(AppHost.idleUntil(() -> shadowOf(nm).getNotification(R.id.ssl_notify_download_fail) != null, 8000));
        publish.findViewById(R.id.roommate_download).performClick();
        // A different latest dialog means the tap asked again instead of being treated as a
        // running download.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() == confirm);

        // the roommate app's version is not taken for this app's at the next start
        AppHost.newUpdateHelper();
        // The fresh helper must not report the current version as out of date.
        assertFalse(UpdateHelper.getInstance().isCurrentVersionOut());
    }

    /** A download whose version check finds no server ends too, and may be tried again. */
    @Test
    public void aDownloadThatFindsNoServerMayBeTriedAgain() throws Exception {
        PublishActivity publish = publish();
        server.SampleServer.stop();
        try {
            publish.findViewById(R.id.roommate_download).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Allows 2000 ms for the failed check to end the download while the server is still
            // down.
            AppHost.idle(2000);
        } finally {
            server.SampleServer.start();
        }
        // The dialog shown before the new tap is kept; a different latest dialog afterwards shows
        // the download was not left marked as running.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        publish.findViewById(R.id.roommate_download).performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() == confirm);
    }
}
