/*
 * Runs the app from its real start through Launcher, with an account saved first so that the start
 * logs in by itself. The two logout tests tap logout on the tabs screen and poll until the app's
 * password is gone. They then check the saved preferences and that the server refuses the old
 * session; one also restarts to confirm there is no auto-login. The third test logs in with an
 * open-id account that has no e-mail or city, given a known location and location permission. It
 * then counts the e-mail prompts and follows the one shown.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.qualazo.iteacherphone.Launcher;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.SetEmailActivity;
import com.qualazo.iteacherphone.common.BaseApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.server.BackendServer;

/** Jobs 9 and 12 from a real start: log out and start again; the e-mail prompt and the city lookup after the auto-login. */
public class AfterStartTest extends ServerTest {

	@Test
	public void loggedOutAccountDoesNotLogInAtTheNextStart() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		Launcher.saveAccount("ann@example.com", "secret1");
		Launcher l = new Launcher().start();
		BaseApplication app = (BaseApplication) l.app;
		String session = app.getSessionId();
		Activity tabs = l.tabs.get();
		tabs.findViewById(R.id.btnLogout).performClick();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.viewAbout).getVisibility());
		// The password is cleared later, after the logout request, so the loop idles through
		// Launcher until it is null or 10 s pass. The assertion below reports a timeout.
		long end = System.currentTimeMillis() + 10000;
		while (app.getPassword() != null && System.currentTimeMillis() < end) {
			Launcher.idle();
			Thread.sleep(10);
		}
		assertNull(app.getSharedPreferences("iTeacherPhone", 0).getString("password", null));
		// The old session must be dead on the server: an edit made with it answers err 1.
		assertEquals(1, BackendServer.call("/api/user/editUserInfo", new JSONObject().put("type", 4).put("info", "x"), session).getInt("err"));
		l.stop();

		// Running onCreate again makes the application reload its saved state, as a new process
		// would, before the second start.
		app.onCreate(); // the next start of the app process reads what was saved
		l = new Launcher().start();
		assertFalse(app.getIsLoggedin());
		assertEquals(View.VISIBLE, l.tabs.get().findViewById(R.id.viewAbout).getVisibility());
	}

	@Test
	public void aLogoutTheServerRefusesStillForgetsThePassword() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		Launcher.saveAccount("ann@example.com", "secret1");
		Launcher l = new Launcher().start();
		BaseApplication app = (BaseApplication) l.app;
		// Ending the session first makes the app's own logout request fail, yet the password must
		// still be removed.
		BackendServer.call("/api/user/logout", new JSONObject(), app.getSessionId()); // the session has ended already
		l.tabs.get().findViewById(R.id.btnLogout).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (app.getPassword() != null && System.currentTimeMillis() < end) {
			Launcher.idle();
			Thread.sleep(10);
		}
		assertNull(app.getSharedPreferences("iTeacherPhone", 0).getString("password", null));
		l.stop();
	}

	@Test
	public void accountWithoutEmailOrCityIsPromptedOnceAndLocated() throws Exception {
		JSONObject qq = BackendServer.call("/api/user/loginForOpenId", new JSONObject().put("openid", "o1").put("site", 0).put("nickname", "Qin"), null);
		Launcher.saveAccount(qq.getString("username"), qq.getString("password"));
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION); // the user lets the app locate
		Launcher l = new Launcher().start();
		assertTrue(app.getIsLoggedin());

		int prompts = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Counts each shown alert whose message begins with the e-mail prompt's text; exactly
			// one must appear.
			prompts += d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("您尚未设置电子邮箱") ? 1 : 0;
		}
		assertEquals(1, prompts);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		// Confirming the prompt must start SetEmailActivity from the tabs screen.
		assertEquals(SetEmailActivity.class.getName(), shadowOf(l.tabs.get()).getNextStartedActivity().getComponent().getClassName());
		// the geocoder stand-in finds no city for the location, so none is saved
		assertEquals("", BackendServer.call("/api/user/getUserInfo", new JSONObject().put("userid", qq.getLong("userid")), null).getString("city"));
	}
}
