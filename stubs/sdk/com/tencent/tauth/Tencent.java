// Stand-in for the QQ SDK's Tencent (QQ sign-in): QQ can't be had here, so it answers as on a phone without QQ: there is
// never a valid session, and login answers the listener, on the main thread, with onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	private final QQToken token = new QQToken();
	private String openId;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return false;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError("未安装QQ")));
		return 0;
	}

	public void setAccessToken(String accessToken, String expiresIn) {}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	public QQToken getQQToken() {
		return token;
	}

	public void logout(Context context) {}

	// 没有 QQ 的授权界面，所以没有结果可交给 listener
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
