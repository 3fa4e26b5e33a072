/*
 * Shows the update state held by the UpdateHelper singleton and lets the user start, stop and
 * install the download through it. refresh is the single place that reads the helper's state and
 * sets the title, the progress bar, what's new and which buttons are visible. While a download
 * runs, refresh posts itself again every second. onPause removes that callback and onResume calls
 * refresh again, so polling happens only while the screen is in front.
 */
package com.draratia.android.common.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratia.android.R;
import com.draratia.android.more.update.DownloadInfo;
import com.draratia.android.more.update.UpdateHelper;

import java.io.File;

/**
 * The update screen UpdateHelper's notifications open: the latest version and what is new in it,
 * and the download (start, progress, stop) and install of its APK.
 */
public class UpdateActivity extends AbsActivity implements View.OnClickListener {
    private static final int REFRESH_MS = 1000;

    private UpdateHelper mHelper;
    private TextView mTitle;
    private View mProgressContainer;
    private ProgressBar mProgress;
    private TextView mProgressText;
    private View mWhatsNewContainer;
    private TextView mWhatsNew;
    private Button mUpdateBtn;
    private Button mInstallBtn;
    private Button mStopBtn;
    private final DownloadInfo mInfo = new DownloadInfo();
    private final Handler mHandler = new Handler();

    /**
     * Re-reads the state every second while a download runs.
     */
    private final Runnable mRefresh = new Runnable() {
        public void run() {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = UpdateHelper.getInstance();
        // Without a helper the activity finishes before any view is set up. Every later method
        // except onResume uses mHelper and the views without a null check.
        if (mHelper == null) {
            finish();
            return;
        }
        setContentView(R.layout.update_activity);
        mTitle = (TextView) findViewById(R.id.update_title);
        mProgressContainer = findViewById(R.id.progress_container);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mWhatsNewContainer = findViewById(R.id.whatsnew_container);
        mWhatsNew = (TextView) findViewById(R.id.whatsnew);
        mUpdateBtn = (Button) findViewById(R.id.update_btn);
        mInstallBtn = (Button) findViewById(R.id.install_btn);
        mStopBtn = (Button) findViewById(R.id.stop_btn);
        mUpdateBtn.setOnClickListener(this);
        mInstallBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHelper != null) {
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second polling while the screen is hidden.
        mHandler.removeCallbacks(mRefresh);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.update_btn) {
            mHelper.startDownload();
        } else if (id == R.id.stop_btn) {
            mHelper.cancelDownload();
        } else if (id == R.id.install_btn) {
            File apk = mHelper.getUpdateReadyApk();
            if (apk != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                startActivity(intent);
                // No refresh here, since the installer takes the foreground; onResume refreshes
                // when the user comes back.
                return;
            }
        } else if (id == R.id.back_btn) {
            finish();
            return;
        }
        // Re-reads the state at once after a start or stop, so the buttons change without waiting
        // for the next poll.
        refresh();
    }

    private void refresh() {
        // Dropping the pending callback first keeps at most one refresh scheduled. onClick and
        // onResume call refresh while a poll may already be queued, and without this the polling
        // would double.
        mHandler.removeCallbacks(mRefresh);
        String version = mHelper.getLastVersion();
        boolean updating = mHelper.isUpdating();
        boolean out = mHelper.isCurrentVersionOut();
        // No ready APK is looked up during a download, so the install button stays hidden until
        // the download ends.
        File ready = updating ? null : mHelper.getUpdateReadyApk();

        mProgressContainer.setVisibility(updating ? View.VISIBLE : View.GONE);
        mStopBtn.setVisibility(updating ? View.VISIBLE : View.GONE);
        mInstallBtn.setVisibility(ready != null ? View.VISIBLE : View.GONE);
        mUpdateBtn.setVisibility(!updating && out ? View.VISIBLE : View.GONE);
        mUpdateBtn.setText(ready != null ? R.string.ssl_update_redownload : R.string.ssl_update_update);

        if (updating) {
            mTitle.setText(getString(R.string.ssl_update_downloading_fmt, version));
            mHelper.getProgress(mInfo);
            if (mInfo.contentLength > 0) {
                // The cast to long keeps the multiplication from overflowing an int: 30,000,000
                // bytes times 100 exceeds the int range. For example, 1,500,000 of 6,000,000 bytes
                // gives 25.
                int percent = (int) ((long) mInfo.byteSoFar * 100 / mInfo.contentLength);
                mProgress.setIndeterminate(false);
                mProgress.setProgress(percent);
                mProgressText.setText(percent + "%");
            } else {
                // A content length of 0 or less means the size is unknown, so the text shows whole
                // kilobytes so far; 2,560 bytes shows 2.
                mProgress.setIndeterminate(true);
                mProgressText.setText(getString(R.string.ssl_update_unknown_size,
                        mInfo.byteSoFar / 1024));
            }
            // The next poll is posted only while downloading. Once the download ends, the last
            // refresh shows the ready or available state and polling stops.
            mHandler.postDelayed(mRefresh, REFRESH_MS);
        } else if (ready != null) {
            mTitle.setText(getString(R.string.ssl_update_ready_fmt, version));
        } else if (out) {
            mTitle.setText(getString(R.string.ssl_update_avail_fmt, version));
        } else {
            mTitle.setText(R.string.ssl_update_none);
        }

        // The server writes line breaks in what's new as a backslash and n.
        String whatsNew = mHelper.getWhatsNew();
        // What's new is shown only while the installed version is out of date, and never when it
        // is blank.
        if (out && whatsNew != null && whatsNew.trim().length() > 0) {
            mWhatsNew.setText(whatsNew.replace("\\n", "\n"));
            mWhatsNewContainer.setVisibility(View.VISIBLE);
        } else {
            mWhatsNewContainer.setVisibility(View.GONE);
        }
    }
}
