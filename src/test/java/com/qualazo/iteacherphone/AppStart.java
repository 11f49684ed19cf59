package com.qualazo.iteacherphone;

import com.qualazo.iteacherphone.common.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

/**
 * The app's start, as a program: mvn -o -q -B test -Dtest=AppStart [-Dstart.account=name@example.com:password]. Starts the
 * replacement server and the app from its launcher, lets the splash run out, agrees to the disclaimer when it shows, and
 * prints each screen on the way and where it ended. With start.account the account is registered on the (empty) server
 * and saved in the app as a previous login leaves it, so the app logs in by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		String account = System.getProperty("start.account");
		if (account != null) {
			String[] a = account.split(":", 2);
			ServerTest.register(a[0].replaceAll("@.*", ""), a[0], a[1]);
			Launcher.saveAccount(a[0], a[1]);
		}
		System.out.println("Starting from the launcher; the splash takes 6 s...");
		Launcher l = new Launcher().start();
		if (l.disclaimer != null) {
			System.out.println(Launcher.describe(l.disclaimer));
			l.disclaimer.findViewById(R.id.btnAgree).performClick();
			System.out.println("(agreed)");
		}
		BaseApplication app = (BaseApplication) l.app;
		System.out.println("Ended on " + Launcher.describe(l.tabs.get()));
		System.out.println("  logged in: " + (app.getIsLoggedin() ? app.getUserInfo().getNickname() + " (" + app.getUsername() + ")" : "no"));
		System.out.println("  Me tab: " + Launcher.texts(l.tabs.get().findViewById(R.id.tabMines), true));
		l.stop();
	}
}
