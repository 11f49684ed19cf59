/*
 * App-wide callbacks for network changes, login state, points, the notification count and user
 * info updates.
 */
package com.qualazo.iteacherphone.interfaces;

import android.net.NetworkInfo;

public interface OnSystemEventListener {
	void onNetworkChanged(NetworkInfo netInfo);
	void onLoginStateChanged(int state);
	void onPointsChanged(long points);
	void onNotifyCountChanged(int count);
	void onUserInfoUpdate();
}
