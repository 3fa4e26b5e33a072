/*
 * Backs a list of saved house details read from DetailDBManager. getListData loads every row,
 * fillOtherData sorts the rows into read, called and favourite lists by type flags 1, 2 and 4, and
 * changeData picks which list getView shows. Deleting in edit mode clears that group's bit in
 * memory and in the database, then regroups. An optional add-collect layout lets each row toggle
 * its favourite state instead. Thumbnails go through IconAdapter's bindImage: loadImageLocal reads
 * a thumbnail cache and loadImageRemote downloads an image and caches it.
 */
package com.draratia.android.rent.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.load.IconAdapter;
import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.DetailData;
import com.draratia.android.rent.db.DetailDBManager;
import com.draratia.android.rent.image.ImageManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavouriteListAdapter extends IconAdapter<String, Long> {

    protected static final String TAG = "FavouriteListAdapter";
    /**
     * Read when a row view is first inflated, for the layout choice and the collect listener, and
     * on each bind, for the collect button, so set it before the list is shown; recycled rows keep
     * the layout they were built with.
     */
    private boolean addCollect = false;

    public void eableAddCollect(boolean enable) {
        this.addCollect = enable;
    }
    
    /**
     * Called by the edit-mode delete handler when a deletion leaves the shown list empty.
     */
    public interface DeleteCallBack{
        
        public void callBack();
    }

    private LayoutInflater mInflater;

    private Context mContext;

    private boolean mIsEditing;

    /*** The total datas galary*/
    private List<DetailData> mAllDatas;

    /*** Current datas galary such like read、favorite、called*/
    private List<DetailData> mCurrentDatas;

    /*** Read historys galary*/
    private List<DetailData> mReadDetails;

    /*** Favorites historys galary*/
    private List<DetailData> mFavoriteDetails;

    /*** Called historys galary*/
    private List<DetailData> mCalledDetails;

    private DeleteCallBack mDelCallBack;

    private ImageManager mImageMgr;

    /*** The current tag for data.*/
    private int mDataFlag;
    /**
     * Dial handler shared by every row's call button; the numbers come from view tags that getView
     * rewrites on each bind, so a recycled row dials its current item.
     */
    private View.OnClickListener calledClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobClickCombiner.onEvent(mContext, "mine", "dial_phone");

            String fPhoneToCallStr = fillPhoneNumber((String) v.getTag(R.id.phone),
                    (String) v.getTag(R.id.master_num), (String) v.getTag(R.id.ext_num));
            handleCallPhone(fPhoneToCallStr);
        }

        // Nothing is dialled until the user confirms; ACTION_CALL places the call directly instead
        // of opening the dialer.
        private void handleCallPhone(final String fPhoneToCallStr) {
            if (fPhoneToCallStr != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.detail_dial_again);
                builder.setMessage(R.string.detail_dial_warning);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                                + fPhoneToCallStr));
                        mContext.startActivity(callIntent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        }

        // With both a master number and an extension, the dial string becomes "master,ext#" and
        // the plain phone is ignored; otherwise the phone is used as is. For example, master "010"
        // and ext "88" give "010,88#", which Uri.encode turns into "010%2C88%23" for the tel: URI.
        private String fillPhoneNumber(String phone, String master, String ext) {
            String phoneToCallStr = phone;
            if (master != null && master.length() > 0 && ext != null && ext.length() > 0) {
                phoneToCallStr = master + "," + ext + "#";
            }
            return Uri.encode(phoneToCallStr);
        }
    };

    public FavouriteListAdapter(Context context) {
        super(true, R.drawable.defaut_cell_pic, 0);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mImageMgr = new ImageManager(context);
        mCurrentDatas = new ArrayList<DetailData>();
        mReadDetails = new ArrayList<DetailData>();
        mFavoriteDetails = new ArrayList<DetailData>();
        mCalledDetails = new ArrayList<DetailData>();
        // Loading in the constructor has the favourites list ready before the first getCount.
        getListData();
    }

    /**
     * DetailDBManager.isDataChanged is a shared static flag; reloading only when it is set, then
     * clearing it, avoids a database read on every refresh. A reload shows favourites again,
     * whatever group was selected.
     */
    public void refreshListData() {
        if (DetailDBManager.isDataChanged) {
            getListData();
            DetailDBManager.isDataChanged = false;
        }
    }

    /**
     * get list data from database
     * */
    private void getListData() {
        DetailDBManager ddbm = DetailDBManager.getInstance();
        mAllDatas = ddbm.getAllDetailData();
        ddbm.closeDatabase();
        fillOtherData();
        this.notifyDataSetChanged();
    }

    /**
     * Each row is tested against all three flags with no else, so one row can sit in several
     * lists, for example read and favourite at once. The shown list is reset to favourites here in
     * every case, so callers that show another group follow with changeData.
     */
    public void fillOtherData() {
        mFavoriteDetails.clear();
        mCalledDetails.clear();
        mReadDetails.clear();
        for (DetailData data : mAllDatas) {
            if (DetailData.checkDataType(data.mDataType, 1)) {
                mReadDetails.add(data);
            }
            if (DetailData.checkDataType(data.mDataType, 4)) {
                mFavoriteDetails.add(data);
            }
            if (DetailData.checkDataType(data.mDataType, 2)) {
                mCalledDetails.add(data);
            }
        }
        mCurrentDatas.clear();
        mCurrentDatas.addAll(mFavoriteDetails);
    }

    /**
     * The mask keeps the bits of the other two groups: group 1 uses 6, group 2 uses 5 and group 4
     * uses 3, while any other mDataFlag gives 0 and clears every bit. A type-5 row (read and
     * favourite) removed from favourites becomes 5 & 3 = 1, stays in mAllDatas (moved to its end)
     * and is written back; a row that reaches 0 leaves mAllDatas but is still written.
     */
    public void cancleDataTypeFlag(long id) {
        //Set cancle flag.
        int flag = 0;
        if (mDataFlag == 1) {
            flag = 6;
        } else if (mDataFlag == 2) {
            flag = 5;
        } else if (mDataFlag == 4) {
            flag = 3;
        }
        for (DetailData data : mAllDatas) {
            if (data.mId != id) {
                continue;
            }
            mAllDatas.remove(data);
            data.mDataType &= flag;
            if (data.mDataType != 0) {
                mAllDatas.add(data);
            }
            //Update database.
            DetailDBManager.getInstance().updateDataType(data);
            // Leaving the loop right after changing mAllDatas keeps the for-each iterator from
            // throwing ConcurrentModificationException.
            break;
        }
    }


    @Override
    public int getCount() {
        return mCurrentDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mCurrentDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id; database ids are read from DetailData itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final DetailData item = mCurrentDatas.get(position);
        ViewHolder holder = null;
        // Only new rows are set up here; recycled rows come back with their holder as the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.my_history_house_list_item, null);
            holder = new ViewHolder();
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.community = (TextView) convertView.findViewById(R.id.community);
            // The font asset is loaded again for each newly inflated row and applied to whichever
            // price view is chosen below.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbd2.ttf");
            holder.agency = (TextView) convertView.findViewById(R.id.agency_status);
            holder.rentType = (TextView) convertView.findViewById(R.id.rent_type);
            holder.room = (TextView) convertView.findViewById(R.id.room);
            holder.area = (TextView) convertView.findViewById(R.id.area);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.picView = (LinearLayout) convertView.findViewById(R.id.pic_view);
            holder.image = (ImageView) convertView.findViewById(R.id.result_pic);
            holder.delButton = (ImageButton) convertView.findViewById(R.id.del_btn);
            holder.callView = (LinearLayout) convertView.findViewById(R.id.call_view);
            holder.callButton = (TextView) convertView.findViewById(R.id.called_history_data);
            holder.callButton.setOnClickListener(calledClickListener);
            holder.addCollect = convertView.findViewById(R.id.add_collect);
            if (this.addCollect) {
                holder.desc.setMaxWidth((int) UIUtils.dip2Px(mContext, (float) 280.0));
                convertView.findViewById(R.id.result_price_ll).setVisibility(View.GONE);
                convertView.findViewById(R.id.result_price_ll_add).setVisibility(View.VISIBLE);
                holder.price = (TextView) convertView.findViewById(R.id.price_add);
                holder.addCollect.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View collectView) {

                        // The tag is "position;state": the position is the one written at the last
                        // bind, and the state is compared with R.string.source_detail_collection's
                        // id as text. A match means add, and the state is swapped for the suffix
                        // getView writes for a focused item; otherwise it is swapped for the one
                        // getView writes for an unfocused item.
                        String[] tagParts = collectView.getTag().toString().split(";");
                        int itemPosition = Integer.valueOf(tagParts[0]);

                        DetailData item = mCurrentDatas.get(itemPosition);
                        boolean add = false;
                        if (String.valueOf(R.string.source_detail_collection).equals(tagParts[1])) {
                            add = true;
                            collectView.setTag(String.valueOf(tagParts[0] + ";2131362115"));
                        } else {
                            collectView.setTag(String.valueOf(tagParts[0] + ";2131362114"));
                        }

                        collectView.setSelected(add);
                        // The item is updated in place in mCurrentDatas, then the database change
                        // is made through DetailDBManager by the item's id.
                        item.setFoucs(add);
                        mCurrentDatas.set(itemPosition, item);
                        DetailDBManager.getInstance().changeFavouriteStatusByOriginId(item.mId);
                    }
                });
            } else {
                convertView.findViewById(R.id.result_price_ll).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.result_price_ll_add).setVisibility(View.GONE);
                holder.price = (TextView) convertView.findViewById(R.id.price);
            }
            holder.price.setTypeface(tf);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.callButton.setTag(R.id.phone, item.mPhone);
        holder.callButton.setTag(R.id.master_num, item.mMasterNumber);
        holder.callButton.setTag(R.id.ext_num, item.mExtNumber);

        // The called group (2) swaps the picture area for the last-call time. The time uses the
        // "today" pattern when day, month and year all match the current date, and the other
        // pattern otherwise.
        if (mDataFlag == 2) {
            holder.picView.setVisibility(View.GONE);
            holder.callView.setVisibility(View.VISIBLE);
            Date lastDate = new Date(item.mLastCalledTime);
            Date curDate = new Date(System.currentTimeMillis());
            SimpleDateFormat sf = null;
            if (lastDate.getDate() == curDate.getDate() && lastDate.getMonth() == curDate.getMonth()
                    && lastDate.getYear() == curDate.getYear()) {
                sf = new SimpleDateFormat(
                        mContext.getString(R.string.rent_called_last_call_time_format_today));
            } else {
                sf = new SimpleDateFormat(
                        mContext.getString(R.string.rent_called_last_call_time_format_nottoday));
            }
            holder.callButton.setText(sf.format(lastDate));
        } else {
            holder.callView.setVisibility(View.GONE);
            holder.picView.setVisibility(View.VISIBLE);
        }

        // This block runs after the group block, so its picView visibility is the one that holds:
        // hidden in add-collect mode and visible otherwise.
        if (this.addCollect) {
            holder.picView.setVisibility(View.GONE);
            holder.addCollect.setVisibility(View.VISIBLE);
            // The tag suffix reflects the item's current favourite state, which the collect
            // listener reads back.
            holder.addCollect.setTag(String.valueOf(position + (item.isFoucs() ? ";2131362115" : ";2131362114")));
            holder.addCollect.setSelected(item.isFoucs());
        } else {
            holder.addCollect.setVisibility(View.GONE);
            holder.picView.setVisibility(View.VISIBLE);
        }
        if (mIsEditing) {
            holder.delButton.setVisibility(View.VISIBLE);
            // The position goes in the tag and a new listener is set on every bind, so a recycled
            // delete button acts on the row it now shows.
            holder.delButton.setTag(position);
            holder.delButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());
                    // find element which is deleted.
                    DetailData data = mCurrentDatas.remove(position);
                    cancleDataTypeFlag(data.mId);
                    // The group lists are rebuilt, so the item stays out of this group after a
                    // switch to another one and back.
                    fillOtherData();
                    // fillOtherData leaves favourites in the shown list, so the selected group is
                    // reloaded from mDataFlag.
                    changeData(mDataFlag);
                    // Refresh list.
                    notifyDataSetChanged();

                    // The callback fires only while editing with a callback set, once the shown
                    // group is empty.
                    if (mCurrentDatas.isEmpty() && mDelCallBack != null) {
                        mDelCallBack.callBack();
                    }

                }
            });
        } else {
            holder.delButton.setVisibility(View.GONE);
        }

        holder.desc.setText(item.mTitle);
        holder.room.setText(item.mRoom);

        StringBuffer sb = new StringBuffer();
        if (item.mArea > 0) {
            sb.append(item.mArea);
            sb.append(mContext.getString(R.string.sq_meter));
        }
        String price = String.valueOf(item.mPrice);
        // A price below 1 shows fixed text instead of a number and hides the unit; the unit view
        // hidden is the one in the layout variant chosen by addCollect.
        if (item.mPrice < 1) {
            price = "面议";
            convertView.findViewById(
                    this.addCollect ? R.id.result_price_unit_add : R.id.result_price_unit)
                    .setVisibility(View.GONE);
        } else {
            convertView.findViewById(
                    this.addCollect ? R.id.result_price_unit_add : R.id.result_price_unit)
                    .setVisibility(View.VISIBLE);
        }
        holder.price.setText(price);
        if (item.mCommName != null && item.mCommName.length() > 0) {
            holder.community.setVisibility(View.VISIBLE);
            holder.community.setText(item.mCommName);
        } else {
            holder.community.setVisibility(View.GONE);
        }
        if (item.mAgencyStatus != null && item.mAgencyStatus.length() > 0) {
            holder.agency.setText(item.mAgencyStatus);
        } else {
            holder.agency.setText(" ");
        }

        // The thumbnail is preferred, then the first full image; a URL starting with "/" is
        // dropped so no load is tried. The MD5 of the URL is cached on the item as the image key,
        // and without a key the default picture is shown.
        String url = item.mThumbnail;
        if (url == null && item.mImages != null && item.mImages.length > 0) {
            url = item.mImages[0];
        }

        if (url != null && url.startsWith("/")) {
            url = null;
        }
        if (item.mHash == null && url != null && url.length() > 0) {
            item.mHash = DigestUtils.md5Hex(url);
        }
        String key = item.mHash;
        if (key == null) {
            holder.image.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.defaut_cell_pic));
        } else {
            bindImage(key, url, holder.image, item.mId);
        }

        // distanceBetween writes metres into results[0], which is shown in kilometres to one
        // decimal; for example, 1234 m gives 1.234 and then "1.2km".
        float[] distances = new float[10];
        Location.distanceBetween(item.mLatitude, item.mLongitude,
                RentData.getMyLocationLat(), RentData.getMyLocationLon(),
                distances);
        float dis = distances[0] / 1000;
        DecimalFormat df = new DecimalFormat("0.0");
        String distance = df.format(dis);
        holder.distance.setText(distance + "km");
        return convertView;
    }

    /**
     * Reads the cached thumbnail from the folder named by the row id; any exception yields null.
     */
    @Override
    protected Bitmap loadImageLocal(String key, String url, Long originId) {
        // Load image from local sd card.
        String dir = String.valueOf(originId);
        Bitmap bitmap = null;
        try {
            bitmap = mImageMgr.getDetailThumbnail(dir, key);
        } catch (Exception e) {
            // Just ignore this exceptions.
        }
        return bitmap;
    }

    /**
     * Downloads the image and decodes it with a maximum width of 60 and height of 50 passed to
     * BitmapUtils.decodeBitmap. The raw bytes are cached under the row id only when decoding
     * succeeds, and any exception yields null.
     */
    @Override
    protected Bitmap loadImageRemote(String key, String url, Long originId) {
        // Download from server.
        Bitmap bm = null;
        String dir = String.valueOf(originId);
        int maxWidth = 60;
        int maxHeight = 50;
        try {
            byte[] imageData = NetworkUtils.downLoadImage(url);
            bm = BitmapUtils.decodeBitmap(imageData, maxWidth, maxHeight);
            if (bm != null) {
                // Save file to sd card.
                mImageMgr.saveDetailThumbnail(imageData, dir, key);
            }
        } catch (Exception e) {
            // Just ignore this exception.
        }
        return bm;
    }    

    /**
     * mDataFlag keeps the group for getView, deletion and cancleDataTypeFlag: 4 is favourites, 2
     * is called and 1 is read; any other value leaves the shown list empty.
     */
    public void changeData(int flag) {
        mDataFlag = flag;
        mCurrentDatas.clear();
        if (flag == 4) {
            mCurrentDatas.addAll(mFavoriteDetails);
        } else if (flag == 2) {
            mCurrentDatas.addAll(mCalledDetails);
        } else if (flag == 1) {
            mCurrentDatas.addAll(mReadDetails);
        }
        notifyDataSetChanged();
    }

    /**
     * The callback is kept only while editing, and notifyDataSetChanged redraws the rows so delete
     * buttons appear or vanish.
     */
    public void setEdit(DeleteCallBack call, boolean isEdit) {
        mIsEditing = isEdit;
        if (isEdit) {
            mDelCallBack = call;
        } else {
            mDelCallBack = null;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Holds a row's child views; it is stored as the row view's tag so rebinding skips
     * findViewById.
     */
    static class ViewHolder {

        TextView desc;

        TextView community;

        TextView agency;

        TextView rentType;

        TextView room;

        TextView category;

        TextView area;

        TextView distance;

        TextView time;

        TextView price;

        ImageView image;

        TextView callButton;

        View addCollect;

        ImageButton delButton;

        LinearLayout picView;

        LinearLayout callView;

    }
}
