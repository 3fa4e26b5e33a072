/*
 * Shows the detail gallery's images as a grid of thumbnails and returns the tapped cell's position
 * to the caller. init reads the caller's extras and rewrites each URL to its thumbnail form. It
 * then builds mList with one item per URL, in order, and wires the back, title and grid views. The
 * inner ImageAdapter loads each cell through the same local-then-remote pattern as the detail
 * gallery, using its own cache type and sizes. Tapping a cell sets RESULT_OK with BUNDLE_INDEX and
 * finishes.
 */
package com.draratia.android.rent.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.load.IconAdapter;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.data.HouseDetailGalleryData;
import com.draratia.android.rent.image.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class CommunityDetailThumbnailGalleryActivity extends LoadingActivity {
    protected static final String TAG = "CommunityDetailGalleryActivity";
    /**
     * This is the key CommunityDetailGalleryActivity.onActivityResult reads to pick the Gallery
     * position.
     */
    public static String BUNDLE_INDEX = "index";
    String dir;
    String type;
    String title;
    int index = 0;
    private List<HouseDetailGalleryData> mList;
    int maxImageWidth = 100;
    int maxImageHeight = 80;
    String[] images;
    private ImageAdapter mImageAdapter;
    Bitmap bmpSample;
    GridView mGridView;
    @Override
    public void onCreate(Bundle icicle) {
        enableMobClick(true);
        super.onCreate(icicle);
        // Android requires requestWindowFeature before setContentView, so this call must stay
        // above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.community_detail_thumbnail_gallery_activity);
        init();

    }

    private void init() {
        Intent intent = getIntent();
        dir = intent.getStringExtra("dir");
        images = intent.getStringArrayExtra("detail_images");
        title = intent.getStringExtra("thumb_title");
        index = intent.getIntExtra("index", 0);
        type = intent.getStringExtra("type");
        // With the gallery's "land_" this becomes "thumb_land_", so thumbnails are cached apart
        // from full images. If the extra is missing, it becomes "thumb_null".
        type = "thumb_" + type;
        Drawable drawable = this.getResources().getDrawable(R.drawable.defaut_cell_pic);
        // This cast requires the placeholder drawable to be a BitmapDrawable. getView shows this
        // bitmap once mList has been emptied.
        bmpSample = ((BitmapDrawable) drawable).getBitmap();
        mImageAdapter = new ImageAdapter(this);
        addLifeCycleMonitor(mImageAdapter);
        for(int i=0;i<images.length;i++) {
            // Only the first "community_pic" in each URL becomes "thumbnail". URLs without that
            // text are loaded as they are.
            images[i] = images[i].replaceFirst("community_pic", "thumbnail");
        }
        if (mList != null) {
            mList = null;
        }
        // One item per URL, in the caller's order, so a grid position equals the matching Gallery
        // position in the caller.
        mList = new ArrayList<HouseDetailGalleryData>(images.length);
        for (String url : images) {
            HouseDetailGalleryData item = new HouseDetailGalleryData();
            item.setUrl(url);
            mList.add(item);
        }
        TextView backView = (TextView) findViewById(R.id.back_imageview);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(title);

        mGridView = (GridView) findViewById(R.id.grid);
        mGridView.setAdapter(mImageAdapter);
        mGridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent result = new Intent();
                Bundle extras = new Bundle();
                // The position is zero-based and returned under BUNDLE_INDEX. The caller passes it
                // straight to Gallery.setSelection.
                extras.putInt(BUNDLE_INDEX, position);
                result.putExtras(extras);
                setResult(RESULT_OK, result);
                finish();
            }
        });

    }

    class ImageAdapter extends IconAdapter<String, Integer> {
        private final Context mContext;
        /**
         * These 100x100 bounds apply only to local cache reads. Remote downloads are decoded at
         * full size.
         */
        int mMaxWidth = 100;
        int mMaxHeight = 100;
        ImageManager mImageManager;

        public ImageAdapter(Context context) {
            super(true, R.drawable.defaut_cell_pic, 0);
            mContext = context;
            mImageManager = new ImageManager(context);

        }

        @Override
        public void onDestroy() {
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
            // The count comes from the URL array, not mList. The two lengths are equal after init,
            // and stay so until onDestroy clears mList.
            return images.length;
        }

        public Object getItem(int position) {
            return "";
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // After onDestroy has emptied mList, every cell shows the placeholder instead of
            // indexing into the empty list.
            if (mList.isEmpty()) {
                holder.image.setImageBitmap(bmpSample);
            } else {
                HouseDetailGalleryData item = mList.get(position);
                if (item != null) {
                    Bitmap bmp = item.getBitmap();
                    // A null or empty URL skips loading. The else branch then sets a null bitmap,
                    // leaving the cell blank.
                    if (bmp == null && item.getUrl() != null && item.getUrl().length() > 0) {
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
            }

            return convertView;
        }

        class ViewHolder {
            ImageView image;
        }

        @Override
        protected Bitmap loadImageLocal(String key, String url, Integer extra) {
            Bitmap bm = null;
            try {
                // The read uses the caller's community id as the folder and the "thumb_"-prefixed
                // type, bounded to 100x100.
                bm = mImageManager.getCommunityImage(dir, type, key, mMaxWidth, mMaxHeight);
                if (bm != null) {
                    mList.get(extra).setBitmap(bm);
                }
            } catch (OutOfMemoryError e) {
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                bm = null;
                System.gc();
            }
            return bm;
        }

        @Override
        protected Bitmap loadImageRemote(String key, String url, Integer extra) {
            byte[] imageData = null;
            Bitmap bm = null;
            try {
                imageData = NetworkUtils.downLoadImage(url);
                // Unlike the detail gallery, this decode uses no size bound. The raw bytes are
                // then cached so later reads go through loadImageLocal's 100x100 limit.
                bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (bm != null) {
                    mImageManager.saveCommunityImage(imageData, dir, type, key);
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
            }

            return bm;
        }

    }

}
