package com.draratia.android.rent.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.pointselect.DistrictSelectActivity;
import com.draratia.android.rent.activity.pointselect.SubwaySelectActivity;
import com.draratia.android.rent.activity.search.AllActivity;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.PCDZAddress;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/** Steps of the Search tab's jobs, as a user takes them. */
final class SearchSteps {

    /** The intent of the screen last opened with next(). */
    static Intent lastIntent;

    private SearchSteps() {
    }

    /** A new start of the app (new process, launcher, splash), showing the Search tab. */
    static MainActivity start() throws Exception {
        // The host's default fix.
        return start(AppHost.LAT, AppHost.LON);
    }

    /** A new start of the app, the host's location fix at lat, lon. */
    static MainActivity start(double lat, double lon) throws Exception {
        AppHost.prepare();
        AppHost.setLocation(lat, lon);
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        // A short wait: enough for the Search tab to show. Tests wait further where they need to.
        AppHost.idle(500);
        return main;
    }

    static SearchActivity searchTab(MainActivity main) {
        return (SearchActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /** A tap on the list's row at the given position. */
    static void tapRow(ListView list, int position) {
        // getChildAt counts only visible children, hence the offset by the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        AppHost.idle(100);
    }

    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
        AppHost.idle(100);
    }

    /** A finger put down on the view's middle and lifted after the given time, through its window. */
    static void finger(View v, long holdMillis) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates, because the event is dispatched at the root view.
        press(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, holdMillis);
    }

    /** A finger at x, y of the window that holds root. */
    static void press(View root, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time, so the two events form one gesture. The hold between
        // them decides between a tap and a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHost.idle(holdMillis);
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(100);
    }

    /** The screen the app asked for (AppHost.launchNext), its intent kept as lastIntent. */
    static <T extends Activity> T next(Class<T> cls) {
        // Peeked, not taken, so launchNext still finds the intent.
        lastIntent = shadowOf(AppHost.app()).peekNextStartedActivity();
        return AppHost.launchNext(cls);
    }

    /** The results of a district and zone picked on the Search tab. */
    static AllActivity area(SearchActivity search, String district, String zone) {
        // Row 1 of the Search tab is the area search.
        tapRow(list(search, R.id.search_house_list_view), 1);
        DistrictSelectActivity picker = next(DistrictSelectActivity.class);
        ListView districts = list(picker, R.id.point_select_lv_group);
        tapRow(districts, row(districts, district));
        ListView zones = list(picker, R.id.point_select_lv_child);
        tapRow(zones, row(zones, zone));
        return (AllActivity) shown(results());
    }

    /** The Search tab's subway row, then the line picked: the picker's list of its stations. */
    static ListView subwayStations(SearchActivity search, String line) {
        // Row 2 is the subway search.
        tapRow(list(search, R.id.search_house_list_view), 2);
        SubwaySelectActivity picker = next(SubwaySelectActivity.class);
        ListView lines = list(picker, R.id.point_select_lv_group);
        tapRow(lines, row(lines, line));
        return list(picker, R.id.point_select_lv_child);
    }

    /** The user leaves the activity for another screen and comes back to it. */
    static void comeBack(Activity a) {
        // A bare Instrumentation drives pause and resume directly, so the resume code runs without
        // another screen in between.
        Instrumentation os = new Instrumentation();
        os.callActivityOnPause(a);
        os.callActivityOnResume(a);
        AppHost.idle(300);
    }

    /** The result screen the app opened (a GroupManagerActivity), once its search has answered. */
    static GroupManagerActivity results() {
        GroupManagerActivity g = next(GroupManagerActivity.class);
        // 1.5 s for the result screen's first search to answer.
        AppHost.idle(1500);
        return g;
    }

    static Activity shown(GroupManagerActivity g) {
        return g.getLocalActivityManager().getCurrentActivity();
    }

    static ListView resultList(Activity all) {
        // The pull-to-refresh view wraps the ListView that holds the rows.
        return ((PullToRefreshListView) all.findViewById(R.id.all_list_listsearch_list)).getAdapterView();
    }

    /** The houses a result list shows. */
    static List<HouseSource> houses(ListView list) {
        List<HouseSource> l = new ArrayList<HouseSource>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows that are not houses are skipped.
            if (a.getItem(i) instanceof HouseSource) {
                l.add((HouseSource) a.getItem(i));
            }
        }
        return l;
    }

    static List<HouseSource> houses(AllActivity all) {
        return houses(resultList(all));
    }

    /** The position of the row whose item reads as the given text. */
    static int row(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // Address items are matched by name, and all others by their string form.
            if (text.equals(o instanceof PCDZAddress ? ((PCDZAddress) o).getName() : String.valueOf(o))) {
                return i;
            }
        }
        // Fail here rather than return -1, which would make a later tap miss.
        throw new AssertionError(text + " not in the list");
    }

    /** The view of the popup (PopupView) shown last. */
    static View popup() {
        return shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
    }

    /** A finger on the row at the position of a list in a popup. */
    static void tapPopupRow(int listId, int position) {
        // Let the popup lay out before its rows are touched.
        AppHost.idle(100);
        ListView l = (ListView) popup().findViewById(listId);
        // A touch through the window instead of performItemClick, so the popup's touch handling
        // runs.
        finger(l.getChildAt(position - l.getFirstVisiblePosition()), 50);
        AppHost.idle(1500);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    static void shot(Activity a, String name) throws Exception {
        AppHost.screenshot(a.getWindow().getDecorView(), "search-" + name);
    }
}
