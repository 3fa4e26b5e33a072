/*
 * Robolectric tests of the commute search from the Search tab: choosing a work place by a map tap,
 * a keyword, the located position or the keyword history, then setting time and speed. They check
 * which houses are listed, the bar text, and the history string saved for each search.
 * RouteSearchActivity.dataBean is static state shared by the screens, and both the helpers and the
 * tests read it. Searches and geocoding run asynchronously and need AppHost.idle before their
 * results are read.
 */
package com.draratia.android.rent.activity.routesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.GroupManagerActivity;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.search.SearchHistoryActivity;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The commute search from the Search tab: work place, time and speed, the houses within reach. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteSearchTest {

    @Test
    public void commuteSearchTwiceFromTheStartListsExactlyTheHousesWithinReach() throws Exception {
        MainActivity main = RouteUser.start();

        // a tap on the map; half an hour at a slow walk (3 km/h): 1500 m
        RouteSearchActivity rs = RouteUser.openCommute(main);
        // The tap helper moves the finger by one pixel between down and up, and the tapped point
        // is turned into an address.
        RouteUser.tapMap(rs, 0.7f, 0.3f);
        assertEquals("当前位置：朝阳区建国门外大街", RouteUser.text(rs, R.id.route_search_notify));
        RouteSearchSetActivity set = RouteUser.next(rs);
        // On a first search the time label starts at 50 minutes.
        assertEquals("50分钟", RouteUser.text(set, R.id.route_set_time));
        // Progress 30 at speed 0 means 30 minutes at 3 km/h: 3000 × 30 / 60 = 1500 m.
        RouteSearchListActivity list = RouteUser.ok(set, 30, 0);
        List<HouseSource> rows = RouteUser.allRows(list);
        assertEquals(new TreeSet<Long>(Arrays.asList(200006L, 200007L, 200008L, 200009L, 200010L, 200011L,
                200097L, 200098L, 200099L, 200100L, 200102L, 200103L, 200104L, 200105L, 200106L, 200107L,
                200108L)), new TreeSet<Long>(RouteUser.ids(rows)));
        for (HouseSource h : rows) {
            // mRouteTime is a string of whole minutes and is parsed before it is compared with the
            // limit.
            assertTrue(h.mOriginId + " at " + h.mRouteTime, Integer.parseInt(h.mRouteTime) <= 30);
        }
        RouteUser.listView(list).setSelection(0);
        AppHost.idle(300);
        // findViewById returns the first distance view, the top row's, so it is compared with
        // rows.get(0) after scrolling back to the top.
        assertEquals(rows.get(0).mRouteTime + "分钟", RouteUser.text(list, R.id.distance));
        // The bar shows the place, two spaces, and the time.
        assertEquals("朝阳区建国门外大街  30分钟", RouteUser.text(list, R.id.route_list_recent_view_bottom_notifybar));
        // Element 0 of getAll(1) is the search just made, stored as place;minutes;speed;1.
        assertEquals("朝阳区建国门外大街;30;0;1", SearchHistoryDBManager.getInstance().getAll(1)[0]);

        // by keyword; the bar starts at the time used last; 1 h 20 min at a normal walk (5 km/h): 6667 m
        rs = RouteUser.openCommute(main);
        RouteUser.keyword(rs, "三里屯");
        set = RouteUser.next(rs);
        // The set screen starts the bar at the time used in the last search, 30, not at 50.
        assertEquals("30分钟", RouteUser.text(set, R.id.route_set_time));
        list = RouteUser.ok(set, 65, 1);
        // Progress 65 reads as 80 minutes, so 80 minutes at 5 km/h is 5000 × 80 / 60 ≈ 6667 m, the
        // bound checked below.
        assertEquals("三里屯  80分钟", RouteUser.text(list, R.id.route_list_recent_view_bottom_notifybar));
        rows = RouteUser.allRows(list);
        assertEquals(46, rows.size());
        for (HouseSource h : rows) {
            assertTrue(h.mOriginId + " at " + RouteUser.metres(h) + " m", RouteUser.metres(h) < 6667);
        }
        assertEquals("三里屯;80;1;1", SearchHistoryDBManager.getInstance().getAll(1)[0]);
    }

    @Test
    public void locatedPositionIsTheWorkPlaceOnceTappedAndAnyTimeListsTheCity() throws Exception {
        RouteSearchActivity rs = RouteUser.openCommute(RouteUser.start());
        rs.findViewById(R.id.route_search_locate).performClick();
        AppHost.idle(1000);
        // Locating alone does not choose a work place; the notice still asks for one.
        assertEquals("请先输入或在地图上选择上班地点", RouteUser.text(rs, R.id.route_search_notify));
        rs.findViewById(R.id.route_search_next).performClick();
        // Without a work place, Next starts no activity and shows an alert instead.
        assertNull(AppHost.nextStarted());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        tip.dismiss();
        // A tap that does not move is also accepted and shows the address.
        RouteUser.stillTapMap(rs, 0.5f, 0.5f);
        assertEquals("当前位置：朝阳区建国门外大街", RouteUser.text(rs, R.id.route_search_notify));

        // the located position sits at the map's centre
        RouteUser.tapMap(rs, 0.5f, 0.5f);
        // The map is centred on the located position, so a tap at its middle stores AppHost.LAT
        // and AppHost.LON within 1e-4.
        assertEquals(AppHost.LAT, RouteSearchActivity.dataBean.getLantitude(), 1e-4);
        assertEquals(AppHost.LON, RouteSearchActivity.dataBean.getLongitude(), 1e-4);
        RouteSearchSetActivity set = RouteUser.next(rs);
        ((android.widget.SeekBar) set.findViewById(R.id.route_set_seekbar)).setProgress(95);
        // At progress 95 the bar means no limit, and ok is passed -1 so the bar is left where it
        // is.
        assertEquals("不限", RouteUser.text(set, R.id.route_set_time));
        RouteSearchListActivity list = RouteUser.ok(set, -1, 1);
        // no time limit: every house of the city that has a place to reach
        assertEquals(121, RouteUser.allRows(list).size());
    }

    @Test
    public void workPlacePickedFromTheKeywordHistoryNamesTheSearch() throws Exception {
        MainActivity main = RouteUser.start();
        RouteSearchActivity rs = RouteUser.openCommute(main);
        RouteUser.keyword(rs, "三里屯");
        // This first search puts 三里屯 into the keyword history that the drop-down reads.
        RouteUser.ok(RouteUser.next(rs), -1, 1);

        rs = RouteUser.openCommute(main);
        // A map tap first sets another place, so the pick from the drop-down must replace it.
        RouteUser.tapMap(rs, 0.5f, 0.8f);
        AutoCompleteTextView field = (AutoCompleteTextView) rs.findViewById(R.id.route_search_field);
        field.performClick();
        AppHost.idle(300);
        // The drop-down list is read through AutoCompleteTextView's private mPopup field.
        ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        assertEquals("三里屯", drop.getItemAtPosition(0));
        drop.performItemClick(drop.getChildAt(0), 0, 0);
        AppHost.idle(1000);
        assertEquals("当前位置：三里屯", RouteUser.text(rs, R.id.route_search_notify));
        RouteSearchListActivity list = RouteUser.ok(RouteUser.next(rs), 10, 1);
        assertEquals("三里屯  10分钟", RouteUser.text(list, R.id.route_list_recent_view_bottom_notifybar));
        assertEquals("三里屯;10;1;1", SearchHistoryDBManager.getInstance().getAll(1)[0]);
        for (HouseSource h : RouteUser.allRows(list)) {
            // 10 minutes at 5 km/h is 5000 × 10 / 60 ≈ 833 m, so every house must be under 834 m.
            assertTrue(h.mOriginId + " at " + RouteUser.metres(h) + " m", RouteUser.metres(h) < 834);
        }
    }

    @Test
    public void commuteEntryOfTheSearchHistoryShowsItsRouteResultsAgain() throws Exception {
        MainActivity main = RouteUser.start();
        RouteSearchActivity rs = RouteUser.openCommute(main);
        RouteUser.keyword(rs, "国贸");
        RouteSearchListActivity list = RouteUser.ok(RouteUser.next(rs), 20, 0);
        List<Long> first = RouteUser.ids(RouteUser.allRows(list));
        assertEquals(17, first.size());
        // a later search elsewhere, at another time and speed
        RouteSearchActivity.dataBean.setTime(5);
        RouteSearchActivity.dataBean.setSpeed(2);
        RouteSearchActivity.dataBean.setLantitude(39.9333);

        // Row 4 of the Search tab is the history.
        RouteUser.searchRow(main, 4);
        SearchHistoryActivity history = RouteUser.follow(SearchHistoryActivity.class);
        ListView entries = (ListView) history.findViewById(R.id.search_history_list);
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        GroupManagerActivity group = RouteUser.follow(GroupManagerActivity.class);
        // GroupManagerActivity shows the list inside its LocalActivityManager, so the list is
        // taken from there.
        Activity shown = group.getLocalActivityManager().getCurrentActivity();
        assertTrue(String.valueOf(shown), shown instanceof RouteSearchListActivity);
        assertEquals("国贸  20分钟", RouteUser.text(shown, R.id.route_list_recent_view_bottom_notifybar));
        // Lists are compared, so the same houses must come back in the same order.
        assertEquals(first, RouteUser.ids(RouteUser.allRows(shown)));
    }

    @Test
    public void locateWithoutANetworkSaysSo() throws Exception {
        RouteSearchActivity rs = RouteUser.openCommute(RouteUser.start());
        AppHost.network(false);
        rs.findViewById(R.id.route_search_locate).performClick();
        // The network is back on before the assert, so the notice must have been set at the moment
        // of the click.
        AppHost.network(true);
        assertEquals("网络不可用，请检查网络连接", RouteUser.text(rs, R.id.route_search_notify));
    }

    @Test
    public void afterAFailedLocateATappedPlaceShowsItsAddress() throws Exception {
        RouteSearchActivity rs = RouteUser.openCommute(RouteUser.start());
        LocationManager lm = (LocationManager) rs.getSystemService(Context.LOCATION_SERVICE);
        // With no last known location from either provider, locating fails.
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        rs.findViewById(R.id.route_search_locate).performClick();
        AppHost.idle(1000);
        assertEquals("定位失败", RouteUser.text(rs, R.id.route_search_notify));
        RouteUser.tapMap(rs, 0.7f, 0.3f);
        assertEquals("当前位置：朝阳区建国门外大街", RouteUser.text(rs, R.id.route_search_notify));
    }
}
