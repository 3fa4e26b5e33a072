/*
 * Shows the user's saved listings in one list with three tabs (favourites, call records, read
 * records), each tied to a DetailData type code held in mDataFlag. onCreate builds the views and
 * an adapter already filtered to favourites. onResume decides whether the adapter must reload from
 * DetailDBManager, while tab clicks only refilter it. The static sFirstEnterMyTab lets at most one
 * resume per process skip the reload. Long-pressing a row asks for confirmation and then hands the
 * row's id to the adapter, and a tap opens ItemDetailActivity.
 */
package com.draratia.android.rent.activity.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.housedetail.ItemDetailActivity;
import com.draratia.android.rent.adapter.FavouriteListAdapter;
import com.draratia.android.rent.data.DetailData;
import com.draratia.android.rent.db.DetailDBManager;

import java.util.List;

public class MyHistoryActivity extends AbsActivity implements View.OnClickListener{
    
    /**
     * Static, so it stays true for later instances in the same process; once it is true, every
     * resume reloads.
     */
    private static boolean sFirstEnterMyTab = false;         // first entry into the tab
 
    private int mDataFlag = 4;             // current detail data type, default is 4 (collected)
    
    private ImageView mEmptyImage;
    private ImageView mEmptyImageOther;
    private TextView mCallRec;
    private TextView mFavorite;
    private TextView mReadRec;
    private TextView mEmptyTipTop;
    private TextView mEmptyTip;
    private TextView mEmptyTipOther;
    private ListView mListView;
    
    private FavouriteListAdapter mFavouriteListAdapter;
    private boolean mIsEditing;
    private View mEmptyView;
    private View mEmptyViewOther;
    
    /**
     * Id of the last tab button handled by onClick. It starts at 0, so the first click on any tab,
     * even the preselected favourites, is processed, while repeat clicks on the same tab are
     * ignored.
     */
    private int mLastViewId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_history_tab);
        initViews();
    }
    
    @Override
	protected void onResume() {
		super.onResume();		
		// Reload decision, for example: with favourites present, the returned list is emptied and
		// the adapter reloads. With no favourites and three read records on the first resume,
		// while the flag is still false, the flag is set and the reload is skipped because
		// onCreate has just loaded. With no favourites and no read records, the adapter reloads.
		List<DetailData> favourites = DetailDBManager.getInstance().getSpecifiedDetailData(4);
		if(favourites != null && !favourites.isEmpty()){
			favourites.clear();
			sFirstEnterMyTab = true;
			refresh();
		}else{
			// Reached when the favourites query gave null or an empty list.
			List<DetailData> readRecords = DetailDBManager.getInstance().getSpecifiedDetailData(1);
			if (readRecords == null || readRecords.isEmpty() || sFirstEnterMyTab) 				
				refresh();
			else{
				readRecords.clear();
				sFirstEnterMyTab = true;
			}
		}            
    }

	/**
	 * Order matters: reload from storage first, then filter by mDataFlag. Otherwise the adapter
	 * would filter stale data.
	 */
	private void refresh() {
		sFirstEnterMyTab = true;	// so only the first resume, right after onCreate loaded the list, can skip
		mFavouriteListAdapter.refreshListData();
        mFavouriteListAdapter.changeData(mDataFlag);
	}

	/**
	 * Runs from onCreate, before any onResume, so mFavouriteListAdapter exists by the time refresh
	 * uses it.
	 */
	private void initViews() {
        mEmptyImage = (ImageView) findViewById(R.id.empty_view_image);
        mEmptyImageOther = (ImageView) findViewById(R.id.empty_view_image_other);
        mFavorite = (TextView) findViewById(R.id.my_history_favorite_btn);
        mCallRec = (TextView) findViewById(R.id.my_history_call_rec_btn);
        mReadRec = (TextView) findViewById(R.id.my_history_read_rec_btn);
        mEmptyTipTop = (TextView) findViewById(R.id.empty_view_tip_top);
        mEmptyTip = (TextView) findViewById(R.id.empty_view_tip);
        mEmptyTipOther = (TextView) findViewById(R.id.empty_view_tip_other);
        
        mFavorite.setOnClickListener(this);
        // Favourites is the default tab, which matches mDataFlag = 4.
        mFavorite.setSelected(true);
        mCallRec.setOnClickListener(this);
        mReadRec.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.my_history_listview);
        mEmptyView = findViewById(R.id.my_history_empty_view);
        mEmptyViewOther = findViewById(R.id.my_history_empty_view_other);
        
        // The favourites tab starts with mEmptyView as the list's empty view; onClick swaps in
        // mEmptyViewOther for the other two tabs.
        mListView.setEmptyView(mEmptyView);
        mFavouriteListAdapter = new FavouriteListAdapter(MyHistoryActivity.this);
        // Filtering before setAdapter means the first layout already shows favourites.
        mFavouriteListAdapter.changeData(mDataFlag);
        mListView.setAdapter(mFavouriteListAdapter);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {

                // Guards against positions outside the list before the cast. Returns true once the
                // delete dialog is shown, so the release does not also open the detail screen.
                if (position < listView.getCount() && position >= 0) {
                    DetailData data = (DetailData) listView.getItemAtPosition(position);
                    handleCalledItemLongClick(data.mId);
                    return true;
                }
                return false;
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyHistoryActivity.this,
						ItemDetailActivity.class);
				// Takes the row straight from the adapter at this position. The extras carry its
				// id, community name and city, and caller is "fav" whichever tab is active.
				DetailData detail = (DetailData)mFavouriteListAdapter.getItem(position);
				intent.putExtra("origin_id", detail.mId);
				intent.putExtra("caller", "fav");
				intent.putExtra("commName", detail.mCommName);
				intent.putExtra("city", detail.mCity);
				startActivityForResult(intent, 1234);
			}
		});
    }
	
    /**
     * mDataFlag values: 4: collectList. 2: call Records. 1: read Records
     */

	@Override
	public void onClick(View v) {
		
		int key = v.getId();
		if(mLastViewId != key){
			mLastViewId = key;
			
			// Each case swaps which empty view is visible and attached, selects one button, sets
			// the matching artwork and tips, and picks the type code. Only the favourites empty
			// view also gets a top tip.
			switch (key) {
				case R.id.my_history_favorite_btn:
				{
					mEmptyViewOther.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
					mListView.setEmptyView(mEmptyView);
					
					mFavorite.setSelected(true);
					mCallRec.setSelected(false);
					mReadRec.setSelected(false);
					
					mEmptyImage.setImageDrawable(getResources().getDrawable(R.drawable.no_collects));
					mEmptyTip.setText(R.string.mine_no_collect_house_tip);
					mEmptyTipTop.setText(R.string.mine_no_collect_house_tip_top);
					
					mDataFlag = 4;
					break;
				}
				case R.id.my_history_call_rec_btn:
				{
					mEmptyView.setVisibility(View.GONE);
					mEmptyViewOther.setVisibility(View.VISIBLE);
					mListView.setEmptyView(mEmptyViewOther);
					
					mFavorite.setSelected(false);
					mCallRec.setSelected(true);
					mReadRec.setSelected(false);
					
					mEmptyImageOther.setImageDrawable(getResources().getDrawable(R.drawable.no_call));
					mEmptyTipOther.setText(R.string.mine_no_call_house_tip);
					
					mDataFlag = 2;
					break;
				}
				case R.id.my_history_read_rec_btn:
				{
					mEmptyView.setVisibility(View.GONE);
					mEmptyViewOther.setVisibility(View.VISIBLE);
					mListView.setEmptyView(mEmptyViewOther);
					
					mFavorite.setSelected(false);
					mCallRec.setSelected(false);
					mReadRec.setSelected(true);
					
					mEmptyImageOther.setImageDrawable(getResources().getDrawable(R.drawable.no_read));
					mEmptyTipOther.setText(R.string.mine_no_read_house_tips);
					
					mDataFlag = 1;
					break;
				}
				// An unknown id still updates mLastViewId and refilters with the unchanged flag.
				default:
						break;
			}
			// Both branches end in changeData(mDataFlag); afterEditing first clears edit mode and
			// refills the other data.
			if (mIsEditing) {
	            afterEditing();
	        } else {
	            mFavouriteListAdapter.changeData(mDataFlag);
	        }
		}
	}
	
	/**
	 * Leaves edit mode, refills the adapter's other data, and shows the current mDataFlag set
	 * again.
	 */
	private void afterEditing() {
		mIsEditing = false;
		mFavouriteListAdapter.setEdit(null, mIsEditing);
		mFavouriteListAdapter.fillOtherData();
		mFavouriteListAdapter.changeData(mDataFlag);
	}

    /** remove item */
    private void handleCalledItemLongClick(final long id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tip).setMessage(R.string.whether_delete_myhistory);
       
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	mFavouriteListAdapter.cancleDataTypeFlag(id);
                mFavouriteListAdapter.notifyDataSetChanged();
                // notifyDataSetChanged redraws right away. afterEditing then rebuilds the data for
                // mDataFlag.
                afterEditing();
            }
        });
         // The negative button has no listener, so cancelling only closes the dialog and leaves
         // the adapter untouched.
         builder.setNegativeButton(R.string.cancel, null);
         builder.show();       
    }
}
