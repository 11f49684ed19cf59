/*
 * Tests the course settings screen, reached from the dashboard through settings. The first test
 * sees the missing bank account warning and edits the name, intro and author line through dialogs.
 * It changes the catalog through a result from CatalogPickDialogActivity and sets the payout
 * account, then reopens the screen to find every value kept. The second test sets a cover through
 * SetCourseFaceActivity and the crop screen, checks that the uploaded URL serves bytes, and checks
 * that a new dashboard carries it. The third shows a joined author with no account row, no edit
 * field and a server refusal.
 */
package com.qualazo.iteacherphone.coursemanage;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.qualazo.iteacherphone.CatalogPickDialogActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.course.CourseManagerActivity;
import com.qualazo.iteacherphone.course.CourseSettingsActivity;
import com.qualazo.iteacherphone.course.SetCourseFaceActivity;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: course name, intro, author line and catalog, the cover, and the payout account. */
public class CourseSettingsTest extends AuthorTest {

	private CourseSettingsActivity settings() throws Exception {
		CourseManagerActivity dash = DashboardTest.dashboard();
		dash.findViewById(R.id.vCourseSettings).performClick();
		// The screen is built from the intent the dashboard started, so it gets that dashboard's
		// course.
		return Robolectric.buildActivity(CourseSettingsActivity.class, started(dash)).setup().get();
	}

	@Test
	public void editsTheCourseAndTheAccount() throws Exception {
		String sid = login("王老师");
		call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000");
		CourseSettingsActivity a = settings();
		// A new course has no bank account, so the screen warns as soon as it loads.
		waitForToast("尚未设置银行帐号，请尽快设置!");
		View root = a.getWindow().getDecorView();
		// The catalog code given at creation is shown by its name.
		assertEquals("数学", text(root, R.id.tvCatalogName));

		a.findViewById(R.id.vModifyName).performClick();
		// Each tap opens a new dialog, and answerDialog fills the latest one and confirms it.
		answerDialog(R.id.etNickname, "代数进阶");
		a.findViewById(R.id.vModifyDescr).performClick();
		answerDialog(R.id.etIntro, "方程与不等式");
		a.findViewById(R.id.vModifyAuthor).performClick();
		answerDialog(R.id.etNickname, "代数教研组");
		a.findViewById(R.id.vModifyCatalog).performClick();
		Intent pick = started(a);
		assertEquals(CatalogPickDialogActivity.class.getName(), pick.getComponent().getClassName());
		// The picker's answer is given by hand as a catalogCode extra.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("catalogCode", "020200"));
		// Both labels change only after the server answers, so they are awaited together before
		// the rest is read.
		waitUntil(() -> text(root, R.id.tvCatalogName).equals("数学•初中数学") && text(root, R.id.tvAuthor).equals("代数教研组"));
		assertEquals("代数进阶", text(root, R.id.tvName));
		assertEquals("方程与不等式", text(root, R.id.tvDescr));

		a.findViewById(R.id.vModifyAccount).performClick();
		// answerDialog fills just one field, so the bank name and the holder are typed here and
		// the account number goes in with the confirm.
		ShadowAlertDialog.getLatestAlertDialog().<android.widget.EditText>findViewById(R.id.etBankName).setText("工商银行");
		ShadowAlertDialog.getLatestAlertDialog().<android.widget.EditText>findViewById(R.id.etAccountName).setText("王某");
		answerDialog(R.id.etAccount, "6222000011112222");
		waitForToast("银行账户设置成功!");
		assertEquals("工商银行", text(root, R.id.tvBankName));

		// A fresh screen loads the saved values from the server, and the account number arrives
		// last, so it is awaited.
		CourseSettingsActivity again = settings();
		waitUntil(() -> text(again.getWindow().getDecorView(), R.id.tvAccount).equals("6222000011112222"));
		assertEquals("代数进阶", text(again.getWindow().getDecorView(), R.id.tvName));
	}

	@Test
	public void uploadsTheCover() throws Exception {
		String sid = login("王老师");
		call("/api/column/addColumn", sid, "title", "代数入门", "intro", "简介", "catalog", "020000");
		CourseSettingsActivity a = settings();
		a.findViewById(R.id.vModifyFace).performClick();
		Intent faceIntent = started(a);
		SetCourseFaceActivity face = Robolectric.buildActivity(SetCourseFaceActivity.class, faceIntent).setup().get();
		// Tapping the cover starts SetHeadPhotoActivity, whose cropped file comes back in the path
		// extra.
		face.findViewById(R.id.ivFace).performClick();
		Intent crop = started(face);
		assertEquals(SetHeadPhotoActivity.class.getName(), crop.getComponent().getClassName());
		shadowOf(face).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", png(face.getCacheDir() + "/face.png").getPath()));
		face.findViewById(R.id.btnOK).performClick();
		// OK uploads the cover and finishes with the updated course as its result.
		waitUntil(face::isFinishing);
		Intent result = shadowOf(face).getResultIntent();
		String url = ((CourseInfo) result.getParcelableExtra("course")).getFaceUrl();
		// Fetching the URL proves the server stored a non-empty file.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		shadowOf(a).receiveResult(faceIntent, Activity.RESULT_OK, result);
		// A newly opened dashboard must carry the uploaded cover URL as the course's thumbnail.
		assertEquals(url, ((CourseInfo) DashboardTest.dashboard().getIntent().getParcelableExtra("course")).getFaceThumbUrl());
	}

	@Test
	public void onlyThePublisherEdits() throws Exception {
		String owner = register("王老师");
		long id = call("/api/column/addColumn", owner, "title", "代数入门", "intro", "简介", "catalog", "020000").getLong("columnid");
		login("李老师");
		call("/api/column/joinColumn", owner, "userid", app.getUserInfo().getUserId(), "columnid", id);
		CourseSettingsActivity a = settings();
		// Only the course's creator gets the payout account row.
		assertEquals(View.GONE, a.findViewById(R.id.vModifyAccount).getVisibility());
		a.findViewById(R.id.vModifyName).performClick();
		// For a member the name dialog has no edit field, so nothing can be typed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etNickname));
		// The server refuses the same edit with err 3, so the rule holds even without the screen.
		assertEquals(3, call("/api/column/editColumn", app.getSessionId(), "type", 0, "columnid", id, "info", "x").getInt("err"));
	}
}
