/*
 * Posts the uuid and app name to the feedback list endpoint on a worker thread and reports through
 * the Handler. A response whose JSON message field equals "success" is sent on as a Message
 * carrying the raw text under the key "data"; any other response, including null, sends
 * WHAT_OTHER_ERROR; any exception sends WHAT_ERROR.
 */
package com.draratia.android.more.feedback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.thread.AbsThread;
import com.draratia.android.common.thread.ThreadConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerFeedBackThread extends AbsThread {
    
    private Handler handler = null;
    private String uuid;
    
    private final String URL = "http://api.listing-service.example/feedback/1/list/";
    
    public AnswerFeedBackThread(AppContext appContext,Handler handler,String uuid) {
        super(appContext, handler);
        this.handler = handler;
        this.uuid = uuid;
    }
    
    @Override
    public void run() {
        super.setUrl(URL);
        
        try {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
            nameValuePairs.add(new BasicNameValuePair("app_name", mAppContext
                    .getStringAppName()));
            
            String response = this.executePost(nameValuePairs);
            // Malformed JSON or a missing message key makes isSuccessful throw JSONException,
            // which lands in the catch below as WHAT_ERROR.
            if (isSuccessful(response)) {
                handler.sendMessage(getMessageByContent(response));
            } else {
                handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
        }
    }
    
    @Override
    protected Message getMessageByContent(String content) {
        Bundle data = new Bundle();
        data.putString("data", content);
        // The what field is left at 0; only the error paths set a code.
        Message msg = new Message();
        msg.setData(data);
        return msg;
    }
    
    @Override
    protected boolean isSuccessful(String content) throws JSONException {
        // A null response is a plain failure, not an exception.
        if (content == null) {
            return false;
        }
        JSONObject jo = new JSONObject(content);
        String msg = jo.getString("message");
        if ("success".equals(msg)) {
            return true;
        }
        return false;
    }
    
}
