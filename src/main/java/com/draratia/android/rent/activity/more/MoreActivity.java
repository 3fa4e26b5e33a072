/*
 * Builds the "more" tab screen by inflating item rows into the containers of more_activity: push
 * settings with a hint board, a roommate link, share, feedback and update rows, help and about
 * rows, and, for most channels, recommended apps. Push choices are saved through RentData and read
 * back to refresh the row labels. Recommended apps load in two stages: initData replays the cached
 * JSON or default banners through onBannerReceived, then starts a RecommendThread when the network
 * is up. postBannerData hands the chosen list to the main-thread handler, which fills the two app
 * rows. The static mMoreHelper and mMainContext are shared by every instance.
 */
package com.draratia.android.rent.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.ManifestData;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.ToolUtils;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.FeedbackActivity;
import com.draratia.android.rent.activity.HelpActivity;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.RecommendActivity;
import com.draratia.android.rent.activity.city.SelectCityActivity;
import com.draratia.android.rent.data.Banner;
import com.draratia.android.rent.data.ShareUtils;
import com.draratia.android.rent.image.ImageDownload;
import com.draratia.android.rent.listener.ShareTypeListener;
import com.draratia.android.rent.thread.RecommendHandler;
import com.draratia.android.rent.thread.RecommendListener;
import com.draratia.android.rent.thread.RecommendThread;
import com.draratia.android.rent.tools.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends AbsActivity implements MoreContext,ShareTypeListener, RecommendListener{
	/**
	 * Positions in the array returned by getListEntries and the ids that handleListClick switches
	 * on; the INDEX_SETTING entry is overwritten with the city text.
	 */
	static final int INDEX_SETTING = 0;
	static final int INDEX_HELP = 1;
	static final int INDEX_FEEDBACK = 2;
	static final int INDEX_UPDATE = 3;
	static final int INDEX_ABOUT = 4;

	/**
	 * Push frequency codes saved through RentData; PUSH_NEVER marks push as off, and
	 * getPushFrequencyString shows any code outside 0..3 with the "never" label.
	 */
	public static final int PUSH_NEVER = -1;
	public static final int PUSH_FREQUENCY_REALTIME = 0;
	public static final int PUSH_FREQUENCY_1HOUR = 1;
	public static final int PUSH_FREQUENCY_3HOUR = 2;
	public static final int PUSH_FREQUENCY_1DAY = 3;
	/**
	 * Channel read from manifest meta-data in onCreate; init, addFriendLayout and
	 * addFavourateLayout compare it with literal channel names to drop rows.
	 */
	private String mUmeng;
	private ShareUtils shareUtils;
	/**
	 * Static, so each new instance replaces it in init; handleListClick and the update row both
	 * call updateCheck2 on it.
	 */
	private static MoreHelper mMoreHelper;

	
	private Context mContext = null;
	/**
	 * Set through setMainContext and read by notifyMainActivity to refresh the tab badge.
	 */
	private static Context mMainContext;
	private static String roommate_url = "http://m.sample-homes.example/roommate";
	private static String rent_url = "http://app.sample-homes.example/rent";
	
	private LinearLayout mLinearLayout_board;
	private LinearLayout mLinearLayout_push;
	/**
	 * Kept as fields because the push switch listener and setPushTimeEvent/setPushTypeEvent change
	 * these rows after init returns.
	 */
	LinearLayout ll_push_2;
	TextView ll_push_2_tv;
	LinearLayout ll_push_3;
	TextView ll_push_3_tv;
	private LinearLayout mLinearLayout_friend;
	private LinearLayout mLinearLayout_favourate;
	private LinearLayout mLinearLayout_settings;

	/** 申请应用 **/
	private LinearLayout mLinearLayout_application;
	/**
	 * Recommended-app rows, built empty in addApplicationLayout and filled by handler on
	 * LOAD_SUCCESS.
	 */
	private RelativeLayout ll_app_1;
	private RelativeLayout ll_app_2;
	private LinearLayout ll_app_3;
	private ImageView ll_app_1_iv;
	private ImageView ll_app_2_iv;
	private TextView ll_app_1_name_tv;
	private TextView ll_app_1_desc_tv;
	private TextView ll_app_2_name_tv;
	private TextView ll_app_2_desc_tv;
	/**
	 * The first two entries of the last list posted as LOAD_SUCCESS; the row click handlers read
	 * downloadUrl from them when clicked.
	 */
	private Banner banner1;
	private Banner banner2;

	/**
	 * postBannerData sends LOAD_SUCCESS with a non-empty list and LOAD_ERROR otherwise; the
	 * handler below has a case only for LOAD_SUCCESS.
	 */
	private static final int LOAD_SUCCESS = 10;
	private static final int LOAD_ERROR = 11;
	
	public static final int DOWNLOAD_SUCCESS = 12;
	public static final int DOWNLOAD_ERROR = 13;

	/**
	 * Stored frequency, read once in addPushLayout to set the initial switch state.
	 */
	private int pushswitch;
	
	/**
	 * The list last passed to postBannerData, handed to RecommendActivity by the "more
	 * applications" row.
	 */
	private List<Banner> dataList =new ArrayList<Banner>();
	
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper, and the
	 * view updates in handleMessage run there.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_SUCCESS:
				// LOAD_SUCCESS is only sent with a non-empty list; with a single banner the second
				// row is hidden.
				List<Banner> list = (List<Banner>)msg.obj;
				banner1  = list.get(0);
				banner2  = list.size() > 1 ? list.get(1) : null;
				
				ImageDownload image1 = new ImageDownload(ll_app_1_iv);
				image1.getImage(banner1.imageUrl);
				ll_app_1_name_tv.setText(banner1.verboseName);
				// Descriptions over 16 characters are cut: a 20-character text shows its first 16
				// plus "...", while a 16-character text is shown whole.
				ll_app_1_desc_tv.setText(banner1.description.length() > 16 ? banner1.description.substring(0, 16) + "..." : banner1.description);
				
				ll_app_2.setVisibility(banner2 != null ? View.VISIBLE : View.GONE);
				if (banner2 != null) {
					ImageDownload image2 = new ImageDownload(ll_app_2_iv);
					image2.getImage(banner2.imageUrl);
					ll_app_2_name_tv.setText(banner2.verboseName);
					ll_app_2_desc_tv.setText(banner2.description.length() > 16 ? banner2.description.substring(0, 16) + "..." : banner2.description);
				}
				
				
				// The section is set visible here, after at least the first row has its content.
				mLinearLayout_application.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The channel is looked up before super.onCreate. If the package lookup fails, mUmeng
		// becomes an empty string.
		enableMobClick(true);
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			mUmeng = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			mUmeng = "";
		}   
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		// init must follow setContentView, because every row container it uses is found with
		// findViewById.
		init();

	}

	/**
	 * Sets the more-tab badge to "1" when feedback has a notice or the installed version is out of
	 * date, and to an empty string otherwise. A non-null context must be a MainActivity for the
	 * cast.
	 */
	public static void checkNotify(Context context) {
		if (context != null) {
			UpdateHelper helper = UpdateHelper.getInstance();
			if (FeedbackActivity.hasFeedbackNotify() || helper.isCurrentVersionOut()) {
				((MainActivity) context).setTabMessage(RentData.TAB_INDEX_MORE, "1");
			} else {
				((MainActivity) context).setTabMessage(RentData.TAB_INDEX_MORE, "");
			}
		}
	}

	public static void setMainContext(final MainActivity context) {
		mMainContext = context;
	}

	@Override
	public String[] getListEntries() {
		String[] entries = getResources().getStringArray(R.array.moreapp_standard_option_array);
		String customizedCityName = RentData.getCurrentCity(this);
		if (customizedCityName == null || customizedCityName.length() == 0) {
			customizedCityName = getString(R.string.defalut_city);
		}
		entries[INDEX_SETTING] = String.format(getString(R.string.setting_select_city_pattern), customizedCityName);
		return entries;
	}

	@Override
	public int getFeedbackEntryIndex() {
		return INDEX_FEEDBACK;
	}

	@Override
	public int getUpdateEntryIndex() {
		return INDEX_UPDATE;
	}

	/**
	 * Maps an INDEX_* id to its screen; the update id runs the check through mMoreHelper, and an
	 * unknown id does nothing.
	 */
	void handleListClick(int id) {
		switch (id) {
		case INDEX_SETTING:
			mContext.startActivity(new Intent(mContext, SelectCityActivity.class));
			break;
		case INDEX_HELP:
			mContext.startActivity(new Intent(mContext, HelpActivity.class));
			break;
		case INDEX_FEEDBACK:
			mContext.startActivity(new Intent(mContext, FeedbackActivity.class));
			break;
		case INDEX_UPDATE:
			mMoreHelper.updateCheck2();
			break;
		case INDEX_ABOUT:
			mContext.startActivity(new Intent(mContext, AboutActivity.class));
			break;
		default:
			break;
		}
	}

	/** 初始化 */
	private void init() {
		// mContext must be set first because every add*Layout method inflates with it.
		mContext = this;
		mMoreHelper = new MoreHelper(this);
		shareUtils =new ShareUtils(this);
		mLinearLayout_board = (LinearLayout) findViewById(R.id.mytab_broad_ll);
		// The board is built before the push rows because addPushLayout shows or hides
		// mLinearLayout_board.
		addBoardLayout();
		mLinearLayout_push = (LinearLayout) findViewById(R.id.mytab_push_ll);
		addPushLayout();
		mLinearLayout_friend = (LinearLayout) findViewById(R.id.mytab_find_friend);
		addFriendLayout();
		mLinearLayout_favourate = (LinearLayout) findViewById(R.id.mytab_favourate_ll);
		addFavourateLayout();
		mLinearLayout_settings = (LinearLayout) findViewById(R.id.mytab_settings_ll);
		addSettingsLayout();
		
		// For the goapk and ltwo channels the recommended-apps section is never built, so
		// mLinearLayout_application and the app row fields stay null, and initData is not
		// scheduled.
		if (!mUmeng.equals("goapk") && !mUmeng.equals("ltwo")) {
			/** 申请应用的初始化 **/
			mLinearLayout_application = (LinearLayout) findViewById(R.id.mytab_application_ll);
			addApplicationLayout();
			
			// Posting defers initData until onCreate has returned; mHandler is bound to the
			// construction thread, so the cached banners are processed on that thread.
			mHandler.post(appRunnable); 
		}
	}

	private void addSettingsLayout() {
		// set head setting  租房贴士, 如何使用.
		LinearLayout rent_tips = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		// Each group uses head, center and end backgrounds in that order, so the rows have to be
		// added in the order they should appear.
		rent_tips.setBackgroundResource(R.drawable.head_linearlayout_background);
		TextView rent_tips_tv = (TextView) rent_tips.findViewById(R.id.mytab_common_label);
		rent_tips_tv.setText(getString(R.string.rent_tips));
		rent_tips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(MoreActivity.this,RentTipsActivity.class);
				intent.putExtra("flag", 1);
				startActivity(intent);
			}
		});
		mLinearLayout_settings.addView(rent_tips);
		
		// set center help
		LinearLayout ll_help = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		ll_help.setBackgroundResource(R.drawable.center_linearlayout_background);
		TextView help_tv = (TextView) ll_help.findViewById(R.id.mytab_common_label);
		help_tv.setText(getString(R.string.settings_use_help));
		ll_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MoreActivity.this, "mine", "help");
				Intent intent =new Intent(MoreActivity.this,HelpActivity.class);
				intent.putExtra("flag", 0);
				startActivity(intent);
			}
		});
		mLinearLayout_settings.addView(ll_help);
		
		// set end
		LinearLayout ll_about = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		ll_about.setBackgroundResource(R.drawable.end_linearlayout_background);
		TextView about_tv = (TextView) ll_about.findViewById(R.id.mytab_common_label);
		about_tv.setText(getString(R.string.settings_about_us));
		ll_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MoreActivity.this, "mine", "about");
				startActivity(new Intent(MoreActivity.this, AboutActivity.class));
			}
		});
		mLinearLayout_settings.addView(ll_about);
	}

	private void addPushLayout() {
		// Adds three rows: the on/off switch, the frequency label, and the agency-type label.
		LinearLayout ll_push_1 = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_favorite_push_item, null);
		ll_push_1.setBackgroundResource(R.drawable.head_linearlayout_background);
		TextView ll_push_tv = (TextView) ll_push_1.findViewById(R.id.favorite_push_text);
		ll_push_tv.setText(R.string.push_settings);
		CheckBox ll_push_cb = (CheckBox) ll_push_1.findViewById(R.id.push_switch);
		mLinearLayout_push.addView(ll_push_1);
		
		ll_push_2 = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		ll_push_2.setBackgroundResource(R.drawable.center_linearlayout_background);
		 ll_push_2_tv = (TextView) ll_push_2.findViewById(R.id.mytab_common_label);
		String pushTime =getPushFrequencyString(RentData.getPushFrequency(this));
		ll_push_2_tv.setText(pushTime);
		ll_push_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The frequency row and the agency row call the same share method, passing true
				// for the frequency options and false for the agency options.
				shareUtils.share(getResources().getStringArray(R.array.push_message_item),true);
			}
		});
		mLinearLayout_push.addView(ll_push_2);

		ll_push_3 = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		ll_push_3.setBackgroundResource(R.drawable.end_linearlayout_background);
		 ll_push_3_tv = (TextView) ll_push_3.findViewById(R.id.mytab_common_label);
		 String pushType=getPushAgencyTypeString(RentData.getPushAgencyType(this));
		ll_push_3_tv.setText(pushType);
		ll_push_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareUtils.share(getResources().getStringArray(R.array.push_person_item),false);
			}
		});
		mLinearLayout_push.addView(ll_push_3);

		// A stored PUSH_NEVER (-1) leaves the switch unchecked, gives the header the plain center
		// background, shows the board and hides both detail rows. Any other stored value shows the
		// two detail rows instead.
		pushswitch = RentData.getPushFrequency(this);
		if (pushswitch != PUSH_NEVER) {
			ll_push_cb.setChecked(true);
			ll_push_2.setVisibility(View.VISIBLE);
			ll_push_3.setVisibility(View.VISIBLE);
		} else {
			ll_push_cb.setChecked(false);
			ll_push_1.setBackgroundResource(R.drawable.center);
			mLinearLayout_board.setVisibility(View.VISIBLE);
			ll_push_2.setVisibility(View.GONE);
			ll_push_3.setVisibility(View.GONE);
		}
		CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Turning push on always stores PUSH_FREQUENCY_REALTIME, so a user who had chosen
				// one day, switches off and then on again gets realtime. The agency type is left
				// as it was.
				if (isChecked) {
					RentData.savePushFrequency(MoreActivity.this, PUSH_FREQUENCY_REALTIME);
					ll_push_1.setBackgroundResource(R.drawable.head_linearlayout_background);
					ll_push_2.setVisibility(View.VISIBLE);
				   ll_push_2_tv.setText(getPushFrequencyString(PUSH_FREQUENCY_REALTIME));
					ll_push_3.setVisibility(View.VISIBLE);
					mLinearLayout_board.setVisibility(View.GONE);
				} else {
					RentData.savePushFrequency(MoreActivity.this, PUSH_NEVER);
					ll_push_1.setBackgroundResource(R.drawable.center);
					mLinearLayout_board.setVisibility(View.VISIBLE);
					ll_push_2.setVisibility(View.GONE);
					ll_push_3.setVisibility(View.GONE);
				}
			}
		};
		// The listener is attached after setChecked above, so the initial state does not trigger a
		// save.
		ll_push_cb.setOnCheckedChangeListener(pushSwitchListener);
	}

	private void addBoardLayout() {
		RelativeLayout ll_tips_1 = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_favorite_broad_item, null);
		TextView tv_tips = (TextView) ll_tips_1.findViewById(R.id.mytab_push_word);
		tv_tips.setText(R.string.push_friend_word);
		mLinearLayout_board.addView(ll_tips_1);
	}

	private void addFriendLayout() {
		// For the ltwo channel the whole friend container is hidden.
		if (!mUmeng.equals("ltwo")) {
			RelativeLayout ll_friend_1 = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.roommate_item, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,CommonUtils.getPixByDip(48f));
		ll_friend_1.setLayoutParams(params);
			ll_friend_1.setBackgroundResource(R.drawable.center);
		ImageView iv_friend = (ImageView) ll_friend_1.findViewById(R.id.iv_friend);
		iv_friend.setImageResource(R.drawable.find_friend);	
		ll_friend_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolUtils.runApplication(MoreActivity.this, "", roommate_url);
			}
		});
		mLinearLayout_friend.addView(ll_friend_1);
		} else {
			mLinearLayout_friend.setVisibility(View.GONE);
		}
	}

	private void addFavourateLayout() {
		LinearLayout ll_favourate_1 = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		ll_favourate_1.setBackgroundResource(R.drawable.head_linearlayout_background);
		TextView tv_tellfriend = (TextView) ll_favourate_1.findViewById(R.id.mytab_common_label);
		tv_tellfriend.setText(R.string.tell_friends);
		ll_favourate_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text goes into a plain "body" extra and into EXTRA_TEXT with rent_url
				// appended, and the intent is started without a chooser.
				String shareText = getString(R.string.rent_downloadurl_string);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra("body", shareText);
				intent.putExtra(Intent.EXTRA_TEXT, shareText + rent_url);
				intent.setType("text/plain");
				startActivity(intent);
			}
		});
		mLinearLayout_favourate.addView(ll_favourate_1);

		LinearLayout ll_favourate_2 = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		// For ltwo the update row below is left out, so the feedback row takes the end background
		// to close the group.
		if (!mUmeng.equals("ltwo")) {
			ll_favourate_2.setBackgroundResource(R.drawable.center_linearlayout_background);
		} else {
			ll_favourate_2.setBackgroundResource(R.drawable.end_linearlayout_background);
		}
		TextView tv_feedback = (TextView) ll_favourate_2.findViewById(R.id.mytab_common_label);
		tv_feedback.setText(R.string.settings_feedback);
		ll_favourate_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MoreActivity.this, "mine", "feedback");
				startActivity(new Intent(MoreActivity.this, FeedbackActivity.class));
			}
		});
		mLinearLayout_favourate.addView(ll_favourate_2);

		if (!mUmeng.equals("ltwo")) {
			LinearLayout ll_favourate_3 = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
			ll_favourate_3.setBackgroundResource(R.drawable.end_linearlayout_background);
			TextView tv_check = (TextView) ll_favourate_3.findViewById(R.id.mytab_common_label);
			tv_check.setText(R.string.settings_check_update);
			ll_favourate_3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobClickCombiner.onEvent(MoreActivity.this, "mine", "check_update");
					// The event is always logged, but the update check only runs when the package
					// name matches this literal.
					if (getPackageName().equals("com.draratia.android.rent")) {
						mMoreHelper.updateCheck2();
					}
				}
			});
			mLinearLayout_favourate.addView(ll_favourate_3);
		}
	}
	
	/**
	 * Builds the rows before any banner data exists; the click handlers read banner1 and banner2
	 * only when a row is clicked.
	 */
	public void addApplicationLayout() {
		ll_app_1 = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_favorite_find_item, null);
		ll_app_1.setBackgroundResource(R.drawable.head_linearlayout_background);
		ll_app_1_iv = (ImageView) ll_app_1.findViewById(R.id.iv_friend);
		ll_app_1_name_tv = (TextView) ll_app_1.findViewById(R.id.tv_find_friend);
		ll_app_1_desc_tv = (TextView) ll_app_1.findViewById(R.id.tv_find_friend_wrod);
		ll_app_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ToolUtils.runApplication(MoreActivity.this, "", banner1.downloadUrl);
			}
		});
		mLinearLayout_application.addView(ll_app_1);

		ll_app_2 = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_favorite_find_item, null);
		ll_app_2.setBackgroundResource(R.drawable.center_linearlayout_background);
		ll_app_2_iv = (ImageView) ll_app_2.findViewById(R.id.iv_friend);
		ll_app_2_name_tv = (TextView) ll_app_2.findViewById(R.id.tv_find_friend);
		ll_app_2_desc_tv = (TextView) ll_app_2.findViewById(R.id.tv_find_friend_wrod);
		ll_app_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolUtils.runApplication(MoreActivity.this, "", banner2.downloadUrl);
			}
		});
		mLinearLayout_application.addView(ll_app_2);

		ll_app_3 = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mytab_common_item, null);
		ll_app_3.setBackgroundResource(R.drawable.end_linearlayout_background);
		TextView tv_more = (TextView) ll_app_3.findViewById(R.id.mytab_common_label);
		tv_more.setText(R.string.more_application);
		ll_app_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(MoreActivity.this, "recommend", "app_recommend");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The cast holds because dataList starts as an ArrayList and postBannerData only
				// ever receives the ArrayList fields bannerList and entryList.
				bundle.putParcelableArrayList("list", (ArrayList<Banner>)dataList);
				intent.putExtra("Lbundle", bundle);
				
				intent.setClass(MoreActivity.this, RecommendActivity.class);
				startActivity(intent);
			}
		});
		mLinearLayout_application.addView(ll_app_3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is reported as unhandled, and the superclass key handling is never called.
		return false;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public AppContext getAppContext() {
		// Returns the static application context held by Rent, not this activity.
		return Rent.APPCONTEXT;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean hasFeedbackNotify() {
		return FeedbackActivity.hasFeedbackNotify();
	}

	@Override
	public void notifyMainActivity() {
		// Only refreshes the badge when setMainContext has been given a MainActivity.
		if (mMainContext != null && mMainContext instanceof MainActivity) {
			MoreActivity.checkNotify(mMainContext);
		}
	}

	@Override
	public boolean getNeedUpdated(Context context) {
		UpdateHelper helper = UpdateHelper.getInstance();
		return helper.isCurrentVersionOut();
	}

	@Override
	public String getPackage() {
		return getPackageName();
	}

	@Override
	public int getListHeadBackground() {
		return R.drawable.head_linearlayout_background;
	}

	@Override
	public int getListCenterBackground() {
		return R.drawable.center_linearlayout_background;
	}

	@Override
	public int getListEndBackground() {
		return R.drawable.end_linearlayout_background;
	}

	@Override
	public int getListArrowBackground() {
		return R.drawable.arrow;
	}

	@Override
	public void pushType1() {
		RentData.savePushFrequency(this,PUSH_FREQUENCY_REALTIME);
		//友盟
		setPushTimeEvent();
	}

	@Override
	public void pushType2() {
		RentData.savePushFrequency(this,PUSH_FREQUENCY_1HOUR);
		//友盟
		setPushTimeEvent();
	}

	@Override
	public void pushType3() {
		RentData.savePushFrequency(this,PUSH_FREQUENCY_3HOUR);
		//友盟
		setPushTimeEvent();
	}

	@Override
	public void pushType4() {
		RentData.savePushFrequency(this,PUSH_FREQUENCY_1DAY);
		//友盟
		setPushTimeEvent();
	}

	@Override
	public void pushTypePerson() {
		// Agency type 2 shows the "oneself" label and 0 shows the "medium" label; see
		// getPushAgencyTypeString.
		RentData.setPushAgencyType(this,2);
		setPushTypeEvent();
	}

	@Override
	public void pushTypeAll() {
		RentData.setPushAgencyType(this,0);
		setPushTypeEvent();
	}
	
	private void setPushTypeEvent(){
		 // Reads the value back from RentData so the label matches what was stored. ll_push_3_tv
		 // must already have been set by addPushLayout.
		 String pushType = getPushAgencyTypeString(RentData.getPushAgencyType(this));
		 MobClickCombiner.onEvent(this, "attention", pushType);
	    ll_push_3_tv.setText(pushType);
	}
	
	private void setPushTimeEvent(){
		// Reads the frequency back from storage, then logs the label text as the event value and
		// shows it on the frequency row.
		String pushTime = getPushFrequencyString(RentData.getPushFrequency(this));
		MobClickCombiner.onEvent(this, "attention", pushTime);
		ll_push_2_tv.setText(pushTime);
	}
	
	private String getPushFrequencyString(int pushFrequency){
		// The initial value is always replaced by the switch; for example -1 or 5 both fall to
		// default and give push_never.
		String time =getString(R.string.push_realtime);

		switch (pushFrequency) {
		case PUSH_FREQUENCY_REALTIME:
			time = getString(R.string.push_realtime);
			break;
		case PUSH_FREQUENCY_1HOUR:
			time = getString(R.string.push_1h);
			break;
		case PUSH_FREQUENCY_3HOUR:
			time = getString(R.string.push_3h);
			break;
		case PUSH_FREQUENCY_1DAY:
			time = getString(R.string.push_1d);
			break;
		default:
			time = getString(R.string.push_never);
			break;
		}
		return time;
	}
	
	private  String getPushAgencyTypeString(int type){
		// Only 0 gives the "medium" label; 2 and any other value, such as 1, keep the "oneself"
		// label set here.
		String pushType = getString(R.string.rent_favourite_source_property_oneself);
		switch (type) {
		case 0:
			pushType = getString(R.string.rent_property_medium_oneself);
			break;
		case 2:
			pushType = getString(R.string.rent_favourite_source_property_oneself);
			break;
		default:
			break;
		}
		return pushType;
	}

	/**
	 * Created at construction, so appRunnable runs on that thread's looper.
	 */
	Handler mHandler = new Handler(); 
	Runnable appRunnable = new Runnable() { 
		public void run() { 
			initData();
		} 
	};

	@Override
	public void onBannerReceived(boolean successful, String jsonStr, List<Banner> data) {
		if(null != data){
			if(!StringUtils.isEmpty(jsonStr)){
				RentData.setLastRecommendStr(jsonStr);
			}
			// dataList aliases whichever of these lists was posted last, so clearing them here
			// also empties dataList.
			bannerList.clear();
			entryList.clear();
			for (Banner banner : data) {
				if(banner.display.equalsIgnoreCase(RecommendThread.DISPLAY_BANNER)){
					bannerList.add(banner);
				}else if(banner.display.equalsIgnoreCase(RecommendThread.DISPLAY_LIST)){
					entryList.add(banner);
				}
			}
			if (bannerList.isEmpty()){
				postBannerData(entryList);
			}else{
				postBannerData(bannerList);
			} 
		}
	}
	
	private void postBannerData(List<Banner> banners){
		dataList = banners;
		// A null or empty list still replaces dataList before LOAD_ERROR is sent.
		if (null != banners && banners.size() > 0) {
			Message msg = Message.obtain();
			msg.what = LOAD_SUCCESS;
			msg.obj = banners;
			handler.sendMessage(msg);	
		} else {
			Message msg = Message.obtain();
			msg.what = LOAD_ERROR;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Reused on every callback rather than reallocated, so their contents always reflect the
	 * latest onBannerReceived.
	 */
	protected List<Banner> bannerList = new ArrayList<Banner>();
	protected List<Banner> entryList = new ArrayList<Banner>();
	/**
	 * Replays the cached JSON, or the default banners when no JSON is cached, so the section can
	 * fill without waiting for the network. Then, when the network is available, starts a
	 * RecommendThread with a RecommendHandler built on this listener and the manifest channel.
	 */
	public void initData(){
		//默认读取上次服务器的值
		String lastRecommendStr =RentData.getLastRecommendStr();
		if(!StringUtils.isEmpty(lastRecommendStr)){
			List<Banner> data = new ArrayList<Banner> ();
			try{
				// decode fills data; a false result or any exception leaves the cached path
				// showing nothing.
				boolean success =Banner.decode(lastRecommendStr, data);
				if(success){
					onBannerReceived(false, lastRecommendStr, data);
				}
			}catch(Exception e){}
		}else{
			//首次安装软件返回默认推荐列表
			List<Banner> data = setupDefaultBanner();	
			if(null != data){
				// jsonStr is null here, so default banners are never written to the cache.
				onBannerReceived(false, null, data);
			}
		}
		
		if(NetworkUtils.isNetworkAvailable(this)){
			RecommendHandler handler = new RecommendHandler(this);
			String channel= ManifestData.getString(this, "UMENG_CHANNEL");
			Thread thread = new RecommendThread(handler, channel);
			thread.start();
		}
	}

	/**
	 * 子类如果需要设置默认Banner返回列表,请覆盖此方法
	 */
	protected List<Banner> setupDefaultBanner() {
		// Returns null, so on a first run with no cached JSON nothing is posted until the network
		// path supplies data.
		return null;
	}
	

}
