/*
 * Drives a new user from an empty Focus tab through its offer to follow from the search history,
 * toggling the stars of history rows and reading the follow store after each tap. Two searches are
 * written straight into the search history store. The Focus tab's button then yields an intent for
 * AddFocusActivity, which the test launches itself. After leaving with a cancelled result, the
 * feed must list only houses of the one follow that remains.
 */
package com.draratia.android.rent.activity.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.adapter.SearchHistoryAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.host.AppHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Following from the search history: the Focus tab offers it while nothing is followed. */
@RunWith(RobolectricTestRunner.class)
public class AddFocusActivityTest {

    @Test
    public void starsOnSearchHistoryFollowAndUnfollow() throws Exception {
        MainActivity main = FocusSteps.start();
        FocusTabActivity f = FocusSteps.focusTab(main);
        // With nothing followed and no history yet, the tip shows but its button does not, and
        // showing the tab starts no activity.
        assertEquals(View.VISIBLE, f.findViewById(R.id.focus_none_tip_view).getVisibility());
        assertFalse(f.findViewById(R.id.focus_none_btn).isShown());
        assertNull(AppHost.nextStarted());

        AppHost.pressTab(main, 0);
        Activity search = main.getLocalActivityManager().getCurrentActivity();
        FocusSteps.searched(search, "国贸", 0);
        // The later search, 海淀;中关村, ends up as row 0: the follow left after unfollowing row 1 is
        // an area follow, and the feed then lists only 中关村 communities.
        FocusSteps.searched(search, "海淀;中关村", 2);
        // The returned activity is ignored and the earlier f is used below, so the tab must come
        // back as the same instance, now with a shown button.
        FocusSteps.focusTab(main);
        f.findViewById(R.id.focus_none_btn).performClick();
        Intent offer = AppHost.nextStarted();
        assertEquals(AddFocusActivity.class.getName(), offer.getComponent().getClassName());

        // The offer is only captured as an intent, so the activity is brought up here from it.
        AddFocusActivity add = AppHost.launch(AddFocusActivity.class, offer);
        ListView rows = (ListView) add.findViewById(R.id.attention_body_list);
        View area = rows.getChildAt(0).findViewById(R.id.search_history_add_attention);
        View near = rows.getChildAt(1).findViewById(R.id.search_history_add_attention);
        area.performClick();
        near.performClick();
        assertTrue(area.isSelected() && near.isSelected());
        assertEquals(2, FollowEntryDBManager.getInstance().query(0, 0).size());
        // Rebinding row 1 onto its own view must keep the star tied to its stored follow, so the
        // next tap removes that follow instead of adding one.
        rows.getAdapter().getView(1, rows.getChildAt(1), rows);     // the list binds the row again
        near.performClick();
        assertFalse(near.isSelected());
        List<FollowEntry> follows = FollowEntryDBManager.getInstance().query(0, 0);
        assertEquals(1, follows.size());
        assertEquals(FollowEntry.TYPE_AREA, follows.get(0).mType);
        // a row taken out of the list: the star of the row below it still stands for its own follow
        near.performClick();
        // The star was just pressed again, so two follows are stored. Removing row 0 from the
        // adapter shifts the nearby search to position 0, and a fresh view bound there must still
        // unfollow its own entry, not the area one.
        SearchHistoryAdapter history = (SearchHistoryAdapter) rows.getAdapter();
        history.remove(0);
        history.getView(0, null, rows).findViewById(R.id.search_history_add_attention).performClick();
        follows = FollowEntryDBManager.getInstance().query(0, 0);
        assertEquals(1, follows.size());
        assertEquals(FollowEntry.TYPE_AREA, follows.get(0).mType);
        AppHost.screenshot(add.getWindow().getDecorView(), "add-focus");

        add.findViewById(R.id.back).performClick();
        assertTrue(add.isFinishing());
        // A cancelled result with no data goes back to the tab for the offer intent; the wait that
        // follows lets the feed reload.
        AppHost.backTo(main, f, offer, Activity.RESULT_CANCELED, null);
        AppHost.idle(2000);
        assertEquals(View.GONE, f.findViewById(R.id.focus_none_tip_view).getVisibility());
        List<HouseSource> houses = FocusSteps.houses(f);
        FocusSteps.assertFromFollows(houses, "中关村家园", "中关村嘉园");
        // Every house must belong to 中关村, so the removed nearby follow contributes nothing.
        for (HouseSource h : houses) {
            assertTrue(h.mCommunity, h.mCommunity.startsWith("中关村"));
        }
    }
}
