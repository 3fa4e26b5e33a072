/*
 * Holds the address parts that reverse geocoding fills in.
 */
package com.draratia.android.map.data;

public class AddressInfo {
    public String address;
    public String city;
    public String district;
    public String province;
    public String street;
    public String streetNum;
}
