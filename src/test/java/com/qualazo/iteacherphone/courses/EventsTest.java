package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.widget.GridView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CoursesHomeActivity;
import com.qualazo.iteacherphone.course.CoursesManagerActivity;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseItem;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 12: the course event manager delivers a changed course to the screens that list it. (The knowledge-map event manager's
 * map-loaded event closes every course screen's progress dialog: CourseTestBase.openCourse waits for it.)
 */
public class EventsTest extends CourseTestBase {
	@Test
	public void aChangedCourseReachesTheAuthorsCourseLists() throws Exception {
		course("几何入门", "020200", 0);
		loginOnScreen("wang@school.example", "secret1");
		GridView managed = Robolectric.buildActivity(CoursesManagerActivity.class).setup().get().findViewById(R.id.gvManaged);
		CoursesHomeActivity home = Robolectric.buildActivity(CoursesHomeActivity.class).setup().get();
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabAuthor");
		GridView homeManaged = home.findViewById(R.id.gvManaged);
		waitUntil(() -> managed.getAdapter().getCount() == 2 && homeManaged.getAdapter().getCount() == 2); // the "new" cell and the course

		Parcel p = Parcel.obtain(); // the course as the settings screen holds it: its own copy
		((CourseItem) managed.getAdapter().getItem(1)).getCourseInfo().writeToParcel(p, 0);
		p.setDataPosition(0);
		CourseInfo renamed = CourseInfo.CREATOR.createFromParcel(p);
		renamed.setName("平面几何");
		CourseEventManager.getManager().notifyCourseInfoChanged(renamed); // as the course settings screen does after a rename
		waitUntil(() -> ((CourseItem) homeManaged.getAdapter().getItem(1)).getCourseInfo().getName().equals("平面几何"));
		assertEquals("平面几何", ((CourseItem) managed.getAdapter().getItem(1)).getCourseInfo().getName());

		manage("addColumn", "title", "立体几何", "intro", "简介", "catalog", "020200");
		SystemEventManager.getManager().loginStateChanged(1); // as a login does: both lists load again, each course once
		for (GridView g : new GridView[] {managed, homeManaged}) {
			waitUntil(() -> g.getAdapter().getCount() == 3 && ((CourseItem) g.getAdapter().getItem(2)).getCourseInfo().getCourseId() != 0);
		}
	}
}
