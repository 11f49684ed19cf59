// Stand-in for Baidu map search's ReverseGeoCodeOption: the point to look an address up for (the stand-in GeoCoder
// finds no address for any point, so it keeps none).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
	public ReverseGeoCodeOption location(LatLng location) {
		return this;
	}
}
