/*
 * Tests the video search screen and provides helpers that the other video tests reuse: open the
 * screen, submit words, read the result grid, pull to refresh and open a detail page. Searches go
 * through the toolbar SearchView with submit set. Results arrive asynchronously, so tests wait on
 * the total-count label or the grid count. Pulls call the wrapper's own refresh listener, found by
 * reflection, instead of simulating touches.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.VideoSearchActivity;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 4: search videos by words and catalog, 10 a page, pull up for more; the words are kept and offered again. */
public class VideoSearchTest extends VideoTestBase {
	/** The search screen as the Home toolbar or the catalog picker opens it. */
	static VideoSearchActivity open(String catalogCode) {
		// The catalogCode extra picks the catalog searched. With "000000", videos of catalog
		// 020200 are found; in the tests below, "020000" takes in 020200 but not 010100.
		Intent i = new Intent().putExtra("selectEnabled", false).putExtra("keyString", "").putExtra("catalogCode", catalogCode);
		// setClassName with the app's package gives an explicit component, as the app's own launch
		// intents do.
		return Robolectric.buildActivity(VideoSearchActivity.class, i.setClassName("com.qualazo.iteacherphone", VideoSearchActivity.class.getName()))
				.setup().get();
	}

	/**
	 * Setting the query with submit true fires the query listener as a press of the search key
	 * does.
	 */
	static void search(VideoSearchActivity a, String words) {
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(VideoSearchActivity.MENUITEM_ID_SEARCH).getActionView()).setQuery(words, true);
	}

	static GridView results(VideoSearchActivity a) {
		return (GridView) ((PullToRefreshBase<?>) a.findViewById(R.id.gridView1)).getRefreshableView();
	}

	@SuppressWarnings("unchecked")
	private static PullToRefreshBase.OnRefreshListener2<android.view.View> refreshListener(PullToRefreshBase<?> v) throws Exception {
		// The listener field is private, so it is read by reflection. A rename of the field breaks
		// this lookup, and a listener of another type fails the cast.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		return (PullToRefreshBase.OnRefreshListener2<android.view.View>) f.get(v);
	}

	/** Pulls the list up as a user does at its end: the app's own refresh listener runs. */
	@SuppressWarnings("unchecked")
	public static void pullUp(PullToRefreshBase<?> v) throws Exception {
		refreshListener(v).onPullUpToRefresh((PullToRefreshBase<android.view.View>) v);
	}

	/** Pulls the list down as a user does at its top. */
	@SuppressWarnings("unchecked")
	public static void pullDown(PullToRefreshBase<?> v) throws Exception {
		refreshListener(v).onPullDownToRefresh((PullToRefreshBase<android.view.View>) v);
	}

	/** Searches the words and opens the first video found, as a user taps it. */
	static VideoDetailActivity openDetail(String words) {
		VideoSearchActivity s = open("000000");
		search(s, words);
		waitUntil(() -> results(s).getCount() > 0);
		// Position 0 is the first video in the grid; started() answers the detail activity
		// launched from the tap.
		results(s).performItemClick(null, 0, 0);
		return started(s, VideoDetailActivity.class);
	}

	@Test
	public void searchesByWordsPagesAndKeepsTheWords() throws Exception {
		long teacher = register("王老师").getLong("userid");
		// Twelve matching uploads exceed the page of 10. The first page therefore holds 10, and
		// one pull up brings the count to 12.
		for (int i = 1; i <= 12; i++) {
			upload(teacher, "函数第" + i + "讲", "020200");
		}
		// 古诗 does not contain 函数, so the total stays 12.
		upload(teacher, "古诗", "010100");
		VideoSearchActivity a = open("000000");
		search(a, "函数");
		waitUntil(() -> "共12条微课纪录".equals(text(a, R.id.tvTotalCount)));
		assertEquals(10, results(a).getCount());
		// The last upload, 函数第12讲, is listed first.
		assertEquals("函数第12讲", ((VideoInfo) results(a).getAdapter().getItem(0)).getTitle());
		assertTrue(shown(a, R.id.vResult));

		pullUp(a.findViewById(R.id.gridView1));
		waitUntil(() -> results(a).getCount() == 12);

		// Repeating the same words leaves a single history entry. It is checked on this screen and
		// on a newly opened one, so the words outlive the activity.
		search(a, "函数");
		for (VideoSearchActivity s : new VideoSearchActivity[] {a, open("000000")}) {
			GridView history = s.findViewById(R.id.gridView2);
			assertEquals(1, history.getCount());
			assertEquals("函数", history.getAdapter().getItem(0));
		}
	}

	@Test
	public void catalogShowsItsSubCatalogsAndEmptySearchSaysSo() throws Exception {
		long teacher = register("王老师").getLong("userid");
		upload(teacher, "方程", "020200");
		upload(teacher, "古诗", "010100");
		// Opening a parent catalog lists its sub-catalog's video 方程 without any words being typed.
		VideoSearchActivity a = open("020000");
		waitUntil(() -> "共1条微课纪录".equals(text(a, R.id.tvTotalCount)));
		assertEquals("方程", ((VideoInfo) results(a).getAdapter().getItem(0)).getTitle());

		search(a, "古诗");
		// With no match in the catalog, a toast is shown, the count reads 0, the results view
		// hides and the search history shows again.
		awaitToast("很抱歉，没有更多的搜索结果了!");
		assertEquals("共0条微课纪录", text(a, R.id.tvTotalCount));
		assertFalse(shown(a, R.id.vResult));
		assertTrue(shown(a, R.id.vSearchHistory));
	}
}
