// Stand-in for Baidu autoupdatesdk's BDAutoUpdateSDK (app self-update): the update server can't be had, so every check
// answers, on the main thread, that the installed version is the latest one.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {
	// 无新版本：两个参数都为 null
	public static void cpUpdateCheck(Context context, CPCheckUpdateCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onCheckUpdateCallback(null, null));
	}

	public static void uiUpdateAction(Context context, UICheckUpdateCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onCheckComplete());
	}

	// 从不下载新版本，所以没有安装包可安装
	public static void cpUpdateInstall(Context context, String apkPath) {}
}
