/*
 * Robolectric tests of the commute result list, each run from a fresh app start through the
 * RouteUser helpers, which open the commute row, type the work place, set the time and speed and
 * press OK. They then check paging, pull-to-refresh, the tap that opens a house's detail, the
 * combined filter popups, the follow dialog, and how a failed or offline load recovers. Loading is
 * asynchronous, so every step that triggers a load is followed by AppHost.idle before its result
 * is read. Two tests stop the sample server or the network and must restore them for the tests
 * after.
 */
package com.draratia.android.rent.activity.routesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The commute results: pages, refresh, filters, the detail, following. Work place 国贸 (39.9087, 116.46). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteSearchListTest {

    @Test
    public void listPagesRefreshesAndOpensTheTappedHouse() throws Exception {
        // half an hour at a normal walk (5 km/h): 21 houses, two pages
        RouteSearchListActivity list = RouteUser.search("国贸", 30, 1);
        // rows counts what has loaded so far, the first page of 20; allRows keeps scrolling to the
        // end until the count stops growing, which loads the second page of 1, giving 21.
        assertEquals(20, RouteUser.rows(list).size());
        assertEquals(21, RouteUser.allRows(list).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.add_focus_foot_view).getVisibility());

        // pulled down at the top: the first page again
        ListView l = RouteUser.listView(list);
        // The pull is made with the first row showing, as the pull-to-refresh view expects a pull
        // at the top.
        l.setSelection(0);
        AppHost.idle(300);
        AppHost.pullDown(list.findViewById(R.id.route_list_listview));
        // The label switches to refreshing at once, before any idle time has passed.
        assertEquals(list.getString(R.string.pull_to_refresh_refreshing_label),
                RouteUser.text(list, R.id.pull_to_refresh_text));
        AppHost.idle(1500);
        List<HouseSource> rows = RouteUser.rows(list);
        // The refresh replaces the list with the first page alone, so the row of page two loaded
        // earlier is gone: 20, not 21.
        assertEquals(20, rows.size());
        assertEquals(list.getString(R.string.pull_to_refresh_pull_label), RouteUser.text(list, R.id.pull_to_refresh_text));

        // The detail intent must carry the tapped row's origin id and community name, checked
        // against rows.get(1), and the city 北京.
        l.performItemClick(l.getChildAt(1), 1, l.getItemIdAtPosition(1));
        Intent detail = AppHost.nextStarted();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(rows.get(1).mOriginId, detail.getLongExtra("origin_id", 0));
        assertEquals(rows.get(1).mCommunity, detail.getStringExtra("commName"));
        assertEquals("北京", detail.getStringExtra("city"));
    }

    @Test
    public void filterPopupsNarrowTheCommute() throws Exception {
        // 20 minutes at a slow walk (3 km/h): 1000 m
        RouteSearchListActivity list = RouteUser.search("国贸", 20, 0);
        // 3 km/h for 20 minutes is 3000 × 20 / 60 = 1000 m, and 17 houses lie within it.
        assertEquals(17, RouteUser.allRows(list).size());

        list.findViewById(R.id.route_list_filter_onfoot).performClick();
        RouteUser.popup().findViewById(R.id.popup_transport_subway).performClick();
        AppHost.idle(1000);
        assertEquals("地铁", RouteUser.text(list, R.id.route_list_filter_onfoot));
        // by subway (25 km/h): 8333 m
        assertEquals(56, RouteUser.allRows(list).size());

        list.findViewById(R.id.route_list_filter_time).performClick();
        View time = RouteUser.popup();
        ((SeekBar) time.findViewById(R.id.popup_cast_time_seek_bar)).setProgress(5);
        // The popup's label follows the bar as it moves, before anything is applied: progress 5
        // reads as 5 minutes.
        assertEquals("通勤时间：5分钟", ((TextView) time.findViewById(R.id.popup_cast_time_max)).getText().toString());
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the popup's popup_boy_top view is what applies the time here; no
        // click is performed on any button.
        time.findViewById(R.id.popup_boy_top).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppHost.idle(1000);
        assertEquals("国贸  5分钟", RouteUser.text(list, R.id.route_list_recent_view_bottom_notifybar));
        List<HouseSource> rows = RouteUser.allRows(list);
        assertEquals(21, rows.size());
        for (HouseSource h : rows) {
            // 25 km/h for 5 minutes is 25000 × 5 / 60 ≈ 2083.3 m, so every house must be nearer
            // than 2084 m.
            assertTrue(h.mOriginId + " at " + RouteUser.metres(h) + " m", RouteUser.metres(h) < 2084);
        }

        list.findViewById(R.id.route_list_filter_price).performClick();
        ListView prices = (ListView) RouteUser.popup().findViewById(R.id.list_popup_view_price);
        // The idle lets the price list lay out its rows, because the loop below reads only the
        // children that exist.
        AppHost.idle(300);
        for (int i = 0; i < prices.getChildCount(); i++) {
            TextView p = (TextView) prices.getChildAt(i).findViewById(R.id.popup_view_price_text);
            // The price range is found by its text prefix, not by its position in the list.
            if (p.getText().toString().startsWith("5000-8000")) {
                p.performClick();
            }
        }
        AppHost.idle(1000);
        // Sets are compared so that the order in which the houses are listed does not matter.
        assertEquals(new TreeSet<Long>(Arrays.asList(200006L, 200009L, 200018L, 200021L, 200099L, 200103L)),
                new TreeSet<Long>(RouteUser.ids(RouteUser.allRows(list))));

        list.findViewById(R.id.route_list_filter_more).performClick();
        View more = RouteUser.popup();
        more.findViewById(R.id.popup_more_angecy_personal).performClick();
        more.findViewById(R.id.popup_view_more_ok).performClick();
        AppHost.idle(1000);
        assertEquals("个人...", RouteUser.text(list, R.id.route_list_filter_more));
        // The agency filter applies on top of the price filter, keeping three of the six houses.
        assertEquals(new TreeSet<Long>(Arrays.asList(200018L, 200021L, 200099L)),
                new TreeSet<Long>(RouteUser.ids(RouteUser.allRows(list))));
    }

    @Test
    public void focusButtonAndFooterFollowTheCommuteThroughTheDialog() throws Exception {
        RouteSearchListActivity list = RouteUser.search("国贸", 20, 0);
        // The list is scrolled to its end, so every page is loaded before the follow button and
        // the footer are used.
        RouteUser.allRows(list);

        list.findViewById(R.id.route_list_focus).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog fills the name from the place and time, and it reports that no filter is set.
        assertEquals("国贸+20分钟", ((TextView) dialog.findViewById(R.id.address)).getText().toString());
        assertEquals("无筛选条件", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling closes the dialog and stores nothing.
        assertTrue(FollowEntryDBManager.getInstance().query(10, 0).isEmpty());

        // the footer below the last house
        list.findViewById(R.id.focus_list_foot_btn).performClick();
        dialog = ShadowDialog.getLatestDialog();
        TextView alias = (TextView) dialog.findViewById(R.id.address);
        alias.setText("");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals("关注名称不能为空", ShadowToast.getTextOfLatestToast());
        // An empty name is refused with a toast, and the dialog stays open for another try.
        assertTrue(dialog.isShowing());
        alias.setText("公司");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());

        List<FollowEntry> follows = FollowEntryDBManager.getInstance().query(10, 0);
        assertEquals(1, follows.size());
        FollowEntry f = follows.get(0);
        assertEquals(FollowEntry.TYPE_ROUTE, f.mType);
        assertEquals("公司", f.mAlias);
        assertEquals("北京", f.mCity);
        // The stored work place matches the coordinates the class comment gives for 国贸.
        assertEquals(39.9087, f.mCenterLat, 1e-6);
        assertEquals(116.46, f.mCenterLon, 1e-6);
        assertEquals(20, f.mRegionOffset);
        // Speed 0 is the speed icon picked in the search; mTransType is stored as 1.
        assertEquals(0, f.mSpeed);
        assertEquals(1, f.mTransType);
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScrollWithNoRowTwice() throws Exception {
        RouteSearchListActivity list = RouteUser.search("国贸", 30, 1);
        ListView l = RouteUser.listView(list);
        // With the server stopped, the load of page two fails; the finally block restarts it,
        // since the tests after need it.
        server.SampleServer.stop();
        try {
            l.setSelection(l.getCount() - 1);
            AppHost.idle(1000);
            // The failed page leaves the first 20 rows unchanged.
            assertEquals(20, RouteUser.rows(list).size());
        } finally {
            server.SampleServer.start();
        }
        l.setSelection(0);
        AppHost.idle(300);
        // Exactly 21 proves the retry on the next scroll added the missing row once, with no row
        // repeated.
        assertEquals(21, RouteUser.allRows(list).size());
    }

    @Test
    public void offlineTheRefreshAndThePageEndAndLoadOnceOnline() throws Exception {
        RouteSearchListActivity list = RouteUser.search("国贸", 30, 1);
        ListView l = RouteUser.listView(list);
        AppHost.network(false);
        AppHost.pullDown(list.findViewById(R.id.route_list_listview));
        AppHost.idle(500);
        // An offline pull does not stay in the refreshing state; the label is back to pull within
        // 500 ms.
        assertEquals(list.getString(R.string.pull_to_refresh_pull_label), RouteUser.text(list, R.id.pull_to_refresh_text));
        l.setSelection(l.getCount() - 1);
        AppHost.idle(500);
        AppHost.network(true);
        l.setSelection(0);
        AppHost.idle(300);
        // After both the refresh and the page load failed offline, going online and scrolling
        // again loads exactly the 21 houses.
        assertEquals(21, RouteUser.allRows(list).size());
    }

    @Test
    public void theRetryBarRetriesAgainAfterATapWhileOffline() throws Exception {
        RouteSearchActivity rs = RouteUser.openCommute(RouteUser.start());
        RouteUser.keyword(rs, "国贸");
        RouteSearchSetActivity set = RouteUser.next(rs);
        // The network is off before OK, so the list's very first load fails and the bar offers a
        // retry.
        AppHost.network(false);
        RouteSearchListActivity list = RouteUser.ok(set, 30, 1);
        View bar = list.findViewById(R.id.route_list_recent_view_bottom_notifybar);
        assertEquals("网络不可用，点击重试", RouteUser.text(list, R.id.route_list_recent_view_bottom_notifybar));
        // The first tap, made while still offline, fails again; the second, made once online,
        // loads the first page of 20.
        RouteUser.tap(bar, 0.5f, 0.5f);
        AppHost.network(true);
        RouteUser.tap(bar, 0.5f, 0.5f);
        assertEquals(20, RouteUser.rows(list).size());
    }
}
