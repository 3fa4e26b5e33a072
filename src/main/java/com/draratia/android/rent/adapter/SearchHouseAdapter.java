/*
 * Adapts a list of SearchHouseData to rows. Each row is built from an inflated item layout whose
 * icon, title and description views are cached in a Holder and refilled from the item at its
 * position.
 */
package com.draratia.android.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.data.SearchHouseData;

import java.util.List;

/**
 * Rows of the search tab menu (icon, title, description); data is the caller's list, which it
 * refills before notifyDataSetChanged.
 */
public class SearchHouseAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied; getCount reads its current size, and a null list gives no
	 * rows.
	 */
	private List<SearchHouseData> mData;
	private LayoutInflater mInflater;

	private static class Holder {
		ImageView icon;
		TextView title;
		TextView description;
	}

	public SearchHouseAdapter(Context context, List<SearchHouseData> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated and its views are looked up once; a recycled row gets them back
		// from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_house_adapter_item_view, parent, false);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		SearchHouseData item = mData.get(position);
		// All three views are set on every call, so a recycled row shows nothing of its previous
		// item.
		holder.icon.setImageResource(item.getIcon());
		holder.title.setText(item.getTitle());
		holder.description.setText(item.getDescription());
		return convertView;
	}
}
