/*
 * Stand-in for the location SDK (no registry here serves it; the location device and service are
 * not rebuilt): it hands on to Android's LocationManager and Geocoder.
 */
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String district;

	BDLocation(int locType, double latitude, double longitude, String district) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.district = district;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Filled even without setIsNeedAddress, unlike Baidu's SDK.
	 */
	public String getDistrict() {
		return district;
	}
}
