/*
 * Tests another user's profile in UserInfoActivity. open builds the screen with type 1 and a
 * UserInfo carrying only an id, then waits until the server's answer fills in the nickname. The
 * first test sets Bob's city, then follows and unfollows him while checking button text, toasts
 * and the server's isfollow flag; after that it gives Bob a group and opens the group tab. The
 * second test shows that a logged-out viewer pressing follow is sent to the login screen.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.BackendServer;

/** Job 7: another user's profile (getUserInfo, groups by getList type 5, follow and unfollow). */
public class UserInfoTest extends AppTestBase {

	/** The profile as a list or page opens it (type 1 with the user it shows), once the server's answer is in. */
	private static UserInfoActivity open(long userId) {
		UserInfo u = new UserInfo();
		u.setUserId(userId);
		Intent i = new Intent().putExtra("type", 1).putExtra("userInfo", u);
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		// The awaited nickname is fixed as Bob, so every caller must open Bob's profile.
		waitUntil(() -> text(a, R.id.tvMyNickname).equals("Bob"));
		return a;
	}

	@Test
	public void followsAndUnfollowsAndShowsTheGroups() throws Exception {
		JSONObject bob = register("Bob", "bob@example.com", "secret1");
		// editUserInfo type 8 sets the city, which the profile later shows in tvMyPosition.
		BackendServer.call("/api/user/editUserInfo", new JSONObject().put("type", 8).put("info", "上海市"), bob.getString("sessionid"));
		register("Ann", "ann@example.com", "secret1");
		login(openTabs(), "ann@example.com", "secret1");
		long id = bob.getLong("userid");

		UserInfoActivity a = open(id);
		assertEquals("上海市", text(a, R.id.tvMyPosition));
		assertEquals("加关注", text(a, R.id.btnFollow));
		assertEquals("加关注成功!", toastAfter(() -> a.findViewById(R.id.btnFollow).performClick()));
		assertEquals("取消关注", text(a, R.id.btnFollow));
		// Reads the flag from the server, so the test does not rely on the button's own state.
		assertEquals(1, BackendServer.call("/api/user/getUserInfo", new JSONObject().put("userid", id), app.getSessionId()).getInt("isfollow"));

		// A new screen loads the follow state from the server, so its button must start as
		// unfollow.
		UserInfoActivity again = open(id);
		assertEquals("取消关注", text(again, R.id.btnFollow));
		assertEquals("取消关注成功!", toastAfter(() -> again.findViewById(R.id.btnFollow).performClick()));
		assertEquals("加关注", text(again, R.id.btnFollow));
		assertEquals(0, BackendServer.call("/api/user/getUserInfo", new JSONObject().put("userid", id), app.getSessionId()).getInt("isfollow"));

		BackendServer.call("/api/user/addFreeGroup", new JSONObject().put("title", "Maths club"), bob.getString("sessionid"));
		TabHost tabs = again.findViewById(android.R.id.tabhost);
		// The group is added after the profile has loaded, so the list comes from the fetch that
		// switching to this tab triggers.
		assertEquals("获得群列表成功!", toastAfter(() -> tabs.setCurrentTabByTag("tabGroup")));
		ListView groups = again.findViewById(R.id.listView);
		assertEquals(1, groups.getCount());
		assertEquals("Maths club", ((GroupInfo) groups.getItemAtPosition(0)).getGroupName());
	}

	@Test
	public void loggedOutUserIsSentToLogIn() throws Exception {
		JSONObject bob = register("Bob", "bob@example.com", "secret1");
		// The tabs are opened without a login, so the app stays logged out.
		openTabs();
		UserInfoActivity a = open(bob.getLong("userid"));
		a.findViewById(R.id.btnFollow).performClick();
		started(a, LoginActivity.class);
	}
}
