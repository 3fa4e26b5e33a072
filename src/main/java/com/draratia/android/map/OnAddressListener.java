/*
 * Callback receiving a looked-up address, null on failure, plus status code.
 */
package com.draratia.android.map;

import com.draratia.android.map.data.AddressInfo;

/**
 * listener for address
 */
public interface OnAddressListener {

	public void addressObtained(AddressInfo address, int code);
}
