/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * One plan of a walking or driving search: here always a single route.
 */
package com.baidu.mapapi;

public class MKRoutePlan {
	private final MKRoute mRoute;

	MKRoutePlan(MKRoute route) {
		mRoute = route;
	}

	public MKRoute getRoute(int index) {
		if (index != 0) {
			throw new IndexOutOfBoundsException("route " + index);
		}
		return mRoute;
	}
}
