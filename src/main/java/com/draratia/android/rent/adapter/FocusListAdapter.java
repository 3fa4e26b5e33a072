/*
 * Fills a list of house listings from an in-memory list set by setHouseList, splitting it into a
 * new and an older section with header rows and drawing already-viewed houses in a muted color.
 * Read state comes from a static list of origin ids loaded from ReadHouseDBManager and reloaded by
 * onResume and refresh; markHasRead only writes to the database, so a row changes color after one
 * of those reloads. Thumbnails are keyed by the MD5 of the image URL and passed to the inherited
 * bindImage, while loadImageLocal and loadImageRemote fetch the bitmap and store it on the
 * HouseSource so later binds draw it directly. onDestroy recycles those bitmaps and empties the
 * list.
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

public class FocusListAdapter extends IconAdapter<String, HouseSource> {
    
    /**
     * Shared by every instance and first filled from the database when the class loads; each
     * constructor replaces it with a new empty list.
     */
    static private List<Long> mReadHouseSourceList = ReadHouseDBManager.getInstance().getAll(); 
    /**
     * Size captured by setHouseList and returned by getSumCount; clearHouseList leaves it
     * unchanged.
     */
    private int mItemCount = 0;
    /**
     * Number of leading rows that belong to the new section; 0 means every row is in the older
     * section.
     */
    private int mNewItemCount;
    private ArrayList<HouseSource> mHouseList = new ArrayList<HouseSource>();
    private boolean mDistanceVisible = true;

    private LayoutInflater mInflater;
    private final Context mContext;

    private ImageManager mImageMgr;

    static class ViewHolder {
        TextView header;
        ImageView image;
        TextView desc;
        TextView area;
        TextView community;
        TextView agency;
        TextView distance;
        TextView category;
        TextView rentType;
        TextView room;
        TextView priceUnit;
        TextView price;
        
        View distancePin;
    }
    
    public FocusListAdapter(Context context) {
        super(true,  R.drawable.defaut_cell_pic, 0);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageMgr = new ImageManager(mContext);
        mReadHouseSourceList = new ArrayList<Long>();
        mHouseList.clear();
    }
    
    public void markHasRead(long originId, int position){
        // Negative origin ids are not stored.
        if(originId > -1){
            ReadHouseDBManager.getInstance().insert(originId);
        }
    }
    
    @Override
    public void onDestroy() {
        try {
            // Only bitmaps not yet recycled are recycled, and the field is then nulled so nothing
            // later draws a recycled bitmap.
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
        // Reloads only when the stored count differs from the cached one, so a change that keeps
        // the count equal is picked up by refresh, not here.
        if(list != null && list.size() != mReadHouseSourceList.size()){
            mReadHouseSourceList.clear();
            mReadHouseSourceList.addAll(list);
            notifyDataSetChanged();
        }
        super.onResume();
    }
    
    public void refresh(){
        List<Long> list = ReadHouseDBManager.getInstance().getAll();
        // Unlike onResume, this always reloads and notifies, and a null result leaves the read
        // list empty.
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
    
    @Override
    public int getCount() {
        return mHouseList.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mHouseList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        // Tells the ListView that rows may differ in enabled state, so it asks isEnabled for each
        // row.
        return false;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_focus_list, null);
            holder.header = (TextView) convertView.findViewById(R.id.item_header);
            holder.image = (ImageView) convertView.findViewById(R.id.result_pic);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);  
            holder.community = (TextView) convertView.findViewById(R.id.community);
            holder.distancePin = convertView.findViewById(R.id.distance_pin);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.agency = (TextView) convertView.findViewById(R.id.agency_status);
            holder.room = (TextView)convertView.findViewById(R.id.room);
            // Loaded from assets once per newly inflated row, not on every bind.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbd2.ttf");  
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.priceUnit = (TextView) convertView.findViewById(R.id.result_price_unit);
            holder.price.setTypeface(tf);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Hidden first because a recycled view may still show the header of the row it held
        // before.
        holder.header.setVisibility(View.GONE);
        // With mNewItemCount 3, row 0 gets the new-section header and row 3 the older-section
        // header, while rows 1, 2 and 4 onward get none; with 0, only row 0 gets the older-section
        // header.
        if (mNewItemCount != 0) {
            if (position == 0) {
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setText(mContext.getString(R.string.seperator_content_new));
            } else if (position == mNewItemCount) {
                holder.header.setText(mContext.getString(R.string.seperator_content_old));
                holder.header.setVisibility(View.VISIBLE);
            }
        } else if (position == 0) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(mContext.getString(R.string.seperator_content_old));
        }
       
        HouseSource item = (HouseSource) getItem(position);
        // Read rows use one color for all text; unread rows keep the title color apart from the
        // body and show the price in red.
        if(mReadHouseSourceList!= null && !mReadHouseSourceList.isEmpty() && mReadHouseSourceList.contains(item.mOriginId)){
            markReadColor(holder, R.color.item_read);
        }else{
            markReadColor(holder, R.color.simple_333333, R.color.filter_unpressed);
        }
        holder.desc.setText(item.mTitle);
        holder.image.setVisibility(View.VISIBLE);
        if (item.bitmap == null) {
            String url = item.mImage;
            // A URL starting with "/" is treated as no remote image, so no new key is made from
            // it.
            if ((url != null) && url.startsWith("/")) {
                url = null;
            } 
            // mHash is set once per item; until a loader stores item.bitmap every bind asks for the
            // image again, and a house without one shows the default picture.
            if ((item.mHash == null) && (url != null) && (url.length() > 0)) {
                // The MD5 hex of the URL becomes the cache key passed to bindImage and the
                // thumbnail file name used by the load methods.
                String key = DigestUtils.md5Hex(url);
                mHouseList.get(position).mHash = key;
            } 
            if (item.mHash == null) {
                holder.image.setImageResource(R.drawable.defaut_cell_pic);
            } else {
                bindImage(item.mHash, url, holder.image, item);
            }
        } else {
            holder.image.setImageBitmap(item.bitmap);
        }
        if ((item.mCommunity != null) && (item.mCommunity.length() > 0)) {
            holder.community.setVisibility(View.VISIBLE);
            holder.community.setText(item.mCommunity);
        } else {
            holder.community.setVisibility(View.GONE);
        } 
        if (mDistanceVisible) {
            double myLat = RentData.getLocationLat(mContext);
            double myLon = RentData.getLocationLon(mContext);

            // Both stored coordinates must be above zero; otherwise the distance and its pin are
            // hidden.
            if (myLat > 0 && myLon > 0) {
                holder.distance.setVisibility(View.VISIBLE);
                holder.distancePin.setVisibility(View.VISIBLE);
                float[] distances = new float[10];
                // distanceBetween writes the meters into the first slot; dividing by 1000 gives
                // kilometers, so 2500 m becomes 2.5 before CommonTools.formatDouble turns it into
                // text.
                Location.distanceBetween(item.mLat, item.mLon, myLat, myLon, distances);
                float dis = distances[0]/1000;
                String distance = CommonTools.formatDouble(dis);
                holder.distance.setText(distance + " km");
            } else {
                holder.distance.setVisibility(View.GONE);
                holder.distancePin.setVisibility(View.GONE);
            }
        } else {
            holder.distance.setVisibility(View.GONE); 
            holder.distancePin.setVisibility(View.GONE); 
        }
        if ((item.mAgency != null) && (item.mAgency.length() >0)) {
            holder.agency.setText(item.mAgency);
        } else {
            holder.agency.setText(" ");
        }
        // Rent type 1 shows the area with the 平 suffix, or a blank for zero area; other types show
        // the room text cut just after its first 室, so 2室1厅 becomes 2室.
        if (item.mRentType == 1) {
            if (item.mArea > 0) {
                holder.room.setText(String.valueOf(item.mArea) + "平");
            } else {
                holder.room.setText(" ");
            }
        } else {
            String roomName = item.mRoom;
            if(roomName.contains("室")){
               roomName = roomName.substring(0, roomName.indexOf("室") + 1);
            }
            holder.room.setText(roomName);
        }
        // A price under 10 shows 面议 with the unit hidden; a price of 2500 shows 2500 with the
        // unit.
        if (item.mPrice < 10) {
            holder.price.setText("面议");
            holder.priceUnit.setVisibility(View.GONE);
        } else {
            holder.price.setText(String.valueOf(item.mPrice));
            holder.priceUnit.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    /**
     * Read style: every text field gets the same color.
     */
    private void markReadColor(ViewHolder holder, int color){
        holder.desc.setTextColor(mContext.getResources().getColor(color));
        holder.community.setTextColor(mContext.getResources().getColor(color));
        holder.distance.setTextColor(mContext.getResources().getColor(color));
        holder.agency.setTextColor(mContext.getResources().getColor(color));
        holder.room.setTextColor(mContext.getResources().getColor(color));
        holder.price.setTextColor(mContext.getResources().getColor(color));
        holder.priceUnit.setTextColor(mContext.getResources().getColor(color));
    }
    /**
     * Unread style: the title in color, community, distance, agency and room in bodyColor, and
     * price plus unit always in price red.
     */
    private void markReadColor(ViewHolder holder, int color, int bodyColor){
        holder.desc.setTextColor(mContext.getResources().getColor(color));
        holder.community.setTextColor(mContext.getResources().getColor(bodyColor));
        holder.distance.setTextColor(mContext.getResources().getColor(bodyColor));
        holder.agency.setTextColor(mContext.getResources().getColor(bodyColor));
        holder.room.setTextColor(mContext.getResources().getColor(bodyColor));
        holder.price.setTextColor(mContext.getResources().getColor(R.color.price_red));
        holder.priceUnit.setTextColor(mContext.getResources().getColor(R.color.price_red));
    }

    /**
     * Copies the given list instead of keeping it and does not notify observers, so the caller
     * must refresh the view.
     */
    public void setHouseList(ArrayList<HouseSource> houseList, int newItemCount) {
        mNewItemCount = newItemCount;
        mHouseList.clear();
        mHouseList.addAll(houseList);
        mItemCount = mHouseList.size();
    }
    
    public void clearHouseList() {
        mHouseList.clear();
        notifyDataSetChanged();
    }

    public int getSumCount() {
        return mItemCount;
    }

    // read local image
    @Override
    protected Bitmap loadImageLocal(String key, String url, HouseSource item) {
        // Reads the thumbnail saved in a folder named for the origin id under the URL key; a hit
        // is also stored on the item so getView draws it without another load, and an
        // OutOfMemoryError returns null.
        Bitmap bm = null;
        String dir = String.valueOf(item.mOriginId);

        try {
            bm = mImageMgr.getDetailThumbnail(dir, key);
            if (bm != null) {
                item.bitmap = bm;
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
    protected Bitmap loadImageRemote(String key, String url, HouseSource item) {
        // Downloads and decodes the image; only a decoded bitmap causes the raw bytes to be saved
        // as the thumbnail that loadImageLocal reads back and the bitmap to be kept on the item,
        // while any error returns null and caches nothing.
        Bitmap bm = null;
        String dir = String.valueOf(item.mOriginId);

        try {
            byte[] imageData = NetworkUtils.downLoadImage(url);
            bm = BitmapUtils.decodeOriginBitmap(imageData);
            if (bm != null) {
                mImageMgr.saveDetailThumbnail(imageData, dir, key);
                item.bitmap = bm;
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
