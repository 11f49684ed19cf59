/*
 * The courses home page is a WebView whose script calls into the activity. Here the test makes the
 * page's API posts itself and passes the JSON it gets back to showColumn and showUser, then checks
 * which screen each call starts. It also checks that the search menu item opens the course list.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CourseListActivity;
import com.qualazo.iteacherphone.course.CoursesActivity;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the courses home page (columnsHome.jsp) and its calls into the app. */
public class CoursesHomeTest extends CourseTestBase {
	@Test
	public void pageOpensCoursesAuthorsAndSearch() throws Exception {
		long id = course("几何入门", "010100", 0);
		CoursesActivity home = Robolectric.buildActivity(CoursesActivity.class).setup().get();
		assertEquals("https://www.courses.example/mobile/column/columnsHome.jsp", shadowOf((WebView) home.findViewById(R.id.wvActivity)).getLastLoadedUrl());

		// Catalog 000000 with no key finds the one course on sale.
		JSONObject list = new JSONObject(post("/api/column/searchColumn", "page", "1", "rows", "10", "catalog", "000000"));
		home.showColumn(list.getJSONArray("list").getJSONObject(0).toString());
		assertEquals("几何入门", text(mapLoaded(started(app, CourseActivity.class)), R.id.tvCourseName));

		// The team call takes the column id as JSON inside a form field and answers an array whose
		// first entry is the creator.
		JSONArray team = new JSONArray(post("/api/column/columnTeachers", "columnTeachers", "{\"columnid\":" + id + "}"));
		home.showUser(team.getJSONObject(0).toString());
		UserInfo u = shadowOf(home).getNextStartedActivity().getParcelableExtra("userInfo");
		assertEquals("王老师", u.getNickname());

		shadowOf(home).clickMenuItem(CoursesActivity.MENUITEM_ID_SEARCH);
		assertEquals(CourseListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
