// Stand-in for Baidu map search's ReverseGeoCodeResult (point to address). The stand-in GeoCoder only makes
// not-found results, so there is never an address detail.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	public static class AddressComponent {
		public String city;
	}

	ReverseGeoCodeResult(ERRORNO error) {
		this.error = error;
	}

	public AddressComponent getAddressDetail() {
		return null;
	}
}
