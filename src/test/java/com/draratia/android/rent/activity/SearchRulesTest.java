/*
 * Checks rules the Search tab's flows depend on, each test starting the app anew through
 * SearchSteps. A map search that gets no answer is marked for a retry from the notify bar. History
 * entries for the same search on the same day merge, and route entries take their name from their
 * address. Filtered searches are stored under the station chosen in the results filter. Other
 * tests cover the subway filter after a district pick, cities without districts or lines, nearby
 * in a city other than the located one, duplicate-free refreshes, an unknown city's area picker
 * and the offline map.
 */
package com.draratia.android.rent.activity;

import static com.draratia.android.rent.activity.SearchSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.city.SelectCityActivity;
import com.draratia.android.rent.activity.city.SelectCitySecondActivity;
import com.draratia.android.rent.activity.pointselect.DistrictSelectActivity;
import com.draratia.android.rent.activity.search.AllActivity;
import com.draratia.android.rent.activity.search.AllMapActivity;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.view.PopupView;
import com.draratia.android.rent.view.RentItemizedOverlay;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the Search tab's jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchRulesTest {

    @Test
    public void aMapSearchTheServerLeavesUnansweredFor15sCanBeRetriedFromTheNotifyBar() throws Exception {
        MainActivity main = start();
        tapRow(list(searchTab(main), R.id.search_house_list_view), 0);
        GroupManagerActivity group = results();

        // a server that takes the requests and never answers
        server.SampleServer.stop();
        // Bound to the server's port on loopback with a backlog of 50, this socket accepts
        // connections but never reads or writes, so every request stays open until some timeout
        // ends it.
        ServerSocket silent = new ServerSocket(server.SampleServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
        List<Socket> held = new ArrayList<Socket>();
        // accept() throws once silent is closed, which ends the loop; accepted sockets are kept in
        // held so they stay open.
        Thread taker = new Thread(() -> {
            try {
                while (true) {
                    held.add(silent.accept());
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread cannot keep the JVM alive if the accept loop were ever left running.
        taker.setDaemon(true);
        taker.start();
        AllMapActivity map;
        try {
            tap(shown(group), R.id.all_list_title_map);
            map = (AllMapActivity) shown(group);
            TextView bar = (TextView) map.findViewById(R.id.all_map_recent_view_bottom_notifybar);
            AppHost.idle(2000);
            assertEquals("正在获取房源…", bar.getText().toString());
            AppHost.idle(5000); // past the watchdog's 15 s of the map's clock, before the request's own 20 s
            // This status value marks the search as one to start again, which the watchdog must
            // set before the request's own timeout.
            assertEquals(AllMapActivity.RESUME_START_SEARCH_THREAD, map.mNetworkOnResumeStatus);
        } finally {
            silent.close();
            // join() runs before held is read, so the list is only iterated after the taker thread
            // has stopped adding to it.
            taker.join();
            for (Socket s : held) {
                s.setSoLinger(true, 0); // reset: no TIME_WAIT left on the server's port
                s.close();
            }
            server.SampleServer.start();
        }
        // With the server back, a tap on the notify bar runs the search again.
        map.findViewById(R.id.all_map_recent_view_bottom_notifybar).performClick();
        AppHost.idle(1500);
        int pins = 0;
        for (Overlay o : ((MapView) map.findViewById(R.id.all_map_recent_map)).getOverlays()) {
            // Overlays other than RentItemizedOverlay add 0, so pins counts the items of the pin
            // layers only.
            pins += o instanceof RentItemizedOverlay ? ((RentItemizedOverlay) o).size() : 0;
        }
        assertEquals(2, pins);
    }

    @Test
    public void theSameSearchAgainTheSameDayUpdatesItsHistoryEntry() throws Exception {
        start();
        SearchHistoryDBManager db = SearchHistoryDBManager.getInstance();
        // Two inserts that differ only in latitude: the second replaces the first, leaving one
        // entry that holds 3990900.
        int[] lats = {3990842, 3990900};
        for (int lat : lats) {
            SearchHistoryData d = new SearchHistoryData();
            d.setCity("北京;2024-05-01,星期三,0:0:0:0:0:0:0:11:0");
            d.setAddress("朝阳区建国门外大街");
            d.setLatitude(lat);
            d.setLongitude(11646086);
            d.setType(0);
            db.insert(d);
        }
        List<SearchHistoryData> all = db.getAll();
        assertEquals(1, all.size());
        assertEquals(3990900, all.get(0).getLatitude());
    }

    /** A route entry whose address has no ";" parts is named by its address, as it is shown. */
    @Test
    public void aRouteEntryWithoutItsPartsIsNamedByItsAddress() {
        SearchHistoryData d = new SearchHistoryData();
        d.setType(1);
        d.setAddress("国贸");
        assertEquals("国贸", d.getNotifyAddress());
    }

    @Test
    public void aStationChosenInTheResultsFilterIsTheOneItsFilteredSearchesAreRememberedBy() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        ListView line10 = subwayStations(search, "地铁10号线");
        tapRow(line10, row(line10, "国贸"));
        AllActivity near = (AllActivity) shown(results());

        // another line and station in the results' filter, then a price
        tap(near, R.id.all_list_filter_distance);
        tapPopupRow(R.id.point_select_lv_group, 0);
        ListView stations = (ListView) popup().findViewById(R.id.point_select_lv_child);
        tapPopupRow(R.id.point_select_lv_child, row(stations, "王府井"));
        assertEquals("王府井", text(near, R.id.all_list_filter_distance));
        tap(near, R.id.all_list_filter_price);
        ListView prices = (ListView) popup().findViewById(R.id.list_popup_view_price);
        tapPopupRow(R.id.list_popup_view_price, row(prices, "5000-8000 元"));

        // Each stored entry is read as its display address plus the price from its own filter.
        List<String> entries = new ArrayList<String>();
        for (SearchHistoryData d : SearchHistoryDBManager.getInstance().getAll()) {
            entries.add(d.getDisplayAddress() + " " + d.getFilter(near).getDisplayPrice(near));
        }
        assertEquals("[1号线 + 王府井站 5000-8000元, 1号线 + 王府井站 不限, 10号线 + 国贸站 不限]", entries.toString());
    }

    @Test
    public void theSubwayFilterOpensAfterADistrictFurtherDownTheListWasPicked() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        // The district picked in the area results' filter, 西城, lies further down the group list
        // than 朝阳.
        tap(area(search, "朝阳", "三里屯"), R.id.all_list_filter_distance);
        tapPopupRow(R.id.point_select_lv_group, row((ListView) popup().findViewById(R.id.point_select_lv_group), "西城"));
        tapPopupRow(R.id.point_select_lv_child, 0);
        ListView line10 = subwayStations(search, "地铁10号线");
        tapRow(line10, 0);
        AllActivity near = (AllActivity) shown(results());
        tap(near, R.id.all_list_filter_distance);
        // The station results' distance filter must open with its 4 groups in spite of the earlier
        // district pick.
        assertEquals(4, ((ListView) popup().findViewById(R.id.point_select_lv_group)).getCount());
    }

    @Test
    public void theDistrictAndSubwayFiltersOfACityWithoutThemStayClosed() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        tap(search, R.id.search_select_city);
        SelectCityActivity cities = next(SelectCityActivity.class);
        tapRow(list(cities, R.id.pcdz_list), row(list(cities, R.id.pcdz_list), "广东"));
        SelectCitySecondActivity province = next(SelectCitySecondActivity.class);
        tapRow(list(province, R.id.pcdz_list), row(list(province, R.id.pcdz_list), "佛山"));
        // The province screen's result is handed back to SelectCityActivity, with the intent that
        // next() recorded as the request.
        shadowOf(cities).receiveResult(lastIntent, Activity.RESULT_OK, null);
        comeBack(main);
        View anchor = search.findViewById(R.id.search_select_city);
        PopupView filter = new PopupView(search, null);     // the results screens' filter
        // For both the district and subway types, show() in a city without them leaves the popup
        // hidden and the anchor unselected.
        for (int type : new int[] {PopupView.POPUP_VIEW_TYPE_DISTRACT, PopupView.POPUP_VIEW_TYPE_SUBWAY}) {
            filter.setViewType(type);
            filter.show(anchor);
            assertFalse(filter.isShow() || anchor.isSelected());
        }
    }

    @Test
    public void nearbyInAChosenCityThatIsNotTheLocatedOneAsksForTheCityInstead() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        tap(search, R.id.search_select_city);
        SelectCityActivity cities = next(SelectCityActivity.class);
        // 上海 is picked from the first list, with no second-level screen.
        tapRow(list(cities, R.id.pcdz_list), row(list(cities, R.id.pcdz_list), "上海"));
        comeBack(main);
        tapRow(list(search, R.id.search_house_list_view), 0);
        // Nearby starts no results screen here; a dialog asking for a city appears instead.
        assertNull(AppHost.nextStarted());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法定位到您所在的城市，请设置城市", shadowOf(ask).getMessage().toString());
        // The negative button is what opens SelectCityActivity, which next() then launches.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        next(SelectCityActivity.class);
    }

    @Test
    public void aRefreshOfNearbyLocatesAgainAndListsEachHouseOnce() throws Exception {
        MainActivity main = start();
        tapRow(list(searchTab(main), R.id.search_house_list_view), 0);
        AllActivity nearby = (AllActivity) shown(results());
        // The refresh bar locates again and searches anew before the ids are read.
        tap(nearby, R.id.all_list_refresh_bar);
        AppHost.idle(1500);
        List<Long> ids = new ArrayList<Long>();
        for (HouseSource h : houses(nearby)) {
            ids.add(h.mOriginId);
        }
        // A set of the same ids is smaller if any house appears twice; the id list is the failure
        // message.
        assertEquals(ids.toString(), new HashSet<Long>(ids).size(), ids.size());
    }

    @Test
    public void theAreaPickerOfACityTheAddressBookLacksOpensEmpty() throws Exception {
        MainActivity main = start();
        // 拉萨 is set as the current city directly, without going through the city picker.
        RentData.setCurrentCity(main, "拉萨");
        DistrictSelectActivity picker = AppHost.launch(DistrictSelectActivity.class, new Intent());
        assertEquals(0, list(picker, R.id.point_select_lv_group).getCount());
    }

    @Test
    public void theMapOpenedOfflineSaysTheNetworkIsDown() throws Exception {
        MainActivity main = start();
        tapRow(list(searchTab(main), R.id.search_house_list_view), 0);
        GroupManagerActivity group = results();
        // The network is off only while the map opens, so the message comes from opening it; it is
        // back on before the assertion.
        AppHost.network(false);
        tap(shown(group), R.id.all_list_title_map);
        AppHost.network(true);
        assertEquals("网络不可用，点击重试", text(shown(group), R.id.all_map_recent_view_bottom_notifybar));
    }
}
