/*
 * Shows the full detail screen for one rental listing, identified by the origin id in the
 * launching intent. dealOriginId reads the intent extras and then takes one of two paths. If
 * DetailDBManager already holds the record, showRentDetail renders it at once. Otherwise a
 * DetailThread runs, and its DetailDataHandler calls back statusChanged, which caches the
 * downloaded record and then renders it. showRentDetail fills the views and wires the favourite,
 * share, map, community, call and message handlers; the community lookup runs a SearchThread whose
 * result arrives in postSearch. The downLoadedHouse flag is set once a detail has been rendered,
 * and it decides whether leaving the screen deletes the id from ReadHouseDBManager.
 */
package com.draratia.android.rent.activity.housedetail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.ui.view.DotIndicatorView;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.community.CommunityDetailActivity;
import com.draratia.android.rent.adapter.ImageAdapter;
import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.data.DetailData;
import com.draratia.android.rent.data.HouseFilter;
import com.draratia.android.rent.db.DetailDBManager;
import com.draratia.android.rent.db.ReadHouseDBManager;
import com.draratia.android.rent.thread.DetailDataHandler;
import com.draratia.android.rent.thread.DetailListener;
import com.draratia.android.rent.thread.DetailThread;
import com.draratia.android.rent.thread.SearchHandler;
import com.draratia.android.rent.thread.SearchThread;
import com.draratia.android.rent.tools.CommonTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives two asynchronous callbacks: statusChanged from DetailDataHandler when the detail
 * download ends, and postSearch from SearchHandler when the community search ends.
 */
public class ItemDetailActivity extends LoadingActivity implements SearchHandler.SearchHandlerListener,
                DetailListener {
    /**
     * Intent extra key read into mCaller by dealOriginId; the CALLER_* constants below are values
     * a launcher can put under it.
     */
    public static final String BUNDLE_CALLER = "caller";
    public static final String CALLER_LIST = "list";
    public static final String CALLER_DIAL = "dial";
    public static final String CALLER_MAP = "map";
    public static final String CALLER_FAV = "fav";
    public static final String CALLER_ITEMIZE = "itemize";
    public static final String CALLER_SUBSCRIPTION = "feed";
    /**
     * Intent extra key for a community name; dealOriginId reads it, and it overrides the stored
     * name only when it is longer than one character.
     */
    public static final String DETAIL_COMM_NAME = "commName";
    public static final String DETAIL_IMAGES = "detail_images";
    public static final String DETAIL_THUMBNAIL = "detail_thumbnail";
    public static final String DETAIL_DOWN_PIC_NAME_MSG_KEY = "pic_name";
    public static final String DETAIL_DOWN_PIC_ERROR = "error";
    public static final String DETAIL_DOWN_PIC_SUCCESS = "success";
    /**
     * Static, so it is shared by every instance and outlives the activity; postSearch clears it on
     * each result and replaces it with the handler's community list.
     */
    public static List<Community> mCommList = new ArrayList<Community>();
    private SearchHandler mSearchHandler;
    /**
     * Codes compared against DetailData.mRentType in showInfo; any other value leaves the rent
     * type text as the layout default.
     */
    private static final int RENT_RENTTYPE_RENT_ALL = 0;
    private static final int RENT_RENTTYPE_RENT_PART = 1;
    /**
     * Community name from the intent; null or a single character means the detail's own name is
     * kept.
     */
    private String mCommName = null;
    /**
     * City from the intent, replaced by RentData's current city when absent, so it is non-null
     * after dealOriginId.
     */
    private String mCity = null;

    /**
     * Read from the "origin_id" extra, defaulting to 0; any value <= 0 makes dealOriginId show an
     * error and finish.
     */
    private long mOriginId;

    private DetailDataHandler mDetailDataHandler;
    private TextView mSourcePhoneNum;
    private View mSendMsgImageView;

    private View mCallPicImage;
    private LinearLayout mCommunityLayout;
    private ProgressDialog mProgressDialog;

    private ScrollView mContentScrollView;

    private DetailData mDetailData;

    private View mBackView;
    protected String mCaller = "unknown";

    /**
     * -1 marks "no location"; initWebView copies the detail's coordinates here, and both map
     * handlers refuse any value <= 0.
     */
    private double mLatitude = -1;
    private double mLongitude = -1;
    /**
     * Address from the intent; statusChanged uses it when the downloaded address is blank, and the
     * navigation button passes it on.
     */
    private String mCommunityAddress;

    /**
     * True only when the "bundle_destination" extra equals "ResultActivity"; postSearch turns it
     * into destination code 1002 instead of 1003.
     */
    private boolean mFromHouseList = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_detail_activity);
        // Reset before dealOriginId, because dealOriginId may render a cached detail synchronously
        // and set the flag to true.
        downLoadedHouse = false;
        // This can finish the activity on a bad id, but onCreate still goes on to wire the back
        // view.
        dealOriginId();
        
        mBackView = findViewById(R.id.back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // When no detail was rendered (the download is pending or failed, or there was no
                // network), the origin id is deleted from ReadHouseDBManager before leaving.
                if(!downLoadedHouse){
                    ReadHouseDBManager.getInstance().delete(mOriginId);
                }
                finish();
            }
        });
    }
    
    /**
     * Hardware back does the same cleanup as the on-screen back view; the event is still passed to
     * super after finish().
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(!downLoadedHouse){
                ReadHouseDBManager.getInstance().delete(mOriginId);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void statusChanged(boolean isSuccess) {
        if (isSuccess) {
            try {
                // insert the download rent data into DB, and show DetailData by
                // the origin id
                mDetailData = mDetailDataHandler.getDetailDataList().get(0);
                // trim() makes an address of only spaces count as blank, so "  " is replaced by
                // the intent's address as well.
                if (mDetailData.mAddress == null || mDetailData.mAddress.trim().length() == 0) {
                    mDetailData.mAddress = mCommunityAddress;
                }
                if (mCommName != null && mCommName.length() > 1) {
                    mDetailData.mCommName = mCommName;
                }
                mDetailData.mCity = mCity != null ? mCity : RentData
                                .getCurrentCity(ItemDetailActivity.this);
                mDetailData.mThumbnail = getIntent().getStringExtra("thumbnail");
                // Stored before rendering, so showRentDetail's read-marking and the favourite
                // toggle find the row in the database by origin id.
                DetailDBManager.getInstance().insertDetailData(mDetailData);
                showRentDetail(mDetailData);
               
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            CommonTools.showToast(this, R.string.download_error);
        }
    }
    
    /**
     * False until showRentDetail starts; the back handlers use it to decide whether to delete the
     * read record.
     */
    private boolean downLoadedHouse = false;

    /**
     * Reads every intent extra into fields and chooses among three cases. An invalid id gives a
     * toast and finish. A cached record is rendered directly, with only the community name
     * override applied. With no cached record, the download starts if the network is up; otherwise
     * a toast is shown and the screen stays in its loading layout.
     */
    private void dealOriginId() {
        Intent intent = getIntent();
        mCaller = intent.getStringExtra(BUNDLE_CALLER);
        mFromHouseList = false;
        Bundle extras = intent.getExtras();
        if(extras != null){
            if(extras.containsKey("bundle_destination")&&extras.getString("bundle_destination").equals("ResultActivity"))
            {
                mFromHouseList = true;
            }
        }
        mCommunityAddress = intent.getStringExtra("address");
        mOriginId = intent.getLongExtra("origin_id", 0);
        mCommName = intent.getStringExtra(DETAIL_COMM_NAME);
        mCity = intent.getStringExtra("city");
        mCity = mCity != null ? mCity : RentData.getCurrentCity(ItemDetailActivity.this);
        // A missing "origin_id" extra yields 0 from getLongExtra, so it lands here as well.
        if (mOriginId <= 0) {
            CommonTools.showToast(this, R.string.source_detail_start_error);
            finish();
        } else {
            // try to get the DetailData from DB
            DetailDBManager ddbm = DetailDBManager.getInstance();
            mDetailData = ddbm.getDetailDataByOriginId(mOriginId);
            if (mDetailData != null) {
                if (mCommName != null && mCommName.length() > 1) {
                    mDetailData.mCommName = mCommName;
                }
                try {
                    showRentDetail(mDetailData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no cache and no network nothing is downloaded; downLoadedHouse stays false,
                // so backing out deletes the read record.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    CommonTools.showToast(this, R.string.network_unavailable);
                    return;
                } else {
                    // no record in DB, make the request and show the rent
                    // detail
                    // view
                	downloadRentDetail(mOriginId);
                }
            }
        }
    }

    /**
     * Sets downLoadedHouse first, so the read record is kept even if a later step throws. Callers
     * must assign mDetailData before calling, because initWebView, the share button and the
     * gallery read mDetailData rather than the detail parameter. Both callers set it to the same
     * object.
     */
    private void showRentDetail(DetailData detail) throws Exception {
        downLoadedHouse = true;
        int type = detail.mType;
        // mark the house as read if its id is in the read list
        if (type != 6) {
            List<Long> readIdList = ReadHouseDBManager.getInstance().getAll();
            if(readIdList != null){
                for(long id : readIdList){
                    if(id == detail.mId){
                        detail.mType = 6;
                        detail.mDataType |= 1;
                        DetailDBManager.getInstance().insertDetailData(detail);
                        break;
                    }
                }
                readIdList.clear();
            }
        }
        initWebView();
        // The progress bar and the content scroll view swap visibility here, so the content only
        // appears once a detail is being filled in.
        View progressbar = findViewById(R.id.content_pb);
        progressbar.setVisibility(View.GONE);
        mContentScrollView = (ScrollView) findViewById(R.id.content_scrollview);
        mContentScrollView.setVisibility(View.VISIBLE);
        mShareButton = (Button)findViewById(R.id.btn_item_detail_share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSharePopView(v);				
			}
		});
        // favourite toggle
        mFollowView = (TextView) findViewById(R.id.follow);
        // The initial selected state comes from the stored mDataType; after that, only the click
        // handler below changes it.
        setFollowTextStr();
        mFollowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailDBManager ddbm = DetailDBManager.getInstance();
                // The toggle returns the record's new data type, which decides which toast is
                // shown. Array entry 0 is used when the favourite is removed and entry 1 when it
                // is added. Entry 2, with a 2000 ms toast, is used only on the first add, tracked
                // by the static RentData.FIRST_ADD_FAVOR.
                int result = ddbm.changeFavouriteStatusByOriginId(mOriginId);
                String[] array = getResources().getStringArray(R.array.favourite_called_status);
                if (DetailData.checkDataType(result, 4)) {
                    MobClickCombiner.onEvent(ItemDetailActivity.this, "house", "favorite");
                    if(RentData.FIRST_ADD_FAVOR){
                        RentData.FIRST_ADD_FAVOR = false;
                        CommonTools.showToast(ItemDetailActivity.this, array[2], 2000);
                    }else{
                        CommonTools.showToast(ItemDetailActivity.this, array[1], 1000);
                    }
                    mFollowView.setSelected(true);
                } else {
                    MobClickCombiner.onEvent(ItemDetailActivity.this, "house", "not_favorite");
                    CommonTools.showToast(ItemDetailActivity.this, array[0], 1000);
                    mFollowView.setSelected(false);
                }
                // The database is closed after each toggle, so the next toggle gets the instance
                // again.
                ddbm.closeDatabase();
            }
        });
        TextView titleTV = (TextView) findViewById(R.id.source_detail_article_title);
        String rdTitle = detail.mTitle;
       
        if (rdTitle != null) {
            titleTV.setText(rdTitle);
        }
        TextView sourcePublishTime = (TextView) findViewById(R.id.source_detail_publish_time);
        String publishTimeStr = detail.mPublishTime;
        
        if (publishTimeStr != null) {
            String publishTimeFormat = getResources().getString(
                    R.string.source_detail_publish_time);
            // The publish time is a string of seconds that may have a fraction; multiplying by
            // 1000 gives milliseconds, e.g. "12.5" becomes 12500. The pattern below formats it in
            // the default time zone.
            long millis = (long)(Double.valueOf(publishTimeStr)*1000);
            Date d = new Date(millis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String time = sdf.format(d);
            publishTimeFormat = String.format(publishTimeFormat, time);
            sourcePublishTime.setText(publishTimeFormat);
        }

        TextView sourceFromSite = (TextView) findViewById(R.id.source_detail_from_site);
        String fromSiteStr = detail.mFromSite;
        if (fromSiteStr != null) {
            String fromSiteFormat = getResources().getString(R.string.source_detail_from_site);
            fromSiteFormat = String.format(fromSiteFormat, fromSiteStr);
            sourceFromSite.setText(fromSiteFormat);
        }
        
        showInfo(detail);

        // A single image is kept even if it is a thumbnail. With more images, every URL containing
        // "thumb" is dropped, e.g. [a_thumb, a, b_thumb] leaves [a]. If all are thumbnails the
        // list is empty and the image container stays hidden.
        List<String> images = new ArrayList<String>();
        if (detail.mImages.length == 1) {
            images.add(detail.mImages[0]);
        } else {
            String flag = "thumb";
            for (String image : detail.mImages) {
                if (!image.contains(flag)) {
                    images.add(image);
                }
            }
        }
        // Also requires the first URL to be non-empty, so a lone "" image does not show an empty
        // gallery.
        if (!images.isEmpty() && images.get(0).length() > 0) {
            View container = findViewById(R.id.image_container);
            container.setVisibility(View.VISIBLE);
            ImageAdapter adapter = new ImageAdapter(this, images, mOriginId);
            // The adapter is registered with the activity's lifecycle monitor, so it receives the
            // activity's lifecycle events.
            this.addLifeCycleMonitor(adapter);
            mDotView = (DotIndicatorView)container.findViewById(R.id.dot_imageview);
            Gallery gallery = (Gallery) container.findViewById(R.id.gallery);
            gallery.setAdapter(adapter);
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        MobClickCombiner.onEvent(ItemDetailActivity.this, "house", "image_detail");
                        // Any tap opens the full-screen gallery built from the whole mDetailData.
                        showDetailGallery(pos);
                    }
                });
            int maxImageNum = images.size();
            // One dot per kept image; each gallery selection moves the highlighted dot to the
            // selected position.
            mDotView.setSize(maxImageNum);
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    mDotView.setCurrentPos(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }

        // share and navigate
        mShareLayout = (LinearLayout) findViewById(R.id.share_house);
        mMapNavigator = (LinearLayout) findViewById(R.id.map_navigate);
        mStaticMapWebView = (WebView) findViewById(R.id.staticmap);
        
        // Both setups capture this detail in their listeners, and they need the three fields
        // assigned just above.
        setUpShareHouse(detail);
        setUpMapNavigation(detail);

        TextView sourceContent = (TextView) findViewById(R.id.source_detail_text_content);
        String contentStr = detail.mAbstract;
        if (contentStr != null && contentStr.length() > 0) {
            sourceContent.setText(contentStr);
        } else {
            sourceContent.setText(R.string.abstract_not_available);
        }

        TextView communityName = (TextView) findViewById(R.id.location_community_name_tv);
        mCommunityLayout = (LinearLayout) findViewById(R.id.location_total_layout);
        // With a community name, the row shows the arrow and a tap starts the community search.
        // Without one, a placeholder is shown, the arrow is hidden and no listener is set.
        if (detail.mCommName != null && !detail.mCommName.equals("")) {
            communityName.setText(detail.mCommName);
            ImageView arrow = (ImageView) findViewById(R.id.source_detail_community_arrow_pic);
            arrow.setVisibility(ImageView.VISIBLE);
            mCommunityLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobClickCombiner.onEvent(ItemDetailActivity.this, "house", "community");
                    // A new dialog is built for each tap. startSearchCommunity shows it after
                    // starting the thread, and postSearch cancels it. Because it is cancelable,
                    // the user can dismiss it without stopping the search.
                    mProgressDialog = new ProgressDialog(ItemDetailActivity.this);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage("小区信息加载中...");
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ssl_progressbar_lightgreen));
                    mProgressDialog.setCancelable(true);
                    startSearchCommunity();
                }
            });
        } else {
            communityName.setText(getString(R.string.no_community));
            ImageView arrow = (ImageView) findViewById(R.id.source_detail_community_arrow_pic);
            arrow.setVisibility(ImageView.INVISIBLE);
        }
        int callNumOfTimes = detail.mCalledTimes;
        // The called-times row stays hidden unless the count is positive; the count is turned into
        // a string for the %s-style format.
        if (callNumOfTimes > 0) {
            View container = findViewById(R.id.called_times_container);
            container.setVisibility(View.VISIBLE);
            TextView sourceCalledNumberOfTimes = (TextView) findViewById(R.id.source_recent_called_number_of_times);
            String fmt = getString(R.string.source_detail_custom_called_num);
            sourceCalledNumberOfTimes.setText(String.format(fmt, callNumOfTimes + ""));
        }

        // Runs last, because it fills the bottom contact bar and the phone handlers from this
        // detail.
        dealButtonView(detail);
    }

    /**
     * These view fields are assigned in showRentDetail and read by its listeners and by
     * setFollowTextStr.
     */
    private TextView mFollowView;
    private LinearLayout mShareLayout;
    private LinearLayout mMapNavigator;
    private WebView mStaticMapWebView;

	private Button mShareButton;

	private DotIndicatorView mDotView;
    
    
	/**
	 * Builds a static map image URL with the centre and the marker both at longitude,latitude. The
	 * size is derived from the screen: the width is the display width minus 24dp, and the height
	 * is 186dp. For example, on a 1080-pixel display where 24dp is 72 px, the width is 1008. It
	 * also copies the coordinates into mLatitude and mLongitude for the map handlers.
	 */
	private void initWebView() {
		WebView chart = (WebView)findViewById(R.id.staticmap);
		chart.setInitialScale(100);
		WindowManager manager = getWindowManager();
		Display display = manager.getDefaultDisplay();
		int height = (int) UIUtils.dip2Px(this, 186);
		int width = display.getWidth() - (int) UIUtils.dip2Px(this, 24);
		mLatitude = mDetailData.mLatitude;
		mLongitude = mDetailData.mLongitude;
		// A coordinate of 0 or less counts as missing; the whole map block is then hidden, and the
		// map handlers will show the "unable to navigate" toast.
		if(mLatitude > 0 && mLongitude > 0){
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("http://api.map.baidu.com/staticimage?")
				.append("center=")
				.append(mLongitude)			
				.append(",")
				.append(mLatitude)
				.append("&width=")
				.append(width)
				.append("&height=")
				.append(height)
				.append("&zoom=16")
				.append("&markers=")
				.append(mLongitude)
				.append(",")
				.append(mLatitude)
				.append("&markerStyles=L,C,68B600|FFFFFF");
			String url = urlBuilder.toString();
			chart.loadUrl(url);
			Rent.log(url);	
		}else{
			findViewById(R.id.staticmap_total_layout).setVisibility(View.GONE);
		}
	}

    /**
     * Shows the contact line only when both the agency status and the contact person have at least
     * two characters. The literal "中介" is shown as "经纪人". When the line is hidden, fillPhoneNumber
     * is told to enlarge the phone text instead.
     */
    private void dealButtonView(DetailData detail) {
        TextView sourceContact = (TextView) findViewById(R.id.source_recent_contact);
        String bottomStrFormat = getResources()
                .getString(R.string.source_detail_bottom_contact);
        boolean agencyVisible = true;
        String agency = detail.mAgencyStatus;
        if (agency == null || agency.length() < 2 || detail.mContactPerson == null
                || detail.mContactPerson.length() < 2) {
            agencyVisible = false;
        }
        if (!agencyVisible) {
            sourceContact.setVisibility(View.GONE);
        } else {
            if(detail.mAgencyStatus.equals("中介")){
                agency = "经纪人";
            }
            String bottomContactStr = String.format(bottomStrFormat, agency,
                    detail.mContactPerson);
            sourceContact.setText(bottomContactStr);
        }

        fillPhoneNumber(detail, !agencyVisible);
    }

    
    /**
     * 开始在后台进行搜索小区
     */
    private void startSearchCommunity() {
        // The handler is created on the first search and reused for later ones; results come back
        // through postSearch on this activity.
        if (mSearchHandler == null)
            mSearchHandler = new SearchHandler(this);
        String city;
        if (mCity != null) {
            city = mCity;
        } else {
            city = RentData.getCurrentCity(this);
        }
        HouseFilter houseFilter = RentData.getHouseFilter(this);
        // The search key is the detail's community name, together with the resolved city and the
        // saved house filter.
        SearchThread thread = new SearchThread(mSearchHandler,
                0, 0,
                0, 0, city, 0,
                houseFilter, -1, null, false, mDetailData.mCommName);
        thread.start();
        // The dialog is shown after the thread starts and must already have been built by the
        // click handler.
        mProgressDialog.show();
    }
    /**
     * 小区搜索结果回调
     */
    @Override
    public void postSearch(int status, SearchHandler handler) {
        // The shared list is cleared and the dialog cancelled before the status is checked, so a
        // failure or an empty result leaves both reset and shows the not-found toast.
        mCommList.clear();
        mProgressDialog.cancel();
        if (status == SearchHandler.SEARCH_STATE_SUCCEED) {
            if (handler.getCommList().size() > 0) {
                mCommList = handler.getCommList();
            } else {
                Toast.makeText(this, "抱歉,未找到相关结果", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(this, "抱歉,未找到相关结果", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first matching community is opened, but its name is taken from the house
        // detail, not from the search result.
        Community comm = mCommList.get(0);
        Bundle bundle = new Bundle();
        bundle.putString("city", comm.mCity); // 小区所在城市
        bundle.putString("name", mDetailData.mCommName); // 小区名称
        bundle.putInt("sourcecoount", comm.mSourceCount); // 房源数量
        bundle.putDouble("latitude", comm.mLat); // 纬度
        bundle.putDouble("longitude", comm.mLon); // 经度
        bundle.putInt("price", comm.mPrice); // 小区均价
        bundle.putLong("group_id", comm.mGroupId);
        bundle.putString("image", comm.mImage);
        bundle.putString("address", comm.mAddress);
        // 1002 marks a launch that started from the house result list, and 1003 any other launch.
        if(mFromHouseList){
            bundle.putInt("bundle_destination", 1002);
        }else{
            bundle.putInt("bundle_destination", 1003);
        }
        Intent intent = new Intent(this, CommunityDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void setUpShareHouse(final DetailData detail) {
        // The share row sends plain text through a chooser. A null URL is replaced with "" on the
        // detail itself, so the message never contains "null" for it.
        mShareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (detail.mUrl == null) {
                    detail.mUrl = "";
                }
                String message = String.format(getString(R.string.detail_share_phrase),
                        detail.mTitle, detail.mUrl);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.setType("text/plain");
                Intent chooser = Intent.createChooser(shareIntent, getResources().getString(R.string.share));
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            }
        });
    }

    private void setUpMapNavigation(final DetailData detail) {
        // Tapping the static map opens MapNavigationActivity with the community name when the
        // finger lifts. Returning true consumes every touch on a located map, so the WebView
        // itself never scrolls. With no valid location the toast is shown and false is returned.
        mStaticMapWebView.setOnTouchListener(new View.OnTouchListener() {
            
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
				    if (mLatitude <= 0  || mLongitude <= 0) {
	                    Toast.makeText(ItemDetailActivity.this, R.string.unable_use_navigate,
	                                    Toast.LENGTH_SHORT).show();
	                    return false;
	                }
					MobClickCombiner.onEvent(ItemDetailActivity.this, "house", "map_detail");
					Bundle bundle = new Bundle();
	                bundle.putInt("flag", MapNavigationActivity.FLAG_HOUSE);
	                bundle.putDouble("latitude", mLatitude);
	                bundle.putDouble("longitude", mLongitude);
	                bundle.putString("city", mCity);
	                bundle.putString("name", detail.mCommName);
	                Intent intent = new Intent(ItemDetailActivity.this, MapNavigationActivity.class);
	                intent.putExtras(bundle);
	                startActivity(intent);
			    }
				return true;
			}
		});
        // The navigation row passes the listing title, the origin id as "group_id" and the
        // intent's address, unlike the map tap, which passes only the community name.
        mMapNavigator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLatitude <= 0 || mLongitude <= 0) {
                    Toast.makeText(ItemDetailActivity.this, R.string.unable_use_navigate,
                                    Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("flag", MapNavigationActivity.FLAG_HOUSE);
                bundle.putDouble("latitude", mLatitude);
                bundle.putDouble("longitude", mLongitude);
                bundle.putString("city", mCity);
                bundle.putString("name", detail.mTitle);
                bundle.putLong("group_id", mOriginId);
                bundle.putString("address", mCommunityAddress);
                Intent intent = new Intent(ItemDetailActivity.this, MapNavigationActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * fill phone number
     * @param detail
     * @param isOnlyPhoneNumber
     */
    private void fillPhoneNumber(final DetailData detail, boolean isOnlyPhoneNumber) {
        // show phone number on the bottom
        mSourcePhoneNum = (TextView) findViewById(R.id.source_recent_phone_num);
        mCallPicImage = findViewById(R.id.callContact_ll);
        mSendMsgImageView = findViewById(R.id.sendMsg_ll);
        // Used when the contact line is hidden, so the phone number alone fills the bar with
        // larger text.
        if (isOnlyPhoneNumber) {
            mSourcePhoneNum.setPadding(3, 5, 5, 3);
            mSourcePhoneNum.setTextSize(25);
        }
        boolean isMasterNumber = false;
        String phoneStr;
        String phoneToCallStr;
        if (detail.mMasterNumber != null && detail.mMasterNumber.length() > 0
                && detail.mExtNumber != null && detail.mExtNumber.length() > 0) {
            phoneStr = detail.mMasterNumber + "-" + detail.mExtNumber;
            phoneToCallStr = detail.mMasterNumber + "," + detail.mExtNumber + "#";
            isMasterNumber = true;// 总机电话
        } else {
            phoneStr = detail.mPhone;
            phoneToCallStr = phoneStr;
        }
        View bottomBar = findViewById(R.id.view_bottom);
        // The bottom bar needs at least 3 characters, so a null or very short number hides calling
        // and messaging altogether.
        if (phoneStr != null && phoneStr.length() >= 3) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        String encodedPhoneToCall = Uri.encode(phoneToCallStr);
        // Saved for handleCallPhone and handleSendMsg, which take no arguments.
        mTmpDetail = detail;
        mTmpPhoneToCall = encodedPhoneToCall;
        if (phoneStr != null && phoneStr.length() > 0) {
            String phoneFormat = getResources().getString(R.string.source_detail_bottom_phone);
            String phoneFormatStr = String.format(phoneFormat, phoneStr);
            mSourcePhoneNum.setText(phoneFormatStr);
            
            // SMS is offered only for a direct number longer than 10 characters that starts with
            // "1", e.g. an 11-digit number beginning with 1. Otherwise the SMS button and its
            // separator are hidden.
            if ((!(isMasterNumber)) && (phoneStr.length() > 10) && (phoneStr.startsWith("1"))) {
                mSendMsgImageView.setVisibility(View.VISIBLE);
            } else {
                mSendMsgImageView.setVisibility(View.GONE);
                TextView separator = (TextView) findViewById(R.id.view_bottom_vertical_separator1);
                separator.setVisibility(View.GONE);
            }

            // set sms call 
            mSendMsgImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSendMsg();
                }
            });
            // The touch listeners only swap the pressed and normal icons; they return false so the
            // click listener still fires.
            mSendMsgImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        findViewById(R.id.sendmsg).setBackgroundResource(R.drawable.msgicon_press);
                    } else if(event.getAction() == MotionEvent.ACTION_UP){
                        findViewById(R.id.sendmsg).setBackgroundResource(R.drawable.msgicon);
                    }
                    return false;
                }
            });

            // set phone call 
            mCallPicImage.setVisibility(View.VISIBLE);
            mCallPicImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCallPhone();
                }
            });
            mCallPicImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        findViewById(R.id.source_detail_contact_phone_number).setBackgroundResource(R.drawable.callicon_press);
                    } else if(event.getAction() == MotionEvent.ACTION_UP){
                        findViewById(R.id.source_detail_contact_phone_number).setBackgroundResource(R.drawable.callicon);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Set by fillPhoneNumber; both phone handlers read them, so they hold the last rendered
     * detail.
     */
    private DetailData mTmpDetail;
    private String mTmpPhoneToCall;

    /**
     * call phone
     */
    private void handleCallPhone() {
        final DetailData detail = mTmpDetail;
        final String phoneToCall = mTmpPhoneToCall;
        if (mTmpPhoneToCall != null && phoneToCall != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (detail.mCalledTimes > 0) {
                builder.setTitle(R.string.detail_dial_again);
                builder.setMessage(R.string.detail_dialed);
            } else {
                builder.setTitle(R.string.detail_dial_again);
                builder.setMessage(R.string.detail_dial_warning);
            }
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobClickCombiner.onEvent(ItemDetailActivity.this, "house", "phone");
                    
                    Map<String, String> items = new HashMap<String, String>();
                    items.put("item_id", detail.mId + "");
                    try {
                        Intent callIntent = new Intent(
                                Intent.ACTION_CALL,
                                Uri.parse("tel:" + phoneToCall));
                        startActivity(callIntent);
                        // Recorded only after startActivity returns; if the call intent throws,
                        // the empty catch skips the record.
                        saveDetailCalledStatus(mOriginId);
                    } catch (Exception e) {
                    }
                }

            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * message
     */
    private void handleSendMsg() {
        DetailData detail = mTmpDetail;
        String phoneToCall = mTmpPhoneToCall;
        if (mTmpPhoneToCall != null && phoneToCall != null) {
            Map<String, String> items = new HashMap<String, String>();
            items.put("item_id", detail.mId + "");
            MobClickCombiner.onEvent(ItemDetailActivity.this, "house", "message");
            String smsbody;
            if (detail.mTitle != null && detail.mTitle.trim().length() > 0) {
                String fmt = getString(R.string.send_message_content);
                smsbody = String.format(fmt, detail.mTitle);
            } else {
                smsbody = getString(R.string.send_message_content_notitle);
            }
            try {
                Uri smsToUri = Uri.parse("smsto:" + phoneToCall);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                smsIntent.putExtra("sms_body", smsbody);
                startActivity(smsIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records the call for this origin id in the detail database and closes it; the on-screen
     * called count is not refreshed.
     */
    private void saveDetailCalledStatus(long originId) {
        DetailDBManager ddbm = DetailDBManager.getInstance();
        ddbm.addCalledStatusByOriginId(originId);
        ddbm.closeDatabase();
    }

    

    /**
     * Fills the fact rows, each with a fallback. A price of 0 shows "面议" and hides the unit. A
     * null room count shows the "unknown" text. An area of 0 shows the unavailable text; otherwise
     * the unit is rendered with an HTML superscript 2. Fitment that is null or empty, and floor
     * that is null, empty or the literal "未知楼层", show their unavailable texts.
     */
    private void showInfo(DetailData detail) {
        // The typeface is read from assets on every call, so the font file must be present under
        // fonts/.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arialbd2.ttf");
        TextView priceTv = (TextView) findViewById(R.id.source_detail_price);
        priceTv.setTypeface(tf);
        priceTv.setTextSize(24);
        int rdPrice = detail.mPrice;
        if (rdPrice != 0) {
            priceTv.setText(rdPrice + " ");
            findViewById(R.id.detail_price_unit_label).setVisibility(View.VISIBLE);
        } else {
            priceTv.setText("面议");
            findViewById(R.id.detail_price_unit_label).setVisibility(View.GONE);
        }

        TextView roomNumTv = (TextView) findViewById(R.id.source_detail_room_number);
        String rdRoomNum = detail.mRoom;
        if (rdRoomNum != null) {
            String roomNumFormat = getString(R.string.source_detail_room_num_unit);
            roomNumFormat = String.format(roomNumFormat, rdRoomNum);
            roomNumTv.setText(roomNumFormat);
        } else {
            String roomNumFormat = getString(R.string.source_detail_room_num_unit);
            roomNumFormat = String.format(roomNumFormat, getString(R.string.unknown));
            roomNumTv.setText(roomNumFormat);
        }
        
        TextView roomAreaTv = (TextView)findViewById(R.id.source_detail_room_area);
        int rdRoomArea = detail.mArea;
        if(rdRoomArea !=0){
			  String roomAreaFormat = getString(R.string.source_detail_rent_area_unit);
			  roomAreaFormat = String.format(roomAreaFormat, rdRoomArea+"");
			  roomAreaTv.setText(Html.fromHtml(roomAreaFormat+"m<sup><small>2</small></sup>"));
        }else{
        	roomAreaTv.setText(getString(R.string.source_detail_rent_area_unavailable));
        }
        TextView rentTypeTv = (TextView) findViewById(R.id.source_detail_rent_type);
        int rentTypeStatus = detail.mRentType;
        String rentTypeFormat = getString(R.string.source_detail_rent_type_unit);
        if (rentTypeStatus == RENT_RENTTYPE_RENT_ALL) {
                String allStr = getString(R.string.rent_favourite_rent_type_lease_all);
                rentTypeFormat = String.format(rentTypeFormat, allStr);
                rentTypeTv.setText(rentTypeFormat);
        } else if (RENT_RENTTYPE_RENT_PART == rentTypeStatus) {
                String partStr = getString(R.string.rent_favourite_rent_type_lease_part);
                rentTypeFormat = String.format(rentTypeFormat, partStr);
                rentTypeTv.setText(rentTypeFormat);
        }
        
        TextView sourcePropertyTv = (TextView) findViewById(R.id.source_detail_source_property);
        String sourceProperty = detail.mAgencyStatus;
        sourcePropertyTv.setText(sourceProperty);
        
        TextView sourceAddress = (TextView) findViewById(R.id.source_detail_address);
        sourceAddress.setVisibility(View.VISIBLE);
        String address = detail.mAddress;
        // A null address leaves the row visible with its layout text, because visibility was set
        // just above.
        if (address != null) {
            String addressFormat = getString(R.string.source_detail_address_unit);
            addressFormat = String.format(addressFormat, address);
            sourceAddress.setText(addressFormat);
        }


        TextView sourceFitment = (TextView) findViewById(R.id.source_detail_fitment);
        String fitment = detail.mFitment;
        if (fitment != null&&!fitment.equals("")) {
            String fitmentFormat = getString(R.string.source_detail_fitment);
            fitmentFormat = String.format(fitmentFormat, fitment);
            sourceFitment.setText(fitmentFormat);
        } else {
            sourceFitment.setText(getString(R.string.source_detail_fitment_unavailable));
        }
        
        
        TextView sourceFloor = (TextView) findViewById(R.id.source_detail_floor);
        String floor = detail.mFloor;
        if (floor != null && !floor.equals("未知楼层") && !floor.equals("")) {
            String floorFormat = getString(R.string.source_detail_floor);
            floorFormat = String.format(floorFormat, floor);
            sourceFloor.setText(floorFormat);
        } else {
            sourceFloor.setText(getString(R.string.source_detail_floor_unavailable));
        }
    }

    /**
     * Opens the full gallery with the whole detail; putSerializable requires DetailData to be
     * Serializable.
     */
    private void showDetailGallery(int pos) {
        Intent galleryIntent = new Intent(this, ItemDetailGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(ItemDetailGalleryActivity.GALLERY_DETAIL_DATA_KEY, mDetailData);
        galleryIntent.putExtras(bundle);
        startActivity(galleryIntent);
    }

    /**
     * The handler is kept in a field because statusChanged reads the downloaded list from it.
     */
    private void downloadRentDetail(long originId) {
        mDetailDataHandler = new DetailDataHandler(this);
        DetailThread detailthread = new DetailThread(mDetailDataHandler, originId);
        detailthread.start();
    }

    /**
     * The follow view is marked selected when the data type passes the favourite check with 4, the
     * same check the toggle uses.
     */
    private void setFollowTextStr() {
        if (DetailData.checkDataType(mDetailData.mDataType, 4)) {
            mFollowView.setSelected(true);
        } else {
            mFollowView.setSelected(false);
        }
    }
    
    /**
     * The title-bar share button sends directly without a chooser, and only when the URL is
     * non-null. The text is the formatted title followed by the URL, put under both "body" and
     * EXTRA_TEXT.
     */
    private void showSharePopView(View v){
    	
    	if(mDetailData.mUrl != null){
    		String shareText = String.format(getString(R.string.rent_shareutil_string),mDetailData.mTitle)+mDetailData.mUrl;
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);  
            shareIntent.putExtra("body", shareText);  
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);    
            shareIntent.setType("text/plain");  
               
            startActivity(shareIntent);    
    	}
    }
    
}
