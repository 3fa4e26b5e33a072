package com.draratia.android.rent.activity.housedetail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.GroupManagerActivity;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.SearchActivity;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.host.AppHost;
import com.draratia.android.rent.view.PullToRefreshListView;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** A user's steps to a house: from the start to a result list, and from a list row to its detail. */
public final class HouseSteps {

    /** The MainActivity of the last start. */
    public static MainActivity main;

    private HouseSteps() {
    }

    /**
     * A new process (AppHost.prepare()), then from the start the Search tab's nearby row: the
     * result list of GroupManagerActivity (flag 0).
     */
    public static ListView nearbyList() throws Exception {
        // Each call starts a new process and sets main again.
        AppHost.prepare();
        main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        SearchActivity search = (SearchActivity) main.getLocalActivityManager().getCurrentActivity();
        ListView rows = (ListView) search.findViewById(R.id.search_house_list_view);
        // Row 0 of the search screen is the nearby row.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        GroupManagerActivity group = AppHost.launchNext(GroupManagerActivity.class);
        Activity all = group.getLocalActivityManager().getCurrentActivity();
        ListView list = ((PullToRefreshListView) all.findViewById(R.id.all_list_listsearch_list)).getAdapterView();
        // Returns even if the list never fills, so callers fail on their own asserts.
        waitFor(() -> list.getCount() > 1);
        return list;
    }

    /** Taps the house's row of a result list and opens the detail screen it asks for, loaded. */
    public static ItemDetailActivity open(ListView list, long originId) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows that are not HouseSource are skipped.
            Object row = list.getItemAtPosition(i);
            if (row instanceof HouseSource && ((HouseSource) row).mOriginId == originId) {
                // Counted before the click, so a failed load ends the wait by its toast rather
                // than after the full 10 s.
                int toasts = ShadowToast.shownToastCount();
                // getChildAt(i) assumes the list is scrolled to the top, so row i is child i.
                list.performItemClick(list.getChildAt(i), i, i);
                ItemDetailActivity detail = AppHost.launchNext(ItemDetailActivity.class);
                waitFor(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE
                        || ShadowToast.shownToastCount() > toasts);
                return detail;
            }
        }
        throw new AssertionError("house " + originId + " is not listed");
    }

    /** Lets time pass until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 100 waits of 100 ms. Running out of time does not fail here.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.idle(100);
        }
    }

    /** Presses the map's route button: the route drawn, {start lat, lon, end lat, lon} in 1e-6 degrees, or null. */
    public static int[] route(MapNavigationActivity map) {
        map.findViewById(R.id.route_nav).performClick();
        AppHost.idle(300);
        for (Overlay o : ((MapView) map.findViewById(R.id.show_on_map)).getOverlays()) {
            if (o instanceof RouteOverlay) {
                // The route is read from RouteOverlay's private mRoute field. Only the first route
                // overlay counts.
                MKRoute r = ReflectionHelpers.getField(o, "mRoute");
                return new int[] {r.getStart().getLatitudeE6(), r.getStart().getLongitudeE6(),
                        r.getEnd().getLatitudeE6(), r.getEnd().getLongitudeE6()};
            }
        }
        // No route overlay was drawn.
        return null;
    }
}
