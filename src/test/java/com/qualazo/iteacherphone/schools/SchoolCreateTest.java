/*
 * Covers creating a school through the two-step form: create fills both steps on one activity and
 * presses Complete, and each test then checks the toast, the activity result and the school as the
 * backend reports it. The first test follows the result back to the school list, which offers a
 * logo upload that must store the exact picture bytes.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.qualazo.iteacherphone.CreateFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.school.SchoolCreateActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;
import com.qualazo.iteacherphone.school.UploadSchoolLogoActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SchoolCreateTest extends SchoolTest {
	/** Fills both steps of the form and completes it. */
	static SchoolCreateActivity create(Intent i, String name, String email) {
		SchoolCreateActivity a = Robolectric.buildActivity(SchoolCreateActivity.class, i).setup().get();
		// One content view serves both steps: after Next, the second step's fields are found under
		// the same root.
		View v = content(a);
		type(v, R.id.etName, name);
		type(v, R.id.etSimpleName, "一中");
		type(v, R.id.etDescription, "百年老校");
		click(v, R.id.btnNext);
		type(v, R.id.etRealname, "张三");
		type(v, R.id.etMobile, "13800000000");
		type(v, R.id.etEmail, email);
		click(v, R.id.btnComplete);
		return a;
	}

	@Test
	public void createsSchoolThenGivesItALogo() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		SchoolsActivity list = Robolectric.buildActivity(SchoolsActivity.class, tap(new CreateFragment(), R.id.vSchoolManager, SchoolsActivity.class)).setup().get();
		shadowOf(list).clickMenuItem(SchoolsActivity.MENUITEM_ID_CREATE);
		Intent i = shadowOf(list).getNextStartedActivity();
		SchoolCreateActivity a = create(i, "第一中学", "zhang@school.example");
		// Creation finishes asynchronously, so the result is read only after the success toast has
		// appeared.
		awaitToast(str(R.string.create_schoool_successed));
		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		SchoolInfo s = sa.getResultIntent().getParcelableExtra("schoolInfo");
		JSONObject got = school(s.getSchoolId(), sid);
		assertEquals("第一中学", got.getString("title"));
		// The creator is counted at once as a joined member and as a teacher, hence join and
		// teachernum of 1.
		assertEquals(1, got.getInt("join"));
		assertEquals(1, got.getInt("teachernum"));

		// Handing the result back to the list makes it ask about a logo; OK on that dialog opens
		// the upload screen.
		shadowOf(list).receiveResult(i, sa.getResultCode(), sa.getResultIntent());
		ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		UploadSchoolLogoActivity u = Robolectric.buildActivity(UploadSchoolLogoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		click(content(u), R.id.ivLogo);
		Intent pick = shadowOf(u).getNextStartedActivity();
		assertEquals(SetHeadPhotoActivity.class.getName(), pick.getComponent().getClassName());
		String path = picture();
		shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", path));
		click(content(u), R.id.btnOK);
		waitUntil(u::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
		String head = school(s.getSchoolId(), sid).getString("head");
		// Byte-for-byte equality between the local file and what the head URL serves shows the
		// logo was stored unchanged.
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), new URL(head).openStream().readAllBytes());
	}

	@Test
	public void takenNameOrForeignEmailFails() throws Exception {
		String sid = login("李老师", "li@school.example");
		createSchool(sid, "第一中学");
		login("王老师", "wang@school.example");
		// login switched the app to the second user, so reusing the first user's school name is
		// refused and the form ends with RESULT_CANCELED.
		SchoolCreateActivity a = create(new Intent(), "第一中学", "wang@school.example");
		awaitToast(str(R.string.error_schooolname_is_existed));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// A free name with an email already registered to the first user fails on the email
		// instead.
		create(new Intent(), "第二中学", "li@school.example");
		awaitToast(str(R.string.error_email_is_existed));
	}
}
