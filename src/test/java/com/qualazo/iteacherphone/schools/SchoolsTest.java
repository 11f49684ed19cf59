/*
 * Tests the school list screen and the JavaScript entries its pages call: showSchool turns a
 * school's JSON into a SchoolInfo and starts the detail screen, showUser opens a profile, and
 * createSchool checks login. Whether showSchool opens anything depends on the closed flag and on
 * who asks, so each call gets the school as fetched for one session.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.webkit.WebView;

import com.qualazo.iteacherphone.ExploreFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

public class SchoolsTest extends SchoolTest {
	@Test
	public void browsesSearchesAndOpensASchoolAndItsCreator() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		long id = createSchool(sid, "第一中学");
		String other = login("李同学", "li@school.example");
		SchoolsActivity a = Robolectric.buildActivity(SchoolsActivity.class, tap(new ExploreFragment(), R.id.vSchool, SchoolsActivity.class)).setup().get();
		WebView wv = a.findViewById(R.id.wvActivity);
		assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/mobile/schools.jsp"));
		SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().findItem(SchoolsActivity.MENUITEM_ID_SEARCH).getActionView();
		// Submitting a query loads the search page with the key URL-encoded, so a Chinese key
		// arrives percent-escaped.
		sv.setQuery("一中", true);
		assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/mobile/searchSchool.jsp?key=" + Uri.encode("一中")));

		// The bridge registered as js2java is the activity itself, so its methods are called
		// directly as the page would.
		SchoolsActivity page = (SchoolsActivity) shadowOf(wv).getJavascriptInterface("js2java");
		page.showSchool(school(id, other).toString());
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SchoolDetailActivity.class.getName(), i.getComponent().getClassName());
		SchoolInfo s = i.getParcelableExtra("schoolInfo");
		assertEquals("第一中学", s.getSchoolName());
		// The SchoolInfo is filled from the JSON: one user, the creator, with the nickname taken
		// from the manager object.
		assertEquals(1, s.getUserCount());
		assertEquals("张老师", s.getCreatorNickname());

		// The manager object gets an empty intro field added before it goes to showUser.
		JSONObject creator = school(id, other).getJSONObject("manager").put("intro", "");
		page.showUser(creator.toString());
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(UserInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closedSchoolOpensOnlyForItsCreator() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		long id = createSchool(sid, "第一中学");
		BackendServer.call("/api/school/editSchool", new JSONObject().put("type", 3).put("schoolid", id).put("info", 1), sid);
		SchoolsActivity a = Robolectric.buildActivity(SchoolsActivity.class).setup().get();
		a.showSchool(school(id, sid).toString());
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(SchoolDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		String other = login("李同学", "li@school.example");
		a.showSchool(school(id, other).toString());
		// To anyone but its creator a closed school gives a toast and starts nothing.
		awaitToast(str(R.string.tip_school_is_closed));
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		app.setIsLoggedin(false);
		app.setUserInfo(null);
		a.createSchool();
		awaitToast(str(R.string.tip_login_please));
		// The same closed-school toast was already shown above, so toasts are cleared to let only
		// the next call satisfy the wait.
		ShadowToast.reset();
		a.showSchool(school(id, "null").toString());
		awaitToast(str(R.string.tip_school_is_closed));
	}
}
