/*
 * Tests a course's video library and one video's settings. course() logs in and creates a course
 * with two points in topic 0. library() opens the library from the dashboard and can be called
 * again to get a fresh copy loaded from the server. pickVideos() checks the picker intent the
 * screen started and answers it with bare video records. The tests add, reorder and remove videos,
 * edit one video, add videos through a point, and check that a joined member is refused.
 */
package com.qualazo.iteacherphone.coursemanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.qualazo.iteacherphone.MyVideoSelectActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.course.CourseManagerActivity;
import com.qualazo.iteacherphone.course.CourseVideoPlayerActivity;
import com.qualazo.iteacherphone.course.CourseVideoSettingsActivity;
import com.qualazo.iteacherphone.course.CourseVideosManagerActivity;
import com.qualazo.iteacherphone.course.KnowledgePointSettingsActivity;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.videos.VideoSearchTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the course's video library (add my videos, sort, remove) and one video's name, intro, free flag and points. */
public class VideoLibraryTest extends AuthorTest {
	private String sid;
	/**
	 * Set by course(), which every test calls first. sid keeps the owner's session even after a
	 * later login.
	 */
	private long course, kp1, kp2;

	private void course() throws Exception {
		sid = login("王老师");
		course = call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		kp1 = call("/api/column/addKnowledge", sid, "columnid", course, "title", "一次函数", "catalog", "020200", "ktopicid", 0).getLong("knowledgeid");
		kp2 = call("/api/column/addKnowledge", sid, "columnid", course, "title", "二次函数", "catalog", "020200", "ktopicid", 0).getLong("knowledgeid");
	}

	/**
	 * A second call builds a new library screen, so its rows show what the server saved rather
	 * than the first screen's state.
	 */
	private CourseVideosManagerActivity library() throws Exception {
		CourseManagerActivity dash = DashboardTest.dashboard();
		dash.findViewById(R.id.vVideoLibManager).performClick();
		CourseVideosManagerActivity a = Robolectric.buildActivity(CourseVideosManagerActivity.class, started(dash)).setup().get();
		return a;
	}

	private static ListView list(Activity a) {
		// The list sits inside a PullToRefreshListView, so rows are read from the inner ListView.
		return ((PullToRefreshListView) a.findViewById(R.id.lvVideos)).getRefreshableView();
	}

	/** Hands back the videos picked in MyVideoSelectActivity, which the screen has just started. */
	private static Intent pickVideos(Activity a, boolean multi, long... ids) {
		Intent pick = started(a);
		assertEquals(MyVideoSelectActivity.class.getName(), pick.getComponent().getClassName());
		// The default is !multi, so a missing multiSelectEnabled extra fails the check either way.
		assertEquals(multi, pick.getBooleanExtra("multiSelectEnabled", !multi));
		assertEquals(3, pick.getIntExtra("selectType", 0));
		ArrayList<Parcelable> l = new ArrayList<>();
		for (long id : ids) {
			// Each record carries only its id, which is enough for the screen to add that video.
			VideoInfo v = new VideoInfo();
			v.setSdbId(id);
			l.add(v);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectVideos", l));
		return pick;
	}

	@Test
	public void addsSortsAndRemovesVideos() throws Exception {
		course();
		long v1 = video(sid, "勾股定理"), v2 = video(sid, "二次方程");
		CourseVideosManagerActivity a = library();
		ListView list = list(a);
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_ADD);
		pickVideos(a, false, v1);
		// After the pick, the library starts a point picker. Answering it with kp1 tags the first
		// video.
		shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, new Intent().putExtra("kpIds", new long[] {kp1}));
		waitUntil(() -> list.getCount() == 2);
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_ADD);
		pickVideos(a, false, v2);
		// An empty id array adds the second video with no point tags.
		shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, new Intent().putExtra("kpIds", new long[0]));
		waitUntil(() -> list.getCount() == 3);
		assertEquals("勾股定理", text(row(list, 1), R.id.tvTitle));
		assertEquals("知识点：一次函数", text(row(list, 1), R.id.tvKnowledges));
		// The second video is numbered "第2楼" by its place in the order.
		assertEquals("第2楼", text(row(list, 2), R.id.tvSort));

		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_MOVE);
		// In move mode, ibTop on row 2 sends that video to the top, and btnFinish on row 1 saves
		// the new order.
		row(list, 2).findViewById(R.id.ibTop).performClick();
		row(list, 1).findViewById(R.id.btnFinish).performClick();
		waitForToast("微课调序成功!");
		ListView again = list(library());
		waitUntil(() -> again.getCount() == 3);
		// The fresh library shows the moved video first, now numbered "第1楼".
		assertEquals("二次方程", text(row(again, 1), R.id.tvTitle));
		assertEquals("第1楼", text(row(again, 1), R.id.tvSort));
		ShadowToast.reset(); // and back up, without a reload
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_MOVE);
		row(list, 2).findViewById(R.id.ibTop).performClick();
		row(list, 1).findViewById(R.id.btnFinish).performClick();
		waitForToast("微课调序成功!");

		// Removes the video moved back to row 1. This leaves the second video, which takes row 1.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_REMOVE);
		waitForToast("该微课已从本课程的微课库中删除!");
		waitUntil(() -> list.getCount() == 2);
		assertEquals("二次方程", text(row(list, 1), R.id.tvTitle));
	}

	@Test
	public void editsACourseVideo() throws Exception {
		course();
		// Adds the video to the course directly, tagged with kp1 and at position 0.
		call("/api/column/addColumnVideo", sid, "videoid", video(sid, "勾股定理"), "columnid", course, "knowledges", String.valueOf(kp1), "ind", 0);
		CourseVideosManagerActivity a = library();
		ListView list = list(a);
		waitUntil(() -> list.getCount() == 2);
		list.performItemClick(row(list, 1), 1, 1);
		Intent open = started(a);
		CourseVideoSettingsActivity s = Robolectric.buildActivity(CourseVideoSettingsActivity.class, open).setup().get();
		// Name, intro and free flag are each saved on their own, and each save answers with the
		// same toast. That is why the toast is reset between them.
		s.findViewById(R.id.vModifyName).performClick();
		answerDialog(R.id.etNickname, "勾股定理（一）");
		waitForToast("修改微课成功!");
		ShadowToast.reset();
		s.findViewById(R.id.vModifyDescr).performClick();
		answerDialog(R.id.etIntro, "直角三角形");
		waitForToast("修改微课成功!");
		ShadowToast.reset();
		s.findViewById(R.id.cbFree).performClick();
		waitForToast("修改微课成功!");
		s.findViewById(R.id.btnAdd).performClick();
		Intent pick = started(s);
		// The point picker gets the already tagged kp1 in "except", so it is not offered again.
		assertEquals(kp1, pick.getLongArrayExtra("except")[0]);
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("kpIds", new long[] {kp2}));
		GridView tags = s.findViewById(R.id.gridView1);
		// Answering with kp2 adds a second tag next to kp1.
		assertEquals(2, tags.getCount());
		ShadowToast.reset();
		// Removing row 0, kp1, leaves only kp2 once the save succeeds.
		row(tags, 0).findViewById(R.id.ivRemove).performClick();
		waitForToast("修改微课成功!");
		assertEquals(1, tags.getCount());
		s.findViewById(R.id.videoDiv).performClick();
		assertEquals(CourseVideoPlayerActivity.class.getName(), started(s).getComponent().getClassName());

		shadowOf(s).clickMenuItem(android.R.id.home);
		shadowOf(a).receiveResult(open, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("勾股定理（一）", text(row(list, 1), R.id.tvTitle));
		ListView again = list(library());
		waitUntil(() -> again.getCount() == 2);
		assertEquals("勾股定理（一）", text(row(again, 1), R.id.tvTitle));
		assertEquals("知识点：二次函数", text(row(again, 1), R.id.tvKnowledges));
		// The fresh library confirms the saved name, the point that is left and the free flag's
		// icon.
		assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.ivFree).getVisibility());
	}

	@Test
	public void addsVideosToAPoint() throws Exception {
		course();
		// Nine videos here plus the two picked below give 11.
		for (int i = 1; i <= 9; i++) { // a page of videos already on the point with the two below
			call("/api/column/addColumnVideo", sid, "videoid", video(sid, "第" + i + "课"), "columnid", course, "knowledges", String.valueOf(kp1), "ind", 0);
		}
		long v1 = video(sid, "勾股定理"), v2 = video(sid, "二次方程");
		KnowledgePointSettingsActivity point = Robolectric.buildActivity(KnowledgePointSettingsActivity.class, new Intent()
				.putExtra("course", (Parcelable) DashboardTest.dashboard().getIntent().getParcelableExtra("course")).putExtra("knowledgePointId", kp1)).setup().get();
		point.findViewById(R.id.btnVideos).performClick();
		Intent intent = started(point);
		CourseVideosManagerActivity a = Robolectric.buildActivity(CourseVideosManagerActivity.class, intent).setup().get();
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_ADD);
		// Opened from the point, the picker allows several videos, and no point picker is answered
		// afterwards.
		pickVideos(a, true, v1, v2);
		waitUntil(() -> text(a.getWindow().getDecorView(), R.id.tvTotalCount).equals("课程数：11"));
		// Videos added from the point's library still carry that point as their tag.
		assertEquals("知识点：一次函数", text(row(list(a), 1), R.id.tvKnowledges));
		shadowOf(a).clickMenuItem(android.R.id.home);
		shadowOf(point).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("关联微课数：11", text(point.getWindow().getDecorView(), R.id.tvVideosCount));
	}

	@Test
	public void onlyTheOwnerOrThePublisherChangesAVideo() throws Exception {
		course();
		long v = video(sid, "勾股定理");
		call("/api/column/addColumnVideo", sid, "videoid", v, "columnid", course, "knowledges", String.valueOf(kp1), "ind", 0);
		login("李老师");
		// Uses the owner's session, held in sid, to add the newly logged-in user to the course.
		call("/api/column/joinColumn", sid, "userid", app.getUserInfo().getUserId(), "columnid", course);
		CourseVideosManagerActivity a = library();
		ListView list = list(a);
		waitUntil(() -> list.getCount() == 2);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_REMOVE);
		// Removing a video that the member did not upload is refused on the client with a toast.
		assertEquals("不是您本人的微课，不能删除!", ShadowToast.getTextOfLatestToast());
		// After the pull-down, the list reloads with a new item at position 1 and nothing picked,
		// so the remove action is then hidden.
		Object selected = list.getItemAtPosition(1); // pulled down: the list comes again, with nothing selected
		VideoSearchTest.pullDown((PullToRefreshListView) a.findViewById(R.id.lvVideos));
		waitUntil(() -> list.getItemAtPosition(1) != selected);
		shadowOf(a).clickMenuItem(CourseVideosManagerActivity.MENUITEM_ID_REMOVE);
		assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(CourseVideosManagerActivity.MENUITEM_ID_REMOVE).isVisible());
		list.performItemClick(row(list, 1), 1, 1);
		CourseVideoSettingsActivity s = Robolectric.buildActivity(CourseVideoSettingsActivity.class, started(a)).setup().get();
		s.findViewById(R.id.vModifyName).performClick();
		assertEquals("不是您本人的微课，没有修改权限!", ShadowToast.getTextOfLatestToast());
		GridView tags = s.findViewById(R.id.gridView1);
		row(tags, 0).findViewById(R.id.ivRemove).performClick();
		// The tag removal reaches the server and fails, and the grid keeps the point that the
		// server kept.
		waitForToast("很抱歉，修改微课失败!");
		assertEquals(1, tags.getCount()); // the point the server kept
		// app.getSessionId() is now the member's session, and a direct editColumnVideo of type 3
		// with it returns err 4.
		assertEquals(4, call("/api/column/editColumnVideo", app.getSessionId(), "videoid", v, "type", 3, "columnid", course, "info", "x").getInt("err"));
	}
}
