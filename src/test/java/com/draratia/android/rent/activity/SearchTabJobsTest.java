/*
 * Runs each Search tab job end to end through SearchSteps. The jobs are choosing a city and the
 * rows it offers, the search box's keys, nearby results that widen and page, and area, subway and
 * keyword searches. They also cover the map's pins, bubbles and long press, the list filters and
 * their memory across restarts, the search history, following a search, and a house's detail.
 * Counts such as 6, 17 or 56 houses are those of the data the server returns around the fixed
 * positions used. Local helpers read row titles, communities and distances and find pins; shot()
 * saves screenshots at chosen points.
 */
package com.draratia.android.rent.activity;

import static com.draratia.android.rent.activity.SearchSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.draratia.android.map.CustomizedLocationOverlay;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.city.SelectCityActivity;
import com.draratia.android.rent.activity.city.SelectCitySecondActivity;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.activity.pointselect.DistrictSelectActivity;
import com.draratia.android.rent.activity.search.AllActivity;
import com.draratia.android.rent.activity.search.AllMapActivity;
import com.draratia.android.rent.activity.search.SearchHistoryActivity;
import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.SearchHouseData;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.view.RentItemizedOverlay;
import com.draratia.android.rent.view.SignCustomizedOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the Search tab, from the start as a user runs it (replacement server, map stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTabJobsTest {

    /**
     * The titles of the tab's SearchHouseData rows, in adapter order.
     */
    private static List<String> rows(SearchActivity s) {
        List<String> l = new ArrayList<String>();
        ListView list = list(s, R.id.search_house_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            l.add(((SearchHouseData) list.getAdapter().getItem(i)).getTitle());
        }
        return l;
    }

    private static List<String> communities(List<HouseSource> houses) {
        List<String> l = new ArrayList<String>();
        for (HouseSource h : houses) {
            l.add(h.mCommunity);
        }
        return l;
    }

    private static float metres(double lat, double lon, HouseSource h) {
        float[] d = new float[1];
        // distanceBetween writes the distance in metres into d[0].
        Location.distanceBetween(lat, lon, h.mLat, h.mLon, d);
        return d[0];
    }

    /**
     * The six rows shown for a city that has districts and subway lines.
     */
    private static final String[] ALL_ROWS = {"附近房源", "按区域找房", "按地铁找房", "通勤找房", "搜索历史", "发布房源"};

    @Test
    public void choosingACityShowsItAndItsSearchesAndARestartElsewhereOffersTheLocatedCity() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        assertEquals("北京", text(search, R.id.search_select_city));
        assertEquals(Arrays.asList(ALL_ROWS), rows(search));

        // a province's city, which has neither districts nor subway lines
        tap(search, R.id.search_select_city);
        SelectCityActivity cities = next(SelectCityActivity.class);
        // At the start, both the located city and the current city are 北京.
        assertEquals("北京", text(cities, R.id.city_gps_name));
        assertEquals("北京", text(cities, R.id.city_current_name));
        ListView provinces = list(cities, R.id.pcdz_list);
        tapRow(provinces, row(provinces, "广东"));
        SelectCitySecondActivity province = next(SelectCitySecondActivity.class);
        ListView guangdong = list(province, R.id.pcdz_list);
        tapRow(guangdong, row(guangdong, "佛山"));
        // The second-level picker sets RESULT_OK; the result is then delivered to
        // SelectCityActivity, which finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(province).getResultCode());
        shadowOf(cities).receiveResult(lastIntent, Activity.RESULT_OK, null);
        assertTrue(cities.isFinishing());
        comeBack(main);
        assertEquals("佛山", text(search, R.id.search_select_city));
        // A city without districts or lines drops the area and subway rows, leaving four.
        assertEquals(Arrays.asList("附近房源", "通勤找房", "搜索历史", "发布房源"), rows(search));

        // a municipality is chosen at once
        tap(search, R.id.search_select_city);
        cities = next(SelectCityActivity.class);
        tapRow(list(cities, R.id.pcdz_list), row(list(cities, R.id.pcdz_list), "上海"));
        // A municipality finishes the picker from its first list.
        assertTrue(cities.isFinishing());
        comeBack(main);
        assertEquals("上海", text(search, R.id.search_select_city));
        assertEquals(Arrays.asList(ALL_ROWS), rows(search));

        // leave the app; started again in Beijing it offers the located city
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        main = start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The chosen city differs from the located one, so the start offers a switch.
        assertTrue(offer.isShowing());
        assertEquals("定位到您在北京，是否切换到该城市？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        assertEquals("北京", text(searchTab(main), R.id.search_select_city));
    }

    /** A key typed while the tab's search box has the focus reaches it: delete takes the last letter. */
    @Test
    public void keysReachTheSearchBoxOfTheTab() throws Exception {
        MainActivity main = start();
        AutoCompleteTextView box = (AutoCompleteTextView) searchTab(main).findViewById(R.id.search_edittext);
        box.setText("国贸");
        // Caret at index 2, the end of the two-character text, so DEL removes the second
        // character.
        box.setSelection(2);
        assertTrue(box.requestFocus());
        // The key goes to MainActivity, not the box, so this checks that the host passes it on to
        // the tab's focused view.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("国", box.getText().toString());
    }

    @Test
    public void nearbyListsTheHousesAroundTheFixWideningThenPagingAndRefreshing() throws Exception {
        // standing at Beijing station, where no house is within 1 km
        MainActivity main = start(39.9029, 116.427);
        tapRow(list(searchTab(main), R.id.search_house_list_view), 0);
        AllActivity nearby = (AllActivity) shown(results());
        // The location has no house within 1 km, so the search widens to 2 km and a toast says so.
        assertEquals("已将搜索范围扩大到2公里", ShadowToast.getTextOfLatestToast());
        List<HouseSource> found = houses(nearby);
        assertEquals(10, found.size());
        for (int i = 0; i < found.size(); i++) {
            assertTrue(metres(39.9029, 116.427, found.get(i)) <= 2000);
            // Sorted by distance: each house is no nearer than the one before it.
            assertTrue(i == 0 || metres(39.9029, 116.427, found.get(i - 1)) <= metres(39.9029, 116.427, found.get(i)));
        }
        assertEquals("2000米", text(nearby, R.id.all_list_filter_distance));

        // 5 km: 56 houses, a page of 20 at a time as the list reaches its end
        tap(nearby, R.id.all_list_filter_distance);
        ((RadioButton) popup().findViewById(R.id.radio_distance_5km)).performClick();
        AppHost.idle(1500);
        ListView list = resultList(nearby);
        assertEquals(20, houses(list).size());
        // Each scroll to the last row loads a page: 20 becomes 40, then 56, and a third scroll
        // stays at 56 once all are loaded.
        int[] pages = {40, 56, 56};
        for (int page : pages) {
            list.setSelection(list.getCount() - 1);
            AppHost.idle(1500);
            assertEquals(page, houses(list).size());
        }
        assertEquals(View.VISIBLE, nearby.findViewById(R.id.add_focus_foot_view).getVisibility());

        // pulled down at the top, the list starts again from its first page
        list.setSelection(0);
        AppHost.idle(300);
        AppHost.pullDown(nearby.findViewById(R.id.all_list_listsearch_list));
        AppHost.idle(1500);
        assertEquals(20, houses(list).size());
        // After the pull, the first row is the same nearest house the first search found.
        assertEquals(found.get(0).mOriginId, houses(list).get(0).mOriginId);
    }

    @Test
    public void aDistrictOrItsZoneOrTheWholeCityListsTheHousesThere() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        tapRow(list(search, R.id.search_house_list_view), 1);
        DistrictSelectActivity picker = next(DistrictSelectActivity.class);
        ListView districts = list(picker, R.id.point_select_lv_group);
        // Row 0 of the district list is the whole city; row 0 of the zone list is any zone.
        assertEquals("全北京", districts.getAdapter().getItem(0));
        tapRow(districts, row(districts, "朝阳"));
        ListView zones = list(picker, R.id.point_select_lv_child);
        assertEquals("不限", zones.getAdapter().getItem(0));
        tapRow(zones, row(zones, "三里屯"));
        AllActivity area = (AllActivity) shown(results());
        // The results intent carries district and zone joined by ";" in flag_add.
        assertEquals("朝阳;三里屯", lastIntent.getStringExtra("flag_add"));
        assertEquals("三里屯", text(area, R.id.all_list_filter_distance));
        assertEquals(10, houses(area).size());
        // containsAll lets each community be either of the two, so a page showing only one still
        // passes.
        assertTrue(new HashSet<String>(Arrays.asList("三里屯家园", "三里屯嘉园")).containsAll(communities(houses(area))));

        // another district and zone in the results' filter
        tap(area, R.id.all_list_filter_distance);
        ListView others = (ListView) popup().findViewById(R.id.point_select_lv_group);
        tapPopupRow(R.id.point_select_lv_group, row(others, "海淀"));
        tapPopupRow(R.id.point_select_lv_child, row((ListView) popup().findViewById(R.id.point_select_lv_child), "中关村"));
        assertEquals("中关村", text(area, R.id.all_list_filter_distance));
        assertEquals(10, houses(area).size());
        assertTrue(new HashSet<String>(Arrays.asList("中关村家园", "中关村嘉园")).containsAll(communities(houses(area))));

        // a whole district, paged to its end: each of its houses once
        ListView district = resultList(area(search, "朝阳", "不限"));
        int shownRows;
        // Scrolls to the last row until the row count stops growing, which means no page is left.
        do {
            shownRows = district.getCount();
            district.setSelection(shownRows - 1);
            AppHost.idle(1500);
        } while (district.getCount() > shownRows);
        Set<Long> ids = new HashSet<Long>();
        for (HouseSource h : houses(district)) {
            // Set.add returns false on a repeat, which fails with that id in the message.
            assertTrue(h.mOriginId + " twice", ids.add(h.mOriginId));
        }
        assertEquals(43, ids.size());

        // the whole city, any zone
        tapRow(list(search, R.id.search_house_list_view), 1);
        picker = next(DistrictSelectActivity.class);
        // Zone row 0 tapped without picking a district gives the whole city, as the 全北京 label
        // below confirms.
        tapRow(list(picker, R.id.point_select_lv_child), 0);
        AllActivity city = (AllActivity) shown(results());
        assertEquals("全北京", text(city, R.id.all_list_filter_distance));
        assertEquals(20, houses(city).size());
        Set<String> places = new HashSet<String>();
        for (HouseSource h : houses(city)) {
            // The first two characters of each community name are taken as its place; more than 5
            // different ones shows the page is spread across the city.
            places.add(h.mCommunity.substring(0, 2));
        }
        assertTrue(places.toString(), places.size() > 5);
    }

    @Test
    public void aSubwayStationListsTheHousesNearIt() throws Exception {
        MainActivity main = start();
        ListView stations = subwayStations(searchTab(main), "地铁10号线");
        assertEquals("[海淀黄庄, 知春路, 三元桥, 团结湖, 国贸, 双井]", items(stations));
        tapRow(stations, row(stations, "国贸"));
        AllActivity near = (AllActivity) shown(results());
        assertEquals("国贸", text(near, R.id.all_list_filter_distance));
        List<HouseSource> found = houses(near);
        assertEquals(17, found.size());
        for (HouseSource h : found) {
            // Every house lies within 1000 m of 39.9084, 116.4609, with its community as the
            // failure message.
            assertTrue(h.mCommunity, metres(39.9084, 116.4609, h) <= 1000);
        }
    }

    private static String items(ListView l) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            items.add(l.getAdapter().getItem(i));
        }
        return items.toString();
    }

    /** The search box of the Search tab, touched: it opens the keyword screen, once. */
    private static AutoCompleteTextView keywordBox(SearchActivity search) {
        // A touch, not a click, opens the keyword screen; nextStarted() must then be null so that
        // exactly one screen was started.
        finger(search.findViewById(R.id.search_text_view), 50);
        SearchAutoCompleteActivity keyword = next(SearchAutoCompleteActivity.class);
        assertNull(AppHost.nextStarted());
        AutoCompleteTextView box = (AutoCompleteTextView) keyword.findViewById(R.id.search_edittext);
        // Clicking the box opens its drop-down, which lists earlier keywords while the box is
        // empty.
        box.performClick();
        AppHost.idle(300);
        return box;
    }

    private static void tapDropDown(AutoCompleteTextView box, String item) {
        assertTrue(box.isPopupShowing());
        // mPopup is AutoCompleteTextView's private ListPopupWindow, read by reflection to reach
        // the drop-down rows.
        ListPopupWindow dropDown = ReflectionHelpers.getField(box, "mPopup");
        tapRow(dropDown.getListView(), row(dropDown.getListView(), item));
    }

    @Test
    public void aKeywordWithSuggestionsOrFromItsHistoryListsTheHousesThatMatch() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        AutoCompleteTextView box = keywordBox(search);
        box.setText("三里");
        // The 1000 ms wait gives the suggestions for 三里 time to arrive.
        AppHost.idle(1000);
        assertEquals("[三里屯, 三里屯嘉园, 三里屯家园]", items(ReflectionHelpers.<ListPopupWindow>getField(box, "mPopup").getListView()));
        tapDropDown(box, "三里屯家园");
        AllActivity found = (AllActivity) shown(results());
        assertEquals("[三里屯家园, 三里屯家园, 三里屯家园, 三里屯家园, 三里屯家园]", communities(houses(found)).toString());

        box = keywordBox(search);
        box.setText("双井");
        // The commit button searches the typed text as it is, without a suggestion.
        tap((Activity) box.getContext(), R.id.search_commit);
        found = (AllActivity) shown(results());
        assertEquals("[双井家园, 双井家园, 双井家园, 双井家园, 双井家园]", communities(houses(found)).toString());

        // the earlier keywords, newest first, when the box is empty
        box = keywordBox(search);
        // Newest first: 双井 was searched after 三里屯家园.
        assertEquals("[双井, 三里屯家园]", items(ReflectionHelpers.<ListPopupWindow>getField(box, "mPopup").getListView()));
        tapDropDown(box, "三里屯家园");
        found = (AllActivity) shown(results());
        assertEquals(5, houses(found).size());
        assertEquals("三里屯家园", houses(found).get(0).mCommunity);
    }

    /** The nearby results around the host's fix (国贸) and their map. */
    private static AllMapActivity nearbyMap(MainActivity main) {
        tapRow(list(searchTab(main), R.id.search_house_list_view), 0);
        GroupManagerActivity group = results();
        tap(shown(group), R.id.all_list_title_map);
        AppHost.idle(1500);
        return (AllMapActivity) shown(group);
    }

    private static RentItemizedOverlay pins(MapView map) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof RentItemizedOverlay) {
                return (RentItemizedOverlay) o;
            }
        }
        throw new AssertionError("no pins");
    }

    /** A finger on a pin, right on its point, and the bubble it opens. */
    private static View tapPin(MapView map, int i) {
        // The pin's geo point converted to map pixels, plus the map's offset in its window, gives
        // the point to press.
        Point p = map.getProjection().toPixels(pins(map).getItem(i).getPoint(), null);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        press(map.getRootView(), at[0] + p.x, at[1] + p.y, 50);
        // The bubble is taken as the map's first child.
        return map.getChildAt(0);
    }

    @Test
    public void theMapShowsCommunityPinsWithABubbleAndALongPressSearchesThere() throws Exception {
        MainActivity main = start();
        AllMapActivity map = nearbyMap(main);
        MapView view = (MapView) map.findViewById(R.id.all_map_recent_map);
        List<Class<?>> layers = new ArrayList<Class<?>>();
        for (Overlay o : view.getOverlays()) {
            layers.add(o.getClass());
        }
        // The overlays in drawing order: the location layer, then pins, then the sign layer.
        assertEquals(Arrays.<Class<?>>asList(CustomizedLocationOverlay.class, RentItemizedOverlay.class,
                SignCustomizedOverlay.class), layers);
        assertEquals(2, pins(view).size());

        View bubble = tapPin(view, 0);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.container).getVisibility());
        assertEquals("国贸家园", ((TextView) bubble.findViewById(R.id.overlay_title)).getText().toString());
        assertEquals("有 6 套房源符合条件", ((TextView) bubble.findViewById(R.id.overlay_fit)).getText().toString());
        shot(map, "map-bubble");

        // a long press south-west of here searches around the pressed point
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The pressed point is read from the projection before the press, while the map has not
        // yet moved to the new search.
        GeoPoint pressed = view.getProjection().fromPixels(120, 850);
        press(view.getRootView(), at[0] + 120, at[1] + 850, 1000);
        AppHost.idle(1500);
        assertEquals(RentData.CURRENT_CITY_TYPE_LONGPRESS, RentData.getCurrentCityType());
        // Stored coordinates are degrees, so the E6 integers are divided by 1E6 and compared
        // within 1E-6.
        assertEquals(pressed.getLatitudeE6() / 1E6, RentData.getLocationLat(map), 1E-6);
        assertEquals(pressed.getLongitudeE6() / 1E6, RentData.getLocationLon(map), 1E-6);
        assertEquals(pressed.getLatitudeE6(), view.getMapCenter().getLatitudeE6());
        RentItemizedOverlay there = pins(view);
        for (int i = 0; i < there.size(); i++) {
            float[] d = new float[1];
            GeoPoint pin = there.getItem(i).getPoint();
            Location.distanceBetween(pressed.getLatitudeE6() / 1E6, pressed.getLongitudeE6() / 1E6,
                    pin.getLatitudeE6() / 1E6, pin.getLongitudeE6() / 1E6, d);
            // Pins may lie up to 1.5 times the search offset from the pressed point, while the
            // list's houses checked below must be within the offset itself.
            assertTrue(d[0] <= 1.5 * RentData.getSearchOffset());
        }
        shot(map, "map-long-press");

        // back to the list, which now holds the houses around that point
        tap(map, R.id.all_map_title_list);
        // The map's parent is the group, whose current activity after the tap is the list.
        AllActivity list = (AllActivity) shown((GroupManagerActivity) map.getParent());
        List<HouseSource> found = houses(list);
        assertFalse(found.isEmpty());
        for (HouseSource h : found) {
            assertTrue(metres(RentData.getLocationLat(map), RentData.getLocationLon(map), h) <= RentData.getSearchOffset());
        }
    }

    @Test
    public void aCommunityBubbleListsItsHousesWhichOpenTheirDetail() throws Exception {
        // at 朝阳门, whose nearest community 东直门家园 has no pictures
        MainActivity main = start(39.924, 116.435);
        MapView view = (MapView) nearbyMap(main).findViewById(R.id.all_map_recent_map);
        // mCommList is a private field read by reflection; the loop finds the index of 东直门家园 and
        // throws IndexOutOfBoundsException if it is absent.
        List<Community> pinned = ReflectionHelpers.getField(pins(view), "mCommList");
        int pin = 0;
        while (!"东直门家园".equals(pinned.get(pin).mName)) {
            pin++;
        }
        View bubble = tapPin(view, pin);
        assertEquals("东直门家园", ((TextView) bubble.findViewById(R.id.overlay_title)).getText().toString());
        AppHost.idle(1000);
        // A community with no pictures shows the default cell drawable.
        assertEquals(R.drawable.defaut_cell_pic,
                shadowOf(((ImageView) bubble.findViewById(R.id.overlay_pic)).getDrawable()).getCreatedFromResId());
        // The bubble's container opens a ResultActivity for that community.
        bubble.findViewById(R.id.container).performClick();
        ResultActivity community = next(ResultActivity.class);
        AppHost.idle(1500);
        assertEquals("东直门家园", text(community, R.id.result_title));
        List<HouseSource> found = houses(list(community, R.id.result_view_list));
        assertEquals(Collections.nCopies(5, "东直门家园"), communities(found));
        tapRow(list(community, R.id.result_view_list), 1);
        Intent detail = AppHost.nextStarted();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent's origin_id is that of the house in row 1.
        assertEquals(found.get(1).mOriginId, detail.getLongExtra("origin_id", 0));
    }

    private static AllActivity nearbyResults(MainActivity main) {
        tapRow(list(searchTab(main), R.id.search_house_list_view), 0);
        return (AllActivity) shown(results());
    }

    /**
     * Every house must meet all four filters (within 1000 m, 5000 to 8000, agency, rent type 0),
     * and each label must show its filter.
     */
    private static void assertFiltered(AllActivity nearby) {
        List<HouseSource> found = houses(nearby);
        assertFalse(found.isEmpty());
        for (HouseSource h : found) {
            assertTrue(metres(AppHost.LAT, AppHost.LON, h) <= 1000);
            assertTrue(h.mPrice >= 5000 && h.mPrice <= 8000);
            assertEquals("中介", h.mAgency);
            assertEquals(0, h.mRentType);
        }
        assertEquals(3, found.size());
        assertEquals("1000米", text(nearby, R.id.all_list_filter_distance));
        assertEquals("5000-8000元", text(nearby, R.id.all_list_filter_price));
        // The more-filter label is shortened with "...".
        assertEquals("中介...", text(nearby, R.id.all_list_filter_more));
    }

    @Test
    public void eachFilterSearchesAgainAndIsRememberedAfterARestart() throws Exception {
        AllActivity nearby = nearbyResults(start());
        // Six houses before the 1 km filter is chosen; 17 after it.
        assertEquals(6, houses(nearby).size());

        tap(nearby, R.id.all_list_filter_distance);
        ((RadioButton) popup().findViewById(R.id.radio_distance_1km)).performClick();
        AppHost.idle(1500);
        assertEquals(17, houses(nearby).size());

        // the city's price ladder
        tap(nearby, R.id.all_list_filter_price);
        ListView prices = (ListView) popup().findViewById(R.id.list_popup_view_price);
        assertEquals("[不限, 1000 元以下, 1000-1500 元, 1500-2000 元, 2000-2500 元, 2500-3000 元, 3000-4000 元, "
                + "4000-5000 元, 5000-8000 元, 8000 元以上]", items(prices));
        tapPopupRow(R.id.list_popup_view_price, row(prices, "5000-8000 元"));
        assertEquals(4, houses(nearby).size());

        // whole flats offered by agencies
        tap(nearby, R.id.all_list_filter_more);
        popup().findViewById(R.id.popup_more_angecy_angecy).performClick();
        popup().findViewById(R.id.popup_more_rent_all).performClick();
        // OK applies both choices in one search.
        popup().findViewById(R.id.popup_view_more_ok).performClick();
        AppHost.idle(1500);
        assertFiltered(nearby);
        shot(nearby, "filters");

        // A new start and new nearby results show the same filters, kept across the restart.
        assertFiltered(nearbyResults(start()));
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theHistoryListsTodaysSearchesRepeatsOneWithItsFilterAndDeletesOne() throws Exception {
        MainActivity main = start();
        SearchActivity search = searchTab(main);
        AllActivity sanlitun = area(search, "朝阳", "三里屯");
        tap(sanlitun, R.id.all_list_filter_price);
        ListView prices = (ListView) popup().findViewById(R.id.list_popup_view_price);
        tapPopupRow(R.id.list_popup_view_price, row(prices, "5000-8000 元"));
        assertEquals(2, houses(sanlitun).size());

        // Row 4 of the tab is the search history.
        tapRow(list(search, R.id.search_house_list_view), 4);
        SearchHistoryActivity history = next(SearchHistoryActivity.class);
        ListView entries = list(history, R.id.search_history_list);
        AppHost.idle(100);
        // Two entries, newest first: the search with the price filter, then the plain area search.
        assertEquals(2, entries.getAdapter().getCount());
        assertEquals("朝阳 + 三里屯", rowText(entries, 0, R.id.search_history_description));
        assertEquals("5000-8000元", rowText(entries, 0, R.id.search_history_filter));
        assertTrue(rowText(entries, 0, R.id.text_week).startsWith("今天"));
        // Only a day's first row shows the day header; the second row's header is GONE.
        assertEquals(View.VISIBLE, entries.getChildAt(0).findViewById(R.id.text_title_time).getVisibility());
        assertEquals("朝阳 + 三里屯", rowText(entries, 1, R.id.search_history_description));
        assertEquals(View.GONE, entries.getChildAt(1).findViewById(R.id.text_title_time).getVisibility());
        shot(history, "history");

        // the search without the price filter, again
        tapRow(entries, 1);
        AllActivity again = (AllActivity) shown(results());
        // A high price of 0 and the 不限 label show that the later price filter was not carried into
        // this repeat.
        assertEquals(0, RentData.getHouseFilter(again).getHightPrice());
        assertEquals("不限", text(again, R.id.all_list_filter_price));
        assertEquals(10, houses(again).size());

        // a long press deletes an entry
        entries.getChildAt(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除这条搜索历史吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals(1, entries.getAdapter().getCount());
        assertEquals(1, SearchHistoryDBManager.getInstance().getAll().size());
    }

    private static List<FollowEntry> follows() {
        List<FollowEntry> l = FollowEntryDBManager.getInstance().query(10, 0);
        // query may return null, which is turned into an empty list.
        return l == null ? new ArrayList<FollowEntry>() : l;
    }

    /** The follow dialog: its name set to the text given, then confirmed. */
    private static Dialog follow(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A null name leaves the dialog's default name in place.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.address)).setText(name);
        }
        dialog.findViewById(R.id.positiveButton).performClick();
        AppHost.idle(100);
        return dialog;
    }

    @Test
    public void aSearchIsFollowedUnderANameButNotAnEmptyOneFromTheListItsEndAndTheMap() throws Exception {
        MainActivity main = start();
        AllActivity sanlitun = area(searchTab(main), "朝阳", "三里屯");
        tap(sanlitun, R.id.all_list_attention);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The default name is district and zone joined by "+".
        assertEquals("朝阳+三里屯", ((EditText) dialog.findViewById(R.id.address)).getText().toString());
        // A whitespace-only name is refused: the toast shows, the dialog stays open and nothing is
        // saved.
        follow("  ");
        assertEquals("关注名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(follows().isEmpty());
        follow("三里屯的房子");
        assertFalse(dialog.isShowing());
        // The query lists the newest entry first, as get(0) after the map follow also shows.
        FollowEntry area = follows().get(0);
        assertEquals("三里屯的房子", area.mAlias);
        assertEquals(FollowEntry.TYPE_AREA, area.mType);
        assertEquals("朝阳", area.mParent);
        assertEquals("三里屯", area.mChild);

        // at the end of the list
        ListView list = resultList(sanlitun);
        list.setSelection(list.getCount() - 1);
        AppHost.idle(300);
        assertEquals(View.VISIBLE, sanlitun.findViewById(R.id.add_focus_foot_view).getVisibility());
        tap(sanlitun, R.id.focus_list_foot_btn);
        // The list-end button follows the same search again under its default name, giving a
        // second entry.
        follow(null);
        assertEquals(2, follows().size());

        // on the map: the communities shown
        tap(sanlitun, R.id.all_list_title_map);
        AppHost.idle(1500);
        AllMapActivity map = (AllMapActivity) shown((GroupManagerActivity) sanlitun.getParent());
        tap(map, R.id.all_map_attention);
        follow("三里屯地图");
        FollowEntry onMap = follows().get(0);
        assertEquals("三里屯地图", onMap.mAlias);
        assertEquals(FollowEntry.TYPE_MAP, onMap.mType);
        // mCommunities is a string that holds the names of the communities shown on the map.
        assertTrue(onMap.mCommunities, onMap.mCommunities.contains("三里屯家园"));
    }

    @Test
    public void aResultOpensTheDetailOfThatHouse() throws Exception {
        AllActivity nearby = nearbyResults(start());
        HouseSource second = houses(nearby).get(1);
        tapRow(resultList(nearby), 1);
        ItemDetailActivity detail = next(ItemDetailActivity.class);
        // The detail intent carries the house's origin_id, its community as commName and the city.
        assertEquals(second.mOriginId, lastIntent.getLongExtra("origin_id", 0));
        assertEquals(second.mCommunity, lastIntent.getStringExtra("commName"));
        assertEquals("北京", lastIntent.getStringExtra("city"));
        AppHost.idle(1500);
        assertEquals(second.mTitle, text(detail, R.id.source_detail_article_title));
        shot(detail, "detail");
    }
}
