/*
 * Tests the e-mail prompt for a user who has none. A QQ-style account made through loginForOpenId
 * logs in on screen with the generated credentials. A malformed address and one already bound to
 * Ann are each refused by a dialog. A fresh address is then saved, confirmed by toast, finishes
 * the screen and updates the stored user info.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetEmailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

/** Job 12: the e-mail prompt of a user without e-mail (SetEmailActivity, editUserInfo type 1). */
public class SetEmailTest extends AppTestBase {

	@Test
	public void setsTheEmailAndWordsTheRefusals() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		// a QQ account has no e-mail
		JSONObject qq = BackendServer.call("/api/user/loginForOpenId", new JSONObject().put("openid", "o1").put("site", 0).put("nickname", "Qin"), null);
		loginOnScreen(qq.getString("username"), qq.getString("password"));
		SetEmailActivity set = Robolectric.buildActivity(SetEmailActivity.class).setup().get();

		String[][] cases = {{"qin-at-example", "格式错误"}, {"ann@example.com", "邮箱已被别的用户绑定"}};
		for (String[] c : cases) {
			type(set, R.id.etEmail, c[0]);
			set.findViewById(R.id.btnSet).performClick();
			// Passing the current latest dialog makes each case wait for its own new refusal.
			assertEquals(c[1], awaitDialog(ShadowAlertDialog.getLatestAlertDialog()));
		}
		type(set, R.id.etEmail, "qin@example.com");
		assertEquals("设置电子邮箱成功!", toastAfter(() -> set.findViewById(R.id.btnSet).performClick()));
		assertTrue(set.isFinishing());
		assertEquals("qin@example.com", app.getUserInfo().getEmail());
	}
}
