/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Result of MKSearch.geocode / reverseGeocode.
 */
package com.baidu.mapapi;

public class MKAddrInfo {
	public static final int MK_GEOCODE = 0;
	public static final int MK_REVERSEGEOCODE = 1;

	public int type;
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
}
