/*
 * Groups one district address with a list of address arrays.
 */
package com.draratia.android.rent.data;

import java.util.List;

public class RegionData {
    public PCDZAddress district;
    
    public List<PCDZAddress[]> areaList;
}
