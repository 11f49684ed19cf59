/*
 * Tests that the group creation wizard makes a group and saves a birthday-only profile change. The
 * profile is set up with an empty birthday, so Complete asks for one before it creates the group.
 * After the date dialog, the activity finishes with RESULT_OK. The group then shows in
 * GroupsActivity's list, and the server holds the catalog, keys, description and birthday.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.qualazo.iteacherphone.CreateFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.group.CreateGroupActivity;
import com.qualazo.iteacherphone.group.GroupsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the five-page wizard makes a free group (saving the profile first when it changed); it shows in my list. */
public class CreateGroupTest extends GroupTest {
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void wizardCreatesTheGroupAndSavesABirthdayOnlyChange() throws Exception {
		JSONObject me = user("li");
		// The empty birthday is what later makes Complete ask for a date.
		call(me, "/api/user/editUserInfoForContribute", new JSONObject().put("realname", "李雷").put("mobile", "13800000000")
				.put("email", "li@example.com").put("sex", 0).put("birthday", ""));
		// The login carries the same name and mobile the server now holds, so only the birthday
		// differs.
		login(me.put("realname", "李雷").put("mobile", "13800000000"));
		GroupsActivity groups = open(GroupsActivity.class, tap(new CreateFragment(), R.id.vGroupManager, GroupsActivity.class));
		ListView list = groups.findViewById(R.id.listView);
		// The groups list loads in the background, so the create button shows only after it.
		waitUntil(() -> shown(groups.findViewById(R.id.btnToCreateGroup)));
		click(groups, R.id.btnToCreateGroup);
		CreateGroupActivity a = open(CreateGroupActivity.class, awaitStarted(app, CreateGroupActivity.class));

		type(a, R.id.etGroupName, "三班");
		click(a, R.id.btnNext);
		// Next on the catalog page with nothing picked is refused with the toast below.
		click(a, R.id.btnNext);
		assertEquals("请选择您的群类别后再进行下一步", toast());
		ExpandableListView catalogs = a.findViewById(R.id.expandableListView1);
		((GridView) catalogs.getExpandableListAdapter().getChildView(0, 0, true, null, catalogs)).performItemClick(null, 0, 0);
		click(a, R.id.btnNext);
		// Each key is typed and added on its own; the server later holds them joined by a space.
		for (String key : new String[] {"语文", "阅读"}) {
			type(a, R.id.etKeyString, key);
			click(a, R.id.ivAddKeyString);
		}
		click(a, R.id.btnNext);
		type(a, R.id.etDescr, "小学语文");
		click(a, R.id.btnNext);
		click(a, R.id.btnComplete);
		// Complete is refused while the birthday is empty.
		assertEquals("请点修改设置出生日期!", toast());
		click(a, R.id.btnModifyBirth);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(1985, 6, 4);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog button posted before Complete is pressed again.
		shadowOf(Looper.getMainLooper()).idle();
		click(a, R.id.btnComplete);

		waitUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("群创建成功!", toast());
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// With one group, the empty-list prompt is hidden.
		assertTrue(!shown(groups, R.id.vCreateGroups));
		assertEquals("三班", text(list.getAdapter(), 0, R.id.tvGroupName));
		JSONObject g = call(me, "/api/user/getList", new JSONObject().put("type", 5).put("userid", me.getLong("userid")))
				.getJSONArray("list").getJSONObject(0);
		// The catalog, keys and description are joined with spaces into one string for a single
		// comparison.
		assertEquals("010100 语文 阅读 小学语文", g.getString("catalog") + " " + g.getString("keys") + " " + g.getString("info"));
		assertTrue(call(me, "/api/user/keepAlive", new JSONObject()).getString("birthday").equals("1985-07-04"));
	}
}
