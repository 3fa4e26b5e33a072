/*
 * Plain holder for a line's name, display name and StationData list.
 */
package com.draratia.android.rent.data;

import java.util.List;

public class SubwayData {
	public String subwayName;
	public String displayName;
	public List<StationData> stationList;

}
