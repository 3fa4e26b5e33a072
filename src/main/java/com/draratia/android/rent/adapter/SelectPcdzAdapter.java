/*
 * Shows PCDZAddress entries as rows with a name, an optional label with a color marker, and, for
 * lists whose entries open a further level, a per-row indicator. The list is empty until setData
 * supplies one. getView binds each row from that list through a holder cached in the row's tag.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.data.PCDZAddress;

import java.util.ArrayList;
import java.util.List;

public class SelectPcdzAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<PCDZAddress> mPcdzList;

    static class ViewHolder {
        public TextView label;
        public View colorlabel;
        public TextView name;

        public View indicator;
    }

    /**
     * Fixed at construction. When false, the indicator is hidden at inflation and not changed
     * again.
     */
    private final boolean mHasSubLevel;

    public SelectPcdzAdapter(Context context, boolean hasSubLevel) {
        mHasSubLevel = hasSubLevel;
        mInflater = LayoutInflater.from(context);

        mPcdzList = new ArrayList<PCDZAddress>();
    }

    @Override
    public int getCount() {
        return mPcdzList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPcdzList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.select_pcdz_row, null);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.label);
            viewHolder.colorlabel = convertView.findViewById(R.id.color_label);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.indicator = convertView.findViewById(R.id.indicator);

            if (mHasSubLevel) {
                viewHolder.indicator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.indicator.setVisibility(View.GONE);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        PCDZAddress item = mPcdzList.get(position);
        // INVISIBLE rather than GONE keeps the label's space in the layout for rows without a
        // label.
        if (item.getLabel() != null) {
            viewHolder.colorlabel.setVisibility(View.VISIBLE);
            viewHolder.label.setVisibility(View.VISIBLE);
            viewHolder.label.setText(item.getLabel());
        } else {
            viewHolder.colorlabel.setVisibility(View.INVISIBLE);
            viewHolder.label.setVisibility(View.INVISIBLE);
        }

        viewHolder.name.setText(item.getName());

        if (mHasSubLevel) {
            // With sub-levels on, the indicator shows only for entries whose count is above 0.
            if (item.getCount() > 0) {
                viewHolder.indicator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.indicator.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Swaps in the caller's list object without calling notifyDataSetChanged.
     */
    public void setData(List<PCDZAddress> addressList) {
        mPcdzList = addressList;
    }
}
