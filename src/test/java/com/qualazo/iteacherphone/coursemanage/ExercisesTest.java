/*
 * Tests exercise papers and exercises. papers() logs in, creates a course with one knowledge point
 * and opens the paper manager from the dashboard. exercises() adds a paper and opens that paper's
 * exercise list. newExercise() walks the creation wizard and feeds the wizard's result back to the
 * list by hand. The tests rename and delete papers, create, edit and delete exercises, and add
 * exercises through a point's settings. papers() must run before the rest, because it fills the
 * course and kp fields that they read.
 */
package com.qualazo.iteacherphone.coursemanage;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.course.CourseManagerActivity;
import com.qualazo.iteacherphone.course.CreateExerciseActivity;
import com.qualazo.iteacherphone.course.ExerciseContentResetActivity;
import com.qualazo.iteacherphone.course.ExerciseModifyActivity;
import com.qualazo.iteacherphone.course.ExerciseSettingsActivity;
import com.qualazo.iteacherphone.course.ExercisesManagerActivity;
import com.qualazo.iteacherphone.course.KnowledgePointSettingsActivity;
import com.qualazo.iteacherphone.course.PaperManagerActivity;
import com.qualazo.iteacherphone.groups.GroupTest;
import com.qualazo.iteacherphone.model.bean.course.ExerciseItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: exercise papers, new exercises, and an exercise's settings (number, type, answer, analyses, tags). */
public class ExercisesTest extends AuthorTest {
	/**
	 * Set by papers() and read by newExercise() and addsAnExerciseToAPoint(). Every test reaches
	 * papers() before it uses them.
	 */
	private long course, kp;

	private PaperManagerActivity papers() throws Exception {
		String sid = login("王老师");
		// The course and point are made over the API before dashboard() runs, so the list it waits
		// on already holds this course at position 1.
		course = call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		// Topic id 0 is the id that KnowledgeMapTest's settings screen shows as the default topic.
		kp = call("/api/column/addKnowledge", sid, "columnid", course, "title", "一次函数", "catalog", "020200", "ktopicid", 0).getLong("knowledgeid");
		CourseManagerActivity dash = DashboardTest.dashboard();
		dash.findViewById(R.id.vExerciseLibManager).performClick();
		return Robolectric.buildActivity(PaperManagerActivity.class, started(dash)).setup().get();
	}

	private void addPaper(PaperManagerActivity a, String title) throws Exception {
		shadowOf(a).clickMenuItem(PaperManagerActivity.MENUITEM_ID_ADD);
		answerDialog(R.id.etName, title);
		waitForToast("习题集已创建!");
		// Clears the toast, so that a following addPaper waits for a new "created" toast rather
		// than matching this one.
		ShadowToast.reset();
	}

	@Test
	public void addsRenamesAndDeletesPapers() throws Exception {
		PaperManagerActivity a = papers();
		GridView grid = a.findViewById(R.id.gridView1);
		addPaper(a, "第一单元");
		addPaper(a, "第二单元");
		// Clicking a title opens a rename dialog with an etNickname field, not the paper.
		row(grid, 0).findViewById(R.id.tvTitle).performClick();
		answerDialog(R.id.etNickname, "第一单元测验");
		waitForToast("习题集已修改!");
		assertEquals("第一单元测验", text(row(grid, 0), R.id.tvTitle));
		grid.performItemClick(row(grid, 1), 1, 1); // the exercise manager answers the paper's count
		// The count extra in the result updates that paper's row without a reload, so 2 reads
		// "习题数量：2".
		shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, new Intent().putExtra("count", 2));
		assertEquals("习题数量：2", text(row(grid, 1), R.id.tvExerciseCount));
		// A long press puts the grid into remove mode, which shows each row's ivRemove button.
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 0), 0, 0);
		row(grid, 0).findViewById(R.id.ivRemove).performClick();
		answerDialog(0, null);
		waitForToast("习题集已删除!");
		// Removing row 0 leaves only the second paper, which moves up to position 0.
		assertEquals(1, grid.getCount());
		assertEquals("第二单元", text(row(grid, 0), R.id.tvTitle));
	}

	private ExercisesManagerActivity exercises() throws Exception {
		PaperManagerActivity papers = papers();
		addPaper(papers, "第一单元");
		GridView grid = papers.findViewById(R.id.gridView1);
		// Opens the only paper's exercise list, so new exercises fall into "第一单元".
		grid.performItemClick(row(grid, 0), 0, 0);
		return Robolectric.buildActivity(ExercisesManagerActivity.class, started(papers)).setup().get();
	}

	/** Runs the new exercise wizard from the exercise list. */
	private void newExercise(ExercisesManagerActivity list) throws Exception {
		newExercise(list, true);
	}

	/**
	 * With tags false, the wizard has to end without the point step, which fits a list opened from
	 * a point.
	 */
	private void newExercise(ExercisesManagerActivity list, boolean tags) throws Exception {
		shadowOf(list).clickMenuItem(1);
		Intent intent = started(list);
		CreateExerciseActivity a = Robolectric.buildActivity(CreateExerciseActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.etQNum1)).setText("1");
		((EditText) a.findViewById(R.id.etQNum2)).setText("2");
		a.findViewById(R.id.btnNext).performClick();
		a.findViewById(R.id.radioButton2).performClick();
		a.findViewById(R.id.btnNext).performClick();
		// Pressing Next again with no content set is refused with a toast, and the wizard stays on
		// the content page.
		a.findViewById(R.id.btnNext).performClick();
		assertEquals("请先设置习题!", ShadowToast.getTextOfLatestToast());
		// button2 followed by pickPicture() gives the exercise picture content, so Next can go on.
		a.findViewById(R.id.button2).performClick();
		pickPicture(a);
		a.findViewById(R.id.btnNext).performClick();
		if (tags) {
			a.findViewById(R.id.ibAdd).performClick();
			// Answers the point picker with the one point made in papers().
			shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, new Intent().putExtra("kpIds", new long[] {kp}));
			a.findViewById(R.id.btnComplete).performClick();
		}
		// The wizard finishes only after the server answers, so the test polls isFinishing().
		waitUntil(a::isFinishing);
		// The wizard and the list are built separately, so the wizard's result code and intent are
		// handed to the list by hand.
		shadowOf(list).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	@Test
	public void createsAnExercise() throws Exception {
		ExercisesManagerActivity a = exercises();
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.lvItems)).getRefreshableView();
		newExercise(a);
		// One exercise brings the count to 2, with the exercise at position 1.
		waitUntil(() -> list.getCount() == 2);
		View r = row(list, 1);
		assertEquals("第1大题 第2小题", text(r, R.id.tvQNumber));
		assertEquals("题型：单选题", text(r, R.id.tvType));
		assertEquals("知识点：一次函数", text(r, R.id.tvKnowledges));
		assertEquals("题集：第一单元", text(r, R.id.tvPaper));
	}

	@Test
	public void aPickedRowReloadedAwayLeavesNothingToDelete() throws Exception {
		ExercisesManagerActivity a = exercises();
		PullToRefreshListView pr = a.findViewById(R.id.lvItems);
		ListView list = pr.getRefreshableView();
		newExercise(a);
		waitUntil(() -> list.getCount() == 2);
		// The long press marks row 1 as picked for the delete action.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		GroupTest.pull(pr, true);
		// After the pull reloads the list, the item at position 1 is a fresh one that is no longer
		// checked.
		waitUntil(() -> !((ExerciseItem) list.getItemAtPosition(1)).getChecked());
		// Menu item 2 is the delete action, as editsAnExercise shows. With nothing checked it
		// removes nothing, so the count stays 2.
		shadowOf(a).clickMenuItem(2);
		assertEquals(2, list.getCount());
	}

	@Test
	public void editsAnExercise() throws Exception {
		ExercisesManagerActivity a = exercises();
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.lvItems)).getRefreshableView();
		newExercise(a);
		waitUntil(() -> list.getCount() == 2);
		list.performItemClick(row(list, 1), 1, 1);
		Intent open = started(a);
		ExerciseSettingsActivity s = Robolectric.buildActivity(ExerciseSettingsActivity.class, open).setup().get();
		View root = s.getWindow().getDecorView();

		s.findViewById(R.id.btnEdit).performClick();
		Intent modify = started(s);
		ExerciseModifyActivity m = Robolectric.buildActivity(ExerciseModifyActivity.class, modify).setup().get();
		((EditText) m.findViewById(R.id.etQNum1)).setText("3");
		m.findViewById(R.id.radioButton4).performClick();
		// radioButton4 picks the multiple-choice type, and the settings screen shows it only after
		// the modify result is handed back.
		m.findViewById(R.id.btnOK).performClick();
		shadowOf(s).receiveResult(modify, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		waitUntil(() -> text(root, R.id.tvType).equals("多选题"));
		assertEquals("第3大题 第2小题", text(root, R.id.tvQNum));

		s.findViewById(R.id.btnAnswer).performClick();
		Intent answer = started(s);
		ExerciseContentResetActivity c = Robolectric.buildActivity(ExerciseContentResetActivity.class, answer).setup().get();
		// button3 opens a text dialog, and the text entered there becomes the answer shown in
		// tvAnswer.
		c.findViewById(R.id.button3).performClick();
		answerDialog(R.id.etIntro, "答案是C");
		c.findViewById(R.id.btnOK).performClick();
		shadowOf(s).receiveResult(answer, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitUntil(() -> text(root, R.id.tvAnswer).equals("答案是C"));

		s.findViewById(R.id.btnThink).performClick();
		Intent think = started(s);
		c = Robolectric.buildActivity(ExerciseContentResetActivity.class, think).setup().get();
		// button2 and a picture add one analysis, which then fills the gvThink grid.
		c.findViewById(R.id.button2).performClick();
		pickPicture(c);
		c.findViewById(R.id.btnOK).performClick();
		shadowOf(s).receiveResult(think, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitForToast("添加习题解析成功!");
		GridView thinks = s.findViewById(R.id.gvThink);
		assertEquals(1, thinks.getCount());
		// Removing that analysis empties the grid again, once the server has answered.
		row(thinks, 0).findViewById(R.id.ivRemove).performClick();
		waitUntil(() -> thinks.getCount() == 0);

		// Pressing home ends the settings screen with a result. Handed to the list, it updates row
		// 1's number without a reload.
		shadowOf(s).clickMenuItem(android.R.id.home);
		shadowOf(a).receiveResult(open, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("第3大题 第2小题", text(row(list, 1), R.id.tvQNumber));

		list.performItemClick(row(list, 1), 1, 1);
		open = started(a);
		s = Robolectric.buildActivity(ExerciseSettingsActivity.class, open).setup().get();
		GridView tags = s.findViewById(R.id.gvKP);
		// Removes the exercise's only point tag, so the list row then reads "无知识点标签".
		row(tags, 0).findViewById(R.id.ivRemove).performClick();
		waitForToast("修改知识点标签成功!");
		shadowOf(s).clickMenuItem(android.R.id.home);
		shadowOf(a).receiveResult(open, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("无知识点标签", text(row(list, 1), R.id.tvKnowledges));

		// A long press followed by menu item 2 deletes the exercise, and the list drops back to 1.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		shadowOf(a).clickMenuItem(2);
		waitForToast("该习题已从本课程的习题库中删除!");
		waitUntil(() -> list.getCount() == 1);
	}

	@Test
	public void addsAnExerciseToAPoint() throws Exception {
		papers();
		for (int i = 1; i <= 10; i++) { // a page of exercises already on the point
			// Paper id 0 and qnum2 0 put these exercises on the point without any paper, using
			// numbers 1 to 10.
			upload("/api/column/addExam", app.getSessionId(), "columnid", course, "paperid", 0, "qnum1", i, "qnum2", 0, "type", 0, "knowledges", kp);
		}
		// dashboard() is only used here to take the course parcelable from the dashboard's intent.
		// The point settings screen needs that parcelable along with the point id.
		KnowledgePointSettingsActivity point = Robolectric.buildActivity(KnowledgePointSettingsActivity.class, new Intent()
				.putExtra("course", (android.os.Parcelable) DashboardTest.dashboard().getIntent().getParcelableExtra("course")).putExtra("knowledgePointId", kp)).setup().get();
		point.findViewById(R.id.btnExercises).performClick();
		Intent intent = started(point);
		ExercisesManagerActivity a = Robolectric.buildActivity(ExercisesManagerActivity.class, intent).setup().get();
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.lvItems)).getRefreshableView();
		newExercise(a, false); // the point is preselected: the wizard ends on its picture page
		waitForToast("新增习题成功，您可以点击该习题项为其输入 标准答案及其解析过程。");
		// The ten uploaded exercises plus the new one give a total of 11.
		waitUntil(() -> text(a, R.id.tvTotalCount).equals("习题数：11")); // the reload after the add
		assertEquals("知识点：一次函数", text(row(list, 1), R.id.tvKnowledges));
		shadowOf(a).clickMenuItem(android.R.id.home);
		shadowOf(point).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		// The list's result, handed back to the point, updates the point's linked-exercise count
		// to 11.
		assertEquals("关联习题数：11", text(point.getWindow().getDecorView(), R.id.tvExercisesCount));
	}
}
