/*
 * Shows a house's detail images as a swipeable gallery with a "current/total" indicator. onCreate
 * reads a serialized DetailData from the intent, wraps each image URL in a HouseDetailGalleryData
 * entry in mList, and hands that list to the inner ImageAdapter. For an entry without a bitmap,
 * the adapter derives an MD5 key from its URL and calls bindImage. Its loaders either read a
 * scaled image stored under the origin id and that key, or download the image, save the bytes and
 * store the decoded bitmap back into the same entry. Selecting an item updates the indicator, and
 * a result from the thumbnail screen moves the gallery to the chosen index.
 */
package com.draratia.android.rent.activity.housedetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draratia.android.common.app.LoadingActivity;
import com.draratia.android.common.load.IconAdapter;
import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.community.CommunityDetailThumbnailGalleryActivity;
import com.draratia.android.rent.data.DetailData;
import com.draratia.android.rent.data.HouseDetailGalleryData;
import com.draratia.android.rent.image.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailGalleryActivity extends LoadingActivity
                                 implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

    protected static final String TAG = "DetailGalleryActivity";
    /**
     * Request code that onActivityResult matches to recognize a reply from the thumbnail screen.
     */
    protected static final int REQUEST_CODE_THUMBNAIL = 14;
    /**
     * Intent extra key under which onCreate expects a Serializable DetailData; onCreate has no
     * fallback when it is absent.
     */
    public static final String GALLERY_DETAIL_DATA_KEY = "gallery_detail_data_key";

    /**
     * Id of the item the images belong to; both loaders pass it as a string, together with each
     * image key, to ImageManager for reading and saving.
     */
    private long mOriginId;
    /**
     * Shared by onCreate, getView and both loaders; each entry carries a URL, a cached key and a
     * decoded bitmap, and its index equals the gallery position.
     */
    private List<HouseDetailGalleryData> mList;
    private Gallery mGallery;
    private ImageAdapter mImageAdapter;
    private TextView mCurrentPositionTextView;
    /**
     * One-based position shown in the indicator; mTotalNumber is the image count fixed in
     * onCreate.
     */
    private int mCurrentNumber;
    private int mTotalNumber;

    /**
     * Stored as the tag of each inflated row, so a recycled convertView reuses its looked-up views
     * instead of searching for them again.
     */
    static class ViewHolder{
        public ImageView image;
        public ProgressBar progress;
    }
    
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    enableMobClick(true);
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, which is why the no-title
        // request comes before the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.item_detail_gallery_activity);
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setFadingEdgeLength(0);

        mCurrentPositionTextView = (TextView) findViewById(R.id.indicator);
        
        Intent intent = getIntent();
        DetailData data = (DetailData)intent.getExtras().getSerializable(GALLERY_DETAIL_DATA_KEY);
        mOriginId = data.mId;
        // Sets both the list capacity and the indicator denominator; an empty image array gives an
        // empty gallery.
        mTotalNumber = data.mImages.length;
        if(mList != null ){
        	mList = null;
        }
        // Entries start with only a URL; the key and bitmap are filled in lazily by getView and
        // the loaders.
        mList = new ArrayList<HouseDetailGalleryData>(mTotalNumber);
        for(String url : data.mImages){
        	HouseDetailGalleryData item = new HouseDetailGalleryData();
        	item.setUrl(url);
        	mList.add(item);
        }
        mImageAdapter = new ImageAdapter(this);
        // The adapter is registered through addLifeCycleMonitor and is the same object whose
        // onDestroy releases every bitmap in mList.
        addLifeCycleMonitor(mImageAdapter);
        mGallery.setAdapter(mImageAdapter);

        mGallery.setOnItemSelectedListener(ItemDetailGalleryActivity.this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
    }

    class ImageAdapter extends IconAdapter<String, Integer> {
        /**
         * Bounds passed to getDetailImage when reading a stored image; downloaded images are
         * decoded without them.
         */
        int mMaxWidth = 320;
        int mMaxHeight = 400;
        ImageManager mImageManager;
        
        private final Context mContext;

        public ImageAdapter(Context context) {

            super(false,
            R.drawable.community_default_detail,   //default image 
            R.drawable.community_default_loading,  //loading image
            2);
            mImageManager = new ImageManager(context);
            mContext = context;
        }
        

        /**
         * Recycles every live bitmap and clears the entries before delegating, so any later
         * getView sees an empty list; System.gc runs before super.onDestroy.
         */
        @Override
        public void onDestroy() {
            if (!mList.isEmpty()) {
                for(HouseDetailGalleryData item:mList){
                	if ( item!=null && item.getBitmap() != null && item.getBitmap().isRecycled() == false) {
                		item.getBitmap().recycle();
                	}
                	// This line runs even when item is null, so a null entry throws here. Entries
                	// built in onCreate are never null.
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

        /**
         * Reuses convertView when one is given, then either shows the entry's cached bitmap
         * directly or asks bindImage to load it, passing the position along.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder vh;
            if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.community_gallery_item, null);
            	vh = new ViewHolder();
            	vh.image = (ImageView) convertView.findViewById(R.id.imageview);
            	vh.progress = (ProgressBar) convertView.findViewById(R.id.image_pb);
            	convertView.setTag(vh);
            } else {
            	vh = (ViewHolder)convertView.getTag();
            }
    
            HouseDetailGalleryData item = mList.get(position);
            if (item != null) {
                Bitmap bitmap = item.getBitmap();
                if (bitmap == null) {
                    String url = item.getUrl();
                    String key = item.getKey();
                    // The MD5 of the URL is computed once and stored on the entry for later calls;
                    // the same URL at two positions yields the same key.
                    if (key == null) {
                        key = DigestUtils.md5Hex(url);
                        mList.get(position).setKey(key);
                    }
                    bindImage(key, url, vh.image, position);                   
                } else {
                	vh.image.setImageBitmap(bitmap);
                }
            }          
            return convertView;
        }

        @Override
        protected Bitmap loadImageLocal(String key, String url, Integer extra) {
            Bitmap bitmap = null;
            try {
            	
            	// Reads the image stored under the origin id and key, bounded to 320x400.
            	bitmap = mImageManager.getDetailImage(String.valueOf(mOriginId), key, mMaxWidth, mMaxHeight);
            	
                if(bitmap!=null){
                	mList.get(extra).setBitmap(bitmap);
                }
            } catch (OutOfMemoryError error) {
            	if(bitmap!=null && bitmap.isRecycled()==false){
            		bitmap.recycle();
            	}
                System.gc();
            }
            return bitmap;
        }

        @Override
        protected Bitmap loadImageRemote(String key, String url, Integer extra) {
            Bitmap bitmap = null;
            try {
            	byte[] imageData = NetworkUtils.downLoadImage(url);
            	bitmap = BitmapUtils.decodeOriginBitmap(imageData);
                if(bitmap!=null){
                	 mImageManager.saveDetailImage(imageData, String.valueOf(mOriginId), key);
                	 
                	mList.get(extra).setBitmap(bitmap);
                }
            } catch (OutOfMemoryError error) {
            	if(bitmap!=null && bitmap.isRecycled()==false){
            		bitmap.recycle();
            	}
            	bitmap = null;
                System.gc();
            } catch(Exception e){
            	bitmap = null;
            	System.gc();
            }
            return bitmap;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Converts the zero-based position to the one-based number shown; position 2 of 7 images
        // displays "3/7".
        mCurrentNumber = position + 1;
        mCurrentPositionTextView.setText(mCurrentNumber + "/" + mTotalNumber);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return imageView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
        case REQUEST_CODE_THUMBNAIL:
            switch(resultCode){
            case RESULT_OK:
                // -1 stands for a missing index, so only a real index moves the selection;
                // RESULT_FIRST_USER and other codes leave the gallery unchanged.
                int index = data.getIntExtra(CommunityDetailThumbnailGalleryActivity.BUNDLE_INDEX, -1);
                if(index != -1){
                    mGallery.setSelection(index);
                }
                break;
            case RESULT_FIRST_USER:
                break;
            }
            break;
        }
    }
}
