/*
 * Tests the two pickers used by the management screens and the statistics screen. Both pickers are
 * opened with the course parcel taken from an opened course screen and read its topics and points.
 * The point picker hides the ids in except, refuses to finish with nothing checked, and answers
 * the checked ids under kpIds with RESULT_OK. The topic picker leaves out the current topic and
 * answers the tapped one's id under subjectId. The statistics screen loads each tab's web page
 * only when that tab is shown.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CourseStatActivity;
import com.qualazo.iteacherphone.course.KPSelectActivity;
import com.qualazo.iteacherphone.course.SubjectPickDialogActivity;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 11: pick knowledge points and a topic for the management screens; the course statistics pages. */
public class PickTest extends CourseTestBase {
	@Test
	public void picksPointsAndATopicFromTheLoadedMap() throws Exception {
		long id = course("几何入门", "020200", 0);
		long triangle = topic(id, "三角形"), circle = topic(id, "圆");
		// Three points over two topics; the picker's grid has no topic filter, so it holds points
		// from both.
		long a = point(id, "三角形的边", triangle, ""), b = point(id, "三角形的角", triangle, ""), r = point(id, "半径", circle, "");
		// The parcel the course screen received is what both pickers are given.
		CourseInfo course = openCourse("几何入门").getIntent().getParcelableExtra("course");

		Bundle extras = new Bundle();
		extras.putParcelable("course", course);
		// Excluding a leaves b and r, hence 2 cells.
		extras.putLongArray("except", new long[] {a});
		KPSelectActivity kp = open(KPSelectActivity.class, extras);
		GridView points = kp.findViewById(R.id.gridView1);
		assertEquals(2, points.getAdapter().getCount());
		// With nothing checked, OK gives only this toast.
		assertEquals("请勾选知识点标签!", toastAfter(() -> kp.findViewById(R.id.btnOK).performClick()));
		for (int i = 0; i < 2; i++) {
			// Each of the two cells is tapped with the view the adapter builds for it.
			points.performItemClick(points.getAdapter().getView(i, null, points), i, i);
		}
		kp.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(kp).getResultCode());
		long[] ids = shadowOf(kp).getResultIntent().getLongArrayExtra("kpIds");
		// The ids are sorted before comparing, so the order they are answered in does not matter.
		java.util.Arrays.sort(ids);
		assertArrayEquals(new long[] {b, r}, ids);

		extras = new Bundle();
		extras.putParcelable("course", course);
		// The current topic, 三角形, is left out of the choices.
		extras.putLong("oldSubjectId", triangle);
		SubjectPickDialogActivity pick = open(SubjectPickDialogActivity.class, extras);
		GridView topics = pick.findViewById(R.id.gridView1);
		assertEquals(2, topics.getAdapter().getCount()); // 默认专题 and 圆
		// Position 0 is 默认专题, so 1 is 圆.
		topics.performItemClick(null, 1, 1);
		assertEquals(circle, shadowOf(pick).getResultIntent().getLongExtra("subjectId", 0));
	}

	@Test
	public void statisticsPagesLoadTabByTab() throws Exception {
		loginOnScreen("wang@school.example", "secret1");
		CourseStatActivity stat = Robolectric.buildActivity(CourseStatActivity.class).setup().get();
		// Only the first tab's page is loaded when the screen opens.
		assertEquals("https://www.courses.example/mobile/column/statSubscribe.jsp",
				shadowOf((WebView) stat.findViewById(R.id.wvSubscribe)).getLastLoadedUrl());
		((TabHost) stat.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabTeacher");
		// Choosing the teacher tab loads its page.
		assertEquals("https://www.courses.example/mobile/column/statTeacher.jsp",
				shadowOf((WebView) stat.findViewById(R.id.wvTeacher)).getLastLoadedUrl());
	}
}
