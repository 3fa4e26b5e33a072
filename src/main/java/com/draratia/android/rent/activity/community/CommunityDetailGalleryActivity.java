/*
 * Shows a community's images full screen in a swipeable Gallery, built from the URL array in the
 * launching intent, with a "current/total" indicator. The Gallery's ImageAdapter keeps one
 * HouseDetailGalleryData per URL in mList. Loaded bitmaps are stored back into mList by position,
 * so later getView calls can show them without reloading. loadImageLocal reads from ImageManager's
 * cache, keyed by community id, mCurrentType and the md5 of the URL. loadImageRemote downloads the
 * image, saves the raw bytes under that same key and decodes them. The thumbnail button opens
 * CommunityDetailThumbnailGalleryActivity for a result, and onActivityResult moves the Gallery to
 * the index it returns.
 */
package com.draratia.android.rent.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.load.IconAdapter;
import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.data.HouseDetailGalleryData;
import com.draratia.android.rent.image.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class CommunityDetailGalleryActivity extends LoadingActivity implements OnItemSelectedListener, ViewFactory {
    protected static final String TAG = "DetailGalleryActivity";
    protected static final int REQUEST_CODE_THUMBNAIL = 14;
    private String[] mImageUrls;
    private Gallery mGallery;
    private TextView mCurrentPositionTextView;
    private ImageAdapter mImageAdapter;
    private int mCurrentNumber;
    private int mTotalNumber;
    private int mImageMaxWidth = 0;
    private int mImageMaxHeight = 0;
    private List<HouseDetailGalleryData> mList;
    private TextView mBackView;
    private Button mThumbnailButton;
    private String mCurrentType;
    private String mCommunityId;
    @Override
    protected void onCreate(Bundle icicle) {
        enableMobClick(true);
        super.onCreate(icicle);
        // Android requires requestWindowFeature before setContentView, so this call must stay
        // above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.community_detail_gallery_activity);
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setFadingEdgeLength(0);
        mCurrentPositionTextView = (TextView) findViewById(R.id.indicator);
        // These dp-to-pixel bounds are used only by loadImageRemote when it decodes a download;
        // local reads use the adapter's raw 320x400 fields instead.
        mImageMaxWidth = (int) UIUtils.dip2Px(this, 320);
        mImageMaxHeight = (int) UIUtils.dip2Px(this, 400);
        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // The launching intent must carry this array. If the extras or the array are absent, the
        // length read below throws a NullPointerException.
        mImageUrls = bundle.getStringArray("bundle_community_detail_image");
        mTotalNumber = mImageUrls.length;
        mCommunityId = bundle.getString("bundle_community_id");
        // This is the cache subfolder type for full-size images. The thumbnail screen prepends
        // "thumb_", so its cached files go under "thumb_land_".
        mCurrentType = "land_";
        // The title is only forwarded to the thumbnail screen, which shows it as its heading.
        thumbnailTitle = intent.getStringExtra("thumb_title");
        if (mList != null) {
            mList = null;
        }
        // One entry per URL, in the same order, so an adapter position is also an index into
        // mImageUrls and into the thumbnail grid.
        mList = new ArrayList<HouseDetailGalleryData>(mTotalNumber);
        for (String url : mImageUrls) {
            HouseDetailGalleryData item = new HouseDetailGalleryData();
            item.setUrl(url);
            mList.add(item);
        }
        mImageAdapter = new ImageAdapter(this);
        addLifeCycleMonitor(mImageAdapter);
        mGallery.setAdapter(mImageAdapter);
        mGallery.setOnItemSelectedListener(this);

        mBackView = (TextView) findViewById(R.id.back);
        mThumbnailButton = (Button) findViewById(R.id.go_thumbnail);
        mBackView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mThumbnailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobClickCombiner.onEvent(CommunityDetailGalleryActivity.this, "community", "image_all");
                Intent i = new Intent(CommunityDetailGalleryActivity.this, CommunityDetailThumbnailGalleryActivity.class);
                // These keys must match the ones CommunityDetailThumbnailGalleryActivity.init
                // reads. No "index" extra is sent, so that screen's index stays 0.
                i.putExtra("dir", mCommunityId);
                i.putExtra("detail_images", mImageUrls);
                i.putExtra("thumb_title", thumbnailTitle);
                i.putExtra("type", mCurrentType);
                startActivityForResult(i, REQUEST_CODE_THUMBNAIL);
            }
        });
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is zero-based, so with five URLs the first image reads "1/5" and the last
        // reads "5/5".
        mCurrentNumber = position + 1;
        mCurrentPositionTextView.setText(mCurrentNumber + "/" + mTotalNumber);
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Holds the image and progress views of one inflated cell, so a recycled convertView skips
     * findViewById.
     */
    static class ViewHolder {
        public ImageView image;
        public ProgressBar progress;
    }

    /**
     * The Integer extra passed through bindImage is the adapter position, which both load methods
     * use to index mList.
     */
    class ImageAdapter extends IconAdapter<String, Integer> {
        private final Context mContext;
        /**
         * These are raw pixel bounds, not dp-converted, and are passed only to the local cache
         * read.
         */
        int mMaxWidth = 320;
        int mMaxHeight = 400;
        ImageManager mImageManager;

        public ImageAdapter(Context context) {
            super(false, R.drawable.community_default_detail, R.drawable.community_default_loading, 2);
            mImageManager = new ImageManager(context);
            mContext = context;
        }

        @Override
        public void onDestroy() {
            // Recycles every stored bitmap and empties mList. onCreate fills the list only with
            // non-null items, so the setBitmap(null) call after the check does not hit a null.
            if (!mList.isEmpty()) {
                for (HouseDetailGalleryData item : mList) {
                    if (item != null && item.getBitmap() != null && !item.getBitmap().isRecycled()) {
                        item.getBitmap().recycle();
                    }
                    item.setBitmap(null);
                }
            }
            mList.clear();
            System.gc();
            super.onDestroy();
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Bitmap bmp = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.community_gallery_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.imageview);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.image_pb);
                holder.progress.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A bitmap already stored by an earlier load is set directly. Otherwise the md5 of the
            // URL is computed once, kept on the item as the cache key, and the load is requested.
            HouseDetailGalleryData item = mList.get(position);
            if (item != null) {
                bmp = item.getBitmap();
                if (bmp == null) {
                    String url = item.getUrl();
                    String key = item.getKey();
                    if (key == null) {
                        key = DigestUtils.md5Hex(url);
                        // Cache the md5 key
                        mList.get(position).setKey(key);
                    }
                    bindImage(key, url, holder.image, position);
                } else {
                    holder.image.setImageBitmap(bmp);
                }
            }
            return convertView;
        }

        @Override
        protected Bitmap loadImageLocal(String key, String url, Integer extra) {                
            // getView always sets a key before calling bindImage, so this never becomes the string
            // "null".
            String tag = String.valueOf(key);
            Bitmap bm = null;
            try {
                // On a cache hit the bitmap is also saved into mList at the extra position, so the
                // next getView for that position shows it without loading.
                bm = this.mImageManager.getCommunityImage(mCommunityId, mCurrentType, tag, mMaxWidth, mMaxHeight);

                if (bm != null) {
                    mList.get(extra).setBitmap(bm);
                }
            } catch (OutOfMemoryError e) {
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                System.gc();
            }
            return bm;
        }

        @Override
        protected Bitmap loadImageRemote(String key, String url, Integer extra) {
            byte[] bitmapArray = null;
            Bitmap bm = null;
            try {
                bitmapArray = NetworkUtils.downLoadImage(url);
                // The decode is bounded by the screen-scaled size, for example 320x400 dp, which
                // is 640x800 px at density 2.
                bm = BitmapUtils.decodeBitmap(bitmapArray, mImageMaxWidth, mImageMaxHeight);

                if (bm != null) {
                    // The original downloaded bytes are cached, not the decoded bitmap, under the
                    // same community id, type and key that loadImageLocal reads. The next time
                    // this image is shown, it can be served from disk.
                    mImageManager.saveCommunityImage(bitmapArray, mCommunityId, mCurrentType, key);
                    mList.get(extra).setBitmap(bm);
                }
            } catch (OutOfMemoryError e) {
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                bm = null;
                System.gc();
            } catch (Exception e) {
                bm = null;
                System.gc();
            }

            return bm;
        }
    }

    /**
     * Implements ViewFactory by returning a black ImageView that fills a FrameLayout parent and
     * fits its image centered.
     */
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return imageView;
    }
    String thumbnailTitle;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_THUMBNAIL:
                switch (resultCode) {
                    case RESULT_OK:
                        // The index is a grid position. The thumbnail list is built from the same
                        // array in the same order, so it is also a valid Gallery position. The -1
                        // default covers a result without the extra.
                        int index = data.getIntExtra(CommunityDetailThumbnailGalleryActivity.BUNDLE_INDEX, -1);
                        if (index != -1) {
                            mGallery.setSelection(index);
                        }
                        break;
                }
                break;
        }
    }
}
