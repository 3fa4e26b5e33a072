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

	public final static int FLAG_SEARCH_ON_MAP = 0;
	public final static int FLAG_COMMUNITY = 1;
	public final static int FLAG_HOUSE = 2;
	public final static int FLAG_NO_PUPOP = 100;
	private final Context mContext;
	private final View mPopupView;
	private final MapView mMapView;
	private static Bitmap navbitmap_icon;
	private static Bitmap bitmap_icon;
	private static Bitmap bitmap_icon_selected;
	private static Point prePoint = null;
	public static boolean mHasClicked = false;
	private final ArrayList<OverlayItem> mItemList = new ArrayList<OverlayItem>();
	private final ArrayList<Community> mCommList = new ArrayList<Community>();
	private static int indexs = -1;
	private final ImageManager mImageManager;
	private MyImageLoader mImageLoader;
	private int mClickOnIndex = -1;
	private boolean mClickable = false;
	private int mFlag = FLAG_SEARCH_ON_MAP;

	public void setClickable(boolean value) {
		mClickable = value;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	public RentItemizedOverlay(Context ctx, MapView mapView, View pView, Drawable d) {
		super(boundCenter(d));

		mContext = ctx;
		mPopupView = pView;
		mMapView = mapView;
		navbitmap_icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.house_pos);
		bitmap_icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_pin);
		bitmap_icon_selected = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_pin_clicked);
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
	public void draw(Canvas cas, MapView mapView, boolean shadow) {
		// Any exception while drawing is swallowed, so one bad item or a missing selection ends
		// the whole frame silently instead of crashing the map.
		try {
			int len = size();
			Projection projection = mapView.getProjection();
			Point now_pt = new Point();
			Paint p = new Paint();

			for (int index = 0; index < len; ++index) { // 画位置坐标
				OverlayItem item = getItem(index);
				GeoPoint gp = item.getPoint();
				projection.toPixels(new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()), now_pt);
				// A pending tap is cleared on the next draw pass, so the selected pin is drawn
				// specially only once after onTap sets mClickOnIndex.
				if ((index == mClickOnIndex) && mHasClicked) {
					mHasClicked = false;
					mClickOnIndex = -1;
				}
				// mItemList and mCommList are filled together by addItem, so the same index
				// addresses the pin and its community; a source count of -1 marks the navigation
				// pin.
				int i = mCommList.get(index).mSourceCount;
				if (i == -1) {
					cas.drawBitmap(navbitmap_icon, now_pt.x - navbitmap_icon.getWidth() / 2, now_pt.y - navbitmap_icon.getHeight()
							/ 2, p);
				} else if (index != mClickOnIndex) {
					cas.drawBitmap(bitmap_icon, now_pt.x - bitmap_icon.getWidth() / 2, now_pt.y - bitmap_icon.getHeight() / 2, p);
					drawText(cas,i,p,now_pt);
				}
			}
			// With no selection mClickOnIndex is -1, so this get throws and the catch ends the
			// draw; the selected pin is drawn last so it sits on top.
			int i = mCommList.get(mClickOnIndex).mSourceCount;
			if (i != -1) {
				GeoPoint gp = getItem(mClickOnIndex).getPoint();
				projection.toPixels(new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()), now_pt);
				cas.drawBitmap(bitmap_icon_selected, now_pt.x - bitmap_icon_selected.getWidth() / 2, now_pt.y
						- bitmap_icon_selected.getHeight() / 2, p);
				
				drawText(cas,i,p,now_pt);
			}

		} catch (Exception e) {

		}
	}
	
	protected void drawText(Canvas cas, int count, Paint p, Point now_pt) {
		p.setAntiAlias(true);
		// Zero or negative counts other than -1 draw no label at all.
		if (count > 0 || count == -1) {
			String location = "" ;
			if (count == -1){
				location = "C" ;
			}else {
				location = count +"套";
			}
			
			if (count == -1) {
				p.setColor(Color.BLACK);
				p.setTextSize(18);
			} else {
				p.setColor(Color.WHITE);
				// Text size steps by screen pixel count, e.g. 76800 is 320x240 and 153600 is
				// 480x320.
				if (MainActivity.resolution <= 76800) {
					p.setTextSize(12);
				} else if (MainActivity.resolution <= 153600) {
					p.setTextSize(14);
				} else {
					p.setTextSize(16);
				}
			}

			float yPos = -1.0f;
			yPos = UIUtils.dip2Px(mContext, yPos);
			// Half the text width plus one pixel centres the label horizontally on the pin.
			float xPos = p.measureText(location) / 2f + 1; // 居中考虑
			cas.drawText(location, now_pt.x - xPos, now_pt.y - yPos, p);
		}
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		mPopupView.setVisibility(View.GONE);
		Projection prj = mMapView.getProjection();
		Point tp;
		tp = prj.toPixels(p, null);

		// A tap within 5 pixels of the previous one on both axes selects nothing, so tapping the
		// same spot twice does not reopen the popup.
		if (prePoint != null && ((Math.abs(tp.x - prePoint.x) < 5) && (Math.abs(tp.y - prePoint.y) < 5))) {
			indexs = -1;
		} else {
			indexs = -1;
			double preLength = 0;
			for (int i = 0; i < size(); i++) {
				GeoPoint gp = getItem(i).getPoint();
				Point ip = prj.toPixels(gp, null);
				int offset_x = Math.abs(tp.x - ip.x);
				int offset_y = Math.abs(tp.y - ip.y);
				double mLength = Math.sqrt(offset_x * offset_x + offset_y * offset_y);
				// indexs of -1 means no candidate yet.
				if (indexs == -1 || mLength < preLength) {
					indexs = i;
					preLength = mLength;
				}
			}
			// The nearest pin only counts if it lies within 30 pixels of the tap.
			if (preLength > 30)
				indexs = -1;
		}
		// The tap point is stored statically, so the repeat check spans every instance of this
		// overlay.
		prePoint = tp;
		if (indexs != -1) {
			onTap(indexs);
		}
		return true;
	}

	@Override
	protected boolean onTap(final int i) {

		Rent.log("on tap :" + i);

		int len = size();
		// Only communities whose mFlag is 0 open a popup; out-of-range indexes fall straight to
		// the superclass.
		if (len > i && mCommList.get(i).mFlag == 0) {
			String url = mCommList.get(i).mImage;
			// The MD5 of the image URL serves as the cache file name for MyImageLoader.
			String fileName = DigestUtils.md5Hex(url);
			long groupId = mCommList.get(i).mGroupId;
			ImageView imageView = (ImageView) mPopupView.findViewById(R.id.overlay_pic);

			mImageLoader.bindImage(fileName, url, groupId, imageView, R.drawable.defaut_cell_pic, 0);

			mClickOnIndex = i;

			TextView t;
			t = (TextView) mPopupView.findViewById(R.id.overlay_title);
			String title = mCommList.get(i).mName;
			t.setText(title);
			if (mFlag != FLAG_HOUSE) {
				t = (TextView) mPopupView.findViewById(R.id.overlay_price);
				if (mCommList.get(i).mPrice <= 0) {
					StringBuffer priceBuffer = new StringBuffer();
					priceBuffer.append("<font color=\"#ff6600\">");
					priceBuffer.append(mContext.getString(R.string.unavailable2));
					priceBuffer.append("<font>");
					t.setText(Html.fromHtml(priceBuffer.toString()));
				} else {
					t.setText(Html.fromHtml(String.format(mContext.getString(R.string.rent_average_price_pattern_for_popup),
							"<font color=\"#ff6600\">", mCommList.get(i).mPrice, "</font>")));
				}
			}

			if (mFlag != FLAG_HOUSE) {
				t = (TextView) mPopupView.findViewById(R.id.overlay_fit);
				t.setText(String.format(mContext.getString(R.string.have_some_cells_for_condition), " ",
						mCommList.get(i).mSourceCount, " "));
			} else {
				t = (TextView) mPopupView.findViewById(R.id.overlay_fit);
				t.setText(mCommList.get(i).mAddress);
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
			// The reference point is one third down the visible map, used to decide whether the
			// bubble goes above or below the pin.
			geoLP.point = pr.fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 3);
			GeoPoint currentPoint = new GeoPoint(mItemList.get(i).getPoint().getLatitudeE6(), mItemList.get(i).getPoint()
					.getLongitudeE6());

			Point pt = new Point();
			pr.toPixels(currentPoint, pt);
			int lat = currentPoint.getLatitudeE6();
			int offsetHeight = (int) UIUtils.dip2Px(mContext, 60);
			// Pins south of that reference get the bubble above them, shifted up by 18 dp plus 60
			// dp; others get it 60 dp plus 20 pixels below.
			if (lat <= geoLP.point.getLatitudeE6()) {// 气泡放在标记上方
				int moveLength = (int) UIUtils.dip2Px(mContext, 18);
				geoLP.y = pt.y - moveLength - offsetHeight;
			} else {
				geoLP.y = pt.y + offsetHeight + 20;
			}

			// The bubble keeps the pin's latitude but the centre column's longitude, with x fixed
			// at half the map width.
			geoLP.point = new GeoPoint(lat, geoLP.point.getLongitudeE6());
			geoLP.alignment = 17; // 水平、垂直居中
			mMapView.updateViewLayout(mPopupView, geoLP);
			// The index is stored on the popup so the click handler reads the community shown
			// rather than a later selection.
			mPopupView.setTag(String.valueOf(i));
			View v = mPopupView.findViewById(R.id.container);

			// The container is shown here and its listener replaced on every tap.
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					RentData.setZoom(mContext, mMapView.getZoomLevel());
					mPopupView.setVisibility(View.GONE);
					String tag = (String) mPopupView.getTag();
					int index = Integer.parseInt(tag);
					// Opening the result screen needs setClickable(true); otherwise the tap only
					// closes the popup.
					if (mClickable && index >=0) {
						
						MobClickCombiner.onEvent(mContext,"map","click_community");
							Intent intent = new Intent(mContext, com.draratia.android.rent.activity.ResultActivity.class);
						Bundle b = new Bundle();
						b.putString("caller", "map");
						b.putInt("searchformat", 0);
						if (mClickOnIndex < 0) {
							mClickOnIndex = 0;
						}
						b.putString("keyword", mCommList.get(index).mName);
						b.putLong("group_id", mCommList.get(index).mGroupId);
						b.putString("city", mCommList.get(index).mCity);
						b.putInt("price", mCommList.get(index).mPrice);
						b.putInt("sourcecoount", mCommList.get(index).mSourceCount);
						b.putDouble("latitude", mCommList.get(index).mLat);
						b.putDouble("longitude", mCommList.get(index).mLon);
						b.putString("image", mCommList.get(index).mImage);
						b.putString("address", mCommList.get(index).mAddress);
						b.putString("clicke_item", "clicked");
						intent.putExtras(b);
						mContext.startActivity(intent);
				}
			}});
			mPopupView.setVisibility(View.VISIBLE);
		}
		return super.onTap(i);
	}

	/**
	 * Pins and communities must be added only through here so both lists stay the same length;
	 * populate lets the superclass see the new item.
	 */
	public void addItem(OverlayItem item, Community c) {
		mItemList.add(item);
		mCommList.add(c);
		populate();
	}

	public void showPopup(final int index) {
		onTap(index);
	}

	/**
	 * Thumbnails are decoded to at most 60 by 50 and cached by group image name.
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
				bm = mImageManager.getGroupImage(key, mMaxWidth, mMaxHeight);
			} catch (Exception e) {
			}

			return bm;
		}

		@Override
		public Bitmap loadImageRemote(String fileName, String url, Long groupId) {

			Bitmap bm = null;
			try {
				// The downloaded bytes are saved only when they decode to a bitmap; any failure
				// returns null.
				byte[] bs = NetworkUtils.downLoadImage(url);
				bm = BitmapUtils.decodeBitmap(bs, mMaxWidth, mMaxHeight);
				if (bm != null) {
					mImageManager.saveGroupImage(bs, fileName);
				}

			} catch (Exception e) {
				bm = null;
			}

			return bm;
		}
	}
}
