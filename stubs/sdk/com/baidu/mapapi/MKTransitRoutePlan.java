/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * One plan of a transit search, as a chain of routes. This stand-in issues no transit search.
 */
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRoutePlan {
	final List<MKRoute> mRoutes = new ArrayList<MKRoute>();

	MKTransitRoutePlan() {
	}

	public int getNumRoute() {
		return mRoutes.size();
	}

	public MKRoute getRoute(int index) {
		return mRoutes.get(index);
	}
}
