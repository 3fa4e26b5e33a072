/*
 * Lists the followed entries read from FollowEntryDBManager once at creation. The back button
 * finishes the screen, and an empty notice shows when there are no entries. The entries are loaded
 * only in findViews, so entries added or removed while this screen is open are not shown until it
 * is created again.
 */
package com.draratia.android.rent.activity.focus;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.adapter.FollowEntryAdapter;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.db.FollowEntryDBManager;

import java.util.List;

public class FocusLocationListActivity extends AbsActivity {

    // view
    private Button mBackBtn;

    private ListView mListView;

    private FollowEntryAdapter mListViewAdapter;

    private List<FollowEntry> mEntries;

    private View mEmptyNoticeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Rent.stopMapEngine();
        // Window features must be requested before setContentView, because Android rejects them
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.focus_list_activity);

        findViews();
        setListeners();

        // Must run after findViews, which fills mEntries and mEmptyNoticeView; called earlier,
        // both would still be null.
        showOrHideEmptyView();
    }

    private void findViews() {
        FollowEntryDBManager entryDBM = FollowEntryDBManager.getInstance();
        mEntries = entryDBM.query(0, 0);

        mBackBtn = ((Button) findViewById(R.id.focus_location_back_btn));

        mListView = (ListView) findViewById(R.id.left_listview);
        mListViewAdapter = new FollowEntryAdapter(this, mEntries);
        mListView.setAdapter(mListViewAdapter);

        mEmptyNoticeView = findViewById(R.id.empty_view);
        // With an empty view set, the ListView toggles the notice itself whenever the adapter's
        // emptiness changes, in addition to the one-time check in showOrHideEmptyView.
        mListView.setEmptyView(mEmptyNoticeView);
    }

    private void setListeners() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }

        });
    }

    /**
     * Decides from mEntries, the list passed to the adapter at creation, so it matches the list
     * only as it stood then.
     */
    private void showOrHideEmptyView() {
        if (mEntries.isEmpty()) {
            mEmptyNoticeView.setVisibility(View.VISIBLE);
        } else {
            mEmptyNoticeView.setVisibility(View.GONE);
        }
    }
}
