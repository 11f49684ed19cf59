/*
 * Opens a course priced at 1250 fen as the home page would, with a second teacher joined to the
 * author team and one free video, and with no learner logged in. It checks the course's fields,
 * the author grid and a tap on one member, the share text, and the QR card.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.account.QrCardTest;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CourseAuthorsActivity;
import com.qualazo.iteacherphone.course.CourseQRCodeDialogActivity;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import org.junit.Test;

/** Job 4: view a course, its author team, share it and show its QR code. */
public class CourseViewTest extends CourseTestBase {
	@Test
	public void showsTheCourseItsTeamAndShares() throws Exception {
		long id = course("几何入门", "020200", 1250);
		// register() answers the second teacher's user id, which joinColumn adds to the course
		// team.
		manage("joinColumn", "columnid", id, "userid", register("李老师", "li@school.example", "secret1").getLong("userid"));
		video(id, "三角形", true, "");
		CourseActivity c = openCourse("几何入门");
		assertEquals("几何入门的简介", text(c, R.id.tvDescr));
		// 1250 fen is shown in yuan with two decimals: 12.50.
		assertEquals("￥12.50", text(c, R.id.tvPrice));
		assertEquals("微课（1）", text(c, R.id.tvVideoLib));
		assertEquals("0 人订阅", text(c, R.id.tvSubscribedCount));
		// The status starts with the on-sale-date label because course() set status 2 and a sale
		// date in the store.
		assertEquals(true, text(c, R.id.tvStatus).startsWith(c.getString(R.string.label_on_date)));

		c.findViewById(R.id.tvAuthor).performClick();
		CourseAuthorsActivity team = started(app, CourseAuthorsActivity.class);
		GridView grid = team.findViewById(R.id.gridView1);
		// Two authors: the creator and the teacher who joined.
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		// A GridView has no header, so position 1 is the second member, the teacher who joined.
		grid.performItemClick(null, 1, 1);
		UserInfo u = shadowOf(team).getNextStartedActivity().getParcelableExtra("userInfo");
		assertEquals("李老师", u.getNickname());

		shadowOf(c).clickMenuItem(Menu.FIRST + 1);
		Intent share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is the title, a newline, then the intro.
		assertEquals("几何入门\n几何入门的简介", share.getStringExtra(Intent.EXTRA_TEXT));

		c.findViewById(R.id.ivQRCode).performClick();
		CourseQRCodeDialogActivity card = started(app, CourseQRCodeDialogActivity.class);
		assertEquals("王老师", text(card, R.id.tvNickname));
		ImageView qr = card.findViewById(R.id.ivQRCode);
		// The QR bitmap is set after a delay, so the test waits for a drawable.
		waitUntil(() -> qr.getDrawable() != null);
		// The card encodes the creator's id, not the id of the teacher who joined.
		assertEquals("http://www.classvideo.example/api/web/viewUser?id=" + teacherId, QrCardTest.decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
	}
}
