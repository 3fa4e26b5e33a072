/*
 * In-app browser: a WebView with JavaScript and built-in zoom, plus back, forward, home and return
 * controls and a progress bar. Each load, including links followed inside the page, goes through
 * loadClickUrl. It sends START_LOAD to mHandler from a worker thread and then calls loadUrl on the
 * UI thread. The WebChromeClient reports progress as messages that carry LOADING_PROGRESS, and at
 * 100 it also sends FINISH_LOAD, which refreshes the arrow icons and hides the bar. The Back key
 * steps through WebView history before closing the activity.
 */
package com.draratia.android.rent.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;

public class WebViewActivity extends AbsActivity {

    private WebView mWebView;
    private ImageView mGoBack;
    private ImageView mGoForward;
    private TextView mReturnApp;
    private ImageView mReturnHome;
    private ProgressBar mProgressBar;
    protected static final String TAG = "WebViewActivity";
    private Handler mHandler;
    public static final String LOADING_PROGRESS = "loading_progress";
    /**
     * Message what codes for mHandler: START_LOAD resets and shows the bar, FINISH_LOAD refreshes
     * the arrows and hides it.
     */
    public static final int START_LOAD = 0;
    public static final int FINISH_LOAD = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.enableMobClick(true);
        super.onCreate(savedInstanceState);
        // 去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_view);
        init();
        loadClickUrl(this, mWebView, "http://m.rentsite.example");
        // Created after init and the first loadClickUrl, so messages sent while mHandler is still
        // null are dropped by the null checks.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        // 当收到新消息时，更新UI
                        case START_LOAD:
                            mProgressBar.setProgress(0);
                            mProgressBar.setVisibility(View.VISIBLE);
                            break;
                        case FINISH_LOAD:
                            refreshGoButtonStatus();
                            mProgressBar.setVisibility(View.GONE);
                            break;

                    }
                }
                // Every message is read for LOADING_PROGRESS, and messages without it read as 0.
                // Examples: 45 sets the bar to 45, 100 hides it, 0 leaves it unchanged.
                Bundle bundle = msg.getData();
                int loadingProgress = bundle.getInt(LOADING_PROGRESS);
                if ((0 < loadingProgress) && (100 > loadingProgress)) {
                    mProgressBar.setProgress(loadingProgress);
                } else if (100 == loadingProgress) {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.handleMessage(msg);
            }

        };

    }

    private void init() {
        mGoBack = (ImageView) findViewById(R.id.go_previous);
        mGoForward = (ImageView) findViewById(R.id.go_next);
        mReturnApp = (TextView) findViewById(R.id.webview_back);
        mReturnHome = (ImageView) findViewById(R.id.return_home);
        mProgressBar = (ProgressBar) findViewById(R.id.web_view_progressbar);
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Returning true after passing the URL to loadClickUrl keeps followed links in this
        // WebView and triggers the START_LOAD handling for each one.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadClickUrl(WebViewActivity.this, view, url);
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100, FINISH_LOAD is queued before the progress message below.
                if (progress == 100) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(FINISH_LOAD);
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt(LOADING_PROGRESS, progress);
                // A new Message has what 0, equal to START_LOAD, so the handler also takes the
                // START_LOAD branch for each progress message before applying the bundle value.
                Message msg = new Message();
                msg.setData(bundle);

                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                }
                super.onProgressChanged(view, progress);
            }
        });

        mWebView.getSettings().setBuiltInZoomControls(true);

        initImageButtonEvent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves to the previous page while there is one, and closes the activity only when
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The context must be a WebViewActivity because it is cast to reach runOnUiThread. Both
     * callers pass this activity.
     */
    private void loadClickUrl(final Context context, final WebView view,
            final String url) {
        new Thread() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(START_LOAD);
                }
                ((WebViewActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            view.loadUrl(url);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }.start();
    }

    private void initImageButtonEvent() {
        // Called here so the arrow icons match the history before any load has finished.
        refreshGoButtonStatus();
        mGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        mGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });

        mReturnApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mReturnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the start page through the same path as other loads, so the
                // progress bar is shown again.
                loadClickUrl(WebViewActivity.this, mWebView,
                        "http://m.rentsite.example");
            }
        });

    }

    /**
     * Runs only at setup and on FINISH_LOAD, so the icons show the history as it was at the last
     * finished load.
     */
    private void refreshGoButtonStatus() {
        if (mWebView.canGoBack()) {
            mGoBack.setImageResource(R.drawable.arrow_left_icon);
        } else {
            mGoBack.setImageResource(R.drawable.arrow_left_icon_disablled);
        }

        if (mWebView.canGoForward()) {
            mGoForward.setImageResource(R.drawable.arrow_right_icon);
        } else {
            mGoForward.setImageResource(R.drawable.arrow_right_icon_disabled);
        }
    }
}
