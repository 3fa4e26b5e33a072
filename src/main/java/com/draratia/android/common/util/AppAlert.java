package com.draratia.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages ("app alerts") the servers may add to a reply: an array under "app_alert", each item
 * {"title": ..., "description": ..., "action_url": ...}. Only "description" is required; with an
 * "action_url" the positive button opens it in a browser.
 */
public class AppAlert {
	public final static String JSON_APP_ALERT = "app_alert";

	public final static String JSON_TITLE = "title";
	public final static String JSON_DESCRIPTION = "description";
	public final static String JSON_ACTION_URL = "action_url";

	/**
	 * Process-wide pending alerts; every access synchronizes on the list.
	 */
	private static final List<JSONObject> sAlerts = new ArrayList<JSONObject>();

	/**
	 * Adds every alert of the response that has a description to the pending list; a response
	 * without "app_alert", or a malformed one, adds nothing.
	 */
	public static void checkData(JSONObject response) {
		// isNull covers both a missing key and an explicit JSON null.
		if (response == null || response.isNull(JSON_APP_ALERT)) {
			return;
		}
		// A value that is not an array gives null and adds nothing.
		JSONArray array = response.optJSONArray(JSON_APP_ALERT);
		if (array == null) {
			return;
		}
		synchronized (sAlerts) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject alert = array.optJSONObject(i);
				// Items that are not objects or lack a description are skipped, so actionAlert
				// does not throw for alerts from this list.
				if (alert != null && !alert.isNull(JSON_DESCRIPTION)) {
					sAlerts.add(alert);
				}
			}
		}
	}

	public static int alertCount() {
		synchronized (sAlerts) {
			return sAlerts.size();
		}
	}

	/**
	 * A copy of the pending alerts, oldest first.
	 */
	public static List<JSONObject> getAlerts() {
		synchronized (sAlerts) {
			// Copied under the lock, so callers can iterate while other threads add.
			return new ArrayList<JSONObject>(sAlerts);
		}
	}

	public static void clear() {
		synchronized (sAlerts) {
			sAlerts.clear();
		}
	}

	/**
	 * Shows the alert as a dialog. Without an action URL only the positive button is shown and it
	 * just closes the dialog. Throws when the alert has no description.
	 */
	public static void actionAlert(final Activity activity, String positiveLabel, String negativeLabel,
			JSONObject alert) throws JSONException {
		String description = alert.getString(JSON_DESCRIPTION);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(description);
		if (!alert.isNull(JSON_TITLE)) {
			builder.setTitle(alert.getString(JSON_TITLE));
		}
		// An absent, null or empty action_url all mean no action.
		final String url = alert.isNull(JSON_ACTION_URL) ? null : alert.getString(JSON_ACTION_URL);
		if (StringUtils.isEmpty(url)) {
			// A null listener makes the button only dismiss the dialog.
			builder.setPositiveButton(positiveLabel, null);
		} else {
			builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						// If no app opens the URL, the error is logged and the dialog still
						// closes.
						e.printStackTrace();
					}
				}
			});
			// The negative button appears only when the positive one does something.
			builder.setNegativeButton(negativeLabel, null);
		}
		builder.show();
	}
}
