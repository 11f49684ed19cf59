/*
 * Drives the app through its launcher to check what a start-up ends on: the Home tab with the
 * disclaimer on top, or a logged-in Me view from a saved account. Each run builds a new Launcher
 * and calls start() before reading its tabs, disclaimer or app. stop() ends the run so that the
 * next start sees the preferences the previous one left behind.
 */
package com.qualazo.iteacherphone.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.qualazo.iteacherphone.Launcher;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.common.BaseApplication;

import org.junit.Test;

/** The app from its launcher icon (each start waits out the splash's 6 s). */
public class StartTest extends ServerTest {

	@Test
	public void firstStartEndsOnHomeWithTheDisclaimerUntilItsBoxIsTicked() throws Exception {
		Launcher l = new Launcher().start();
		Activity tabs = l.tabs.get();
		assertEquals("首页", ((Toolbar) tabs.findViewById(R.id.toolbar)).getTitle());
		assertEquals("tabHome", ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(shown(tabs, R.id.viewAbout));
		assertNotNull(l.disclaimer);
		// Agreeing without ticking cbNext closes the disclaimer for this run, but the second start
		// shows it again.
		l.disclaimer.findViewById(R.id.btnAgree).performClick();
		assertTrue(l.disclaimer.isFinishing());
		l.stop();

		l = new Launcher().start();
		assertNotNull("shown again: its box was not ticked", l.disclaimer);
		((CheckBox) l.disclaimer.findViewById(R.id.cbNext)).setChecked(true);
		l.disclaimer.findViewById(R.id.btnAgree).performClick();
		l.stop();

		// Once the disclaimer is agreed to with its box ticked, a third start shows no disclaimer.
		assertNull(new Launcher().start().disclaimer);
	}

	@Test
	public void savedAccountLogsIn() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		Launcher.saveAccount("ann@example.com", "secret1");
		Launcher l = new Launcher().start();
		Activity tabs = l.tabs.get();
		BaseApplication app = (BaseApplication) l.app;
		assertTrue(app.getIsLoggedin());
		assertTrue(shown(tabs, R.id.vConfig));
		assertEquals("Ann", text(tabs, R.id.tvNickname));
		assertEquals("ann@example.com", text(tabs, R.id.tvUserId));
	}

	@Test
	public void savedPasswordThatTheServerRefusesIsForgotten() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		// The saved password differs from the registered one, so the automatic login fails and the
		// tabs stay on the About view. After stop(), the saved password must be gone from the
		// iTeacherPhone preferences.
		Launcher.saveAccount("ann@example.com", "oldpass");
		Launcher l = new Launcher().start();
		BaseApplication app = (BaseApplication) l.app;
		assertFalse(app.getIsLoggedin());
		assertTrue(shown(l.tabs.get(), R.id.viewAbout));
		l.stop();
		assertNull(app.getSharedPreferences("iTeacherPhone", 0).getString("password", null));
	}
}
