/*
 * Checks the Me tab's messages page and its calls into the app, the language choice, the version
 * check, the periodic keep-alive and connectivity broadcasts. loggedIn registers and logs in a
 * user through the tabs screen, while some tests open the tabs without logging in. Server-side
 * changes are made with direct BackendServer calls under a session. The main looper's clock is
 * then advanced so that the app's timed work runs and its results reach the tabs.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.qualazo.iteacherphone.NotificationActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

/** Jobs 8, 10, 11 and 14 from the Me tab: messages, language, version check, the keep-alive and the network's news. */
public class MeTabTest extends AppTestBase {

	private Activity loggedIn() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		Activity tabs = openTabs();
		login(tabs, "ann@example.com", "secret1");
		return tabs;
	}

	@Test
	public void messagesPageOpensVideosAndUsers() throws Exception {
		JSONObject bob = register("Bob", "bob@example.com", "secret1");
		Activity tabs = loggedIn();
		long me = app.getUserInfo().getUserId();
		tabs.findViewById(R.id.vNotification).performClick();
		NotificationActivity n = started(tabs, NotificationActivity.class);
		WebView wv = n.findViewById(R.id.wvNotification);
		// The page URL carries the logged-in user's id as a query parameter.
		assertEquals("https://www.app-host.example/mobile/notify.jsp?userid=" + me, shadowOf(wv).getLastLoadedUrl());

		// the page's calls into the app
		n.showVideo(new JSONObject().put("playUrl", "/ts/1/1.m3u8").put("thumbUrl", "").put("videoid", 7).put("title", "Fractions").put("likes", 0)
				.put("filesize", 1).put("views", 0).put("userid", bob.getLong("userid")).put("nickname", "Bob").put("head", "").put("limits", 0)
				.put("duration", 60).put("createDate", "1700000000000").put("catalog", "020100").toString());
		// showVideo takes a JSON string of a video's fields. peek polls without taking the Intent,
		// which getNextStartedActivity then removes.
		waitUntil(() -> shadowOf(n).peekNextStartedActivity() != null);
		Intent video = shadowOf(n).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
		n.showUser(new JSONObject().put("userid", bob.getLong("userid")).put("nickname", "Bob").put("head", "").put("intro", "").toString());
		waitUntil(() -> shadowOf(n).peekNextStartedActivity() != null);
		Intent user = shadowOf(n).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		// The user screen receives the other user's data as a parcelable UserInfo extra named
		// userInfo.
		assertEquals("Bob", user.<UserInfo>getParcelableExtra("userInfo").getNickname());
		// Showing the logged-in user's own id gives the tip_is_myself toast instead of a screen.
		// The checked exception from put is rethrown because a Runnable cannot throw it.
		assertEquals(app.getString(R.string.tip_is_myself), toastAfter(() -> {
			try {
				n.showUser(new JSONObject().put("userid", me).put("nickname", "Ann").put("head", "").put("intro", "").toString());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
	}

	@Test
	public void languageSwitchesAndIsKept() throws Exception {
		Activity tabs = openTabs();
		// Each pair is a radio button id and the label the row must then show; the second pass
		// switches back to the first choice.
		for (int[] c : new int[][] {{R.id.radio1, R.string.language_1}, {R.id.radio0, R.string.language_0}}) {
			tabs.findViewById(R.id.vLanguage).performClick();
			((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(c[0])).setChecked(true);
			clickOk();
			assertEquals(app.getString(c[1]), text(tabs, R.id.tvLanguage));
		}
		assertEquals("我的账号", app.getString(R.string.title_activity_account));
		// the next start of the app process, on this English device, applies the kept choice
		Configuration config = app.getResources().getConfiguration();
		config.locale = Locale.ENGLISH;
		app.getResources().updateConfiguration(config, null);
		// After an English locale is forced, a rerun of onCreate must apply the saved language
		// again, so the account title keeps its text.
		app.onCreate();
		assertEquals("我的账号", app.getString(R.string.title_activity_account));
	}

	@Test
	public void versionCheckSaysThisIsTheLatest() throws Exception {
		Activity tabs = openTabs();
		// Opening the tabs must offer no update dialog, and tapping the version row then shows the
		// already-latest toast.
		assertNull("no update offered at start", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("您的当前的版本已是最新的版本", toastAfter(() -> tabs.findViewById(R.id.tvAboutVersion).performClick()));
	}

	@Test
	public void keepAliveRefreshesProfileAndCountsAndLogsOutWhenTheSessionIsGone() throws Exception {
		JSONObject bob = register("Bob", "bob@example.com", "secret1");
		Activity tabs = loggedIn();
		BackendServer.call("/api/user/followAndLike", new JSONObject().put("type", 0).put("id", app.getUserInfo().getUserId()), bob.getString("sessionid"));
		BackendServer.call("/api/user/editUserInfo", new JSONObject().put("type", 0).put("info", "Annie"), app.getSessionId()); // changed elsewhere
		// Two minutes of looper time let the keep-alive run. One follow from the other user makes
		// both the notification count and the fans count 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitUntil(() -> shown(tabs, R.id.vNotifyCount));
		assertEquals("Annie", text(tabs, R.id.tvNickname));
		assertEquals("1", text(tabs, R.id.tvNotifyCountValue));
		assertTrue(shown(tabs, R.id.ivReddot));
		assertEquals(1, app.getUserInfo().getFans());

		// Once the session has ended on the server, the next keep-alive must log the app out and
		// show the about view.
		BackendServer.call("/api/user/logout", new JSONObject(), app.getSessionId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		waitUntil(() -> !app.getIsLoggedin());
		waitUntil(() -> shown(tabs, R.id.viewAbout));
	}

	@Test
	public void networkNewsReachesTheTabs() throws Exception {
		Activity tabs = loggedIn();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network plus the connectivity broadcast counts as offline: the app logs
		// out and the Me tab shows its about view.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> shown(tabs, R.id.viewAbout));
		assertFalse(app.getIsLoggedin());

		// back online: the saved account logs in again
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// With a connected Wi-Fi network again, the saved account logs back in and the Me tab
		// shows the config view and the nickname.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> shown(tabs, R.id.vConfig));
		assertTrue(app.getIsLoggedin());
		assertEquals("Ann", text(tabs, R.id.tvNickname));
	}
}
