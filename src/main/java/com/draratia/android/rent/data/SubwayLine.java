/*
 * Plain holder for a line's id, names and station ids, as string and array.
 */
package com.draratia.android.rent.data;

public class SubwayLine {
	public int mId;
	public String mName;
	public String mDisplayName;
	public String mStationIdsStr;
	public int[] mStationIds;
}
