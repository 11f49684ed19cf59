/*
 * Tests screens reached from the Me tab: the follows screen with its followed-catalogs tab and its
 * follows and fans pages, the activities page with its switch to contributions, and the points
 * bill page. me() builds the tabs, drops the splash intent and selects the Me tab. page() reads
 * the last URL a WebView loaded.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TabHost;

import com.qualazo.iteacherphone.ActivityActivity;
import com.qualazo.iteacherphone.FollowsActivity;
import com.qualazo.iteacherphone.InsterestActivity;
import com.qualazo.iteacherphone.OrdersActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.model.bean.CatalogItem;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 9 and 11, from the Me tab: my follows, fans and followed catalogs; my activities and contributions; my points bill. */
public class MeTabTest extends VideoTestBase {
	static TabsActivity me() {
		TabsActivity t = Robolectric.buildActivity(TabsActivity.class).setup().get();
		shadowOf(t).getNextStartedActivity(); // the splash screen
		((TabHost) t.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabMines");
		return t;
	}

	static String page(android.app.Activity a, int id) {
		return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
	}

	@Test
	public void followsFansAndFollowedCatalogs() throws Exception {
		long me = login("小李");
		TabsActivity t = me();
		t.findViewById(R.id.vFollow).performClick();
		FollowsActivity f = started(t, FollowsActivity.class);
		// With no followed catalogs yet, the empty note shows once the list has loaded.
		waitUntil(() -> shown(f, R.id.tvNoInsterested));

		f.findViewById(R.id.button1).performClick();
		InsterestActivity pick = started(f, InsterestActivity.class);
		ExpandableListView list = pick.findViewById(R.id.expandableListView1);
		// Clicking the child view at group 1, child 1 selects that catalog in the interest picker.
		list.getExpandableListAdapter().getChildView(1, 1, false, null, list).performClick(); // 数学 › 初中数学
		pick.findViewById(R.id.btnOK).performClick();
		waitUntil(pick::isFinishing);
		// The picker's result is relayed with no data, and the test then waits for the follows
		// screen to list the new catalog.
		shadowOf(f).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), null);
		GridView catalogs = f.findViewById(R.id.gridView1);
		waitUntil(() -> catalogs.getCount() == 1);
		assertEquals("初中数学", ((CatalogItem) catalogs.getItemAtPosition(0)).getName());
		assertTrue(!shown(f, R.id.tvNoInsterested));

		((TabHost) f.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabPeople");
		// Both people pages carry the logged-in user's id in their URL.
		assertEquals("https://www.video-site.example/mobile/follows.jsp?userid=" + me, page(f, R.id.wvfollow));
		assertEquals("https://www.video-site.example/mobile/fans.jsp?userid=" + me, page(f, R.id.wvFans));
		f.showUser("{userid:2,nickname:'王老师',head:'',intro:''}");
		assertEquals(1, next(f, UserInfoActivity.class).getIntExtra("type", -1));
	}

	@Test
	public void activitiesContributionsAndBill() throws Exception {
		long me = login("小李");
		TabsActivity t = me();
		t.findViewById(R.id.vActivity).performClick();
		ActivityActivity a = started(t, ActivityActivity.class);
		// The title shows that the screen starts on the user's own activities.
		assertEquals("活动（我的）", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
		assertEquals("https://www.app-host.example/mobile/activity.jsp?userid=" + me, page(a, R.id.wvActivity));
		((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(ActivityActivity.MENUITEM_ID_SWITCH, 0);
		assertEquals("https://www.app-host.example/mobile/mycontribute.jsp", page(a, R.id.wvActivity));
		// The activities page can open a video just as the Home page does.
		a.showVideo(HotNewVideosTest.VIDEO);
		next(a, com.qualazo.iteacherphone.VideoDetailActivity.class);

		t.findViewById(R.id.vOrders).performClick();
		OrdersActivity o = started(t, OrdersActivity.class);
		assertEquals("https://www.app-host.example/mobile/pointlogs.jsp", page(o, R.id.wvOrders));
	}
}
