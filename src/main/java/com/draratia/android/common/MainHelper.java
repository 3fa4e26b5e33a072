/*
 * Handles the main screen's startup chores: on a first launch it creates the app's SD-card folder
 * with a .nomedia marker, and it checks for a newer version either itself or through UpdateHelper.
 * checkVersion either fetches release notes on a worker thread and posts them to
 * mUpdateCheckHandler, which shows an update dialog, or runs an UpdateThread when the periodic
 * check is due. Accepting the update opens a market search or starts an UpdateThread download.
 * UpdateThread reports back through updateFinished, which closes the shared mProgressDialog and
 * shows a toast on failure. feedbackTip counts launches stored by MainContext and opens a given
 * activity.
 */
package com.draratia.android.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.R;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.more.update.UpdateCheck;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.more.update.UpdateThread;

import java.io.File;

import org.json.JSONObject;

public class MainHelper implements UpdateThread.UpdateListener {

    private MainContext mMainConext;
    private String mUpdateInfo;
    /**
     * Launch count at which feedbackTip shows its prompt; defaults to 5 and can be changed through
     * setFeedBackTime.
     */
    private int mFeedBackTime = 5;
    private String mAppSdcardFolder;
    private String mAppName;
    private String mVersionName;

    public MainHelper(MainContext mainContext) {
        mMainConext = mainContext;
        mAppSdcardFolder = mainContext.getAppSdcardFolder();
        mAppName = mainContext.getAppName();
        mVersionName = mainContext.getVersionName();
    }

    /**
     * Read only when the user taps update in the dialog, so a change made while the dialog is open
     * still applies to that tap.
     */
    boolean mUpdateFromMarket = true;

    /**
     * 是否在下载更新时先尝试从Google Play 上下载
     */
    public void setUpdateFromMarket(boolean flag) {
        mUpdateFromMarket = flag;
    }

    public void setFeedBackTime(int time) {
        mFeedBackTime = time;
    }

    /**
     * 首次启动时创建.nomedia文件，标记已启动并检查版本
     */
    public void firstLaunchAndCheckVersion(int iconid) {
        // A stored sign of 0 marks the first launch. It is set to 1 below, so later calls skip
        // savaNoMedia but still run checkVersion.
        int sign = mMainConext.getShortcutSign();
        if (sign == 0) {
            savaNoMedia();
        }
        mMainConext.setShortcutSign(1);
        checkVersion();
    }

    /**
     * 首次启动时创建.nomedia文件，并通过UpdateHelper检查更新
     */
    public void firstLaunchAndCheckVersion2(int iconid) {
        // Unlike firstLaunchAndCheckVersion, this leaves the sign unchanged, so savaNoMedia runs
        // on every call while the sign stays 0. Repeating it does no harm because it checks for an
        // existing folder and file.
        int sign = mMainConext.getShortcutSign();
        if (sign == 0) {
            savaNoMedia();
        }
        // When offline, UpdateHelper is not touched at all.
        if (NetworkUtils.isNetworkAvailable(mMainConext.getActivity())) {
            UpdateHelper updateHelper = UpdateHelper.getInstance();
            updateHelper.startCheckUpdate();
        }
    }

    /**
     * prompt user look at feedback pages
     */
    public void promptLookFeedback(final Class<?> dstActivity) {
        if (dstActivity == null)
            return;

        new AlertDialog.Builder(mMainConext.getActivity())
                .setTitle(R.string.ssl_feedback_prompt)
                .setMessage(R.string.ssl_feedback_prompt_content)
                .setPositiveButton(R.string.ssl_feedback_prompt_see,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // check feedback now
                                final Intent goFeedbackIntent = new Intent(
                                        mMainConext.getActivity(), dstActivity);
                                mMainConext.getActivity().startActivity(goFeedbackIntent);
                            }
                        })
                .setNegativeButton(R.string.ssl_feedback_prompt_cancle, null)
                .show();
    }

    /**
     * Returns silently when offline. If UpdateCheck already marks the installed version as
     * outdated, release notes are fetched on a new thread and handed to mUpdateCheckHandler.
     * Otherwise an UpdateThread checks in the background with this as listener, but only once the
     * last check is older than UpdateHelper.TIMEFORUPDATE.
     */
    public void checkVersion() {
        if (!NetworkUtils.isNetworkAvailable(mMainConext.getActivity()))
            return;

        if (UpdateCheck.isCurrentVersionOut(mMainConext.getActivity(), mVersionName)) {// 检查当前版本是否已过期
            Thread t = new Thread() {
                @Override
                public void run() {

                    UpdateCheck.getWhatsNew(mUpdateCheckHandler, mAppName);// 获取升级信息
                }
            };
            t.start();
        } else if (UpdateCheck.isLastCheckingTimeOut(mMainConext.getActivity(),
                "last_check_version", UpdateHelper.TIMEFORUPDATE)) {// 检查上次进行升级检查的时间，三天检查一次。
            // Passes false here; the update-dialog accept handler passes true for the same
            // parameter.
            UpdateThread t = new UpdateThread(this, mMainConext.getActivity(), false, mVersionName,
                    mAppName);
            t.start();
        }
    }

    /**
     * Counts launches and prompts once. With the default of 5, counts 0 to 4 are only incremented;
     * at 5 the dialog opens and the count becomes 6. From then on neither branch matches, so the
     * count stops changing.
     */
    public void feedbackTip(final Class<?> dstActivity) {
        if (dstActivity == null)
            return;

        final int time = mMainConext.getUsedTimes();
        if (time == this.mFeedBackTime) {
            final android.app.Dialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(mMainConext.getActivity());
            builder.setMessage(R.string.ssl_feed_back_info);
            builder.setTitle(R.string.ssl_tip);
            builder.setPositiveButton(R.string.ssl_feed_back_yes,
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mMainConext.getActivity().startActivity(
                                    new Intent(mMainConext.getActivity(), dstActivity));
                        }
                    });
            builder.setNegativeButton(R.string.ssl_feed_back_no,
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
            dialog.show();

            // Moving past mFeedBackTime here is what keeps the prompt from appearing again.
            mMainConext.setUsedTimes(time + 1);
        } else if (time < this.mFeedBackTime) {
            mMainConext.setUsedTimes(time + 1);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs MainHelper, so
     * that thread needs a looper for the dialogs shown here.
     */
    private final Handler mUpdateCheckHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The bundle's "data" entry must hold JSON text with UpdateHelper.KEY_WHATS_NEW. A
            // null value, malformed text or a missing key throws and is only logged below, so no
            // dialog appears.
            String content = msg.getData().getString("data");

            try {
                final JSONObject json;
                json = new JSONObject(content);
                if (json != null) {
                    mUpdateInfo = json.getString(UpdateHelper.KEY_WHATS_NEW);
                    // The text is split at each n that follows a backslash, and each piece except
                    // the last keeps only what precedes its final backslash, so a literal "\n"
                    // becomes a line break. Example: "a\nb" gives "a" and "b", joined as "a",
                    // newline, "b".
                    String[] tmp = mUpdateInfo.split("(?<=\\\\)n");
                    int length = tmp.length;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < length - 1; i++) {
                        tmp[i] = tmp[i].substring(0, tmp[i].lastIndexOf("\\"));
                        sb.append(tmp[i]);
                        sb.append("\n");
                    }
                    // The last piece is not followed by an escaped n, so it is appended without
                    // cutting.
                    sb.append(tmp[length - 1]);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            LayoutInflater factory = LayoutInflater.from(mMainConext.getActivity());

                            View progressDialogContent = factory.inflate(
                                    R.layout.ssl_progress_content, null);
                            TextView v = (TextView) progressDialogContent
                                    .findViewById(R.id.progressdialog_content_text);
                            v.setText(R.string.ssl_info_updating);
                            // Shown before the market attempt and kept in the shared field, so
                            // updateFinished can close it after a web download.
                            mProgressDialog = new AlertDialog.Builder(mMainConext.getActivity())
                                    .setView(progressDialogContent).setCancelable(false).show();

                            boolean needDownload = true;
                            if (mUpdateFromMarket) {
                                try {
                                    // If no app handles the market URI, startActivity throws, the
                                    // catch leaves needDownload true, and the web download below
                                    // runs.
                                    Uri uri = Uri.parse("market://search?q=pname:"
                                            + mMainConext.getPackage());
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    mMainConext.getActivity().startActivity(it);
                                    // if market exists, stop download
                                    mProgressDialog.dismiss();
                                    needDownload = false;
                                } catch (Exception e) {
                                    // if market is not avaliable, down load
                                    // from web
                                }
                            }

                            if (needDownload) {
                                // Passing MainHelper.this as listener routes the result to
                                // updateFinished, which closes the progress dialog.
                                UpdateThread t = new UpdateThread(MainHelper.this, mMainConext
                                        .getActivity(), true, mVersionName, mAppName);
                                t.start();
                            }
                        }
                    };

                    new AlertDialog.Builder(mMainConext.getActivity())
                            .setTitle(R.string.ssl_update_info).setMessage(" " + sb.toString())
                            .setPositiveButton(R.string.ssl_label_update, listener)
                            .setNegativeButton(R.string.ssl_cancel,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
            } catch (Exception e) {
                // Covers parse and lookup failures; they leave no visible trace beyond the log.
                e.printStackTrace();
            }
        }
    };

    /**
     * Set in the update-dialog handler and closed in updateFinished; null until the user accepts
     * an update.
     */
    private AlertDialog mProgressDialog;

    @Override
    public void updateFinished(final boolean success) {
        // UpdateThread may call this from its own thread, so the dialog and toast work is moved
        // onto the UI thread.
        mMainConext.getActivity().runOnUiThread(new Runnable() {

            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // On success the progress dialog just closes, with no message.
                if (!success) {
                    Toast.makeText(
                            mMainConext.getActivity(),
                            mMainConext.getActivity().getResources()
                                    .getString(R.string.ssl_update_fail), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Safe to call repeatedly: the folder and the file are created only when absent.
     */
    public void savaNoMedia() {
        File path = new File(mAppSdcardFolder);
        if (!path.exists()) {
            path.mkdirs();
        }

        // An empty .nomedia file tells the Android media scanner to skip this folder.
        File file = new File(mAppSdcardFolder + "/.nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
