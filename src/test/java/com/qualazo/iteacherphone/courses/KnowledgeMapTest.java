/*
 * Tests the knowledge map screens, which show assets in a WebView and hand each page its data
 * through a javascript:loadData(...) URL. pageData checks that the loaded asset is the expected
 * page, reports the load as finished, and parses the JSON argument out of the next URL. Tap
 * handling is driven by calling the screens' onNodeClick directly, the call the page makes through
 * js2java. The other tests check that a map cached for another course is never shown or used: the
 * topic list and a point's map come from the course on screen. A tap waiting on a failed map load
 * is dropped, not replayed once the map later loads.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshGridView;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.KnowledgeMapActivity;
import com.qualazo.iteacherphone.course.KnowledgePointActivity;
import com.qualazo.iteacherphone.course.SubjectActivity;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.BackendServer;

/** Job 6: the knowledge map, topics to topic map to one point with its videos and exercises. */
public class KnowledgeMapTest extends CourseTestBase {
	/** The page as its WebView finishes loading it; answers the data the screen then hands the page (loadData). */
	private static JSONObject pageData(Activity a, int webView, String page) throws Exception {
		// Answers the page's data as a JSONObject, or fails if the WebView loaded a different
		// asset.
		WebView wv = a.findViewById(webView);
		assertEquals("file:///android_asset/" + page, shadowOf(wv).getLastLoadedUrl());
		try (InputStream in = a.getAssets().open(page)) {
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// file as one token.
			String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			// These two functions are the contract between page and screen: the screen calls
			// loadData, and the page reports taps through js2java.onNodeClick.
			assertTrue(html.contains("function loadData(") && html.contains("js2java.onNodeClick("));
		}
		// Robolectric never finishes page loads itself; the screen only sends its data once it is
		// told the page has finished.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		String js = shadowOf(wv).getLastLoadedUrl();
		// Takes everything between "javascript:loadData(" and the last ')' as the argument.
		String arg = js.substring("javascript:loadData(".length(), js.lastIndexOf(')'));
		// A single-quoted argument is unquoted and its \' and \\ escapes undone, so '{"a":1}'
		// gives {"a":1}. Any other argument is read as a JSON string literal by wrapping it as the
		// value of "s".
		return new JSONObject(arg.startsWith("'") ? arg.substring(1, arg.length() - 1).replace("\\'", "'").replace("\\\\", "\\")
				: new JSONObject("{\"s\":" + arg + "}").getString("s"));
	}

	@Test
	public void goesFromTopicsToAPointAndItsMaterial() throws Exception {
		long id = course("几何入门", "020200", 0);
		long triangle = topic(id, "三角形"), circle = topic(id, "圆");
		long a = point(id, "三角形的边", triangle, "");
		long b = point(id, "三角形的角", triangle, String.valueOf(a));
		point(id, "圆周角", circle, String.valueOf(b));
		video(id, "边的讲解", true, String.valueOf(a));
		exercise(id, 0, 1, String.valueOf(a));

		CourseActivity c = openCourse("几何入门");
		c.findViewById(R.id.tvKnowledgeMap).performClick();
		SubjectActivity topics = started(app, SubjectActivity.class);
		// The root carries the course name and id -1, and its children are the topics in the order
		// they were made.
		assertEquals("{\"name\":\"几何入门\",\"id\":-1,\"children\":[{\"id\":" + triangle + ",\"name\":\"三角形\"},{\"id\":" + circle
				+ ",\"name\":\"圆\"}]}", pageData(topics, R.id.wvActivity, "subjects.html").toString());

		topics.onNodeClick(triangle, "三角形");
		KnowledgeMapActivity map = started(app, KnowledgeMapActivity.class);
		JSONObject m = pageData(map, R.id.wvActivity, "knowledgemap.html");
		// Only two points are under 三角形, yet there are 3 nodes: 圆周角 from the other topic is
		// included through its link to 三角形的角. The two edges are the two links given at creation.
		assertEquals(3, m.getJSONArray("nodes").length());
		assertEquals(2, m.getJSONArray("edges").length());

		map.onNodeClick(a, "三角形的边");
		KnowledgePointActivity kp = started(app, KnowledgePointActivity.class);
		// The point's own map has the link to 三角形的角 as its first edge.
		assertEquals(b, pageData(kp, R.id.wvMap, "knowledgepoint.html").getJSONArray("edges").getJSONObject(0).getLong("to"));
		PullToRefreshGridView videos = kp.findViewById(R.id.gvVideos);
		waitUntil(() -> videos.getRefreshableView().getAdapter().getCount() == 1);
		((TabHost) kp.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabExercises");
		ListView exercises = kp.findViewById(R.id.lvExercises);
		waitUntil(() -> exercises.getAdapter().getCount() == 1);
	}

	@Test
	public void loadsTheMapOfTheCourseShownWhenAnotherIsCached() throws Exception {
		// Only 几何入门 gets a topic, so finding 三角形 proves that its own map was loaded.
		topic(course("几何入门", "020200", 0), "三角形");
		course("代数入门", "020000", 0);
		CourseActivity c = openCourse("几何入门");
		openCourse("代数入门"); // the cache now holds this course's map, which has no topics
		c.findViewById(R.id.tvKnowledgeMap).performClick();
		// The started intent is built into a live activity here, so that its WebView exists for
		// pageData.
		SubjectActivity topics = Robolectric.buildActivity(SubjectActivity.class, awaitStarted(app, SubjectActivity.class)).setup().get();
		assertEquals("三角形", pageData(topics, R.id.wvActivity, "subjects.html").getJSONArray("children").getJSONObject(0).getString("name"));
	}

	@Test
	public void showsAPointOfItsCourseWhenAnotherMapIsCached() throws Exception {
		long id = course("几何入门", "020200", 0);
		long a = point(id, "三角形的边", topic(id, "三角形"), "");
		Bundle b = openCourse("几何入门").getIntent().getExtras();
		course("代数入门", "020000", 0);
		openCourse("代数入门"); // the cache now holds this course's map
		// Reuses the extras of the geometry course screen, so the point screen is asked for a
		// geometry point while the cache holds the algebra map.
		b.putLong("knowledgePointId", a);
		b.putString("knowledgePointName", "三角形的边");
		ActivityController<KnowledgePointActivity> kp = Robolectric.buildActivity(KnowledgePointActivity.class,
				new Intent(app, KnowledgePointActivity.class).putExtras(b)).setup();
		WebView wv = kp.get().findViewById(R.id.wvMap);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		// The data can come after a fresh map load, so the test waits until loadData carries the
		// point's name.
		waitUntil(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:loadData(") && shadowOf(wv).getLastLoadedUrl().contains("三角形的边"));
		kp.destroy(); // it listens for map loads until then
	}

	@Test
	public void aFailedMapLoadDropsTheWaitingTap() throws Exception {
		course("几何入门", "020200", 0);
		course("代数入门", "020000", 0);
		CourseActivity c = openCourse("几何入门");
		openCourse("代数入门"); // the cache now holds this course's map
		AtomicBoolean down = new AtomicBoolean(true);
		// While down is set, every map request answers status 500; once it is cleared, the route
		// returns null.
		BackendServer.route("/api/column/allKnowledges", r -> down.get() ? new BackendServer.Status(500, BackendServer.err(1)) : null);
		try {
			c.findViewById(R.id.tvKnowledgeMap).performClick();
			mapLoaded(c); // the load fails and the dialog closes
		} finally {
			// Cleared in finally, so that a failed step cannot leave the route failing for the
			// later open.
			down.set(false);
		}
		openCourse("几何入门"); // its map loads now
		// The map now loads, but the tap made during the failed load starts no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
