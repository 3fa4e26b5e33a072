/*
 * Checks for a newer app version off the UI thread and reacts with dialogs, in a manual or an auto
 * mode chosen at construction. In manual mode, updateCheck2 first stops on a running download or a
 * missing network, then shows a checking dialog. In both modes it starts a thread that queries
 * UpdateHelper and posts one MSG_ code to a Handler. The Handler routes to handleUpdateMessage in
 * manual mode, which reports every outcome, or to handleUpdateMessage2 in auto mode, which speaks
 * up only when an update exists. Accepting an update calls doUpdate, which installs a downloaded
 * APK or starts the download.
 */
package com.draratia.android.rent.activity.more;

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

import com.draratia.android.common.util.ManifestData;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.more.update.UpdateThread;
import com.draratia.android.rent.R;

import java.io.File;

public class MoreHelper implements UpdateThread.UpdateListener {
	
	/**
	 * Result codes posted by the check thread; each check sends exactly one of them.
	 */
	static final int MSG_UPDATE_ERROR = 1;
	static final int MSG_UPDATE_NONE = 2;
	static final int MSG_UPDATE_AVAIL = 3;
	
	/**
	 * to see if it is auto update check
	 */
	private boolean isAuto;

	private Context mContext;	
	private MoreContext mMoreContext;

	private AlertDialog mProgressDialog;
	private AlertDialog mUpdateCheckDialog;
	private View mContentView;
	

	/**
	 * Called by both constructors after mMoreContext is set, since mContext comes from it.
	 */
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
	 * True only when the device locale country is "CN" and the manifest value under UMENG_EXCHANGE
	 * equals "on" in any case; a missing value gives false.
	 */
	public boolean isUmengExchangeOn() {
		String exchange = ManifestData.getString(mMoreContext.getActivity(), "UMENG_EXCHANGE");
		return (mContext.getResources().getConfiguration().locale.getCountry().equals("CN")
				&& exchange != null && exchange.equalsIgnoreCase("on"));
	}

	/**
	 * False only when the manifest channel matches one of two listed names, ignoring case; a
	 * missing channel gives true.
	 */
	public boolean isAppPromotionAllowed() {
		String channel = ManifestData.getString(mMoreContext.getContext(), "UMENG_CHANNEL");
		return !(channel != null && (channel.equalsIgnoreCase("moto")
				|| channel.equalsIgnoreCase("huawei")));
	}
	
	public void updateCheck2() {
    	UpdateHelper uh = UpdateHelper.getInstance();
    	
    	// Auto mode skips every guard and dialog, so a background check stays silent unless
    	// handleUpdateMessage2 finds an update.
    	if(!isAuto){
	    	if(uh.isUpdating()) {
	    		new AlertDialog.Builder(mContext)
	        	.setMessage(R.string.ssl_info_downloading)
	        	.setPositiveButton(R.string.ssl_confirm, null)
	        	.show();
	        	return;
	    	}
	    	
	    	// The cast requires mContext to be an Activity in manual mode.
	    	if(!NetworkUtils.isNetworkAvailable((Activity)mContext)) {
	    		new AlertDialog.Builder(mContext)
	        	.setMessage(R.string.ssl_network_unavailable)
	        	.setPositiveButton(R.string.ssl_confirm, null)//i.e. has nothing to do
	        	.show();
	        	return;
	    	}
	    	
	    	// Not cancelable, so it stays up until handleUpdateMessage dismisses it when the
	    	// thread's result arrives.
	    	mUpdateCheckDialog = new AlertDialog.Builder(mContext)
	    	.setMessage(R.string.ssl_checking_update)
	    	.setCancelable(false)
	    	.show();
    	}
    	
    	// The no-argument Handler binds to the calling thread's Looper, so updateCheck2 must run
    	// on a thread that has one, and the results are handled on that thread.
    	final Handler handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			// Manual mode has always created mUpdateCheckDialog above, which
    			// handleUpdateMessage relies on when it dismisses it.
    			if(MoreHelper.this.isAuto){
    				handleUpdateMessage2(msg);
    			} else {
    				handleUpdateMessage(msg);    				
    			}
    		}
    	};
    	
    	Thread checkUpdateThread = new Thread() {
    		public void run() {
    			UpdateHelper uh = UpdateHelper.getInstance();
    			
    			if(!uh.checkUpdate()) { // network error or any other thing
    				handler.sendEmptyMessage(MoreHelper.MSG_UPDATE_ERROR);
    				return;
    			}
    			
    			if(!uh.isCurrentVersionOut()) { // no update version
    				handler.sendEmptyMessage(MoreHelper.MSG_UPDATE_NONE);
    			} else {
    				// The release notes travel in msg.obj; both handlers treat a null or
    				// non-String obj as empty text.
    				String whatsnew = uh.getWhatsNew();
    				Message msg = handler.obtainMessage(MoreHelper.MSG_UPDATE_AVAIL, whatsnew);
    				handler.sendMessage(msg);
    			}
    		}
    	};
    	checkUpdateThread.start();
	}
	private void handleUpdateMessage2(Message msg){
		String whatsNew = "";
		switch (msg.what) {
		
		case MSG_UPDATE_AVAIL:
			if(msg.obj != null && msg.obj instanceof String) {
				whatsNew = (String)msg.obj;
			}
			// Splits at the literal "\n" sequences the server writes for line breaks. For example,
			// "a\\nb" becomes "a" and "b", joined by a real newline.
			String lines[] = whatsNew.split("\\\\n");
	    	final int length = lines.length;
	    	StringBuilder sb = new StringBuilder();
	    	// Every piece is trimmed; all but the last are followed by a line break.
	    	for(int i = 0; i < length - 1; i++) {
	    		sb.append(lines[i].trim());
	    		sb.append("\n");
	    	}
	    	// An empty note splits into one empty piece, so the dialog message is then a single
	    	// space.
	    	if(length > 0)
	    		sb.append(lines[length - 1].trim());
			
	    	// Both buttons log a "mine" event first; only confirm goes on to doUpdate.
	    	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					MobClickCombiner.onEvent(mContext, "mine", "update");
					doUpdate();
				}
			};

	    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					MobClickCombiner.onEvent(mContext, "mine", "not_update");
				}
			};
			new AlertDialog.Builder(mContext)
			.setMessage(" " + sb.toString())
			.setPositiveButton(R.string.ssl_label_update, okListener)
			.setNegativeButton(R.string.ssl_cancel, cancelListener)
			.show();	
			
			break;

        // Error and no-update results are dropped in auto mode.
        default:
                break;
        }
	}
	
	private void handleUpdateMessage(Message msg) {
		
		String whatsNew = "";
		// Dismissed before the switch, so every result, including an unknown code, closes the
		// checking dialog.
		mUpdateCheckDialog.dismiss();
		switch (msg.what) {
            case MSG_UPDATE_ERROR:
            	new AlertDialog.Builder(mContext)
            	.setMessage(R.string.ssl_network_error)
            	.setPositiveButton(R.string.ssl_confirm, null)//i.e. has nothing to do
            	.show();
            	break;
            	
            case MSG_UPDATE_NONE:
            	new AlertDialog.Builder(mContext)
            	.setMessage(R.string.ssl_no_update_version)
            	.setPositiveButton(R.string.ssl_confirm, null)
            	.show();
            	break;
            	
            case MSG_UPDATE_AVAIL:
            	if(msg.obj != null && msg.obj instanceof String) {
            		whatsNew = (String)msg.obj;
            	}
            	// Joins the notes exactly as handleUpdateMessage2 does.
            	String lines[] = whatsNew.split("\\\\n");
            	final int length = lines.length;
            	StringBuilder sb = new StringBuilder();
            	for(int i = 0; i < length - 1; i++) {
            		sb.append(lines[i].trim());
            		sb.append("\n");
            	}
            	if(length > 0)
            		sb.append(lines[length - 1].trim());
				
            	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						MobClickCombiner.onEvent(mContext, "mine", "update");
						doUpdate();
					}
				};
				
            	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						MobClickCombiner.onEvent(mContext, "mine", "not_update");
					}
				};
				new AlertDialog.Builder(mContext)
				.setMessage(" " + sb.toString())
				.setPositiveButton(R.string.ssl_label_update, okListener)
				.setNegativeButton(R.string.ssl_cancel, cancelListener)
				.show();	
				break;

            default:
            	break;
        }
	}

	/**
	 * Re-checks the state UpdateHelper kept from the last check and does nothing if no newer
	 * version is known. A ready APK is opened for install with the package-archive type; otherwise
	 * the download starts.
	 */
	private void doUpdate() {
		
		UpdateHelper uh = UpdateHelper.getInstance();
		if(uh.isCurrentVersionOut()) {
			// The availability notification is cancelled in both branches, the ready notification
			// only when installing.
			uh.cancelNotifyAvai();
			File apk = uh.getUpdateReadyApk();
			if(apk != null) {
				uh.cancelNotifyReady();
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apk), 
					    "application/vnd.android.package-archive");
				mContext.startActivity(install);
			} else {
				uh.startDownload();
			}
		}
	}

	/**
	 * Posts its work through runOnUiThread because dialogs and toasts must be touched on the UI
	 * thread; a failure shows a long toast, and a success shows nothing.
	 */
	@Override
	public void updateFinished(final boolean success){
		mMoreContext.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!success) {
                    Toast.makeText(mContext, mMoreContext.getActivity().getResources().getString(R.string.ssl_update_fail), Toast.LENGTH_LONG).show();
                }
            }
        });
	}
}
