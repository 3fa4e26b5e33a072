/*
 * Exercises the Focus tab's feed built from the houses of three follows. It covers paging with new
 * and old section headers, a house shown as read after its detail opens, a recycled row losing the
 * last picture, and pull-to-refresh with success, no network or no server. It also covers locating
 * a city first when none is known. Each test starts a fresh user through FocusSteps and reads
 * houses from the adapter wrapped inside the pull-to-refresh list's header adapter. The one test
 * that stops the sample server restarts it in a finally block, before asserting.
 */
package com.draratia.android.rent.activity.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.adapter.FocusListAdapter;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.host.AppHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Focus tab's feed of the houses of all follows. */
@RunWith(RobolectricTestRunner.class)
public class FocusTabTest {

    /** New houses first, older ones from the next page on; a tap opens the detail, then the house shows as read. */
    @Test
    public void feedListsFollowedHousesPagesAndShowsReadOnes() throws Exception {
        MainActivity main = FocusSteps.start();
        FocusSteps.followThreeKinds(main);
        FocusTabActivity f = FocusSteps.focusTab(main);
        List<HouseSource> page = FocusSteps.houses(f);
        // The first page holds exactly RentData.QUERY_COUNT houses, and its first row carries the
        // "new" header.
        assertEquals(RentData.QUERY_COUNT, page.size());
        assertEquals(f.getString(R.string.seperator_content_new), FocusSteps.header(f, 0));

        ListView list = FocusSteps.list(f);
        // Scrolling to the last position is what requests the next page here; the idle lets it
        // arrive.
        list.setSelection(list.getCount() - 1);
        AppHost.idle(2000);
        List<HouseSource> all = FocusSteps.houses(f);
        assertTrue(all.size() > page.size());
        // The first page stays unchanged at the head. The row right after it, at index
        // page.size(), starts the "old" section.
        assertEquals(page, all.subList(0, page.size()));
        assertEquals(f.getString(R.string.seperator_content_old), FocusSteps.header(f, page.size()));
        FocusSteps.assertFromFollows(all, "国贸家园", "望京家园", "中关村家园");

        list.setSelection(0);
        AppHost.idle(100);
        // After scrolling back to the top, child 1 is position 1, and the detail intent must carry
        // the origin_id of all.get(1).
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = AppHost.nextStarted();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(all.get(1).mOriginId, detail.getLongExtra("origin_id", -1));
        Activity shown = AppHost.launch(ItemDetailActivity.class, detail);
        shown.finish();
        // Once the detail is finished and the tab is back, row 1's description takes the item_read
        // color while row 0 keeps another one.
        AppHost.backTo(main, null, null, 0, null);
        int read = f.getResources().getColor(R.color.item_read);
        assertEquals(read, ((TextView) list.getChildAt(1).findViewById(R.id.desc)).getCurrentTextColor());
        assertNotEquals(read, ((TextView) list.getChildAt(0).findViewById(R.id.desc)).getCurrentTextColor());
        AppHost.screenshot(main.getWindow().getDecorView(), "focus-feed-read");

        // a row bound again for a house whose picture did not come shows none of the last house's
        HouseSource had = all.get(0), failed = all.get(1);
        had.bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        failed.bitmap = null;
        FocusListAdapter a = (FocusListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Row 0's view is handed to getView as the convert view for house 1, which has no bitmap.
        // The picture shown must then not be house 0's bitmap.
        ImageView pic = (ImageView) a.getView(1, a.getView(0, null, list), list).findViewById(R.id.result_pic);
        assertNotSame(had.bitmap, ((BitmapDrawable) pic.getDrawable()).getBitmap());
    }

    /** A pull asks for the first page again and puts it in place of the pages shown. */
    @Test
    public void pullRefreshReplacesTheListWithTheFirstPage() throws Exception {
        MainActivity main = FocusSteps.start();
        FocusSteps.followThreeKinds(main);
        FocusTabActivity f = FocusSteps.focusTab(main);
        ListView list = FocusSteps.list(f);
        // Two pages are loaded first, so the refresh has more than one page to replace.
        list.setSelection(list.getCount() - 1);
        AppHost.idle(2000);
        List<HouseSource> all = FocusSteps.houses(f);
        list.setSelection(0);
        AppHost.idle(100);

        AppHost.pullDown(f.findViewById(R.id.search_list_view));
        AppHost.idle(2000);
        List<HouseSource> refreshed = FocusSteps.houses(f);
        // After the pull only one page remains, and its ids match the first houses loaded before.
        assertEquals(RentData.QUERY_COUNT, refreshed.size());
        for (int i = 0; i < refreshed.size(); i++) {
            assertEquals(all.get(i).mOriginId, refreshed.get(i).mOriginId);
        }
        // A negative top padding shows that the pull header has closed again.
        assertTrue(f.findViewById(R.id.search_list_view).getPaddingTop() < 0);
    }

    /** A pull while offline ends at once; the bar offers the retry. */
    @Test
    public void anOfflinePullEndsAndOffersARetry() throws Exception {
        MainActivity main = FocusSteps.start();
        FocusSteps.followThreeKinds(main);
        FocusTabActivity f = FocusSteps.focusTab(main);
        // The network is switched back on before the asserts, so they see the state left by the
        // offline pull.
        AppHost.network(false);
        AppHost.pullDown(f.findViewById(R.id.search_list_view));
        AppHost.idle(500);
        AppHost.network(true);
        assertTrue(f.findViewById(R.id.search_list_view).getPaddingTop() < 0);
        // The notify bar offers the retry text rather than keeping the pull open.
        assertEquals(f.getString(R.string.notify_network_unavailable_and_click_to_retry),
                ((TextView) f.findViewById(R.id.focus_tab_notifybar)).getText().toString());
    }

    /** A pull whose search finds no server keeps the houses shown. */
    @Test
    public void aFailedPullKeepsTheHousesShown() throws Exception {
        MainActivity main = FocusSteps.start();
        FocusSteps.followThreeKinds(main);
        FocusTabActivity f = FocusSteps.focusTab(main);
        List<HouseSource> shown = FocusSteps.houses(f);
        server.SampleServer.stop();
        try {
            AppHost.pullDown(f.findViewById(R.id.search_list_view));
            AppHost.idle(2000);
        } finally {
            // Restarted in finally so a failed pull cannot leave the server down for later tests;
            // the assert runs after the restart.
            server.SampleServer.start();
        }
        assertEquals(shown, FocusSteps.houses(f));
    }

    /** Without a located city the tab locates first, then lists the follows' houses. */
    @Test
    public void withoutCityItLocatesFirst() throws Exception {
        AppHost.prepare();
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Activity.LOCATION_SERVICE);
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Both providers lose their last known location before the app starts, so no city can
            // be located at start.
            shadowOf(lm).setLastKnownLocation(p, null);
        }
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        FocusSteps.followThreeKinds(main);
        // Following works without a located city; it is still null here.
        assertEquals(null, RentData.getLocatedCity());

        // A location is given only now, so showing the tab must locate, set 北京 as the current city
        // and then load the feed.
        AppHost.setLocation(AppHost.LAT, AppHost.LON);
        FocusTabActivity f = FocusSteps.focusTab(main);
        assertEquals("北京", RentData.getCurrentCity(f));
        FocusSteps.assertFromFollows(FocusSteps.houses(f), "国贸家园", "望京家园");
    }
}
