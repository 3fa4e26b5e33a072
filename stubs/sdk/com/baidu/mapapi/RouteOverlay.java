/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Draws a route as a line through its points, with a green start and a red end dot.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.List;

public class RouteOverlay extends Overlay {
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mRoute != null) {
			drawLine(canvas, mapView, mRoute.mPoints);
		}
	}

	private static void drawLine(Canvas canvas, MapView mapView, List<GeoPoint> points) {
		if (points.isEmpty()) {
			return;
		}
		Projection pr = mapView.getProjection();
		Path path = new Path();
		Point p = new Point();
		Point first = pr.toPixels(points.get(0), null);
		path.moveTo(first.x, first.y);
		for (int i = 1; i < points.size(); i++) {
			pr.toPixels(points.get(i), p);
			path.lineTo(p.x, p.y);
		}
		float density = mapView.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(0xCC3366FF);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF22AA22);
		canvas.drawCircle(first.x, first.y, 6 * density, paint);
		pr.toPixels(points.get(points.size() - 1), p);
		paint.setColor(0xFFDD2222);
		canvas.drawCircle(p.x, p.y, 6 * density, paint);
	}
}
