/*
 * Drives the user search screen end to end against the in-process BackendServer. It signs a viewer
 * in and checks the ranking web page. It registers two users whose nicknames share a word, one of
 * them in the first listed city. It then searches by that word, narrows the results by the city
 * and taps a result. Results load asynchronously, so each step waits on the total-count label
 * before it reads the list.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.UserSearchActivity;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.model.bean.City;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.BackendServer;

/** Job 10: find users by words, by city or in the ranking page, and open one. */
public class UserSearchTest extends VideoTestBase {
	/**
	 * The list sits inside a pull-to-refresh wrapper, so the inner ListView is answered. Its
	 * position 0 is the pull header, which is why results are read from position 1.
	 */
	static ListView users(UserSearchActivity a) {
		return (ListView) ((PullToRefreshBase<?>) a.findViewById(R.id.lvUsers)).getRefreshableView();
	}

	@Test
	public void findsByWordsAndCityAndOpensTheUser() throws Exception {
		login("小李");
		UserSearchActivity a = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
		assertEquals("https://www.edu-video.example/mobile/topUser.jsp", shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
		ExpandableListView cities = a.findViewById(R.id.expandableListView1);
		// Group 0, child 0 builds the first province's city grid. The same grid supplies the city
		// given to the second user and is clicked later, so the filter and that user's city always
		// agree.
		GridView firstProvince = (GridView) cities.getExpandableListAdapter().getChildView(0, 0, false, null, cities);
		City city = (City) firstProvince.getItemAtPosition(0);
		register("王老师");
		// Registered straight through the API with a city field, so that only this user is left
		// after the city filter; its userid is kept to check the extra passed to the profile
		// screen.
		long principal = BackendServer.call("/api/user/register", new JSONObject().put("nickname", "王校长").put("email", "w2@mail.example")
				.put("password", "secret1").put("city", city.getName()), null).getLong("userid");

		((SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(UserSearchActivity.MENUITEM_ID_SEARCH).getActionView())
				.setQuery("王", true);
		// "王" matches both 王老师 and 王校长 but not the viewer 小李, so the total reads 2.
		waitUntil(() -> "共2条纪录".equals(text(a, R.id.tvTotalCount)));
		assertTrue(shown(a, R.id.vResult));
		assertEquals("王老师", ((UserInfo) users(a).getItemAtPosition(1)).getNickname());

		// Tapping the city keeps the words and adds the city, so the count drops from 2 to 1.
		firstProvince.performItemClick(null, 0, 0);
		waitUntil(() -> "共1条纪录".equals(text(a, R.id.tvTotalCount)));
		assertEquals("当前城市：" + city.getName(), text(a, R.id.tvCurrentCity));
		assertEquals("王校长", ((UserInfo) users(a).getItemAtPosition(1)).getNickname());

		// Position 1 is the first user row. next() answers the intent that screen started; type 0
		// and the userId are what UserInfoActivity receives.
		users(a).performItemClick(null, 1, 0);
		Intent user = next(a, UserInfoActivity.class);
		assertEquals(0, user.getIntExtra("type", -1));
		assertEquals(principal, user.getLongExtra("userId", 0));
	}
}
