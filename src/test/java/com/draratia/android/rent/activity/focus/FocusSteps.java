package com.draratia.android.rent.activity.focus;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.adapter.FocusListAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the focus tests share: starting as a new user, following as the search screens do,
 * reading the feed.
 */
public final class FocusSteps {

    /** Communities the follows of {@link #followThreeKinds} cover (sample data): near 国贸, 望京家园, 海淀 中关村. */
    public static final Set<String> FOLLOWED = new HashSet<String>(Arrays.asList("国贸家园", "国贸嘉园",
            "国贸花园", "望京家园", "中关村家园", "中关村嘉园"));

    private FocusSteps() {
    }

    /** A new user's first start: a fresh process, the launcher's start, the search tab shown. */
    public static MainActivity start() throws Exception {
        // Fresh state first, so follows and history from other tests are gone.
        AppHost.prepare();
        return AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
    }

    /** Follows a place nearby, a district and a community as the search and detail screens do (dialog confirmed). */
    public static void followThreeKinds(MainActivity main) {
        // The search tab is brought forward so the follow dialogs open from its activity.
        AppHost.pressTab(main, 0);
        Activity search = main.getLocalActivityManager().getCurrentActivity();
        // Each add waits on its dialog. Confirm takes the latest one, so each must be confirmed
        // before the next add.
        FollowEntry.addNearByFollow(search, "国贸", new MapPoint(AppHost.LAT, AppHost.LON));
        confirm();
        FollowEntry.addAreaFollow(search, "海淀", "中关村");
        confirm();
        FollowEntry.addCommunityFollow(search, "望京家园");
        confirm();
    }

    /** The follow dialog (CustomDialog) on screen: its confirm button. */
    public static Dialog confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.positiveButton).performClick();
        // Lets the confirm's work finish before the next step.
        AppHost.idle(100);
        return d;
    }

    /** A search the user ran, recorded as the result list records it. */
    public static void searched(Activity a, String address, int type) {
        SearchHistoryData hd = new SearchHistoryData();
        // The city goes through appendKeyWithFilter, so these entries are keyed as the app's own
        // records are.
        hd.setCity(CommonTools.appendKeyWithFilter(a, RentData.getCurrentCity(a)));
        hd.setAddress(address);
        // Stored as whole 1e-5 degrees, truncated. For example 39.905971 becomes 3990597.
        hd.setLatitude((int) (AppHost.LAT * 100000));
        hd.setLongitude((int) (AppHost.LON * 100000));
        hd.setType(type);
        SearchHistoryDBManager.getInstance().insert(hd);
    }

    /** Presses the Focus tab and lets its feed arrive. */
    public static FocusTabActivity focusTab(MainActivity main) {
        AppHost.pressTab(main, 1);
        // Gives the feed time to arrive before its views are read.
        AppHost.idle(2000);
        return (FocusTabActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    public static ListView list(FocusTabActivity f) {
        // The pull-to-refresh view wraps the real ListView, and rows are read from that inner
        // list.
        return ((PullToRefreshListView) f.findViewById(R.id.search_list_view)).getAdapterView();
    }

    /** The houses the feed lists, in order. */
    public static List<HouseSource> houses(FocusTabActivity f) {
        // The feed adapter sits inside a HeaderViewListAdapter. The list is copied so that later
        // pages do not change what was returned.
        FocusListAdapter a = (FocusListAdapter) ((android.widget.HeaderViewListAdapter) list(f).getAdapter())
                .getWrappedAdapter();
        return new ArrayList<HouseSource>(a.getHouseList());
    }

    /** The section header shown above row position of the list ("" when none). */
    public static String header(FocusTabActivity f, int position) {
        ListView lv = list(f);
        // Scrolls row position on screen. Its child index is counted from the first visible row.
        lv.setSelection(position);
        AppHost.idle(100);
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        TextView h = (TextView) row.findViewById(R.id.item_header);
        return h.getVisibility() == View.VISIBLE ? h.getText().toString() : "";
    }

    /** Every house listed comes from a follow, and each of the given communities shows up. */
    public static void assertFromFollows(List<HouseSource> houses, String... expected) {
        Set<String> seen = new HashSet<String>();
        for (HouseSource h : houses) {
            // Any house outside FOLLOWED fails. Expected communities must all appear, and other
            // followed ones may appear too.
            assertTrue(h.mCommunity + " is not followed", FOLLOWED.contains(h.mCommunity));
            seen.add(h.mCommunity);
        }
        assertTrue(seen + " lacks " + Arrays.toString(expected), seen.containsAll(Arrays.asList(expected)));
    }
}
