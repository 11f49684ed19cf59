// Stand-in for the QQ SDK's UserInfo (the signed-in QQ user's profile): QQ can't be had here, so the request is
// answered, on the main thread, with onError.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {}

	public void getUserInfo(IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError("未安装QQ")));
	}
}
