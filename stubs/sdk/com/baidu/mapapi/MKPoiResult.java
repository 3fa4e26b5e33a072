/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Only a parameter type of MKSearchListener here: this stand-in issues no such search.
 */
package com.baidu.mapapi;

public class MKPoiResult {

	MKPoiResult() {
	}
}
