/*
 * Tests the logged-in author's course list and the new course wizard. open() starts the list from
 * the create tab and waits for it to load. The tests open a course's dashboard, delete a course,
 * and check that a joined member's delete is refused. They also run the four-step wizard started
 * from position 0 and hand its result back to the list.
 */
package com.qualazo.iteacherphone.coursemanage;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CourseManagerActivity;
import com.qualazo.iteacherphone.course.CoursesManagerActivity;
import com.qualazo.iteacherphone.course.CreateCourseActivity;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (my courses, delete one) and job 2 (the four-step new course wizard). */
public class MyCoursesTest extends AuthorTest {

	private CoursesManagerActivity open() throws Exception {
		CoursesManagerActivity a = Robolectric.buildActivity(CoursesManagerActivity.class, fromCreateTab(R.id.vCourseManager)).setup().get();
		// The wait ends when the grid is hidden or counts past position 0.
		// createsACourseInFourSteps calls open() before any course exists.
		waitUntil(() -> !a.findViewById(R.id.gvManaged).isShown() || ((GridView) a.findViewById(R.id.gvManaged)).getCount() > 1);
		return a;
	}

	@Test
	public void listsMyCoursesAndDeletesOne() throws Exception {
		String sid = login("王老师");
		long id = call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		CoursesManagerActivity a = open();
		GridView grid = a.findViewById(R.id.gvManaged);
		// Position 0 holds the entry that starts the wizard, so one course gives a count of 2.
		assertEquals(2, grid.getCount());
		assertEquals("代数入门", text(row(grid, 1), R.id.tvCourseName));

		grid.performItemClick(row(grid, 1), 1, 1);
		Intent dashboard = started(a);
		assertEquals(CourseManagerActivity.class.getName(), dashboard.getComponent().getClassName());
		// The dashboard intent carries the clicked course as the "course" parcelable with the same
		// id.
		assertEquals(id, ((CourseInfo) dashboard.getParcelableExtra("course")).getCourseId());

		// A long press shows each row's ibRemove button, which opens a confirm dialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 1), 1, 1);
		row(grid, 1).findViewById(R.id.ibRemove).performClick();
		answerDialog(0, null);
		waitForToast("课程已删除!");
		assertEquals(1, grid.getCount());
		// After the delete, a direct editColumn on the same id returns err 2.
		assertEquals(2, call("/api/column/editColumn", sid, "type", 0, "columnid", id, "info", "x").getInt("err"));
	}

	@Test
	public void onlyThePublisherDeletes() throws Exception {
		String owner = register("王老师");
		long id = call("/api/column/addColumn", owner, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		login("李老师");
		// Uses the owner's session to add the logged-in user to the owner's course.
		call("/api/column/joinColumn", owner, "userid", app.getUserInfo().getUserId(), "columnid", id);
		CoursesManagerActivity a = open();
		GridView grid = a.findViewById(R.id.gvManaged);
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 1), 1, 1);
		row(grid, 1).findViewById(R.id.ibRemove).performClick();
		answerDialog(0, null);
		waitForToast("删除课程失败!原因: 您不是本课程的创建人，没有删除本课程的权限");
		// The server refuses the member's delete, so the course stays in the grid.
		assertEquals(2, grid.getCount());
	}

	@Test
	public void createsACourseInFourSteps() throws Exception {
		login("王老师");
		CoursesManagerActivity list = open();
		GridView grid = list.findViewById(R.id.gvManaged);
		grid.performItemClick(row(grid, 0), 0, 0);
		Intent intent = started(list);
		CreateCourseActivity a = Robolectric.buildActivity(CreateCourseActivity.class, intent).setup().get();

		a.findViewById(R.id.btnNext).performClick();
		// Next is refused until the agreement box is checked.
		assertEquals("同意本协议后方能创建课程!", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.cbNext).performClick();
		a.findViewById(R.id.btnNext).performClick();
		((android.widget.EditText) a.findViewById(R.id.etName)).setText("几何初步");
		a.findViewById(R.id.btnNext).performClick();
		GridView catalogs = a.findViewById(R.id.gvTopics);
		// The catalog picked here is what row 1 later shows as its catalog name.
		catalogs.performItemClick(row(catalogs, 1), 1, 1); // 数学
		a.findViewById(R.id.btnNext).performClick();
		((android.widget.EditText) a.findViewById(R.id.etDescr)).setText("平面几何");
		a.findViewById(R.id.btnComplete).performClick();
		waitUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// The wizard's result adds the new course at position 1 of the list without a reload.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertEquals("几何初步", text(row(grid, 1), R.id.tvCourseName));
		assertEquals("数学", text(row(grid, 1), R.id.tvCatalogName));
	}
}
