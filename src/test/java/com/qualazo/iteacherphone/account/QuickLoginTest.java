/*
 * Drives quick login through the QQ and WeChat entry screens and the account reset that follows.
 * The first test checks that each entry screen reports a failure by toast and finishes: QQ because
 * the app is not installed, WeChat because its second intent is treated as a cancelled answer.
 * qqAnswers skips the QQ side entirely by pushing a QuickLoginInfo to GetUserInfoManager, right
 * after building a login screen. The second test follows a first quick login into
 * SetAccountActivity, a refused reset and an accepted one, and then a repeat quick login that
 * finds the renamed account.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetAccountActivity;
import com.qualazo.iteacherphone.manager.GetUserInfoManager;
import com.qualazo.iteacherphone.model.bean.QuickLoginInfo;
import com.qualazo.iteacherphone.qqapi.QQEntryActivity;
import com.qualazo.iteacherphone.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

/** Job 13: quick login with QQ and WeChat, loginForOpenId and the account reset (editLoginInfo). */
public class QuickLoginTest extends AppTestBase {

	@Test
	public void qqAndWeChatAnswerNotInstalledOrCancelled() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ibQQ).performClick();
		QQEntryActivity qq = started(login, QQEntryActivity.class);
		waitUntil(() -> toast() != null);
		assertEquals("获得QQ用户信息失败: 未安装QQ", toast());
		assertTrue(qq.isFinishing());

		login.findViewById(R.id.ibWX).performClick();
		// The WeChat screen is built from the intent the login screen started, so it gets the same
		// extras the app sends.
		ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class, next(login, WXEntryActivity.class)).setup();
		assertEquals("正在验证微信授权...", text(wx.get(), R.id.tvInfo));
		wx.newIntent(next(login, WXEntryActivity.class)); // WeChat's answer: the user cancelled
		// toast() still holds the QQ message until the WeChat one arrives, so the wait checks the
		// prefix instead of null.
		waitUntil(() -> toast().startsWith("获得微信"));
		assertEquals("获得微信用户信息失败: 用户取消", toast());
		assertTrue(wx.get().isFinishing());
	}

	/** QQ's answer as QQEntryActivity hands it to the login screen. */
	private LoginActivity qqAnswers() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		QuickLoginInfo qi = new QuickLoginInfo();
		// Type 1 leads the reset screen to propose a username beginning with qq_, as checked
		// below.
		qi.setType(1);
		qi.setId("openid-1");
		qi.setNickname("Qin");
		qi.setHead("");
		qi.setCity("北京市");
		GetUserInfoManager.getManager().notifyGetUserInfoSuccess(qi);
		return login;
	}

	@Test
	public void firstQuickLoginMakesAnAccountToReset() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		LoginActivity login = qqAnswers();
		// Passing null means no earlier dialog exists, so the first dialog that appears is the one
		// awaited.
		assertEquals("您已经一键登录到快讲，请立即重置系统为您随机生成的用户名和密码!", awaitDialog(null));
		assertEquals("Qin", app.getUserInfo().getNickname());
		clickOk();
		SetAccountActivity set = started(login, SetAccountActivity.class);
		assertTrue(((EditText) set.findViewById(R.id.username)).getText().toString().startsWith("qq_"));

		type(set, R.id.username, "ann@example.com");
		set.findViewById(R.id.btnReset).performClick();
		// The latest dialog is passed in so the wait is for a newer one, the refusal of a username
		// Ann already holds.
		assertEquals("用户名已存在", awaitDialog(ShadowAlertDialog.getLatestAlertDialog()));
		type(set, R.id.username, "qin2024");
		type(set, R.id.password, "newpass1");
		assertEquals("重置用户名和密码成功!", toastAfter(() -> set.findViewById(R.id.btnReset).performClick()));
		// Logs in straight against the server to prove the reset stored the new username and
		// password.
		JSONObject again = BackendServer.call("/api/user/login", new JSONObject().put("username", "qin2024").put("password", "newpass1"), null);
		assertEquals("Qin", again.getString("nickname"));

		// the next quick login finds the account; no stale password is kept for the next start
		qqAnswers();
		// The wording differs from the first login's because the open id now maps to an existing
		// account.
		assertEquals("您已经一键登录到快讲，如果您从未重置过您的用户名，为了您的帐号安全，请选择立即重置", awaitDialog(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("qin2024", app.getUsername());
		assertNull(app.getPassword());
	}
}
