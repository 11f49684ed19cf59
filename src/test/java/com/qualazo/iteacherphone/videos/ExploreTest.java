/*
 * Tests the Explore tab: each entry starts its screen, and the good-teacher page and the catalog
 * picker lead on to a user or a video search. A scanned QR code opens the group, user or school it
 * links to. explore() builds the tabs, drops the splash intent and switches to Explore; scan()
 * taps the scan entry and answers the scanner intent with the text read. The tab resolves that
 * text, some kinds of link through BackendServer. The last part checks that answers arriving after
 * the fragment is removed start nothing.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.CatalogActivity;
import com.qualazo.iteacherphone.ExploreFragment;
import com.qualazo.iteacherphone.GoodTeacherActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.UserSearchActivity;
import com.qualazo.iteacherphone.VideoSearchActivity;
import com.qualazo.iteacherphone.course.CoursesActivity;
import com.qualazo.iteacherphone.group.GroupInfoActivity;
import com.qualazo.iteacherphone.group.GroupSearchActivity;
import com.qualazo.iteacherphone.magazine.MagazineListActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;
import com.qualazo.zxing.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.BackendServer;

/** Job 3: the Explore tab's entries, and the group, user or school that a scanned QR code names. */
public class ExploreTest extends VideoTestBase {
	static TabsActivity explore() {
		TabsActivity t = Robolectric.buildActivity(TabsActivity.class).setup().get();
		shadowOf(t).getNextStartedActivity(); // the splash screen
		((TabHost) t.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabExplore");
		return t;
	}

	/** Scans a QR code: the scanner answers the text it read. */
	static void scan(TabsActivity t, String text) {
		t.findViewById(R.id.vScan).performClick();
		Intent scanner = next(t, CaptureActivity.class);
		// The read text travels under "result", and receiveResult delivers it to the tab as the
		// scanner's answer.
		shadowOf(t).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", text));
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		TabsActivity t = explore();
		int[] entries = {R.id.vMagazine, R.id.vSearchGroup, R.id.vSearchUser, R.id.vGoodTeacher, R.id.vSchool, R.id.vCourse};
		Class<?>[] screens = {MagazineListActivity.class, GroupSearchActivity.class, UserSearchActivity.class, GoodTeacherActivity.class,
				SchoolsActivity.class, CoursesActivity.class};
		for (int i = 0; i < entries.length; i++) {
			t.findViewById(entries[i]).performClick();
			// entries and screens pair by index, so the two arrays must stay in the same order and
			// length.
			next(t, screens[i]);
		}
		t.findViewById(R.id.vGoodTeacher).performClick();
		GoodTeacherActivity teachers = started(t, GoodTeacherActivity.class);
		assertEquals("https://www.edu-portal.example/mobile/topUser.jsp", shadowOf((WebView) teachers.findViewById(R.id.wvActivity)).getLastLoadedUrl());
		teachers.showUser("{userid:2,nickname:'王老师',head:'',intro:''}");
		// The JSON given to showUser becomes the UserInfo parcel that the user screen receives.
		assertEquals(2, next(teachers, UserInfoActivity.class).<UserInfo>getParcelableExtra("userInfo").getUserId());
		t.findViewById(R.id.vCatalog).performClick();
		CatalogActivity catalogs = started(t, CatalogActivity.class);
		HomeTest.pickCatalog(catalogs, 0, 0); // 语文 › 小学语文
		// The catalog screen's result is relayed to the tab, which then opens a video search on
		// the picked code.
		shadowOf(t).receiveResult(catalogs.getIntent(), shadowOf(catalogs).getResultCode(), shadowOf(catalogs).getResultIntent());
		assertEquals("010100", next(t, VideoSearchActivity.class).getStringExtra("catalogCode"));
	}

	@Test
	public void scannedCodesOpenGroupUserAndSchool() throws Exception {
		login("小李");
		String sid = app.getSessionId();
		long group = BackendServer.call("/api/user/addFreeGroup", new JSONObject().put("title", "初二数学组").put("info", "").put("keys", ""), sid)
				.getLong("groupId");
		long school = BackendServer.call("/api/school/createSchool", new JSONObject().put("realname", "李明").put("email", "小李@mail.example")
				.put("mobile", "13800000000").put("position", "教师").put("title", "一中"), sid).getLong("schoolid");
		upload(app.getUserInfo().getUserId(), "勾股定理", "020200");
		TabsActivity t = explore();

		scan(t, "http://www.classvideo.example/api/web/viewGroup?id=" + group);
		// Group lookups go through the server, so the test waits for the started activity before
		// reading it.
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		assertEquals("初二数学组", next(t, GroupInfoActivity.class).<GroupInfo>getParcelableExtra("group").getGroupName());
		// Extra query parameters after the id do not stop the group from being found.
		scan(t, "http://www.classvideo.example/api/web/viewGroup?id=" + group + "&from=singlemessage"); // as shared on in a chat
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		assertEquals("初二数学组", next(t, GroupInfoActivity.class).<GroupInfo>getParcelableExtra("group").getGroupName());

		scan(t, "http://www.classvideo.example/api/web/viewUser?id=7");
		// No wait is needed here: the user screen starts at once with the id taken from the link.
		Intent user = next(t, UserInfoActivity.class);
		assertEquals(7, user.getLongExtra("userId", 0));

		scan(t, "http://www.classvideo.example/mobile/school.jsp?schoolid=" + school);
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		Intent i = next(t, SchoolDetailActivity.class);
		assertEquals("一中", i.<SchoolInfo>getParcelableExtra("schoolInfo").getSchoolName());
		// The school holds the one video its creator uploaded. It is marked as joined because the
		// scanning user created it.
		assertEquals(1, i.<SchoolInfo>getParcelableExtra("schoolInfo").getVideoCount());
		assertTrue(i.getBooleanExtra("isJoined", false));

		// An unknown group id gives a failure toast. Text that matches no link, and a school link
		// without schoolid, are both toasted as the raw decoded text.
		scan(t, "http://www.classvideo.example/api/web/viewGroup?id=99");
		awaitToast("读取群信息失败!");
		scan(t, "hello");
		assertEquals("扫描二维码解码: hello", toast());
		scan(t, "http://www.classvideo.example/mobile/school.jsp"); // the schools' page, with no school
		assertEquals("扫描二维码解码: http://www.classvideo.example/mobile/school.jsp", toast());

		// the answers are slow, and the user leaves the tab before they come
		ExploreFragment f = new ExploreFragment();
		AppCompatActivity host = host(f);
		// The returned Runnable runs only after the fragment has been removed, so both held
		// lookups finish with no fragment attached.
		Runnable slowNetwork = holdTasks();
		for (String code : new String[] {"http://www.classvideo.example/api/web/viewGroup?id=" + group,
				"http://www.classvideo.example/mobile/school.jsp?schoolid=" + school}) {
			f.getView().findViewById(R.id.vScan).performClick();
			shadowOf(host).receiveResult(next(host, CaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("result", code));
		}
		host.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
		slowNetwork.run();
		// Once the fragment is gone, neither late answer may start an activity.
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
