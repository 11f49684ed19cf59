// Stand-in for the WeChat SDK's SendAuth: the sign-in request (scope, state) and its answer (code, state).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
	private SendAuth() {}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;

		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}
	}
}
