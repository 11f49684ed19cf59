/*
 * Walks the group profile screen along two routes. In the first, a user outside the group finds it
 * through the Explore tab's search and asks to join. In the second, a member reaches the profile
 * from the group page's menu and is sent back into the group, and only the owner sees the toolbar
 * item that leads to the settings screen. Users and groups are made on the backend first, then
 * each screen is opened from the Intent its predecessor started. The info helper holds every
 * profile screen until the server's answer has reached it.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualazo.iteacherphone.ExploreFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.group.GroupInfoActivity;
import com.qualazo.iteacherphone.group.GroupSearchActivity;
import com.qualazo.iteacherphone.group.GroupSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Job 6: a group's profile and QR code; a non-member applies to join, a member goes in, only the owner gets settings. */
public class GroupInfoTest extends GroupTest {
	/**
	 * Waits until the action button shows some text and the QR image view holds a drawable, so the
	 * caller's assertions read a loaded profile.
	 */
	private GroupInfoActivity info(Intent i) {
		GroupInfoActivity a = open(GroupInfoActivity.class, i);
		waitUntil(() -> !((Button) a.findViewById(R.id.btnAction)).getText().toString().isEmpty()
				&& ((ImageView) a.findViewById(R.id.ivQRCode)).getDrawable() != null);
		return a;
	}

	@Test
	public void aNonMemberFindsTheGroupAndAppliesToJoin() throws Exception {
		JSONObject owner = user("li");
		// The owner makes the group, and a different user logs in, so the profile is seen by a
		// non-member.
		long g = group(owner, "数学一班");
		login(user("zhao"));
		GroupSearchActivity search = open(GroupSearchActivity.class, tap(new ExploreFragment(), R.id.vSearchGroup, GroupSearchActivity.class));
		Toolbar bar = search.findViewById(R.id.toolbar);
		((SearchView) bar.getMenu().findItem(Menu.FIRST).getActionView()).setQuery("数学", true);
		ListView l = ((PullToRefreshListView) search.findViewById(R.id.lvGroups)).getRefreshableView();
		waitUntil(() -> l.getAdapter().getCount() == 2); // the pull header and the group
		// Position 1 is the first group row, because the pull header takes position 0.
		l.performItemClick(null, 1, 1);
		GroupInfoActivity a = info(awaitStarted(app, GroupInfoActivity.class));
		assertEquals("li", ((android.widget.TextView) a.findViewById(R.id.tvOwner)).getText().toString());
		Button join = a.findViewById(R.id.btnAction);
		assertEquals("+申请加入", join.getText().toString());
		// A non-member gets no first toolbar item, which is the owner's way into the settings.
		assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(Menu.FIRST));
		join.performClick();
		waitUntil(() -> "申请加入群组我完成,请等待群主批准!".equals(toast()));
		// Type 7 lists the group's members, as MembersTest counts them, so a length of 1 shows
		// that the request did not add the applicant directly.
		assertEquals(1, call(owner, "/api/user/getList", new JSONObject().put("type", 7).put("groupid", g)).getJSONArray("list").length());
	}

	@Test
	public void aMemberGoesInAndTheOwnerOpensTheSettings() throws Exception {
		JSONObject owner = user("li"), wang = user("wang");
		group(owner, "一班", wang);
		login(wang);
		// Menu.FIRST + 3 on the group page starts the profile screen.
		shadowOf(openGroup("一班")).clickMenuItem(Menu.FIRST + 3); // 群设置
		GroupInfoActivity a = info(awaitStarted(app, GroupInfoActivity.class));
		waitUntil(() -> "进群".equals(((Button) a.findViewById(R.id.btnAction)).getText().toString())); // the layout's text stands until the server answers
		a.findViewById(R.id.btnAction).performClick();
		awaitStarted(app, GroupActivity.class);
		// The profile closes itself once it has started the group page, rather than staying under
		// it.
		assertTrue(a.isFinishing());

		login(owner);
		shadowOf(openGroup("一班")).clickMenuItem(Menu.FIRST + 3);
		GroupInfoActivity o = info(awaitStarted(app, GroupInfoActivity.class));
		// Only the owner's profile has this item, and clicking it starts GroupSettingsActivity.
		assertNotNull(((Toolbar) o.findViewById(R.id.toolbar)).getMenu().findItem(Menu.FIRST));
		shadowOf(o).clickMenuItem(Menu.FIRST);
		awaitStarted(app, GroupSettingsActivity.class);
	}
}
