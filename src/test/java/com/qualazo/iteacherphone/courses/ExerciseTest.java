/*
 * Tests the exercise library on the backend. The course, its points, two papers, three exercises,
 * a think image and a video are created through the management calls. The course screen then leads
 * to the exercise list, where the drawer menu filters it by paper, and from there to one
 * exercise's detail and answer page. The second test builds an exercise through addExam without
 * any answer and checks that the answer button only shows a toast.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.ExerciseContentActivity;
import com.qualazo.iteacherphone.course.ExerciseDetailActivity;
import com.qualazo.iteacherphone.course.ExerciseListActivity;

import org.junit.Test;

/** Job 10: a course's exercises by paper, and one exercise with its answer, analyses, related items and content page. */
public class ExerciseTest extends CourseTestBase {
	@Test
	public void browsesPapersAndStudiesAnExercise() throws Exception {
		// The answered id is the course's column id, which every later management call takes as
		// columnid.
		long id = course("几何入门", "020200", 0);
		// The last argument lists related point ids, so 三角形的角 is linked to 三角形的边.
		long a = point(id, "三角形的边", 0, ""), b = point(id, "三角形的角", 0, String.valueOf(a));
		long first = manage("addExamPapers", "columnid", id, "title", "第一章").getLong("paperid");
		long second = manage("addExamPapers", "columnid", id, "title", "第二章").getLong("paperid");
		// The first two exercises go to the first paper. The third goes to the second paper and is
		// the one the test opens; the answer page later receives 答案3 for it.
		exercise(id, first, 1, String.valueOf(a));
		exercise(id, first, 2, String.valueOf(b));
		long e = exercise(id, second, 3, String.valueOf(a));
		// Gives exercise e one think image (thinkid 0), which is the single cell the detail's
		// think grid shows.
		multipart("uploadThinkImg", "examid", e, "thinkid", 0);
		// The video is tied to point a, the same point as exercise e, so the detail's video list
		// holds it.
		video(id, "边的讲解", true, String.valueOf(a));

		CourseActivity c = openCourse("几何入门");
		c.findViewById(R.id.tvExerciseLib).performClick();
		ExerciseListActivity l = started(app, ExerciseListActivity.class);
		ListView list = ((PullToRefreshListView) l.findViewById(R.id.lvItems)).getRefreshableView();
		// Three exercises plus the list's pull header give 4.
		waitUntil(() -> list.getAdapter().getCount() == 4); // the pull header and 3 exercises
		assertEquals("习题数：3", text(l, R.id.tvTotalCount));
		DrawerLayout drawer = l.findViewById(R.id.drawer);
		drawer.openDrawer(GravityCompat.START, false);
		((ViewGroup) l.findViewById(R.id.menus)).getChildAt(2).performClick(); // 全部, 第一章, 第二章
		// The drawer is closed without animation so that its slide ends and the menu choice can
		// take effect.
		drawer.closeDrawer(GravityCompat.START, false); // the closing slide ends (Robolectric draws no frames)
		// The title shows the chosen paper, and the list holds the header plus exercise e only.
		waitUntil(() -> text(l, R.id.tvCurrent).equals("第二章") && list.getAdapter().getCount() == 2);

		// Position 0 is the pull header, so position 1 is the first exercise of the filtered list.
		list.performItemClick(null, 1, 0);
		ExerciseDetailActivity d = started(app, ExerciseDetailActivity.class);
		assertEquals("题集：第二章", text(d, R.id.tvPaperTitle));
		assertEquals("题型：单选题", text(d, R.id.tvType));
		GridView thinks = d.findViewById(R.id.gvThink);
		ListView videos = d.findViewById(R.id.lvVideos);
		waitUntil(() -> thinks.getAdapter().getCount() == 1 && videos.getAdapter().getCount() == 1);
		((TabHost) d.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabExercises");
		ListView related = d.findViewById(R.id.lvExercises);
		// Exercise e is on point a, and of the other exercises only the first (also on a) is
		// related, giving 1.
		waitUntil(() -> related.getAdapter().getCount() == 1);

		d.findViewById(R.id.btnAnswer).performClick();
		ExerciseContentActivity answer = started(app, ExerciseContentActivity.class);
		WebView page = answer.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/content.html", shadowOf(page).getLastLoadedUrl());
		// Robolectric never finishes loading pages itself, so the test reports the finished load;
		// the screen reacts by loading the answer through loadData.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/content.html");
		assertEquals("javascript:loadData('答案3');", shadowOf(page).getLastLoadedUrl());
		thinks.performItemClick(null, 0, 0);
		// A tap on the think cell opens another content screen, whose content extra refers to the
		// think image path on the server.
		assertEquals(true, started(app, ExerciseContentActivity.class).getIntent().getStringExtra("content").contains("/column/img/think"));
	}

	@Test
	public void anExerciseWithoutAnAnswerSaysSo() throws Exception {
		long id = course("几何入门", "020200", 0);
		long paper = manage("addExamPapers", "columnid", id, "title", "第一章").getLong("paperid");
		// Unlike the exercise helper, this posts only counts, type and one point, with no answer
		// part.
		multipart("addExam", "columnid", id, "paperid", paper, "qnum1", 1, "qnum2", 1, "type", 1, "knowledges", String.valueOf(point(id, "三角形的边", 0, "")));
		openCourse("几何入门").findViewById(R.id.tvExerciseLib).performClick();
		ListView list = ((PullToRefreshListView) started(app, ExerciseListActivity.class).findViewById(R.id.lvItems)).getRefreshableView();
		// Header plus the one exercise.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 0);
		started(app, ExerciseDetailActivity.class).findViewById(R.id.btnAnswer).performClick();
		assertEquals("本习题未设置答案!", toast());
	}
}
