/*
 * Shows houses found for the user's followed entries in a pull-to-refresh list. Pages are started
 * in startSearchThread by a SearchThread and come back through postSearch with the SearchHandler
 * they used. onResume reads the entries and the current city, then does one of three things: it
 * shows a no-follow tip, renders pushed JSON left in NOTIFY_CONTENT, or calls refresh. refresh
 * restarts from the first page only when the stored focus change time has moved. With no city set,
 * a search first locates the device and reverse-geocodes a city, then starts again. mOffset,
 * mIsLoading, mIsEnd and mData carry paging state between scroll, pull and retry requests.
 */
package com.draratia.android.rent.activity.focus;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.util.AppAlert;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.map.AddressFromLocation;
import com.draratia.android.map.MyLocationListener;
import com.draratia.android.map.MyLocationManager;
import com.draratia.android.map.OnAddressListener;
import com.draratia.android.map.data.AddressInfo;
import com.draratia.android.map.data.MapPoint;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.activity.search.AllActivity;
import com.draratia.android.rent.adapter.FocusListAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.data.SearchHistoryData;
import com.draratia.android.rent.db.FollowEntryDBManager;
import com.draratia.android.rent.db.SearchHistoryDBManager;
import com.draratia.android.rent.thread.SearchHandler;
import com.draratia.android.rent.thread.SearchThread;
import com.draratia.android.rent.view.PullListListener;
import com.draratia.android.rent.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusTabActivity extends LoadingActivity implements SearchHandler.SearchHandlerListener,
        PullListListener, MyLocationListener, View.OnClickListener {

    /**
     * Request code checked in onActivityResult, so only returns from AddFocusActivity reload the
     * entries.
     */
    private static final int REQUEST_ADD_FOCUS = 1;

    /**
     * Wraps the inflated "load more" footer; show and hide toggle only its result_footer child,
     * while the footer row itself stays attached to the list.
     */
    class ResultFooter {
        private View mView;

        public ResultFooter(View view) {
            mView = view.findViewById(R.id.result_footer);
        }

        public void show() {
            mView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            mView.setVisibility(View.GONE);
        }
    }

    /**
     * Notice kinds for updateNotifyBar. NOTIFY_SUCCESS hides the bar, and the server-busy and
     * network kinds make it tappable for a retry. NOTIFY_TEST shows notifyTest only when
     * AllActivity.ENABLE_TEST is set.
     */
    private static final int NOTIFY_SUCCESS = 2;

    private static final int NOTIFY_GETTING_HOUSE = 1;

    private static final int NOTIFY_SERVER_BUSY = 3;

    private static final int NOTIFY_LOCATING = 4;

    private static final int NOTIFY_NETWORK_UNAVAILABLE = 5;

    private static final int NOTIFY_FAILED_TO_LOCATE = 6;

    private static final int NOTIFY_TEST = 8;

    private Button mFocusLocationBtn;

    /**
     * Set from hasMore after a successful page; while true, onScroll requests no further pages.
     */
    private boolean mIsEnd = false;

    /**
     * Set when a search is issued and cleared only by a successful postSearch or by displayNotify,
     * so onScroll never starts a second page while one is outstanding.
     */
    private boolean mIsLoading = false;

    private ListView mListView;

    private PullToRefreshListView mPullList;

    private FocusListAdapter mResultAdapter;

    private SearchHandler mSearchHandler;

    /**
     * Public and static so content can be handed in from outside this activity; onResume consumes
     * it once when NOTIFY_NUMBER is above 0, then resets both.
     */
    public static String NOTIFY_CONTENT = null;

    public static int NOTIFY_NUMBER = -1;

    private String mAddress;

    /**
     * Count passed with the list to setHouseList. It takes the size of the first result set after
     * a reset, 0 when a pull starts, and the pushed list's size in displayNotify.
     */
    public static int newHouseItem;

    private ResultFooter mFooter;

    private TextView mEmptyTxt;

    private TextView mNotifyView;

    private View mEmptyListView;

    private View mFocusNoneTipView;

    /**
     * True only while a retryable notice is shown; onClick clears it before retrying, so a second
     * tap during the retry starts nothing.
     */
    private boolean mNotifyClickable = false;

    /**
     * When empty, startSearchThread locates the device first. It is set from RentData in onResume
     * or from reverse geocoding.
     */
    private String mCity;

    /**
     * The list actually handed to SearchThread; it is pointed at mEntries each time a search
     * starts.
     */
    private List<FollowEntry> mCurrentCityData;

    private List<FollowEntry> mEntries;

    /**
     * Static; starts from the stored focus change time when the class loads, and is set to the
     * current time whenever a pull refresh answers.
     */
    public static long refreshTime = RentData.getFocusChangeTime();

    /**
     * Static, so it outlives re-creation of this activity within the process. It lets onResume
     * open AddFocusActivity automatically only on the first resume that takes the normal path with
     * no follows.
     */
    private static boolean sFirstEnterApp = true;

    /**
     * True after a reset; postSearch uses it to set the no-house text and to record newHouseItem
     * once, on the first answer.
     */
    private boolean mIsInit = true;

    /**
     * Houses gathered across pages; refresh and a successful pull empty it before new results are
     * added.
     */
    private ArrayList<HouseSource> mData = new ArrayList<HouseSource>();

    private int mOffset = 0;

    private int mTotalItemNumber = 0;

    private boolean mIsPullRefresh;

    /**
     * The focus change time of the last reset. It starts at 0, so the first refresh reloads unless
     * the stored time is also 0.
     */
    private long mSyncTime;

    private View mTitleView;

    /**
     * Static; set through setMainContext and cast to MainActivity in clearNotify to clear the
     * attention tab's message.
     */
    private static ActivityGroup mMainContext;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.focus_tab);
        // findViews must come first, because setListener attaches listeners to the views it finds.
        init();

    }

    private void init() {
        findViews();
        setListener();
    }

    private void findViews() {
        mFocusNoneTipView = findViewById(R.id.focus_none_tip_view);
        findViewById(R.id.focus_none_btn).setOnClickListener(this);

        mFocusLocationBtn = (Button) findViewById(R.id.focus_tab_follow);
        mPullList = (PullToRefreshListView) findViewById(R.id.search_list_view);
        // Registers this activity as the PullListListener, so pulls arrive in pullToRefresh and
        // goFirstList.
        mPullList.setPullRefresh(this, 0);
        mIsPullRefresh = false;
        mListView = mPullList.getAdapterView();

        // 添加超过一定距离后的加载更多的显示
        final View footer = LayoutInflater.from(this).inflate(R.layout.listsearch_footer, null,
                false);
        mFooter = new ResultFooter(footer);
        // Added before setAdapter, which older Android versions require for footers. Passing false
        // makes the row unselectable.
        mListView.addFooterView(footer, null, false);
        mFooter.hide();

        mResultAdapter = new FocusListAdapter(this);
        addLifeCycleMonitor(mResultAdapter);
        mResultAdapter.setDistanceVisible(false);
        mListView.setAdapter(mResultAdapter);
        // 标题栏显示的view
        mTitleView = findViewById(R.id.focus_tab_title);

        mNotifyView = (TextView) findViewById(R.id.focus_tab_notifybar);

        mNotifyView.setVisibility(View.GONE);
        mEmptyListView = findViewById(R.id.empty_view);

        mEmptyTxt = (TextView) findViewById(R.id.focus_tab_empty_txt);

        // Initial handler; startSearchThread replaces it for every first-page search.
        mSearchHandler = new SearchHandler(this);

        findViewById(R.id.top_bar).setOnClickListener(this);
        findViewById(R.id.focus_tab_title).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        final int key = v.getId();
        switch (key) {

            case R.id.focus_tab_follow:
                MobClickCombiner.onEvent(this, "attention", "place");
                startActivity(new Intent(this, FocusLocationListActivity.class));
                break;
            case R.id.focus_tab_notifybar:
                if (mNotifyClickable) {
                    // Cleared before the search starts, so repeated taps cannot start more
                    // threads.
                    mNotifyClickable = false;
                    startSearchThread();
                }

                break;

            case R.id.focus_none_btn:
                toSearchRecord();
                break;
            default:
                break;
        }
    }

    /**
     * Forward to the search record activity.
     */
    private void toSearchRecord() {
        startActivityForResult(new Intent(this, AddFocusActivity.class), REQUEST_ADD_FOCUS);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_FOCUS) {
            // Runs for any result code and reloads only the entries for mCity. Android calls this
            // before onResume, which reads mEntries again with query(0, 0).
            mEntries = FollowEntryDBManager.getInstance().queryByCity(mCity, 0, 0);
            refresh();
        }
    }

    private void setListener() {
        mTitleView.setOnClickListener(this);
        mFocusLocationBtn.setOnClickListener(this);

        mNotifyView.setOnClickListener(this);
        // 批次看房列表item 的点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // 解决监听空白listener
                if ((mSearchHandler != null) && (position < (mResultAdapter.getSumCount()))) {

                    MobClickCombiner.onEvent(FocusTabActivity.this, "attention", "click_item");

                    final HouseSource source = (HouseSource) mResultAdapter.getItem(position);
                    mResultAdapter.markHasRead(source.mOriginId, position);
                    final Intent startDetailIntent = new Intent(FocusTabActivity.this,
                            ItemDetailActivity.class);
                    // mAddress is set only by reverse geocoding in this activity, so it is null
                    // until a location lookup has succeeded.
                    startDetailIntent.putExtra("caller", "feed");
                    startDetailIntent.putExtra("origin_id", source.mOriginId);
                    startDetailIntent.putExtra("thumbnail", source.mImage);
                    startDetailIntent.putExtra("commName", source.mCommunity);
                    startDetailIntent.putExtra("city", source.mCity);
                    startDetailIntent.putExtra("address", mAddress);
                    startActivity(startDetailIntent);
                    mResultAdapter.markHasRead(source.mOriginId, position);
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 4 and only grows to the largest visible count seen. The total must exceed
            // it, so a list that fits on one screen never pages. Example: 6 visible of a total of
            // 20 triggers a load when first is 14 (14 + 6 = 20); a total of 6 never does.
            int maxVisibleItemCount = 4;

            @Override
            public void onScrollStateChanged(final AbsListView view, final int status) {

            }

            @Override
            public void onScroll(final AbsListView view, final int first, final int visible,
                    final int total) {
                if (visible > maxVisibleItemCount) {
                    maxVisibleItemCount = visible;
                }
                if (!mIsEnd && !mIsLoading) {
                    // 普通用户 显示更多提示
                    if (!mIsEnd
                            && (visible > 0)
                            && ((total > maxVisibleItemCount) && (total == (first + visible)))) {
                        // Shows the loading notice and footer before the request;
                        // startSearchThread shows the notice again unless a pull is in progress.
                        updateNotifyBar(NOTIFY_GETTING_HOUSE);
                        mFooter.show();
                        startSearchThread();
                    }
                }
            }
        });
    }

    /**
     * The group passed in is later cast to MainActivity in clearNotify, so it must be a
     * MainActivity.
     */
    public static void setMainContext(final ActivityGroup mainContext) {
        mMainContext = mainContext;
    }

    /**
     * Resets only when the stored focus change time differs from mSyncTime. Example: mSyncTime 0
     * and change time 500 zero both offsets and the totals, empty mData and the adapter, then
     * search from the first page. A second call while the time is still 500 does nothing.
     */
    private void refresh() {
        final long changeTime = RentData.getFocusChangeTime();
        if (changeTime != mSyncTime) {
            mIsInit = true;
            mSyncTime = changeTime;
            mOffset = 0;
            mSearchHandler.mOffset = 0;
            mSearchHandler.mTotalNumber = 0;
            mData.clear();
            mResultAdapter.clearHouseList();
            startSearchThread();

        }
    }

    private void showTip(final boolean isShow) {
        // INVISIBLE hides the empty view but keeps its space in the layout, unlike GONE.
        mEmptyListView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    private void startSearchThread() {
        if (StringUtils.isEmpty(mCity)) {
            // Locating continues through onLocationChanged and searchByLocation, which calls this
            // method again once a city is known.
            onLocate();
        } else {
            showTip(false);
            mIsLoading = true;
            // Scroll and retry continue from mOffset; a pull always asks for the first page and
            // resets the new-item count.
            int offset = mOffset;
            if (mIsPullRefresh) {
                offset = 0;
                newHouseItem = 0;

            } else {
                // 显示loading动画
                updateNotifyBar(NOTIFY_GETTING_HOUSE);
            }
            mCurrentCityData = mEntries;
            // With no followed entries no thread starts, so mIsLoading stays true and scroll
            // paging stays blocked until postSearch runs; a pull ends at once.
            if (!mCurrentCityData.isEmpty()) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
                    endPullWithoutSearch();
                } else {
                    // The access time is stamped only while the current handler's offset is still
                    // 0, as it is right after refresh resets it.
                    if (mSearchHandler.mOffset == 0) {
                        RentData.setLastSubscriptionAccessTime(this, System.currentTimeMillis());
                    }
                    // A first-page search answers on a handler of its own, so a page load it
                    // overtakes is dropped (postSearch reads the current handler only).
                    if (offset == 0) {
                        mSearchHandler = new SearchHandler(this);
                    }
                    mSearchHandler.clearAllList();
                    new SearchThread(this, offset, mSearchHandler, mCurrentCityData).start();
                }
            } else {
                endPullWithoutSearch();
            }
        }
    }

    @Override
    public void postSearch(final int flag, final SearchHandler searchHandler) {
        if (searchHandler != mSearchHandler) {
            return;
        }
        if (mIsPullRefresh) {
            refreshTime = System.currentTimeMillis();
            mIsPullRefresh = false;
            // A successful pull refresh replaces the list rather than appending to it; after a
            // failed one the houses shown stay.
            if (flag == SearchHandler.SEARCH_STATE_SUCCEED) {
                mData.clear();
            }

            mPullList.onRefreshComplete();
        }
        mFooter.hide();
        mIsEnd = false;
        switch (flag) {
            case SearchHandler.SEARCH_STATE_SUCCEED:
                // On success the total, next offset, end flag and loading flag come from the
                // handler, and the page is appended. Example: 20 houses held plus a page of 10
                // gives 30.
                mTotalItemNumber = mSearchHandler.mTotalNumber;

                // 关注一条数据都没有的时候
                if (mIsInit && (mTotalItemNumber == 0)) {
                    mEmptyTxt.setText(R.string.all_list_no_find_house_tip);
                }
                mOffset = mSearchHandler.mOffset;
                mIsEnd = !mSearchHandler.hasMore();
                mIsLoading = false;
                mData.addAll(searchHandler.getHouseList());
                if (!mData.isEmpty()) {
                    updateNotifyBar(NOTIFY_SUCCESS);

                } else {
                    // An empty success goes through NOTIFY_TEST and then shows the no-house text.
                    // With test mode off the bar stays tappable, so a tap searches again.
                    updateNotifyBar(NOTIFY_TEST);
                    mNotifyView.setText(R.string.all_list_no_find_house_tip);
                }
                break;
            case SearchHandler.SEARCH_STATE_ERROR_DATA:
                // This text is shown only in test mode; otherwise the server-busy retry notice
                // appears.
                notifyTest = "date error";
                updateNotifyBar(NOTIFY_TEST);
                mNotifyView.setText(R.string.all_list_no_find_house_tip);
                break;
            case SearchHandler.SEARCH_STATE_ERROR_TIMEOUT:
                notifyTest = "time out";
                updateNotifyBar(NOTIFY_TEST);
                break;
            case SearchHandler.SEARCH_STATE_ERROR_NETWORK_EXCPTION:
                notifyTest = "api execption";
                updateNotifyBar(NOTIFY_TEST);
                break;
            case SearchHandler.SEARCH_STATE_ERROR_NETWORK_QUIT:
                notifyTest = "api quit";
                updateNotifyBar(NOTIFY_TEST);
                break;
            case SearchHandler.SEARCH_STATE_ERROR_OTHER:
                notifyTest = "api or client unknow error";
                updateNotifyBar(NOTIFY_TEST);
                break;

            default:
                break;
        }
        // Recorded only on the first answer after a reset, even a failed one. Example: a first
        // page of 10 sets newHouseItem to 10, and it stays 10 after page 2 brings mData to 20.
        if (mIsInit) {
            newHouseItem = mData.size();
            mIsInit = false;
        }
        mResultAdapter.setHouseList(mData, newHouseItem);
        mResultAdapter.notifyDataSetChanged();
    }

    /**
     * Diagnostic text set by postSearch's error branches and shown by NOTIFY_TEST only in test
     * mode.
     */
    private String notifyTest;

    /**
     * Ends the pull header when a pull started no search. The pull stays marked, so the retry the
     * notify bar offers asks for the first page again.
     */
    private void endPullWithoutSearch() {
        if (mIsPullRefresh) {
            mPullList.onRefreshComplete();
        }
    }

    private void updateNotifyBar(final int notifyType) {
        // Each call makes the bar visible and not tappable first; the case then hides it or
        // enables retry. NOTIFY_FAILED_TO_LOCATE leaves the earlier text, such as the locating
        // notice, on screen.
        mNotifyClickable = false;
        mNotifyView.setVisibility(View.VISIBLE);
        switch (notifyType) {
            case NOTIFY_GETTING_HOUSE:
                mNotifyView.setText(R.string.notify_getting_house);

                break;
            case NOTIFY_SUCCESS:
                mNotifyView.setVisibility(View.GONE);
                break;

            case NOTIFY_SERVER_BUSY:
                mNotifyView.setText(R.string.notify_server_busy_and_click_to_retry);
                mNotifyClickable = true;
                break;
            case NOTIFY_LOCATING:
                mNotifyView.setText(R.string.notify_locating);
                break;
            case NOTIFY_NETWORK_UNAVAILABLE:
                mNotifyView.setText(R.string.notify_network_unavailable_and_click_to_retry);
                mNotifyClickable = true;
                break;
            case NOTIFY_TEST:
                if (AllActivity.ENABLE_TEST) {
                    mNotifyView.setText(notifyTest);
                } else {
                    mNotifyView.setText(R.string.notify_server_busy_and_click_to_retry);
                    mNotifyClickable = true;
                }
                break;

            case NOTIFY_FAILED_TO_LOCATE:
                // no dedicated message for a failed location
                break;
            default:
                break;
        }
    }

    /**
     * Posts to the UI thread to empty the attention tab's message; it does nothing until
     * setMainContext has been called.
     */
    public void clearNotify() {
        if (mMainContext != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mMainContext).setTabMessage(RentData.TAB_INDEX_ATTENTION, "");
                }
            });
        }
    }

    /**
     * Renders pushed JSON as one complete page. Houses are parsed from its "data" array, and
     * alerts in the same JSON are saved through RentData. The parsed list goes to the adapter
     * directly, not into mData, and every item counts as new. Any exception, such as malformed
     * JSON or a missing "data" array, clears the tab message and falls back to refresh.
     */
    private void displayNotify(final String content) {
        final ArrayList<HouseSource> houseList = new ArrayList<HouseSource>();
        try {
            final JSONObject json = new JSONObject(content);
            final JSONArray jsonArray = json.getJSONArray("data");
            final int length = jsonArray.length();
            AppAlert.checkData(json);
            // 检查 是否有消息提示
            if (AppAlert.alertCount() > 0) {
                final List<JSONObject> alerts = AppAlert.getAlerts();
                // Alerts are copied as strings, and AppAlert is cleared before they are saved.
                final String[] alertEntries = new String[alerts.size()];
                for (int i = 0; i < alertEntries.length; i++) {
                    alertEntries[i] = alerts.get(i).toString();
                }
                AppAlert.clear();
                RentData.saveAppAlert(Rent.getAppContext(), alertEntries, 0);
            }
            SearchThread.parseHouse(jsonArray, length, houseList);
            mIsEnd = true;
            mIsLoading = false;
            mTotalItemNumber = NOTIFY_NUMBER;
            updateNotifyBar(NOTIFY_SUCCESS);
            newHouseItem = houseList.size();
            mResultAdapter.setHouseList(houseList, newHouseItem);
            mResultAdapter.notifyDataSetChanged();
        } catch (final Exception e) {
            clearNotify();
            refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null history hides focus_none_btn; an empty but non-null list still shows it.
        final List<SearchHistoryData> history = SearchHistoryDBManager.getInstance().getAll();
        if (history == null) {
            findViewById(R.id.focus_none_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.focus_none_btn).setVisibility(View.VISIBLE);
        }
        RentData.setCurrentCityType(RentData.CURRENT_CITY_TYPE_SEARCH);

        mCity = RentData.getCurrentCity(FocusTabActivity.this);

        final FollowEntryDBManager entryDBM = FollowEntryDBManager.getInstance();
        mEntries = entryDBM.query(0, 0);
        // With no follows, the tip replaces the list and the follow button is hidden but keeps its
        // space.
        if (mEntries.size() == 0) {
            mFocusNoneTipView.setVisibility(View.VISIBLE);
            mNotifyView.setVisibility(View.GONE);
            mResultAdapter.clearHouseList();
            mFocusLocationBtn.setVisibility(View.INVISIBLE);
        } else {
            mFocusNoneTipView.setVisibility(View.GONE);
            mFocusLocationBtn.setVisibility(View.VISIBLE);
            showTip(false);
        }
        // Pushed content is consumed once and reset, so the next resume takes the normal path.
        if ((NOTIFY_NUMBER > 0) && (NOTIFY_CONTENT != null)) {
            displayNotify(NOTIFY_CONTENT);
            NOTIFY_CONTENT = null;
            NOTIFY_NUMBER = -1;
            if (mResultAdapter != null) {
                mResultAdapter.refresh();
            }
        } else {
            clearNotify();
            if (mEntries.isEmpty()) {
                // 用户没有关注，并且第一次进入app时候
                if (sFirstEnterApp) {
                    final List<SearchHistoryData> searchHistory = SearchHistoryDBManager.getInstance()
                            .getAll();

                    // Opens AddFocusActivity automatically only when there is search history to
                    // pick from.
                    if (searchHistory != null && !searchHistory.isEmpty()) {
                        toSearchRecord();
                    }
                }
            } else {
                refresh();
            }
            // Cleared only on the non-push path, so a resume that shows pushed content keeps the
            // automatic open pending.
            sFirstEnterApp = false;
        }
    }

    @Override
    public void goFirstList(final int isRefreshSuccess) {
        // Scrolls to the top whatever the argument is.
        mListView.setSelection(0);
    }

    @Override
    public void pullToRefresh(final int isRefreshSuccess) {
        mNotifyView.setVisibility(View.GONE);
        // Marks the pull so startSearchThread asks for the first page and postSearch replaces the
        // list on success.
        mIsPullRefresh = true;
        startSearchThread();

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returns false for every key without calling super, so this activity's default key
        // handling, including back, does not run here.
        return false;
    }

    private void onLocate() {
        // The locating notice stays up until a callback replaces it; results arrive in
        // onLocationChanged.
        updateNotifyBar(NOTIFY_LOCATING);
        final MyLocationManager manager = MyLocationManager
                .getInstance(15000L);
        manager.registerListener(Rent.getBMapManager(), this);
    }

    @Override
    public void onLocationChanged(final double lat, final double lon, final int code) {
        // Success stores the position and continues to reverse geocoding. A data error or a
        // timeout ends any pull and leaves the locating text on screen.
        switch (code) {
            case MyLocationManager.CODE_SUCCEED:
                RentData.setLocated(true);
                RentData.setMyLocation(lat, lon);
                searchByLocation(lat, lon);
                break;

            case MyLocationManager.CODE_ERROR_DATA:
                updateNotifyBar(NOTIFY_FAILED_TO_LOCATE);
                endPullWithoutSearch();
                break;
            case MyLocationManager.CODE_ERROR_TIME_OUT:
                updateNotifyBar(NOTIFY_FAILED_TO_LOCATE);
                endPullWithoutSearch();
                break;
            default:
                break;
        }
    }

    private void searchByLocation(final double lat, final double lon) {
        // Without a network connection the request stops with a retryable notice; a retry goes
        // back through startSearchThread, which locates again while mCity is empty.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
            endPullWithoutSearch();
        } else {
            final MapPoint currentCenter = new MapPoint();
            currentCenter.lat = lat;
            currentCenter.lon = lon;
            RentData.setLocationLat(this, lat);
            RentData.setLocationLon(this, lon);
            new AddressFromLocation(Rent.getBMapManager(), currentCenter,
                    new OnAddressListener() {
                        @Override
                        public void addressObtained(final AddressInfo address, final int code) {
                            switch (code) {
                                case MyLocationManager.CODE_SUCCEED:
                                    // With the city and address stored, startSearchThread now
                                    // takes its search branch instead of locating again.
                                    mCity = address.city;
                                    mAddress = address.address;
                                    RentData.setCurrentCity(FocusTabActivity.this, mCity);
                                    RentData.setLocationName(FocusTabActivity.this, mAddress);
                                    startSearchThread();
                                    break;
                                case MyLocationManager.CODE_ERROR_DATA:

                                    // Geocoding failures show the tappable server-busy notice and
                                    // end any pull.
                                    updateNotifyBar(NOTIFY_SERVER_BUSY);
                                    endPullWithoutSearch();
                                    break;
                                case MyLocationManager.CODE_ERROR_TIME_OUT:
                                    updateNotifyBar(NOTIFY_SERVER_BUSY);
                                    endPullWithoutSearch();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).start(15000L);
        }
    }
}
