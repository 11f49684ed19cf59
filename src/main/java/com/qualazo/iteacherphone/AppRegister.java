/*
 * Each time this receiver gets a broadcast, whatever its intent, it creates an IWXAPI through
 * WXAPIFactory and registers the fixed app id with it.
 */
package com.qualazo.iteacherphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(
				context,
				null);  
		msgApi.registerApp("WECHAT_APP_ID_PLACEHOLDER");
	}
}
