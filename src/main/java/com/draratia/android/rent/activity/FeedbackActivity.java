/*
 * Keeps a per-install uuid, the newest answer time seen and a notify flag in the "feedback"
 * preferences, and the list fetch, the background prompt and the submit form all work through
 * these. AnswerFeedBackThread replies through a Handler: what 0 carries a JSON body in the data
 * string, and its "data" array holds the items. getFeedBackPrompt compares the newest answer time
 * with the stored one and raises the flag, while opening this screen clears it and stores the
 * newest time shown. A submit posts the form on a worker thread and hands the result back to the
 * UI thread, which reloads the list on success. The FeedbackContext getters and setters pass
 * contact details through to RentData.
 */
package com.draratia.android.rent.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.more.feedback.AnswerFeedBackThread;
import com.draratia.android.more.feedback.FeedbackAdapter;
import com.draratia.android.more.feedback.FeedbackContext;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.more.MoreActivity;
import com.draratia.android.rent.tools.CommonTools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's questions with the answers (fetched with AnswerFeedBackThread for a per-install
 * uuid) and a form to send a new question with a contact. An answer newer than the last one shown
 * here raises hasFeedbackNotify() until this screen is opened.
 */
public class FeedbackActivity extends AbsActivity implements FeedbackContext {

    /**
     * A submit counts as accepted only when the JSON reply's message field is "success".
     */
    private static final String SUBMIT_URL = "http://api.listing-service.example/feedback/1/post/";
    /**
     * Preferences file that prefs() opens for the uuid, the last answer time and the notify flag.
     */
    private static final String SP_FEEDBACK = "feedback";
    private static final String KEY_UUID = "uuid";
    /** answer_time ("yyyy-MM-dd HH:mm:ss") of the newest answer shown on this screen. */
    private static final String KEY_LAST_ANSWER_TIME = "last_answer_time";
    /** Kept until this screen shows the answers, so the next start can still prompt for them. */
    private static final String KEY_HAS_NOTIFY = "has_notify";

    private EditText mQuestion;
    private EditText mContact;
    private View mSubmit;
    private FeedbackAdapter mAdapter;
    private ProgressDialog mProgress;

    public static boolean hasFeedbackNotify() {
        // Reads through the application context, so no activity is needed, but Rent.onCreate must
        // already have run.
        return prefs(Rent.getAppContext()).getBoolean(KEY_HAS_NOTIFY, false);
    }

    private static void setFeedbackNotify(Context context, boolean notify) {
        // commit writes synchronously, so the flag is stored before this returns.
        prefs(context).edit().putBoolean(KEY_HAS_NOTIFY, notify).commit();
    }

    /**
     * Fetches the answers in the background; when one is newer than the last seen, the notify
     * flag is raised and, for the main screen, the More-tab badge refreshed.
     */
    public static void getFeedBackPrompt(final Context context) {
        // Offline, the check is skipped and the flag keeps its old value.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // Bound to the main looper, so the reply is handled on the main thread whatever thread the
        // caller is on.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A failed fetch is ignored quietly; the flag is neither raised nor cleared.
                if (msg.what != 0) {
                    return;
                }
                String newest = newestAnswerTime(parseList(msg.getData().getString("data")));
                // Plain string order matches time order because every time has the same
                // fixed-width format. A stored "" lets any answered item count as new, and a list
                // with no answers gives "", which never counts.
                if (newest.compareTo(prefs(context).getString(KEY_LAST_ANSWER_TIME, "")) > 0) {
                    setFeedbackNotify(context, true);
                    // Only the main screen refreshes the More-tab badge at once; other callers
                    // rely on the stored flag.
                    if (context instanceof MainActivity) {
                        MoreActivity.checkNotify(context);
                    }
                }
            }
        };
        new AnswerFeedBackThread(Rent.APPCONTEXT, handler, getUuid(context)).start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_FEEDBACK, Context.MODE_PRIVATE);
    }

    /** A random id made on first use and kept, so the server can match questions and answers. */
    private static String getUuid(Context context) {
        // The uuid is made on the first call and kept afterwards, so each later fetch and submit
        // sends the same value.
        String uuid = prefs(context).getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    private static JSONArray parseList(String body) {
        // Any exception while parsing, whatever the body, yields an empty array, so callers treat
        // a bad reply as having no items.
        try {
            return new JSONObject(body).getJSONArray("data");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static String text(JSONObject item, String key) {
        // isNull is checked first, so a JSON null comes back as "" just like a missing key.
        return item.isNull(key) ? "" : item.optString(key);
    }

    private static String newestAnswerTime(JSONArray list) {
        String newest = "";
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Unanswered items are skipped. For example, with one answered item and one unanswered
            // one that has a later answer_time, the answered item's time is returned, and "" is
            // returned when nothing is answered.
            if (item != null && text(item, "answer").length() > 0
                    && text(item, "answer_time").compareTo(newest) > 0) {
                newest = text(item, "answer_time");
            }
        }
        return newest;
    }

    /**
     * Created with the activity on the UI thread, so list replies arrive there.
     */
    private final Handler mListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The fetch thread can answer after the screen has closed, so a late reply is dropped.
            if (isDestroyed()) {
                return;
            }
            if (msg.what == 0) {
                showList(parseList(msg.getData().getString("data")));
            } else {
                CommonTools.showToast(FeedbackActivity.this, R.string.ssl_network_error);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        // The flag is cleared as soon as the screen opens, before the list arrives or even if
        // loading fails.
        setFeedbackNotify(this, false);

        mQuestion = (EditText) findViewById(R.id.feedbackarea);
        mContact = (EditText) findViewById(R.id.contact);
        // The stored contact is prefilled only when the last submit had a non-empty contact.
        if (getHasContactInfo()) {
            mContact.setText(getContactInfo());
        }
        mSubmit = findViewById(R.id.feedback_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new FeedbackAdapter(this);
        ((ListView) findViewById(R.id.feedbackList)).setAdapter(mAdapter);
        loadList();
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing while the activity is destroyed would leak its window.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

    private void loadList() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Offline, the list is not fetched at all, so it stays empty.
            CommonTools.showToast(this, R.string.ssl_network_unavailable);
            return;
        }
        new AnswerFeedBackThread(getAppContext(), mListHandler, getUuid(this)).start();
    }

    /**
     * Items without a full question time are left out (the adapter needs 10 characters); an
     * unanswered item passes its question time as the answer time, which the adapter then does
     * not show.
     */
    private void showList(JSONArray list) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && text(item, "question_time").length() >= 10) {
                items.add(item);
            }
        }
        mAdapter.setListNumber(items.size());
        for (JSONObject item : items) {
            String questionTime = text(item, "question_time");
            String answerTime = text(item, "answer_time");
            mAdapter.addItem(item.optInt("id"), text(item, "question"), text(item, "answer"),
                    questionTime, answerTime.length() >= 10 ? answerTime : questionTime);
        }
        mAdapter.sortFeedbackInfo();
        mAdapter.notifyDataSetChanged();
        // Every answer is on screen now, so none of them counts as new any more.
        String newest = newestAnswerTime(list);
        // The stored time only ever moves forward, so a reply with fewer answers cannot bring old
        // ones back as new.
        if (newest.compareTo(prefs(this).getString(KEY_LAST_ANSWER_TIME, "")) > 0) {
            prefs(this).edit().putString(KEY_LAST_ANSWER_TIME, newest).commit();
        }
        setFeedbackNotify(this, false);
    }

    private void submit() {
        // Trimmed first, so a question of blanks alone is rejected like an empty one.
        final String content = mQuestion.getText().toString().trim();
        if (content.length() == 0) {
            CommonTools.showToast(this, R.string.ssl_tip_input_feedback);
            return;
        }
        final String contact = mContact.getText().toString().trim();
        // The contact is saved before the network check, so it is kept even when the submit stops
        // there.
        setContactInfo(contact);
        setHasContactInfo(contact.length() > 0);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonTools.showToast(this, R.string.ssl_network_unavailable);
            return;
        }
        // The button is disabled and the dialog cannot be cancelled, which prevents a second
        // submit while one is running.
        setSubmitEnabled(false);
        mProgress = ProgressDialog.show(this, null, getString(R.string.ssl_submitting), true, false);
        final String uuid = getUuid(this);
        final String appName = getAppContext().getStringAppName();
        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
                    form.add(new BasicNameValuePair("uuid", uuid));
                    form.add(new BasicNameValuePair("app_name", appName));
                    form.add(new BasicNameValuePair("content", content));
                    form.add(new BasicNameValuePair("contact", contact));
                    // A reply body over 8192 bytes, or any status other than 200, comes back as
                    // null and counts as a failure.
                    String body = NetworkUtils.executePost(8192, SUBMIT_URL, form);
                    // A network error, a timeout or an unparsable reply throws into the empty
                    // catch, which leaves ok false.
                    ok = body != null && "success".equals(new JSONObject(body).optString("message"));
                } catch (Exception e) {
                }
                final boolean success = ok;
                // submitted touches views, so it runs on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        submitted(success);
                    }
                });
            }
        }.start();
    }

    private void submitted(boolean success) {
        // The post can finish after the screen has closed; then nothing is shown.
        if (isDestroyed()) {
            return;
        }
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        setSubmitEnabled(true);
        if (success) {
            CommonTools.showToast(this, R.string.ssl_info_feedback_success);
            mQuestion.setText("");
            // The list is reloaded so the new question appears, and the contact field keeps its
            // text for the next submit.
            loadList();
        } else {
            CommonTools.showToast(this, R.string.ssl_network_error);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setContactInfo(String contactInfo) {
        RentData.setContactInfo(this, contactInfo);
    }

    @Override
    public String getContactInfo() {
        return RentData.getContactInfo(this);
    }

    @Override
    public boolean getHasContactInfo() {
        return RentData.getHasContactInfo(this);
    }

    @Override
    public void setHasContactInfo(boolean hasInfo) {
        RentData.setHasContactInfo(this, hasInfo);
    }

    @Override
    public AppContext getAppContext() {
        return Rent.APPCONTEXT;
    }

    /** This screen offers no telephone line, so there is no number to call. */
    @Override
    public String getCallingNumber() {
        return null;
    }

    @Override
    public String getCallingExtention() {
        return null;
    }

    @Override
    public String getCallingString() {
        return null;
    }

    @Override
    public void setSubmitEnabled(boolean enabled) {
        // The button is re-enabled by submitted, whatever the outcome.
        mSubmit.setEnabled(enabled);
    }
}
