/*
 * Draws one marker at a geographic point, a translucent circle of a given radius in meters around
 * it, or both, as chosen by the label mode. draw projects mGPoint, which the one-argument
 * constructor leaves unset until setmGPoint is called.
 */
package com.draratia.android.rent.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

public class SignCustomizedOverlay extends Overlay {
	private Drawable mSign;//图标
	private GeoPoint mGPoint;//地理坐标
	private int label = 0;//标签：0仅显示图标，1仅显示园，2同时显示圆和方向标
	private float radius = 0;//圆的半径
	
	//mark为绘图使用的图片
	public SignCustomizedOverlay(Drawable mark) {
		mSign = mark;
	}
	
	//point为绘图的地理坐标, mark为绘图使用的图片
	public SignCustomizedOverlay(GeoPoint point, Drawable mark) {
		mGPoint = point;
		mSign = mark;
	}
	
	public void setLabel(int mode) {
		label = mode;
	}
	
	public void setCircleRadius(float meters) {
		radius = meters;
	}
	
	public void setmGPoint(GeoPoint point) {
		mGPoint = point;
	}
	
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		return super.onTap(point, mapView);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Paint paint = new Paint();
		// The colour literal has zero alpha, so setAlpha makes it opaque.
		paint.setColor(0x33CCFF);
		paint.setAlpha(255);
		Projection proj = mapView.getProjection();
		Point point = proj.toPixels(mGPoint, null);
		
		//图标
		if (label == 0 || label == 2) {
			int bmW = mSign.getIntrinsicWidth();
			int bmH = mSign.getIntrinsicHeight();
			int pointOfOrigin = bmW/2;
			// The bitmap is twice the icon width, but the icon fills only its left half; it is
			// drawn so the icon's bottom centre sits on the point.
			Bitmap bm = Bitmap.createBitmap(bmW<<1, bmH, Bitmap.Config.ARGB_8888);
			Canvas iconCanvas = new Canvas(bm);
			mSign.setBounds(0, 0, bmW, bmH);
			mSign.draw(iconCanvas);
			
			int pointX = point.x;
			int pointY = point.y;
			canvas.drawBitmap(bm, pointX-bmW/2, pointY - bmH, paint);
		}
		
		//显示圆
		if (label == 1 || label == 2) {
			// Drawn after the icon because drawCircle changes the shared paint's alpha, style and
			// colour.
			this.drawCircle(canvas, mapView, paint, point);
		}
	}
	
	protected void drawCircle(Canvas canvas, MapView mapView, Paint paint, Point point) {
		paint.setAlpha(60);
		Projection proj = mapView.getProjection();
		//根据索引图中给定宽度确定标准像素个数，radius为圆形的半径，所以在metersToEquatorPixels（）的参数上需要乘2
		float pixelRadius = proj.metersToEquatorPixels(radius*2f);
		canvas.drawCircle(point.x, point.y, pixelRadius, paint);//画圆进行填充
		//画镶边
		paint.setARGB(170, 51, 153, 255);
		//简单地指定画笔的风格。Paint.Style有三种选择：
		//FILL(填空的)、STROKE（描边）、FILL_AND_STROKE（填空并描边）
		paint.setStyle(Paint.Style.STROKE);
		//Paint.setStrokeWidth(float width):设置画笔修描边的宽度
		paint.setStrokeWidth(1);
		// The one-pixel outline is drawn one pixel outside the filled circle, in a more opaque
		// blue than the fill's alpha of 60.
		canvas.drawCircle(point.x, point.y, pixelRadius+1, paint);
	}
	
	
}
