package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: log in with username and password. */
public class LoginTest extends AppTestBase {

	@Test
	public void logsInAndKeepsTheAccount() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		loginOnScreen("ann@example.com", "secret1");

		assertEquals("欢迎回来，Ann！", toast());
		assertTrue(app.getIsLoggedin());
		assertEquals("Ann", app.getUserInfo().getNickname());
		SharedPreferences pref = app.getSharedPreferences("iTeacherPhone", 0);
		assertEquals("ann@example.com", pref.getString("username", null));
		assertEquals("secret1", pref.getString("password", null));
	}

	@Test
	public void wrongPasswordIsRefusedAndForgotten() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.username, "ann@example.com");
		type(a, R.id.password, "wrong11");
		a.findViewById(R.id.login).performClick();

		assertEquals("用户名或密码错误", awaitDialog(null));
		assertFalse(app.getIsLoggedin());
		assertFalse(a.isFinishing());
		assertNull(app.getSharedPreferences("iTeacherPhone", 0).getString("password", null));
	}
}
