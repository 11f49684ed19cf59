/*
 * Tests the Home tab. Its web page loads with the session cookie, and each JSON call the page
 * makes into HomeFragment starts the matching screen, or toasts when a closed school is refused. A
 * load error switches the page to a bundled 404 file. The toolbar test covers the search, catalog
 * and refresh items; pickCatalog is shared with ExploreTest.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.qualazo.iteacherphone.CatalogActivity;
import com.qualazo.iteacherphone.GoodTeacherActivity;
import com.qualazo.iteacherphone.HelpActivity;
import com.qualazo.iteacherphone.HomeFragment;
import com.qualazo.iteacherphone.HotVideosActivity;
import com.qualazo.iteacherphone.NewVideosActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.VideoSearchActivity;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CoursesActivity;
import com.qualazo.iteacherphone.magazine.MagazineActivity;
import com.qualazo.iteacherphone.magazine.MagazineListActivity;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: the Home tab's page and its calls into the app; the Home toolbar's search, catalog and refresh. */
public class HomeTest extends VideoTestBase {
	static final String HOME = "https://www.edu-portal.example/mobile/appHome.jsp";

	static String school(int closed, long creator) {
		// Builds a school JSON with a chosen closed flag and creator id. The tests below vary both
		// to see when a closed school may open.
		return "{schoolid:3,title:'一中',simpletitle:'一中',content:'',head:'',usernum:5,teachernum:2,videonum:9,authstatus:1,isclose:" + closed
				+ ",join:1,createdate:1700000000000,manager:{userid:" + creator + ",nickname:'校长',head:''}}";
	}

	@Test
	public void homePageOpensWhatItNames() throws Exception {
		long me = login("小李");
		TabsActivity t = Robolectric.buildActivity(TabsActivity.class).setup().get();
		HomeFragment home = (HomeFragment) t.getSupportFragmentManager().findFragmentById(R.id.tabHome);
		WebView page = t.findViewById(R.id.wvExplore);
		assertEquals(HOME, shadowOf(page).getLastLoadedUrl());
		// The page shares the app's session through a JSESSIONID cookie set for the Home URL.
		assertTrue(CookieManager.getInstance().getCookie(HOME).contains("JSESSIONID=" + app.getSessionId()));
		shadowOf(t).getNextStartedActivity(); // the splash screen
		long video = upload(register("王老师").getLong("userid"), "勾股定理", "020200");

		home.showVideo(HotNewVideosTest.VIDEO);
		assertEquals("勾股定理", next(t, VideoDetailActivity.class).<com.qualazo.iteacherphone.model.bean.VideoInfo>getParcelableExtra("videoInfo").getTitle());
		home.showUser("{userid:2,nickname:'王老师',head:'',intro:''}");
		assertEquals(1, next(t, UserInfoActivity.class).getIntExtra("type", -1));
		home.shareVideo("{videoid:" + video + ",title:'勾股定理'}");
		// Sharing starts a chooser, and the server's share count for the video reaches 1 in the
		// background.
		assertEquals(Intent.ACTION_CHOOSER, next(t, null).getAction());
		waitUntil(() -> Integer.valueOf(1).equals(videoField(video, "shares")));
		home.showColumn("{columnid:4,title:'几何',catalog:'020200',author:'王老师',intro:'',exercisenum:1,videonum:2,subscribenum:3,bigthumb:'',"
				+ "thumb:'',teachernum:1,fee:0,userid:2,saledate:0,auditdate:0,applydate:0,createdate:0,reason:'',status:2,issubscribe:0,isjoin:0}");
		assertEquals(4, next(t, CourseActivity.class).<CourseInfo>getParcelableExtra("course").getCourseId());
		home.showSchool(school(0, 99));
		SchoolInfo s = next(t, SchoolDetailActivity.class).getParcelableExtra("schoolInfo");
		assertEquals(5, s.getUserCount());
		assertEquals(9, s.getVideoCount());
		// A closed school opens for its creator but gives the closed-school toast to anyone else;
		// 99 differs from the logged-in user's id.
		home.showSchool(school(1, me));
		next(t, SchoolDetailActivity.class);
		home.showSchool(school(1, 99));
		assertEquals(t.getString(R.string.tip_school_is_closed), toast());

		Class<?>[] more = {CoursesActivity.class, MagazineListActivity.class, GoodTeacherActivity.class, SchoolsActivity.class,
				HotVideosActivity.class, NewVideosActivity.class, CatalogActivity.class, HelpActivity.class};
		for (int i = 0; i < more.length; i++) {
			// The type value indexes more: types 0 through 7 open the screens in that order.
			home.showMore("{type:" + i + "}");
			next(t, more[i]);
		}
		home.showMagazinePage("{url:'http://www.edu-portal.example/m/1.html'}");
		assertEquals("http://www.edu-portal.example/m/1.html", next(t, MagazineActivity.class).getStringExtra("urlString"));

		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", HOME);
		// After a load error the page moves to the bundled 404 asset asynchronously, so the test
		// waits for it.
		waitUntil(() -> "file:///android_asset/404.html".equals(shadowOf(page).getLastLoadedUrl()));
	}

	@Test
	public void toolbarSearchesPicksCatalogAndReloads() throws Exception {
		TabsActivity t = Robolectric.buildActivity(TabsActivity.class).setup().get();
		shadowOf(t).getNextStartedActivity(); // the splash screen
		Toolbar toolbar = t.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(TabsActivity.MENUITEM_ID_RECOMMEND_SEARCH, 0);
		Intent search = next(t, VideoSearchActivity.class);
		// A search opened from the toolbar starts with catalog code "000000".
		assertEquals("000000", search.getStringExtra("catalogCode"));

		toolbar.getMenu().performIdentifierAction(TabsActivity.MENUITEM_ID_RECOMMEND_CATALOG, 0);
		CatalogActivity catalogs = started(t, CatalogActivity.class);
		pickCatalog(catalogs, 1, 1); // 数学 › 初中数学
		assertTrue(catalogs.isFinishing());
		// The catalog screen's result is relayed to the tabs, which then open a search on the
		// picked code.
		shadowOf(t).receiveResult(catalogs.getIntent(), shadowOf(catalogs).getResultCode(), shadowOf(catalogs).getResultIntent());
		assertEquals("020200", next(t, VideoSearchActivity.class).getStringExtra("catalogCode"));

		WebView page = t.findViewById(R.id.wvExplore);
		// Loading a blank page first shows that refresh reloads the Home URL rather than the
		// current one.
		page.loadUrl("about:blank");
		toolbar.getMenu().performIdentifierAction(TabsActivity.MENUITEM_ID_RECOMMEND_REFRESH, 0);
		assertEquals(HOME, shadowOf(page).getLastLoadedUrl());
	}

	/** Taps a second-level catalog in the catalog screen's list, as a user does. */
	static void pickCatalog(Activity catalogs, int group, int child) {
		android.widget.ExpandableListView list = catalogs.findViewById(R.id.expandableListView1);
		// A group's child view is one grid that holds all of its second-level catalogs, so child
		// position 0 is passed and child picks the cell tapped.
		android.widget.GridView grid = (android.widget.GridView) list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
		grid.performItemClick(null, child, child);
	}
}
