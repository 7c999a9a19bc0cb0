/*
 * Stand-in for the location SDK (no registry here serves it; the location device and service are
 * not rebuilt): it hands on to Android's LocationManager and Geocoder.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
