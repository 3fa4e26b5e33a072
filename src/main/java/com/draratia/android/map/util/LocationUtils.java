/*
 * Two static location helpers. One checks whether the network or GPS provider is enabled and, if
 * neither is, shows a dialog whose button opens the system location settings, falling back to a
 * toast. The other converts a distance in meters at a given point into latitude and longitude
 * spans, by measuring one degree in each direction with Location.distanceBetween and scaling it
 * down.
 */
package com.draratia.android.map.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.draratia.android.map.data.MapPoint;

public class LocationUtils {
    /**
     * 
     * @param activity
     * @param promptTitleStr 提示框的标题
     * @param promptBodyStr  提示框的内容
     * @param okButtonStr    提示框的确定按钮的显示字符串
     * @param openErrorStr   无法打开相应的设置界面时的提示信息
     */
    public static void checkLocationProvider(final Activity activity,
                                             final String promptTitleStr,
                                             final String promptBodyStr,
                                             final String okButtonStr,
                                             final String openErrorStr) {
        // Every exception is swallowed, so a missing service or a dialog that cannot show fails
        // silently.
        try {
            LocationManager locationMgr = (LocationManager) activity
                    .getSystemService(Context.LOCATION_SERVICE);            
            // The prompt appears only when both providers are off; either one enabled is enough.
            if (!locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                       && !locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new AlertDialog.Builder(activity).setTitle(promptTitleStr).setMessage(
                        promptBodyStr).setPositiveButton(okButtonStr,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    activity.startActivity(intent);
                                } catch (Exception ex) {
                                    try {
                                        Toast.makeText(activity,
                                                openErrorStr, Toast.LENGTH_LONG)
                                                .show();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }).show();
            }
        } catch (Exception ex) {
        }
    }
    
    // Returns the latitude/longitude offsets (in micro degrees) that span the given distance in meters
    public static MapPoint getGeoPointFromCurrentPointByMeter(double lat,
                                                                 double lon,
                                                                 int meters) {
        // Start from one degree; each is divided below by how many target distances fit in one
        // degree.
        double deltaLat = 1.0;
        double deltaLon = 1.0;
        
        float[] result = new float[10];

        Location.distanceBetween(lat, lon, lat + deltaLat, lon,
                result);
        // Skips scaling when one degree measures 0.1 m or less, leaving a one-degree span.
        // Example: one degree of latitude is about 111 km, so 1000 m gives a scale near 111 and
        // deltaLat near 0.009.
        if (result[0] > 0.1) {
            // With meters 0 the float division gives infinity and the span becomes 0.
            float scale = result[0] / meters;
            deltaLat /= scale;
        }
        
        // Reuses the same array; result[0] now holds the east-west distance.
        Location.distanceBetween(lat, lon, lat, lon + deltaLon,
                result);
        if (result[0] > 0.1) {
            float scale = result[0] / meters;
            deltaLon /= scale;
        }
        
        MapPoint span = new MapPoint();
        // Truncated to whole micro degrees, so about 0.009 becomes about 9000; the result holds
        // spans times 1e6, not degrees.
        span.lat = (int)(deltaLat * 1e6);
        span.lon = (int)(deltaLon * 1e6);
        
        return span;
    }
}
