/*
 * Drives the app under Robolectric from a fresh MainActivity. Each test opens houses from the
 * Search tab's nearby list to favourite, call or only read them, then switches to the Mine tab
 * (tab index 2) and compares the origin ids each of its three list buttons shows. The list, shown
 * and ids helpers read the activity MainActivity's local activity manager currently hosts, so the
 * Mine tab must be selected before they are called. MineSteps.nearby reads the current activity
 * too, so every search starts with the Search tab current.
 */
package com.draratia.android.rent.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.GroupManagerActivity;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.housedetail.HouseSteps;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.data.DetailData;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.DetailDBManager;
import com.draratia.android.rent.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The Mine tab's jobs, from the start: houses favourited, called and read on their detail screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MineTabTest {

    /**
     * Started again before each test; its local activity manager hosts the tab screens that the
     * helpers read.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        AppHost.prepare();
        main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
    }

    @Test
    public void eachListShowsTheHousesFavouritedCalledOrRead() throws Exception {
        GroupManagerActivity group = MineSteps.nearby(main);
        ListView results = MineSteps.results(group);
        // Indexes 0, 1 and 2 become the favourited, the called and the only-read house; ids are
        // taken before any detail screen is opened.
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = ((HouseSource) results.getItemAtPosition(i)).mOriginId;
        }
        ItemDetailActivity detail = HouseSteps.open(results, ids[0]);
        detail.findViewById(R.id.follow).performClick();
        // back finishes the detail screen and resumes the nearby group, so the same results list
        // can open the next house.
        MineSteps.back(detail, group);
        detail = HouseSteps.open(results, ids[1]);
        detail.findViewById(R.id.callContact_ll).performClick();
        MineSteps.confirm();
        // The intent the confirmed call starts is kept, so the Mine tab's redial can later be
        // checked against the same data.
        Intent dialled = AppHost.nextStarted();
        MineSteps.back(detail, group);
        // Opened and closed at once, so this house is only read.
        MineSteps.back(HouseSteps.open(results, ids[2]), group);
        // Closing the group resumes MainActivity on the Search tab, ready for the tab switch.
        MineSteps.back(group, main);

        AppHost.pressTab(main, 2);
        // 1.5 seconds lets the tab load its lists before the first button is pressed.
        AppHost.idle(1500);
        assertEquals(Arrays.asList(ids[0]), shown(R.id.my_history_favorite_btn));
        View row = list().getChildAt(0);
        DetailData house = DetailDBManager.getInstance().getDetailDataByOriginId(ids[0]);
        assertEquals(house.mTitle, text(row, R.id.desc));
        assertEquals(String.valueOf(house.mPrice), text(row, R.id.price));
        // A copy of the price view's paint with the bundled bold font set: if the view already
        // uses that font, both measure the digit string to the same width within 0.01.
        Paint bundled = new Paint(((TextView) row.findViewById(R.id.price)).getPaint());
        bundled.setTypeface(Typeface.createFromAsset(main.getAssets(), "fonts/arialbd2.ttf"));
        assertEquals(bundled.measureText("0123456789"),
                ((TextView) row.findViewById(R.id.price)).getPaint().measureText("0123456789"), 0.01);
        float[] metres = new float[1];
        // Distance from the house to AppHost's fixed location; 1234 metres becomes 1.234 km and
        // formats as "1.2km".
        Location.distanceBetween(house.mLatitude, house.mLongitude, AppHost.LAT, AppHost.LON, metres);
        assertEquals(new DecimalFormat("0.0").format(metres[0] / 1000) + "km", text(row, R.id.distance));
        // The row's picture must differ from the default cell picture, so the house image was set.
        assertNotEquals(main.getResources().getDrawable(R.drawable.defaut_cell_pic).getConstantState(),
                ((ImageView) row.findViewById(R.id.result_pic)).getDrawable().getConstantState());

        assertEquals(Arrays.asList(ids[1]), shown(R.id.my_history_call_rec_btn));
        row = list().getChildAt(0);
        DetailData called = DetailDBManager.getInstance().getDetailDataByOriginId(ids[1]);
        // The call happened during this test, so the row uses the fixed same-day label followed by
        // hours and minutes, such as 14:05.
        assertEquals(new SimpleDateFormat("今天 HH:mm").format(new Date(called.mLastCalledTime)),
                text(row, R.id.called_history_data));
        row.findViewById(R.id.called_history_data).performClick();
        // Tapping the date asks for confirmation first; only the positive button starts the call.
        MineSteps.confirm();
        Intent call = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The redial targets the same data the first call dialled.
        assertEquals(dialled.getData(), call.getData());

        // Read records come newest first, so the reverse of the order the houses were opened.
        assertEquals(Arrays.asList(ids[2], ids[1], ids[0]), shown(R.id.my_history_read_rec_btn));
    }

    /** The tab refreshes on every return except the first resume, right after it loaded its lists. */
    @Test
    public void aHouseOnlyReadShowsAfterTheTabWasSeenEmpty() throws Exception {
        AppHost.pressTab(main, 2);
        // Seen once while nothing has been favourited, called or read.
        assertEquals(0, list().getCount());
        // Back to the Search tab, because MineSteps.nearby reads the list of the current tab's
        // activity.
        AppHost.pressTab(main, 0);
        GroupManagerActivity group = MineSteps.nearby(main);
        ListView results = MineSteps.results(group);
        long id = ((HouseSource) results.getItemAtPosition(0)).mOriginId;
        MineSteps.back(HouseSteps.open(results, id), group);
        MineSteps.back(group, main);
        AppHost.pressTab(main, 2);
        // The read record shows without any further wait, so the tab reloaded when it came back.
        assertEquals(Arrays.asList(id), shown(R.id.my_history_read_rec_btn));
    }

    @Test
    public void aTapOpensTheDetailWhereUnfavouritingLeavesTheList() throws Exception {
        long[] ids = favouriteAndCall(2, false);
        AppHost.pressTab(main, 2);
        // Favourites come newest first, so position 1 holds ids[0].
        assertEquals(Arrays.asList(ids[1], ids[0]), shown(R.id.my_history_favorite_btn));
        ListView list = list();
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = AppHost.nextStarted();
        assertEquals(ItemDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen gets the house through the "origin_id" extra; 0 is returned only if
        // the extra is missing.
        assertEquals(ids[0], open.getLongExtra("origin_id", 0));
        // MainActivity is paused by hand, as it would be when the detail screen covers it.
        MineSteps.away(main);
        ItemDetailActivity detail = AppHost.launch(ItemDetailActivity.class, open);
        AppHost.idle(500);
        // The follow button starts selected because this house was favourited in favouriteAndCall.
        assertTrue(detail.findViewById(R.id.follow).isSelected());
        detail.findViewById(R.id.follow).performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        MineSteps.back(detail, main);
        // No button is pressed here: the list is read as it stands after the resume, so the tab
        // dropped ids[0] when it came back.
        assertEquals(Arrays.asList(ids[1]), ids(list()));
    }

    @Test
    public void aLongPressTakesTheHouseOffThatListOnly() throws Exception {
        long id = favouriteAndCall(1, true)[0];
        AppHost.pressTab(main, 2);
        assertEquals(Arrays.asList(id), shown(R.id.my_history_call_rec_btn));
        // Empties the started-intent queue, so the next checks see only what the long press
        // starts.
        while (AppHost.nextStarted() != null) {
            // what the house's call started
        }
        hold(list().getChildAt(0));
        assertEquals(null, AppHost.nextStarted()); // the finger lifted opens no detail
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves the record in place.
        assertEquals(Arrays.asList(id), ids(list()));
        list().getChildAt(0).performLongClick();
        assertEquals("确定删除这条记录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        MineSteps.confirm();
        assertEquals(0, list().getCount());
        // The house stays in the database; its type bits now equal 4 | 1 = 5, and the two lists
        // below still show it.
        assertEquals(4 | 1, DetailDBManager.getInstance().getDetailDataByOriginId(id).mDataType);
        assertEquals(Arrays.asList(id), shown(R.id.my_history_favorite_btn));
        assertEquals(Arrays.asList(id), shown(R.id.my_history_read_rec_btn));
    }

    /**
     * From the Search tab: the first n houses of the nearby list opened and favourited, and called
     * too when call is set; back on the Search tab. Their origin ids.
     */
    private long[] favouriteAndCall(int n, boolean call) {
        GroupManagerActivity group = MineSteps.nearby(main);
        ListView results = MineSteps.results(group);
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            // The id is read while the results list is current, before the detail screen opens.
            ids[i] = ((HouseSource) results.getItemAtPosition(i)).mOriginId;
            ItemDetailActivity detail = HouseSteps.open(results, ids[i]);
            detail.findViewById(R.id.follow).performClick();
            if (call) {
                detail.findViewById(R.id.callContact_ll).performClick();
                MineSteps.confirm();
            }
            // Returning to the group each round keeps results usable for the next house.
            MineSteps.back(detail, group);
        }
        // Leaves MainActivity resumed with the Search tab current, as the callers expect.
        MineSteps.back(group, main);
        return ids;
    }

    /** A finger held on v past the long-press time, then lifted. */
    private static void hold(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Touches 20 pixels inside the view's top-left corner, sent through the root view so the
        // window's own touch handling sees a real press.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        // 1.5 seconds is longer than the long-press timeout, so the long press fires before the
        // finger lifts.
        AppHost.idle(1500);
        // Same down time t and same point, so the lift ends this press rather than starting a new
        // gesture.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
        AppHost.idle(100);
    }

    /**
     * Valid only while the Mine tab is the current activity.
     */
    private ListView list() {
        return (ListView) main.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.my_history_listview);
    }

    /** The list's button pressed: the origin ids of the houses it shows. */
    private List<Long> shown(int button) {
        main.getLocalActivityManager().getCurrentActivity().findViewById(button).performClick();
        // Half a second for the list to reload after the button press.
        AppHost.idle(500);
        return ids(list());
    }

    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads each row's mId; the tests compare these with HouseSource.mOriginId values.
            ids.add(((DetailData) list.getItemAtPosition(i)).mId);
        }
        return ids;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
