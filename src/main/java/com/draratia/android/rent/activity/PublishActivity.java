package com.draratia.android.rent.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.draratia.android.common.AppContext;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.rent.R;
import com.draratia.android.rent.tools.CommonUtils;

/**
 * Offers a download of a separate roommate app; while the download of this process runs, a
 * second one is not started.
 */
public class PublishActivity extends Activity implements View.OnClickListener,AppContext
{

	/** The helper of the last roommate download started in this process, or null. */
	private static UpdateHelper sRoomMateHelper;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_activity_layout);
		init();
	}
	void init()
	{
		this.findViewById(R.id.back_imageview).setOnClickListener(this);
		this.findViewById(R.id.roommate_download).setOnClickListener(this);
	}
	@Override public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_imageview:
			finish();
			break;
		case R.id.roommate_download:
			if (CommonUtils.isNetworkConnected(this))
			{
				// Asks the download itself, so one that failed, or ended with its process, may be
				// started again.
				boolean isDownloading = sRoomMateHelper != null && sRoomMateHelper.isUpdating();
				if (!isDownloading)
					new AlertDialog.Builder(this).setMessage(R.string.roommate_dialog).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int which)
						{
							sRoomMateHelper = new UpdateHelper(PublishActivity.this, R.drawable.status_bar_pic);
							sRoomMateHelper.startDownloadRoomMate();
						}
					}).setNegativeButton(R.string.cancel, null).show();
				else
					Toast.makeText(this, R.string.roommate_wait, Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(this, R.string.notify_network_unavailable_and_click_to_retry, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}
	@Override public Context getContext()
	{
		return this;
	}
	@Override public String getStringAppName()
	{
		return "找室友";
	}
	/**
	 * Logging is ignored for this context.
	 */
	@Override public void log(String tag, String msg)
	{
	}
	@Override public String getAppName()
	{
		return "roommate";
	}
	/**
	 * Fixed app name and version given to UpdateHelper through AppContext.
	 */
	@Override public String getVersion()
	{
		return "1";
	}
}
