// Stand-in for Baidu map search's OnGetGeoCoderResultListener: receives the stand-in GeoCoder's answers.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
	void onGetGeoCodeResult(GeoCodeResult result);
	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
