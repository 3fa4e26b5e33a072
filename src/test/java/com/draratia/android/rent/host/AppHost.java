package com.draratia.android.rent.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.draratia.android.common.ui.group.TabView;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.SplashActivity;
import com.draratia.android.rent.service.Subscription;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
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
        // LocalActivityManager's launch path asks the SDK-sandbox check, which Robolectric cannot answer.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

        Application app = app();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        setLocation(LAT, LON);

        // MainActivity binds Subscription by its action; the OS creates the service and hands its binder on.
        Intent bind = new Intent("com.draratia.android.rent.service.Subscription");
        Subscription service = Robolectric.buildService(Subscription.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, Subscription.class), service.onBind(bind));

        server.SampleServer.start();
    }

    public static void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, l);
        }
    }

    /** Lets time pass on the main thread, running what falls due, with background threads given time to answer. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that the app asked the OS to start, as the OS would. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The activity the app last asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * The launcher's start: SplashActivity, its delay, then the MainActivity it asked for with the
     * intent it sent. With a name prefix, each screen shown is saved as a screenshot.
     */
    public static MainActivity startApp(Intent launch, String shots) throws Exception {
        SplashActivity splash = launch(SplashActivity.class, launch);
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
        float x = (i + 0.5f) * tabs.getWidth() / 4f;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, tabs.getHeight() / 2f, 0);
        tabs.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, tabs.getHeight() / 2f, 0);
        tabs.dispatchTouchEvent(up);
        idle(300);
    }

    /** Draws the view into a PNG under target/screens/. */
    public static File screenshot(View view, String name) throws Exception {
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * A new process, as the OS gives each start of the app: every static field of the app's classes
     * goes back to its initial value (read from a fresh copy of the class, whose static initializer
     * runs apart), then the Application starts again. Tests in one JVM otherwise share the statics
     * (and the open databases) of the runs before them. Call before prepare(); files and
     * preferences of this test stay, as they would on the device.
     */
    public static void newProcess() throws Exception {
        File root = new File("target/classes");
        ClassLoader sandbox = AppHost.class.getClassLoader();
        ClassLoader fresh = new URLClassLoader(new URL[] {root.toURI().toURL()}, sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.draratia.")) {
                    return super.loadClass(name, resolve);
                }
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
            for (Field f : Class.forName(name, false, sandbox).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                try {
                    Field initial = Class.forName(name, false, fresh).getDeclaredField(f.getName());
                    initial.setAccessible(true);
                    Object value = initial.get(null);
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
        app().onCreate();
    }
}
