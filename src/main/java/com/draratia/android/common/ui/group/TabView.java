/*
 * Draws a horizontal tab bar on an ImageView: tabs added with addTabItemView split the width
 * equally, and each cell shows its focus or normal icon centered plus, when it has a message, a
 * badge with text. A touch picks the cell under its x coordinate, makes it active, redraws and
 * notifies the listener. setMessage and setActiveTab change state and redraw. At least one tab
 * must be added before the view is drawn, touched or given a message, because tabItems starts out
 * null.
 */
package com.draratia.android.common.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class TabView extends ImageView {

	protected Paint mMessagePaint;

	protected int mHugeId = 0;
	protected int mNormal = 0;
	/**
	 * Index of the highlighted tab, set by touch or setActiveTab; onDraw picks the focus icon for
	 * it.
	 */
	protected int mActiveItemIndex = 0;
	private boolean mIsMoving = false;
	/**
	 * Cell width, recomputed in onDraw and onTouchEvent; drawMessage uses the value left by the
	 * onDraw that called it.
	 */
	private float mItemViewWidth = 0;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	/**
	 * resolut is a pixel count: up to 76 800 gives text size 10, up to 153 600 gives 12 and up to
	 * 384 000 gives 18; larger counts keep the current size.
	 */
	public void setResolution(int resolut) {
		if (resolut <= 320 * 240) {
			this.mMessagePaint.setTextSize(10 );
		} else if (resolut <= 480 * 320) {
			this.mMessagePaint.setTextSize(12);
		} else if(resolut <= 800 * 480){
			this.mMessagePaint.setTextSize(18);
		}
	}

	private void init() {
		mMessagePaint = new Paint();
		mMessagePaint.setTextAlign(Align.CENTER);
		mMessagePaint.setTextSize(18);
		mMessagePaint.setColor(Color.WHITE);// 文本的颜色
		mMessagePaint.setTypeface(Typeface.DEFAULT_BOLD);
		mMessagePaint.setAntiAlias(true);// 防锯齿
		this.mActiveItemIndex = 0;
	}

	/**
	 * 0 means no badge image, so drawMessage logs an error instead of drawing.
	 */
	public void setMessageBackgroud(int normalId, int hugeId) {

		this.mNormal = normalId;
		this.mHugeId = hugeId;

	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = new Rect();
		getDrawingRect(r);

		// Integer division happens before the float store, so a 479-px view with 4 tabs gives 119;
		// the guard avoids dividing by zero on an empty list.
		mItemViewWidth = (r.right) / (tabItems.size() != 0 ? tabItems.size() : 1);
		for (int i = 0; i < tabItems.size(); i++) {

			TabItemData tabMember = tabItems.get(i);

			Bitmap icon = BitmapFactory.decodeResource(getResources(),
					mActiveItemIndex == i ? tabMember.getFoucsResId() : tabMember
							.getResId());

			int iconWidth = icon.getWidth();
			int h = icon.getHeight();
			// Centers the icon in its cell: with a width of 120, a 48-px icon and i = 2, x = 240 +
			// 36 = 276.
			int tabImgX = (int) mItemViewWidth * i
					+ (int) ((mItemViewWidth - iconWidth) / 2);
			canvas.drawBitmap(icon, tabImgX, r.top + h / 15, null);

			String msg = tabMember.getMessage();
			if (msg != null && msg.trim().length() > 0) {
				drawMessage(canvas, r, i, msg);
			}
		}

	}

	private void drawMessage(Canvas canvas, Rect r, int index, String message) {
		boolean isHuge = true;
		// "0" shows as "1" on the normal badge, and text longer than two characters becomes "99";
		// one character uses the normal badge and two use the huge one.
		if (message.equals("0")) {
			// 为0，显示1，但是不是大红。
			message = "1";
		} else if (message.length() > 2) {
			message = "99";
		}

		if (message.trim().length() <= 1) {
			isHuge = false;
		}

		int resId = isHuge ? mHugeId : mNormal;
		if (resId != 0) {

			Bitmap badge = BitmapFactory.decodeResource(getResources(),
					isHuge ? mHugeId : mNormal);

			// 0.75 × 0.75 − 0.008 = 0.5545, so the badge starts about 55% across its cell; for
			// index 1 and a width of 120, x ≈ 186.5.
			float indexX = index + 0.75f * 0.75f - 0.008f;
			canvas.drawBitmap(badge, mItemViewWidth * indexX, r.bottom / 15, null);
			float xOfText = isHuge ? 0.1f : 0.07f;
			canvas.drawText(message.trim(),
					mItemViewWidth * (indexX + xOfText) + mMessagePaint.getTextSize() / 3,
					r.bottom * 0.255f + mMessagePaint.getTextSize() / 4, mMessagePaint);
		} else {
			Log.e("TabView", "error: message resouse id is not exited.");
		}
	}

	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Set here and cleared by updateView in the same call.
		if (!mIsMoving) {
			this.mIsMoving = true;

			Rect r = new Rect();
			getDrawingRect(r);
			mItemViewWidth = (r.right)
					/ (tabItems.size() != 0 ? tabItems.size() : 1);
			// For non-negative x this is floor(x / width): x = 250 and width = 120 give 2.083 −
			// 0.083 = 2. It runs for every touch event passed in, so the listener fires on each.
			mActiveItemIndex = (int) ((motionEvent.getX() / mItemViewWidth) 
					- ((motionEvent.getX() / mItemViewWidth) % 1.0f));
			updateView();
			if(tabItemClickedListener != null){
				tabItemClickedListener.onTabItemClicked(mActiveItemIndex);	
			}
		}
		return super.onTouchEvent(motionEvent);
	}

	private void updateView() {
		// postInvalidate also works when called off the UI thread.
		this.postInvalidate();
		mIsMoving = false;
	}

	private List<TabItemData> tabItems;

	public void addTabItemView(TabItemData item) {
		if (this.tabItems == null) {
			tabItems = new ArrayList<TabItemData>();
		}
		this.tabItems.add(item);

	}

	/**
	 * A null or blank message hides the badge; tabIndex must be within the added tabs.
	 */
	public void setMessage(int tabIndex, String message) {
		TabItemData tabMember = this.tabItems.get(tabIndex);
		tabMember.setMessage(message);
		this.invalidate();
	}

	public void setActiveTab(int tab) {
		this.mActiveItemIndex = tab;
		updateView();
	}
	
	/**
	 * Notifies the listener again with the current index without changing it.
	 */
	public void TabItemChanged() {
		if (tabItemClickedListener != null) {
			tabItemClickedListener.onTabItemClicked(mActiveItemIndex);
		}
	}
	
	public interface OnTabItemClickeListener {
		public void onTabItemClicked(int index);
	}

	private OnTabItemClickeListener tabItemClickedListener;

	public void setListener(OnTabItemClickeListener listener) {
		this.tabItemClickedListener = listener;
	}

}
