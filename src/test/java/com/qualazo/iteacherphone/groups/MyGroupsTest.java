/*
 * Checks the "my groups" list, reached from the Me tab or from the Create tab's group manager. It
 * covers newest-first order with member counts, a fragment removed before its list arrives, and a
 * closed group that opens only for its owner. It also covers a logged-out visit that sends the
 * user to login and then fills the same screen, and an empty list whose offer to create a group
 * depends on the entry point.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.qualazo.iteacherphone.CreateFragment;
import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.group.CreateGroupActivity;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.group.GroupFragment;
import com.qualazo.iteacherphone.group.GroupsActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;

import org.json.JSONObject;
import org.junit.Test;

/** Job 1: my groups (Me tab, or the Create tab's group manager); a closed group opens only for its owner or manager. */
public class MyGroupsTest extends GroupTest {
	/**
	 * Waits for both the row count and a hidden progress frame, so the rows counted come from a
	 * finished load.
	 */
	private ListView list(GroupsActivity a, int rows) {
		ListView l = a.findViewById(R.id.listView);
		waitUntil(() -> l.getAdapter().getCount() == rows && !shown(a.findViewById(R.id.outframe)));
		return l;
	}

	@Test
	public void listsMyGroupsNewestFirstAndOpensOne() throws Exception {
		JSONObject me = user("li"), other = user("wang");
		group(me, "一班");
		group(other, "二班", me);
		// The user owns one group and belongs to a second; the third is someone else's, so two
		// rows are expected.
		group(other, "别人的群");
		login(me);
		ListView l = list(myGroups(), 2);
		assertEquals("二班", text(l.getAdapter(), 0, R.id.tvGroupName));
		// The group made later comes first, and its count of 2 is the other owner plus the
		// logged-in user.
		assertEquals("成员：2", text(l.getAdapter(), 0, R.id.tvMemberCount));
		l.performItemClick(null, 1, 1);
		// Position 1 is the earlier group, and the started Intent carries it as the group
		// parcelable.
		assertEquals("一班", ((GroupInfo) awaitStarted(app, GroupActivity.class).getParcelableExtra("group")).getGroupName());
	}

	@Test
	public void groupTabListsMyGroupsInItsContainer() throws Exception {
		JSONObject me = user("li");
		group(me, "一班");
		login(me);
		GroupFragment f = new GroupFragment();
		host(f);
		ListView l = f.getView().findViewById(R.id.listView);
		waitUntil(() -> l.getAdapter().getCount() == 1);
		assertEquals("一班", text(l.getAdapter(), 0, R.id.tvGroupName));

		// the user leaves the tab before the list comes
		Runnable slowNetwork = holdTasks();
		GroupFragment left = new GroupFragment();
		host(left).getSupportFragmentManager().beginTransaction().remove(left).commitNow();
		// No assertion follows, so the test fails only if running the held work after the
		// fragment's removal throws.
		slowNetwork.run();
	}

	@Test
	public void closedGroupOpensOnlyForItsOwnerOrManager() throws Exception {
		JSONObject owner = user("li"), member = user("wang");
		long id = group(owner, "一班", member);
		// editGroup type 2 with isclose 1 closes the group on the backend.
		call(owner, "/api/user/editGroup", new JSONObject().put("type", 2).put("groupid", id).put("isclose", 1));
		login(member);
		list(myGroups(), 1).performItemClick(null, 0, 0);
		assertEquals("该群组为关闭状态!", toast());
		// The member only gets the toast, and no screen is started.
		assertNull(shadowOf(app).getNextStartedActivity());
		login(owner);
		list(myGroups(), 1).performItemClick(null, 0, 0);
		awaitStarted(app, GroupActivity.class);
	}

	@Test
	public void loggedOutItSendsMeToLoginAndThenShowsMyGroups() throws Exception {
		// The group exists, but nobody is logged in when the list opens.
		group(user("li"), "一班");
		GroupsActivity a = myGroups();
		Button b = a.findViewById(R.id.btnToCreateGroup);
		assertEquals("请先登录", b.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.outframe).getVisibility()); // nothing loads, so no progress
		b.performClick();
		LoginActivity login = open(LoginActivity.class, awaitStarted(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.username)).setText("li@example.com");
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		// The login result reaches the list screen opened before it, which then loads without
		// being reopened.
		assertEquals("一班", text(list(a, 1).getAdapter(), 0, R.id.tvGroupName));
	}

	@Test
	public void withNoGroupItOffersToCreateOneOnlyFromTheCreateTab() throws Exception {
		login(user("li"));
		GroupsActivity fromMe = myGroups();
		list(fromMe, 0);
		// From the Me tab an empty list shows only the no-group text.
		assertTrue(shown(fromMe.findViewById(R.id.tvNoGroup)) && !shown(fromMe.findViewById(R.id.btnToCreateGroup)));
		GroupsActivity fromCreate = open(GroupsActivity.class, tap(new CreateFragment(), R.id.vGroupManager, GroupsActivity.class));
		list(fromCreate, 0);
		// From the Create tab the same empty list hides that text and shows the create button
		// instead.
		assertTrue(!shown(fromCreate.findViewById(R.id.tvNoGroup)) && shown(fromCreate.findViewById(R.id.btnToCreateGroup)));
		fromCreate.findViewById(R.id.btnToCreateGroup).performClick();
		awaitStarted(app, CreateGroupActivity.class);
		shadowOf(fromCreate).clickMenuItem(GroupsActivity.MENUITEM_ID_CREATE_NEW_GROUP);
		// The create menu item starts the same screen as the button.
		awaitStarted(app, CreateGroupActivity.class);
	}
}
