/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * No tiles: a plain background with the overlays drawn on it in list order, then the child views.
 * A drag pans the map; a short tap asks the overlays, topmost first, onTap(GeoPoint, MapView).
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;
	private static final int BACKGROUND = 0xFFF2EFE9;

	// map state, read by Projection and MapController
	GeoPoint mCenter = new GeoPoint(39908700, 116397500);
	int mZoom = 12;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private boolean mBuiltInZoomControls = false;

	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging = false;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mCenter.getLatitudeE6(), mCenter.getLongitudeE6());
	}

	/** Shows a plain "+" / "-" pair at the bottom right. */
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
		invalidate();
	}

	/** Zooming is not animated here, so overlays are always drawn. */
	public void setDrawOverlayWhenZooming(boolean on) {
	}

	void setMapState(GeoPoint center, int zoom) {
		mCenter = center;
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		// Each overlay is drawn once here, with shadow false; the SDK's MapView also draws every
		// overlay in a shadow pass (shadow true), which this stub never makes, so an overlay's
		// shadow code never runs.
		for (Overlay o : new ArrayList<Overlay>(mOverlays)) {
			o.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
		if (mBuiltInZoomControls) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setTextAlign(Paint.Align.CENTER);
			Rect[] rects = {zoomRect(true), zoomRect(false)};
			for (int i = 0; i < 2; i++) {
				Rect r = rects[i];
				p.setColor(0xE0FFFFFF);
				canvas.drawRect(r, p);
				p.setColor(0xFF333333);
				p.setTextSize(r.height() * 0.6f);
				canvas.drawText(i == 0 ? "+" : "-", r.exactCenterX(), r.bottom - r.height() * 0.3f, p);
			}
		}
	}

	/** The "+" (in) or "-" button of the built-in zoom controls. */
	private Rect zoomRect(boolean in) {
		int s = (int) (40 * getResources().getDisplayMetrics().density);
		int right = getWidth() - s / 4;
		int bottom = getHeight() - s / 4;
		return in ? new Rect(right - 2 * s, bottom - s, right - s, bottom) : new Rect(right - s, bottom - s, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				mDownY = mLastY = y;
				mDragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
					mDragging = true;
				}
				if (mDragging) {
					double size = Projection.worldSize(mZoom);
					double wx = Projection.worldX(mCenter.getLongitudeE6(), size) + (mLastX - x);
					double wy = Projection.worldY(mCenter.getLatitudeE6(), size) + (mLastY - y);
					setMapState(new GeoPoint(Projection.latE6(wy, size), Projection.lonE6(wx, size)), mZoom);
					mLastX = x;
					mLastY = y;
				}
				return true;
			case MotionEvent.ACTION_UP:
				// a press held past the long-press time is a long press, not a tap
				if (!mDragging && e.getEventTime() - e.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
					tap((int) x, (int) y);
				}
				mDragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				return true;
			default:
				return true;
		}
	}

	private void tap(int x, int y) {
		if (mBuiltInZoomControls) {
			if (zoomRect(true).contains(x, y)) {
				mController.setZoom(mZoom + 1);
				return;
			}
			if (zoomRect(false).contains(x, y)) {
				mController.setZoom(mZoom - 1);
				return;
			}
		}
		GeoPoint p = mProjection.fromPixels(x, y);
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this)) {
				break;
			}
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Each child sits at its x, y pixels of the view; the alignment (Gravity bits) says which part
	 * of the child is put there.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point at = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			at.set(lp.x, lp.y);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = at.x;
			int top = at.y;
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL:
					left -= w / 2;
					break;
				case Gravity.RIGHT:
					left -= w;
					break;
				default:
					break;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					top -= h / 2;
					break;
				case Gravity.BOTTOM:
					top -= h;
					break;
				default:
					break;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return generateLayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/** Placed at x, y pixels of the MapView; point is kept for the app's own use. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
