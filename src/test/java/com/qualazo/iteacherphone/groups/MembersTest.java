/*
 * Covers the member grid opened from the group page. The owner removes a member through a
 * long-press menu and adds one through the add-member page, while a plain member gets no
 * management actions and may leave the group, which the owner may not. After each change the test
 * compares the grid with the backend's member count, taken through the owner's type 7 getList
 * call.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.group.AddMemberActivity;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.group.GroupMemberActivity;
import com.qualazo.iteacherphone.group.GroupsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 5: the member grid; the owner removes and adds members; a member leaves the group. */
public class MembersTest extends GroupTest {
	/**
	 * Menu.FIRST + 2 opens the grid, and the wait's cell count includes the extra add cell that
	 * only the owner gets.
	 */
	private GridView members(GroupActivity a, int cells) {
		shadowOf(a).clickMenuItem(Menu.FIRST + 2); // 群成员
		GridView grid = open(GroupMemberActivity.class, awaitStarted(app, GroupMemberActivity.class)).findViewById(R.id.gridView1);
		waitUntil(() -> grid.getAdapter().getCount() == cells);
		return grid;
	}

	/**
	 * Counts the group's members on the backend, so the test does not rely on the grid alone.
	 */
	private static int count(JSONObject u, long group) throws Exception {
		return call(u, "/api/user/getList", new JSONObject().put("type", 7).put("groupid", group)).getJSONArray("list").length();
	}

	@Test
	public void theOwnerRemovesAMemberAndAddsOneThroughTheAddMemberPage() throws Exception {
		JSONObject owner = user("li"), wang = user("wang");
		// The owner plus two members gives three member cells and one add cell.
		long g = group(owner, "一班", wang, user("zhao"));
		login(owner);
		GridView grid = members(openGroup("一班"), 4); // li, wang, zhao and the "add" cell
		// The grid's context is the member screen, whose context menu is clicked next.
		GroupMemberActivity m = (GroupMemberActivity) grid.getContext();
		assertEquals("wang", text(grid.getAdapter(), 1, R.id.tvMemberNickname));
		// Calling the listener directly for the cell at position 1 opens the context menu for that
		// member; item 2 deletes the member, and the dialog confirms it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(1, null, grid), 1, 1);
		shadowOf(m).clickMenuItem(2); // 删除群成员
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> grid.getAdapter().getCount() == 3);
		assertEquals("删除群成员成功!", toast());
		assertEquals(2, count(owner, g));

		// With two members left, the add cell has moved to position 2.
		grid.performItemClick(null, 2, 2); // the "add" cell
		Intent i = awaitStarted(app, AddMemberActivity.class);
		assertEquals(g, i.getLongExtra("groupId", 0));
		AddMemberActivity add = open(AddMemberActivity.class, i);
		// the page adds the picked user and hands him to the app
		JSONArray added = call(owner, "/api/user/groupUser", new JSONObject().put("type", 1).put("groupid", g)
				.put("userid", new JSONArray().put(wang.getLong("userid")))).getJSONArray("list");
		add.showGroupUsers(added.toString());
		// The add page finishes and the grid grows back to four cells, with the re-added member at
		// position 2.
		waitUntil(() -> add.isFinishing() && grid.getAdapter().getCount() == 4);
		assertEquals("wang", text(grid.getAdapter(), 2, R.id.tvMemberNickname));
		assertEquals(3, count(owner, g));
	}

	@Test
	public void aMemberCannotManageMembersAndLeavesButTheOwnerCannotLeave() throws Exception {
		JSONObject owner = user("li"), wang = user("wang");
		long g = group(owner, "一班", wang);
		login(owner);
		GroupActivity o = openGroup("一班");
		shadowOf(o).clickMenuItem(Menu.FIRST + 4); // 退群
		// The owner's leave attempt ends in a toast and no dialog.
		assertEquals("亲，群主或管理员是不能退群滴!", toast());

		login(wang);
		GroupsActivity groups = myGroups();
		ListView l = groups.findViewById(R.id.listView);
		GroupActivity a = openGroup("一班");
		// The member sees only the owner and himself, with no add cell and no long-click listener.
		GridView grid = members(a, 2); // no "add" cell
		assertNull(grid.getOnItemLongClickListener());
		shadowOf(a).clickMenuItem(Menu.FIRST + 4);
		// Confirming the first dialog leaves the group, and the open list empties while showing
		// its empty-state views.
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> l.getAdapter().getCount() == 0); // gone from my groups, and "退群操作成功" shows
		assertTrue(shown(groups, R.id.tvNoGroup) && shown(groups, R.id.vCreateGroups) && !shown(groups, R.id.btnToCreateGroup));
		// A second confirmation answers the next dialog, after which the group page finishes.
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(a::isFinishing);
		// Only the owner is left on the backend.
		assertEquals(1, count(owner, g));
	}
}
