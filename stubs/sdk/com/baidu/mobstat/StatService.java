// Stand-in for Baidu mobstat's StatService (app analytics): the statistics server can't be had, so every call does nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void setSessionTimeOut(int seconds) {}
	public static void setOn(Context context, int flags) {}
	public static void setLogSenderDelayed(int seconds) {}
	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {}
	public static void onResume(Context context) {}
	public static void onPause(Context context) {}
}
