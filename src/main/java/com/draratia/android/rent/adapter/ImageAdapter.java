/*
 * Shows a gallery of image URLs, wrapping each in a HouseDetailGalleryData entry that keeps its
 * MD5 key and its decoded bitmap once loaded. getView shows a stored bitmap directly; otherwise it
 * hands the key, URL, view and row position to bindImage. loadImageLocal reads from ImageManager,
 * and loadImageRemote downloads, decodes and saves the bytes there. Both use a directory named
 * after the origin id, so entries are stored and found under the same key. Both write the bitmap
 * back into the entry at that position, so later binds of the row skip loading. onDestroy recycles
 * every bitmap and empties the list, after which getCount returns 0.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draratia.android.common.load.IconAdapter;
import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.data.HouseDetailGalleryData;
import com.draratia.android.rent.image.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends IconAdapter<String, Integer> {
    private LayoutInflater mInflater;
    private List<HouseDetailGalleryData> mList;
    private ImageManager mImageMgr;
    private long mOriginId;
    /**
     * Decode bounds are read from Rent once, when the adapter is built.
     */
    private int mMaxWidth = Rent.screenWidth;
    private int mMaxHeight = Rent.screenHeight;

    /**
     * Every entry starts with only a URL set; the key and bitmap are filled in lazily by getView
     * and the loaders.
     */
    public ImageAdapter(Context context, List<String> list, long originId) {
        super(false, R.drawable.community_default_detail, R.drawable.community_default_loading, 2);
        mInflater = LayoutInflater.from(context);
        mList = new ArrayList<HouseDetailGalleryData>(list.size());
        for (String url : list) {
            HouseDetailGalleryData item = new HouseDetailGalleryData();
            item.setUrl(url);
            mList.add(item);
        }
        mImageMgr = new ImageManager(context);
        mOriginId = originId;
    }

    @Override
    public void onDestroy() {
        try {
            // Bitmaps are recycled before the list is cleared, because the list entries are the
            // only references this adapter holds to them.
            for (HouseDetailGalleryData data : mList) {
                Bitmap image = data.getBitmap();
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mList.clear();
        System.gc();
        super.onDestroy();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list; on a non-empty list an out-of-range position still
        // throws IndexOutOfBoundsException.
        return mList.isEmpty() ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_detail_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HouseDetailGalleryData item = mList.get(position);

        if (item != null) {
            Bitmap image = item.getBitmap();
            if (image == null) {
                String url = item.getUrl();
                String key = item.getKey();
                // The key is stored in the entry, so the MD5 of the URL is computed at most once
                // per entry.
                if (key == null) {
                    key = DigestUtils.md5Hex(url);
                    mList.get(position).setKey(key);
                }
                bindImage(key, url, holder.image, position);
            } else {
                holder.image.setImageBitmap(image);
            }
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView image;
    }

    @Override
    protected Bitmap loadImageLocal(String key, String url, Integer position) {
        Bitmap image = null;
        // The origin id becomes the storage directory name, for example 42 gives "42", shared with
        // loadImageRemote.
        String dir = String.valueOf(mOriginId);
        try {
            image = mImageMgr.getDetailImage(dir, key, mMaxWidth, mMaxHeight);
            if (image != null) {
                // The loaders index mList by the position handed to bindImage in getView, so the
                // list must not be reordered while loads are pending.
                mList.get(position).setBitmap(image);
            }
        } catch (OutOfMemoryError e) {
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
            image = null;
            System.gc();
        }
        return image;
    }

    @Override
    protected Bitmap loadImageRemote(String key, String url, Integer position) {
        Bitmap image = null;
        String dir = String.valueOf(mOriginId);
        try {
            byte[] imageData = NetworkUtils.downLoadImage(url);
            // The image is decoded within the screen-sized bounds, not at full size.
            image = BitmapUtils.decodeBitmap(imageData, mMaxWidth, mMaxHeight);
            if (image != null) {
                // The raw bytes are saved only after a successful decode, so an undecodable
                // download is not stored for later local loads.
                mImageMgr.saveDetailImage(imageData, dir, key);
                mList.get(position).setBitmap(image);
            }
        } catch (OutOfMemoryError e) {
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
            image = null;
            System.gc();
        } catch (Exception e) {
            image = null;
        }
        return image;
    }
}
