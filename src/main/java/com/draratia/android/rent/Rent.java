/*
 * Application.onCreate sets up the process-wide statics that other classes read through public
 * fields and static getters: this instance, an AppContext backed by this application, the screen
 * size in pixels and the map manager. The order inside onCreate matters, because APPCONTEXT must
 * exist before UpdateHelper.init and the init hook receive or use it. Before onCreate has run, the
 * map engine calls do nothing and getAppContext returns null.
 */
package com.draratia.android.rent;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.draratia.android.common.AppContext;
import com.draratia.android.common.app.AppHooks;
import com.draratia.android.common.util.ToolUtils;
import com.draratia.android.more.update.UpdateHelper;

/**
 * The application: holds the app-wide statics (app context, map manager, screen size) and does
 * the process start-up work (update helper, init hook).
 */
public class Rent extends Application {
	private static final String TAG = "rent";

	public static AppContext APPCONTEXT;
	public static int screenWidth;
	public static int screenHeight;

	private static Rent sInstance;
	private static BMapManager sBMapManager;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// Every call resolves the localized name and the version through this application again;
		// getAppName, by contrast, is a fixed string.
		APPCONTEXT = new AppContext() {
			@Override
			public Context getContext() {
				return Rent.this;
			}

			@Override
			public String getStringAppName() {
				return getString(R.string.app_name);
			}

			@Override
			public void log(String tag, String msg) {
				Log.d(tag, String.valueOf(msg));
			}

			@Override
			public String getAppName() {
				return "rent";
			}

			@Override
			public String getVersion() {
				return getVersionName(Rent.this);
			}
		};

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Read once at start-up; nothing here refreshes them after a rotation.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		sBMapManager = new BMapManager(this);

		UpdateHelper.init(APPCONTEXT);

		// Whatever component the process starts with runs this; SplashActivity turns it off and
		// calls RentData.tryInit itself.
		AppHooks.setInitHook(new AppHooks.InitHook() {
			@Override
			public void tryInit(Context ctx) {
				RentData.tryInit(ctx);
			}
		});
	}

	public static Context getAppContext() {
		return sInstance;
	}

	public static BMapManager getBMapManager() {
		return sBMapManager;
	}

	public static void startMapEngine() {
		// The manager is null only before onCreate has run, so starting or stopping the engine
		// then does nothing.
		if (sBMapManager != null) {
			sBMapManager.start();
		}
	}

	public static void stopMapEngine() {
		if (sBMapManager != null) {
			sBMapManager.stop();
		}
	}

	public static String getVersionName(Context context) {
		return ToolUtils.getVersionName(context);
	}

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
