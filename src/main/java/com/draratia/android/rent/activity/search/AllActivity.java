/*
 * Shows a paged, pull-to-refresh list of rental houses for the search mode held in search_type,
 * which is read from the intent's "flag" extra (0 nearby, 2 area, 3 subway, 4 community keyword).
 * Each search either geocodes an address or reverse-geocodes a point, then starts a SearchThread;
 * its outcome comes back through postSearch, which fills mData, the static result adapter and the
 * footer, and drives the bottom notify bar through updateNotify. When the network is missing or a
 * lookup fails, the pending step is saved in mNetworkOnResumeStatus, together with its keyword or
 * coordinates, so that tapping the notify bar replays it. The first onResume runs initData. Later
 * resumes act once on the static SEARCH_STATE and then reset it to -1.
 */
package com.draratia.android.rent.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.map.AddressFromLocation;
import com.draratia.android.map.LocationFromAddress;
import com.draratia.android.map.MyLocationListener;
import com.draratia.android.map.MyLocationManager;
import com.draratia.android.map.OnAddressListener;
import com.draratia.android.map.OnLocationListener;
import com.draratia.android.map.data.AddressInfo;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.GroupManagerActivity;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.adapter.ResultAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.thread.SearchHandler;
import com.draratia.android.rent.thread.SearchThread;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.PopupView;
import com.draratia.android.rent.view.PullListListener;
import com.draratia.android.rent.view.PullToRefreshListView;
import com.draratia.android.rent.view.ResultFooter;

import java.util.ArrayList;

/**
 * Serves as the search handler's listener (postSearch), the pull list's listener (pullToRefresh,
 * goFirstList) and the location listener (onLocationChanged).
 */
public class AllActivity extends LoadingActivity implements
		SearchHandler.SearchHandlerListener, PullListListener, MyLocationListener {

	public static final int ALL_LIST_ACTIVITY = 11;
	public static final int ALL_MAP_ACTIVITY = 110;
	private ListView mListView;
	protected String mAddress;
	/**
	 * Static and public so other screens can reach the current list through getmResultAdapter;
	 * each init replaces it.
	 */
	public static ResultAdapter mResultAdapter;
	private ResultFooter mFooter;
	protected TextView mNotifyView;
	protected String mAreaAddress;
	/**
	 * Read only in onResume, where its value selects which search to rerun; it is reset to -1
	 * after being handled, so a resume with -1 keeps the current list and paging offset.
	 */
	public static int SEARCH_STATE = 2;
	private Runnable mHideNotifyCallback = null;
	/**
	 * Stays true until the first onResume, which runs initData instead of the SEARCH_STATE switch.
	 */
	private boolean mIsInit = true;
	/**
	 * Set from the handler's hasMore after a successful page; while true, scrolling no longer
	 * requests more pages.
	 */
	private boolean mIsEnd = false;
	/**
	 * True while a scroll-triggered page is loading; it makes startSearchThread keep the existing
	 * data and makes postSearch keep the adapter's list.
	 */
	private boolean mIsLoading = false;
	/**
	 * Keyword passed to SearchThread: searchHouse sets it to the address in community mode, and a
	 * long press on the map sets it to null.
	 */
	private String mQ = "";
	
	/**
	 * Accumulates every page of results and is the list handed to the adapter; it is cleared on a
	 * fresh search or a pull refresh.
	 */
	private ArrayList<HouseSource> mData = new ArrayList<HouseSource>();
	
	private PullToRefreshListView mPullList;
	private boolean mIsPullRefresh;
	/**
	 * List position restored after results arrive: 0 for a fresh search, the total row count for
	 * load-more, and the index supplied by the pull list for refresh.
	 */
	private int pullIndex;
	protected int mTotalItemNumber;
	private SearchHandler mSearchHandler;
	/**
	 * Paging offset copied from the handler after each successful page; pull refresh sends 0
	 * instead.
	 */
	private int mOffset = 0;
	private View mAllMapView;
	private View mAllListView;
	private View mAttentionView;
	private View mBack;
	private TextView mNoHouseTip;
	private View mRefreshBar;
	private PopupView mPopupView;
	private TextView filterDistance;
	private TextView filterPrice;
	private TextView filterMore;
	private View mRefreshProgressBar;
	public static boolean HOUSE_SORT_CHANGED = false;
	protected String intentAddress = "";
	/**
	 * Each mode has its own branches: 0 and 4 search around a location or name, while 2 and 3 are
	 * the area and subway modes, which use a fixed 1000 radius and hide distances.
	 */
	public static int search_type = 0; 
	public static boolean ENABLE_TEST = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_activity);
		enableMobClick(true);
		init();
		initListener();
	}

	private void showTips(boolean visible) {
		findViewById(R.id.all_list_child_empty_view).setVisibility(visible?View.VISIBLE:View.GONE);
	}
	private void init() {
		// Seeds the auto-widening radius from the configured offset before any search, so
		// postSearch can tell when it has grown.
		CURRENT_SEARCH_OFFSET = RentData.getSearchOffset();
		search_type = getIntent().getIntExtra("flag",0);
		intentAddress = getIntent().getStringExtra("flag_add");
		mFooter = new ResultFooter(this);
		mPullList = (PullToRefreshListView) findViewById(R.id.all_list_listsearch_list);
		mPullList.setPullRefresh(this,0);
		mIsPullRefresh = false;
		mListView = mPullList.getAdapterView();
		// The footer is added before setAdapter and is not selectable; taps reach it only through
		// ResultFooter's own click action.
		mListView.addFooterView(mFooter.getFootView(), null, false);
		mFooter.hideLoadMore();
		mResultAdapter = new ResultAdapter(AllActivity.this,0);
		addLifeCycleMonitor(mResultAdapter);
		mListView.setAdapter(mResultAdapter);
		mListView.setEmptyView(findViewById(R.id.all_list_empty_view));
		showTips(false);
		mSearchHandler = new SearchHandler(this);
		mNotifyView = (TextView) findViewById(R.id.all_list_recent_view_bottom_notifybar);
		mNotifyView.setVisibility(View.GONE);
		mAttentionView = findViewById(R.id.all_list_attention);

		mBack = findViewById(R.id.all_list_search);

		mAllListView = findViewById(R.id.all_list_title_list);
		mAllMapView = findViewById(R.id.all_list_title_map);
		// Stays disabled until a search starts; startSearchThread and searchByKeyword enable it.
		mAllMapView.setEnabled(false);
		mNoHouseTip = (TextView) findViewById(R.id.all_list_empty_tip);

		mRefreshBar = findViewById(R.id.all_list_refresh_bar);
		// On dismiss, refreshes the filter labels, then reruns the search that fits the popup
		// type: district list, subway list, or any other filter. It also records the matching
		// status code (8, 6 or 11) in AllMapActivity.SEARCH_STATUS.
		mPopupView = new PopupView(this, new PopupView.OnDissmissListener() {

			@Override
			public void onDissmiss(Object data) {
				updateFilterBar();
				int type  = ((PopupView.PopupData)data).type;
				switch (type) {
				case PopupView.POPUP_VIEW_TYPE_DISTRACT:
					AllMapActivity.SEARCH_STATUS = 8;
					searchHouse();
					break;
				case PopupView.POPUP_VIEW_TYPE_SUBWAY:
					AllMapActivity.SEARCH_STATUS = 6;
					searchBySubway();
					break;
					default:
						AllMapActivity.SEARCH_STATUS = 11;
						onfilterChanged();
						break;
				}
			}
		});
		// The same popup instance is handed to GroupManagerActivity, so both screens refer to one
		// popup.
		GroupManagerActivity.setPopupView(mPopupView);
		mRefreshProgressBar = findViewById(R.id.refresh_progress_bar);
		mRefreshProgressBar.setVisibility(View.GONE);
		filterDistance = (TextView) findViewById(R.id.all_list_filter_distance);
		filterPrice = (TextView) findViewById(R.id.all_list_filter_price);
		filterMore = (TextView) findViewById(R.id.all_list_filter_more);
	}

	private void initListener() {
		mFooter.setOnClickAciton(new View.OnClickListener() {

			public void onClick(View v) {
				addFocus();
			}
		});

		findViewById(R.id.all_list_top_bar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissPopupView();
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past the adapter's sum count, such as the footer row, are
				// ignored.
				if (mSearchHandler != null
						&& position < mResultAdapter.getSumCount()) {
					HouseSource hs = (HouseSource) mResultAdapter.getItem(position);
					mResultAdapter.markHasRead(hs.mOriginId,position);
					Intent intent = new Intent(AllActivity.this,
							ItemDetailActivity.class);
					intent.putExtra("origin_id", hs.mOriginId);
					intent.putExtra("thumbnail", hs.mImage);
					intent.putExtra("commName", hs.mCommunity);
					intent.putExtra("address", mAddress);
					intent.putExtra("city", RentData.getCurrentCity(AllActivity.this));
					intent.putExtra("caller","itemize");
					startActivity(intent);
					MobClickCombiner.onEvent(AllActivity.this, "nearby", "click_item");
				}
			}
		});

		 mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				// Grows to the largest visible count seen, starting at 4. Paging starts only when
				// the total exceeds it, so a list that fits on screen never asks for more.
				// Example: with 10 rows visible, total 20 and first position 10, 10 + 10 == 20 and
				// 20 > 10, so the next page is requested.
				int maxVisibleItemCount = 4;
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView list, int firstPos, int visibleCount, int totalCount) {
					if (visibleCount > maxVisibleItemCount) {
						maxVisibleItemCount = visibleCount;
					}
					if (!mIsEnd && !mIsLoading && visibleCount > 0) {
						if (totalCount > maxVisibleItemCount
								&& totalCount == firstPos + visibleCount) {
							pullIndex = totalCount;
							mFooter.showLoadMore();
							updateNotify(NOTIFY_GETTING_HOUSE);
							// Set before the search starts, so startSearchThread clears only the
							// handler's lists and keeps mData for appending.
							mIsLoading = true;
							startSearchThread(RentData.getSearchOffset());
						}
					}
				}
			});
		mNotifyView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The clickable flag is cleared first so a second tap cannot replay the step
				// twice. Each case resets the status to idle before calling, because the called
				// method sets it again if it fails.
				if (mNotifyClickable) {
					mNotifyClickable = false;
					switch (mNetworkOnResumeStatus) {
					case RESUME_LOCATE://locate
						mNetworkOnResumeStatus = RESUME_IDLE;
						loadLocation();
						break;
					case RESUME_SEARCH_BY_CITY://citysearch
						mNetworkOnResumeStatus = RESUME_IDLE;
						searchByCity();
						break;
					case RESUME_SEARCH_BY_KEYWORD://search key
						mNetworkOnResumeStatus = RESUME_IDLE;
						searchByKeyword(mNetworkResumeKeyword);
						break;
					case RESUME_SEARCH_BY_LOCATION://location search
						mNetworkOnResumeStatus = RESUME_IDLE;
						searchByLocation(mNetworkResumeLat,mNetworkResumeLon);
						break;
					case RESUME_START_SEARCH_THREAD://normal search thread
						mNetworkOnResumeStatus = RESUME_IDLE;
						updateNotify(NOTIFY_GETTING_HOUSE);
						startSearchThread(RentData.getSearchOffset());
						break;
					case RESUME_SEARCH_BY_SUBWAY://sub search
						mNetworkOnResumeStatus = RESUME_IDLE;
						searchBySubway();
						break;
					default:
						break;
					}
				}
			}
		});
		mAttentionView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismissPopupView();
				addFocus();
				MobClickCombiner.onEvent(AllActivity.this, "nearby", "attention");
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAllMapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.all_list_title_map:
					dismissPopupView();
					Activity activity = getParent();
					// Switches to the map only when this screen is hosted inside
					// GroupManagerActivity.
					if(activity != null && activity instanceof GroupManagerActivity) {
						((GroupManagerActivity)activity).switchActivity(AllMapActivity.class, ALL_MAP_ACTIVITY);
					}
					break;
				}
			}

		});
		mAllListView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissPopupView();
			}
		});
		mRefreshBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTips(false);
				AllMapActivity.SEARCH_STATUS = AllMapActivity.RESUME_ACTION_REFRESH;
				// In nearby mode, RESUME_START_SEARCH_THREAD means the last search reached
				// postSearch without success, or the network was missing, so the search is rerun
				// with status RESUME_LOCATE. Otherwise the device is located again. The other
				// modes rerun searchHouse.
				if(search_type == 0 ) {
					if(mNetworkOnResumeStatus == RESUME_START_SEARCH_THREAD) {
						mNetworkOnResumeStatus = RESUME_LOCATE;
						updateNotify(NOTIFY_GETTING_HOUSE);
						startSearchThread(RentData.getSearchOffset());
					}else{
						toLocate();
					}
				}else{
					searchHouse();
				}
			}
		});
		filterDistance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The distance button's popup depends on the mode: a district list for area mode,
				// a subway list for subway mode, and distances otherwise.
				switch (search_type) {
				case 2:
					mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_DISTRACT);
					break;
				case 3:
					mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_SUBWAY);
					break;
				default:
					mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_DISTANCE);
					break;
				}
				mPopupView.show(filterDistance);
			}
		});
		filterPrice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_PRICE);
				mPopupView.show(filterPrice);
			}
		});
		filterMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_MORE);
				mPopupView.show(filterMore);
			}
		});
	 }

	private void addFocus() {
		// Works only after a successful result has set mIsFirstLoading. The follow entry added
		// depends on the mode; modes without a case do nothing.
		if(!mIsFirstLoading) {
			return;
		}
			switch (AllActivity.search_type) {
			case 0:
				FollowEntry.addNearByFollow(this, mAreaAddress,new MapPoint(RentData.getLocationLat(this), RentData.getLocationLon(this)));
				break;
			case 2:
				FollowEntry.addAreaFollow(this, RentData.getFatherZone(), RentData.getChildZone());
				break;
			case 3:
				FollowEntry.addSubwayFollow(this, RentData.getFatherZone(), RentData.getChildZone());
				break;
			case 4:
				FollowEntry.addCommunityFollow(this, mAddress);
				break;
			}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open popup and consumes the key; otherwise normal handling runs.
		if(mPopupView != null && mPopupView.isShow() && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			dismissPopupView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void dismissPopupView() {
		if(mPopupView != null && mPopupView.isShow()) {
			mPopupView.dismiss();
		}
	}
	private void updateAddressBar(String name) {
			// Null or one-character names are ignored, so the last good area label stays.
			if(name != null && name.length() > 1) {
				 mAreaAddress = name;
			}
	}
	
	 private void initData() {
			// A located city continues from the located position; any other city type searches by
			// the stored location name.
			int cityType = RentData.getCurrentCityType();
			if(cityType == RentData.CURRENT_CITY_TYPE_LOCATED) {
				loadLocation();
			}else{
				searchHouse();
			}
	 }
	 
	 private void searchByCity() {
			if (!NetworkUtils.isNetworkAvailable(AllActivity.this)) {
				mNetworkOnResumeStatus = RESUME_SEARCH_BY_CITY;
				updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
			}else{
				// Searches by the stored location name, which searchByKeyword geocodes first.
				updateAddressBar(RentData.getLocationName(this));
				searchByKeyword(RentData.getLocationName(this));
			}
	 }
	 /**
	  * Resolves the address of the given point, stores it as the location name and starts a search.
	  * @param lat
	  * @param lon
	  */
	 private void searchByLocation(final double lat , final double lon) {
			// Saves the point so a later tap on the notify bar can retry the same lookup.
			if (!NetworkUtils.isNetworkAvailable(AllActivity.this)) {
				mNetworkOnResumeStatus = RESUME_SEARCH_BY_LOCATION;
				mNetworkResumeLat = lat;
				mNetworkResumeLon = lon;
				updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
				return;
			}
			MapPoint point = new MapPoint();
			point.lat = lat;
			point.lon = lon;
			AddressFromLocation afl = new AddressFromLocation(
					Rent.getBMapManager(), point,
					new OnAddressListener() {

				@Override
				public void addressObtained(AddressInfo addressInfo,
						int code) {
					// Code 0 joins district, street and street number, skipping null parts: for
					// example "A", null and "5" give "A5". Codes 1 and 2 save the point for replay
					// and show the server-busy notice.
					switch (code) {
					case 0:
						StringBuilder address = new StringBuilder();
						if(addressInfo.district != null) {
							address.append(addressInfo.district);
						}
						if (addressInfo.street != null) {
							address.append(addressInfo.street);
						}
						if (addressInfo.streetNum != null) {
							address.append(addressInfo.streetNum);
						}
						mAddress = address.toString();
						// Only located or long-press city types replace the area label and record
						// it in search history.
						if(RentData.getCurrentCityType() ==RentData.CURRENT_CITY_TYPE_LOCATED || RentData.getCurrentCityType() ==RentData.CURRENT_CITY_TYPE_LONGPRESS) {
							mAreaAddress = mAddress;
							recordSearchHistory(mAreaAddress);
						}
						RentData.setLocationName(AllActivity.this,mAddress);
						// Scrolls to the top before the new results replace the list.
						mListView.setSelection(0);
						if(search_type == 4 && search_type == 0 && RentData.getCurrentCityType() != RentData.CURRENT_CITY_TYPE_LONGPRESS) {
							break;
						}
						updateNotify(NOTIFY_GETTING_HOUSE);
						startSearchThread(RentData.getSearchOffset());
						break;
					case 1:
						mNetworkOnResumeStatus = RESUME_SEARCH_BY_LOCATION;
						mNetworkResumeLat = lat;
						mNetworkResumeLon = lon;
						updateNotify(NOTIFY_SERVER_BUSY);
						break;
					case 2:
						mNetworkOnResumeStatus = RESUME_SEARCH_BY_LOCATION;
						mNetworkResumeLat = lat;
						mNetworkResumeLon = lon;
						updateNotify(NOTIFY_SERVER_BUSY);
						break;
					}
				}

			});
				afl.start(15000L);
		}
	 
		/**
		 * Replay state for notify-bar taps: the keyword or coordinates of the step that failed,
		 * and which step that was.
		 */
		public String mNetworkResumeKeyword;
		public double mNetworkResumeLat;
		public double mNetworkResumeLon;
		public long mNetworkResumeTime;
		public int mNetworkOnResumeStatus = RESUME_IDLE;
		private boolean mNotifyClickable = false;
		/**
		 * RESUME_ACTION_* values match the SEARCH_STATE cases in onResume; the other RESUME_*
		 * values are for mNetworkOnResumeStatus; NOTIFY_* values are for updateNotify.
		 */
		public static final int RESUME_ACTION_FILTER_CHANGED = 11;
		public static final int RESUME_IDLE = -1;
		public static final int RESUME_LOCATE = 0;
		public static final int RESUME_SEARCH_BY_CITY = 1;
		public static final int RESUME_SEARCH_BY_KEYWORD = 2;
		public static final int RESUME_SEARCH_BY_LOCATION = 3;
		public static final int RESUME_SEARCH_BY_SUBWAY = 5;
		public static final int RESUME_START_SEARCH_THREAD = 4;
		public static final int NOTIFY_LOCATING = 0;
		public static final int NOTIFY_GETTING_HOUSE = 1;
		public static final int NOTIFY_SUCCESS = 2;
		public static final int NOTIFY_SERVER_BUSY = 3;
		public static final int NOTIFY_FAILED_TO_LOCATE = 4;
		public static final int NOTIFY_NETWORK_UNAVAILABLE = 5;
		public static final int NOTIFY_AUTO_SEARCH = 7;
		public static final int NOTIFY_TEST = 8;
		public static final int RESUME_ACTION_REFRESH = 12;
		public static final int RESUME_ACTION_LONG_PRESS_ON_MAP = 10;
		public void updateNotify(final int status) {
			// Posts the update to the UI thread so any caller, including callbacks, can use it.
			// The bar becomes tappable only for server-busy, failed-to-locate and
			// network-unavailable; auto-search keeps the earlier state; all others leave it not
			// tappable.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean clickable = mNotifyClickable;
					mNotifyClickable = false;
					mNotifyView.setVisibility(View.VISIBLE);
					switch (status) {
					case NOTIFY_LOCATING:
						mNotifyView.setText(getString(R.string.notify_locating));
						break;
					case NOTIFY_GETTING_HOUSE:
						mNotifyView.setText(getString(R.string.notify_getting_house));
						break;
					case NOTIFY_SUCCESS:
						// Trims a trailing "null" that comes from joining address parts, cutting
						// at its first occurrence: "Road5null" becomes "Road5".
						if(mAddress.endsWith("null")) {
							mAddress = mAddress.substring(0,mAddress.indexOf("null"));
							mAreaAddress = mAddress;
						}
						mNotifyView.setText(mAddress);
						hideTheNotify(300);
						break;
					case NOTIFY_AUTO_SEARCH:
						// The radius in metres is shown with integer division by 1000, so 3000
						// gives 3 and 2500 gives 2.
						String addSearchText = String.format(getString(R.string.current_search_offset),CURRENT_SEARCH_OFFSET/1000);
						CommonTools.showToast(AllActivity.this, addSearchText, 1000);
						mNotifyClickable = clickable;
						break;
				case NOTIFY_SERVER_BUSY://用户点击
					final String tip = getString(R.string.all_list_failed_get_house_tip);
					mNoHouseTip.setText(tip);
					hideTheNotify(300);
					mNotifyClickable = true;
					break;
				case NOTIFY_FAILED_TO_LOCATE://用户点击
					final String failedTip = getString(R.string.all_list_failed_get_house_tip);
					mNoHouseTip.setText(failedTip);
					hideTheNotify(300);
					mNotifyClickable = true;
					break;
				case NOTIFY_NETWORK_UNAVAILABLE:
					showTips(true);
					mNotifyView.setText(mAreaAddress);
					mNotifyClickable = true;
					break;
				case NOTIFY_TEST:
					// ENABLE_TEST chooses between the debug text set by postSearch and the area
					// address.
					if(ENABLE_TEST) {
						mNotifyView.setText(notifyTest);
					}else{
						mNotifyView.setText(mAreaAddress);
					}
					break;
				}
			}
		});
	}
	private String notifyTest;
	private void hideTheNotify(long delayTime) {
		// Cancels any pending restore so only the latest one runs; after the delay the bar shows
		// the area address again.
		if(mHideNotifyCallback != null) {
			mNotifyView.removeCallbacks(mHideNotifyCallback);
		}
		mHideNotifyCallback = new Runnable() {
			
			@Override
			public void run() {
				// Clears the field only if this runnable is still the current one, so a newer
				// callback is not forgotten.
				if (this == mHideNotifyCallback) {
					mHideNotifyCallback = null;
				}
				mNotifyView.setText(mAreaAddress);
			}
		};
		mNotifyView.postDelayed(mHideNotifyCallback, delayTime);
	}

	
	protected void onDestroy() {
		super.onDestroy();
		// Removes a pending restore so it cannot touch the view after the activity is destroyed.
		if(mNotifyView != null && mHideNotifyCallback != null) {
			mNotifyView.removeCallbacks(mHideNotifyCallback);
		}
	}
	
	public void updateFilterBar() {
		HouseFilter  hf = RentData.getHouseFilter(this);
		String distance = null;
		// Area and subway modes show the district or line name; other modes show the radius with
		// the unit "米" (metres), for example "1000米".
		switch (search_type) {
		case 2:
			distance = RentData.getSubDistractName();
			break;
		case 3:
			distance = RentData.getSubDistractName();
			break;
		default:
			distance = String.valueOf(RentData.getSearchOffset())+"米";
			break;
		}
		
		// Long names in modes other than 0 and 4 are cut to four characters, so "ABCDEFG" becomes
		// "ABCD..."; a null name shows "500米".
		if(distance != null && distance.length() > 4 && search_type != 0 && search_type != 4) {
			distance = distance.substring(0,4)+"...";
		}
		filterDistance.setText(distance==null?"500米":distance);
		String price = hf.getDisplayPrice(this);
		filterPrice.setText(price);
		
		String more = getString(R.string.filter_more_select);
		// The "more" label shows the first filter that is set, in the order agency, rent type,
		// publish time, then room. The filter value indexes its string array, and 0 means unset.
		boolean needResetMore = true;
		if(hf.getAgencyType() != 0) {
			String[] sourceFilter = getResources().getStringArray(R.array.filter_source_agency);
			more = sourceFilter[hf.getAgencyType()]+"...";
			needResetMore = false;
		}
		
		if(needResetMore && hf.getRentType() != 0) {
			String[] rentFilter = getResources().getStringArray(R.array.filter_rent_type);
			more = rentFilter[hf.getRentType()]+"...";
			needResetMore = false;
		}
		if(needResetMore && hf.getTime() != 0 ) {
			String[] timeFilter = getResources().getStringArray(R.array.filter_publish_time);
			more = timeFilter[hf.getTime()]+"...";
			needResetMore = false;
		}
		if(needResetMore && hf.getRoom() != 0 ) {
			String[] huxingFilter = getResources().getStringArray(R.array.filter_huxing);
			more = huxingFilter[hf.getRoom()]+"...";
			needResetMore = false;
		}
		filterMore.setText(more);
	}

	protected void onResume() {
		mAllListView.setSelected(true);
		// The offset is reset for every resume and restored only for state -1, so paging continues
		// only when nothing is rerun.
		int savedOffset = mOffset;
		mOffset = 0;
		updateFilterBar();
		if(!mIsInit) {
			switch (SEARCH_STATE) {
			case RESUME_ACTION_LONG_PRESS_ON_MAP:
				mAddress = RentData.getLocationName(this);
				mAreaAddress = mAddress;
				mQ =null;
				updateNotify(NOTIFY_GETTING_HOUSE);
				// A long press on the map marks the city type as long-press and searches around
				// that point, whatever the current mode.
				RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LONGPRESS);
				searchHouseByLocation(RentData.getSearchOffset());
				break;
			case RESUME_ACTION_FILTER_CHANGED:
				onfilterChanged();
				break;
			case 1:
				searchByCity();
				break;
			case 3:
				searchHouse();
				break;
			case -1:
				mOffset = savedOffset;
				break;
			case 6:
				searchBySubway();
				break;
			case 8:
				searchHouse();
				break;
			case RESUME_ACTION_REFRESH:
				if(RentData.getCurrentCityType() == RentData.CURRENT_CITY_TYPE_LOCATED) {
					loadLocation();
				}else{
					searchHouse();
				}
				break;
			}
			SEARCH_STATE = -1;
			// The flag is only cleared here; no refresh follows from it.
			if(RentData.NEED_REFRESH_ALLACTIVITY) {
				RentData.NEED_REFRESH_ALLACTIVITY = false;
			}
		}else{
			mIsInit = false;
			initData();
		}
		super.onResume();
	}

	/**
	 * Clears results and resets the auto-widening radius to the configured offset, so widening
	 * starts over under the new filter.
	 */
	private void onfilterChanged() {
		mResultAdapter.clearHouseList();
		updateNotify(NOTIFY_GETTING_HOUSE);
		CURRENT_SEARCH_OFFSET = RentData.getSearchOffset();
		startSearchThread(RentData.getSearchOffset());
	}

	private void searchHouse() {
		mAddress = RentData.getLocationName(this);
		updateAddressBar(mAddress);
		mNotifyView.setText(mAreaAddress);
		if (!NetworkUtils.isNetworkAvailable(this)) {
			mNetworkOnResumeStatus = RESUME_LOCATE;
			updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
			return;
		}
		updateNotify(NOTIFY_GETTING_HOUSE);
		// Only modes 2, 3 and 4 start a search here. Subway mode without positive stored
		// coordinates geocodes the name first.
		switch (search_type) {
		case 2:
			startSearchThread(RentData.getSearchOffset());
			break;
		case 3:
			if(RentData.getLocationLat(this) > 0 && RentData.getLocationLon(this) > 0) {
				startSearchThread(RentData.getSearchOffset());
			}else{
				searchByKeyword(mAddress);
			}
			break;
		case 4:
			mQ = mAddress;
			startSearchThread(RentData.getSearchOffset());
			break;
		}
	}


	/**
	 * In community mode the keyword search starts at once and geocoding also runs. A geocode with
	 * code 0 stores the coordinates and continues in searchByLocation; codes 1 and 2 save the
	 * keyword for replay.
	 */
	private void searchByKeyword(final String addressString) {
		mAllMapView.setEnabled(true);
		if (!NetworkUtils.isNetworkAvailable(AllActivity.this)) {
			mNetworkOnResumeStatus = RESUME_SEARCH_BY_KEYWORD;
			mNetworkResumeKeyword = addressString;
			updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
			return;
		}
		updateNotify(NOTIFY_GETTING_HOUSE);
		if(search_type == 4) {
			
			startSearchThread(RentData.getSearchOffset());
		}
		LocationFromAddress lfa = new LocationFromAddress(
				Rent.getBMapManager(), RentData.getCurrentCity(this), addressString,
				new OnLocationListener() {

					@Override
					public void locationObtained(final double lat,
							final double lon, int code) {
						switch (code) {
						case 0:
							RentData.setLocationLat(AllActivity.this, lat);
							RentData.setLocationLon(AllActivity.this, lon);
								searchByLocation(lat,lon);
							break;
						case 1:
							mNetworkOnResumeStatus = RESUME_SEARCH_BY_KEYWORD;
							mNetworkResumeKeyword = addressString;
							updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
							break;
						case 2:
							mNetworkOnResumeStatus = RESUME_SEARCH_BY_KEYWORD;
							mNetworkResumeKeyword = addressString;
							updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
							break;
						}
					}

				});
		lfa.start(15000L);
	}
	
	/**
	 * Searches by subway; the address is taken from RentData.getLocationName(this).
	 */
	private void searchBySubway() {
		if (!NetworkUtils.isNetworkAvailable(AllActivity.this)) {
			mNetworkOnResumeStatus = RESUME_SEARCH_BY_SUBWAY;
			updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
			return;
		}
		mAddress = RentData.getLocationName(this);
		updateAddressBar(mAddress);
		updateNotify(NOTIFY_GETTING_HOUSE);
		startSearchThread(RentData.getSearchOffset());
	}

	
	private void startSearchThread(int searchOffset) {
		// A fresh search clears mData and the handler's counters. A load-more clears only the
		// handler's lists, so new pages append to mData.
		if (!mIsLoading) {
			pullIndex = 0;
			clearList();
		} else {
			mSearchHandler.clearAllList();
		}
		showTips(false);
		mAllMapView.setEnabled(true);
		if (NetworkUtils.isNetworkAvailable(this) ) {
			
			String city = RentData.getCurrentCity(this);
			int offset = mOffset;
			if (mIsPullRefresh) {
				offset = 0;
			}
			// Area and subway searches always use a 1000 radius and hide distances in the list;
			// pull refresh always starts from offset 0.
			if(search_type ==2||search_type == 3) {//area or subway
				searchOffset = 1000;
				mResultAdapter.setDistanceVisible(false);
			}
			SearchThread thread = new SearchThread(this,mSearchHandler,city, offset, mQ, searchOffset, search_type);
			thread.start();
		}else{
			
			// Lets a tap on the notify bar rerun the search once the network is back.
			mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
			updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
		}
	}
	/**
	 * Same as startSearchThread except that it always passes type 0 to SearchThread, so the search
	 * runs around the stored point whatever the mode.
	 */
	private void searchHouseByLocation(int searchOffset) {
		if (!mIsLoading) {
			pullIndex = 0;
			clearList();
		} else {
			mSearchHandler.clearAllList();
		}
		showTips(false);
		mAllMapView.setEnabled(true);
		if (NetworkUtils.isNetworkAvailable(this) ) {
			
			String city = RentData.getCurrentCity(this);
			int offset = mOffset;
			if (mIsPullRefresh) {
				offset = 0;
			}
			if(search_type ==2||search_type == 3) {//area or subway
				searchOffset = 1000;
				mResultAdapter.setDistanceVisible(false);
			}
			SearchThread thread = new SearchThread(this,mSearchHandler,city, offset, mQ, searchOffset, 0);
			thread.start();
		}else{
			
			mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
			updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
		}
	}
	/**
	 * Becomes true after the first successful result; addFocus does nothing until then.
	 */
	private boolean mIsFirstLoading;
	public void postSearch(int value,SearchHandler handler) {
		// Set first so the refresh bar reruns the search unless the success branch below resets it
		// to idle.
		mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
		if(!mIsLoading) {
			mResultAdapter.clearHouseList();
		}
		mIsLoading = false;
		mFooter.hideLoadMore();
		if (mIsPullRefresh) {
			mPullList.onRefreshComplete();
			mData.clear();
		}
		mIsPullRefresh = false;
		boolean baiduGetListFailed = true;
		// Value 0 means results, 1 means an empty result, and 2 to 5 or any other value are
		// failures that only set debug text for the notify bar.
		switch (value) {
		case 0:
			{
			mIsFirstLoading = true;
			mNetworkOnResumeStatus = RESUME_IDLE;
			mIsEnd = !(mSearchHandler.hasMore());
			mData.addAll(handler.getHouseList());
			mResultAdapter.setHouseList(mData);
			mOffset = mSearchHandler.mOffset;
			// When every result is loaded, the footer offers to follow this search.
			if(mOffset == mSearchHandler.mTotalNumber) {
			mFooter.showAddFocus();
			}
			// Fewer than 20 loaded results means that count is the total; otherwise the handler's
			// total is used. For example, 12 loaded gives 12, while 20 loaded with a total of 57
			// gives 57.
			mTotalItemNumber = mResultAdapter.getHouseList().size()<20?mResultAdapter.getHouseList().size():mSearchHandler.mTotalNumber;
			// If auto widening grew the radius past the configured offset, a toast shows it; the
			// radius is then saved into the house filter.
			if (CURRENT_SEARCH_OFFSET > RentData.getSearchOffset()) {
				updateNotify(NOTIFY_AUTO_SEARCH);
			}
			RentData.updateHouseFilterSearchDistance(CURRENT_SEARCH_OFFSET);
			if (!mData.isEmpty()) {
				baiduGetListFailed = false;
				updateNotify(NOTIFY_SUCCESS);
				if(search_type == 2 || search_type == 3) {//area or subway
					recordSearchHistory(RentData.getFatherZone() + ";" + RentData.getChildZone());
				}else{
					recordSearchHistory(mAddress);
				}
			}else{
				updateNotify(NOTIFY_TEST);
			}
			updateFilterBar();
			}
			break;
		case 1:
		{
			boolean notifyGettingHouse = true;
			// An empty area or subway result is final. Other modes widen the radius through
			// getAutoSearchOffset and search again while it is under 5000; at 5000 or more the
			// no-house tip is shown.
			switch (search_type) {
			case 2:
			case 3:
				break;
			default:
				mOffset = 0;
				if(CURRENT_SEARCH_OFFSET < 5000) {
					CURRENT_SEARCH_OFFSET = RentData.getAutoSearchOffset(CURRENT_SEARCH_OFFSET);
					baiduGetListFailed = false;
					notifyGettingHouse = false;
					// The retry runs as a fresh search, because mIsLoading was cleared above.
					mIsPullRefresh = false;
					updateNotify(NOTIFY_GETTING_HOUSE);
					startSearchThread(CURRENT_SEARCH_OFFSET);
				}else{
					final String failedTip = getString(R.string.all_list_no_find_house_tip);
					mNoHouseTip.setText(failedTip);
				}
			}
			if(notifyGettingHouse) {
				notifyTest = "date is empty";
				updateNotify(NOTIFY_TEST);
			}
		}
			break;
		case 2:
			notifyTest = "time out";
			mIsEnd = false;
			updateNotify(NOTIFY_TEST);
			break;
		case 3:
			notifyTest = "api execption";
			mIsEnd = false;
			updateNotify(NOTIFY_TEST);
			break;
		case 4:
			notifyTest = "api quit";
			mIsEnd = false;
			updateNotify(NOTIFY_TEST);
			break;
		case 5:
			notifyTest = "api or client unknow error";
			mIsEnd = false;
			updateNotify(NOTIFY_TEST);
			break;
			default:
				updateNotify(NOTIFY_TEST);
				mIsEnd = false;
				break;
		}
		// The empty tips are shown only when no retry was queued and no results are held.
		mResultAdapter.notifyDataSetChanged();
		mListView.setSelection(pullIndex);
		mAttentionView.setEnabled(true);
		showTips(baiduGetListFailed && mData.isEmpty());
	}
	private int CURRENT_SEARCH_OFFSET ;
	private void clearList() {
		// Resets local and handler paging so the next page request starts from the beginning.
		mOffset = 0;
		mData.clear();
		mSearchHandler.mOffset = 0;
		mSearchHandler.mTotalNumber = 0;
	}

	public void goFirstList(int index) {
		// Ignores index and returns to the stored pullIndex.
		mListView.setSelection(pullIndex);
	}

	public void pullToRefresh(int index) {
		pullIndex = index;
		// The flag makes startSearchThread request offset 0, and makes postSearch end the refresh
		// animation and clear mData.
		mIsPullRefresh = true;
		startSearchThread(RentData.getSearchOffset());
	}

	public static ResultAdapter getmResultAdapter() {
		return mResultAdapter;
	}
	private void loadLocation() {
		// Located with a known city name: use the stored location name, record it and search.
		// Located without a name: reverse-geocode the stored point. Not located: start locating.
		if(RentData.hasLocated()){
			String name = RentData.getLocatedCity();
			if(name != null && name.length() > 1) {
				mAddress = RentData.getLocationName(this);
				mAreaAddress = mAddress;
				if(search_type == 2 || search_type == 3) {//area or subway
					recordSearchHistory(intentAddress);
				}else{
					recordSearchHistory(mAddress);
				}
				updateNotify(NOTIFY_GETTING_HOUSE);
				startSearchThread(RentData.getSearchOffset());
			}else{
				searchByLocation(RentData.getLocationLat(this),RentData.getLocationLon(this));
			}
		}else{
			toLocate();
		}
	}
	private void recordSearchHistory(String address) {
		String cityKey = CommonTools.appendKeyWithFilter(this,RentData.getCurrentCity(this));
		SearchHistoryData hd = new SearchHistoryData();
		hd.setCity(cityKey);
		hd.setAddress(address);
		// Coordinates are stored as integers scaled by 100000 and truncated: 39.912345 becomes
		// 3991234.
		hd.setLatitude((int) (RentData.getLocationLat(this)*100000));
		hd.setLongitude((int) (RentData.getLocationLon(this)*100000));
		hd.setType(search_type);
		SearchHistoryDBManager.getInstance().insert(hd);
	}
	
	private void toLocate() {
		if(!NetworkUtils.isNetworkAvailable(this)) {
			mNetworkOnResumeStatus = RESUME_LOCATE;
			updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
			return;
		}
		RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
		// Back, follow and the refresh bar stay blocked while locating; onLocationChanged restores
		// them.
		mBack.setEnabled(false);
		mAttentionView.setClickable(false);
		mRefreshProgressBar.setVisibility(View.VISIBLE);
		mRefreshBar.setVisibility(View.GONE);
		updateNotify(NOTIFY_LOCATING);
		MyLocationManager manager = MyLocationManager.getInstance(15000L);
		manager.registerListener(Rent.getBMapManager(), this);
	}

	@Override
	public void onLocationChanged(final double lat, final double lon, int code) {
		// Code 0 stores the fix and continues through searchByLocation; codes 1 and 2 save
		// RESUME_LOCATE so a tap on the notify bar locates again.
		switch (code) {
		case 0:
			RentData.setLocated(true);
			RentData.setMyLocation(lat, lon);
			RentData.setLocationLat(this, lat);
			RentData.setLocationLon(this, lon);
			//新定位的位置 保留为搜索历史 
			// (searchByLocation starts the search once the address is known)
			searchByLocation(RentData.getLocationLat(this),RentData.getLocationLon(this));
			break;
		case 1:
			mNetworkOnResumeStatus = RESUME_LOCATE;
			updateNotify(NOTIFY_FAILED_TO_LOCATE);
			break;
		case 2:
			mNetworkOnResumeStatus = RESUME_LOCATE;
			updateNotify(NOTIFY_FAILED_TO_LOCATE);
			break;
		}
		// Whatever the code, the buttons and refresh bar are restored on the UI thread.
		AllActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAttentionView.setClickable(true);
				mBack.setEnabled(true);
				mRefreshProgressBar.setVisibility(View.GONE);
				mRefreshBar.setVisibility(View.VISIBLE);
			}
		});
	}

	
}
