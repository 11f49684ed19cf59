// Stand-in for the QQ SDK's IUiListener: the answer of Tencent.login and UserInfo.getUserInfo.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);
	void onError(UiError error);
	void onCancel();
}
