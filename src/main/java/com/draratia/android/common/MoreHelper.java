/*
 * Runs the "more" screen's update check and reads manifest flags for promotion features.
 * updateCheck2 calls UpdateHelper.checkUpdate on a worker thread and posts one of the three
 * MSG_UPDATE_* codes to a handler. In manual mode (isAuto false) it first shows status dialogs,
 * and handleUpdateMessage reports each of the three outcomes. In automatic mode
 * handleUpdateMessage2 speaks up only when a newer version exists. Accepting calls doUpdate, which
 * installs an already downloaded APK or starts a background download, and analytics events record
 * the user's choice.
 */
package com.draratia.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.draratia.android.R;
import com.draratia.android.common.util.ManifestData;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.more.update.UpdateThread;

import java.io.File;

public class MoreHelper implements UpdateThread.UpdateListener {

    private MoreContext mMoreContext;
    private View mContentView;
    private Context mContext;
    /**
     * Fixed at construction; chooses between the silent automatic flow and the manual flow with
     * dialogs in updateCheck2.
     */
    private boolean isAuto;
    private AlertDialog mProgressDialog;
    /**
     * Set only in manual mode and dismissed first thing in handleUpdateMessage.
     */
    private AlertDialog mUpdateCheckDialog;
    
    /**
     * Passed as msg.what from the worker thread in updateCheck2; only MSG_UPDATE_AVAIL carries an
     * obj (the release notes).
     */
    static final int MSG_UPDATE_ERROR = 1;
    static final int MSG_UPDATE_NONE = 2;
    static final int MSG_UPDATE_AVAIL = 3;

    private void init() {
        mContext = mMoreContext.getContext();
        mProgressDialog = null;
        mUpdateCheckDialog = null;
    }

    public View getContentView() {
        return mContentView;
    }

    public MoreHelper(MoreContext moreContext) {
        mMoreContext = moreContext;
        isAuto = false;
        init();
    }

    public MoreHelper(MoreContext moreContext, boolean isAuto) {
        mMoreContext = moreContext;
        this.isAuto = isAuto;
        init();
    }

    /**
     * True only when the device locale's country is "CN" and the manifest's UMENG_EXCHANGE value
     * is "on" in any case. A missing value gives false.
     */
    public boolean isUmengExchangeOn() {
        String exchange = ManifestData.getString(mMoreContext.getActivity(), "UMENG_EXCHANGE");
        String country = mContext.getResources().getConfiguration().locale.getCountry();
        return country.equals("CN") && exchange != null
                && exchange.equalsIgnoreCase("on");
    }
    
    /**
     * 是否显示应用推广
     */
    public boolean isAppPromotionAllowed() {
        // A missing channel allows promotion. Either of the two listed channel names, compared
        // ignoring case, disables it.
        String channel = ManifestData.getString(mMoreContext.getContext(), "UMENG_CHANNEL");
        return channel == null || (!channel.equalsIgnoreCase("moto") &&
                !channel.equalsIgnoreCase("huawei"));
    }
    
    /**
     * In manual mode, a running download or a missing network each show a message and stop before
     * any check. Automatic mode skips both tests and the checking dialog, and goes straight to the
     * worker thread.
     */
    public void updateCheck2() {
        UpdateHelper updateHelper = UpdateHelper.getInstance();
        if (!isAuto) {
		            if (updateHelper.isUpdating()) {
		                new AlertDialog.Builder(mContext).setMessage(R.string.ssl_info_downloading)
		                        .setPositiveButton(R.string.ssl_confirm, null).show();
		                return;
		            }
		
		            // The cast requires the context from MoreContext to be an Activity; any other
		            // Context throws ClassCastException here.
		            if (!NetworkUtils.isNetworkAvailable((Activity) mContext)) {
		                new AlertDialog.Builder(mContext).setMessage(R.string.ssl_network_unavailable)
		                        .setPositiveButton(R.string.ssl_confirm, null).show();
		                return;
		            }
		
		            // Not cancelable, so it stays up until handleUpdateMessage dismisses it when
		            // the worker thread replies.
		            mUpdateCheckDialog = new AlertDialog.Builder(mContext).setMessage(
		                    R.string.ssl_checking_update).setCancelable(false).show();
		        }
		
		        // Built on the calling thread's looper, so updateCheck2 must run on a looper
		        // thread, normally the UI thread, for the dialogs to work.
		        Handler handler = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		                if (isAuto)
		                    handleUpdateMessage2(msg);
		                else
		                    handleUpdateMessage(msg);
		            }
		        };
		        Thread t = new Thread() {
		            public void run() {
		                UpdateHelper updateHelper = UpdateHelper.getInstance();
		                // A failed check gives ERROR. A successful check gives AVAIL with the
		                // notes when the current version is outdated, and NONE otherwise.
		                if (updateHelper.checkUpdate()) {
		                    if (updateHelper.isCurrentVersionOut()) {
		                        String whatsnew = updateHelper.getWhatsNew();
		                        Message msg = handler.obtainMessage(MSG_UPDATE_AVAIL, whatsnew);
		                        handler.sendMessage(msg);
		                    } else {
		                        handler.sendEmptyMessage(MSG_UPDATE_NONE);
		                    }
		                } else {
		                    handler.sendEmptyMessage(MSG_UPDATE_ERROR);
		                }
		            }
		        };
		        t.start();
    }

    /**
     * 自动检查时处理来自服务器的更新message，只在有新版本时提示
     */
    private void handleUpdateMessage2(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_AVAIL: {
                String whatsnew = "";
                // A missing or non-String obj leaves the notes empty, and the dialog still opens
                // with just a leading space.
                if (msg.obj != null && msg.obj instanceof String) {
                    whatsnew = (String) msg.obj;
                }

                // Same unescaping as in MainHelper: split at each n that follows a backslash, cut
                // each piece at its last backslash, trim it, and join with newlines.
                String[] tmp = whatsnew.split("(?<=\\\\)n");
                int length = tmp.length;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length - 1; i++) {
                    tmp[i] = tmp[i].substring(0, tmp[i].lastIndexOf("\\"));
                    sb.append(tmp[i].trim());
                    sb.append("\n");
                }
                // Keeps tmp[length - 1] from indexing an empty array.
                if (length > 0) {
                    sb.append(tmp[length - 1].trim());
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The event is logged before doUpdate, whatever doUpdate then does.
                        MobClickCombiner.onEvent(mContext, "mine", "update");
                        doUpdate();
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        MobClickCombiner.onEvent(mContext, "mine", "not_update");
                    }
                };

                new AlertDialog.Builder(mContext).setMessage(" " + sb.toString())
                            .setPositiveButton(R.string.ssl_label_update, listener)
                            .setNegativeButton(R.string.ssl_cancel, cancelListener).show();
                break;
            }
            case MSG_UPDATE_ERROR:
            case MSG_UPDATE_NONE:
                break;
        }
    }

    /**
     * 用于handle更新时来自服务器的message
     */
    private void handleUpdateMessage(Message msg) {
        mUpdateCheckDialog.dismiss();
        switch (msg.what) {
        case MSG_UPDATE_ERROR: {
            new AlertDialog.Builder(mContext).setMessage(R.string.ssl_network_error)
                    .setPositiveButton(R.string.ssl_confirm, null).show();
            break;
        }
        case MSG_UPDATE_NONE: {
            new AlertDialog.Builder(mContext).setMessage(R.string.ssl_no_update_version)
                    .setPositiveButton(R.string.ssl_confirm, null).show();
            break;
        }
        case MSG_UPDATE_AVAIL: {
            String whatsnew = "";
            if (msg.obj != null && msg.obj instanceof String) {
                whatsnew = (String) msg.obj;
            }

            // Same unescaping and trimming as in handleUpdateMessage2.
            String[] tmp = whatsnew.split("(?<=\\\\)n");
            int length = tmp.length;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length - 1; i++) {
                tmp[i] = tmp[i].substring(0, tmp[i].lastIndexOf("\\"));
                sb.append(tmp[i].trim());
                sb.append("\n");
            }
            if (length > 0) {
                sb.append(tmp[length - 1].trim());
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    MobClickCombiner.onEvent(mContext, "mine", "update");
                    doUpdate();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    MobClickCombiner.onEvent(mContext, "mine", "not_update");
                }
            };

            new AlertDialog.Builder(mContext).setMessage(" " + sb.toString())
                    .setPositiveButton(R.string.ssl_label_update, listener)
                    .setNegativeButton(R.string.ssl_cancel, cancelListener).show();
            break;
        }
        }
    }

    /**
     * Checks again that the version is outdated; if not, accepting the dialog does nothing.
     * Otherwise it clears the availability notification, then installs a finished download or
     * starts a new one.
     */
    private void doUpdate() {
        UpdateHelper updateHelper = UpdateHelper.getInstance();
        if (updateHelper.isCurrentVersionOut()) {
            updateHelper.cancelNotifyAvai();
            // check whether apk already in target dir.
            File file = updateHelper.getUpdateReadyApk();
            if (file != null) {
                updateHelper.cancelNotifyReady();
                // install directly.
                Intent install = new Intent(Intent.ACTION_VIEW);
                // The APK MIME type lets the system package installer handle the file.
                install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                mContext.startActivity(install);
            } else {
                // start downloading in background.
                updateHelper.startDownload();
            }
        }
    }

    @Override
    public void updateFinished(final boolean success) {
        // Called by UpdateThread possibly off the UI thread. The null check skips dismissal when
        // no progress dialog is set, and only a failure shows a toast.
        mMoreContext.getActivity().runOnUiThread(new Runnable() {

            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!success) {
                    Toast.makeText(mContext,
                            mMoreContext.getActivity().getResources()
                                    .getString(R.string.ssl_update_fail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
