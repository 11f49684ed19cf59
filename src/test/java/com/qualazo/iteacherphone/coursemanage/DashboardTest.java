/*
 * Tests the course dashboard by driving it through Robolectric. Each test makes a course over the
 * server API with call(). It then reaches that course's dashboard with dashboard() and clicks the
 * price, status, map and menu views. It checks the toasts, labels and started intents that result.
 * The other course-management tests also use dashboard(), after they have logged in and added a
 * course, to reach the screens they test.
 */
package com.qualazo.iteacherphone.coursemanage;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CourseManagerActivity;
import com.qualazo.iteacherphone.course.CourseStatActivity;
import com.qualazo.iteacherphone.course.CoursesManagerActivity;
import com.qualazo.iteacherphone.course.SubjectManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the course dashboard, its price and sale state, preview and statistics. */
public class DashboardTest extends AuthorTest {

	/** The dashboard of the course as my course list opens it. */
	static CourseManagerActivity dashboard() throws Exception {
		// setup() runs the list through create, start and resume, so its grid starts loading at
		// once.
		CoursesManagerActivity list = Robolectric.buildActivity(CoursesManagerActivity.class, fromCreateTab(R.id.vCourseManager)).setup().get();
		GridView grid = list.findViewById(R.id.gvManaged);
		// Position 0 is the entry that starts the new course wizard, as MyCoursesTest shows, so
		// the caller's course only appears at position 1 once the count passes 1.
		waitUntil(() -> grid.getCount() > 1);
		grid.performItemClick(row(grid, 1), 1, 1);
		// The dashboard is built from the intent the list just started, so it carries the clicked
		// course as its "course" extra.
		CourseManagerActivity a = Robolectric.buildActivity(CourseManagerActivity.class, started(list)).setup().get();
		// Waits for MapManager's topic list to fill, so screens opened from the dashboard find at
		// least one topic in the cache.
		waitUntil(() -> com.qualazo.iteacherphone.manager.MapManager.getInstance().getSubjectList().size() > 0);
		return a;
	}

	@Test
	public void setsThePriceAndAppliesForSale() throws Exception {
		String sid = login("王老师");
		long id = call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		CourseManagerActivity a = dashboard();
		// A fresh course starts off sale, and its team counts only the creator.
		assertEquals("下架中", text(a.getWindow().getDecorView(), R.id.tvStatus));
		assertEquals("团队人数：1", text(a.getWindow().getDecorView(), R.id.tvAuthorCount));

		a.findViewById(R.id.vPriceManager).performClick();
		// "." fails the price format check, so only a toast appears and the price is not sent.
		answerDialog(R.id.editText, ".");
		assertEquals("定价格式错误! ", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.vPriceManager).performClick();
		answerDialog(R.id.editText, "4.20");
		// The label shows the price with two decimals, so "4.20" reads "￥4.20". It changes only
		// once the save is answered, so the test polls.
		waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tvPrice).equals("￥4.20"));
		a.findViewById(R.id.vPriceManager).performClick(); // confirmed as pre-filled, the price stays
		answerDialog(0, null);

		a.findViewById(R.id.btnStatus).performClick();
		// answerDialog(0, null) confirms the dialog without typing anything.
		answerDialog(0, null);
		waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tvStatus).equals("上架审核中..."));
		assertEquals("￥4.20", text(a.getWindow().getDecorView(), R.id.tvPrice));
		// While the application is under review, the status button is hidden and price edits are
		// refused on the client.
		assertEquals(View.GONE, a.findViewById(R.id.btnStatus).getVisibility());
		a.findViewById(R.id.vPriceManager).performClick();
		assertEquals("上架或审核期间不能修改定价!", ShadowToast.getTextOfLatestToast());
		// A direct editColumn with type 2 on the course must come back with err 6 at this point.
		assertEquals(6, call("/api/column/editColumn", sid, "type", 2, "columnid", id, "info", 0).getInt("err"));

		a.findViewById(R.id.vKnowledgeMapManager).performClick();
		assertEquals(SubjectManagerActivity.class.getName(), started(a).getComponent().getClassName());
		// Menu item 1 starts the preview with the same course id, and item 2 starts the statistics
		// screen.
		shadowOf(a).clickMenuItem(1);
		Intent preview = started(a);
		assertEquals(CourseActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(id, ((com.qualazo.iteacherphone.model.bean.course.CourseInfo) preview.getParcelableExtra("course")).getCourseId());
		shadowOf(a).clickMenuItem(2);
		assertEquals(CourseStatActivity.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void onlyThePublisherSetsThePrice() throws Exception {
		String owner = register("王老师");
		long id = call("/api/column/addColumn", owner, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		login("李老师");
		// Uses the owner's session to add the logged-in user to the owner's course as a team
		// member.
		call("/api/column/joinColumn", owner, "userid", app.getUserInfo().getUserId(), "columnid", id);
		CourseManagerActivity a = dashboard();
		a.findViewById(R.id.vPriceManager).performClick();
		answerDialog(R.id.editText, "3");
		// The server refuses the member's price, so the label keeps the starting price of ￥0.00.
		waitForToast("操作失败!原因: 没有权限（不是课程创建人）");
		assertEquals("￥0.00", text(a.getWindow().getDecorView(), R.id.tvPrice));
	}
}
