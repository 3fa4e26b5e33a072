/*
 * Checks an image-binding adapter under Robolectric through a subclass whose local and remote
 * loads read from maps, record each call and can be held back by per-key latches. Each test binds
 * keys to ImageViews, releases latches to decide when background loads finish, and runs the main
 * looper until the expected bitmap appears. The tests cover a view rebound to another key before
 * its first image arrives, local-before-remote order with a loading picture and a blank result on
 * failure, and results held during pause and dropped after destroy.
 */
package com.draratia.android.common.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconAdapterTest {

    /** Loads from two maps; a key with a gate waits for it before its local load. */
    static class TestAdapter extends IconAdapter<String, Integer> {
        final Map<String, Bitmap> local = new ConcurrentHashMap<String, Bitmap>();
        final Map<String, Bitmap> remote = new ConcurrentHashMap<String, Bitmap>();
        /**
         * A key with no latch here loads at once, so only keys a test puts in this map can be
         * delayed.
         */
        final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();
        /**
         * Synchronized because loads append from background threads while a test reads it; tests
         * copy it before searching it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        TestAdapter(boolean newestFirst, int defaultResId, int loadingResId) {
            super(newestFirst, defaultResId, loadingResId);
        }

        @Override
        protected Bitmap loadImageLocal(String key, String url, Integer extra) {
            CountDownLatch gate = gates.get(key);
            try {
                if (gate != null) {
                    // The wait is capped at five seconds, so a test that never releases a gate
                    // still ends; the load then goes on as if released.
                    gate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // An interrupted wait returns null without recording a call, so it looks like a
                // local miss and leaves no trace in calls.
                return null;
            }
            calls.add("local " + key);
            return local.get(key);
        }

        @Override
        protected Bitmap loadImageRemote(String key, String url, Integer extra) {
            calls.add("remote " + key);
            return remote.get(key);
        }

        /**
         * List methods are stubs; the tests only use bindImage and the lifecycle calls.
         */
        public int getCount() { return 0; }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) { return null; }
    }

    private static ImageView view() {
        return new ImageView(RuntimeEnvironment.getApplication());
    }

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), before failing. The main looper is
     * run before each check because loaded bitmaps reach the views through tasks posted to it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Test
    public void loadedImageGoesOnlyToViewsStillBoundToItsKey() throws Exception {
        TestAdapter adapter = new TestAdapter(false, 0, 0);
        final Bitmap a = bitmap(), b = bitmap();
        adapter.remote.put("a", a);
        adapter.remote.put("b", b);
        CountDownLatch gateA = new CountDownLatch(1), gateB = new CountDownLatch(1);
        adapter.gates.put("a", gateA);
        adapter.gates.put("b", gateB);

        final ImageView recycled = view(), kept = view();
        // Both views are bound to "a" while its load is held, then "recycled" is rebound to "b",
        // so two views share one pending key and one view changes keys mid-load.
        adapter.bindImage("a", "http://img/a", recycled, 0);
        adapter.bindImage("a", "http://img/a", kept, 1);
        // The list reuses the first row for another key before "a" arrives.
        adapter.bindImage("b", "http://img/b", recycled, 2);

        gateA.countDown();
        waitFor(() -> shown(kept) == a);
        // "recycled" was first bound to "a", but since it was rebound to "b" before "a" arrived,
        // the result for "a" must not be set on it.
        assertNull(recycled.getDrawable());

        gateB.countDown();
        waitFor(() -> shown(recycled) == b);
        // After "b" arrives, the kept view still shows "a": delivering one key's result does not
        // touch views bound to another key.
        assertSame(a, shown(kept));
    }

    @Test
    public void localIsTriedBeforeRemoteAndFailureShowsDefault() throws Exception {
        // The loading resource is set and the default is 0, so a view shows a picture while
        // loading and nothing after both loads fail.
        TestAdapter adapter = new TestAdapter(true, 0, android.R.drawable.star_on);
        final Bitmap x = bitmap(), y = bitmap();
        adapter.remote.put("x", x);
        adapter.local.put("y", y);
        adapter.remote.put("y", bitmap());
        CountDownLatch gate = new CountDownLatch(1);
        // Only "z" is gated, so the loading picture can be checked before any result for it
        // exists; "z" is in neither map, so both its loads return null.
        adapter.gates.put("z", gate);

        final ImageView vx = view(), vy = view(), vz = view();
        adapter.bindImage("x", "http://img/x", vx, 0);
        adapter.bindImage("y", "http://img/y", vy, 1);
        adapter.bindImage("z", "http://img/z", vz, 2);
        assertNotNull("loading picture", vz.getDrawable());
        gate.countDown();

        // vz ends with no drawable because both loads failed and the default resource id is 0.
        waitFor(() -> shown(vx) == x && shown(vy) == y && vz.getDrawable() == null);
        List<String> calls = new ArrayList<String>(adapter.calls);
        assertTrue(calls.indexOf("local x") < calls.indexOf("remote x"));
        assertTrue(calls.indexOf("local z") < calls.indexOf("remote z"));
        // "y" is found locally, so its remote copy is never requested even though the map holds
        // one.
        assertFalse(calls.contains("remote y"));
    }

    @Test
    public void pauseHoldsResultsAndDestroyDropsThem() throws Exception {
        final TestAdapter adapter = new TestAdapter(true, 0, 0);
        final Bitmap a = bitmap(), b = bitmap();
        adapter.local.put("a", a);
        adapter.local.put("b", b);
        CountDownLatch gateB = new CountDownLatch(1);
        adapter.gates.put("b", gateB);

        final ImageView va = view(), vb = view();
        // Pausing before the bind makes sure the result arrives while paused.
        adapter.onPause();
        adapter.bindImage("a", "http://img/a", va, 0);
        // The result is posted to the main thread and arrives there while paused.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(va.getDrawable());
        adapter.onResume();
        // Resume alone puts the held bitmap on the view, with no further looper run.
        assertSame(a, shown(va));

        adapter.bindImage("b", "http://img/b", vb, 1);
        // Destroy happens while the load for "b" is blocked on its gate.
        adapter.onDestroy();
        gateB.countDown();
        // Gives a released load time to finish and post before the main looper runs.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(vb.getDrawable());
        // Only "local a" is recorded: the load for "b" either stopped in its interrupted wait or
        // never ran, and the test expects destroy to prevent it either way.
        assertEquals(1, adapter.calls.size());
    }
}
