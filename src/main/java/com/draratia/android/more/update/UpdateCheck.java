package com.draratia.android.more.update;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front of UpdateHelper's version check for MainHelper; the version data, check time and
 * interval are UpdateHelper's own.
 */
public class UpdateCheck {

    /**
     * Whether the server's last known version is newer than the installed one.
     */
    public static boolean isCurrentVersionOut(Activity activity, String versionName) {
        return UpdateHelper.getInstance().isCurrentVersionOut();
    }

    /**
     * Blocking (call off the main thread): refreshes the version data when the server answers, then
     * sends h a Message whose data "data" is {"whats_new": ...}.
     */
    public static void getWhatsNew(Handler h, String appName) {
        UpdateHelper helper = UpdateHelper.getInstance();
        // Blocks on the network. If the server does not answer, the earlier version data stays.
        helper.checkUpdate();
        try {
            JSONObject obj = new JSONObject();
            // This may be the previously stored text when the refresh above failed.
            obj.put(UpdateHelper.KEY_WHATS_NEW, helper.getWhatsNew());
            Bundle data = new Bundle();
            data.putString("data", obj.toString());
            // obtainMessage() leaves what at 0.
            Message msg = h.obtainMessage();
            msg.setData(data);
            h.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether a new check is due; UpdateHelper keeps the time of its last successful check and
     * checks every three days (the interval MainHelper passes).
     */
    public static boolean isLastCheckingTimeOut(Activity activity, String prefKey, int intervalMs) {
        // Only UpdateHelper's own state is consulted; prefKey and intervalMs have no effect here.
        return UpdateHelper.getInstance().isLastCheckingTimeOut();
    }
}
