/*
 * Marks communities on a Baidu map and shows a detail bubble for the one tapped. Each addItem call
 * appends a map item and its Community to two parallel lists, so an index means the same community
 * in both. draw paints every pin with its listing count. Tap handling picks the nearest pin in
 * screen pixels and fills the shared popup view from that community, and a tap on the popup's
 * container opens ResultActivity for it. The selected index links these steps: onTap(int) sets it,
 * and draw paints that pin last in the selected style.
 */
package com.draratia.android.rent.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.draratia.android.common.load.ImageLoader;
import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.Rent;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.MainActivity;
import com.draratia.android.rent.activity.ResultActivity;
import com.draratia.android.rent.data.Community;
import com.draratia.android.rent.image.ImageManager;

import java.util.ArrayList;

public class RentItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Modes for setFlag: with FLAG_HOUSE the popup shows the address in place of price and count,
	 * and only FLAG_SEARCH_ON_MAP shows the popup's arrow.
	 */
	public final static int FLAG_SEARCH_ON_MAP = 0;
	public final static int FLAG_COMMUNITY = 1;
	public final static int FLAG_HOUSE = 2;
	public final static int FLAG_NO_PUPOP = 100;
	private final Context mContext;
	private final View mPopupView;
	private final MapView mMapView;
	/**
	 * Pin bitmaps are static and decoded again by every constructor, so all instances draw with
	 * the bitmaps of the latest one built.
	 */
	private static Bitmap navIcon;
	private static Bitmap pinIcon;
	private static Bitmap pinIconSelected;
	/**
	 * Pixel position of the previous map tap, static so it is shared by all instances;
	 * onTap(GeoPoint) compares against it to treat a second tap on the same spot as a deselect.
	 */
	private static Point prePoint = null;
	/**
	 * When set, draw clears the selection as it reaches the selected pin and resets this flag, so
	 * that pin is drawn in the normal style.
	 */
	public static boolean mHasClicked = false;
	private final ArrayList<OverlayItem> mItemList = new ArrayList<OverlayItem>();
	private final ArrayList<Community> mCommList = new ArrayList<Community>();
	/**
	 * Index chosen by the last map tap, or -1 for none.
	 */
	private static int tappedIndex = -1;
	private final ImageManager mImageManager;
	private MyImageLoader mImageLoader;
	/**
	 * Index of the community whose popup is shown, or -1; draw paints it with the selected bitmap.
	 */
	private int mClickOnIndex = -1;
	/**
	 * Only when true does a tap on the popup container start ResultActivity.
	 */
	private boolean mClickable = false;
	private int mFlag = FLAG_SEARCH_ON_MAP;

	public void setClickable(boolean value) {
		mClickable = value;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	public RentItemizedOverlay(Context ctx, MapView mapView, View popupView, Drawable marker) {
		// boundCenter centres the marker's bounds on each item's point.
		super(boundCenter(marker));

		mContext = ctx;
		mPopupView = popupView;
		mMapView = mapView;
		navIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.house_pos);
		pinIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_pin);
		pinIconSelected = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_pin_clicked);
		mImageManager = new ImageManager(ctx);
		mImageLoader = new MyImageLoader();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItemList.get(i);
	}

	@Override
	public int size() {
		return mItemList.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			int len = size();
			Projection projection = mapView.getProjection();
			Point pinPoint = new Point();
			Paint paint = new Paint();

			for (int index = 0; index < len; ++index) { // 画位置坐标
				OverlayItem item = getItem(index);
				GeoPoint gp = item.getPoint();
				// A fresh GeoPoint is built from the E6 coordinates and projected into the reused
				// pinPoint, giving the pin's screen pixel.
				projection.toPixels(new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()), pinPoint);
				if ((index == mClickOnIndex) && mHasClicked) {
					mHasClicked = false;
					mClickOnIndex = -1;
				}
				// A count of -1 draws the nav icon with no label; other pins are centred on their
				// point and labelled, except the selected one, which is left for the pass after
				// the loop.
				int sourceCount = mCommList.get(index).mSourceCount;
				if (sourceCount == -1) {
					canvas.drawBitmap(navIcon, pinPoint.x - navIcon.getWidth() / 2, pinPoint.y - navIcon.getHeight()
							/ 2, paint);
				} else if (index != mClickOnIndex) {
					canvas.drawBitmap(pinIcon, pinPoint.x - pinIcon.getWidth() / 2, pinPoint.y - pinIcon.getHeight() / 2, paint);
					drawText(canvas,sourceCount,paint,pinPoint);
				}
			}
			// Drawn after the loop so the selected pin sits on top of the others.
			int sourceCount = mCommList.get(mClickOnIndex).mSourceCount;
			if (sourceCount != -1) {
				GeoPoint gp = getItem(mClickOnIndex).getPoint();
				projection.toPixels(new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()), pinPoint);
				canvas.drawBitmap(pinIconSelected, pinPoint.x - pinIconSelected.getWidth() / 2, pinPoint.y
						- pinIconSelected.getHeight() / 2, paint);
				
				drawText(canvas,sourceCount,paint,pinPoint);
			}

		} catch (Exception e) {

		}
	}
	
	/**
	 * Only positive counts and -1 get a label: -1 gives a black C at size 18, a count gives white
	 * text such as 5套 at size 12, 14 or 16 as MainActivity.resolution passes each threshold; zero
	 * or other negatives draw nothing.
	 */
	protected void drawText(Canvas canvas, int count, Paint paint, Point pinPoint) {
		paint.setAntiAlias(true);
		if (count > 0 || count == -1) {
			String label = "" ;
			if (count == -1){
				label = "C" ;
			}else {
				label = count +"套";
			}
			
			if (count == -1) {
				paint.setColor(Color.BLACK);
				paint.setTextSize(18);
			} else {
				paint.setColor(Color.WHITE);
				if (MainActivity.resolution <= 76800) {
					paint.setTextSize(12);
				} else if (MainActivity.resolution <= 153600) {
					paint.setTextSize(14);
				} else {
					paint.setTextSize(16);
				}
			}

			// yPos becomes minus one dp, so the baseline lands one dp below the pin centre; xPos
			// is half the text width plus one pixel, centring the label, e.g. a 20 px wide label
			// at x 100 starts at 89.
			float yPos = -1.0f;
			yPos = UIUtils.dip2Px(mContext, yPos);
			float xPos = paint.measureText(label) / 2f + 1; // 居中考虑
			canvas.drawText(label, pinPoint.x - xPos, pinPoint.y - yPos, paint);
		}
	}
	
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		// The popup is hidden first and is shown again only if a pin is chosen below.
		mPopupView.setVisibility(View.GONE);
		Projection prj = mMapView.getProjection();
		Point tapPoint;
		tapPoint = prj.toPixels(point, null);

		// A tap within 5 px of the previous tap on both axes selects nothing, so tapping the same
		// spot twice leaves the popup closed.
		if (prePoint != null && ((Math.abs(tapPoint.x - prePoint.x) < 5) && (Math.abs(tapPoint.y - prePoint.y) < 5))) {
			tappedIndex = -1;
		} else {
			// Otherwise the nearest pin by straight pixel distance wins, and of equally near pins
			// the first is kept; if even the nearest is over 30 px away nothing is selected, so
			// pins 12 and 40 px off pick the first, while a nearest at 35 px picks none.
			tappedIndex = -1;
			double preLength = 0;
			for (int i = 0; i < size(); i++) {
				GeoPoint gp = getItem(i).getPoint();
				Point pinPoint = prj.toPixels(gp, null);
				int offsetX = Math.abs(tapPoint.x - pinPoint.x);
				int offsetY = Math.abs(tapPoint.y - pinPoint.y);
				double length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
				// tappedIndex of -1 means no candidate yet.
				if (tappedIndex == -1 || length < preLength) {
					tappedIndex = i;
					preLength = length;
				}
			}
			if (preLength > 30)
				tappedIndex = -1;
		}
		// Stored even when nothing was picked, so the next tap compares against this one.
		prePoint = tapPoint;
		if (tappedIndex != -1) {
			onTap(tappedIndex);
		}
		// Returns true in every case, consuming the tap.
		return true;
	}

	@Override
	protected boolean onTap(final int i) {

		Rent.log("on tap :" + i);

		int len = size();
		if (len > i && mCommList.get(i).mFlag == 0) {
			String url = mCommList.get(i).mImage;
			// The cached image file name is the MD5 hex of the URL, so one URL maps to one cache
			// file; bindImage shows the default cell picture until the bitmap arrives.
			String fileName = DigestUtils.md5Hex(url);
			long groupId = mCommList.get(i).mGroupId;
			ImageView imageView = (ImageView) mPopupView.findViewById(R.id.overlay_pic);

			mImageLoader.bindImage(fileName, url, groupId, imageView, R.drawable.defaut_cell_pic, 0);

			// Set before the popup is built so the next draw paints this pin as selected.
			mClickOnIndex = i;

			TextView label;
			label = (TextView) mPopupView.findViewById(R.id.overlay_title);
			String title = mCommList.get(i).mName;
			label.setText(title);
			if (mFlag != FLAG_HOUSE) {
				label = (TextView) mPopupView.findViewById(R.id.overlay_price);
				// A price of zero or less shows the unavailable text in orange; a positive price
				// is formatted into the popup pattern with orange font tags around it.
				if (mCommList.get(i).mPrice <= 0) {
					StringBuffer priceBuffer = new StringBuffer();
					priceBuffer.append("<font color=\"#ff6600\">");
					priceBuffer.append(mContext.getString(R.string.unavailable2));
					priceBuffer.append("<font>");
					label.setText(Html.fromHtml(priceBuffer.toString()));
				} else {
					label.setText(Html.fromHtml(String.format(mContext.getString(R.string.rent_average_price_pattern_for_popup),
							"<font color=\"#ff6600\">", mCommList.get(i).mPrice, "</font>")));
				}
			}

			if (mFlag != FLAG_HOUSE) {
				label = (TextView) mPopupView.findViewById(R.id.overlay_fit);
				label.setText(String.format(mContext.getString(R.string.have_some_cells_for_condition), " ",
						mCommList.get(i).mSourceCount, " "));
			} else {
				label = (TextView) mPopupView.findViewById(R.id.overlay_fit);
				label.setText(mCommList.get(i).mAddress);
			}

			ImageView arrow = (ImageView) mPopupView.findViewById(R.id.arrow);
			if (arrow != null) {
				if (mFlag != FLAG_SEARCH_ON_MAP) {
					arrow.setVisibility(View.GONE);
				} else {
					arrow.setVisibility(View.VISIBLE);
				}
			}

			MapView.LayoutParams geoLP = (MapView.LayoutParams) mPopupView.getLayoutParams();
			geoLP.x = mMapView.getWidth() / 2;// 设定新气泡x坐标
			geoLP.y = 0;
			Projection pr = mMapView.getProjection();
			// The reference point is the map pixel at the horizontal centre, one third of the way
			// down. A pin at or south of its latitude gets the bubble 18 dp plus 60 dp above the
			// pin; a pin further north gets it 60 dp plus 20 px below.
			geoLP.point = pr.fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 3);
			GeoPoint currentPoint = new GeoPoint(mItemList.get(i).getPoint().getLatitudeE6(), mItemList.get(i).getPoint()
					.getLongitudeE6());

			Point pinPoint = new Point();
			pr.toPixels(currentPoint, pinPoint);
			int lat = currentPoint.getLatitudeE6();
			int offsetHeight = (int) UIUtils.dip2Px(mContext, 60);
			if (lat <= geoLP.point.getLatitudeE6()) {// 气泡放在标记上方
				int moveLength = (int) UIUtils.dip2Px(mContext, 18);
				geoLP.y = pinPoint.y - moveLength - offsetHeight;
			} else {
				geoLP.y = pinPoint.y + offsetHeight + 20;
			}

			// The bubble is anchored at the pin's latitude and the screen centre's longitude, so
			// it stays horizontally centred.
			geoLP.point = new GeoPoint(lat, geoLP.point.getLongitudeE6());
			geoLP.alignment = Gravity.CENTER; // 水平、垂直居中
			mMapView.updateViewLayout(mPopupView, geoLP);
			// The click listener reads the index back from this tag.
			mPopupView.setTag(String.valueOf(i));
			View container = mPopupView.findViewById(R.id.container);

			// The container is shown here and its listener replaced on every tap.
			container.setVisibility(View.VISIBLE);
			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The zoom level is saved before leaving the map.
					RentData.setZoom(mContext, mMapView.getZoomLevel());
					mPopupView.setVisibility(View.GONE);
					String tag = (String) mPopupView.getTag();
					int index = Integer.parseInt(tag);
					if (mClickable && index >=0) {
						
						MobClickCombiner.onEvent(mContext,"map","click_community");
							// ResultActivity receives the community's name, group id, city, price,
							// count, position, image and address under these keys, with caller set
							// to map.
							Intent intent = new Intent(mContext, com.draratia.android.rent.activity.ResultActivity.class);
						Bundle extras = new Bundle();
						extras.putString("caller", "map");
						extras.putInt("searchformat", 0);
						if (mClickOnIndex < 0) {
							mClickOnIndex = 0;
						}
						extras.putString("keyword", mCommList.get(index).mName);
						extras.putLong("group_id", mCommList.get(index).mGroupId);
						extras.putString("city", mCommList.get(index).mCity);
						extras.putInt("price", mCommList.get(index).mPrice);
						extras.putInt("sourcecoount", mCommList.get(index).mSourceCount);
						extras.putDouble("latitude", mCommList.get(index).mLat);
						extras.putDouble("longitude", mCommList.get(index).mLon);
						extras.putString("image", mCommList.get(index).mImage);
						extras.putString("address", mCommList.get(index).mAddress);
						extras.putString("clicke_item", "clicked");
						intent.putExtras(extras);
						mContext.startActivity(intent);
				}
			}});
			mPopupView.setVisibility(View.VISIBLE);
		}
		return super.onTap(i);
	}

	public void addItem(OverlayItem item, Community community) {
		// Both lists grow together so createItem(i) and mCommList.get(i) refer to the same
		// community; populate() runs after every add so the base overlay picks up the new size and
		// items.
		mItemList.add(item);
		mCommList.add(community);
		populate();
	}

	public void showPopup(final int index) {
		// Takes the same path as a pin tap, including its size and mFlag checks.
		onTap(index);
	}

	/**
	 * Image loader keyed by group id that keeps bitmaps within 60 by 50 px, reading them from
	 * ImageManager's group image store or downloading them.
	 */
	class MyImageLoader extends ImageLoader<Long> {
		private int mMaxWidth = 60;
		private int mMaxHeight = 50;

		public MyImageLoader() {
		}

		@Override
		public Bitmap loadImageLocal(String key, String url, Long groupId) {

			Bitmap bm = null;

			try {
				// Any failure reading the stored image returns null.
				bm = mImageManager.getGroupImage(key, mMaxWidth, mMaxHeight);
			} catch (Exception e) {
			}

			return bm;
		}

		@Override
		public Bitmap loadImageRemote(String fileName, String url, Long groupId) {

			Bitmap bm = null;
			try {
				byte[] imageData = NetworkUtils.downLoadImage(url);
				// The raw bytes are saved under fileName only when they decode, so a download that
				// fails to decode is not stored; any exception yields null.
				bm = BitmapUtils.decodeBitmap(imageData, mMaxWidth, mMaxHeight);
				if (bm != null) {
					mImageManager.saveGroupImage(imageData, fileName);
				}

			} catch (Exception e) {
				bm = null;
			}

			return bm;
		}
	}
}
