/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Draws the default marker at each item's point; a tap inside an item's marker calls onTap(index).
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds the marker so that its centre sits on the item's point. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	/** Bounds the marker so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, 1 - h, w - w / 2, 1);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from createItem(0 .. size()-1); call after the items change. */
	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (mDefaultMarker == null) {
			return false;
		}
		Projection pr = mapView.getProjection();
		Point tap = pr.toPixels(p, null);
		Point at = new Point();
		// the last item is drawn on top, so it is asked first
		for (int i = mItems.size() - 1; i >= 0; i--) {
			pr.toPixels(mItems.get(i).getPoint(), at);
			if (mDefaultMarker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mDefaultMarker == null) {
			return;
		}
		Projection pr = mapView.getProjection();
		Point at = new Point();
		for (Item item : mItems) {
			pr.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
