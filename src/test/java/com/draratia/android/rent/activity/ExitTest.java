/*
 * Starts the app from the launcher, changes the push agency in the fourth tab's menu, then sends
 * the back key twice. The first time, the confirmation is cancelled: the activity keeps running
 * and the stored preference is unchanged. The second time, it is confirmed: the activity finishes,
 * the choice is written to the RENT_SETTING preferences and the process is killed. The
 * killed-process record is cleared before the first back key, so the final wasKilled check can
 * only see the kill from the confirmed exit.
 */
package com.draratia.android.rent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Leaving the app with the back key: a confirmation, then the settings are saved and the app ends. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void backAsksToConfirmThenSavesTheSettingsAndEnds() throws Exception {
        AppHost.prepare();
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        AppHost.idle(3500);
        // a choice the app keeps in memory until it ends: the other push agency menu item
        AppHost.pressTab(main, 3);
        ViewGroup push = (ViewGroup) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.mytab_push_ll);
        push.getChildAt(2).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        // The target is whichever agency the app does not hold now (0 becomes 2, any other value
        // becomes 0), so a change is always made.
        int agency = RentData.getPushAgencyType(main) == 0 ? 2 : 0;
        // Menu row 0 picks agency 2 and row 1 picks agency 0; the assertion below checks that this
        // mapping took effect.
        shadowOf(menu).performItemClick(agency == 2 ? 0 : 1);
        AppHost.idle(100);
        assertEquals(agency, RentData.getPushAgencyType(main));
        ShadowProcess.clearKilledProcesses();

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.info_confirm_to_exit), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        assertFalse(main.isFinishing());
        // A cancelled exit must not write the choice, so the stored push_house_type (-1 if it was
        // never written) still differs from the new agency.
        assertTrue(main.getSharedPreferences(RentData.RENT_SETTING, 0).getInt("push_house_type", -1) != agency);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(main.isFinishing());
        // Only the confirmed exit stores the choice under the same key.
        assertEquals(agency, main.getSharedPreferences(RentData.RENT_SETTING, 0).getInt("push_house_type", -1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
