/*
 * Callbacks that GetUserInfoManager dispatches: one success method and one error method for each
 * login type, chosen by the message code.
 */
package com.qualazo.iteacherphone.interfaces;

import com.qualazo.iteacherphone.model.bean.QuickLoginInfo;

public interface OnGetUserInfoListener {
	void onQQGetUserInfo(QuickLoginInfo loginInfo);
	void onQQGetUserInfoError(String errmsg);
	void onWXGetUserInfo(QuickLoginInfo loginInfo);
	void onWXGetUserInfoError(String errmsg);
}
