// Stand-in for Baidu autoupdatesdk's CPUpdateDownloadCallback (download progress of a new version); the app
// implements it but never hands it to the SDK.
package com.baidu.autoupdatesdk;

public interface CPUpdateDownloadCallback {
	void onDownloadComplete(String apkPath);
	void onStart();
	void onPercent(int percent, long rcvLen, long fileSize);
	void onFail(Throwable error, String content);
	void onStop();
}
