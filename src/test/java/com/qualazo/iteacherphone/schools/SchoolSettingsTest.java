/*
 * Tests the school settings screen: edit opens a row's dialog, types into its field and confirms,
 * and each change is then checked on screen and in the backend's record. The creator may rename,
 * retitle, describe, close and re-logo the school; a stranger reaching the same screen through the
 * list's edit entry is refused by the backend.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolSettingsActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SchoolSettingsTest extends SchoolTest {
	static void edit(View v, int row, int field, String text) {
		// The tapped row opens an AlertDialog, and the most recent dialog is taken to be that
		// row's.
		click(v, row);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		type(shadowOf(d).getView(), field, text);
		ok(d);
	}

	@Test
	public void creatorEditsNamesDescriptionStatusAndLogo() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		long id = createSchool(sid, "第一中学");
		SchoolDetailActivity d = SchoolDetailTest.open(id, sid);
		shadowOf(d).clickMenuItem(SchoolDetailActivity.MENUITEM_ID_SETTINGS);
		SchoolSettingsActivity a = Robolectric.buildActivity(SchoolSettingsActivity.class, awaitStarted(d, SchoolSettingsActivity.class)).setup().get();
		View v = content(a);
		assertEquals(str(R.string.status_opened), text(v, R.id.tvStatus));
		// School name and short name are both edited through a field with id etNickname.
		edit(v, R.id.vModifySchoolName, R.id.etNickname, "第一高级中学");
		awaitToast(str(R.string.tip_modify_schoolname_successed));
		edit(v, R.id.vModifySimpleName, R.id.etNickname, "一高");
		awaitToast(str(R.string.tip_modify_simplename_successed));
		edit(v, R.id.vModifyDescr, R.id.etIntro, "省重点");
		// The description change shows no toast, so the test waits for the new text to appear
		// instead.
		waitUntil(() -> text(v, R.id.tvDescr).equals("省重点"));
		click(v, R.id.btnModifyStatus);
		// The status button turns an open school to closed; the backend then reports isclose 1.
		waitUntil(() -> text(v, R.id.tvStatus).equals(str(R.string.status_closeded)));
		assertEquals("第一高级中学", text(v, R.id.tvSchoolName));
		JSONObject s = school(id, sid);
		assertEquals("第一高级中学|一高|省重点|1", s.getString("title") + "|" + s.getString("simpletitle") + "|" + s.getString("content") + "|" + s.getInt("isclose"));

		click(v, R.id.vModifyLogo);
		Intent pick = awaitStarted(a, SetHeadPhotoActivity.class);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", picture()));
		awaitToast(str(R.string.tip_upload_schoollogo_successed));
		// Only the scheme of the new logo URL is checked.
		assertEquals(true, school(id, sid).getString("head").startsWith("http://"));
	}

	@Test
	public void othersCannotEditFromTheListPage() throws Exception {
		long id = createSchool(login("张老师", "zhang@school.example"), "第一中学");
		String sid = login("李同学", "li@school.example");
		SchoolsActivity list = Robolectric.buildActivity(SchoolsActivity.class).setup().get();
		// editSchool opens the settings screen even for a non-creator; the refusal comes from the
		// backend once a change is sent.
		list.editSchool(school(id, sid).toString());
		SchoolSettingsActivity a = Robolectric.buildActivity(SchoolSettingsActivity.class, awaitStarted(list, SchoolSettingsActivity.class)).setup().get();
		edit(content(a), R.id.vModifySchoolName, R.id.etNickname, "改名");
		awaitToast(str(R.string.tip_modify_schoolname_failed));
		assertEquals("第一中学", school(id, sid).getString("title"));
	}
}
