// Stand-in for Baidu map search's GeoCoder: the map server can't be had, so every reverse geocode is answered, on the
// main thread, with a result whose error is RESULT_NOT_FOUND (the callers then run their no-city path).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		new Handler(Looper.getMainLooper()).post(() -> {
			// destroy() 之后不再回调
			if (listener != null)
				listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND));
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
