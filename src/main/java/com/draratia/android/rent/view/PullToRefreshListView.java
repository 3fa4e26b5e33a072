package com.draratia.android.rent.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratia.android.rent.R;

/**
 * A ListView under a pull-to-refresh header. The header sits above the list, outside it, so the
 * list's positions are the adapter's own. It is hidden by a negative top padding equal to its
 * height; pulling the list down while its first row is at the top reveals it, and releasing once
 * it is fully shown starts a refresh (PullListListener.pullToRefresh). The header then stays
 * visible until onRefreshComplete().
 */
public class PullToRefreshListView extends LinearLayout {

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/** The header moves by half the finger's distance. */
	private static final float FRICTION = 2.0f;

	private ListView mListView;
	private View mHeader;
	private TextView mHeaderText;
	private ImageView mHeaderImage;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight;

	private int mState = PULL_TO_REFRESH;
	private boolean mIsBeingDragged = false;
	private float mInitialY;
	private int mTouchSlop;

	private PullListListener mListener;
	private int mIndex;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		addView(mHeader);

		mListView = new ListView(context);
		// Height 0 with weight 1 gives the list all the height left below the header.
		addView(mListView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		// The header is measured before layout so its height is known for the hiding padding.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeader.measure(unspecified, unspecified);
		mHeaderHeight = mHeader.getMeasuredHeight();
		resetHeader();
	}

	public void setPullRefresh(PullListListener listener, int index) {
		mListener = listener;
		mIndex = index;
	}

	public ListView getAdapterView() {
		return mListView;
	}

	/** Hides the header again after a refresh and lets the listener scroll the list to its top. */
	public void onRefreshComplete() {
		// Touches are ignored while REFRESHING, so only this reset lets the user pull again.
		mState = PULL_TO_REFRESH;
		resetHeader();
		if (mListener != null) {
			mListener.goFirstList(mIndex);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With no listener or while refreshing, touches pass straight to the list.
		if (mListener == null || mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isFirstItemVisible()) {
				// The pull is measured from where the list reached its top.
				mInitialY = event.getY();
			} else if (event.getY() - mInitialY > mTouchSlop) {
				// The pull restarts from here so the header does not jump by the slop distance.
				mInitialY = event.getY();
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true takes the rest of the gesture from the list, and onTouchEvent then
		// receives it.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mListener == null || mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch (e.g. the list is empty and hidden).
			mInitialY = event.getY();
			mIsBeingDragged = false;
			// The gesture is claimed only when the list is at its top. Otherwise later events do
			// not come here.
			return isFirstItemVisible();
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && event.getY() - mInitialY > mTouchSlop) {
				mInitialY = event.getY();
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				pullHeader(event.getY() - mInitialY);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// A cancelled gesture never refreshes, even when the header was fully shown.
				if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					setRefreshing();
				} else {
					mState = PULL_TO_REFRESH;
					resetHeader();
				}
			}
			return true;
		}
		return false;
	}

	private boolean isFirstItemVisible() {
		if (mListView.getVisibility() != View.VISIBLE || mListView.getChildCount() == 0) {
			return true;
		}
		// A partly scrolled first row does not count as being at the top.
		return mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	private void pullHeader(float distance) {
		int pull = Math.round(distance / FRICTION);
		// The pull is kept in 0..2 × header height. For example, with a 100 px header and a 300 px
		// finger move, pull is 150 and the top padding is 50.
		pull = Math.max(0, Math.min(pull, mHeaderHeight * 2));
		setHeaderTop(pull - mHeaderHeight);
		// The state flips once the header is fully shown. With a 100 px header, that takes a 200
		// px finger move.
		if (mState == PULL_TO_REFRESH && pull >= mHeaderHeight) {
			mState = RELEASE_TO_REFRESH;
			mHeaderText.setText(R.string.pull_to_refresh_release_label);
			mHeaderImage.setRotation(180f);
		} else if (mState == RELEASE_TO_REFRESH && pull < mHeaderHeight) {
			mState = PULL_TO_REFRESH;
			mHeaderText.setText(R.string.pull_to_refresh_pull_label);
			mHeaderImage.setRotation(0f);
		}
	}

	private void setRefreshing() {
		mState = REFRESHING;
		setHeaderTop(0);
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		// mListener is non-null here because both touch handlers return early without one.
		mListener.pullToRefresh(mIndex);
	}

	private void resetHeader() {
		setHeaderTop(-mHeaderHeight);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		mHeaderImage.setRotation(0f);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	private void setHeaderTop(int top) {
		if (getPaddingTop() != top) {
			setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
		}
	}
}
