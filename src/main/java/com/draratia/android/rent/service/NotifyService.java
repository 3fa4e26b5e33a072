/*
 * Polls a server for new rental listings that match the user's saved follows, and posts a
 * status-bar notification when any are found. init stores the app name and a list of daily check
 * minutes. scheduleAlarm and doSchedule turn that list into an AlarmManager alarm that starts the
 * service again. Each start runs doStart, which throttles and then runs checkNotification on a
 * worker thread; that builds one JSON query per follow, posts them with retries, and hands the
 * result to handleMsg through a main-thread Handler. handleMsg either arms a sooner retry alarm or
 * builds the notification, styled with text colors probed by extractColors and recurseGroup.
 */
package com.draratia.android.rent.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.draratia.android.common.app.AppHooks;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.thread.SearchThread;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends Service {
    public static final String NOTIFY_URL =
        "http://api.rentlistings.example/core/1/push_dispatch_handler";

    /**
     * Intent extra keys read by the launched app activity: the raw server reply and the number of
     * new listings.
     */
    public static final String BUNDLE_NOTIFY_CONTENT = "notify_content";
    public static final String BUNDLE_NOTIFY_NUMBER = "notify_number";

    /**
     * When true, the subscription window reaches one extra day back, alarms fire 15 seconds ahead,
     * the 10-minute throttle is skipped, and notifications are posted even while the app is in the
     * foreground.
     */
    public static boolean debug = false;
    public static final String TAG = "NotifyService";
    static final Object mLock = new Object();
    static String mAppName = null;
    /**
     * Formats log timestamps only; when it is null, timestamps are left out of the logs.
     */
    static SimpleDateFormat mFmt;
    static int[] mSchedule = null;  // sorted minutes of the day, -1 marks invalid entries
    /**
     * doStart runs a check only when the current time is more than 20 minutes past this value.
     */
    static long mLastActiveTime = 0;
    static long mLastSendTime = 0;
    /**
     * Time of the last started check; doStart refuses another within 10 minutes. It is static, so
     * it carries over between service instances in the same process.
     */
    static long mLastNotifyTime = 0;
    /**
     * Cleared by setEnableNotify to stop both alarm scheduling and checks.
     */
    static boolean mEnableNotify = true;

    Handler mHandler;
    NotificationManager mNm;
    /**
     * Set in onDestroy so the worker thread does not call stopSelf on a destroyed service.
     */
    boolean mStopped = false;
    /**
     * True while a worker thread runs checkNotification; it blocks overlapping checks from
     * repeated starts.
     */
    boolean mChecking = false;
    
    /**
     * Must run before alarms or starts do anything, because doSchedule and doStart return early
     * while the app name is empty or no valid minute exists. Copies at most 1000 entries, replaces
     * values outside 0..1439 with -1, and sorts, so invalid entries gather at the front; for
     * example {510, 1500, -3} becomes {-1, -1, 510}.
     */
    public static void init(Context cxt, String appName, int[] schedule) {
        mAppName = appName;
        try {
            mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            ;
        }
        if(schedule == null || schedule.length == 0) {
            mSchedule = null;
        } else {
            int N = 1000;
            int len = schedule.length < N ? schedule.length : N;
            int[] sch = new int[len];
            for(int i=0;i<len;i++) {
                sch[i] = schedule[i];
                
                // keep only values within one day
                int v = sch[i];
                sch[i] = (v >= 0 && v < 24*60) ? v : -1;
            }
            Arrays.sort(sch);
            // After sorting, the last entry is the largest, so a negative one means every entry
            // was invalid.
            if(sch[len-1] < 0) {
                mSchedule = null;
            } else {
                mSchedule = sch;
            }
        }
    }

    /**
     * Adds the shared filter and paging fields to one query object; a null filter is replaced by a
     * default HouseFilter. The time window runs from the last stored access time, in seconds, up
     * to now.
     */
    private void composeFilter(JSONObject params, HouseFilter hf) throws JSONException {
        if (hf == null) {
            hf = new HouseFilter();
        }
        params.put("channel", "rent");
        params.put("offset", 0);
        params.put("count", 20);
        params.put("price_lower", hf.getLowPrice());
        params.put("price_upper", hf.getHightPrice());
        int type = hf.getRentType();
        // Remaps the stored rent type for the server: 0 stays 0, 1 becomes 0, and any other value
        // becomes 1.
        if (type != 0) {
            if (type == 1) {
                type = 0;
            } else {
                type = 1;
            }
        }
        params.put("rent_type", type);
        params.put("room_number", hf.getRoom());

        int pushType = RentData.getPushAgencyType(this);
        params.put("agency_status", pushType);

        params.put("sort", 0);

        long time = RentData.getLastSubscriptionAccessTime(this);
        // The stored time is in milliseconds; a value of 0 is sent unchanged as the lower bound.
        // In debug the bound moves 86400 seconds, one day, earlier.
        if (time > 0) {
            time /= 1000;
            if (debug) {
                time -= 86400;
            }
        }
        params.put("time_lower", time);
        params.put("time_upper", System.currentTimeMillis() / 1000);
        params.put("pic_type", hf.getImage());
    }

    /**
     * Runs on the worker thread started by doStart. Its outcome goes back to the main thread as a
     * Handler message: a retry request when every attempt failed with an I/O error, otherwise the
     * listing count with the first listing's title and price.
     */
    void checkNotification() {
        GregorianCalendar gc = new GregorianCalendar();
        int hour = gc.get(Calendar.HOUR_OF_DAY);
        // No check at all from 00:00 through 08:59; no message is sent, so no retry is scheduled
        // either.
        if (hour >= 0 && hour <= 8) {
            return;
        }
        Rent.log("notify service start checking notification");

        JSONArray paramList = new JSONArray();
        FollowEntryDBManager followDBManager = FollowEntryDBManager.getInstance();
        followDBManager.init(this);
        List<FollowEntry> entries = followDBManager.query(0, 0);
        // With no follows there is nothing to ask, and no message is sent.
        if (entries.size() == 0) {
            return;
        }
        Rent.log("notify service size:" + entries.size());
        try {
            List<FollowEntry> communityEntries = new ArrayList<FollowEntry>();
            for (FollowEntry entry : entries) {
                JSONObject params = new JSONObject();
                params.put("city", entry.mCity);
                params.put("type", FollowEntry.getTypeStr(entry.mType));
                // Each follow type sends its own location fields, and every type except community
                // also gets the entry's own filter.
                switch (entry.mType) {
                case FollowEntry.TYPE_NEARBY: {
                    // fixed radius
                    int radius = 1;
                    params.put("latitude", entry.mCenterLat);
                    params.put("longitude", entry.mCenterLon);
                    params.put("distance", radius);
                    composeFilter(params, entry.mFilter);
                    paramList.put(params);
                    break;
                }
                case FollowEntry.TYPE_ROUTE: {
                    params.put("latitude", entry.mCenterLat);
                    params.put("longitude", entry.mCenterLon);
                    params.put("walk_time", entry.mRegionOffset);
                    params.put("speed", entry.mSpeed);
                    params.put("trans_type", entry.mTransType);
                    params.put("location", entry.mEntryName);
                    composeFilter(params, entry.mFilter);
                    paramList.put(params);
                    break;
                }
                case FollowEntry.TYPE_AREA: {
                    params.put("district", entry.mParent);
                    params.put("zone", entry.mChild);
                    composeFilter(params, entry.mFilter);
                    paramList.put(params);
                    break;
                }
                case FollowEntry.TYPE_COMMUNITY: {
                    // communities are sent together in one request
                    communityEntries.add(entry);
                    break;
                }
                case FollowEntry.TYPE_MAP: {
                    JSONArray lst = new JSONArray();
                    // Bounds are sent as integers scaled by 100000 and truncated, each wrapped in
                    // a one-element array; for example 39.5 becomes 3950000.
                    int latLower = (int) (entry.mLatitudeLower * 100000.0);
                    lst.put(latLower);
                    params.put("latitude_lower", lst);
                    lst = new JSONArray();
                    int latUpper = (int) (entry.mLatitudeUpper * 100000.0);
                    lst.put(latUpper);
                    params.put("latitude_upper", lst);
                    lst = new JSONArray();
                    int longLower = (int) (entry.mLongitudeLower * 100000.0);
                    lst.put(longLower);
                    params.put("longitude_lower", lst);
                    lst = new JSONArray();
                    int longUpper = (int) (entry.mLongitudeUpper * 100000.0);
                    lst.put(longUpper);
                    params.put("longitude_upper", lst);
                    composeFilter(params, entry.mFilter);
                    paramList.put(params);
                    break;
                }
                case FollowEntry.TYPE_SUBWAY: {
                    // fixed radius
                    int radius = 1;
                    params.put("line", entry.mParent);
                    params.put("station", entry.mChild);
                    params.put("latitude", entry.mCenterLat);
                    params.put("longitude", entry.mCenterLon);
                    params.put("distance", radius);
                    composeFilter(params, entry.mFilter);
                    paramList.put(params);
                    break;
                }
                }
            }
            // All community follows share one query. It uses the first entry's city and a default
            // filter rather than any entry's own filter.
            if (!communityEntries.isEmpty()) {
                JSONObject params = new JSONObject();
                params.put("city", communityEntries.get(0).mCity);
                params.put("type", FollowEntry.getTypeStr(FollowEntry.TYPE_COMMUNITY));
                JSONArray names = new JSONArray();
                for (FollowEntry entry : communityEntries) {
                    names.put(entry.mCommunities);
                }
                params.put("community", names);
                HouseFilter filter = new HouseFilter();
                composeFilter(params, filter);
                paramList.put(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
        form.add(new BasicNameValuePair("param_list", paramList.toString()));
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The device identifier goes with the request as the uuid field.
        String deviceId = telephonyManager.getDeviceId();
        form.add(new BasicNameValuePair("uuid", deviceId));
        // The access time is taken before the request is sent and stored only once the server has
        // answered, so after a failure the same window is queried again.
        long accessTime = System.currentTimeMillis();

        mContent = "";
        // -1 means no server answer yet; it stays -1 only if no attempt reached a parsed reply.
        int total = -1;
        boolean allowRetry = false;
        // waitTime is the sleep before the next attempt; it starts at waitUnit and then doubles.
        long waitTime = 0, waitUnit = 15*1000;
        String firstTitle = "";
        int firstPrice = -1;

        // Makes up to four attempts, sleeping 0, 15, 30 and 60 seconds before each in turn. Only
        // I/O errors, including timeouts, lead to another attempt; any server answer or other
        // failure ends the loop.
        for (int i = 0; i < 4; i++) {
            allowRetry = false;
            if(waitTime > 15*1000*6) {
                waitTime = 15*1000*6;
            }
            
            try {
                if(waitTime > 0) {
                    Thread.sleep(waitTime);
                }
                waitTime = (waitTime <= 0) ? waitUnit : waitTime*2;
                
                Log.e(TAG, form.toString());
                String response = NetworkUtils.executePost(1024 * 1024, NOTIFY_URL, form);
                // Kept in the static mContent so handleMsg can pass the raw reply to the launched
                // activity.
                mContent = response;
                Log.d(TAG, "notify response: "+response);
                if(response != null && response.length() != 0) {
                    JSONObject reply = new JSONObject(response);
                    String message = reply.getString("message");
                    // A reply whose message is not success counts as zero new listings, which
                    // still advances the stored access time.
                    if(!"success".equals(message)) {
                        total = 0;
                        break;
                    }
                    total = reply.getInt("total_number");
                    if(total < 0) {
                        total = 0;
                    }
                    if(total == 0) {
                        break;
                    }

                    JSONArray array = reply.getJSONArray("data");
                    int count = array.length();
                    // The count shown is the number of entries actually returned, not the server's
                    // total_number.
                    total = count;
                    if(count != 0) {
                        ArrayList<HouseSource> houseList = new ArrayList<HouseSource>();
                        SearchThread.parseHouse(array, count, houseList);
                        // Only the first parsed listing is kept, for the notification text.
                        firstTitle = houseList.get(0).mTitle;
                        firstPrice = houseList.get(0).mPrice;
                        break;
                    }
                    break;
                } else {
                    // empty response, no retry
                    break;
                }
            } catch (SocketTimeoutException e){
                allowRetry = true;
            } catch (IOException e) {
                allowRetry = true;
            } catch (Exception e) {
                Log.d(TAG, "check notify error "+e);
                break;
            }
        }

        String now = "";
        if (mFmt != null) {
            now = mFmt.format(new Date());
        }
        Log.d(TAG, "update number "+total+" "+now);
        // Any server answer, even one with zero listings, moves the window start forward.
        if(total >= 0) {
            RentData.setLastSubscriptionAccessTime(this, accessTime);
        }
        
        // A total of -1 without an I/O error, such as a parse failure, falls through and sends -1,
        // which handleMsg ignores.
        if(total < 0 && allowRetry) {
            // do retry later
            mHandler.sendEmptyMessage(MSG_SCHEDULE_RETRY);
            return;
        }
        
        Message m = mHandler.obtainMessage(MSG_UPDATE_NUMBER);
        Bundle b = new Bundle();
        b.putInt(NotifyService.BUNDLE_NUMBER, total);
        b.putString(NotifyService.BUNDLE_TITLE, firstTitle);
        b.putInt(NotifyService.BUNDLE_PRICE, firstPrice);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    public static void setEnableNotify(boolean enable) {
        mEnableNotify = enable;
    }

    /**
     * Arms the next regular alarm unless notifications are disabled.
     */
    public static void scheduleAlarm(Context cxt) {
        if (mEnableNotify) {
            doSchedule(cxt, false);
        }
    }

    /**
     * Raw text of the last server reply, shared by the worker thread and handleMsg.
     */
    private static String mContent = "";
    /**
     * Arms one AlarmManager alarm that starts this service. It picks the first scheduled minute
     * today that is more than three minutes ahead, or else the earliest minute tomorrow, then adds
     * a random delay of up to three minutes. With retry set, the alarm is pulled in to no more
     * than one hour from now.
     */
    private static void doSchedule(Context cxt, boolean retry) {
        if(mAppName == null || mAppName.length() == 0) {
            return;
        }
        
        int[] sch = mSchedule;
        if(sch == null || sch.length == 0) {
            return;
        }
        if(sch[sch.length-1] < 0) {
            // no valid schedule
            return;
        }
        
        final int max_delay = 3*60*1000; // maximum random delay
        long tm = System.currentTimeMillis();
        GregorianCalendar g = new GregorianCalendar();
        int year = g.get(Calendar.YEAR);
        int month = g.get(Calendar.MONTH);
        int day = g.get(Calendar.DATE);
        // Rebuilding the calendar from year, month and day gives today's local midnight.
        g = new GregorianCalendar(year, month, day);
        long midnight = g.getTimeInMillis();
        
        // first scheduled time of today that is far enough ahead
        int first = -1;
        long trigger = 0;
        for (int i = 0; i < sch.length; i++) {
            if (sch[i] < 0 || sch[i] >= 24*60) {
                continue;
            }
            // The list is sorted, so the first valid value is the earliest minute of the day,
            // which is used for tomorrow's fallback.
            if (first < 0 && sch[i] >= 0) {
                first = sch[i];
            }
            // For example, minute 510 gives midnight + 30600000 ms, which is 08:30.
            long slotTime = midnight + sch[i]*60*1000;
            if (slotTime > tm + max_delay) {
                trigger = slotTime;
                break;
            }
        }
        
        // Example: at 20:00 with minutes {510, 1200}, minute 1200 is not more than three minutes
        // ahead, so the alarm goes to 08:30 tomorrow, or to 21:00 today when retry is set.
        if(trigger == 0) {
            if(first < 0) {
                // no usable schedule time
                return;
            } else {
                // use the first scheduled time of the next day
                trigger = midnight + 24*60*60*1000 + first*60*1000;
            }
        }
        
        if(retry) {
            // retry within an hour at the latest
            long retryTrigger = tm + 60*60*1000;
            if(retryTrigger < trigger) {
                trigger = retryTrigger;
            }
        }
        
        Intent service = new Intent(cxt, NotifyService.class);
        // The intent and request code are the same on each call, so cancel followed by set
        // replaces any earlier alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getService(cxt, 0, service, 0);
        AlarmManager am = (AlarmManager) cxt.getSystemService(ALARM_SERVICE);
        int delay = (int) (max_delay*Math.random()); // random delay
        if(delay < 0 || delay > max_delay) {
            delay = max_delay;
        }
        trigger += delay;
        if(debug) {
            trigger = tm + 3*5*1000;
        }
        if(mFmt != null) {
            String msg = "";
            if(retry) {
                msg = "R";
            }
            Log.i(TAG, "re-schedule ("+msg+" "+mFmt.format(new Date(tm))+") "+mFmt.format(new Date(trigger)));
        }
        am.cancel(pi);
        // RTC does not wake the device; the alarm is delivered the next time the device is awake.
        am.set(AlarmManager.RTC, trigger, pi);
    }

    static final String BUNDLE_TITLE= "title";
    static final String BUNDLE_NUMBER= "number";
    static final String BUNDLE_PRICE	= "price";    
    static final int MSG_UPDATE_NUMBER = 1;
    static final int MSG_SCHEDULE_RETRY = 2;
    /**
     * Runs on the main thread through the Handler built in onCreate. A retry message re-arms the
     * alarm with retry set. An update message replaces the earlier notification with a new one
     * when the count is positive.
     */
    void handleMsg(Message msg) {
        if(msg.what == MSG_SCHEDULE_RETRY) {
            doSchedule(this, true);
            return;
        }
        
        if(msg.what != MSG_UPDATE_NUMBER || mNm == null) {
            return;
        }
        Bundle b = msg.getData();
        final int number = b.getInt(BUNDLE_NUMBER);
        final String houseTitle = b.getString(BUNDLE_TITLE);
        final int housePrice = b.getInt(BUNDLE_PRICE);
        if(number < 0) {
            // invalid
            return;
        }
        // The old notification is removed first, so a count of zero just clears it.
        mNm.cancel(R.id.ssl_notify_update_number);

        if(number == 0) {
            return;
        }

        // Skips the notification when any foreground process lists this package. Errors in this
        // lookup are ignored, and the notification is then shown.
        if(!debug) {
            // no notification while the app is in the foreground
            try {
                ActivityManager am = (ActivityManager)getSystemService(Service.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                if(list == null) {
                    list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
                }
                final String _name = getPackageName();
                for(ActivityManager.RunningAppProcessInfo info : list) {
                    if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                       info.pkgList != null) {
                        for(String name : info.pkgList) {
                            if(_name.equals(name)) {
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ;
            }
        }

        String str = getString(R.string.app_notify_ticker);
        String tickerText = String.format(str, number);
        Notification notification = new Notification(
                  R.drawable.update_icon,
                  tickerText,
                  System.currentTimeMillis());        
        str = getString(R.string.app_notify_content_upper);
        String contentTitle = String.format(str, number);
        str = getString(R.string.app_notify_content_lower);
        // A single listing uses a different lower-line text; both variants are formatted with the
        // first listing's title and price.
        if (number == 1) {
            str = getString(R.string.app_notify_content_lower_0);
        }
        CharSequence contentText = String.format(str, houseTitle, housePrice);
        try {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            intent.setPackage(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(BUNDLE_NOTIFY_NUMBER, number);
            intent.putExtra(BUNDLE_NOTIFY_CONTENT, mContent);
            // FLAG_UPDATE_CURRENT makes the pending intent carry this call's extras, replacing
            // those of an earlier notification.
            PendingIntent contentIntent = 
                PendingIntent.getActivity(
                        this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_subscription);
            // Colors are applied only if extractColors found them; otherwise the layout's own
            // colors stay.
            if (notification_text_color_title != null) {
				contentView.setTextColor(R.id.title, notification_text_color_title);
			}
            if (notification_text_color != null) {
				contentView.setTextColor(R.id.content_upper, notification_text_color);
				contentView.setTextColor(R.id.content_lower, notification_text_color);
			}
            contentView.setTextViewText(R.id.content_upper, contentTitle);
            contentView.setTextViewText(R.id.content_lower, contentText);
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;
        } catch (Exception e) {
            // If no launch intent can be built, no notification is posted.
            Log.w(TAG, "can not get launch intent: "+e);
            return;
        }
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNm.notify(R.id.ssl_notify_update_number, notification);
    }
    
    /**
     * Text colors read from the platform's default notification layout by extractColors; they are
     * null until found.
     */
    private Integer notification_text_color = null;
    private Integer notification_text_color_title = null;
	/**
	 * Marker texts placed into a sample notification so recurseGroup can tell the body and title
	 * views apart.
	 */
	private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";
	private final String COLOR_SEARCH_RECURSE_TIP_TITLE = "Utest";
	protected float notification_text_size = 11;
	protected float notification_text_size_title = 11;
	/**
	 * Walks an inflated notification view tree depth-first. A TextView holding the body marker
	 * yields the body color and size, and one holding the title marker yields the title color and
	 * size. Sizes are converted from pixels to scaled units by dividing by scaledDensity, so 33 px
	 * at density 3.0 gives 11.
	 */
	@SuppressWarnings("deprecation")
	private boolean recurseGroup(ViewGroup group){       
        final int count = group.getChildCount();
       for (int i = 0; i < count; i++) {
           if (group.getChildAt(i) instanceof TextView)
           {
               TextView text = (TextView)group.getChildAt(i);
               String szText = text.getText().toString();
               if (COLOR_SEARCH_RECURSE_TIP.equals(szText))
               {
                   notification_text_color = text.getTextColors().getDefaultColor();
                   notification_text_size = text.getTextSize();
                   DisplayMetrics metrics=new DisplayMetrics();
                   WindowManager systemWM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                   systemWM.getDefaultDisplay().getMetrics(metrics);
                   notification_text_size = notification_text_size/metrics.scaledDensity;
               }else if (COLOR_SEARCH_RECURSE_TIP_TITLE.equals(szText))
               {
            	   notification_text_color_title = text.getTextColors().getDefaultColor();
            	   notification_text_size_title = text.getTextSize();
            	   DisplayMetrics metrics=new DisplayMetrics();
            	   WindowManager systemWM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            	   systemWM.getDefaultDisplay().getMetrics(metrics);
            	   notification_text_size_title = notification_text_size_title/metrics.scaledDensity;
               }
           }else if (group.getChildAt(i) instanceof ViewGroup) {
               recurseGroup((ViewGroup)group.getChildAt(i));
           }
       }
       return true;
   }
    
    /**
     * Runs once per service instance, while no body color is known. It builds a throwaway
     * notification with the deprecated default layout, inflates it into a temporary LinearLayout,
     * and reads the marker views' styling. Any failure sets both colors to black; if the markers
     * are not found, the colors stay null.
     */
    private void extractColors(){
		if (notification_text_color==null){
			try {
				Notification ntf = new Notification();
				ntf.setLatestEventInfo(this,
						COLOR_SEARCH_RECURSE_TIP_TITLE,
						COLOR_SEARCH_RECURSE_TIP,
						null);
				LinearLayout group = new LinearLayout(this);
				ViewGroup event = (ViewGroup)ntf.contentView.apply(this, group);
	           recurseGroup(event);
	           group.removeAllViews();
			} catch (Exception e) {
				notification_text_color = Color.BLACK;
				notification_text_color_title = Color.BLACK;
			}
			
		}
	}
    
    /**
     * Binding is not supported; the service is only started, by alarms or directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

	/**
	 * The Handler is created here, on the main thread, so messages posted from the worker thread
	 * are handled on the main thread.
	 */
	@Override
	public void onCreate() {
	    AppHooks.InitHook init = AppHooks.getInitHook();
	    if (init != null) {
	        init.tryInit(this);
	    }
		extractColors();
        mNm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                NotifyService.this.handleMsg(msg);
            }
        };
	}
    
    /**
     * mStopped lets a running worker thread skip stopSelf after the service is gone.
     */
    @Override
    public void onDestroy() {
        mStopped = true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        doStart();
    }
    
    /**
     * START_NOT_STICKY means a killed service is not recreated; the alarm starts it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doStart();
        return START_NOT_STICKY;
    }
    
    /**
     * Each start first re-arms the regular alarm, so scheduling continues even when this start
     * does no check. It then returns early while a check runs, the configuration is invalid, the
     * last check is under 10 minutes old, or the app was active within the last 20 minutes.
     * Without a network it asks for a retry alarm within an hour instead.
     */
    void doStart() {
        if (!mEnableNotify) {
            return;
        }
        scheduleAlarm(this);
        if(mChecking) {
            return;
        }

        // check configuration
        if(mAppName == null || mAppName.length() == 0) {
            return;
        }
        final int[] sch = mSchedule;
        if(sch == null || sch.length == 0) {
            return;
        }
        if(sch[sch.length-1] < 0) {
            return;
        }
        
        long tm = System.currentTimeMillis();
        
        // minimum interval between checks
        if(!debug && tm < mLastNotifyTime + 10*60*1000) {
            stopSelf();
            return;
        }

        boolean ok = NetworkUtils.isNetworkAvailable(this);
        if(!ok) {
            doSchedule(this, true);
            stopSelf();
            return;
        }

        // Set before the activity test, so a start skipped for recent activity still counts toward
        // the 10-minute throttle.
        mLastNotifyTime = tm;
        ok = (tm > mLastActiveTime + 20*60*1000);

        if(ok) {
            mChecking = true;
            Thread t = new Thread() {
                @Override
                public void run() {
                    try{
                        checkNotification();
                    } catch (Exception e) {
                        Log.d(TAG, "check notify error "+e);
                    }
                    // Cleared on the worker thread once the check ends, whether it finished or
                    // threw.
                    mChecking = false;
                    if(!mStopped) {
                        stopSelf();
                    }
                }
            };
            t.start();
        } else if(!mStopped) {
            stopSelf();
        }
    }
}
