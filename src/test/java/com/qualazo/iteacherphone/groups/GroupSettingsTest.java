/*
 * The owner goes from the group page to the profile, then to settings, and changes the name,
 * description, keywords, open state, catalog and head image. Each change is checked three ways: in
 * the settings screen's labels, in the group stored on the backend, and in the group list and
 * group page that were opened before the edits. Text fields are changed through dialogs. Catalog
 * and head arrive as results delivered to the settings screen for the picker screens it started.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.qualazo.iteacherphone.CatalogActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.group.GroupInfoActivity;
import com.qualazo.iteacherphone.group.GroupSettingsActivity;
import com.qualazo.iteacherphone.group.GroupsActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7 and 10: the owner's group settings (editGroup 1-5, head upload); the open group screens follow the changes. */
public class GroupSettingsTest extends GroupTest {
	/** Taps a setting and answers its dialog with that text. */
	private static void edit(GroupSettingsActivity s, int row, int field, String value) {
		// The row's click opens a text dialog, and its field id varies by setting: name and
		// keywords both use etNickname. press idles the main looper, so the dialog's answer has
		// been handled by the time edit returns.
		s.findViewById(row).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(value);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void theOwnerChangesEveryFieldAndTheHead() throws Exception {
		JSONObject owner = user("li");
		group(owner, "一班");
		login(owner);
		GroupsActivity groups = myGroups();
		ListView l = groups.findViewById(R.id.listView);
		// The list and the group page are kept from before the edits, so the final assertions show
		// that both refresh while open.
		GroupActivity a = openGroup("一班");
		shadowOf(a).clickMenuItem(Menu.FIRST + 3); // 群设置: the profile, then its settings menu
		GroupInfoActivity info = open(GroupInfoActivity.class, awaitStarted(app, GroupInfoActivity.class));
		shadowOf(info).clickMenuItem(Menu.FIRST);
		GroupSettingsActivity s = open(GroupSettingsActivity.class, awaitStarted(app, GroupSettingsActivity.class));

		edit(s, R.id.vModifyGroupName, R.id.etNickname, "二班");
		// The rename is confirmed by its toast; the next three changes are checked together
		// through their labels.
		waitUntil(() -> "修改群名成功!".equals(toast()));
		edit(s, R.id.vModifyGroupDescr, R.id.etIntro, "新简介");
		edit(s, R.id.vModifyGroupKeys, R.id.etNickname, "代数 几何");
		// The status button flips an open group to closed, shown as 关闭中 and later stored as
		// isClose 1.
		s.findViewById(R.id.btnModifyStatus).performClick();
		waitUntil(() -> text(s, R.id.tvGroupDescr).equals("新简介") && text(s, R.id.tvKeyString).equals("代数 几何")
				&& text(s, R.id.tvStatus).equals("关闭中"));
		s.findViewById(R.id.vModifyTopicCode).performClick();
		// The picker's result carries a catalogCode, which the settings screen turns into the
		// topic name label.
		shadowOf(s).receiveResult(awaitStarted(app, CatalogActivity.class), Activity.RESULT_OK, new Intent().putExtra("catalogCode", "030100"));
		waitUntil(() -> text(s, R.id.tvTopicName).equals("小学英语"));
		s.findViewById(R.id.vModifyGroupHead).performClick();
		File head = File.createTempFile("head", ".png");
		// Three known bytes in a temporary file let the test compare the uploaded head byte for
		// byte.
		Files.write(head.toPath(), new byte[] {1, 2, 3});
		shadowOf(s).receiveResult(awaitStarted(app, SetHeadPhotoActivity.class), Activity.RESULT_OK, new Intent().putExtra("path", head.getPath()));
		waitUntil(() -> "上传群头像成功".equals(toast()));

		// Type 5 with the owner's userid lists the owner's groups, and index 0 is the only one.
		JSONObject g = call(owner, "/api/user/getList", new JSONObject().put("type", 5).put("userid", owner.getLong("userid")))
				.getJSONArray("list").getJSONObject(0);
		// One joined string checks all five stored values at once.
		assertEquals("二班 新简介 代数 几何 1 030100", g.getString("title") + " " + g.getString("info") + " " + g.getString("keys") + " "
				+ g.getInt("isClose") + " " + g.getString("catalog"));
		// The stored head URL must serve back exactly the bytes that were written.
		try (java.io.InputStream in = new URL(g.getString("head")).openStream()) {
			assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		}
		// The list row and the toolbar title show the new name without being reopened.
		assertEquals("二班", text(l.getAdapter(), 0, R.id.tvGroupName));
		assertEquals("二班", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		shadowOf(a).clickMenuItem(Menu.FIRST + 3); // the group page passes on what it was told
		// The profile opened from the unchanged group page already shows the new description.
		assertEquals("新简介", text(open(GroupInfoActivity.class, awaitStarted(app, GroupInfoActivity.class)), R.id.tvDescr));
	}
}
