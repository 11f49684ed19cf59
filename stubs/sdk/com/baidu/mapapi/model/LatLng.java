// Stand-in for Baidu map SDK's LatLng (a geographic point), as passed to the stand-in GeoCoder.
package com.baidu.mapapi.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
