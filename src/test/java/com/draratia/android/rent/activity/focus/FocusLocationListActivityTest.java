/*
 * Checks the follow list screen reached from the Focus tab: renaming through the edit dialog,
 * deleting after a confirming alert, and the effect on the stored follows and on the feed. Three
 * follows of different kinds are added through FocusSteps. Rows are then located by the index of
 * an alias in the stored follows, so the list must show rows in store order. One test also checks
 * that following the same three places twice stores only three follows.
 */
package com.draratia.android.rent.activity.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Managing follows from the Focus tab: rename through the follow dialog, delete after confirming. */
@RunWith(RobolectricTestRunner.class)
public class FocusLocationListActivityTest {

    /**
     * Set by open() and kept so the test can return to main and reread the tab's feed after the
     * list screen closes.
     */
    private MainActivity main;
    private FocusTabActivity tab;

    /**
     * The order matters: follows exist before the Focus tab is shown, so the tab loads with them
     * and offers the button that opens the list.
     */
    private FocusLocationListActivity open() throws Exception {
        main = FocusSteps.start();
        FocusSteps.followThreeKinds(main);
        tab = FocusSteps.focusTab(main);
        tab.findViewById(R.id.focus_tab_follow).performClick();
        return AppHost.launchNext(FocusLocationListActivity.class);
    }

    private static String title(ListView rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    /** Edits row i's name in the follow dialog and confirms; returns the dialog. */
    private static Dialog rename(ListView rows, int i, String name) {
        // The short idles let the dialog come up and then let the confirmed name reach both the
        // row and the store.
        rows.getChildAt(i).findViewById(R.id.edit).performClick();
        AppHost.idle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.address)).setText(name);
        d.findViewById(R.id.positiveButton).performClick();
        AppHost.idle(300);
        return d;
    }

    /**
     * Aliases in store order; their indices double as row positions in the tests.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (FollowEntry e : FollowEntryDBManager.getInstance().query(0, 0)) {
            names.add(e.mAlias);
        }
        return names;
    }

    @Test
    public void renameAndDeleteAFollow() throws Exception {
        FocusLocationListActivity m = open();
        ListView rows = (ListView) m.findViewById(R.id.left_listview);
        assertEquals(3, rows.getChildCount());
        // The area follow's alias joins district and community with a plus sign.
        int district = names().indexOf("海淀+中关村");
        assertEquals("海淀+中关村", title(rows, district));

        rename(rows, district, "上班附近");
        assertEquals("上班附近", title(rows, district));
        assertTrue(names().contains("上班附近"));

        int nearby = names().indexOf("国贸");
        // Delete does not act at once. It opens an alert, and only its positive button removes
        // both the row and the stored follow.
        rows.getChildAt(nearby).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        assertEquals(2, rows.getChildCount());
        assertFalse(names().contains("国贸"));
        AppHost.screenshot(m.getWindow().getDecorView(), "focus-manage");

        m.findViewById(R.id.focus_location_back_btn).performClick();
        assertTrue(m.isFinishing());
        // Unlike the offer flow, going back here delivers no tab, intent or result.
        AppHost.backTo(main, null, null, 0, null);
        AppHost.idle(2000);
        List<HouseSource> houses = FocusSteps.houses(tab);
        // With 国贸 deleted, the feed keeps houses of the other two follows and no 国贸 community.
        FocusSteps.assertFromFollows(houses, "望京家园", "中关村家园");
        for (HouseSource h : houses) {
            assertFalse(h.mCommunity, h.mCommunity.startsWith("国贸"));
        }
    }

    /** The same follows confirmed again add no second row. */
    @Test
    public void theSameFollowsAgainAddNoRows() throws Exception {
        main = FocusSteps.start();
        FocusSteps.followThreeKinds(main);
        // The dialog is confirmed again for each place, yet the store must stay at three entries.
        FocusSteps.followThreeKinds(main);
        assertEquals(3, names().size());
    }

    /** An empty name is refused with the dialog left open; a second rename of the same row is kept too. */
    @Test
    public void emptyNameIsRefusedAndEveryRenameIsKept() throws Exception {
        FocusLocationListActivity m = open();
        ListView rows = (ListView) m.findViewById(R.id.left_listview);
        int nearby = names().indexOf("国贸");

        // A single space counts as empty. The dialog stays open, a toast explains, and neither the
        // row nor the store changes. The dialog is then dismissed with its negative button.
        Dialog d = rename(rows, nearby, " ");
        assertTrue(d.isShowing());
        assertEquals(m.getString(R.string.add_focus_null), ShadowToast.getTextOfLatestToast());
        assertEquals("国贸", title(rows, nearby));
        assertTrue(names().contains("国贸"));
        d.findViewById(R.id.negativeButton).performClick();

        // Two renames in a row: the last one wins on screen and in the store, and the follow keeps
        // its index.
        rename(rows, nearby, "公司");
        rename(rows, nearby, "家");
        assertEquals("家", title(rows, nearby));
        assertEquals("家", names().get(nearby));
    }
}
