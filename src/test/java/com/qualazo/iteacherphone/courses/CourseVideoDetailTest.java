/*
 * Walks a learner from the course screen through the video library into one video's detail screen.
 * The course has two points, the second built on the first, plus three free videos and one
 * exercise. The test checks the related-videos list, the exercises tab, the knowledge map, a like
 * on screen and in the store, and a posted comment.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CourseVideoCommentsActivity;
import com.qualazo.iteacherphone.course.CourseVideoDetailActivity;
import com.qualazo.iteacherphone.course.CourseVideoListActivity;

import org.junit.Test;

import stub.server.Store;

/** Job 8: a course video's details, related videos and exercises, like and comments. */
public class CourseVideoDetailTest extends CourseTestBase {
	@Test
	public void showsRelatedMaterialTakesLikesAndComments() throws Exception {
		long id = course("几何入门", "020200", 0);
		// a has no upstream points, and b names a as its base, so the map links the two.
		long a = point(id, "三角形的边", 0, ""), b = point(id, "三角形的角", 0, String.valueOf(a));
		long v = video(id, "边的讲解", true, String.valueOf(a));
		video(id, "边的练习", true, String.valueOf(a));
		video(id, "角的讲解", true, String.valueOf(b));
		// The exercise goes into paper 0 as number 1 on point a; exercise() uploads the picture
		// and then the text answer.
		exercise(id, 0, 1, String.valueOf(a));
		loginLearner();
		CourseActivity c = openCourse("几何入门");
		c.findViewById(R.id.tvVideoLib).performClick();
		CourseVideoListActivity l = started(app, CourseVideoListActivity.class);
		ListView videos = ((PullToRefreshListView) l.findViewById(R.id.lvVideos)).getRefreshableView();
		// 4 is the pull header plus the three videos.
		waitUntil(() -> videos.getAdapter().getCount() == 4);
		// Position 1 is the first video after the header, which is the one on point a that the
		// next lines expect.
		videos.performItemClick(null, 1, 0);
		CourseVideoDetailActivity d = started(app, CourseVideoDetailActivity.class);
		assertEquals("边的讲解", text(d, R.id.tvVideoName));

		ListView related = d.findViewById(R.id.lvVideos);
		waitUntil(() -> related.getAdapter().getCount() == 4); // 关联微课 边的练习, 扩展知识相关微课 角的讲解
		TabHost tabs = d.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("tabExercises");
		ListView exercises = d.findViewById(R.id.lvExercises);
		waitUntil(() -> exercises.getAdapter().getCount() == 1);
		tabs.setCurrentTabByTag("tabKnowledgePoints");
		WebView map = d.findViewById(R.id.wvMap);
		// Robolectric's WebView never runs the page, so the test calls onPageFinished itself. The
		// client then loads a further URL with the map data, and b appears there even though the
		// video is on a.
		shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/knowledgemap.html");
		assertEquals(true, shadowOf(map).getLastLoadedUrl().contains("三角形的角"));

		assertEquals("点赞成功!", toastAfter(() -> d.findViewById(R.id.btnLike).performClick()));
		assertEquals("1", text(d, R.id.tvLikeCount));
		// The like is also stored on the server's video row, not only shown on screen.
		assertEquals(1, Store.table("videos").get(v).getInt("likes"));

		d.findViewById(R.id.btnComment).performClick();
		CourseVideoCommentsActivity comments = started(app, CourseVideoCommentsActivity.class);
		// With no comments yet, the empty-state view is shown first.
		waitUntil(() -> comments.findViewById(R.id.vNoComment).getVisibility() == View.VISIBLE);
		type(comments, R.id.etComment, "讲得清楚");
		comments.findViewById(R.id.ivAddComment).performClick();
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.lvComments)).getRefreshableView();
		// 2 is the pull header plus the one new comment.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// The empty view is made INVISIBLE, not GONE, once a comment exists.
		assertEquals(View.INVISIBLE, comments.findViewById(R.id.vNoComment).getVisibility());
	}
}
