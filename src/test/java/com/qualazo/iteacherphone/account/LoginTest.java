/*
 * Logs in through LoginActivity against the server and checks what the app keeps. After a success
 * it expects the welcome toast, the logged-in flag, the user info, and the username and password
 * in the iTeacherPhone preferences. After a wrong password it expects an error dialog and no saved
 * password. The last test leaves the screen before the answer arrives.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

		// awaitDialog(null) accepts the first alert dialog shown, and the screen must stay open
		// behind it.
		assertEquals("用户名或密码错误", awaitDialog(null));
		assertFalse(app.getIsLoggedin());
		assertFalse(a.isFinishing());
		assertNull(app.getSharedPreferences("iTeacherPhone", 0).getString("password", null));
	}

	@Test
	public void leavingWhileTheAnswerIsAwaitedShowsNoDialog() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		type(c.get(), R.id.username, "ann@example.com");
		type(c.get(), R.id.password, "wrong11");
		c.get().findViewById(R.id.login).performClick();
		// Back and a full teardown happen before the background login answers, so its result
		// arrives for a destroyed activity.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		// The wait ends once outframe is hidden; only after that does the absence of dialogs say
		// anything.
		waitUntil(() -> !shown(c.get(), R.id.outframe));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // a device has no window left to show it on
	}
}
