/*
 * Walks the house detail screen along a user's paths from the result lists. It covers the shown
 * fields and their formats, and the stored detail reused when the server is down. It also covers
 * the photo strip and gallery, the favourite toggle, both share buttons, calling and texting, the
 * static map and route, a switchboard number, a house the server no longer has and a missing id.
 * Most tests begin with HouseSteps.nearbyList, which prepares a fresh process and opens the nearby
 * results. HouseSteps.open then taps the row of an origin id and waits until the content shows or
 * a toast appears. Started intents are captured through AppHost instead of being run, and the
 * detail and read-house stores are read directly.
 */
package com.draratia.android.rent.activity.housedetail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.draratia.android.common.ui.view.DotIndicatorView;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.ResultActivity;
import com.draratia.android.rent.activity.mine.MyHistoryActivity;
import com.draratia.android.rent.data.DetailData;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.DetailDBManager;
import com.draratia.android.rent.db.ReadHouseDBManager;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The house detail screen, opened from the nearby list at 国贸 (200009: three photos, a mobile
 * number; 200011: no photos; 200006: a switchboard number) or from 国贸嘉园's list (200100: no
 * photos; 200101: no location), with the replacement server and the map stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemDetailActivityTest {

    private static final long HOUSE = 200009;

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each call starts a fresh process; tests that open a second house from the same list use
     * nearbyList and open instead.
     */
    private static ItemDetailActivity house(long id) throws Exception {
        return HouseSteps.open(HouseSteps.nearbyList(), id);
    }

    @Test
    public void detailIsFetchedOnceThenReadFromTheCacheAndMarksTheHouseRead() throws Exception {
        ListView list = HouseSteps.nearbyList();
        ItemDetailActivity d = HouseSteps.open(list, HOUSE);
        assertEquals("国贸家园 近地铁2居室 家电齐全", text(d, R.id.source_detail_article_title));
        // The price text includes a trailing space, and it must be drawn in a bold font.
        assertEquals("6900 ", text(d, R.id.source_detail_price));
        Typeface font = ((TextView) d.findViewById(R.id.source_detail_price)).getTypeface();
        assertTrue(font.isBold());
        assertEquals("户型：2室1厅", text(d, R.id.source_detail_room_number));
        assertEquals("面积：92m2", text(d, R.id.source_detail_room_area));
        assertEquals("楼层：1/18", text(d, R.id.source_detail_floor));
        assertEquals("装修：毛坯", text(d, R.id.source_detail_fitment));
        assertEquals("中介", text(d, R.id.source_detail_source_property));
        assertEquals("经纪人：李女士", text(d, R.id.source_recent_contact));
        assertEquals("电话：13087896609", text(d, R.id.source_recent_phone_num));
        assertTrue(text(d, R.id.source_detail_text_content).startsWith("国贸家园，2室1厅，92平米"));
        // The publish time is checked by pattern only, so the test does not pin a time.
        assertTrue(text(d, R.id.source_detail_publish_time).matches("发布时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // Opening must have stored the detail with its data type and a type of 6, and must have
        // recorded the house as read. The offline reopen below relies on this stored detail.
        DetailData stored = DetailDBManager.getInstance().getDetailDataByOriginId(HOUSE);
        assertTrue(DetailData.checkDataType(stored.mDataType, 1));
        assertEquals(6, stored.mType);
        assertTrue(ReadHouseDBManager.getInstance().getAll().contains(HOUSE));

        // Back, and the same row again with the server gone: the stored detail is shown.
        d.findViewById(R.id.back).performClick();
        // With the server stopped, open still waits for content or a toast. Visible content can
        // then come only from the stored detail.
        server.SampleServer.stop();
        try {
            ItemDetailActivity again = HouseSteps.open(list, HOUSE);
            assertEquals(View.VISIBLE, again.findViewById(R.id.content_scrollview).getVisibility());
            assertEquals("国贸家园 近地铁2居室 家电齐全", text(again, R.id.source_detail_article_title));
        } finally {
            server.SampleServer.start();
        }
    }

    @Test
    public void photoStripWithDotsOpensTheGalleryCountingThePhotos() throws Exception {
        ListView list = HouseSteps.nearbyList();
        ItemDetailActivity d = HouseSteps.open(list, HOUSE);
        assertEquals(View.VISIBLE, d.findViewById(R.id.image_container).getVisibility());
        Gallery strip = (Gallery) d.findViewById(R.id.gallery);
        DotIndicatorView dots = (DotIndicatorView) d.findViewById(R.id.dot_imageview);
        assertEquals(3, strip.getCount());
        // The dot indicator's private size and position fields are read by reflection to check
        // that they follow the strip.
        assertEquals(3, (int) ReflectionHelpers.getField(dots, "mSize"));
        strip.setSelection(2);
        AppHost.idle(200);
        assertEquals(2, (int) ReflectionHelpers.getField(dots, "mPos"));

        strip.performItemClick(strip.getSelectedView(), 2, 2);
        ItemDetailGalleryActivity gallery = AppHost.launchNext(ItemDetailGalleryActivity.class);
        AppHost.idle(500);
        // The gallery opens on its first photo, "1/3", even though photo index 2 was tapped. Its
        // indicator counts from 1, so selection 2 reads "3/3".
        assertEquals("1/3", text(gallery, R.id.indicator));
        assertEquals(View.GONE, gallery.findViewById(R.id.image_pb).getVisibility());
        ((Gallery) gallery.findViewById(R.id.gallery)).setSelection(2);
        AppHost.idle(200);
        assertEquals("3/3", text(gallery, R.id.indicator));

        d.findViewById(R.id.back).performClick();
        // House 200011 has no photos, so the whole image container is gone.
        ItemDetailActivity noPhotos = HouseSteps.open(list, 200011);
        assertEquals(View.GONE, noPhotos.findViewById(R.id.image_container).getVisibility());
    }

    @Test
    public void favouriteTogglesWithItsToastsAndShowsInMine() throws Exception {
        ItemDetailActivity d = house(HOUSE);
        String[] said = d.getResources().getStringArray(R.array.favourite_called_status);
        View follow = d.findViewById(R.id.follow);
        // Favourite, remove, favourite again. The first and third taps expect different toasts
        // from the array (indices 2 and 1), and the removal expects index 0. The stored detail
        // then passes checkDataType with 4.
        follow.performClick();
        assertEquals(said[2], ShadowToast.getTextOfLatestToast());
        assertTrue(follow.isSelected());
        follow.performClick();
        assertEquals(said[0], ShadowToast.getTextOfLatestToast());
        assertFalse(follow.isSelected());
        follow.performClick();
        assertEquals(said[1], ShadowToast.getTextOfLatestToast());
        assertTrue(DetailData.checkDataType(DetailDBManager.getInstance().getDetailDataByOriginId(HOUSE).mDataType, 4));

        d.findViewById(R.id.back).performClick();
        // Tab 2 shows the Mine list, which must hold just this house, with its mId equal to the
        // origin id.
        AppHost.pressTab(HouseSteps.main, 2);
        MyHistoryActivity mine = (MyHistoryActivity) HouseSteps.main.getLocalActivityManager().getCurrentActivity();
        ListView favourites = (ListView) mine.findViewById(R.id.my_history_listview);
        assertEquals(1, favourites.getCount());
        assertEquals(HOUSE, ((DetailData) favourites.getItemAtPosition(0)).mId);
    }

    @Test
    public void bothShareButtonsSendTheTitleAndLink() throws Exception {
        ItemDetailActivity d = house(HOUSE);
        // The top button sends ACTION_SEND directly with a full sentence. The share_house button
        // below wraps a shorter text, title and link, in a chooser.
        d.findViewById(R.id.btn_item_detail_share).performClick();
        Intent top = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SEND, top.getAction());
        assertEquals("我在租房应用上看到一套房子：国贸家园 近地铁2居室 家电齐全，详情见：http://m.rentsite.example/item/200009",
                top.getStringExtra(Intent.EXTRA_TEXT));

        d.findViewById(R.id.share_house).performClick();
        Intent chooser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent row = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, row.getAction());
        assertEquals("国贸家园 近地铁2居室 家电齐全 http://m.rentsite.example/item/200009",
                row.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callAsksThenDialsAndIsCountedAndSmsGoesToTheMobile() throws Exception {
        ListView list = HouseSteps.nearbyList();
        ItemDetailActivity d = HouseSteps.open(list, HOUSE);
        // The called-times line stays hidden until someone has dialled.
        assertEquals(View.GONE, d.findViewById(R.id.called_times_container).getVisibility());
        // Calling first asks with the dial warning; only the positive button dials.
        d.findViewById(R.id.callContact_ll).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(d.getString(R.string.detail_dial_warning), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        Intent dial = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13087896609", dial.getDataString());
        DetailData stored = DetailDBManager.getInstance().getDetailDataByOriginId(HOUSE);
        assertEquals(1, stored.mCalledTimes);
        // One call is counted, and the last call time must be within the last minute.
        assertTrue(System.currentTimeMillis() - stored.mLastCalledTime < 60000);

        d.findViewById(R.id.sendMsg_ll).performClick();
        Intent sms = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13087896609", sms.getDataString());
        assertEquals("您好，我在网上看到您发布的房源：国贸家园 近地铁2居室 家电齐全，请问还在出租吗？",
                sms.getStringExtra("sms_body"));

        d.findViewById(R.id.back).performClick();
        ItemDetailActivity again = HouseSteps.open(list, HOUSE);
        // Reopening shows the count, and a second call attempt shows the already-dialled message
        // instead of the warning.
        assertEquals(View.VISIBLE, again.findViewById(R.id.called_times_container).getVisibility());
        assertEquals("已有1人拨打过电话", text(again, R.id.source_recent_called_number_of_times));
        again.findViewById(R.id.callContact_ll).performClick();
        assertEquals(d.getString(R.string.detail_dialed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void staticMapShowsThePlaceFromTheServerAndHidesWithoutLocation() throws Exception {
        AppHost.prepare();
        AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        // 国贸嘉园's houses, as its community screen lists them.
        Intent houses = new Intent(AppHost.app(), ResultActivity.class).putExtra("keyword", "国贸嘉园")
                .putExtra("group_id", 1020L).putExtra("city", "北京");
        // The community's result list is launched directly with its keyword, group id and city
        // extras; the idle lets its houses load.
        ResultActivity result = AppHost.launch(ResultActivity.class, houses);
        AppHost.idle(800);
        ListView list = (ListView) result.findViewById(R.id.result_view_list);

        ItemDetailActivity located = HouseSteps.open(list, 200100);
        assertEquals(View.VISIBLE, located.findViewById(R.id.staticmap_total_layout).getVisibility());
        String url = shadowOf((WebView) located.findViewById(R.id.staticmap)).getLastLoadedUrl();
        // The URL gives the center as longitude before latitude, and a 672 by 372 size.
        assertTrue(url, url.startsWith("http://api.map.baidu.com/staticimage?center=116.45505,39.90597&width=672&height=372&"));
        Bitmap picture;
        // '|' goes escaped: the JDK server behind the replacement refuses it raw in a request line.
        try (InputStream in = new URL(url.replace("|", "%7C")).openStream()) {
            // The image fetched from that URL must decode to exactly the size the URL asks for.
            picture = BitmapFactory.decodeStream(in);
        }
        assertEquals(672, picture.getWidth());
        assertEquals(372, picture.getHeight());

        located.findViewById(R.id.back).performClick();
        ItemDetailActivity unlocated = HouseSteps.open(list, 200101);
        // House 200101 has no location: the static map is hidden and loads no URL.
        assertEquals(View.GONE, unlocated.findViewById(R.id.staticmap_total_layout).getVisibility());
        assertNull(shadowOf((WebView) unlocated.findViewById(R.id.staticmap)).getLastLoadedUrl());
        View mapRow = unlocated.findViewById(R.id.map_navigate);
        assertTrue(mapRow.isShown());
        // The map row still shows, but tapping it only toasts and starts nothing.
        mapRow.performClick();
        assertEquals(unlocated.getString(R.string.unable_use_navigate), ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted());
    }

    @Test
    public void staticMapAndMapRowOpenTheMapWhoseRouteButtonDrawsTheRoute() throws Exception {
        ItemDetailActivity d = house(HOUSE);
        int[] house = {39910840, 116462240};
        // Both points are in millionths of a degree. The located one is truncated by the int cast.
        int[] located = {(int) (AppHost.LAT * 1E6), (int) (AppHost.LON * 1E6)};

        WebView staticMap = (WebView) d.findViewById(R.id.staticmap);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart act as a tap on the static map, which
        // opens the map screen.
        staticMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        staticMap.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        MapNavigationActivity map = AppHost.launchNext(MapNavigationActivity.class);
        MapView view = (MapView) map.findViewById(R.id.show_on_map);
        assertEquals(house[0], view.getMapCenter().getLatitudeE6());
        assertEquals(house[1], view.getMapCenter().getLongitudeE6());
        // The route runs from the located position to the house, and the map is centered on the
        // house.
        assertArrayEquals(new int[] {located[0], located[1], house[0], house[1]}, HouseSteps.route(map));

        d.findViewById(R.id.map_navigate).performClick();
        MapNavigationActivity fromRow = AppHost.launchNext(MapNavigationActivity.class);
        // The map row below the static map opens the same route.
        assertArrayEquals(new int[] {located[0], located[1], house[0], house[1]}, HouseSteps.route(fromRow));
    }

    @Test
    public void aSwitchboardNumberDialsItsExtensionAndOffersNoSms() throws Exception {
        ItemDetailActivity d = house(200006);
        assertEquals("电话：4005175129-6452", text(d, R.id.source_recent_phone_num));
        // A switchboard number offers no SMS row.
        assertEquals(View.GONE, d.findViewById(R.id.sendMsg_ll).getVisibility());
        d.findViewById(R.id.callContact_ll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // The hyphen becomes a comma, which dialers treat as a pause before the extension, and the
        // dial string ends with #.
        assertEquals("4005175129,6452#", AppHost.nextStarted().getData().getSchemeSpecificPart());
    }

    @Test
    public void aHouseTheServerNoLongerHasToastsAndLeavingForgetsItsRead() throws Exception {
        ListView list = HouseSteps.nearbyList();
        HouseSource gone = (HouseSource) list.getItemAtPosition(0);
        // Changing the listed row's id makes the tap ask the server for a house it lacks.
        gone.mOriginId = 299999; // dropped by the server since the list came
        ItemDetailActivity d = HouseSteps.open(list, 299999);
        assertEquals(d.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, d.findViewById(R.id.content_scrollview).getVisibility());
        // The failed house still counts as read while its screen is open.
        assertTrue(ReadHouseDBManager.getInstance().getAll().contains(299999L));
        d.findViewById(R.id.back).performClick();
        assertTrue(d.isFinishing());
        List<Long> read = ReadHouseDBManager.getInstance().getAll();
        // Leaving removes that read mark. getAll may give null once nothing is stored, so null is
        // accepted.
        assertTrue(read == null || !read.contains(299999L));

        ItemDetailActivity none = AppHost.launch(ItemDetailActivity.class,
                new Intent(AppHost.app(), ItemDetailActivity.class).putExtra("origin_id", 0L));
        assertEquals(none.getString(R.string.source_detail_start_error), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }
}
