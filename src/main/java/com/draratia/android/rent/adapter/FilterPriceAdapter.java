/*
 * Backs a filter popup list that shows either fixed price option strings or the saved follow
 * entries for the current city, switched by setViewType. Each row is one TextView whose click
 * handler reports the item under that row to the listener given at construction. The mode field
 * decides what getCount, getItem and getView read, and selectIndex marks the selected row: by
 * position for prices, by entry id for follow entries. setViewType does not notify observers, so
 * after changing the mode the caller has to refresh the list.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.db.FollowEntryDBManager;

import java.util.List;

public class FilterPriceAdapter extends BaseAdapter {
    /**
     * Callback receiving the row's item: a String in price mode, a FollowEntry in follow-entry
     * mode.
     */
    public interface onItemClickedListener {
        void itemClicked(Object item);
    }

    public static final int FILTER_VIEW_TPYE_PRICE =0;
    public static final int FILTER_VIEW_TPYE_ATTENTION =1;
    private String[] mPriceArray; // price options shown in price mode
    /**
     * Selected marker compared against the row position in price mode and against FollowEntry.mId
     * in follow-entry mode, so -1 selects the prepended 全部 row.
     */
    private int selectIndex;
    private LayoutInflater mInflater;
    private onItemClickedListener listener;
    private List<FollowEntry> followEntry;
    private int type= 0; 
    private Context mContext;
    public FilterPriceAdapter(Context context, String[] data, int selectIndex,
            onItemClickedListener itemClickedListener) {
        mPriceArray = data;
        this.selectIndex = selectIndex;
        mInflater = LayoutInflater.from(context);
        this.listener = itemClickedListener;
        this.mContext= context;
    }

    public void setViewType(int type) {
        this.type = type;
        // Reloads the entries for the current city each time the follow-entry mode is set,
        // emptying the previous list first.
        if(type == FILTER_VIEW_TPYE_ATTENTION){
             if(followEntry!= null){
                 followEntry.clear();
             }
             followEntry = FollowEntryDBManager.getInstance().queryByCity(RentData.getCurrentCity(this.mContext), 0,0);
             
             // The 全部 row with id -1 goes first only when the city has two or more entries; with
             // one entry, or none, the list is shown as loaded.
             if(followEntry.size()>1){
                 FollowEntry ent = new FollowEntry();
                 ent.mEntryName = "全部";
                 ent.mId =-1;
                 followEntry.add(0, ent);
             }
        }
    }
    
    public int getViewType(){
        return this.type;
    }

    @Override
    public int getCount() {
        if(type == FILTER_VIEW_TPYE_PRICE){
            return mPriceArray != null? mPriceArray.length:0;
        }else {
            return this.followEntry!= null? followEntry.size():0;
        }
    }

    @Override
    public Object getItem(int position) {
        if(type == FILTER_VIEW_TPYE_PRICE){
            return mPriceArray != null? mPriceArray[position] : null;
        }else {
            return this.followEntry!= null? followEntry.get(position):null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.popup_price_item_view, null);
            holder.price = (TextView) convertView.findViewById(R.id.popup_view_price_text);
            // The listener is set once, when the view is inflated, but the view is reused for
            // other rows, so it reads the position from the hint at click time instead of
            // capturing it.
            holder.price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView)v;
                    if (listener != null) {
                        // the hint holds the row position
                        int id = Integer.valueOf(tv.getHint().toString());
                        listener.itemClicked(getItem(id));
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rewritten on every bind so that a recycled view reports its current position when
        // clicked.
        holder.price.setHint(String.valueOf(position));
       
        switch(this.type){
            case FILTER_VIEW_TPYE_PRICE:
                holder.price.setBackgroundResource(R.drawable.filter_price_item_button);
                String text = mPriceArray[position];
                if(text != null){
                    holder.price.setText(text);
                    if (selectIndex == position) {
                        holder.price.setSelected(true);
                    }else{
                        holder.price.setSelected(false);  
                    }
                }
                break;
            case FILTER_VIEW_TPYE_ATTENTION:
              
                FollowEntry entry = followEntry.get(position);
                if(entry!= null){
                    text = entry.mEntryName;
                    holder.price.setText(text);
                    holder.price.setBackgroundResource(R.drawable.filter_price_item_button);
                    if (selectIndex == entry.mId) {
                        holder.price.setSelected(true);
                    }else{
                        holder.price.setSelected(false);  
                    }
                }
                break;
        }
        return convertView;
    }

    class ViewHolder {
        TextView price;
    }

}
