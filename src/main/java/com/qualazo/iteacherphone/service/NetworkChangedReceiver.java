/*
 * Turns each connectivity broadcast it receives into a call on the shared SystemEventManager,
 * passing whatever ConnectivityManager reports as active at that moment.
 */
package com.qualazo.iteacherphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.qualazo.iteacherphone.manager.SystemEventManager;

/**
 * 网络状况改变：把当前活动网络（无网络时为 null）通知给系统事件的监听程序。
 */
public class NetworkChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's extras are not read; the state is fetched fresh on each broadcast.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		SystemEventManager.getManager().notifyNetworkChanged(cm.getActiveNetworkInfo());
	}
}
