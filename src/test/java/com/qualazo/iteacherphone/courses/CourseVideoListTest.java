/*
 * Checks a course's video library as seen by a learner who has not bought the course. The course
 * costs 300 fen and has two topics, each with one point and one video: a free one in the first
 * topic and a paid one in the second. The first test opens both videos, then filters by topic from
 * the drawer and by words from the toolbar. The second test opens a course with no topics or
 * videos, with no learner logged in.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CourseVideoDetailActivity;
import com.qualazo.iteacherphone.course.CourseVideoListActivity;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;

import org.junit.Test;

/** Job 7: a course's micro-lectures by topic and words; a paid one stays closed to a user who has not bought the course. */
public class CourseVideoListTest extends CourseTestBase {
	/**
	 * The shared path to the list: open the course as the home page would, tap the video library,
	 * and take the screen that starts.
	 */
	private CourseVideoListActivity openList() throws Exception {
		CourseActivity c = openCourse("几何入门");
		c.findViewById(R.id.tvVideoLib).performClick();
		return started(app, CourseVideoListActivity.class);
	}

	@Test
	public void filtersByTopicAndWordsAndKeepsPaidVideosClosed() throws Exception {
		long id = course("几何入门", "020200", 300);
		// topic() creates each topic and passes its id into point(); the empty base means no
		// upstream points.
		long a = point(id, "三角形的边", topic(id, "三角形"), ""), b = point(id, "圆周角", topic(id, "圆"), "");
		video(id, "边的讲解", true, String.valueOf(a));
		// free false makes the editColumnVideo info 0, so this video needs a purchase.
		video(id, "圆周角的讲解", false, String.valueOf(b));
		loginLearner();
		CourseVideoListActivity l = openList();
		ListView list = ((PullToRefreshListView) l.findViewById(R.id.lvVideos)).getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() == 3); // the pull header and 2 videos

		// Position 2 is the paid video; because the learner has not subscribed, a toast appears
		// and no detail screen is built for it.
		assertEquals("您尚未订阅本课程/专辑，不能观看非赠阅的微课!", toastAfter(() -> list.performItemClick(null, 2, 0)));
		list.performItemClick(null, 1, 0);
		// The detail screen gets the tapped item as the parcelable extra courseVideo.
		CourseVideoItem v = started(app, CourseVideoDetailActivity.class).getIntent().getParcelableExtra("courseVideo");
		assertEquals("边的讲解", v.getVideoInfo().getTitle());

		DrawerLayout drawer = l.findViewById(R.id.drawer);
		drawer.openDrawer(GravityCompat.START, false);
		ViewGroup topics = l.findViewById(R.id.subjectMenus);
		assertEquals(3, topics.getChildCount()); // 全部, 三角形, 圆
		// Child 2 is the second topic, since child 0 is the all-topics entry.
		topics.getChildAt(2).performClick();
		drawer.closeDrawer(GravityCompat.START, false); // the closing slide ends (Robolectric draws no frames)
		// 2 is the header plus the paid video, the only video in that topic.
		waitUntil(() -> text(l, R.id.tvCurrentSubject).equals("圆") && list.getAdapter().getCount() == 2);

		SearchView search = (SearchView) ((Toolbar) l.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
		search.setQuery("边", true);
		// 1 is the header alone: no video in the chosen topic contains the word, although the free
		// video in the other topic does.
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void aCourseWithoutTopicsOrVideosOpensEmpty() throws Exception {
		course("几何入门", "020200", 0);
		CourseVideoListActivity l = openList();
		ViewGroup topics = l.findViewById(R.id.subjectMenus);
		// The all-topics entry appears even when the course has no topics.
		assertEquals("全部", ((TextView) topics.getChildAt(0).findViewById(R.id.tvTopic)).getText().toString());
		// The count is read from the label text, because with no videos there is no row to count.
		waitUntil(() -> text(l, R.id.tvTotalCount).equals("课程数：0"));
	}
}
