// Stand-in for Baidu autoupdatesdk's UICheckUpdateCallback: told when BDAutoUpdateSDK.uiUpdateAction is done.
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
	void onCheckComplete();
}
