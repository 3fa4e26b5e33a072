/*
 * Runs a paged search for one community's houses. load() starts a SearchThread at mOffset, and
 * postSearch receives the outcome through the SearchHandler: it appends the page to mData,
 * advances mOffset and decides whether more pages remain. The scroll listener calls load() again
 * when the last row is reached, and mIsLoading and mIsEnd keep a second request from starting.
 * showEnd finishes a load that failed or found nothing, using the empty view or a toast depending
 * on whether anything is listed yet.
 */
package com.draratia.android.rent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.adapter.ResultAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.thread.SearchHandler;
import com.draratia.android.rent.thread.SearchThread;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.ResultFooter;

import java.util.ArrayList;

/**
 * The houses of one community, started from the map bubble or the community screen with the
 * community's "keyword" (name), "group_id", "city" and "address". Pages of 20 load as the list is
 * scrolled to its end; a tapped house opens ItemDetailActivity, marked as coming from here.
 */
public class ResultActivity extends LoadingActivity implements SearchHandler.SearchHandlerListener {

    private ResultAdapter mAdapter;
    private ResultFooter mFooter;
    private ListView mListView;
    private View mProgress;
    private TextView mEmptyView;
    private SearchHandler mSearchHandler;
    /**
     * All pages loaded so far, in order; the adapter is given this same list after each page.
     */
    private final ArrayList<HouseSource> mData = new ArrayList<HouseSource>();
    private String mName;
    private String mCity;
    private String mAddress;
    private long mGroupId;
    /**
     * Offset sent with the next request. It changes only after a successful page, taking the value
     * the handler reports, so a failed page is requested again at the same offset.
     */
    private int mOffset = 0;
    /**
     * True from the start of a request until postSearch or showEnd. The scroll listener fires on
     * every scroll step, and this flag stops it from starting overlapping requests.
     */
    private boolean mIsLoading = false;
    /**
     * Set when the handler reports no more pages, or by showEnd when nothing is listed, so that
     * scrolling stops requesting.
     */
    private boolean mIsEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_activity);

        Intent intent = getIntent();
        mName = intent.getStringExtra("keyword");
        mGroupId = intent.getLongExtra("group_id", 0);
        mAddress = intent.getStringExtra("address");
        mCity = intent.getStringExtra("city");
        // A starter may leave out the city; the current city is used then.
        if (mCity == null) {
            mCity = RentData.getCurrentCity(this);
        }

        ((TextView) findViewById(R.id.result_title)).setText(mName);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mProgress = findViewById(R.id.result_view_progress);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        // A tap on the empty or failure text searches again from the start.
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmptyView.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
                // showEnd marked the list as ended; clearing the flag lets scrolling load further
                // pages once this retry succeeds.
                mIsEnd = false;
                load();
            }
        });
        mListView = (ListView) findViewById(R.id.result_view_list);
        mFooter = new ResultFooter(this);
        mListView.addFooterView(mFooter.getFootView(), null, false);
        mFooter.hideLoadMore();
        mFooter.hideAddFocus();
        mFooter.setOnClickAciton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowEntry.addCommunityFollow(ResultActivity.this, mName);
            }
        });
        mAdapter = new ResultAdapter(this, 0);
        addLifeCycleMonitor(mAdapter);
        mListView.setAdapter(mAdapter);
        mSearchHandler = new SearchHandler(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer comes after the adapter rows, so its position equals the adapter
                // count and a tap on it is ignored here.
                if (position < mAdapter.getCount()) {
                    HouseSource hs = (HouseSource) mAdapter.getItem(position);
                    // The house is recorded as read by its origin id and position before the
                    // detail screen opens.
                    mAdapter.markHasRead(hs.mOriginId, position);
                    // The detail screen gets the house's origin id, thumbnail and community name,
                    // plus this list's address and city; caller and bundle_destination tell it
                    // where it was opened from.
                    Intent intent = new Intent(ResultActivity.this, ItemDetailActivity.class);
                    intent.putExtra("origin_id", hs.mOriginId);
                    intent.putExtra("thumbnail", hs.mImage);
                    intent.putExtra("commName", hs.mCommunity);
                    intent.putExtra("address", mAddress);
                    intent.putExtra("city", mCity);
                    intent.putExtra("caller", "itemize");
                    intent.putExtra("bundle_destination", "ResultActivity");
                    startActivity(intent);
                    MobClickCombiner.onEvent(ResultActivity.this, "community", "click_item");
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Example: 20 houses plus the footer make total 21; with first 14 and visible 7
                // the end is reached and the next page loads. The empty check keeps the lone
                // footer of an empty list from triggering loads, and the two flags keep repeated
                // scroll events from stacking requests.
                if (!mIsEnd && !mIsLoading && visible > 0 && !mData.isEmpty()
                        && first + visible == total) {
                    mFooter.showLoadMore();
                    load();
                }
            }
        });
        load();
    }

    private void load() {
        // Without a network no request starts; showEnd reports it, as the empty view's text when
        // nothing is listed yet.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showEnd(R.string.network_unavailable);
            return;
        }
        mIsLoading = true;
        // postSearch appends the handler's whole house list to mData, so the handler's lists are
        // cleared before each new page.
        mSearchHandler.clearAllList();
        new SearchThread(this, mSearchHandler, mCity, mGroupId, mOffset).start();
    }

    @Override
    public void postSearch(int state, SearchHandler handler) {
        if (state != SearchHandler.SEARCH_STATE_SUCCEED) {
            // A failed later page is tried again on the next scroll to the end.
            showEnd(R.string.load_failed);
            return;
        }
        mIsLoading = false;
        mProgress.setVisibility(View.GONE);
        mFooter.hideLoadMore();
        // The new page is appended, mOffset takes the handler's next offset, and hasMore decides
        // whether paging ends.
        mData.addAll(handler.getHouseList());
        mOffset = handler.mOffset;
        mIsEnd = !handler.hasMore();
        mAdapter.setHouseList(mData);
        mAdapter.notifyDataSetChanged();
        // A successful search with no houses at all shows the no-result text. A finished list that
        // is not empty shows the follow-community footer instead.
        if (mData.isEmpty()) {
            showEnd(R.string.info_no_result);
        } else if (mIsEnd) {
            mFooter.showAddFocus();
        }
    }

    /**
     * Stops loading; with nothing listed the text is shown in place of the list, otherwise as a
     * toast.
     */
    private void showEnd(int textId) {
        mIsLoading = false;
        mProgress.setVisibility(View.GONE);
        mFooter.hideLoadMore();
        // With nothing listed, mIsEnd stops scroll paging until the empty view is tapped. With
        // rows listed, mIsEnd is left alone so the next scroll to the end retries.
        if (mData.isEmpty()) {
            mIsEnd = true;
            mEmptyView.setText(textId);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            CommonTools.showToast(this, textId);
        }
    }
}
