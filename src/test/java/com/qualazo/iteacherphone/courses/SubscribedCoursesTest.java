/*
 * Tests the list of my subscribed courses. Logged in, the grid lists only the courses the user
 * holds an order for, and a tap opens that course's screen. Logged out, the screen asks the user
 * to log in. After a login through the LoginActivity it starts, the same screen lists the courses,
 * which here gives its empty message.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.SubscribedCoursesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.BackendServer;

/** Job 3: my subscribed courses (Me tab), and the login prompt when logged out. */
public class SubscribedCoursesTest extends CourseTestBase {
	@Test
	public void listsTheCoursesISubscribedTo() throws Exception {
		long id = course("几何入门", "020200", 0);
		course("代数", "020300", 0);
		loginLearner();
		// An order for the free 几何入门 alone subscribes the learner, so the grid ends with 1 course,
		// not 2.
		BackendServer.call("/api/pay/buildOrder", new JSONObject().put("producttype", 1).put("productid", id), app.getSessionId());
		SubscribedCoursesActivity a = Robolectric.buildActivity(SubscribedCoursesActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.gvSubscribed);
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		// The course screen is read only once its map has loaded.
		assertEquals("几何入门", text(mapLoaded(started(app, CourseActivity.class)), R.id.tvCourseName));
	}

	@Test
	public void loggedOutItAsksToLogInAndListsAfterwards() throws Exception {
		register("小明", "ming@school.example", "secret1");
		SubscribedCoursesActivity a = Robolectric.buildActivity(SubscribedCoursesActivity.class).setup().get();
		// Registering does not log the user in, so the screen starts in its logged-out state.
		assertEquals("登录后才能显示您订阅的课程/专辑", text(a, R.id.tvSubscribed));
		a.findViewById(R.id.btnLogin1).performClick();
		LoginActivity login = started(app, LoginActivity.class);
		type(login, R.id.username, "ming@school.example");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		// The screen that was already open updates after the login, with no new instance.
		waitUntil(() -> text(a, R.id.tvSubscribed).startsWith("您尚未订阅任何课程专辑"));
	}
}
