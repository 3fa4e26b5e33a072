/*
 * Lists house search results, with each row showing the title, thumbnail, community, distance or
 * route time, agency, rooms or area, and price. Rows whose origin id is in a read list loaded from
 * ReadHouseDBManager are drawn in a single read colour. The houses come in through setHouseList,
 * which does not notify, while refresh and onResume reload the read list and redraw. For
 * thumbnails, getView stores the MD5 of the image URL in mHash and calls bindImage. loadImageLocal
 * and loadImageRemote then read or save the thumbnail through ImageManager, in a directory named
 * after the house's origin id, and keep the bitmap in the HouseSource itself. onDestroy recycles
 * those bitmaps and empties the list.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.load.IconAdapter;
import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.HouseSource;
import com.draratia.android.rent.db.ReadHouseDBManager;
import com.draratia.android.rent.image.ImageManager;
import com.draratia.android.rent.tools.CommonTools;

import java.util.ArrayList;
import java.util.List;

public class ResultAdapter extends IconAdapter<String, HouseSource> {
    /**
     * Set only by setHouseList and read by getSumCount; clearHouseList leaves it unchanged.
     */
    private int mItemCount = 0;
    /**
     * Shown in the count text and compared with 10000 in getView.
     */
    private int mSourceCount = 0;
    private ArrayList<HouseSource> mHouseList = new ArrayList<HouseSource>();
    /**
     * This list is static, so every instance shares it, and the constructor replaces it with an
     * empty list. Rows of a new adapter therefore draw as unread until refresh or onResume loads
     * the stored ids.
     */
    private static List<Long> mReadHouseSourceList = ReadHouseDBManager.getInstance().getAll();
    private LayoutInflater mInflater;
    private ImageManager mImageMgr;
    private final Context mContext;
    private final int mTopOffset;
    private TextView mSourceNumberTextView;
    private boolean mDistanceVisible = true;

    public ResultAdapter(Context context, int sourceCount) {
        super(true, R.drawable.defaut_cell_pic, 0);
        mTopOffset = 0;
        mContext = context;
        mSourceCount = sourceCount;
        mInflater = LayoutInflater.from(context);
        mImageMgr = new ImageManager(context);
        mReadHouseSourceList = new ArrayList<Long>();
        mHouseList.clear();
    }

    /**
     * position is ignored; any id of -1 or above is stored, but the in-memory list updates only on
     * refresh or onResume.
     */
    public void markHasRead(long originId, int position) {
        if (originId > -1) {
            ReadHouseDBManager.getInstance().insert(originId);
        }
    }

    /**
     * Bitmap fields are nulled as well as recycled, so no HouseSource still referenced elsewhere
     * keeps a recycled bitmap.
     */
    @Override
    public void onDestroy() {
        try {
            if (!mHouseList.isEmpty()) {
                for (HouseSource item : mHouseList) {
                    if (item != null && item.bitmap != null && !item.bitmap.isRecycled()) {
                        item.bitmap.recycle();
                        item.bitmap = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHouseList.clear();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        List<Long> list = ReadHouseDBManager.getInstance().getAll();
        // The list is reloaded only when the number of stored ids differs. For example, 5 held and
        // 5 stored means no copy and no redraw.
        if (list != null && list.size() != mReadHouseSourceList.size()) {
            mReadHouseSourceList.clear();
            mReadHouseSourceList.addAll(list);
            notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Unlike onResume, this always redraws, and a null result leaves the read list empty so every
     * row draws as unread.
     */
    public void refresh() {
        List<Long> list = ReadHouseDBManager.getInstance().getAll();
        mReadHouseSourceList.clear();
        if (list != null) {
            mReadHouseSourceList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setDistanceVisible(boolean visible) {
        mDistanceVisible = visible;
    }

    public ArrayList<HouseSource> getHouseList() {
        return mHouseList;
    }

    public int getCount() {
        return mHouseList.size();
    }

    /**
     * There is no bounds check, so an invalid position throws.
     */
    public Object getItem(int position) {
        return mHouseList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Does nothing until a count view is assigned; otherwise it shows either the loading text or
     * the count text formatted with mSourceCount.
     */
    public void showIsLoading(boolean loading) {
        if (mSourceNumberTextView != null) {
            if (loading) {
                mSourceNumberTextView.setText(mContext.getString(R.string.on_loading));
            } else {
                String desc = mContext
                        .getString(R.string.community_detail_sourcecount);
                mSourceNumberTextView.setText(String.format(desc, mSourceCount));
            }
        }
    }

    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (contentView == null) {
            viewHolder = new ViewHolder();
            contentView = mInflater.inflate(R.layout.result_row, null);
            viewHolder.image = (ImageView) contentView.findViewById(R.id.result_pic);
            viewHolder.desc = (TextView) contentView.findViewById(R.id.desc);
            viewHolder.community = (TextView) contentView.findViewById(R.id.community);
            viewHolder.distancePin = contentView.findViewById(R.id.distance_pin);
            viewHolder.distance = (TextView) contentView.findViewById(R.id.distance);
            viewHolder.agency = (TextView) contentView.findViewById(R.id.agency_status);
            viewHolder.room = (TextView) contentView.findViewById(R.id.room);
            // The typeface is loaded from assets only when a row is inflated, not on every bind.
            Typeface tf = Typeface.createFromAsset(
                    mContext.getAssets(), "fonts/arialbd2.ttf");
            viewHolder.price = (TextView) contentView.findViewById(R.id.price);
            viewHolder.priceUnit = (TextView) contentView.findViewById(R.id.result_price_unit);
            viewHolder.price.setTypeface(tf);
            contentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) contentView.getTag();
        }

        HouseSource item = (HouseSource) getItem(position);
        // When no location is stored yet, the first bound house with a nonzero latitude becomes
        // the stored location, so that house then shows a distance of 0 km.
        if (item.mLat != 0 && RentData.getLocationLat(mContext) == 0) {
            RentData.setLocationLat(mContext, item.mLat);
            RentData.setLocationLon(mContext, item.mLon);
        }

        // Read rows use one colour for every field, price included, while unread rows use separate
        // title and body colours and a red price.
        if (mReadHouseSourceList != null && !mReadHouseSourceList.isEmpty()) {
            if (mReadHouseSourceList.contains(item.mOriginId)) {
                markReadColor(viewHolder, R.color.item_read);
            } else {
                markReadColor(viewHolder, R.color.simple_333333, R.color.filter_unpressed);
            }
        } else {
            markReadColor(viewHolder, R.color.simple_333333, R.color.filter_unpressed);
        }

        viewHolder.desc.setText(item.mTitle);
        viewHolder.image.setVisibility(View.VISIBLE);
        // A URL starting with "/" is treated as relative and not loaded; until a loader stores
        // item.bitmap every bind asks for the image again, and a house without one shows the
        // default picture.
        if (item.bitmap == null) {
            String url = item.mImage;
            // relative image paths are not loaded
            if (url != null && url.startsWith("/")) {
                url = null;
            }
            if (item.mHash == null && url != null && url.length() > 0) {
                String key = DigestUtils.md5Hex(url);
                mHouseList.get(position).mHash = key;
            }
            if (item.mHash == null) {
                viewHolder.image.setImageResource(R.drawable.defaut_cell_pic);
            } else {
                bindImage(item.mHash, url, viewHolder.image, item);
            }
        } else {
            viewHolder.image.setImageBitmap(item.bitmap);
        }

        if (item.mCommunity != null && item.mCommunity.length() > 0) {
            viewHolder.community.setVisibility(View.VISIBLE);
            viewHolder.community.setText(item.mCommunity);
        } else {
            viewHolder.community.setVisibility(View.GONE);
        }

        if (mDistanceVisible) {
            double myLat = RentData.getLocationLat(mContext);
            double myLon = RentData.getLocationLon(mContext);
            // Distance is shown only for a positive latitude and longitude, so the unset value 0,
            // or any negative coordinate, hides it.
            if (myLat > 0 && myLon > 0) {
                viewHolder.distance.setVisibility(View.VISIBLE);
                viewHolder.distancePin.setVisibility(View.VISIBLE);
                // distanceBetween puts the distance in metres in results[0]. For example, 2345 m
                // becomes 2.345 before formatting.
                float[] results = new float[10];
                Location.distanceBetween(item.mLat, item.mLon,
                        myLat, myLon, results);
                float dis = results[0] / 1000;
                String distance = CommonTools.formatDouble(dis);
                viewHolder.distance.setText(distance + " km");
            } else {
                viewHolder.distance.setVisibility(View.GONE);
                viewHolder.distancePin.setVisibility(View.GONE);
            }
        } else {
            viewHolder.distance.setVisibility(View.GONE);
            viewHolder.distancePin.setVisibility(View.GONE);
        }

        // A count of exactly 10000 reuses the distance view for route time and forces it visible,
        // even when distance was hidden above; the pin keeps its earlier visibility.
        if (mSourceCount == 10000) {
            viewHolder.distance.setVisibility(View.VISIBLE);
            viewHolder.distance.setText(CommonTools.formatTime(Integer.valueOf(item.mRouteTime)));
        }

        if (item.mAgency != null && item.mAgency.length() > 0) {
            viewHolder.agency.setText(item.mAgency);
        } else {
            viewHolder.agency.setText(" ");
        }
        // A rent type of 1 shows the area with a 平 suffix, or a blank when the area is 0.
        // Otherwise the room text is cut after its first 室, so "3室2厅" becomes "3室".
        if (item.mRentType == 1) {
            if (item.mArea > 0) {
                viewHolder.room.setText(String.valueOf(item.mArea) + "平");
            } else {
                viewHolder.room.setText(" ");
            }
        } else {
            String roomName = item.mRoom;
            if (roomName.contains("室")) {
                roomName = roomName.substring(0, roomName.indexOf("室") + 1);
            }
            viewHolder.room.setText(roomName);
        }

        // Prices below 10 show 面议 with no unit; for example 9 shows 面议 and 10 shows "10".
        if (item.mPrice < 10) {
            viewHolder.price.setText("面议");
            viewHolder.priceUnit.setVisibility(View.GONE);
        } else {
            viewHolder.price.setText(String.valueOf(item.mPrice));
            viewHolder.priceUnit.setVisibility(View.VISIBLE);
        }
        return contentView;
    }

    /**
     * Used for read rows, where every field takes the same colour.
     */
    private void markReadColor(ViewHolder viewHolder, int color) {
        viewHolder.desc.setTextColor(mContext.getResources().getColor(color));
        viewHolder.community.setTextColor(mContext.getResources().getColor(color));
        viewHolder.distance.setTextColor(mContext.getResources().getColor(color));
        viewHolder.agency.setTextColor(mContext.getResources().getColor(color));
        viewHolder.room.setTextColor(mContext.getResources().getColor(color));
        viewHolder.price.setTextColor(mContext.getResources().getColor(color));
        viewHolder.priceUnit.setTextColor(mContext.getResources().getColor(color));
    }

    /**
     * Used for unread rows: the title and body take the given colours, and the price and its unit
     * are always red.
     */
    private void markReadColor(ViewHolder viewHolder, int titleColor, int bodyColor) {
        viewHolder.desc.setTextColor(mContext.getResources().getColor(titleColor));
        viewHolder.community.setTextColor(mContext.getResources().getColor(bodyColor));
        viewHolder.distance.setTextColor(mContext.getResources().getColor(bodyColor));
        viewHolder.agency.setTextColor(mContext.getResources().getColor(bodyColor));
        viewHolder.room.setTextColor(mContext.getResources().getColor(bodyColor));
        viewHolder.price.setTextColor(mContext.getResources().getColor(R.color.price_red));
        viewHolder.priceUnit.setTextColor(mContext.getResources().getColor(R.color.price_red));
    }

    /**
     * Copies the references into the internal list and records the count, but does not notify, so
     * the caller must call notifyDataSetChanged to see the change.
     */
    public void setHouseList(ArrayList<HouseSource> houseList) {
        mHouseList.clear();
        mHouseList.addAll(houseList);
        mItemCount = mHouseList.size();
    }

    /**
     * Redraws right away, but getSumCount still returns the count from the last setHouseList.
     */
    public void clearHouseList() {
        mHouseList.clear();
        notifyDataSetChanged();
    }

    public int getSumCount() {
        return mItemCount;
    }

    public int getTopOffset() {
        return mTopOffset;
    }

    static class ViewHolder {
        ImageView image;
        TextView desc;
        TextView area;
        TextView rentType;
        TextView category;
        TextView community;
        View distancePin;
        TextView distance;
        TextView agency;
        TextView room;
        TextView price;
        TextView priceUnit;
    }

    @Override
    protected Bitmap loadImageLocal(String key, String url, HouseSource item) {
        Bitmap image = null;
        String dir = String.valueOf(item.mOriginId);
        try {
            image = mImageMgr.getDetailThumbnail(dir, key);
            if (image != null) {
                item.bitmap = image;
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
    protected Bitmap loadImageRemote(String key, String url, HouseSource item) {
        Bitmap image = null;
        String dir = String.valueOf(item.mOriginId);
        try {
            byte[] imageData = NetworkUtils.downLoadImage(url);
            // The thumbnail is decoded with no size bounds passed, unlike the gallery images.
            image = BitmapUtils.decodeOriginBitmap(imageData);
            if (image != null) {
                // The bytes are saved only after a successful decode, and any failure returns null
                // with nothing saved.
                mImageMgr.saveDetailThumbnail(imageData, dir, key);
                item.bitmap = image;
            }
        } catch (OutOfMemoryError e) {
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
            image = null;
            System.gc();
        } catch (Exception e) {
            image = null;
            System.gc();
        }
        return image;
    }
}
