/*
 * A login on screen saves the username. The forgotten-password link then opens RememberActivity,
 * whose WebView must load forget.html for that username, URL-encoded so that "@" becomes %40.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.RememberActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: forgot password opens forget.html for the saved username. */
public class RememberTest extends AppTestBase {

	@Test
	public void opensTheForgetPageForTheUsername() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		// Logging in through the screen is what saves the username the link later reads.
		loginOnScreen("ann@example.com", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvRemeberPassword).performClick();
		RememberActivity r = started(login, RememberActivity.class);
		WebView wv = r.findViewById(R.id.wvActivity);
		assertEquals("https://www.service.example/mobile/forget.html?username=ann%40example.com", shadowOf(wv).getLastLoadedUrl());
	}
}
