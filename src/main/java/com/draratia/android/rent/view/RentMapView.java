/*
 * Extends the Baidu MapView to sort touches into pans and clicks, forward long presses and report
 * zoom changes. onTouchEvent records the down point and hides the popup through the
 * MapMoveListener on each move. On lift it reports either mapMoved or a map click, and it also
 * feeds every event to a GestureDetector whose only active callback is onLongPress. All of this
 * runs only while a MapMoveListener is set, and every event still reaches the base MapView.
 * dispatchDraw compares the zoom level on each draw to raise onZoomChanged.
 */
package com.draratia.android.rent.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.mapapi.MapView;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.rent.listener.MapMoveListener;

/**
 * 主要修正百度MapView的OnLongPress功能
 * **/
public class RentMapView extends MapView {

	public static interface OnLongpressListener {
		public void onLongpress(MapView view, float x, float y);
	}

	private GestureDetector mGestureDetector ;
	private OnLongpressListener longpressListener ;
	private float mLastX , mLastY ;
	private int clickSlop;
	/**
	 * Set by any move and cleared only when mapMoved is reported, so one pan gives one mapMoved.
	 */
	private boolean mNeedRefresh = false ;
	private OnMapClickListener mMapClickListener;
	private MapMoveListener mMoveListener = null ;
	
	private int oldZoomLevel = -1;
	
	public RentMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public RentMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RentMapView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		// 20 dp in pixels, the distance that separates a pan from a click.
		clickSlop = (int) UIUtils.dip2Px(context, 20);
		mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			
			public void onShowPress(MotionEvent e) {}
			
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			public boolean onScroll(MotionEvent e1, MotionEvent e2, 
					float distanceX, float distanceY) {
				return false;
			}
			
			public void onLongPress(MotionEvent e) {
				if( longpressListener != null ){
					// Raw coordinates are screen based, not relative to this view.
					longpressListener.onLongpress(RentMapView.this, e.getRawX(), e.getRawY() );
				}
			}
			
			public boolean onFling(MotionEvent e1, MotionEvent e2, 
					float velocityX, float velocityY) {
				return false;
			}
			
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}	
	
	public void setOnLongpressListener( OnLongpressListener listener ){
		longpressListener = listener ;
	}
	
	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}
	
	public boolean onTouchEvent( MotionEvent e ){
		// Without a move listener neither the click listener nor the long press listener is
		// called.
		if(mMoveListener != null ){
			switch( e.getAction() ){
				case MotionEvent.ACTION_MOVE: 
					mNeedRefresh = true ; 
					mMoveListener.hidePopup();
					break ;
				case MotionEvent.ACTION_UP:
					// Lifting the finger more than 20 dp from the down point after a move counts
					// as a pan and reports mapMoved; a lift nearer, moved or not, is a click.
					if (Math.abs(mLastX - e.getX()) > clickSlop
							|| Math.abs(mLastY - e.getY()) > clickSlop) {
						if( mNeedRefresh ){
							mNeedRefresh = false;
							mMoveListener.mapMoved();
						}
					} else {
						if (mMapClickListener != null){
							mMapClickListener.onMapClick(this, e.getX(), e.getY());
						}
					}
					break;
				case MotionEvent.ACTION_DOWN: 
					mLastX = e.getX() ;
					mLastY = e.getY() ;
					break;
				default:break;
			}
			
			mGestureDetector.onTouchEvent(e);
		}
		
		
		return super.onTouchEvent(e);
	}

	public void setMoveListener(MapMoveListener listener) {
		mMoveListener = listener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The first draw only records the zoom level; later draws report each change once and then
		// record the new level.
		if (oldZoomLevel == -1) {
			oldZoomLevel = getZoomLevel();
		}

		if (getZoomLevel() != oldZoomLevel) {
			if (mMoveListener != null) {
				mMoveListener.onZoomChanged();
			}
			oldZoomLevel = getZoomLevel();
		}

	}

	public interface OnMapClickListener {
		public abstract void onMapClick(MapView mapView, float x, float y);
	}
	
}
