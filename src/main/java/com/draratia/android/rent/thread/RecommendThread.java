/*
 * Fetches app component data for one channel on a background thread and delivers the decoded
 * banners to a Handler. run sets the URL, performs the GET and checks the message field. parseJSon
 * then decodes the reply with Banner.decode and sends the list and the raw JSON in one Message.
 * Every failure path sends an empty message with what 1, which RecommendHandler treats as failure.
 */
package com.draratia.android.rent.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.draratia.android.common.thread.AbsThread;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.data.Banner;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendThread extends AbsThread{
    
    public static final String SCREEN_LDPI = "android_ldpi";
    public static final String SCREEN_MDPI = "android_mdpi";
    public static final String SCREEN_HDPI = "android_hdpi";
    
    public static String DISPLAY_BANNER = "banner";
    public static String DISPLAY_LIST = "list";

    protected String mJsonStr;
    
    /**
     * This list is handed to Banner.decode and then placed in the outgoing Bundle. It is an
     * instance field, so a second parse reuses the same list.
     */
    ArrayList<Banner> data = new ArrayList<Banner>();    
    private String mUrl;
    
    public static final String BUNDLE_DATA = "data";

    public RecommendThread(Handler handler, String channel) {
        super(Rent.APPCONTEXT, handler);
        // The channel is appended as given, without URL encoding.
        mUrl = "http://api.rent.example/service/1/app_components/?app_name=rent&platform=android&channel=" 
            + channel;
    }

    public void run() {
        Log.e("mUrl is ", mUrl);
        String responseStr;
        super.setUrl(mUrl);
        try {
            responseStr = executeGet();
            if (!isSuccessful(responseStr)) {
                mHandler.sendEmptyMessage(1);
                return;
            }
            parseJSon(responseStr);
        } catch (Exception e) {
            Log.e("RecommendThread", "exception: " + e);
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected Message getMessageByContent(String result) {
        // Returns null; this thread builds its Message in parseJSon instead.
        return null;
    }

    @Override
    protected boolean isSuccessful(String result) throws JSONException {
        if (result == null) {
            return false;
        }
        JSONObject jsonObj = new JSONObject(result);
        String message = jsonObj.getString("message");
        if ("success".equals(message)) {
            return true;
        }
        return false;
    }
    
    protected void parseJSon(String result) {
        mJsonStr = result;
        boolean ok = false;
        try {
            // An exception from decode leaves ok false, so it is reported the same way as a false
            // result.
            ok = Banner.decode(mJsonStr, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(!ok) {
            mHandler.sendEmptyMessage(1);
            return;
        }
        
        Message m = new Message();
        Bundle b = new Bundle();
        b.putParcelableArrayList(BUNDLE_DATA, data);
        b.putString(RecommendHandler.BUNDLE_JSON_STR, mJsonStr);
        m.setData(b);
        // The success message keeps what 0, so RecommendHandler takes its non-failure branch.
        mHandler.sendMessage(m);
    }

    /**
     * Maps the screen density to a screen-type key. High, medium and low each map to their own
     * key, and any other density, such as extra high, falls back to SCREEN_HDPI.
     */
    public static String getScreenType(Context context) {
        String screenType = SCREEN_HDPI;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                screenType = SCREEN_HDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                screenType = SCREEN_MDPI;
                break;
            case DisplayMetrics.DENSITY_LOW:
                screenType = SCREEN_LDPI;
                break;
            default:
                break;
        }
        return screenType;
    }
}
