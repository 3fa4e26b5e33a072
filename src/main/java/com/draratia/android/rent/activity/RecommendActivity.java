/*
 * Shows a list of Banner entries passed in through the Intent, and on a tap records an analytics
 * event and runs the banner's app by package name with its download URL. init reads the list,
 * gives it to the adapter and wires item taps; onDestroy cancels the TaskInfo that init creates.
 */
package com.draratia.android.rent.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.TaskInfo;
import com.draratia.android.common.util.ToolUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.adapter.RecommentAdapter;
import com.draratia.android.rent.data.Banner;

import java.util.HashMap;
import java.util.List;

public class RecommendActivity extends LoadingActivity {
	
	static final String TAG = "BaseRecommendActivity";

	protected List<Banner> bannerList;
	
	protected List<Banner> entryList;
	protected HashMap<String,Integer> tagNumberMap = new HashMap<String,Integer>();

	private RecommentAdapter mListAdapter;
	private ListView mListContainer;
	private TaskInfo mTaskInfo;

	private int mBannerIndex = 0;

	/**
	 * Ten megabytes: 1024 × 1024 × 10 = 10485760 bytes.
	 */
	public static final int MAX_IMAGE_SIZE = 1024 * 1024 * 10;
	
	public View.OnClickListener mBannerClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			RecommendActivity.this.handleBannerClicked(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_activity);
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mTaskInfo is created in init during onCreate, so it is set by the time this runs.
		mTaskInfo.setCanceled();
	}
	
	protected void init(){
		
		View backView = findViewById(R.id.back);
		if (backView != null){
			backView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		// The caller must put a Bundle under "Lbundle" that holds a Parcelable list under "list".
		entryList = this.getIntent().getBundleExtra("Lbundle").getParcelableArrayList("list");
		
		mTaskInfo = new TaskInfo();
		mListAdapter = new RecommentAdapter(this,entryList);
		mListContainer = (ListView) findViewById(R.id.list_container);
		mListContainer.setAdapter(mListAdapter);
		mListContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter was given this same entryList, so a row's position indexes the
				// Banner it shows.
				onBannerClicked(entryList.get(position));
			}
		});
	}
	

	void onBannerClicked(Banner whichBanner)
	{
		MobClickCombiner.onEvent(this, "recommend", "app_recommend_" + whichBanner.name);
		String url = whichBanner.downloadUrl;
		// The download URL is passed along with the package name to runApplication.
		ToolUtils.runApplication(this, whichBanner.packageName, url);
	}

	void handleBannerClicked(View v)
	{
		// Reads the banner at mBannerIndex, which starts at 0, from bannerList rather than
		// entryList.
		Banner whichBanner = bannerList.get(mBannerIndex);
		onBannerClicked(whichBanner);
	}
	
	protected List<Banner> setupDefaultBanner() {
		return null;
	}
}
