package com.draratia.android.common.autocomplete;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.AbsThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for suggestions of the given kind ("Fang": places to search houses at) in the
 * city that start with or contain the prefix; the reply is {"message":"success","data":
 * [{"suggestion":...}, ...]}. Success goes to the handler as what 0 with the list in obj; any
 * failure as what 1. It runs on every keystroke, so its requests are not logged as analytics
 * events (no AppContext is needed).
 */
public class AutoCompleteQueryThread extends AbsThread {

    /**
     * Bundle key of the prefix the list answers, so the listener can match a late reply against
     * the text typed now.
     */
    public static final String BUNDLE_PREFIX = "prefix";

    private static final String URL = "http://api.rent.example/service/1/suggestion/?channel=rent&city=%s&prefix=%s&kind=%s";

    private final String mUrl;
    private final String mPrefix;

    public AutoCompleteQueryThread(Context context, AutoCompleteQueryHandler handler, String city,
            String prefix, String kind) {
        super(null, handler);
        sendHttpLog = false;
        mPrefix = prefix;
        // Each value is URL-encoded so spaces, & or non-ASCII text cannot break the query; null
        // becomes an empty value.
        mUrl = String.format(URL, encode(city), encode(prefix), encode(kind));
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Not reached in practice, because every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void run() {
        setUrl(mUrl);
        try {
            String content = executeGet();
            if (isSuccessful(content)) {
                mHandler.sendMessage(getMessageByContent(content));
                return;
            }
        } catch (Exception e) {
            // Any exception, from the request or from parsing, ends in the failure message below.
            e.printStackTrace();
        }
        // Reached only on failure: null content, a message other than "success", or an exception.
        mHandler.sendEmptyMessage(1);
    }

    @Override
    protected Message getMessageByContent(String content) {
        ArrayList<AutoCompleteItemData> list = new ArrayList<AutoCompleteItemData>();
        try {
            JSONArray data = new JSONObject(content).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                // An item without a suggestion is skipped rather than failing the whole reply.
                if (!o.isNull("suggestion")) {
                    AutoCompleteItemData item = new AutoCompleteItemData();
                    item.suggestion = o.getString("suggestion");
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            // A missing or non-array "data" field fails the whole query.
            return Message.obtain(null, 1);
        }
        Message m = Message.obtain(null, 0, list);
        Bundle b = new Bundle();
        // The prefix travels with the list so an answer to an older keystroke can be recognised.
        b.putString(BUNDLE_PREFIX, mPrefix);
        m.setData(b);
        return m;
    }

    @Override
    protected boolean isSuccessful(String content) throws JSONException {
        if (content == null) {
            return false;
        }
        // Non-JSON content or a missing "message" field throws, and run treats that as a failure.
        return "success".equals(new JSONObject(content).getString("message"));
    }
}
