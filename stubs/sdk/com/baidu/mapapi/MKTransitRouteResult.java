/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Result of a transit search. This stand-in issues no transit search, so it holds no plan.
 */
package com.baidu.mapapi;

public class MKTransitRouteResult {

	MKTransitRouteResult() {
	}

	public MKTransitRoutePlan getPlan(int index) {
		throw new IndexOutOfBoundsException("plan " + index);
	}
}
