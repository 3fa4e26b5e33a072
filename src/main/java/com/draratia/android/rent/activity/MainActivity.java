/*
 * Hosts a four-tab screen in which each tab shows an embedded activity, and exposes app-wide
 * values through the MainContext methods. onCreate opens the follow and read-house databases,
 * computes the screen area and builds the tabs. It then starts a delayed startup check and binds
 * the subscription service. Once the service connects, a timer polls it and shows a badge with the
 * new-item count on the attention tab. Tab clicks swap the embedded activity and record the
 * current tab. The back key either goes to a registered search listener or asks whether to exit.
 */
package com.draratia.android.rent.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.draratia.android.common.MainContext;
import com.draratia.android.common.MainHelper;
import com.draratia.android.common.app.AbsActivityGroup;
import com.draratia.android.common.ui.group.TabItemData;
import com.draratia.android.common.ui.group.TabView;
import com.draratia.android.common.util.AppAlert;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.focus.FocusTabActivity;
import com.draratia.android.rent.activity.mine.MyHistoryActivity;
import com.draratia.android.rent.activity.more.MoreActivity;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.db.ReadHouseDBManager;
import com.draratia.android.rent.image.ImageManager;
import com.draratia.android.rent.service.Subscription;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbsActivityGroup implements MainContext{

	/**
	 * Index of the tab last chosen by the user; the polling timer reads it to skip badging the
	 * attention tab while that tab is open.
	 */
	private int mCurrentTab = 0;
	private TabView tabView;
	
	/**
	 * Only one listener is held, so a later registration replaces the earlier one.
	 */
	private static SearchActivity.KeyDownEvent keyDownEventListener;
	/**
	 * When true, a back press with no active search shows no exit dialog and does nothing else.
	 */
	public static boolean ENABLE_KEY_EVENT = false;
	/**
	 * Screen area in pixels (height times width), for example 800 × 480 = 384000; onCreate sets it
	 * before initTab hands it to the TabView.
	 */
	public static int resolution = 0;

	public static void regKeyDownEvent(SearchActivity.KeyDownEvent l){
		keyDownEventListener = l;
	}
	
	private MainHelper mMainHelper;
	// 后台更新服务：用于检查新通知
	public Subscription mSubscription= null;
	/**
	 * Built in startService; it is kept here so onDestroy can pass the same connection to
	 * unbindService.
	 */
	private ServiceConnection mConnection = null;
	// Polls the service while it is connected; cancelled when it connects again and at destroy.
	private Timer mSubscriptionTimer = null;
	/**
	 * Action string for the Intent that binds the subscription service.
	 */
	private static final String ACTION_START_SERVICE = "com.draratia.android.rent.service.Subscription";
	//tab页面布局container
    private LinearLayout mContainer;
    /**
     * Prefix of the ids under which the embedded tab activities are shown; position 2 gives
     * "sub_activity_2".
     */
    private String PREX_ACTIVITY_ID = "sub_activity_"; 
    
    // 1.初始化Class对象
    private Class<?>[] mActivityArray = {
    			SearchActivity.class,
                FocusTabActivity.class,
         		MyHistoryActivity.class,
                MoreActivity.class
    };
   
    // 2.初始化资源
    private int[] tabIconIds = { R.drawable.find_house, R.drawable.focus, R.drawable.mine, R.drawable.more};
    /**
     * Parallel to tabIconIds and mActivityArray; the loop in initTab runs over tabIconIds.length,
     * so all three arrays must stay the same length.
     */
    private int[] tabFocusedIconIds = { R.drawable.find_house_clicked, R.drawable.focus_clicked, R.drawable.mine_clicked, R.drawable.more_clicked};
    
    
	/**
	 * Needs setContentView to have run, since it looks up the container and the tab host.
	 */
	private void initTab() {
		mContainer = (LinearLayout) findViewById(R.id.container); 
		tabView = (TabView)findViewById(R.id.tab_host);
		
		tabView.setResolution(resolution);
		
		// 3.初始化所有的Tab项
		for (int i = 0; i < tabIconIds.length; i++) {
			TabItemData tabItem = new TabItemData();
			tabItem.setId(i);
			tabItem.setResId(tabIconIds[i]);
			tabItem.setFoucsResId(tabFocusedIconIds[i]);

			tabView.addTabItemView(tabItem);
		}
		tabView.setMessageBackgroud(R.drawable.new_message_icon, R.drawable.new_message_icon_x2);
		
		// 4.给所有的tab设置点击监听器
		tabView.setListener(new TabView.OnTabItemClickeListener() {
			@Override
			public void onTabItemClicked(int position) {
				// The position is used as an index into mActivityArray, so tab ids must match the
				// array order.
				onSwitchTab(mActivityArray[position],position);
				
				setCurrentTabId(position);
			}
		});

		Intent intent = getIntent();
		intent.getBooleanExtra("NotifyService", false);
		RentData.isNotificationSettled(this);
		RentData.settleNotification(this, false);
		
		int notifyNumber = intent.getIntExtra("notify_number", -1);
		String notifyContent = intent.getStringExtra("notify_content");

		// The defaults -1 and null make this false when the activity was not opened with a
		// notification.
		boolean hasNotify = (notifyNumber > 0 && notifyContent != null && notifyContent.length() > 0);
		if (hasNotify) {
			FocusTabActivity.NOTIFY_NUMBER = notifyNumber;
			FocusTabActivity.NOTIFY_CONTENT = notifyContent;
			// Opening from a notification starts on the attention tab, and FocusTabActivity reads
			// the number and text set just above.
			tabView.setActiveTab(RentData.TAB_INDEX_ATTENTION);
		} else {
			tabView.setActiveTab(RentData.TAB_INDEX_NEARBY);
		}
		tabView.TabItemChanged();
	}
    
    /**
     * The container id built from PREX_ACTIVITY_ID and the tab id tells GroupManagerActivity which
     * embedded activity to show; a null class does nothing.
     */
    protected void onSwitchTab(Class<?> cls, int activityId) {
        if (cls != null) {
            GroupManagerActivity.showActivity(this, mContainer, PREX_ACTIVITY_ID + activityId,
                    new Intent(this, cls));
        }
    }
    
    public void setTabMessage(int id, String msg) {
    	tabView.setMessage(id, msg);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		
		FollowEntryDBManager.getInstance().init(this);
		ReadHouseDBManager.getInstance().init(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Computed before initTab, which passes this value to the TabView.
		resolution = dm.heightPixels * dm.widthPixels;
		
		MoreActivity.setMainContext(this);
		FocusTabActivity.setMainContext(this);
		// initMainHelper runs after initTab, but mMainHelper is only used later, by the delayed
		// StartupHandler.
		initTab();
		initMainHelper();
		
		ImageManager.tryClearCache(this);
		startService();
	}
	
	
	private void startService(){
		
		// The handler is created here on the main thread, so its handleMessage runs on the UI
		// thread about 3 seconds later.
		StartupThread thread = new StartupThread(new StartupHandler());
        thread.start();

        mConnection = new ServiceConnection(){
        	@Override
        	public void onServiceDisconnected(ComponentName name) {
				mSubscription = null;
        	}
        
    	    public void onServiceConnected(ComponentName name, IBinder service) {
    	    	// This cast only works when the bound service returns a Subscription.MyBinder.
    	    	mSubscription = ((Subscription.MyBinder)service).getService();

    	    	// A reconnect would otherwise leave the old timer polling next to the new one.
    	    	if (mSubscriptionTimer != null) {
    	    		mSubscriptionTimer.cancel();
    	    	}
    	    	mSubscriptionTimer = new Timer();
    	    	// The first run is 3000 ms after connecting, then every 900000 ms, which is 15
    	    	// minutes; each run happens on the timer's own thread.
    	    	mSubscriptionTimer.scheduleAtFixedRate(new TimerTask(){
					@Override
					public void run() {
						if(mSubscription != null){
							// With no new items, a check is requested; otherwise the count is
							// shown as a badge.
							if( mSubscription.hasNew() < 1){
								mSubscription.check();
								try {
									// This blocks the timer thread for 5 seconds after requesting
									// a check.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} 
							else{
        		        		// View changes must run on the UI thread, not on the timer thread.
        		        		runOnUiThread(new Runnable(){
	            					@Override
	            					public void run(){
	            						// No badge is set while the user is on the attention tab,
	            						// because setCurrentTabId clears it there.
	            						if (mCurrentTab != RentData.TAB_INDEX_ATTENTION) {
	    	    							setTabMessage(RentData.TAB_INDEX_ATTENTION, String.valueOf(mSubscription.hasNew()));
	            						}
	            					}
        		        		});
    						}
                		}
					}
        	   },3000,  900000); // 定时，定时器
    	     } 
       	};
       	
       	Intent intent = new Intent(ACTION_START_SERVICE);
       	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Runs one round of startup checks in order: version check, then either the feedback prompt or
	 * one stored app alert (otherwise a feedback tip), then MoreActivity's notification check.
	 */
	class StartupHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
         	mMainHelper.firstLaunchAndCheckVersion2(R.drawable.icon);
         	if(FeedbackActivity.hasFeedbackNotify()){
         		mMainHelper.promptLookFeedback(FeedbackActivity.class);
         	}else{
         		FeedbackActivity.getFeedBackPrompt(MainActivity.this);
         		String[] alerts = RentData.getAppAlertAsEntries(Rent.getAppContext());
        		if(alerts != null && alerts.length > 0){
        			try {
    					// Only the first stored alert is shown per launch; if its JSON fails to
    					// parse, saveAppAlert is skipped as well.
    					JSONObject alertObject = new JSONObject(alerts[0]);
    					AppAlert.actionAlert(MainActivity.this,getString(R.string.confirm),getString(R.string.cancel), alertObject);
    					RentData.saveAppAlert(Rent.getAppContext(), alerts, 1);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
        		}else{
        			mMainHelper.feedbackTip(FeedbackActivity.class);
        		}
         	}
         	MoreActivity.checkNotify(MainActivity.this);
         }
    }
    
    // 延迟3秒后通知StartupHandler执行启动检查
    class StartupThread extends Thread {
    	
    	StartupHandler mHandler;
    	
    	/**
    	 * Waits 3 seconds off the main thread, then signals the handler.
    	 */
    	public StartupThread(StartupHandler handler) {
    		mHandler = handler;
    	}

        public void run() {
            try {
                sleep(3000);
            } catch (Exception e) {
                return;
            } finally {
                // Because this is in finally, the message is still sent when the sleep is
                // interrupted, even though the catch returns.
                mHandler.sendMessage(new Message());
            }
        }
    }
    
    @Override
	protected void onDestroy() {
    	// mSubscription is set only while the connection is live, so it decides whether unbinding
    	// is done.
    	if (mSubscription != null) {
			unbindService(mConnection);
			mSubscription = null;
		}
		// Cancelling stops the polling so the timer no longer touches this activity after it is
		// destroyed.
		if (mSubscriptionTimer != null) {
			mSubscriptionTimer.cancel();
		}
		super.onDestroy();
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	
    	// Only the press-down of the back key triggers the actions below; the release still
    	// reaches the return statement.
    	if (event.getAction() == KeyEvent.ACTION_DOWN
				&&event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
    		
    		// While a search is active, back is handed to the registered search listener instead
    		// of offering exit.
    		if (SearchActivity.isSearch && keyDownEventListener != null) {
    			keyDownEventListener.onKeyDownEvent(event);
			}
    		
    		else if (! ENABLE_KEY_EVENT) {
    		    	
    		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		    	builder.setMessage(R.string.info_confirm_to_exit);
    		    	builder.setTitle(R.string.tip);
    		    	builder.setPositiveButton(R.string.confirm,
    		    			new DialogInterface.OnClickListener() {
    		    				public void onClick(DialogInterface dialog, int which) {
    	    		    			// Data is saved before killProcess, which ends the process at
    	    		    			// once and would skip anything after it.
    	    		    			MainActivity.this.finish();
    	    		    			UpdateHelper uh = UpdateHelper.getInstance();
    	    		    			uh.onExit();
    	    		    			RentData.saveData(MainActivity.this);
    	    		    			android.os.Process.killProcess(android.os.Process.myPid());
    		    				}
    		    			});
    		    	builder.setNegativeButton(R.string.cancel, null);
    		    	Dialog dialog = builder.create();
    		    	dialog.show();
    		   }
    	 }
    	// The back key is answered above alone (false: nothing more is done with it); every other
    	// key goes on to the views and the embedded tab activities.
    	return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
    }
    
    /**
     * Stores the tab for the polling timer and records an analytics event keyed to that tab.
     */
    public void setCurrentTabId(int currentTab){
    	mCurrentTab = currentTab;
    	
    	switch (mCurrentTab) {
		case RentData.TAB_INDEX_NEARBY:
			MobClickCombiner.onEvent(this, "nearby", "enter_tab"); 
			break;
		case RentData.TAB_INDEX_ATTENTION:
			// Passing an empty string removes the count badge from the attention tab.
			setTabMessage(currentTab, ""); // 清空通知数字
			MobClickCombiner.onEvent(this, "attention", "enter_tab");
			break;
		case RentData.TAB_INDEX_MINE:
			MobClickCombiner.onEvent(this, "map", "enter_tab");
			break;
		case RentData.TAB_INDEX_MORE:
			MobClickCombiner.onEvent(this, "mine", "enter_tab");
			break;
		}
    }
    
    private void initMainHelper(){
    	mMainHelper = new MainHelper(this);
    	mMainHelper.setUpdateFromMarket(false);
    }

	/**
	 * Works like onSwitchTab and is the public entry that other screens use to swap the embedded
	 * activity.
	 */
	public void switchActivity(Class<?> activity,int activityId) {
			if (activity != null) {
			    GroupManagerActivity.showActivity(this, mContainer, PREX_ACTIVITY_ID + activityId,
			            new Intent(this, activity));
		}
	}

    @Override
    public void onResume(){
    	super.onResume();
    	MoreActivity.checkNotify(MainActivity.this);
    }
	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	public void setShortcutSign(int sign) {
		RentData.saveShortcutSign(this, 1);
	}

	@Override
	public int getShortcutSign() {
		return RentData.getShortcutSign(this);
	}


	@Override
	public String getAppSdcardFolder() {
		// Builds a path such as "<external storage>/Android/data/<package name>" from the external
		// storage root and this package's name.
		return Environment.getExternalStorageDirectory().toString()
				+ "/Android/data/" + this.getPackageName();
	}


	@Override
	public String getAppName() {
		return "rent";
	}

	@Override
	public String getPackage() {
		return this.getPackageName();
	}

	@Override
	public String getStringAppName() {
		return this.getString(R.string.app_name);
	}


	@Override
	public String getVersionName() {
		return Rent.getVersionName(this);
	}

	@Override
	public int getUsedTimes() {
		return RentData.getUsedTimes(this);
	}

	@Override
	public void setUsedTimes(int times) {
		RentData.saveUsedTimes(this, times);
	}
	
}
