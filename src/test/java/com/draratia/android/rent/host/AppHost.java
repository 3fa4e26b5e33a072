package com.draratia.android.rent.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.draratia.android.common.ui.group.TabItemData;
import com.draratia.android.common.ui.group.TabView;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.SplashActivity;
import com.draratia.android.rent.service.Subscription;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Robolectric as the app's host: the part of the OS the app relies on, shared by the start and the
 * tests. Call {@link #prepare()} before any activity is built.
 */
public final class AppHost {

    /** The located position the host's LocationManager reports (国贸, Beijing). */
    public static final double LAT = 39.90842, LON = 116.46086;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The OS's part: embedded activities, granted permissions, a location fix, the bound service, the servers. */
    public static void prepare() throws Exception {
        // Runs first, so the Application's onCreate runs on reset statics. The steps below change
        // only framework state, which newProcess leaves alone because it resets only com.draratia
        // classes.
        freshProcess();
        // LocalActivityManager's launch path asks the SDK-sandbox check, which Robolectric cannot answer.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        // Replaces the static flags object, so every later check reads the sandbox flag as false.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

        Application app = app();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest asks for none.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        setLocation(LAT, LON);

        // MainActivity binds Subscription by its action; the OS creates the service and hands its binder on.
        Intent bind = new Intent("com.draratia.android.rent.service.Subscription");
        // One service, created once; every bind to this intent gets its binder.
        Subscription service = Robolectric.buildService(Subscription.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, Subscription.class), service.onBind(bind));

        server.SampleServer.start();
    }

    public static void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        // Both providers get the same fix, so whichever one the app reads, it finds this position.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            // Stamped with the current time rather than left at 0.
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, l);
        }
    }

    /** Lets time pass on the main thread, running what falls due, with background threads given time to answer. */
    public static void idle(long millis) {
        // The loop runs at least once, even for 0 ms. Each round advances the main looper 50 ms
        // but sleeps only 20 ms, so looper time runs ahead. For idle(300), about 15 rounds move
        // the looper up to about 750 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, without the final idle.
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs what background threads posted during the last sleep, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that the app asked the OS to start, as the OS would. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() creates, starts and resumes the activity and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Runs the main-thread work that creation posted.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The activity the app last asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Builds and shows the activity the app last asked to start, which must be of the class given. */
    public static <T extends Activity> T launchNext(Class<T> cls) {
        Intent intent = nextStarted();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /**
     * The launcher's start: SplashActivity, its delay, then the MainActivity it asked for with the
     * intent it sent. With a name prefix, each screen shown is saved as a screenshot.
     */
    public static MainActivity startApp(Intent launch, String shots) throws Exception {
        SplashActivity splash = launch(SplashActivity.class, launch);
        // The splash shot is taken at 300 ms. The further 1600 ms is where the splash's delayed
        // start of MainActivity is expected to fall.
        idle(300);
        if (shots != null) {
            screenshot(splash.getWindow().getDecorView(), shots + "-splash");
        }
        idle(1600);
        Intent next = nextStarted();
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("SplashActivity did not start MainActivity: " + next);
        }
        MainActivity main = launch(MainActivity.class, next);
        idle(500);
        if (shots != null) {
            screenshot(main.getWindow().getDecorView(), shots + "-main");
        }
        return main;
    }

    /** A finger on tab i of MainActivity's tab bar. */
    public static void pressTab(MainActivity main, int i) {
        TabView tabs = (TabView) main.findViewById(R.id.tab_host);
        // Assumes four equal tabs and presses the centre of tab i. For a width of 720 and i = 2, x
        // = 2.5 × 180 = 450.
        float x = (i + 0.5f) * tabs.getWidth() / 4f;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, tabs.getHeight() / 2f, 0);
        tabs.dispatchTouchEvent(down);
        // The up comes 10 ms after the down, at the same point, so the bar sees a tap rather than
        // a long press.
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, tabs.getHeight() / 2f, 0);
        tabs.dispatchTouchEvent(up);
        idle(300);
    }

    /** A finger drawn down over the view from near its top, slowly, and lifted (a pull to refresh). */
    public static void pullDown(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        float x = at[0] + v.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Coordinates are window coordinates, which is why the events go to the root view rather
        // than to v.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + 50, 0));
        // 21 moves from 60 to 660 px below the view's top, each 30 px and 30 ms apart (about 1 px
        // per ms). The up follows 40 ms after the last move.
        for (int y = 60; y <= 660; y += 30) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, at[1] + y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, at[1] + 660, 0));
    }

    /** Draws the view into a PNG under target/screens/. */
    public static File screenshot(View view, String name) throws Exception {
        // A view not yet laid out has size 0, which createBitmap refuses; it is drawn as at least
        // 1 × 1.
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        // Relative to the working directory the tests run in.
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    // ------------------------------------------------------------- follows and notifications

    /**
     * A new process of the app: its timers are gone and its statics start over (newProcess).
     * Robolectric keeps an app's statics and threads from test to test.
     */
    public static void freshProcess() throws Exception {
        // The timers of the process that ended end with it (as Timer.cancel does).
        for (Map.Entry<Thread, Object> t : timers().entrySet()) {
            // The same steps Timer.cancel takes, under the queue's lock. Woken by notifyAll, the
            // thread finds the queue empty with no new tasks allowed, and its loop ends.
            synchronized (t.getValue()) {
                ReflectionHelpers.setField(t.getKey(), "newTasksMayBeScheduled", false);
                ReflectionHelpers.callInstanceMethod(t.getValue(), "clear");
                t.getValue().notifyAll();
            }
        }
        // Only after the timers stop, so no task of the old process runs on the reset statics.
        newProcess();
    }

    /**
     * The OS's steps when the activity shown over a finishes: a was covered (paused, stopped), gets
     * the result of request if it or, in an ActivityGroup, its embedded child requester started it
     * for one, and shows again (restart, start, resume). request may be null.
     */
    public static void backTo(Activity a, Activity requester, Intent request, int resultCode,
            Intent data) {
        Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
        // The order the OS uses for an activity that is covered and then shown again.
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        if (request != null) {
            // Robolectric keeps the request code but not the embedded child that asked.
            Object asked = ReflectionHelpers.callInstanceMethod(Shadow.extract(in),
                    "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, request));
            int requestCode = ReflectionHelpers.getField(asked, "requestCode");
            // null addresses a itself. An embedded child is addressed by its mEmbeddedID, which
            // the group uses to route the result to it.
            String who = requester == a ? null
                    : (String) ReflectionHelpers.getField(requester, "mEmbeddedID");
            // Activity's own dispatch (the OS's path), which an ActivityGroup hands to that child
            ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchActivityResult",
                    ClassParameter.from(String.class, who), ClassParameter.from(int.class, requestCode),
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
                    ClassParameter.from(ComponentCaller.class, null),
                    ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        }
        // The result arrives before the resume, as on the device.
        in.callActivityOnResume(a);
        idle(300);
    }

    /**
     * The network in place before the last network(false); network(true) restores only this one.
     */
    private static NetworkInfo sOnline;

    /** The device's network lost (false) or back (true). */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            sOnline = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? sOnline : null);
    }

    /** The process as the OS lists it: in the foreground, or in the background (after Home). */
    public static void setForeground(boolean foreground) {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), new String[] {app().getPackageName()});
        // CACHED is how the OS lists a process sent to the background.
        p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(p));
    }

    /**
     * The next alarm set with AlarmManager goes off: the OS starts the service its PendingIntent
     * names with the intent it holds (a fresh process builds it first). Returns that service.
     */
    public static Service fireAlarm() throws Exception {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Only an alarm whose PendingIntent starts a service can be fired here.
        if (alarm == null || !shadowOf(alarm.operation).isServiceIntent()) {
            throw new AssertionError("no alarm for a service is set");
        }
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        // A new service instance each time, started once with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** A time zone in which it is now about noon. */
    public static TimeZone noonZone() {
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // The offset brings local time to about 12:00 and falls in -12..+11. Adding 36 keeps the
        // modulus positive. For utcHour 3: (12 − 3 + 36) % 24 − 12 = 9, so UTC+9. For utcHour 20:
        // 4 − 12 = −8, so UTC−8. Minutes are ignored.
        return TimeZone.getTimeZone(java.time.ZoneOffset.ofHours((12 - utcHour + 36) % 24 - 12));
    }

    /**
     * Time passes for java.util.Timer: every task of the process's timers falls due now (as when its
     * period is over) and runs; then idle(millis) lets what it handed to the main thread arrive.
     */
    public static void passTimers(long millis) throws Exception {
        Field tasks = Class.forName("java.util.TaskQueue").getDeclaredField("queue");
        Field size = Class.forName("java.util.TaskQueue").getDeclaredField("size");
        Field next = TimerTask.class.getDeclaredField("nextExecutionTime");
        for (AccessibleObject f : new AccessibleObject[] {tasks, size, next}) {
            // These are internals of java.util. On JDK 9 and later, setAccessible needs java.util
            // opened to this code.
            f.setAccessible(true);
        }
        Map<Thread, Object> timers = timers();
        long due = 0;
        // Round 0 waits for each timer to finish the task it is running; with due = 0, nothing
        // queued counts as due. It then makes every task due now. Round 1 waits until those tasks
        // have run and every timer is waiting, with its head task set later than due.
        for (int round = 0; round < 2; round++) {
            // a timer is done when it waits for its queue again, its next run after the one due
            long end = System.currentTimeMillis() + 30000;
            // Each round gives up after 30 s and goes on.
            for (boolean busy = true; busy && System.currentTimeMillis() < end; ) {
                busy = false;
                for (Map.Entry<Thread, Object> t : timers.entrySet()) {
                    StackTraceElement[] at = t.getKey().getStackTrace();
                    // The top frame is Object.wait (or wait0 on newer JDKs) only while the thread
                    // waits on its queue.
                    boolean waiting = at.length > 0 && at[0].getMethodName().startsWith("wait");
                    synchronized (t.getValue()) {
                        Object[] heap = (Object[]) tasks.get(t.getValue());
                        busy |= t.getKey().isAlive() && (!waiting
                                || size.getInt(t.getValue()) > 0 && next.getLong(heap[1]) <= due);
                    }
                }
                // Lets the main thread handle what the tasks posted.
                idle(50);
            }
            if (round == 0) {
                due = System.currentTimeMillis();
                for (Object q : timers.values()) {
                    synchronized (q) {
                        Object[] heap = (Object[]) tasks.get(q);
                        for (int i = 1; i <= size.getInt(q); i++) {
                            // Setting every task to the same time keeps the heap's order valid.
                            next.setLong(heap[i], due);
                        }
                        // Wakes timer threads in an untimed or a timed wait, so they run the tasks
                        // now due.
                        q.notifyAll();
                    }
                }
            }
        }
        idle(millis);
    }

    /** Each java.util.Timer thread of the process, with its task queue (the timer's lock). */
    private static Map<Thread, Object> timers() throws Exception {
        Class<?> thread = Class.forName("java.util.TimerThread");
        Field queue = thread.getDeclaredField("queue");
        queue.setAccessible(true);
        Map<Thread, Object> timers = new HashMap<Thread, Object>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads of java.util's timer class count. Other threads, such as executors, are
            // not touched.
            if (thread.isInstance(t)) {
                timers.put(t, queue.get(t));
            }
        }
        return timers;
    }

    /** The badge text drawn on tab i of MainActivity's tab bar ("" or null: none). */
    public static String tabBadge(MainActivity main, int i) {
        TabView tabs = (TabView) main.findViewById(R.id.tab_host);
        List<TabItemData> items = ReflectionHelpers.getField(tabs, "tabItems");
        return items.get(i).getMessage();
    }

    /**
     * The update helper as the app's next start makes it, reading what this one stored. prepare()
     * needs no call: newProcess clears UpdateHelper.mInstance and Rent.onCreate runs
     * UpdateHelper.init.
     */
    public static void newUpdateHelper() {
        ReflectionHelpers.setStaticField(com.draratia.android.more.update.UpdateHelper.class, "mInstance", null);
        // Init runs only after mInstance is cleared, so it builds a new helper.
        com.draratia.android.more.update.UpdateHelper.init(com.draratia.android.rent.Rent.APPCONTEXT);
    }

    /**
     * Runs main-thread work one message at a time, background threads given time to post theirs,
     * until the state holds; false if it does not within the time. Catches a passing state (a
     * progress notification) that a later message of the same thread ends.
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The state is checked before every single task. A state that one message sets and the
        // next clears is therefore seen.
        while (!state.getAsBoolean()) {
            // Checked only between tasks, so a long task can run past the time.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (looper.isIdle()) {
                // Nothing is ready yet; this gives background threads a moment to post.
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        return true;
    }

    /**
     * A new process, as the OS gives each start of the app: every static field of the app's classes
     * goes back to its initial value (read from a fresh copy of the class, whose static initializer
     * runs apart), then the Application starts again. Tests in one JVM otherwise share the statics
     * (and the open databases) of the runs before them. prepare() starts with it; files and
     * preferences of this test stay, as they would on the device.
     */
    public static void newProcess() throws Exception {
        // The compiled app classes, read from the working directory.
        File root = new File("target/classes");
        ClassLoader sandbox = AppHost.class.getClassLoader();
        ClassLoader fresh = new URLClassLoader(new URL[] {root.toURI().toURL()}, sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // App classes are defined again by this loader, so their static initializers run
                // apart. All other classes come from the sandbox and are shared.
                if (!name.startsWith("com.draratia.")) {
                    return super.loadClass(name, resolve);
                }
                // Same per-name lock as ClassLoader.loadClass. findLoadedClass keeps a class from
                // being defined twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        List<Path> classes;
        try (Stream<Path> s = Files.walk(root.toPath().resolve("com/draratia"))) {
            classes = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path p : classes) {
            String name = root.toPath().relativize(p).toString().replace(File.separatorChar, '.');
            name = name.substring(0, name.length() - ".class".length());
            // initialize false: the lookup itself does not run the real class's static
            // initializer.
            for (Field f : Class.forName(name, false, sandbox).getDeclaredFields()) {
                // Static finals are skipped, since reflection cannot set them.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                try {
                    Field initial = Class.forName(name, false, fresh).getDeclaredField(f.getName());
                    initial.setAccessible(true);
                    // Reading the field initializes the fresh copy, running its static initializer
                    // there.
                    Object value = initial.get(null);
                    // An object of a copied class cannot be stored in the real field. A new one is
                    // built with the real class's no-argument constructor, and its state comes
                    // from that constructor.
                    if (value != null && value.getClass().getClassLoader() == fresh) {
                        // an object of the app's own classes: a new one of the real class
                        value = ReflectionHelpers.callConstructor(sandbox.loadClass(value.getClass().getName()));
                    }
                    f.setAccessible(true);
                    f.set(null, value);
                } catch (Throwable e) {
                    // a field whose initial value cannot be had apart keeps its value
                }
            }
        }
        // The same Application object runs onCreate again, now on reset statics.
        app().onCreate();
    }
}
