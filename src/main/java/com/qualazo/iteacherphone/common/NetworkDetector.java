/*
 * Reports whether the device currently has an active network that is connected, by asking the
 * system connectivity service.
 */
package com.qualazo.iteacherphone.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkDetector {
	// 有已连接的活动网络时返回 true
	public static boolean detect(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network, as in airplane mode, gives false just as a network that is
		// present but not yet connected does.
		return info != null && info.isConnected();
	}
}
