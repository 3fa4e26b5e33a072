/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Start or end of a route search: a name and a point.
 */
package com.baidu.mapapi;

public class MKPlanNode {
	public String name;
	public GeoPoint pt;
}
