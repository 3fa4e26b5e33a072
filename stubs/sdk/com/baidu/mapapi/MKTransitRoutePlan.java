/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * One plan of a transit search. This stand-in issues no transit search.
 */
package com.baidu.mapapi;

public class MKTransitRoutePlan {

	MKTransitRoutePlan() {
	}
}
