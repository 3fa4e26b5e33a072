/*
 * Shows rental communities on a map around a chosen point and drives the search flow behind it. A
 * search can start from the device location, a long press, a keyword, a subway or district choice,
 * a refresh or a filter change. Keyword searches are geocoded and point searches reverse-geocoded,
 * then startSearchThread redraws the search circle and starts a background SearchThread.
 * postSearch takes the result and either draws community pins or widens the radius and retries. A
 * failed or offline step stores its pending action in mNetworkOnResumeStatus and the
 * mNetworkResume fields, so one tap on the notify bar replays it; a 15-second timer guards each
 * search, and the static SEARCH_STATUS read in onResume picks which search runs when the activity
 * returns.
 */
package com.draratia.android.rent.activity.search;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.map.AddressFromLocation;
import com.draratia.android.map.CustomizedLocationOverlay;
import com.draratia.android.map.CustomizedLocationProvider;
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
import com.draratia.android.rent.activity.SearchActivity;
import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.data.SearchRegion;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.listener.MapMoveListener;
import com.draratia.android.rent.thread.SearchHandler;
import com.draratia.android.rent.thread.SearchThread;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.PopupView;
import com.draratia.android.rent.view.RentItemizedOverlay;
import com.draratia.android.rent.view.RentMapView;
import com.draratia.android.rent.view.SignCustomizedOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces itself, so location fixes, search results, map moves and long
 * presses all arrive as calls on this activity.
 */
public class AllMapActivity extends AbsMapActivity implements MyLocationListener,
        CustomizedLocationProvider, SearchHandler.SearchHandlerListener, MapMoveListener,
        RentMapView.OnLongpressListener {

    /**
     * RESUME_ values are stored in mNetworkOnResumeStatus; the notify bar's click handler switches
     * on them to replay the interrupted step, and RESUME_IDLE means there is nothing to replay.
     */
    public static final int RESUME_IDLE = -1;

    public static final int RESUME_LOAD_LOCATION = 0x0001;

    public static final int RESUME_SEARCH_BY_KEYWORD = 0x0002;

    public static final int RESUME_SEARCH_BY_LOCATION = 0x0003;

    public static final int RESUME_START_SEARCH_THREAD = 0x0004;

    public static final int RESUME_SEARCH_BY_SUBWAY = 0x0005;

    public static final int RESUME_ACTION_REFRESH = 0x0007;

    /**
     * Status codes for updateNotify; NOTIFY_AUTO_SEARCH shares the value 7 with
     * RESUME_ACTION_REFRESH, but the two are read by different switches.
     */
    public static final int NOTIFY_LOCATING = 0;

    public static final int NOTIFY_GETTING_HOUSE = 1;

    public static final int NOTIFY_SUCCESS = 2;

    public static final int NOTIFY_SERVER_BUSY = 3;

    public static final int NOTIFY_FAILED_TO_LOCATE = 4;

    public static final int NOTIFY_NETWORK_UNAVAILABLE = 5;

    public static final int NOTIFY_FAILED_TO_GET_LOCATION = 6;

    public static final int NOTIFY_AUTO_SEARCH = 0x0007;

    public static final int RESUME_SEARCH_BY_CITY = 10;

    protected TextView mNotifyView;

    private View mRefreshBar;

    private View mRefreshProgressBar;

    /**
     * 搜索按钮
     */
    protected View mSearchView;

    /**
     * 添加关注按钮
     */
    protected View mAttentionView;

    private TextView filterDistance;

    private TextView filterPrice;

    private TextView filterMore;

    /**
     * The pending runnable from hideTheNotify, kept so a newer call or onDestroy can remove it
     * before it runs.
     */
    private Runnable mHideNotifyCallback = null;

    /**
     * The pending runnable that hides the long-press tip after its delay; showUserOperationNotice
     * and onDestroy remove it.
     */
    private Runnable mUserTipsCallback = null;

    /**
     * Set only for retryable error states; the notify bar's click handler clears it before acting,
     * so one tap starts at most one retry.
     */
    private boolean mNotifyClickable = false;

    protected SearchHandler mSearchHandler;

    /**
     * Communities from the last successful search; read by the attention button and
     * showHouseOverlay, and emptied when the map is long-pressed.
     */
    protected ArrayList<Community> mCommList;

    protected int mTotalItemNumber;

    private MapController mMapControl;

    private RentMapView mMapView;

    /**
     * The map view's own overlay list, so clearing or adding to it changes what the map draws on
     * the next invalidate.
     */
    private List<Overlay> mOverlays;

    private CustomizedLocationOverlay mMyLocation;

    private PopupView popupView;

    private View mPopupView;
    
    /**
     * 长按提示
     */
    private View userOperationNotice;

    /**
     * Length in milliseconds of the vibration that confirms a long press.
     */
    private final int VIBRATOR_TIME = 40;
    private Vibrator vibrator;
    /**
     * True until the first onResume, so initData runs at most once per activity instance.
     */
    private boolean mIsInit = true;
    private View mAllListView;
    private View mAllMapView;
    /**
     * Set by onLongpress and cleared by the district or subway popup and by onPause; onPause uses
     * it to re-record the long-press state in AllActivity.SEARCH_STATE.
     */
    private boolean mIsLongPress;
    /**
     * Keyword to focus after a search: showHouseOverlay opens the popup of the first community
     * whose name contains it, and null means no focus, which is why map moves and long presses
     * clear it.
     */
    protected String mQ = null;
    /**
     * Text that hideTheNotify puts on the notify bar once a search succeeds.
     */
    protected String mAreaAddress = " ";
    
    public int mNetworkOnResumeStatus = RESUME_IDLE; // 网络不通，网络恢复时应该执行的动作

    public double mNetworkResumeLat; // 网络不通,记录需要搜索的坐标信息

    public double mNetworkResumeLon; // 网络不通,记录需要搜索的坐标信息

    public long mNetworkResumeTime; // 网络不通,记录该请求发出的时间

    public String mNetworkResumeKeyword; // 网络不通,记录需要搜索的关键字信息

    private static final int NOTIFY_TEST = 8;

    /**
     * Screen area in pixels, computed in init; for example 720 x 1280 gives 921600.
     */
    public static int resolution = 0;

    /**
     * Search radius in meters for the current search. It starts from RentData's configured offset
     * and is forced to 1000 for search types 2 and 3. On an empty result it grows through
     * getAutoSearchOffset while below 5000, and it returns to the configured value on a filter
     * change or when growth stops. It also sets the drawn circle's radius and the zoom span.
     */
    private int CURRENT_SEARCH_OFFSET = 500;

    public static int RESUME_ACTION = 0;

    protected int mDistance;

    /**
     * 当前切换的城市类型
     */
    private int current_type = 0;

    /**
     * Set by the watchdog when a search takes too long; postSearch then ignores the late result
     * once and clears the flag.
     */
    private boolean isTimeOut = false;

    /**
     * Guards each started search: started in startSearchThread and cancelled by postSearch.
     */
    private CountDownTimer timeWatchDog;

    public static final int ACTION_IDLE = 0;

    /**
     * Read once in onResume to choose which search to run, then reset to ACTION_IDLE so a later
     * resume does not repeat it.
     */
    public static int SEARCH_STATUS = 0;

    /**
     * Diagnostic text set for each non-success search result; shown only while
     * AllActivity.ENABLE_TEST is on.
     */
    private String notifyTest;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.all_map_activity);
        // The map engine is started before the base class is initialized with the shared map
        // manager.
        Rent.startMapEngine();
        super.initMapActivity(Rent.getBMapManager());
        // Runs for 15000 ms with a 14999 ms tick interval, so only onFinish matters. If no result
        // arrives in time, it records RESUME_START_SEARCH_THREAD so a tap retries the search, and
        // it shows the server-busy message.
        timeWatchDog = new CountDownTimer(15000, 14999) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The flag makes the timeout report only once until postSearch resets it.
                if (!isTimeOut) {
                    isTimeOut = true;
                    mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;

                    updateNotify(NOTIFY_SERVER_BUSY);
                }
            }
        };

        // init must run before initListener because the listeners are attached to views that init
        // looks up.
        init();
        initListener();
        enableMobClick(true);
    }

    /**
     * Runs on the first resume only. When the city type is anything other than located (a picked
     * city or a long-pressed point), it searches around the stored point; in located mode it
     * reloads from the location flow.
     */
    private void initData() {
        current_type = RentData.getCurrentCityType();
        if (current_type != RentData.CURRENT_CITY_TYPE_LOCATED) {
            // 切换城市回归搜索
            searchHouse();
        } else {
            // 切换回地图回归搜索
            loadLocation();
        }
    }

    /**
     * 初始化控件
     */
    private void init() {
        // The configured radius is read before initMapView, because zoomMapView sizes the first
        // view from it.
        CURRENT_SEARCH_OFFSET = RentData.getSearchOffset();
        // 屏幕分辩率 = 长*宽
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        resolution = dm.widthPixels * dm.heightPixels;
        // initMapView must come before the CustomizedLocationOverlay below, which needs mMapView.
        initMapView();
        mNotifyView = (TextView)findViewById(R.id.all_map_recent_view_bottom_notifybar);
        mNotifyView.setVisibility(View.GONE);
        mNotifyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clickable flag is cleared first so repeated taps cannot start parallel
                // retries. Each case resets the status to idle and replays the stored step with
                // its saved arguments, and the city case skips startRetry because searchByCity
                // shows its own locating message.
                if (mNotifyClickable) {
                    mNotifyClickable = false;
                    switch (mNetworkOnResumeStatus) {
                        case RESUME_SEARCH_BY_LOCATION:
                            mNetworkOnResumeStatus = RESUME_IDLE;
                            startRetry();
                            searchByLocation(mNetworkResumeLat, mNetworkResumeLon);
                            break;
                        case RESUME_SEARCH_BY_SUBWAY:
                            mNetworkOnResumeStatus = RESUME_IDLE;
                            startRetry();
                            searchBySubway();
                            break;
                        case RESUME_SEARCH_BY_KEYWORD:
                            mNetworkOnResumeStatus = RESUME_IDLE;
                            startRetry();
                            searchByKeyword(mNetworkResumeKeyword);
                            break;
                        case RESUME_START_SEARCH_THREAD:
                            mNetworkOnResumeStatus = RESUME_IDLE;
                            startRetry();
                            // A retried search restarts at the configured radius, not at a radius
                            // widened earlier.
                            startSearchThread(RentData.getSearchOffset());
                            break;
                        case RESUME_SEARCH_BY_CITY:
                            mNetworkOnResumeStatus = RESUME_IDLE;
                            searchByCity();
                            break;
                        default:
                            break;
                    }
                }
            }

        });

        mSearchView = findViewById(R.id.all_map_search);
        mAttentionView = findViewById(R.id.all_map_attention);
        mAttentionView.setEnabled(true);
        mMyLocation = new CustomizedLocationOverlay(this, mMapView, this);
        
        userOperationNotice = findViewById(R.id.all_map_long_press_to_get_houses_result);
        View.OnClickListener switchOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopupView();
                // Only the list tab switches screens; the map tab's click just dismisses the
                // popup. The zoom is saved before leaving, and the switch happens only when the
                // host activity is a GroupManagerActivity.
                if (v.getId() == R.id.all_map_title_list) {
                    RentData.setZoom(AllMapActivity.this, mMapView.getZoomLevel());
                    Activity parent = getParent();
                    if (parent != null && parent instanceof GroupManagerActivity) {
                        ((GroupManagerActivity)parent).switchActivity(AllActivity.class, AllActivity.ALL_LIST_ACTIVITY);
                    }
                }
            }
        };

        mAllListView = findViewById(R.id.all_map_title_list);
        mAllMapView = findViewById(R.id.all_map_title_map);
        mAllListView.setOnClickListener(switchOnClickListener);
        mAllMapView.setOnClickListener(switchOnClickListener);

        // The list tab is shown unselected here, and onResume selects the map tab.
        mAllListView.setSelected(false);
        
        /* PopupView 初始化 */
        popupView = new PopupView(this, new PopupView.OnDissmissListener() {
            @Override
            public void onDissmiss(Object obj) {
                updateFilterBar();
                PopupView.PopupData data = (PopupView.PopupData)obj;
                switch (data.type) {
                    case PopupView.POPUP_VIEW_TYPE_SUBWAY:
                        mIsLongPress = false;
                        AllActivity.SEARCH_STATE = 6;
                        searchBySubway();
                        break;
                    case PopupView.POPUP_VIEW_TYPE_DISTRACT:
                        mIsLongPress = false;
                        AllActivity.SEARCH_STATE = 8;
                        searchHouse();
                        break;
                    default:
                        AllActivity.SEARCH_STATE = AllActivity.RESUME_ACTION_FILTER_CHANGED;
                        onFilterChanged();
                        break;
                }
            }
        }); // 搜索范围选择
        //将popupView和对应的容器GroupActivity关联在一起
        GroupManagerActivity.setPopupView(popupView);

        filterDistance = (TextView)findViewById(R.id.all_map_filter_distance);
        filterPrice = (TextView)findViewById(R.id.all_map_filter_price);
        filterMore = (TextView)findViewById(R.id.all_map_filter_more);

        mRefreshBar = findViewById(R.id.all_map_refresh_bar);
        mRefreshProgressBar = findViewById(R.id.all_map_refresh_progress_bar);
        // The progress bar and refresh button swap visibility: toLocate shows progress and
        // onLocationChanged restores the button.
        mRefreshProgressBar.setVisibility(View.GONE);
        mRefreshBar.setVisibility(View.VISIBLE);
    }

    private void dismissPopupView() {
        // Does nothing when the popup is missing or not showing, so every handler can call it
        // freely.
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
        }
    }

    private void initListener() {
        findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopupView();
            }
        });
        // Any touch on the tip hides it and consumes the event, so the touch does not reach the
        // views below.
        userOperationNotice.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userOperationNotice.setVisibility(View.GONE);
                return true;
            }
        });
        mAttentionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopupView();
                // Collects community names with duplicates removed case-insensitively, skipping
                // empty names and keeping first-seen order. For example "A", "a", "B" and "" give
                // ["A", "B"]. When there are no results, an empty list is still passed to
                // addMapFollow.
                List<String> communities = new ArrayList<String>();
                if (mCommList != null) {
                    for (Community community : mCommList) {
                        String commName = community.mName;
                        if (!StringUtils.isEmpty(commName)) {
                            boolean contained = false;
                            for (String name : communities) {
                                if (name.equalsIgnoreCase(commName)) {
                                    contained = true;
                                    break;
                                }
                            }
                            if (!contained) {
                                communities.add(commName);
                            }
                        }
                    }
                }
                FollowEntry.addMapFollow(AllMapActivity.this, communities);
                MobClickCombiner.onEvent(AllMapActivity.this, "map", "attention");
            }
        });
        mSearchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The search button closes this activity and returns to the previous screen.
                finish();
            }
        });

        // 开始定位
        mRefreshBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With search type 0, the refresh button runs the device location flow again;
                // every other type re-runs the search around the stored point.
                AllActivity.SEARCH_STATE = AllActivity.RESUME_ACTION_REFRESH;
                if (AllActivity.search_type == 0) {
                    // 重新定位
                    toLocate();
                } else {
                    searchHouse();
                }
            }
        });

        filterDistance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Search type 2 opens the district popup and type 3 the subway popup; any other
                // type opens the distance-radius popup.
                switch (AllActivity.search_type) {
                    case 2:
                        popupView.setViewType(PopupView.POPUP_VIEW_TYPE_DISTRACT);
                        break;
                    case 3:
                        popupView.setViewType(PopupView.POPUP_VIEW_TYPE_SUBWAY);
                        break;
                    default:
                        popupView.setViewType(PopupView.POPUP_VIEW_TYPE_DISTANCE);
                        break;
                }
                popupView.show(filterDistance);
            }
        });
        filterPrice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupView.setViewType(PopupView.POPUP_VIEW_TYPE_PRICE);
                popupView.show(filterPrice);
            }
        });
        filterMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupView.setViewType(PopupView.POPUP_VIEW_TYPE_MORE);
                popupView.show(filterMore);
            }
        });
    }

    private void initMapView() {
        mMapView = (RentMapView)findViewById(R.id.all_map_recent_map);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMoveListener(this);
        mMapView.setOnLongpressListener(this);
        // Keeps the view's live overlay list, so later clear and add calls act directly on what
        // the map draws.
        mOverlays = mMapView.getOverlays();

        mMapControl = mMapView.getController();
        // Restores the zoom level saved on the last pause.
        mMapControl.setZoom(RentData.getAllMapZoom(this));

        /* 初始化弹出框 */
        mPopupView = LayoutInflater.from(this).inflate(R.layout.popup_community, null);
        mPopupView.setVisibility(View.GONE);
        mMapView.addView(mPopupView);
        zoomMapView();
    }

    protected void showUserOperationNotice() {
        // Any pending hide is removed first, so an earlier timer cannot hide a newly shown tip
        // early.
        if (mUserTipsCallback != null) {
            userOperationNotice.removeCallbacks(mUserTipsCallback);
            mUserTipsCallback = null;
        }
        // The static flag limits the tip to once per process; when shown, it hides itself after
        // 4000 ms.
        if (!SearchActivity.user_tip_map_showed) {
            mUserTipsCallback = new Runnable() {

                @Override
                public void run() {
                    userOperationNotice.setVisibility(View.GONE);

                }
            };
            userOperationNotice.setVisibility(View.VISIBLE);
            userOperationNotice.postDelayed(mUserTipsCallback, 4000);
            SearchActivity.user_tip_map_showed = true;
        }
    }

    public void startRetry() {
        mNotifyView.setVisibility(View.VISIBLE);
        mNotifyView.setText(R.string.notify_retrying);
    }

    /**
     * 更新通知条
     * 
     * @param status 定位-0 加载房源-1 加载完成-2 服务器繁忙-3 定位失败-4 网络不可用-5
     *            自动扩大搜索范围-7 未找到房源-8
     */
    public void updateNotify(final int status) {
        // Callers include search and geocoding callbacks, so the update is posted to the UI thread
        // before any view is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The clickable state is cleared for every status and set again only by the
                // retryable error cases. The auto-search toast restores the earlier value so a
                // pending retry tap is not lost. NOTIFY_FAILED_TO_LOCATE keeps the current text
                // but makes the bar tappable.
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
                        hideTheNotify();
                        break;
                    case NOTIFY_SERVER_BUSY:
                        mNotifyView.setText(R.string.notify_server_busy_and_click_to_retry);
                        mNotifyClickable = true;
                        break;
                    case NOTIFY_FAILED_TO_LOCATE:
                        mNotifyClickable = true;
                        break;
                    case NOTIFY_NETWORK_UNAVAILABLE:
                        mNotifyView.setText(R.string.notify_network_unavailable_and_click_to_retry);
                        mNotifyClickable = true;
                        break;
                    case NOTIFY_AUTO_SEARCH:
                        // The radius is turned into whole kilometers by integer division; for
                        // example 2500 gives 2.
                        String msg = String.format(
                                getString(R.string.current_search_offset),
                                CURRENT_SEARCH_OFFSET / 1000);
                        CommonTools.showToast(AllMapActivity.this, msg, 1500);
                        mNotifyClickable = clickable;

                        break;
                    // Used for every non-success search result; the bar ends up showing the
                    // no-house-found tip.
                    case NOTIFY_TEST:
                        if (AllActivity.ENABLE_TEST) {
                            mNotifyView.setText(notifyTest);
                        }
                        mNotifyView.setText(getString(R.string.all_list_no_find_house_tip));
                        break;

                }

            }
        });
    }

    /**
     * 隐藏通知条
     */
    private void hideTheNotify() {
        // Cancels any earlier pending swap, so only the newest one runs.
        if (mHideNotifyCallback != null) {
            mNotifyView.removeCallbacks(mHideNotifyCallback);
        }
        mHideNotifyCallback = new Runnable() {
            @Override
            public void run() {
                // Clears the field only if this runnable is still the current one, so an older
                // runnable cannot wipe a newer reference.
                if (this == mHideNotifyCallback) {
                    mHideNotifyCallback = null;
                }
                // After 300 ms the success message is replaced with the area address; the bar
                // itself stays visible.
                mNotifyView.setText(mAreaAddress);
            }
        };
        mNotifyView.postDelayed(mHideNotifyCallback, 300L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both pending runnables, so neither touches views after the activity is
        // destroyed.
        if (mNotifyView != null && mHideNotifyCallback != null) {
            mNotifyView.removeCallbacks(mHideNotifyCallback);
        }
        if (mUserTipsCallback != null && userOperationNotice != null) {
            userOperationNotice.removeCallbacks(mUserTipsCallback);
        }
    }

    /**
     * 根据筛选状态，更新底部筛选条状态
     */
    public void updateFilterBar() {
        HouseFilter filter = RentData.getHouseFilter(this);

        String distance;
        // Search types 2 and 3 show the chosen district or station name; any other type shows the
        // configured radius, for example 500 becomes "500米".
        switch (AllActivity.search_type) {
            case 2:
                distance = RentData.getSubDistractName();
                break;
            case 3:
                distance = RentData.getSubDistractName();
                break;
            default:
                distance = String.valueOf(RentData.getSearchOffset()) + "米";
                break;
        }

        // For search types other than 0 and 4, labels longer than four characters are cut to four
        // characters plus "..."; for example "Zhongguancun" becomes "Zhon...".
        if (distance != null && distance.length() > 4
                && (AllActivity.search_type != 0)
                && (AllActivity.search_type != 4)) {
            distance = distance.substring(0, 4) + "...";
        }

        // 距离检索
        filterDistance.setText(distance == null ? " " : distance);

        // 价格
        filterPrice.setText(filter.getDisplayPrice(this));

        // 更多
        String more = getString(R.string.filter_more_select);
        // The "more" label shows only the first non-zero setting in the order agency, rent type,
        // publish time, room, taken from its string array and followed by "...". A value of 0
        // means no choice, which leaves the default label.
        boolean next = true;
        if (filter.getAgencyType() != 0) {
            more = this.getResources().getStringArray(R.array.filter_source_agency)[filter
                    .getAgencyType()] + "...";
            next = false;
        }
        if (next && filter.getRentType() != 0) {
            more = this.getResources().getStringArray(R.array.filter_rent_type)[filter
                    .getRentType()] + "...";
            next = false;
        }
        if (next && filter.getTime() != 0) {
            more = this.getResources().getStringArray(R.array.filter_publish_time)[filter.getTime()]
                    + "...";
            next = false;
        }
        if (next && filter.getRoom() != 0) {
            more = this.getResources().getStringArray(R.array.filter_huxing)[filter.getRoom()]
                    + "...";
        }

        filterMore.setText(more);
    }

    public MapView getMapView() {
        return mMapView;
    }
    
    /**
     * 为了让小区气泡也消失
     * @category RentMapView.MapMoveListener
     */
    @Override
    public void hidePopup() {
        // Hides the single community bubble when the map moves, keeping it from floating over a
        // different spot.
        mPopupView.setVisibility(View.GONE);
    }

    /**
     * @category RentMapView.MapMoveListener
     */
    @Override
    public void onZoomChanged() {
    }

    /**
     * @category RentMapView.MapMoveListener
     */
    @Override
    public void mapMoved() {
        // A manual move drops keyword focus, so the next results do not pop open a community
        // bubble.
        mQ = null;
    }

    /**
     * @category RentMapView.OnLongpressListener
     */
    @Override
    public void onLongpress(MapView view, final float rawX, final float rawY) {
        mIsLongPress = true;
        AllActivity.SEARCH_STATE = AllActivity.RESUME_ACTION_LONG_PRESS_ON_MAP;
        
        // Raw screen coordinates are turned into map-view-local pixels by subtracting the view's
        // screen position, then projected to a GeoPoint.
        int[] pos = new int[2];
        mMapView.getLocationOnScreen(pos);
        mQ = null; // 通知searchByLocation函数不聚焦
        GeoPoint p = mMapView.getProjection().fromPixels((int)(rawX - pos[0]),
                (int)(rawY - pos[1]));
        // Microdegrees are converted to degrees; for example 39915000 becomes 39.915.
        double lat = p.getLatitudeE6() * 1.0 / 1E6;
        double lon = p.getLongitudeE6() * 1.0 / 1E6;
        
        // Old results and overlays are cleared before the new point is searched.
        if (mCommList != null) {
            mCommList.clear();
        }
        if (mOverlays != null) {
            mOverlays.clear();
        }

        addRedLocationSign(0, 0);
        if (vibrator == null) {
            vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        }
        vibrator.vibrate(VIBRATOR_TIME);
        updateNotify(NOTIFY_GETTING_HOUSE);
        // 设置偏移定位位置
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LONGPRESS);
        RentData.setLocationLat(this, lat);
        RentData.setLocationLon(this, lon);
        searchByLocation(lat, lon);

        MobClickCombiner.onEvent(this, "map", "long_press");
    }


    /**
     * 根据当前坐标在地图上添加定位标志并画出搜索范围
     */
    private void addRedLocationSign(int type, float offset) {
        // 根据经纬度添加定位标志
        int lat = (int)(RentData.getLocationLat(this) * 1E6);
        // The stored point is converted to microdegrees, and a sign is drawn only when both values
        // are positive. Its circle uses the current search radius and its label comes from type;
        // the invalidate forces a redraw in every case.
        int lon = (int)(RentData.getLocationLon(this) * 1E6);
        if (lat > 0 && lon > 0) {
            GeoPoint center = new GeoPoint(lat, lon);
            SignCustomizedOverlay sign = new SignCustomizedOverlay(center, getResources().getDrawable(
                    R.drawable.map_shift_location_sign));
            sign.setLabel(type);
            sign.setCircleRadius(CURRENT_SEARCH_OFFSET);
            mOverlays.add(sign);
        }
        mMapView.invalidate();
    }

    private void searchByKeyword(final String keyword) {
        // When offline, the keyword is stored so a later tap on the notify bar can replay this
        // search.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNetworkOnResumeStatus = RESUME_SEARCH_BY_KEYWORD;
            mNetworkResumeKeyword = keyword;
            updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
        } else {
            /* 这些搜索类型不给小区聚焦 */
            switch (AllActivity.search_type) {
                // Search types 2 and 4 clear mQ, so their results never open a community bubble.
                case 2:
                case 4:
                    mQ = null;
                    break;
                default:
                    break;
            }
            updateNotify(NOTIFY_GETTING_HOUSE);
            // Geocodes the keyword within the current city with a 15000 ms limit. Code 0 stores
            // the point and continues with searchByLocation. Codes 1 and 2 keep the keyword for a
            // retry and show the server-busy message, and any other code is ignored.
            new LocationFromAddress(Rent.getBMapManager(), RentData.getCurrentCity(this), keyword,
                    new OnLocationListener() {

                        @Override
                        public void locationObtained(double lat, double lon, int code) {
                            switch (code) {
                                case 0:
                                    RentData.setLocationLat(AllMapActivity.this, lat);
                                    RentData.setLocationLon(AllMapActivity.this, lon);
                                    searchByLocation(lat, lon);
                                    break;
                                case 1:
                                    mNetworkOnResumeStatus = RESUME_SEARCH_BY_KEYWORD;
                                    mNetworkResumeKeyword = keyword;
                                    updateNotify(NOTIFY_SERVER_BUSY);
                                    break;
                                case 2:
                                    mNetworkOnResumeStatus = RESUME_SEARCH_BY_KEYWORD;
                                    mNetworkResumeKeyword = keyword;
                                    updateNotify(NOTIFY_SERVER_BUSY);
                                    break;
                            }
                        }
                    }).start(15000);
        }
    }

    private void searchBySubway() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNetworkOnResumeStatus = RESUME_SEARCH_BY_SUBWAY;
            updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
        } else {
            // Uses the stored location name and point as the search center; startSearchThread then
            // fixes the radius at 1000 m for search types 2 and 3.
            mAreaAddress = mAddress = RentData.getLocationName(this);
            updateNotify(NOTIFY_GETTING_HOUSE);
            GeoPoint geoPoint = new GeoPoint((int)(RentData.getLocationLat(this) * 1E6),
                    (int)(RentData.getLocationLon(this) * 1E6));
            mMapControl.animateTo(geoPoint);
            startSearchThread(RentData.getSearchOffset());
        }
    }

    private void searchByLocation(final double lat, final double lon) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNetworkOnResumeStatus = RESUME_SEARCH_BY_LOCATION;
            mNetworkResumeLat = lat;
            mNetworkResumeLon = lon;
            updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
        } else {
            // 不管搜索范围如何变化,都需要设置聚焦的坐标
            GeoPoint g = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
            mMapControl.animateTo(g);
            // Reverse-geocodes the point. On code 0 it joins district, street and number while
            // skipping nulls, for example "Haidian" + "Main St" + "12" gives "HaidianMain St12".
            // On codes 1 and 2 it stores the coordinates for a retry.
            new AddressFromLocation(Rent.getBMapManager(), new MapPoint(lat, lon),
                    new OnAddressListener() {

                        @Override
                        public void addressObtained(AddressInfo address, int code) {
                            switch (code) {
                                case 0:
                                    StringBuilder b = new StringBuilder();
                                    if (address.district != null) {
                                        b.append(address.district);
                                    }
                                    if (address.street != null) {
                                        b.append(address.street);
                                    }
                                    if (address.streetNum != null) {
                                        b.append(address.streetNum);
                                    }
                                    mAddress = b.toString();
                                    // Only in located or long-press mode does the looked-up
                                    // address replace the bar text; a picked city keeps its own
                                    // area name.
                                    if (current_type == RentData.CURRENT_CITY_TYPE_LOCATED
                                            || RentData.getCurrentCityType() == RentData.CURRENT_CITY_TYPE_LONGPRESS) {
                                        mAreaAddress = mAddress;
                                    }
                                    // The looked-up city becomes the current city, so the search
                                    // thread started next uses it.
                                    RentData.setCurrentCity(AllMapActivity.this, address.city);
                                    RentData.setLocationName(AllMapActivity.this, mAddress);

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
                    }).start(15000);
        }
    }

    private void searchByCity() {
        if (mMapControl != null) {
            // A fixed zoom of 16 is applied before the city's stored location name is geocoded.
            mMapControl.setZoom(16);
        }
        updateNotify(NOTIFY_LOCATING);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNetworkOnResumeStatus = RESUME_SEARCH_BY_CITY;
            updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
        } else {
            searchByKeyword(RentData.getLocationName(this));
        }
    }

    protected String mAddress;

    public void startSearchThread(int searchRegionOffset) {
        // Before starting, the overlays are reset to the search sign and the device location
        // marker.
        mNetworkResumeTime = -1;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
            updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
        } else {
            mOverlays.clear();
            addRedLocationSign(0, 0);
            mMyLocation.enableMyLocation();
            mOverlays.add(mMyLocation);
            boolean isValid = true;
            String currentCity = RentData.getCurrentCity(this);
            double currentLat = RentData.getLocationLat(this);
            double currentLon = RentData.getLocationLon(this);
            // Search types 2 and 3 always use 1000 m, overriding the caller's radius, and
            // CURRENT_SEARCH_OFFSET is set to match.
            if (AllActivity.search_type == 2
                    || AllActivity.search_type == 3) {
                searchRegionOffset = 1000;
                CURRENT_SEARCH_OFFSET = 1000;
            }
            SearchRegion region = RentData.calculateSearchRegion(currentLat, currentLon, searchRegionOffset);
            if (isValid && region != null) {
                // Region bounds are divided by 100000 to get degrees, so they are scaled by 1e5;
                // for example 3991500 becomes 39.915. The higher corner is passed first and the
                // lower corner second.
                double ltlat = region.getLatLower() / 100000.0;
                double ltlon = region.getLonLower() / 100000.0;
                double rblat = region.getLatHigher() / 100000.0;
                double rblon = region.getLonHigher() / 100000.0;
                SearchHandler searchHandler = new SearchHandler(this);
                HouseFilter hf = RentData.getHouseFilter(this);
                // The thread reports through the SearchHandler, which calls postSearch; the
                // watchdog starts with it, so a result must arrive within 15 s.
                SearchThread thread = new SearchThread(searchHandler, rblat, rblon, ltlat, ltlon,
                        currentCity, 0, hf, -1L, this, false, null);
                thread.start();
                timeWatchDog.start();
            }
        }
    }

    @Override
    public void postSearch(int success, SearchHandler handler) {
        // The status defaults to a retryable search thread, and only the success case clears it.
        mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
        // If the watchdog already fired, this late result is discarded and only the flags below
        // are reset.
        if (!isTimeOut) {
            timeWatchDog.cancel();
            mSearchHandler = handler;
            if (mSearchHandler == null) {
                return;
            }
            switch (success) {
                case 0:
                    mNetworkOnResumeStatus = RESUME_IDLE;
                    mCommList = handler.getCommList();

                    // The server's total is used when any community came back; otherwise the total
                    // is 0.
                    mTotalItemNumber = (mCommList.size() > 0 ? handler.mTotalNumber : mCommList.size());// 获取到所有房源的数量
                    updateNotify(NOTIFY_SUCCESS);// 提示结果（刷新结果）
                    // A radius larger than the configured one means it was widened automatically,
                    // so a toast reports the radius actually used.
                    if (CURRENT_SEARCH_OFFSET > RentData.getSearchOffset()) {
                        updateNotify(NOTIFY_AUTO_SEARCH);
                    }
                    showHouseOverlay();
                    // Stores the radius actually used, so the filter bar refreshed next shows it.
                    RentData.updateHouseFilterSearchDistance(CURRENT_SEARCH_OFFSET);
                    updateFilterBar();
                    break;
                case 1:
                    // An empty result (code 1) widens the radius for radius-based types while it
                    // is below 5000 m and searches again. Once it reaches 5000 it returns to the
                    // configured value and shows the no-house tip. Search types 2 and 3 never
                    // widen.
                    if (AllActivity.search_type != 2
                            && AllActivity.search_type != 3) {
                        if (CURRENT_SEARCH_OFFSET < 5000) {
                            CURRENT_SEARCH_OFFSET = RentData.getAutoSearchOffset(CURRENT_SEARCH_OFFSET);
                            startSearchThread(CURRENT_SEARCH_OFFSET);
                        } else {
                            CURRENT_SEARCH_OFFSET = RentData.getSearchOffset();
                            notifyTest = "date is empty";
                            updateNotify(NOTIFY_TEST);
                        }
                    } else {
                        notifyTest = "date is empty";
                        updateNotify(NOTIFY_TEST);
                    }
                    break;
                case 2:
                    notifyTest = "time out";
                    updateNotify(NOTIFY_TEST);
                    break;
                case 3:
                    notifyTest = "api execption";
                    updateNotify(NOTIFY_TEST);
                    break;
                case 4:
                    notifyTest = "api quit";
                    updateNotify(NOTIFY_TEST);
                    break;
                case 5:
                    notifyTest = "api or client unknow error";
                    updateNotify(NOTIFY_TEST);
                default:
                    break;

            }
        }
        // The attention button becomes clickable again and the timeout flag is cleared, so the
        // next search is guarded afresh.
        mAttentionView.setClickable(true);
        isTimeOut = false;
    }

    private void showHouseOverlay() {
        // Rebuilds the overlays from scratch: the location marker first, then the community pins,
        // then the search sign on top.
        mOverlays.clear();
        showUserOperationNotice();
        zoomMapView();
        int length = mCommList.size();
        mPopupView.setVisibility(View.GONE);
        if (!mMyLocation.isMyLocationEnabled()) {
            mMyLocation.enableMyLocation();
        }
        mOverlays.add(mMyLocation);
        Drawable drawable = getResources().getDrawable(R.drawable.map_pin);
        RentItemizedOverlay overlay = new RentItemizedOverlay(this, mMapView, mPopupView, drawable);
        overlay.setClickable(true);
        overlay.setFlag(0);

        double cLat = RentData.getLocationLat(this);
        double cLon = RentData.getLocationLon(this);
        // Location.distanceBetween puts the distance in meters in results[0], and total keeps the
        // largest such distance from the search center to any community.
        float[] results = new float[2];
        float total = 0;
        for (int i = 0; i < length; i++) {
            // Double转Int,精度E6
            int lat = (int)(mCommList.get(i).mLat * 1E6);
            int lon = (int)(mCommList.get(i).mLon * 1E6);
            Location.distanceBetween(cLat, cLon, mCommList.get(i).mLat,
                    mCommList.get(i).mLon, results);
            if (total < results[0]) {
                total = results[0];
            }
            // 添加一个小区占位
            OverlayItem item = new OverlayItem(new GeoPoint(lat, lon), null, null);
            mCommList.get(i).mFlag = 0;
            overlay.addItem(item, mCommList.get(i));
        }
        // 关键字检索，在请求发出前mQ是保留着检索的keyword
        if (mQ != null && mQ.length() > 0 && length > 0) {
            for (int i = 0; i < length; i++) {
                if (mCommList.get(i).mName.contains(mQ)) {
                    overlay.showPopup(i);
                    break;
                }
            }
        }
        // The pin overlay is added only when there is at least one community.
        if (length != 0) {
            mOverlays.add(overlay);
        }
        addRedLocationSign(2, total);
    }

    private void zoomMapView() {
        double currentLat = RentData.getLocationLat(this);
        double currentLon = RentData.getLocationLon(this);
        SearchRegion region = RentData.calculateSearchRegion(currentLat, currentLon, CURRENT_SEARCH_OFFSET);
        if (region != null) {
            // Spans are in 1e-5-degree units, and multiplying by 10 gives the microdegrees that
            // zoomToSpan takes; for example 900 becomes 9000.
            int spanLat = region.getLatHigher() - region.getLatLower();
            int spanLon = region.getLonHigher() - region.getLonLower();
            mMapControl.zoomToSpan(spanLat * 10, spanLon * 10);
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onPause() {
        // The long-press state is written back to AllActivity before the flag is cleared, so the
        // next screen knows the last search came from a long press.
        if (mIsLongPress) {
            AllActivity.SEARCH_STATE = AllActivity.RESUME_ACTION_LONG_PRESS_ON_MAP;
        }
        mIsLongPress = false;
        // 回收地图
        Rent.stopMapEngine();

        GeoPoint center = mMapView.getMapCenter();
        RentData.setAllMapCenter(center);

        int zoomLevel = mMapView.getZoomLevel();
        RentData.setAllMapZoom(this, zoomLevel);

        // Location updates are turned off while hidden; resumeMapView turns them back on.
        mMyLocation.disableMyLocation();

        super.onPause();
    }

    @Override
    protected void onResume() {
        mAllMapView.setSelected(true);
        // The saved view is restored before any search runs, so the search's animateTo starts from
        // the restored position.
        resumeMapView();
        
        // Dispatches on SEARCH_STATUS. Idle runs initData on the first resume only. Status 7
        // reloads from the location flow in located mode and otherwise runs searchHouse. Statuses
        // 3 and 8 run searchHouse, 6 runs the subway search, 10 the city search and 11 a filter
        // change.
        switch (SEARCH_STATUS) {
            case ACTION_IDLE:
                if (mIsInit) {
                    mIsInit = false;
                    initData();
                }
                break;
            case 3:
                searchHouse();
                break;
            case 6:
                searchBySubway();
                break;
            case RESUME_ACTION_REFRESH:
                if (RentData.getCurrentCityType() == RentData.CURRENT_CITY_TYPE_LOCATED) {
                    loadLocation();
                } else {
                    searchHouse();
                }
                break;
            case RESUME_SEARCH_BY_CITY:
                searchByCity();
                break;
            case 11:
                onFilterChanged();
                break;
            case 8:
                searchHouse();
                break;
        }
        // Any first resume clears the flag, so initData cannot run on a later idle resume.
        if (mIsInit) {
            mIsInit = false;
        }
        SEARCH_STATUS = ACTION_IDLE;
        super.onResume();
    }

    private void onFilterChanged() {
        // The radius returns to the configured value, so automatic widening starts over for the
        // new filter.
        CURRENT_SEARCH_OFFSET = RentData.getSearchOffset();
        searchHouse();
    }

    private void searchHouse() {
        mAddress = RentData.getLocationName(this);
        mAreaAddress = mAddress;
        int lat = (int)(RentData.getLocationLat(this) * 1E6);
        int lon = (int)(RentData.getLocationLon(this) * 1E6);
        // With a stored point that has positive coordinates, the search runs around it directly.
        // Otherwise the stored name is geocoded and mQ is set to it, so a matching community is
        // focused.
        if (lat > 0 && lon > 0) {
            GeoPoint p = new GeoPoint(lat, lon);
            mMapControl.animateTo(p);
            updateNotify(NOTIFY_GETTING_HOUSE);
            startSearchThread(RentData.getSearchOffset());
        } else {
            mQ = mAddress;// 限制只聚焦当前区域
            searchByKeyword(mAddress);
        }

    }

    private void resumeMapView() {
        // 启动地图
        Rent.startMapEngine();

        // Re-enables the location updates that onPause turned off.
        mMyLocation.enableMyLocation();

        // 恢复最近一次对地图的缩放结果
        updateFilterBar();
        // The saved center is restored first, then the saved zoom.
        GeoPoint center = RentData.getAllMapCenter();
        if (center != null) {
            mMapControl.animateTo(center);
        }
        int oldZoomLevel = RentData.getAllMapZoom(this);
        mMapView.getController().setZoom(oldZoomLevel);
    }

    @Override
    public MapPoint getShiftLocation() {
        // Only in located mode does the overlay get the stored location; in every other mode it
        // gets null.
        if (RentData.getCurrentCityType() == RentData.CURRENT_CITY_TYPE_LOCATED) {
            return RentData.getLocation(this);
        }
        return null;
    }

    /**
     * @category MyLocationListener
     */
    @Override
    public void onLocationChanged(double lat, double lon, int code) {
        // A fix (code 0) is recorded as the device location, marked and searched around, and the
        // map is centered on it. Codes 1 and 2 re-enable the attention button and make the bar a
        // tap-to-retry city search; other codes are ignored.
        switch (code) {
            case 0:
                RentData.setLocated(true);
                RentData.setMyLocation(lat, lon);
                addRedLocationSign(0, 0);
                searchByLocation(lat, lon);
                mMapControl.setCenter(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)));
                break;
            case 1:
                mAttentionView.setClickable(true);
                mNetworkOnResumeStatus = RESUME_SEARCH_BY_CITY;
                updateNotify(NOTIFY_FAILED_TO_LOCATE);
                break;
            case 2:
                mAttentionView.setClickable(true);
                mNetworkOnResumeStatus = RESUME_SEARCH_BY_CITY;
                updateNotify(NOTIFY_FAILED_TO_LOCATE);
                break;
            default:
                break;
        }
        // The refresh button comes back for every code, ending the progress state that toLocate
        // showed.
        mRefreshProgressBar.setVisibility(View.GONE);
        mRefreshBar.setVisibility(View.VISIBLE);
    }

    private void toLocate() {
        // The attention button is disabled while locating; onLocationChanged or postSearch enables
        // it again.
        mAttentionView.setClickable(false);
        mRefreshProgressBar.setVisibility(View.VISIBLE);
        mRefreshBar.setVisibility(View.GONE);

        updateNotify(NOTIFY_LOCATING);
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_LOCATED);
        MyLocationManager manager = MyLocationManager.getInstance(15000);
        // This activity registers as the listener, so the result arrives in onLocationChanged.
        manager.registerListener(Rent.getBMapManager(), this);
    }

    private void loadLocation() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNetworkOnResumeStatus = RESUME_SEARCH_BY_KEYWORD;
            updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
        } else {
            // When the located city is available, the search runs around the stored point and the
            // point is recorded in search history as type 4. Otherwise an earlier fix is
            // reverse-geocoded, or a new fix is requested if none exists.
            if (SearchActivity.locatedCityAvaliabel) {
                mAreaAddress = mAddress = RentData.getLocationName(this);
                double lat = RentData.getLocationLat(this);
                double lon = RentData.getLocationLon(this);
                GeoPoint geoPoint = new GeoPoint((int)(lat * 1E6),
                        (int)(lon * 1E6));
                mMapControl.animateTo(geoPoint);

                String cityKey = CommonTools.appendKeyWithFilter(this,
                        RentData.getCurrentCity(this));
                SearchHistoryData hd = new SearchHistoryData();
                hd.setCity(cityKey);
                hd.setAddress(mAddress);
                // History coordinates are stored as integers scaled by 1e5; for example 39.915
                // becomes 3991500.
                hd.setLatitude((int)(lat * 100000.0));
                hd.setLongitude((int)(lon * 100000.0));
                hd.setType(4);
                // 将定位信息添加到历史记录表单中
                SearchHistoryDBManager.getInstance().insert(hd);
                updateNotify(NOTIFY_GETTING_HOUSE);
                startSearchThread(RentData.getSearchOffset());
            } else {
                if (RentData.hasLocated()) {
                    searchByLocation(RentData.getLocationLat(this), RentData.getLocationLon(this));
                } else {
                    toLocate();
                }
            }
        }
    }

}
