/*
 * Covers the author team screen of a course. team opens the dashboard, taps its team entry, builds
 * AuthorManagerActivity from the started intent and waits for the first rows; it keeps the
 * dashboard so its member count can be read later. In the owner's test an author found by search
 * in AddAuthorActivity is added and then removed. In the second test a joined author cannot add
 * anyone and leaves the team. After each change a server call and its err code confirm the stored
 * state.
 */
package com.qualazo.iteacherphone.coursemanage;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.AddAuthorActivity;
import com.qualazo.iteacherphone.course.AuthorManagerActivity;
import com.qualazo.iteacherphone.course.CourseManagerActivity;
import com.qualazo.iteacherphone.components.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the author team, adding an author found by words, removing one, leaving. */
public class AuthorTeamTest extends AuthorTest {

	/**
	 * Set by team and read after an author is added, to check the dashboard's team count.
	 */
	private CourseManagerActivity dash;

	private AuthorManagerActivity team() throws Exception {
		dash = DashboardTest.dashboard();
		dash.findViewById(R.id.vTeamManager).performClick();
		AuthorManagerActivity a = Robolectric.buildActivity(AuthorManagerActivity.class, started(dash)).setup().get();
		ListView list = a.findViewById(R.id.listView);
		waitUntil(() -> list.getCount() > 0);
		return a;
	}

	@Test
	public void addsAndRemovesAnAuthor() throws Exception {
		String sid = login("王老师");
		long id = call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		register("张同学");
		register("李老师");
		AuthorManagerActivity a = team();
		ListView list = a.findViewById(R.id.listView);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btnAction).getVisibility());

		// Menu item 1 opens the author search for the course creator.
		shadowOf(a).clickMenuItem(1);
		Intent add = started(a);
		AddAuthorActivity search = Robolectric.buildActivity(AddAuthorActivity.class, add).setup().get();
		ListView users = ((PullToRefreshListView) search.findViewById(R.id.lvUsers)).getRefreshableView();
		// Waiting for the first load to finish keeps its answer from overwriting the search
		// results that follow.
		waitUntil(() -> users.getCount() == 4);
		Toolbar bar = search.findViewById(R.id.toolbar);
		((SearchView) bar.getMenu().findItem(AddAuthorActivity.MENUITEM_ID_SEARCH).getActionView()).setQuery("李", true);
		// The list count and the total label update separately, so both are awaited; the single
		// match is the row at position 1.
		waitUntil(() -> users.getCount() == 2 && text(search.getWindow().getDecorView(), R.id.tvTotalCount).equals("共1条纪录"));
		assertEquals("李老师", text(row(users, 1), R.id.tvNickname));
		row(users, 1).findViewById(R.id.btnAction).performClick();
		// Tapping the row's action sets an OK result, which carries the chosen author back.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

		// The result is handed to the team screen by hand, and the screen then reloads its list.
		shadowOf(a).receiveResult(add, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		waitUntil(() -> list.getCount() == 2);
		assertEquals("团队人数：2", text(dash.getWindow().getDecorView(), R.id.tvAuthorCount));
		long li = ((com.qualazo.iteacherphone.model.bean.UserInfo) list.getItemAtPosition(1)).getUserId();
		// Joining again answers err 4, which shows that the add reached the server.
		assertEquals(4, call("/api/column/joinColumn", sid, "userid", li, "columnid", id).getInt("err")); // in the team already

		assertEquals("移除", text(row(list, 1), R.id.btnAction));
		row(list, 1).findViewById(R.id.btnAction).performClick();
		// An edit id of 0 types nothing and only confirms the removal dialog.
		answerDialog(0, null);
		waitUntil(() -> list.getCount() == 1);
		// Once the author is removed, joining succeeds with err 0.
		assertEquals(0, call("/api/column/joinColumn", sid, "userid", li, "columnid", id).getInt("err"));
	}

	@Test
	public void anAuthorLeaves() throws Exception {
		// The owner only registers, so the app ends up logged in as the author who joins.
		String owner = register("王老师");
		long id = call("/api/column/addColumn", owner, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		login("李老师");
		// The owner's session adds the logged-in author to the course.
		call("/api/column/joinColumn", owner, "userid", app.getUserInfo().getUserId(), "columnid", id);
		AuthorManagerActivity a = team();
		ListView list = a.findViewById(R.id.listView);
		waitUntil(() -> list.getCount() == 2);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btnAction).getVisibility());
		shadowOf(a).clickMenuItem(1);
		// For a member who is not the creator, the add entry only toasts a refusal.
		assertEquals("只有课程创建人才能添加创作团队成员!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("退出", text(row(list, 1), R.id.btnAction));
		row(list, 1).findViewById(R.id.btnAction).performClick();
		answerDialog(0, null);
		waitUntil(() -> list.getCount() == 1);
		// err 2 from a second exit shows the first one already took the author out of the team.
		assertEquals(2, call("/api/column/exitColumn", app.getSessionId(), "userid", app.getUserInfo().getUserId(), "columnid", id).getInt("err"));
	}
}
