/*
 * Forwards analytics calls to MobclickAgent and, for events that carry values, also queues them
 * for its own HTTP tracker. A queued event is stored as a URL-encoded query string in a private
 * preferences file, keyed by its time. A single background thread at a time takes one queued event
 * and sends it as a GET request, using a cookie store built from the app name and version. On a
 * 200 reply the thread deletes that event and starts the next send. The sending flag is shared by
 * the caller and sender threads, and the class lock guards it.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MobClickCombiner {
	/**
	 * In-memory values; when non-empty they take precedence over the copies stored in the default
	 * preferences.
	 */
	private static String appName = null;
	private static String appVersionName = null;
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_APP_VERSION_NAME = "appVersionName";
	private static final String QUEUE_NAME = "calleventqueue";
	private static final String CALL_URL = "http://api.tracker.example/__utm.gif";
	/**
	 * Thirty seconds in milliseconds, used as both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;
	// True while a sender thread runs; guarded by the class lock.
	private static boolean sending = false;
	
	/**
	 * Falls back to the stored name, or "" if none was ever stored, when the field is null or
	 * empty.
	 */
	public static String getAppName(Context context){
		return StringUtils.isEmpty(appName)?PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_NAME, ""):appName;
	}
	
	public static String getAppVersionName(Context context){
		return StringUtils.isEmpty(appVersionName)?PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_VERSION_NAME, ""):appVersionName;
	}
	/**
	 * Sets the app name and version, stores them in the default preferences
	 * if none are stored yet, and then sends any queued events.
	 */
	public static void setAppName(String aAppName, String aAppVersionName, Context context){
		appName = aAppName;
		appVersionName = aAppVersionName;
		SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the first non-empty value is persisted; for example, with "1.0" stored, setting
		// "1.1" leaves "1.0" stored while the getter returns "1.1" from the field.
		String defaultAppVersionName = prefer.getString(KEY_APP_VERSION_NAME, "");
		if(!StringUtils.isEmpty(appVersionName) && StringUtils.isEmpty(defaultAppVersionName)){
			prefer.edit().putString(KEY_APP_VERSION_NAME, appVersionName).commit();
		}
		String defaultAppName = prefer.getString(KEY_APP_NAME, "");
		if(!StringUtils.isEmpty(appName) && StringUtils.isEmpty(defaultAppName)){
			prefer.edit().putString(KEY_APP_NAME, appName).commit();
		}
		// Also starts delivery of events queued in earlier runs.
		requestDelaySend(context);
	}
	
	/**
	 * A null or empty map stores nothing, but pending events are still pushed out.
	 */
	private static void addQueueEvent(final Context context, Map<String, String> values){
		StringBuffer buffer = new StringBuffer();
		if(values != null && !values.isEmpty()){
			Iterator<String> iter = values.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				String value = values.get(key);
				// The separator goes only between pairs, so {a=1, b=2} gives "a=1&b=2", in the
				// map's iteration order.
				if(buffer.length() > 0){
					buffer.append("&");
				}
				// Keys and values are URL-encoded, so spaces and the like keep the URL valid.
				buffer.append(Uri.encode(key) + "=" + Uri.encode(value));
			}
		}
		if(buffer.length() > 0){
			SharedPreferences preferences = context.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
			// The key starts with the time in whole seconds, for example 1700000000, which is sent
			// back as the timestamp parameter; the suffix keeps events of the same second apart.
			preferences.edit().putString((System.currentTimeMillis() / 1000) + "_" + System.nanoTime(), buffer.toString()).commit();
		}
		requestDelaySend(context);
	}
	
	private static synchronized void requestDelaySend(final Context context){
		// One sender at a time; after a success it goes on to the events queued meanwhile.
		if(sending){
			return;
		}
		final SharedPreferences preferences = context.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
		final Map<String, ?> events = preferences.getAll();
		if(events != null && !events.isEmpty()){
			Iterator<String> iter = events.keySet().iterator();
			// Only one event is sent per thread; the others wait for the chain that continues
			// after a success.
			final String time = iter.next();
			final String valueStr = (String) events.get(time);
			Thread thread = new Thread(){
				public void run() {
					HttpParams params = new BasicHttpParams();
	                HttpConnectionParams.setSoTimeout(params, TIMEOUT);
	    	        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
	    	        // With redirects off, a 3xx reply is not 200, so the event stays queued.
	    	        HttpClientParams.setRedirecting(params, false);
					DefaultHttpClient httpClient = new DefaultHttpClient(params);
					DefaultCookieStore store = DefaultCookieStore.getSingleStore(context, getAppVersionName(context), getAppName(context));
			        httpClient.setCookieStore(store);
			        
					// For example, valueStr "event=open&label=home" with key 1700000000_... gives
					// "...?timestamp=1700000000&event=open&label=home".
					String url = CALL_URL + "?timestamp=" + time.split("_")[0] + "&" + valueStr;
					HttpGet get= new HttpGet(url);
					boolean success = false;
			        try {
						HttpResponse response = httpClient.execute(get);
						// Any other status leaves the event stored, and the flag is cleared in
						// finally, so a later call retries it.
						if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
							success = true;
						}
					} catch (ClientProtocolException e) {
						// The finally block still runs after these returns, clearing the flag but
						// keeping the event.
						return;
					} catch (IOException e) {
						return;
					}finally{
						// Uses the same lock as the static synchronized requestDelaySend, so
						// clearing the flag and starting the next sender cannot interleave with
						// another caller.
						synchronized(MobClickCombiner.class){
							sending = false;
							// on success drop the sent event and continue with the next one
							if(success){
								preferences.edit().remove(time).commit();
								requestDelaySend(context);
							}
						}
					}
				}
			};

			// The flag is set while the lock is held, so concurrent callers return early.
			sending = true;
			thread.start();
		}
	}
	
    public static void onError(Context context){
    	MobclickAgent.onError(context);
    }
    
    public static void onEvent(Context context, String eventName){
    	MobclickAgent.onEvent(context, eventName);
    }
    
    public static void onEvent(Context context, String eventName, String labelName){
    	MobclickAgent.onEvent(context, eventName, labelName);
    }
    
    /**
     * The caller's map is copied before "event" and "label" are added, and those two keys
     * overwrite any caller entries of the same name.
     */
    public static void onEvent(Context context, String eventName, String labelName, Map<String, String> values){
    	MobclickAgent.onEvent(context, eventName, labelName);
    	
    	Map<String, String> map = new HashMap<String, String>();
    	if(values != null){
    		map.putAll(values);
    	}
    	map.put("event", eventName);
    	map.put("label", labelName);
    	addQueueEvent(context, map);
    }
    
    public static void onResume(Context context){
    	MobclickAgent.onResume(context);
    }
    
    public static void onPause(Context context){
    	MobclickAgent.onPause(context);
    }

    /**
     * The body is empty, so the call has no effect.
     */
    public static void onStop(){
    }
}
