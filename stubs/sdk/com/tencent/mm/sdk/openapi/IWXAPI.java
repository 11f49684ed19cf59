// Stand-in for the WeChat SDK's IWXAPI: the app's channel to WeChat (see WXAPIFactory for how it answers).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
	boolean sendReq(BaseReq req);
}
