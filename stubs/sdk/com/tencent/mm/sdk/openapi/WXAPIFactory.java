// Stand-in for the WeChat SDK's WXAPIFactory: WeChat can't be had here, so the IWXAPI it makes answers as a user who cancels
// in WeChat: registering succeeds, and a request is sent and answered as WeChat answers, by an intent to the app's
// .wxapi.WXEntryActivity that handleIntent turns into onResp with ERR_USER_CANCEL.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("errCode")) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra("errCode", 0);
				resp.state = intent.getStringExtra("state");
				handler.onResp(resp);
				return true;
			}

			public boolean sendReq(BaseReq req) {
				context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra("errCode", BaseResp.ErrCode.ERR_USER_CANCEL)
						.putExtra("state", ((SendAuth.Req) req).state));
				return true;
			}
		};
	}
}
