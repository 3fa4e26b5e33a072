package com.draratia.android.rent.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.data.Banner;
import com.draratia.android.rent.image.SyncImageLoader;

import java.util.List;

/**
 * The recommended apps, one row per banner in list order (no header rows): icon, name and
 * description. Icons load through SyncImageLoader; a row shows banner_default until its icon
 * arrives.
 */
public class RecommentAdapter extends BaseAdapter {

	private List<Banner> mList;
	private LayoutInflater mInflater;
	private SyncImageLoader mImageLoader;

	private static class Holder {
		ImageView icon;
		TextView name;
		TextView description;
	}

	/**
	 * Results are keyed by position, not by row. The check below drops those whose row was rebound
	 * in the meantime.
	 */
	private SyncImageLoader.OnImageLoadListener mImageLoadListener = new SyncImageLoader.OnImageLoadListener() {
		public void onImageLoad(Integer position, Drawable drawable, ImageView imageView) {
			// A recycled row now shows another position; its tag tells which.
			if (drawable != null && position.equals(imageView.getTag())) {
				imageView.setImageDrawable(drawable);
			}
		}

		public void onError(Integer position) {
			// The row keeps its default icon.
		}
	};

	/** Must be created on the UI thread (the loader delivers its results there). */
	public RecommentAdapter(Context context, List<Banner> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mImageLoader = new SyncImageLoader();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_for_recommend_list, parent, false);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Banner banner = mList.get(position);
		// verboseName is preferred, and name is used only when it is null.
		holder.name.setText(banner.verboseName != null ? banner.verboseName : banner.name);
		holder.description.setText(banner.description);
		// Reset on every bind so that a recycled row does not show the previous banner's icon
		// while this one loads.
		holder.icon.setImageResource(R.drawable.banner_default);
		// Must be set before loadImage, because the listener compares this boxed position with the
		// delivered one by value.
		holder.icon.setTag(position);
		if (banner.imageUrl != null) {
			mImageLoader.loadImage(position, banner.imageUrl, mImageLoadListener, holder.icon);
		}
		return convertView;
	}
}
