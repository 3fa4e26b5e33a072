package com.draratia.android.rent.activity.routesearch;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.view.PullToRefreshListView;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** A user's steps through the commute search screens. */
final class RouteUser {

    private RouteUser() {
    }

    /** The app started as a new user would, in a new process (the route data and filter start fresh). */
    static MainActivity start() throws Exception {
        AppHost.prepare();
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        AppHost.idle(1000);
        // Drains the starts queued during launch, so nextStarted in a test sees only starts the
        // test caused.
        while (AppHost.nextStarted() != null) {
            // nothing else waits to be shown
        }
        return main;
    }

    /** The activity the app asked to start next (AppHost.launchNext), given a second to load. */
    static <T extends Activity> T follow(Class<T> cls) {
        T a = AppHost.launchNext(cls);
        AppHost.idle(1000);
        return a;
    }

    /** Row `index` of the Search tab (3 commute, 4 history). */
    static void searchRow(MainActivity main, int index) {
        // getChildAt counts only visible rows, so the index must be on screen; position and id are
        // both the index.
        ListView rows = (ListView) main.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.search_house_list_view);
        rows.performItemClick(rows.getChildAt(index), index, index);
    }

    static RouteSearchActivity openCommute(MainActivity main) {
        searchRow(main, 3);
        return follow(RouteSearchActivity.class);
    }

    /** A finger's tap at (fx, fy) of the view's size (the finger moves a pixel, as fingers do). */
    static void tap(View v, float fx, float fy) {
        // Fractions of the view's size, so the same call works at any layout size.
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The one-pixel move is part of the gesture; stillTapMap is the tap without it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 1, y, 0));
        AppHost.idle(1000);
    }

    static void tapMap(RouteSearchActivity rs, float fx, float fy) {
        tap(rs.findViewById(R.id.route_search_map), fx, fy);
    }

    /** A tap on the map by a finger that does not move between down and up. */
    static void stillTapMap(RouteSearchActivity rs, float fx, float fy) {
        View v = rs.findViewById(R.id.route_search_map);
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(1000);
    }

    /** Types the keyword and presses Search. */
    static void keyword(RouteSearchActivity rs, String text) {
        rs.findViewById(R.id.route_search_field).requestFocus();
        ((TextView) rs.findViewById(R.id.route_search_field)).setText(text);
        rs.findViewById(R.id.route_search_btn).performClick();
        AppHost.idle(1000);
    }

    static RouteSearchSetActivity next(RouteSearchActivity rs) {
        rs.findViewById(R.id.route_search_next).performClick();
        return follow(RouteSearchSetActivity.class);
    }

    /** Moves the time bar to `progress` (a negative one leaves it) and picks speed icon 0..2, then OK. */
    static RouteSearchListActivity ok(RouteSearchSetActivity set, int progress, int speed) {
        // A negative progress keeps whatever the bar shows, such as the time used last or a value
        // set by hand.
        if (progress >= 0) {
            ((SeekBar) set.findViewById(R.id.route_set_seekbar)).setProgress(progress);
        }
        int[] icons = {R.id.route_set_speed_icon0, R.id.route_set_speed_icon1, R.id.route_set_speed_icon2};
        // A speed outside 0..2 throws ArrayIndexOutOfBoundsException.
        set.findViewById(icons[speed]).performClick();
        set.findViewById(R.id.route_set_ok).performClick();
        return follow(RouteSearchListActivity.class);
    }

    /** From the start: the commute row, the keyword's place, the time and speed; the list. */
    static RouteSearchListActivity search(String place, int progress, int speed) throws Exception {
        RouteSearchActivity rs = openCommute(start());
        keyword(rs, place);
        return ok(next(rs), progress, speed);
    }

    static ListView listView(Activity list) {
        // The inner ListView; the outer view is the pull-to-refresh wrapper.
        return ((PullToRefreshListView) list.findViewById(R.id.route_list_listview)).getAdapterView();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The houses listed, scrolling to the end (each page loads as the footer comes into view). */
    static List<HouseSource> allRows(Activity list) {
        ListView l = listView(list);
        int count;
        // Stops once a scroll to the end adds no row, which also ends it when a page fails to
        // load.
        do {
            count = l.getCount();
            l.setSelection(count - 1);
            AppHost.idle(1000);
        } while (l.getCount() != count);
        return rows(list);
    }

    /** The houses the list holds now. */
    static List<HouseSource> rows(Activity list) {
        ListView l = listView(list);
        List<HouseSource> rows = new ArrayList<HouseSource>();
        // The adapter also counts items that are not houses, such as the footer, so only
        // HouseSource items are kept.
        for (int i = 0; i < l.getCount(); i++) {
            Object o = l.getItemAtPosition(i);
            if (o instanceof HouseSource) {
                rows.add((HouseSource) o);
            }
        }
        return rows;
    }

    static List<Long> ids(List<HouseSource> rows) {
        List<Long> ids = new ArrayList<Long>();
        for (HouseSource h : rows) {
            ids.add(h.mOriginId);
        }
        return ids;
    }

    /** Metres from the work place to the house. */
    static float metres(HouseSource h) {
        float[] d = new float[1];
        // Measures from the place dataBean holds now; a later search or a change to dataBean moves
        // the start point.
        Location.distanceBetween(RouteSearchActivity.dataBean.getLantitude(),
                RouteSearchActivity.dataBean.getLongitude(), h.mLat, h.mLon, d);
        return d[0];
    }

    /** The content of the filter popup shown last. */
    static View popup() {
        PopupWindow p = Shadows.shadowOf(AppHost.app()).getLatestPopupWindow();
        // Null when no popup shows; a caller then fails on its next findViewById.
        return p != null && p.isShowing() ? p.getContentView() : null;
    }
}
