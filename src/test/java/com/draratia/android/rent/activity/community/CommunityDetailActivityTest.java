/*
 * Robolectric tests, on a fixed small screen, of the community screen as reached from house 200009
 * in HouseSteps' nearby list. The community helper drives that path: the house's location row
 * shows a progress dialog while the lookup runs, the test waits until an activity has been
 * started, launches it and waits for its progress bar to go, so every test begins on a loaded
 * screen. From there the tests check the shown texts, the intro's expand and collapse, the photo
 * rows and the gallery and grid round trip, the follow dialog's saved entry, the map screen's
 * centre and route, and the list of the community's houses.
 */
package com.draratia.android.rent.activity.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.ResultActivity;
import com.draratia.android.rent.activity.housedetail.HouseSteps;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.activity.housedetail.MapNavigationActivity;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 国贸家园's screen, reached from its house 200009 in the nearby list at 国贸. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityDetailActivityTest {

    /**
     * Casts the view found under the id; a missing view or one that is not a TextView ends the
     * test with an exception.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The house's location row looks its community up and opens its screen, loaded. */
    private static CommunityDetailActivity community() throws Exception {
        ItemDetailActivity house = HouseSteps.open(HouseSteps.nearbyList(), 200009);
        house.findViewById(R.id.location_total_layout).performClick();
        // The dialog shows that the lookup runs in the background, which is why the next step
        // polls instead of launching at once.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        HouseSteps.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
        CommunityDetailActivity c = AppHost.launchNext(CommunityDetailActivity.class);
        // The progress bar going to GONE marks the data as loaded; without this wait callers would
        // read empty views.
        HouseSteps.waitFor(() -> c.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return c;
    }

    /** The photo category rows: their texts, each row view under its text. */
    private static Map<String, View> photoRows(Activity c) {
        // A LinkedHashMap keeps layout order, so keySet prints the rows as they stand on screen; a
        // repeated text would replace the earlier row.
        Map<String, View> rows = new LinkedHashMap<String, View>();
        LinearLayout pics = (LinearLayout) c.findViewById(R.id.pic_container);
        for (int i = 0; i < pics.getChildCount(); i++) {
            // Every child is cast to TextView, header rows such as 户型图 included, so a child of
            // another type fails the test here.
            rows.put(((TextView) pics.getChildAt(i)).getText().toString(), pics.getChildAt(i));
        }
        return rows;
    }

    @Test
    public void locationRowOpensTheCommunityWithPricesIntroSurroundingsTrafficAndPhotos() throws Exception {
        CommunityDetailActivity c = community();
        assertEquals("国贸家园", text(c, R.id.community_name));
        assertEquals("租金均价：6183元/月（环比↑6.9%）", text(c, R.id.rent_average));
        assertEquals("售价均价：85500元/平米（环比↑3.1%）", text(c, R.id.price));
        assertEquals("朝阳区国贸大街49号", text(c, R.id.address));
        assertEquals("查看该小区在租房源（6套）", text(c, R.id.link_to_houses));

        TextView intro = (TextView) c.findViewById(R.id.intro);
        assertTrue(intro.getText().toString().startsWith("国贸家园位于朝阳国贸"));
        // The intro starts capped at 5 lines; each click on the control switches between
        // Integer.MAX_VALUE with the label 收起 and 5 with 展开.
        assertEquals(5, intro.getMaxLines());
        c.findViewById(R.id.introduce_detail_control_layout).performClick();
        assertEquals(Integer.MAX_VALUE, intro.getMaxLines());
        assertEquals("收起", text(c, R.id.community_expand_reduce_textview));
        c.findViewById(R.id.introduce_detail_control_layout).performClick();
        assertEquals(5, intro.getMaxLines());
        assertEquals("展开", text(c, R.id.community_expand_reduce_textview));

        assertEquals("国贸第一小学", text(c, R.id.community_detail_primarySchool_text));
        // The check is on the text's parent, the whole row, not on the text view itself.
        assertEquals(View.GONE, ((View) c.findViewById(R.id.community_detail_postOffice_text).getParent()).getVisibility());
        assertEquals("603路、927路、245路", text(c, R.id.community_detail_bus_text));
        assertTrue(text(c, R.id.community_detail_subway_text).contains("地铁1号线国贸站"));
        // The counts in brackets match the photo totals: 小区实景 (2) gives the two thumbnails counted
        // in the gallery test.
        assertEquals("[户型图, 二居 (1), 四居 (1), 其他户型 (2), 实景图, 小区实景 (2)]",
                photoRows(c).keySet().toString());
    }

    @Test
    public void photosOpenTheGalleryWhoseGridReturnsThePickedPhoto() throws Exception {
        CommunityDetailActivity c = community();
        photoRows(c).get("小区实景 (2)").performClick();
        CommunityDetailGalleryActivity gallery = AppHost.launchNext(CommunityDetailGalleryActivity.class);
        AppHost.idle(300);
        // The indicator is the selected position plus one over the total: index 0 of 2 shows 1/2.
        assertEquals("1/2", text(gallery, R.id.indicator));

        gallery.findViewById(R.id.go_thumbnail).performClick();
        // The thumbnail button starts the grid for a result; the test launches the grid from that
        // intent and later hands its result back through receiveResult, because Robolectric does
        // not pass results between activities by itself.
        ShadowActivity.IntentForResult asked = shadowOf(gallery).getNextStartedActivityForResult();
        CommunityDetailThumbnailGalleryActivity grid = AppHost.launch(
                CommunityDetailThumbnailGalleryActivity.class, asked.intent);
        AppHost.idle(300);
        assertEquals("小区实景图", text(grid, R.id.title));
        GridView thumbs = (GridView) grid.findViewById(R.id.grid);
        assertEquals(2, thumbs.getCount());
        // Picking position 1 finishes the grid; once its result is handed back, the gallery
        // selects index 1, so the indicator reads 2/2.
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
        assertTrue(grid.isFinishing());
        shadowOf(gallery).receiveResult(asked.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        AppHost.idle(300);
        assertEquals(1, ((Gallery) gallery.findViewById(R.id.gallery)).getSelectedItemPosition());
        assertEquals("2/2", text(gallery, R.id.indicator));
    }

    @Test
    public void followSavesTheCommunityAsAFollow() throws Exception {
        CommunityDetailActivity c = community();
        c.findViewById(R.id.follow).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("国贸家园", ((TextView) ask.findViewById(R.id.address)).getText().toString());
        ask.findViewById(R.id.positiveButton).performClick();
        List<FollowEntry> follows = FollowEntryDBManager.getInstance().query(10, 0);
        // Exactly one entry shows the confirm button saved the community once, with its type, name
        // and city.
        assertEquals(1, follows.size());
        assertEquals(FollowEntry.TYPE_COMMUNITY, follows.get(0).mType);
        assertEquals("国贸家园", follows.get(0).mCommunities);
        assertEquals("北京", follows.get(0).mCity);
    }

    @Test
    public void mapRowShowsTheCommunityOnTheMapAndItsRoute() throws Exception {
        CommunityDetailActivity c = community();
        c.findViewById(R.id.map_navigate).performClick();
        // peekNextStartedActivity leaves the intent queued, so launchNext below can still build
        // the map screen from it.
        Intent shown = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals(MapNavigationActivity.FLAG_COMMUNITY, shown.getIntExtra("flag", 0));
        assertEquals("国贸家园", shown.getStringExtra("name"));
        MapNavigationActivity map = AppHost.launchNext(MapNavigationActivity.class);
        GeoPoint centre = ((MapView) map.findViewById(R.id.show_on_map)).getMapCenter();
        // The centre is compared in the same millionths-of-a-degree form that the located array is
        // built in below.
        assertArrayEquals(new int[] {39911340, 116462740}, new int[] {centre.getLatitudeE6(), centre.getLongitudeE6()});
        // The cast truncates AppHost's position after scaling by 1E6; the route is expected to run
        // from that point to the community's centre.
        int[] located = {(int) (AppHost.LAT * 1E6), (int) (AppHost.LON * 1E6)};
        assertArrayEquals(new int[] {located[0], located[1], 39911340, 116462740}, HouseSteps.route(map));
    }

    @Test
    public void housesLinkListsTheCommunityHouses() throws Exception {
        CommunityDetailActivity c = community();
        c.findViewById(R.id.layout_link_to_houses).performClick();
        ResultActivity result = AppHost.launchNext(ResultActivity.class);
        ListView list = (ListView) result.findViewById(R.id.result_view_list);
        // The list fills in the background; waiting for more than one item leaves room for rows
        // that are not houses, which the loop filters out.
        HouseSteps.waitFor(() -> list.getCount() > 1);
        assertEquals("国贸家园", text(result, R.id.result_title));
        Set<Long> ids = new HashSet<Long>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof HouseSource) {
                ids.add(((HouseSource) list.getItemAtPosition(i)).mOriginId);
            }
        }
        // The six ids match the (6套) in the link's text and include 200009, the house the helper
        // started from.
        assertEquals(new HashSet<Long>(Arrays.asList(200006L, 200007L, 200008L, 200009L, 200010L, 200011L)), ids);
        assertEquals("合租 国贸家园 隔断间 20平米 有阳台",
                text(HouseSteps.open(list, 200011), R.id.source_detail_article_title));
    }
}
