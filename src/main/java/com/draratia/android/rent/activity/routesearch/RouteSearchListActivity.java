/*
 * Shows the houses found along a commute route and loads them page by page. A background
 * SearchThread runs each search and reports back through SearchHandler into postSearch. The query
 * comes from the static RouteSearchActivity.dataBean, which it shares with the route setup
 * screens, plus the stored HouseFilter shown on the filter buttons. A search starts on create,
 * when scrolling reaches the list end, on pull-to-refresh, when the filter popup closes (after
 * refresh resets paging) and when the notify bar is tapped. mOffset, mIsLoading, mIsPullRefresh
 * and selectIndex carry paging state from startSearchThread to postSearch, which appends the
 * handler's houses to mData and updates the notify bar.
 */
package com.draratia.android.rent.activity.routesearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.activity.search.AllActivity;
import com.draratia.android.rent.adapter.ResultAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.thread.SearchHandler;
import com.draratia.android.rent.thread.SearchThread;
import com.draratia.android.rent.view.PopupView;
import com.draratia.android.rent.view.PullListListener;
import com.draratia.android.rent.view.PullToRefreshListView;
import com.draratia.android.rent.view.ResultFooter;

import java.util.ArrayList;

/**
 * The activity is its own search callback (postSearch) and pull-list callback (pullToRefresh,
 * goFirstList). It is also the click listener for the buttons, filter labels and notify bar.
 */
public class RouteSearchListActivity extends AbsActivity implements
        SearchHandler.SearchHandlerListener, PullListListener, View.OnClickListener {

    /**
     * Message kinds passed to updateNotifyBar, each choosing the text of the bottom bar;
     * NOTIFY_TEST shows the failure text from postSearch only when AllActivity.ENABLE_TEST is on.
     */
    private static final int NOTIFY_GETTING_HOUSE = 1;

    private static final int NOTIFY_SUCCESS = 2;

    private static final int NOTIFY_SERVER_BUSY = 3;

    private static final int NOTIFY_LOCATING = 4;

    private static final int NOTIFY_NETWORK_UNAVAILABLE = 5;

    private static final int NOTIFY_SHOW_ADDRESS = 6;

    private static final int NOTIFY_TEST = 7;

    private Button mBackBtn, mFocusBtn;

    private ListView mListView;

    private TextView mEmptyTips;

    /*
     * 返回楼适配器
     */
    private ResultAdapter mResultAdapter;

    /*
     * 显示View
     */
    private PullToRefreshListView mPullList;

    /*
     * 底部提示信息
     */
    private TextView mNotifyView;

    /*
     * 筛选按钮
     */
    private TextView mFilterOnFoot, mFilterTime, mFilterPrice, mFilterMore;

    /*
     * 房源列表数据
     */
    private ArrayList<HouseSource> mData = new ArrayList<HouseSource>();

    /*
     * 异步获取Handler
     */
    private SearchHandler mSearchHandler;

    /*
     * 偏移
     */
    private int mOffset = 0;

    /*
     * 总Item数量
     */
    private int mTotalItemNumber = 0;

    /*
     * 是否正在加载
     */
    private boolean mIsLoading;

    /*
     * 是否结束
     */
    private boolean mIsEnd;

    /*
     * 末尾View
     */
    private ResultFooter mFooter;

    /*
     * 空View
     */
    private View mEmptyListView;

    /*
     * 滚动条Index
     */
    private int selectIndex;

    /*
     * 销毁时需移除的列表回调任务
     */
    private Runnable mTask;

    /*
     * 显示地址
     */
    private String mAddress;

    /*
     * 过滤弹出框
     */
    private PopupView mPopupView;

    /*
     * 是否是拉动刷新
     */
    private boolean mIsPullRefresh;
    
    /**
     * Text describing a failed search status, set in postSearch and shown by NOTIFY_TEST only in
     * test mode.
     */
    private String notifyTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.enableMobClick(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_search_list);
        // The order matters: views must exist before updateFilter writes the filter labels and
        // before startSearchThread writes to the notify bar.
        init();
        updateFilter();
        startSearchThread();
    }

    @Override
    protected void onResume() {
       // Lets the adapter redraw its rows each time the screen returns, for example after a detail
       // page opened from onItemClick.
       super.onResume();
       if (mResultAdapter!=null)
           mResultAdapter.refresh();
    }

    private void init() {
        findViews();
        setListener();
    }

    private void findViews() {
        // The empty-list tip starts with the no-house-found text but hidden; the offline case in
        // updateNotifyBar swaps in the failure text and shows it.
        mEmptyTips = (TextView) findViewById(R.id.empty_view_tip);
        mEmptyTips.setText(R.string.all_list_no_find_house_tip);
        showTips(false);
        mBackBtn = (Button) findViewById(R.id.route_list_back);
        mFocusBtn = (Button) findViewById(R.id.route_list_focus);
        mFilterOnFoot = (TextView) findViewById(R.id.route_list_filter_onfoot);
        mFilterTime = (TextView) findViewById(R.id.route_list_filter_time);
        mFilterPrice = (TextView) findViewById(R.id.route_list_filter_price);
        mFilterMore = (TextView) findViewById(R.id.route_list_filter_more);
        mPullList = (PullToRefreshListView) findViewById(R.id.route_list_listview);
        mPullList.setPullRefresh(this, 0);
        mIsPullRefresh = false;
        mListView = mPullList.getAdapterView();
        mFooter = new ResultFooter(this);
        // The footer is a non-selectable row added before setAdapter; it shows the load-more
        // spinner while paging and the add-follow action once every result is loaded.
        mListView.addFooterView(mFooter.getFootView(), null, false);
        mFooter.hideLoadMore();
        // Tapping the footer follows the same route search as mFocusBtn.
        mFooter.setOnClickAciton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowEntry.addRouteSearchFollow(RouteSearchListActivity.this, RouteSearchActivity.dataBean);
            }
        });
        mResultAdapter = new ResultAdapter(this,
                10000);
        mResultAdapter.setDistanceVisible(false);
        mListView.setAdapter(mResultAdapter);
        mEmptyListView = findViewById(R.id.empty_view);
        // While the adapter is empty the list shows mEmptyListView instead; its child tip is
        // toggled separately by showTips.
        mListView.setEmptyView(mEmptyListView);
        mNotifyView = (TextView) findViewById(R.id.route_list_recent_view_bottom_notifybar);
        mNotifyView.setVisibility(View.GONE);
        mSearchHandler = new SearchHandler(this);
        // Closing the filter popup rereads the filter labels and restarts the search from the
        // first page.
        mPopupView = new PopupView(this, new PopupView.OnDissmissListener() {
            @Override
            public void onDissmiss(Object obj) {
                updateFilter();
                refresh();
            }
        });
    }

    /**
     * Rebuilds the filter labels from the stored HouseFilter and the shared dataBean. The more
     * label shows only the first non-default choice, checked in the order agency, rent type,
     * publish time, room, with "..." appended. For example, agency 0 and rent type 2 gives the
     * third rent-type entry plus "...". When all four are 0 the default more text stays.
     */
    public void updateFilter() {
        HouseFilter filter = RentData
                .getHouseFilter(RouteSearchListActivity.this);
        // The transport type is used directly as an index into the transport names array.
        mFilterOnFoot.setText(getResources().getStringArray(R.array.route_search_transport)[RouteSearchActivity.dataBean.getTransportType()]);
        mFilterPrice.setText(filter.getDisplayPrice(this));
        String more = getString(R.string.filter_more_select);
        boolean next = true;
        if (filter.getAgencyType() != 0) {
            more = getResources().getStringArray(R.array.filter_source_agency)[filter
                    .getAgencyType()] + "...";
            next = false;
        }
        if (next && filter.getRentType() != 0) {
            more = getResources().getStringArray(R.array.filter_rent_type)[filter
                    .getRentType()] + "...";
            next = false;
        }
        if (next && filter.getTime() != 0) {
            more = getResources().getStringArray(R.array.filter_publish_time)[filter
                    .getTime()] + "...";
            next = false;
        }
        if (next && filter.getRoom() != 0) {
            more = getResources().getStringArray(R.array.filter_huxing)[filter
                    .getRoom()] + "...";
        }
        mFilterMore.setText(more);
    }

    private void setListener() {
        mBackBtn.setOnClickListener(this);
        mFocusBtn.setOnClickListener(this);
        mFilterMore.setOnClickListener(this);
        mFilterOnFoot.setOnClickListener(this);
        mFilterPrice.setOnClickListener(this);
        mFilterTime.setOnClickListener(this);
        mNotifyView.setOnClickListener(this);
        findViewById(R.id.route_list_top_bar).setOnClickListener(this);
        findViewById(R.id.route_search_title).setOnClickListener(this);
        // Opens ItemDetailActivity for a house row; positions at or past getSumCount, such as the
        // footer, are ignored.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (mSearchHandler != null) {
                    int index = position;
                    if (index < mResultAdapter.getSumCount()) {
                        MobClickCombiner.onEvent(RouteSearchListActivity.this,
                                "attention", "click_item");
                        HouseSource curItem = (HouseSource) mResultAdapter
                                .getItem(index);
                        Intent intent = new Intent(RouteSearchListActivity.this,
                                ItemDetailActivity.class);
                        intent.putExtra("caller", "feed");
                        intent.putExtra("origin_id", curItem.mOriginId);
                        intent.putExtra("thumbnail", curItem.mImage);
                        intent.putExtra("commName", curItem.mCommunity);
                        intent.putExtra("city", curItem.mCity);
                        intent.putExtra("address", mAddress);
                        RouteSearchListActivity.this.startActivity(intent);
                        // Marked as read right after the detail screen is started, so the row
                        // shows as read on return.
                        mResultAdapter.markHasRead(curItem.mOriginId, position);
                    }
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Largest number of rows seen on screen at once, starting at 4; a list no longer than
            // this never pages, so a first page that fits on screen triggers no load.
            int maxVisibleItemCount = 4;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                if (visibleItemCount > maxVisibleItemCount)
                    maxVisibleItemCount = visibleItemCount;

                // No paging after the last page is loaded, while a load is running or before any
                // rows are laid out.
                if (mIsEnd || visibleItemCount <= 0 || mIsLoading) {
                    return;
                }

                if (totalItemCount <= maxVisibleItemCount) {
                    return;
                }

                // Fires when the last row becomes visible: with 20 rows and 6 visible from index
                // 14, 14 + 6 = 20 starts the next page.
                if (totalItemCount == (firstVisibleItem + visibleItemCount)) {

                    mNotifyView.setText(R.string.is_loading);
                    mFooter.showLoadMore();

                    // Remembered so that postSearch can set the selection back near the old end of
                    // the list after appending, instead of jumping to the top.
                    selectIndex = totalItemCount;

                    // Set before the thread starts, so startSearchThread keeps selectIndex and
                    // later scroll events are ignored until postSearch clears it.
                    mIsLoading = true;

                    startSearchThread();
                }

            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE, so the empty view keeps its layout while the tip is hidden.
     */
    private void showTips(boolean show) {
        findViewById(R.id.empty_view_child).setVisibility(
                show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Starts one background search for the page at mOffset, or from offset 0 for a pull refresh;
     * when offline it ends any pending load at once.
     */
    private void startSearchThread() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // No thread runs, so postSearch never comes: the load, the refresh and the retry bar
            // are ended here.
            mNotifyView.setClickable(true);
            mIsLoading = false;
            mFooter.hideLoadMore();
            if (mIsPullRefresh) {
                mIsPullRefresh = false;
                mPullList.onRefreshComplete();
            }
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
        } else {

            showTips(false);
            // A page load after scrolling (mIsLoading true) keeps the current list and scroll
            // position. A fresh search returns to the top. Either clears the handler's collected
            // lists, so a failed search adds no rows.
            if (!mIsLoading) {
                selectIndex = 0;
            }
            mSearchHandler.clearAllList();
            int offset = mOffset;
            // A pull refresh reloads the first page without touching mOffset; postSearch then
            // replaces mData and takes the new offset from the handler.
            if (mIsPullRefresh) {
                offset = 0;
            } else {
                updateNotifyBar(NOTIFY_GETTING_HOUSE);
            }

            // A route search with no city falls back to the located city, which is written back
            // into the shared dataBean.
            if (RouteSearchActivity.dataBean.getCity() == null) {
                RouteSearchActivity.dataBean.setCity(RentData
                        .getLocatedCity());
            }
            // The thread gets the handler, the offset and the shared dataBean, and reports back
            // through mSearchHandler to postSearch.
            SearchThread thread = new SearchThread(mSearchHandler, offset,
                    RouteSearchActivity.dataBean, -1L, this);
            thread.start();
        }
    }

    /**
     * Handles the end of a search. Status 0 is success; 1 to 5 and any other value are failures
     * that keep mIsEnd false, so scrolling to the end can try again. A pull refresh drops the old
     * rows first, so the new first page replaces them.
     */
    @Override
    public void postSearch(int status, SearchHandler handler) {
        mNotifyView.setClickable(true);
        boolean showTip = true;
        if (mIsPullRefresh) {
            mIsPullRefresh = false;
            mPullList.onRefreshComplete();
            mData.clear();
        }

        mFooter.hideLoadMore();
        mIsLoading = false;

        switch (status) {
        case 0:
            showTip = false;
            // Paging state comes from the handler: with 20 loaded of 20 total, the offset equals
            // the total and the footer offers to follow the route.
            mTotalItemNumber = mSearchHandler.mTotalNumber;
            mOffset = mSearchHandler.mOffset;
            if (mOffset == mSearchHandler.mTotalNumber) {
                mFooter.showAddFocus();
            }
            // hasMore decides whether scrolling may load another page.
            mIsEnd = mSearchHandler.hasMore() ? false : true;
            // On success the bar shows the work place and travel time rather than a result count.
            updateNotifyBar(NOTIFY_SHOW_ADDRESS);
            break;
        case 1:
            notifyTest = "date is empty";
            mIsEnd = false;
            updateNotifyBar(NOTIFY_TEST);
            break;
        case 2:
            notifyTest = "time out";
            mIsEnd = false;
            updateNotifyBar(NOTIFY_TEST);
            break;
        case 3:
            notifyTest = "api execption";
            mIsEnd = false;
            updateNotifyBar(NOTIFY_TEST);
            break;
        case 4:
            notifyTest = "api quit";
            mIsEnd = false;
            updateNotifyBar(NOTIFY_TEST);
            break;
        case 5:
            notifyTest = "api or client unknow error";
            mIsEnd = false;
            updateNotifyBar(NOTIFY_TEST);
            break;
        default:
            mIsEnd = false;
            updateNotifyBar(NOTIFY_TEST);
            break;
        }
        // Results are appended for both success and failure statuses. Whatever the handler holds
        // is added to mData; after a failure that is nothing, as each search cleared its lists.
        mData.addAll(handler.getHouseList());
        mResultAdapter.setHouseList(mData);
        mResultAdapter.notifyDataSetChanged();
        // Restores the position saved by the scroll listener, or 0 for a fresh search.
        mListView.setSelection(selectIndex);

        // The empty tip appears only after a failed search that left no rows; a successful search
        // with no results keeps it hidden.
        showTips(showTip && mData.isEmpty());
    }

    /**
     * Every type makes the bar visible; a type with no case keeps the old text.
     */
    private void updateNotifyBar(int type) {
        mNotifyView.setVisibility(View.VISIBLE);
        switch (type) {
        case NOTIFY_GETTING_HOUSE:
            mNotifyView.setText(R.string.notify_getting_house);
            break;
        case NOTIFY_SUCCESS:
            String fmt = getString(R.string.notify_itemize_result);
            mNotifyView.setText(String.format(fmt, mTotalItemNumber));
            break;
        case NOTIFY_SERVER_BUSY:
            mNotifyView.setText(R.string.notify_server_busy_and_click_to_retry);
            break;
        case NOTIFY_LOCATING:
            mNotifyView.setText(R.string.notify_locating);
            break;
        case NOTIFY_NETWORK_UNAVAILABLE:
            // When offline, the bar also reveals the empty-view tip with the failure text.
            showTips(true);
            mEmptyTips.setText(R.string.all_list_failed_get_house_tip);
            mNotifyView
                    .setText(R.string.notify_network_unavailable_and_click_to_retry);
            break;
        // The text is the work place, two spaces, then dataBean.getTime() in minutes formatted
        // with the minute string, for example 76 for the slider's one hour sixteen.
        case NOTIFY_SHOW_ADDRESS:
            mNotifyView
                    .setText(RouteSearchActivity.dataBean.getWorkPlace()
                            + "  "
                            + String.format(getString(R.string.minute),
                                    RouteSearchActivity.dataBean.getTime()));
            break;
        case NOTIFY_TEST:
            // Outside test mode a failure shows the same address text as a success; only test mode
            // shows notifyTest.
            if (AllActivity.ENABLE_TEST) {
                mNotifyView
                        .setText(notifyTest);
            } else {
                mNotifyView
                        .setText(RouteSearchActivity.dataBean.getWorkPlace()
                                + "  "
                                + String.format(getString(R.string.minute),
                                        RouteSearchActivity.dataBean.getTime()));
            }
            break;

        default:
            break;
        }
    }

    /**
     * Resets paging in both the activity and the handler and empties the list before searching, so
     * the old rows disappear at once and the new first page loads from offset 0. When no page load
     * is running, startSearchThread also resets selectIndex to 0.
     */
    private void refresh() {
        mOffset = 0;
        mSearchHandler.mOffset = mOffset;
        mSearchHandler.mTotalNumber = 0;
        mData.clear();
        mResultAdapter.notifyDataSetChanged();
        startSearchThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a runnable posted on the list, if one is stored in mTask, so it cannot run after
        // the activity is destroyed.
        if (mTask != null && mListView != null) {
            mListView.removeCallbacks(mTask);
            mTask = null;
        }
    }

    @Override
    public void goFirstList(int resultType) {
        // Called by the pull list to jump back to the first row.
        mListView.setSelection(0);
    }

    @Override
    public void pullToRefresh(int resultType) {
        // Marks the search as a pull refresh; startSearchThread then loads offset 0 and postSearch
        // replaces mData.
        mIsPullRefresh = true;
        startSearchThread();
    }

    private void dismissFilterPopupView() {
        // Closes the filter popup only if it is showing.
        if (mPopupView != null && mPopupView.isShow())
            mPopupView.dismiss();
    }

    @Override
    public void onClick(View v) {
        int key = v.getId();
        switch (key) {
        case R.id.route_search_title:
        case R.id.route_list_filter_bar:
            dismissFilterPopupView();
            break;
        case R.id.route_list_back:
            finish();
            break;
        case R.id.route_list_focus:
            dismissFilterPopupView();
            FollowEntry.addRouteSearchFollow(this, RouteSearchActivity.dataBean);
            break;
        // The filter labels share one PopupView: each switches its type and anchors it to the
        // tapped label, and its dismiss listener applies the filter.
        case R.id.route_list_filter_onfoot:
            mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_TRANSPORT);
            mPopupView.show(mFilterOnFoot);
            break;
        case R.id.route_list_filter_time:
            mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_TIME);
            mPopupView.show(mFilterTime);
            break;
        case R.id.route_list_filter_price:
            mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_PRICE);
            mPopupView.show(mFilterPrice);
            break;
        case R.id.route_list_filter_more:
            mPopupView.setViewType(PopupView.POPUP_VIEW_TYPE_MORE);
            mPopupView.show(mFilterMore);
            break;
        case R.id.route_list_recent_view_bottom_notifybar:
            // The bar stops taking taps until the search ends. postSearch, or the offline branch
            // of startSearchThread, makes it clickable again, so repeated taps start no extra
            // threads.
            mNotifyView.setClickable(false);
            startSearchThread();
            break;
        }
    }
}
