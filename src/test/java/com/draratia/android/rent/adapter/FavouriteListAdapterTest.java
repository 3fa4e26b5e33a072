/*
 * Robolectric tests of FavouriteListAdapter over houses stored through DetailDBManager, where
 * mDataType is a bit set with one bit per list (1, 2 and 4). Before each test a new manager is
 * built, and each test stores its houses, switches the adapter between lists with changeData, and
 * checks rows, bits and the collect toggle. fillOtherData followed by changeData is how the tests
 * make the adapter read the store again.
 */
package com.draratia.android.rent.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.data.DetailData;
import com.draratia.android.rent.db.DetailDBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The Mine tab's adapter over the stored houses: removing from one list, call times, the collect toggle. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteListAdapterTest {

    private Application app;
    private DetailDBManager db;

    @Before
    public void freshStore() {
        DetailDBManager.getInstance().closeDatabase();      // one left by an earlier test in this JVM
        // Clearing the singleton field makes getInstance build a new manager at the next call.
        ReflectionHelpers.setStaticField(DetailDBManager.class, "mgr", null);
        app = RuntimeEnvironment.getApplication();
        db = DetailDBManager.getInstance();
    }

    @Test
    public void removingFromAListClearsOnlyThatListsBit() {
        // 1 | 2 | 4 = 7: the house is in all three lists.
        store(21, 1 | 2 | 4, 0);
        FavouriteListAdapter adapter = new FavouriteListAdapter(app);
        int[] lists = {1, 2, 4};
        int[] left = {6, 4, 0};
        for (int i = 0; i < lists.length; i++) {
            adapter.changeData(lists[i]);
            assertEquals(1, adapter.getCount());
            adapter.cancleDataTypeFlag(21);
            // Each removal clears only its own bit: 7 becomes 6, then 4, then 0.
            assertEquals(left[i], db.getDetailDataByOriginId(21).mDataType);
            adapter.fillOtherData();
            adapter.changeData(lists[i]);
            assertEquals(0, adapter.getCount());
        }
    }

    @Test
    public void aCallFromTodayShowsItsTimeAndAnEarlierOneItsDate() {
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms; the L keeps the product in long.
        long now = System.currentTimeMillis(), earlier = now - 3 * 24 * 3600 * 1000L;
        store(31, 2, earlier);
        store(32, 2, now);
        FavouriteListAdapter adapter = new FavouriteListAdapter(app);
        adapter.changeData(2);
        FrameLayout parent = new FrameLayout(app);
        // The call made now comes first and reads 今天 HH:mm; the one three days earlier shows its
        // month and day.
        assertEquals(new SimpleDateFormat("今天 HH:mm").format(new Date(now)), callTime(adapter.getView(0, null, parent)));
        assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(earlier)),
                callTime(adapter.getView(1, null, parent)));
    }

    /** The toggles write R.string ids as literal numbers; res/values/public.xml pins those ids. */
    @Test
    public void theCollectToggleFlipsByThePinnedStringIds() {
        assertEquals(2131361877, R.string.follow);
        assertEquals(2131361878, R.string.has_followed);
        assertEquals(2131362114, R.string.source_detail_collection);
        assertEquals(2131362115, R.string.source_detail_has_collected);
        // These asserts pin the numbers the adapter writes into its tags, and the strings they
        // name.
        assertEquals("收藏", app.getString(2131362114));
        assertEquals("已收藏", app.getString(2131362115));

        store(41, 1, 0);
        FavouriteListAdapter adapter = new FavouriteListAdapter(app);
        adapter.eableAddCollect(true);
        adapter.changeData(4);
        adapter.fillOtherData();
        // The house, stored with bit 1 only, is the single row of list 1.
        adapter.changeData(1);
        View row = adapter.getView(0, null, new FrameLayout(app));
        View toggle = row.findViewById(R.id.add_collect);
        toggle.performClick();
        assertEquals("0;2131362115", toggle.getTag());
        assertTrue(toggle.isSelected());
        // Collecting adds bit 4: 1 | 4 = 5.
        assertEquals(1 | 4, db.getDetailDataByOriginId(41).mDataType);
        adapter.getView(0, row, new FrameLayout(app));      // the list binds the row again
        toggle.performClick();
        assertEquals("0;2131362114", toggle.getTag());
        assertFalse(toggle.isSelected());
        // The second click, made on the rebound row, removes bit 4 and leaves 1.
        assertEquals(1, db.getDetailDataByOriginId(41).mDataType);
    }

    @Test
    public void aRowDeletedInEditModeStaysGoneAfterSwitchingLists() {
        store(51, 1 | 4, 0);
        FavouriteListAdapter adapter = new FavouriteListAdapter(app);
        adapter.changeData(4);
        adapter.setEdit(null, true);
        adapter.getView(0, null, new FrameLayout(app)).findViewById(R.id.del_btn).performClick();
        adapter.changeData(1);
        assertEquals(1, adapter.getCount());
        adapter.changeData(4);
        // The delete in edit mode cleared only bit 4, so the house remains in list 1 and does not
        // come back to list 4.
        assertEquals(0, adapter.getCount());
    }

    private void store(long id, int dataType, long lastCalled) {
        DetailData d = new DetailData();
        d.mId = id;
        d.mTitle = "房源" + id;
        d.mPrice = 3000;
        d.mDataType = dataType;
        d.mLastCalledTime = lastCalled;
        db.insertDetailData(d);
    }

    private static String callTime(View row) {
        return ((TextView) row.findViewById(R.id.called_history_data)).getText().toString();
    }
}
