/*
 * Tests the knowledge map through its screens. subjects() logs in, creates a course and opens the
 * topic manager from the dashboard, waiting for the single default topic. One test adds, renames
 * and deletes topics. The other creates points in a topic with newPoint(), then links, renames,
 * moves and deletes them. After each change the tests check both the grid and MapManager's
 * singleton cache, whose topic order and point links must match what the screens show.
 */
package com.qualazo.iteacherphone.coursemanage;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CourseManagerActivity;
import com.qualazo.iteacherphone.course.CreateKnowledgePointActivity;
import com.qualazo.iteacherphone.course.KPSelectActivity;
import com.qualazo.iteacherphone.course.KnowledgePointManagerActivity;
import com.qualazo.iteacherphone.course.KnowledgePointSettingsActivity;
import com.qualazo.iteacherphone.course.SubjectManagerActivity;
import com.qualazo.iteacherphone.course.SubjectPickDialogActivity;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the knowledge map's topics, points and the links between points; MapManager's cache follows each change. */
public class KnowledgeMapTest extends AuthorTest {
	/**
	 * Set by subjects(). The test uses sid for a direct addKnowledgeMap call that bypasses the
	 * screens.
	 */
	private String sid;
	private long course;

	private SubjectManagerActivity subjects() throws Exception {
		sid = login("王老师");
		course = call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		CourseManagerActivity dash = DashboardTest.dashboard();
		dash.findViewById(R.id.vKnowledgeMapManager).performClick();
		SubjectManagerActivity a = Robolectric.buildActivity(SubjectManagerActivity.class, started(dash)).setup().get();
		GridView grid = a.findViewById(R.id.gridView1);
		// A new course holds exactly one topic, the default one, so every test finds it at row 0.
		waitUntil(() -> grid.getCount() == 1);
		return a;
	}

	@Test
	public void addsRenamesAndDeletesTopics() throws Exception {
		SubjectManagerActivity a = subjects();
		GridView grid = a.findViewById(R.id.gridView1);
		assertEquals("默认专题", text(row(grid, 0), R.id.tvName));
		shadowOf(a).clickMenuItem(SubjectManagerActivity.MENUITEM_ID_ADD);
		answerDialog(R.id.etNickname, "函数");
		waitForToast("专题已创建!");
		shadowOf(a).clickMenuItem(SubjectManagerActivity.MENUITEM_ID_ADD);
		answerDialog(R.id.etNickname, "函数");
		// Adding a second topic with the same name is refused by the server with a toast, and the
		// grid keeps two topics.
		waitForToast("创建专题失败!原因: 专题已存在");

		row(grid, 1).findViewById(R.id.tvName).performClick();
		answerDialog(R.id.etNickname, "方程");
		waitForToast("专题已修改!");
		assertEquals("方程", text(row(grid, 1), R.id.tvName));
		// MapManager's topic list stays in the grid's order, so index 1 of the cache is the
		// renamed row 1.
		assertEquals("方程", MapManager.getInstance().getSubjectList().get(1).getName());

		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 0), 0, 0); // the default topic stays
		assertEquals(android.view.View.GONE, row(grid, 0).findViewById(R.id.ivRemove).getVisibility());
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 1), 1, 1);
		row(grid, 1).findViewById(R.id.ivRemove).performClick();
		answerDialog(0, null);
		waitForToast("专题已删除!");
		assertEquals(1, grid.getCount());
		// The cache drops the deleted topic too, leaving only the default one.
		assertEquals(1, MapManager.getInstance().getSubjectList().size());
	}

	/** Runs the new point wizard from the point list; upper: the ids the KP picker hands back, or none. */
	private void newPoint(KnowledgePointManagerActivity points, String name, long... upper) throws Exception {
		// Steps through name, catalog, optional upper points and complete. At the end, the
		// wizard's result is handed to the point list by hand.
		shadowOf(points).clickMenuItem(KnowledgePointManagerActivity.MENUITEM_ID_ADD);
		Intent intent = started(points);
		CreateKnowledgePointActivity a = Robolectric.buildActivity(CreateKnowledgePointActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.etName)).setText(name);
		a.findViewById(R.id.btnNext).performClick();
		GridView catalogs = a.findViewById(R.id.gvTopics);
		a.findViewById(R.id.btnNext).performClick(); // 数学 has sub-catalogs: refused
		// Row 1 has no sub-catalogs, so the following Next is accepted, unlike the first one.
		catalogs.performItemClick(row(catalogs, 1), 1, 1); // 初中数学
		a.findViewById(R.id.btnNext).performClick();
		// With no upper ids, the wizard completes without ever starting the point picker.
		if (upper.length > 0) {
			a.findViewById(R.id.btnAddUpper).performClick();
			Intent pick = started(a);
			assertEquals(KPSelectActivity.class.getName(), pick.getComponent().getClassName());
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("kpIds", upper));
		}
		a.findViewById(R.id.btnComplete).performClick();
		waitUntil(a::isFinishing);
		shadowOf(points).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	@Test
	public void editsPointsAndTheirLinks() throws Exception {
		SubjectManagerActivity subjects = subjects();
		shadowOf(subjects).clickMenuItem(SubjectManagerActivity.MENUITEM_ID_ADD);
		answerDialog(R.id.etNickname, "函数");
		GridView topics = subjects.findViewById(R.id.gridView1);
		waitUntil(() -> topics.getCount() == 2);
		topics.performItemClick(row(topics, 1), 1, 1);
		// The controller is kept so the test can pause and resume the point list later to make it
		// reload.
		ActivityController<KnowledgePointManagerActivity> pc = Robolectric.buildActivity(KnowledgePointManagerActivity.class, started(subjects)).setup();
		KnowledgePointManagerActivity points = pc.get();
		GridView grid = points.findViewById(R.id.gridView1);
		newPoint(points, "一次函数");
		// The first point's id is read from grid item 0 and then passed as the second point's
		// upper point.
		long first = ((com.qualazo.iteacherphone.model.bean.course.KnowledgePointItem) grid.getItemAtPosition(0)).getKnowledgePointInfo().getId();
		newPoint(points, "二次函数", first);
		assertEquals(2, grid.getCount());
		KnowledgePointInfo second = ((com.qualazo.iteacherphone.model.bean.course.KnowledgePointItem) grid.getItemAtPosition(1)).getKnowledgePointInfo();
		// The upper point chosen in the wizard is stored as the second point's first dependence.
		assertEquals(first, second.getDependenceList().get(0).getId());

		grid.performItemClick(row(grid, 1), 1, 1);
		KnowledgePointSettingsActivity s = Robolectric.buildActivity(KnowledgePointSettingsActivity.class, started(points)).setup().get();
		android.view.View root = s.getWindow().getDecorView();
		// The settings screen joins the catalog names with "•".
		assertEquals("数学•初中数学", text(root, R.id.tvCatalogName));
		GridView upper = s.findViewById(R.id.gridView1);
		assertEquals(1, upper.getCount());
		row(upper, 0).findViewById(R.id.ivRemove).performClick();
		waitUntil(() -> upper.getCount() == 0);
		// Removing the link also clears the reverse entry, the extend list of the first point, in
		// MapManager's cache.
		assertEquals(0, MapManager.getInstance().getPointById(first).getExtendList().size());
		s.findViewById(R.id.btnAdd).performClick();
		Intent pick = started(s);
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("kpIds", new long[] {first}));
		waitUntil(() -> upper.getCount() == 1);
		// Adding the same link again through the API must now fail with err 5, since the screen
		// has already restored it.
		assertEquals(5, call("/api/column/addKnowledgeMap", sid, "columnid", course, "knowledgeid", second.getId(), "base", String.valueOf(first)).getInt("err"));

		s.findViewById(R.id.vModifyName).performClick();
		answerDialog(R.id.etNickname, "一次函数");
		// Renaming the point to the first point's name is refused with a toast.
		waitForToast("修改知识点失败：知识点名称已存在");
		s.findViewById(R.id.vModifySubject).performClick();
		Intent subject = started(s);
		assertEquals(SubjectPickDialogActivity.class.getName(), subject.getComponent().getClassName());
		// Topic id 0 moves the point into the default topic, which the settings screen names
		// "默认专题".
		shadowOf(s).receiveResult(subject, Activity.RESULT_OK, new Intent().putExtra("subjectId", 0L));
		waitUntil(() -> text(root, R.id.tvSubject).equals("默认专题"));
		pc.pause().resume();
		assertEquals(1, grid.getCount()); // the moved point left this topic

		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 0), 0, 0);
		// Deletes the first point, the one still in this topic.
		row(grid, 0).findViewById(R.id.ivRemove).performClick();
		answerDialog(0, null);
		waitUntil(() -> grid.getCount() == 0);
		assertNull(MapManager.getInstance().getPointById(first));
		// Deleting a point also removes it from the cache and from the dependence list of any
		// point that linked to it.
		assertEquals(0, MapManager.getInstance().getPointById(second.getId()).getDependenceList().size());
	}
}
