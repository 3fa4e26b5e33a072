/*
 * Runs the app's search threads against the sample server and checks that each answer keeps to its
 * request. Nearby searches must stay inside their radius and come nearest first, and consecutive
 * pages must join without overlap. Each filter must narrow the results, and community, route and
 * follow searches must stay on their subject. Failed replies must give the error state, and
 * suggestions must contain the typed text. Every test builds a SearchHandler whose callback
 * records the reported state, runs the thread to completion, then idles the main looper so the
 * handler's message arrives before anything is asserted.
 */
package com.draratia.android.rent.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.draratia.android.common.autocomplete.AutoCompleteItemData;
import com.draratia.android.common.autocomplete.AutoCompleteQueryHandler;
import com.draratia.android.common.autocomplete.AutoCompleteQueryThread;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.RouteSearchBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's searches (SearchThread, AutoCompleteQueryThread) against the sample server: what they
 * send is answered for real, so the results must keep to what was asked.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchThreadTest {

    /**
     * Every search goes to this city unless a test passes another one on purpose.
     */
    private static final String CITY = "北京";
    /** 国贸 subway station. */
    private static final double LAT = 39.90842, LON = 116.46086;
    /** Client and server measure distance slightly differently (ellipsoid / sphere). */
    private static final double SLACK = 0.015;

    /**
     * Filter and location are written into RentData through this context, and the threads built
     * with it read them back, which is why moving the stored location changes a nearby search.
     */
    private Context ctx;
    /**
     * Last state the handler reported. handler() resets it to -1, so a thread that never delivers
     * leaves -1 and any SUCCEED assertion fails.
     */
    private int status;

    @Before
    public void setUp() throws Exception {
        // The threads talk to this server, so it must be running before any search is built.
        server.SampleServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // A fresh HouseFilter in every test means a search starts unfiltered whatever an earlier
        // test stored.
        RentData.setHouseFilter(ctx, new HouseFilter());
        // The stored location is the centre of nearby searches; tests move it, and setUp puts it
        // back on 国贸.
        RentData.setLocationLat(ctx, LAT);
        RentData.setLocationLon(ctx, LON);
    }

    private SearchHandler handler() {
        status = -1;
        // The callback ignores the handler argument and keeps only the state.
        return new SearchHandler((state, h) -> status = state);
    }

    /** Runs the thread, then lets the main looper hand its message to the handler. */
    private void deliver(Thread t) throws InterruptedException {
        t.start();
        // join waits at most 30 s and does not stop a thread that is still running; its message
        // would then be missing when the looper idles, leaving status at -1.
        t.join(30000);
        // The handler was created on the test's main thread, whose looper Robolectric runs only
        // when idled, so without this the callback would never fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SearchHandler nearby(int radius, int offset) throws Exception {
        SearchHandler h = handler();
        // No keyword is passed, so only the radius around the stored location limits the search.
        deliver(new SearchThread(ctx, h, CITY, offset, null, radius, 0));
        return h;
    }

    /** Every page of a nearby search, each asked from the offset the previous one returned. */
    private List<HouseSource> allNearby(int radius) throws Exception {
        List<HouseSource> all = new ArrayList<HouseSource>();
        int offset = 0;
        SearchHandler h;
        // A do-while always asks for at least one page. Each reply's mOffset seeds the next
        // request, so with full pages the offsets run 0, QUERY_COUNT, 2 × QUERY_COUNT.
        do {
            h = nearby(radius, offset);
            assertEquals(SearchHandler.SEARCH_STATE_SUCCEED, status);
            all.addAll(h.getHouseList());
            offset = h.mOffset;
        } while (h.hasMore());
        // Equal counts show that no page was lost or cut short across the run.
        assertEquals(h.getTotalNumber(), all.size());
        return all;
    }

    private static double metres(HouseSource h) {
        float[] d = new float[1];
        // The result in metres lands in d[0]; a one-element array leaves out the bearings that a
        // longer one would receive.
        Location.distanceBetween(LAT, LON, h.mLat, h.mLon, d);
        return d[0];
    }

    /**
     * Origin ids collapse repeats, so comparing a set's size with its list's size reveals a house
     * listed twice.
     */
    private static Set<Long> ids(List<HouseSource> l) {
        Set<Long> s = new HashSet<Long>();
        for (HouseSource h : l) {
            s.add(h.mOriginId);
        }
        return s;
    }

    @Test
    public void nearbySearchFindsTheHousesInsideItsDistanceAndNoneOutside() throws Exception {
        List<HouseSource> near = allNearby(1000);
        assertFalse(near.isEmpty());
        for (HouseSource h : near) {
            // With 1.5 % slack a house up to 1015 m away still passes.
            assertTrue(h.mOriginId + " at " + metres(h), metres(h) <= 1000 * (1 + SLACK));
        }
        List<HouseSource> wide = allNearby(5000);
        assertTrue(ids(wide).containsAll(ids(near)));
        for (HouseSource h : wide) {
            // Any house in the 5 km set but missing from the 1 km set must lie at least 985 m
            // away, which shows the 1 km search left out nothing it should have found.
            if (!ids(near).contains(h.mOriginId)) {
                assertTrue(h.mOriginId + " at " + metres(h), metres(h) >= 1000 * (1 - SLACK));
            }
        }
        // nearest first
        for (int i = 1; i < near.size(); i++) {
            // Order is checked pairwise with the same slack, so two houses a few metres apart may
            // swap places.
            assertTrue(metres(near.get(i - 1)) <= metres(near.get(i)) * (1 + SLACK));
        }
        // at 中关村 house 200022 lies 499.45 m away: the centre goes out rounded, not cut
        RentData.setLocationLat(ctx, 39.983);
        RentData.setLocationLon(ctx, 116.316);
        Set<Long> zhongguancun = ids(nearby(500, 0).getHouseList());
        assertEquals(4, zhongguancun.size());
        assertTrue(zhongguancun.contains(200022L));
    }

    /**
     * A district (朝阳, any zone) and a keyword (合租), paged as the results screen does: no location
     * stored for the first page, then the first row's (ResultAdapter stores it).
     */
    @Test
    public void districtAndKeywordPagesListEachHouseOnce() throws Exception {
        // These zone settings stay in place for both passes of the loop below.
        RentData.setFatherZone("朝阳");
        RentData.setChildZone(" ");
        // Type 2 searches the district alone, and type 4 adds the keyword 合租.
        for (int type : new int[] {2, 4}) {
            // Clearing the location on each pass sends the first page of each type without one.
            RentData.setLocationLat(ctx, 0);
            RentData.setLocationLon(ctx, 0);
            List<HouseSource> all = new ArrayList<HouseSource>();
            int offset = 0;
            SearchHandler h;
            do {
                h = handler();
                deliver(new SearchThread(ctx, h, CITY, offset, type == 4 ? "合租" : null, 0, type));
                assertEquals(SearchHandler.SEARCH_STATE_SUCCEED, status);
                all.addAll(h.getHouseList());
                // After each page, the first row's point is stored as the results screen stores
                // it, so later pages go out with a location.
                RentData.setLocationLat(ctx, all.get(0).mLat);
                RentData.setLocationLon(ctx, all.get(0).mLon);
                offset = h.mOffset;
            } while (h.hasMore());
            // More rows than one page holds proves that paging actually happened; the id count
            // then shows that no house came twice.
            assertTrue(all.size() > RentData.QUERY_COUNT);
            assertEquals(h.getTotalNumber(), all.size());
            assertEquals("search type " + type, all.size(), ids(all).size());
        }
    }

    @Test
    public void nextPageStartsAtTheReturnedOffset() throws Exception {
        SearchHandler first = nearby(5000, 0);
        assertEquals(RentData.QUERY_COUNT, first.getHouseList().size());
        assertEquals(RentData.QUERY_COUNT, first.mOffset);
        // A total above two pages guarantees three requests: full, full, and a remainder.
        assertTrue(first.getTotalNumber() > 2 * RentData.QUERY_COUNT);
        assertTrue(first.hasMore());
        List<HouseSource> page1 = new ArrayList<HouseSource>(first.getHouseList());

        SearchHandler second = nearby(5000, first.mOffset);
        List<HouseSource> page2 = second.getHouseList();
        assertEquals(2 * RentData.QUERY_COUNT, second.mOffset);
        Set<Long> overlap = ids(page1);
        overlap.retainAll(ids(page2));
        assertTrue(overlap.isEmpty());
        // Nearest-first order must also hold across the join between pages.
        assertTrue(metres(page1.get(page1.size() - 1)) <= metres(page2.get(0)) * (1 + SLACK));

        SearchHandler last = nearby(5000, 2 * RentData.QUERY_COUNT);
        // For example, with a total of 45 and a QUERY_COUNT of 20, the last page holds 5 rows and
        // mOffset ends at 45.
        assertEquals(last.getTotalNumber(), last.mOffset);
        assertEquals(last.getTotalNumber() - 2 * RentData.QUERY_COUNT, last.getHouseList().size());
        assertFalse(last.hasMore());
    }

    @Test
    public void eachFilterNarrowsTheSearch() throws Exception {
        // The unfiltered total is the baseline each filter must fall below.
        int all = nearby(5000, 0).getTotalNumber();
        // Kept in seconds to match mPublishTime in the one-day check.
        long now = System.currentTimeMillis() / 1000;
        // One filter per pass, each on a fresh HouseFilter, so only that criterion applies.
        for (int i = 0; i < 9; i++) {
            HouseFilter f = new HouseFilter();
            switch (i) {
                case 0: f.setHightPrice(4000); break;
                case 1: f.setLowPrice(6000); break;
                case 2: f.setRoom(2); break;
                case 3: f.setRentType(1); break;
                case 4: f.setRentType(2); break;
                case 5: f.setAgencyType(HouseFilter.AGENCY_TYPE_AGENCY); break;
                case 6: f.setAgencyType(HouseFilter.AGENCY_TYPE_PERSONAL); break;
                case 7: f.setTime(HouseFilter.TIME_WITHNIN_1_DAYS); break;
                default: f.setImage(1); break;
            }
            RentData.setHouseFilter(ctx, f);
            SearchHandler h = nearby(5000, 0);
            assertEquals("filter " + i, SearchHandler.SEARCH_STATE_SUCCEED, status);
            // Above zero and below the baseline, so each filter both matches something and
            // excludes something.
            assertTrue("filter " + i, h.getTotalNumber() > 0 && h.getTotalNumber() < all);
            for (HouseSource s : h.getHouseList()) {
                String row = "filter " + i + ": " + s.mOriginId;
                switch (i) {
                    case 0: assertTrue(row, s.mPrice <= 4000); break;
                    case 1: assertTrue(row, s.mPrice >= 6000); break;
                    case 2: assertTrue(row, s.mRoom.startsWith("2室")); break;
                    // Filter rent types 1 and 2 select houses whose mRentType is 0 and 1
                    // respectively.
                    case 3: assertEquals(row, 0, s.mRentType); break;
                    case 4: assertEquals(row, 1, s.mRentType); break;
                    case 5: assertEquals(row, "中介", s.mAgency); break;
                    case 6: assertEquals(row, "个人", s.mAgency); break;
                    case 7: assertTrue(row, s.mPublishTime >= now - 24 * 3600); break;
                    default: assertNotNull(row, s.mImage); break;
                }
            }
        }
    }

    @Test
    public void communitySearchByNameFindsItAndItsHouses() throws Exception {
        SearchHandler h = handler();
        // Looks the community up by name; the first hit must be that community, with its counts
        // and position filled in.
        deliver(new SearchThread(h, 0, 0, 0, 0, CITY, 0, new HouseFilter(), -1, null, false, "国贸家园"));
        assertEquals(SearchHandler.SEARCH_STATE_SUCCEED, status);
        Community c = h.getCommList().get(0);
        assertEquals("国贸家园", c.mName);
        assertEquals(CITY, c.mCity);
        assertTrue(c.mSourceCount > 0 && c.mPrice > 0 && c.mLat > 0 && c.mLon > 0);

        SearchHandler houses = handler();
        // Asks for the found community's houses by its group id; their total must equal the source
        // count the community reported.
        deliver(new SearchThread(ctx, houses, CITY, c.mGroupId, 0));
        assertEquals(SearchHandler.SEARCH_STATE_SUCCEED, status);
        assertEquals(c.mSourceCount, houses.getTotalNumber());
        for (HouseSource s : houses.getHouseList()) {
            assertEquals("国贸家园", s.mCommunity);
        }
    }

    @Test
    public void routeAndFollowSearchesKeepToWhatWasAsked() throws Exception {
        RouteSearchBean bean = new RouteSearchBean();
        bean.setCity(CITY);
        bean.setLantitude(LAT);
        bean.setLongitude(LON);
        // A 15-minute limit from the 国贸 point, which every returned house's mRouteTime, a numeric
        // string, must not exceed.
        bean.setTime(15);
        bean.setSpeed(1);
        SearchHandler h = handler();
        deliver(new SearchThread(h, 0, bean, -1L, ctx));
        assertEquals(SearchHandler.SEARCH_STATE_SUCCEED, status);
        assertFalse(h.getHouseList().isEmpty());
        for (HouseSource s : h.getHouseList()) {
            assertTrue(Integer.parseInt(s.mRouteTime) <= 15);
        }

        FollowEntry entry = new FollowEntry();
        entry.mType = FollowEntry.TYPE_COMMUNITY;
        entry.mCity = CITY;
        entry.mCommunities = "国贸家园";
        SearchHandler follows = handler();
        // A follow on one community must return only that community's houses.
        deliver(new SearchThread(ctx, 0, follows, Arrays.asList(entry)));
        assertEquals(SearchHandler.SEARCH_STATE_SUCCEED, status);
        assertFalse(follows.getHouseList().isEmpty());
        for (HouseSource s : follows.getHouseList()) {
            assertEquals("国贸家园", s.mCommunity);
        }
    }

    @Test
    public void replyWithoutSuccessOrMatchIsAnError() throws Exception {
        // a city the server does not serve: its reply's message is not "success"
        SearchHandler h = handler();
        deliver(new SearchThread(ctx, h, "火星", 0, null, 1000, 0));
        assertEquals(SearchHandler.SEARCH_STATE_ERROR_DATA, status);
        // On error, the handler's house list stays empty.
        assertTrue(h.getHouseList().isEmpty());

        // nothing within 500 m of a spot far from any house: the screens widen the radius on this
        RentData.setLocationLat(ctx, 40.6);
        RentData.setLocationLon(ctx, 116.0);
        nearby(500, 0);
        // A search with no matches reports the same error state as a reply that was not
        // successful.
        assertEquals(SearchHandler.SEARCH_STATE_ERROR_DATA, status);
    }

    @Test
    public void suggestionsStartWithOrContainWhatWasTyped() throws Exception {
        // A one-element array lets the lambda store the name it receives.
        final String[] obtained = {null};
        AutoCompleteQueryHandler h = new AutoCompleteQueryHandler(ctx,
                name -> obtained[0] = name);
        deliver(new AutoCompleteQueryThread(ctx, h, CITY, "国贸", "Fang"));
        // The handler passes the typed query back through its callback.
        assertEquals("国贸", obtained[0]);
        assertFalse(h.getItemList().isEmpty());
        for (AutoCompleteItemData d : h.getItemList()) {
            assertTrue(d.suggestion, d.suggestion.contains("国贸"));
        }
    }
}
