/*
 * Exercises the school page opened from the list: open fetches the school as one session sees it
 * and lets SchoolsActivity start the detail screen from that JSON, and join answers the latest
 * join dialog. Because the JSON is fetched per session, the same school shows different menus to
 * its creator, a member, a stranger and a logged-out visitor, and the tests check each along with
 * joining, sharing and the card screen.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolInfoActivity;
import com.qualazo.iteacherphone.school.SchoolTeacherActivity;
import com.qualazo.iteacherphone.school.SchoolVideoActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SchoolDetailTest extends SchoolTest {
	/** The school's page as SchoolsActivity opens it when the list page shows it to that session. */
	static SchoolDetailActivity open(long id, String sid) throws Exception {
		SchoolsActivity list = Robolectric.buildActivity(SchoolsActivity.class).setup().get();
		// showSchool is the entry the list page's JavaScript calls; the detail screen may start
		// after this call returns, hence the poll.
		list.showSchool(school(id, sid).toString());
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(SchoolDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	static void join(String name) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		type(shadowOf(d).getView(), R.id.etName, name);
		ok(d);
	}

	@Test
	public void joinsFromTheMenuAndThenSeesTopVideosAndTeachers() throws Exception {
		long id = createSchool(login("张老师", "zhang@school.example"), "第一中学");
		String sid = login("李同学", "li@school.example");
		SchoolDetailActivity d = open(id, sid);
		assertTrue(shadowOf((WebView) d.findViewById(R.id.wvActivity)).getLastLoadedUrl().endsWith("/mobile/school.jsp?schoolid=" + id));
		// Only the creator gets a settings item, so a stranger's menu has none.
		assertNull(shadowOf(d).getOptionsMenu().findItem(SchoolDetailActivity.MENUITEM_ID_SETTINGS));
		// A non-member asking for videos gets the join dialog first; the video screen starts only
		// once the join has succeeded.
		shadowOf(d).clickMenuItem(SchoolDetailActivity.MENUITEM_ID_VIDEO);
		join("李四");
		awaitToast(str(R.string.tip_join_school_successed));
		Intent v = awaitStarted(d, SchoolVideoActivity.class);
		// usernum 2 counts the creator plus the new member, and join is 1 as seen from the
		// joiner's session.
		assertEquals(2, school(id, sid).getInt("usernum"));
		assertEquals(1, school(id, sid).getInt("join"));
		assertFalse(shadowOf(d).getOptionsMenu().findItem(SchoolDetailActivity.MENUITEM_ID_JOIN).isVisible());
		SchoolVideoActivity sv = Robolectric.buildActivity(SchoolVideoActivity.class, v).setup().get();
		assertTrue(shadowOf((WebView) sv.findViewById(R.id.wvActivity)).getLastLoadedUrl().endsWith("/mobile/schoolVideos.jsp?schoolid=" + id));

		// The viewer is now a member, so the teacher list opens without another join dialog.
		shadowOf(d).clickMenuItem(SchoolDetailActivity.MENUITEM_ID_TEACHER);
		SchoolTeacherActivity st = Robolectric.buildActivity(SchoolTeacherActivity.class, awaitStarted(d, SchoolTeacherActivity.class)).setup().get();
		assertTrue(shadowOf((WebView) st.findViewById(R.id.wvActivity)).getLastLoadedUrl().endsWith("/mobile/schoolTeachers.jsp?schoolid=" + id));
	}

	@Test
	public void loggedOutVisitorIsAskedToLogIn() throws Exception {
		long id = createSchool(login("张老师", "zhang@school.example"), "第一中学");
		app.setIsLoggedin(false);
		app.setUserInfo(null);
		// The school is fetched with the literal session id "null" to match the cleared login
		// state.
		SchoolDetailActivity d = open(id, "null");
		assertFalse(shadowOf(d).getOptionsMenu().findItem(SchoolDetailActivity.MENUITEM_ID_JOIN).isVisible());
		// Logged out, the teacher entry only shows a login toast and starts nothing.
		shadowOf(d).clickMenuItem(SchoolDetailActivity.MENUITEM_ID_TEACHER);
		awaitToast(str(R.string.tip_login_please));
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void sharesAndShowsTheCardWithItsJoinButton() throws Exception {
		String creator = login("张老师", "zhang@school.example");
		long id = createSchool(creator, "第一中学");
		SchoolDetailActivity own = open(id, creator);
		assertNotNull(shadowOf(own).getOptionsMenu().findItem(SchoolDetailActivity.MENUITEM_ID_SETTINGS));
		shadowOf(own).clickMenuItem(SchoolDetailActivity.MENUITEM_ID_SHARE);
		// The share item starts a chooser; the send intent with the page URL travels inside it as
		// EXTRA_INTENT.
		Intent share = shadowOf(own).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/mobile/school.jsp?schoolid=" + id));

		String sid = login("李同学", "li@school.example");
		SchoolDetailActivity d = open(id, sid);
		shadowOf(d).clickMenuItem(SchoolDetailActivity.MENUITEM_ID_QRCODE);
		SchoolInfoActivity card = Robolectric.buildActivity(SchoolInfoActivity.class, awaitStarted(d, SchoolInfoActivity.class)).setup().get();
		View v = content(card);
		// Before the second user joins, the card shows one user and one teacher, the creator, and
		// no videos.
		assertEquals("1", ((TextView) v.findViewById(R.id.tvUserCount)).getText().toString());
		assertEquals("1", ((TextView) v.findViewById(R.id.tvTeacherCount)).getText().toString());
		assertEquals("0", ((TextView) v.findViewById(R.id.tvVideoCount)).getText().toString());
		click(v, R.id.btnAction);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The card's action button opens the join dialog, which offers a cancel button besides OK.
		assertEquals(str(R.string.button_CANCEL), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		join("李四");
		awaitToast(str(R.string.tip_join_school_successed));
		// After joining, the action button is hidden and the server counts two users.
		assertEquals(View.GONE, ((Button) v.findViewById(R.id.btnAction)).getVisibility());
		assertEquals(2, school(id, sid).getInt("usernum"));
	}

	@Test
	public void joiningOnThePageHidesTheJoinMenu() throws Exception {
		long id = createSchool(login("张老师", "zhang@school.example"), "第一中学");
		SchoolDetailActivity d = open(id, login("李同学", "li@school.example"));
		// The web view's js2java bridge is the activity itself; calling its onJoin as the page
		// would hides the join item asynchronously, hence the poll below.
		assertTrue(shadowOf(d).getOptionsMenu().findItem(SchoolDetailActivity.MENUITEM_ID_JOIN).isVisible());
		((SchoolDetailActivity) shadowOf((WebView) d.findViewById(R.id.wvActivity)).getJavascriptInterface("js2java")).onJoin();
		waitUntil(() -> !shadowOf(d).getOptionsMenu().findItem(SchoolDetailActivity.MENUITEM_ID_JOIN).isVisible());
	}
}
