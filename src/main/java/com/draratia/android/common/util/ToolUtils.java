/*
 * Launches other apps or falls back to their download or market pages, adds and checks home-screen
 * shortcuts through the stock launcher, reads this app's version name, and deletes directory
 * trees. runApplication looks for the package in the installed list and starts its launch intent.
 * If the package is not found, it opens downloadUrl, and then the market details page. clearDir
 * empties a directory on mounted external storage, handing each subdirectory to the recursive
 * removeDir.
 */
package com.draratia.android.common.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.util.List;

public class ToolUtils {
    
    public static void runApplication(Context context, String packageName,String downloadUrl) {
        boolean installed = false;
        // With an empty package name the lookup is skipped, so only downloadUrl can be opened. If
        // both are empty, nothing starts.
        if (!StringUtils.isEmpty(packageName)) {
            List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
            for (PackageInfo info : list) {
                // Package names are compared ignoring case; a package with no launch intent (no
                // launcher activity) counts as not installed.
                if (packageName.equalsIgnoreCase(info.packageName)) {
                    installed = context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
                    break;
                }
            }
        }
        if (installed) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // The package field is cleared, and the component set by the package manager still
            // picks the activity.
            intent.setPackage(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // NEW_TASK lets startActivity succeed when context is not an Activity, for example an
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(intent);
        } else if (!StringUtils.isEmpty(downloadUrl)) {
            // If no activity handles the url, startActivity throws and the catch opens the market
            // page instead.
            try {
                Uri web_uri = Uri.parse(downloadUrl);
                Intent web_it = new Intent(Intent.ACTION_VIEW, web_uri);
                context.startActivity(web_it);
            } catch (Exception e) {
                // Fall back to the market page when the download url can't be opened
                if (!StringUtils.isEmpty(packageName)) {
                    Uri market_uri = Uri.parse("market://details?id=" + packageName);
                    Intent market_it = new Intent(Intent.ACTION_VIEW, market_uri);
                    context.startActivity(market_it);
                }
            }
        } else if (!StringUtils.isEmpty(packageName)) {
            Uri market_uri = Uri.parse("market://details?id=" + packageName);
            Intent market_it = new Intent(Intent.ACTION_VIEW, market_uri);
            context.startActivity(market_it);
        }
    }
    
    /**
     * Tries the fallbacks in the other order: a market search first, then downloadUrl only if that
     * start throws. A second failure is swallowed, and the launch intent is started without extra
     * flags.
     */
    public static void runApplication_BAK(Context context, String packageName,String downloadUrl) {
        List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
        boolean installed = false;
        for (PackageInfo info : list) {
            if (packageName.equalsIgnoreCase(info.packageName)) {
                installed = context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
                break;
            }
        }
        if (installed) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } else {
            try {
                Uri market_uri = Uri.parse("market://search?q=pname:" + packageName);
                Intent market_it = new Intent(Intent.ACTION_VIEW, market_uri);
                context.startActivity(market_it);
            } catch (Exception e) {
                try {
                    if (!StringUtils.isEmpty(downloadUrl)){
                        Uri web_uri = Uri.parse(downloadUrl);
                        Intent web_it = new Intent(Intent.ACTION_VIEW, web_uri);
                        context.startActivity(web_it);
                    }
                } catch (Exception e1) {

                }
            }
        }
    }
    
    public static boolean isShortcutInstalled(Activity activity,String appName) {
        boolean isInstalled = false;
        // Queries the favorites table of the launcher at this authority for rows whose title
        // equals appName. The method returns true when at least one row matches.
        String authority = "com.android.launcher.settings";
        Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
        Cursor c = activity.getContentResolver().query(uri, new String[] { "title" }, "title=?",new String[] { appName }, null);
        if (c != null && c.getCount() > 0) {
            isInstalled = true;
        }
        // The cursor is closed whether or not a row matched.
        if (c != null) {
            c.close();
        }
        return isInstalled;
    }

    /**
     * The shortcut starts SplashActivity; its class name is the app's package followed by
     * ".activity.SplashActivity".
     */
    public static void installShortcut(Activity activity,String appName,int iconId) {
        // Broadcast asking the launcher to add a shortcut; iconId must be a drawable resource of
        // this app, which fromContext resolves.
        Intent addShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // Set name

        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        // Set icon
        Parcelable icon = Intent.ShortcutIconResource.fromContext(activity,iconId);
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        Intent thisIntent = new Intent();
        thisIntent.setComponent(new ComponentName(activity.getPackageName(), activity.getPackageName() + ".activity.SplashActivity"));
        // The wrapped intent carries only a component and no action, so tapping the shortcut
        // starts that activity directly.
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, thisIntent);
        activity.sendBroadcast(addShortcut);
    } 
    
    public static String getVersionName(Context context){
    	// "-1" is returned when the package lookup throws.
    	String versionName= "-1";
		try {
			versionName= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
    	return versionName;
    }
    
    /**
     * Deletes everything inside path but keeps the directory itself. Nothing happens when external
     * storage is not mounted or path does not exist.
     */
    public static void clearDir(String path) throws Exception{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File dir= new File(path);
			if (dir.exists()){
				for (File file: dir.listFiles()){
	                if (file.isDirectory()){
	                	removeDir(file.getAbsolutePath());
	            	}else if (file.isFile()){
	                	file.delete();
	                }
				}
			}
		}
	}
	
	/**
	 * Deletes depth-first, children before their parent, because File.delete does not remove a
	 * non-empty directory. The results of delete are ignored, so a file that fails to delete stays
	 * without any error.
	 */
	public static void removeDir(String path) throws Exception{
		File dir= new File(path);
		if (dir.exists() && dir.isDirectory()){
			for (File file: dir.listFiles()){
                if (file.isDirectory()){
                	removeDir(file.getAbsolutePath());
            	}else{
                	file.delete();
                }
			}
			// Removed last, once its children are gone.
			dir.delete();
		}
	}
}
