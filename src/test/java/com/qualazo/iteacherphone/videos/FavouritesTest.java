/*
 * Tests the favourites screens. MyFavsActivity groups favourites into catalog folders, and
 * FavoriteListActivity lists one folder's videos and filters them with its toolbar search. Both
 * follow changes made from a video's detail page while they stay open. The sync menu item fetches
 * favourites that were added on the server directly.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;

import com.qualazo.iteacherphone.FavoriteListActivity;
import com.qualazo.iteacherphone.MyFavsActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.components.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.BackendServer;

/** Job 8: my favourites grouped by catalog, searched inside a catalog, synced with the server. */
public class FavouritesTest extends VideoTestBase {
	static GridView folders(MyFavsActivity a) {
		return a.findViewById(R.id.favFolderGridView);
	}

	static GridView videos(FavoriteListActivity a) {
		// The grid is wrapped in a pull-to-refresh view, so the wrapper's refreshable view is the
		// GridView itself.
		return (GridView) ((PullToRefreshBase<?>) a.findViewById(R.id.gridView1)).getRefreshableView();
	}

	@Test
	public void favouritesByCatalogFollowTheDetailPage() throws Exception {
		upload(register("王老师").getLong("userid"), "勾股定理", "020200");
		login("小李");
		MyFavsActivity favs = Robolectric.buildActivity(MyFavsActivity.class).setup().get();
		assertTrue(shown(favs, R.id.tvNoFavs));

		VideoDetailActivity d = VideoSearchTest.openDetail("勾股");
		VideoDetailTest.menu(d, 4);
		awaitToast("收藏成功!");
		// The favourites screen stays open while the detail page adds the favourite, so the test
		// waits for its folder grid to update.
		waitUntil(() -> folders(favs).getCount() == 1);
		assertTrue(shown(favs, R.id.favFolderGridView));

		folders(favs).performItemClick(null, 0, 0);
		Intent i = next(favs, FavoriteListActivity.class);
		assertEquals("初中数学", i.getStringExtra("folderName"));
		FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class, i).setup().get();
		assertEquals(1, videos(list).getCount());
		SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(1).getActionView();
		search.setQuery("勾股", true);
		assertEquals(1, videos(list).getCount());
		search.setQuery("古诗", true);
		// A query that matches no title in the folder empties the grid.
		assertEquals(0, videos(list).getCount());
		search.setQuery("", false);

		// The same menu item toggles the favourite. The second tap removes it, emptying both the
		// list and the folders, and the third adds it back.
		VideoDetailTest.menu(d, 4);
		awaitToast("已取消收藏!");
		waitUntil(() -> videos(list).getCount() == 0);
		assertEquals(0, folders(favs).getCount());
		assertTrue(shown(favs, R.id.tvNoFavs));

		VideoDetailTest.menu(d, 4);
		waitUntil(() -> videos(list).getCount() == 1);
	}

	@Test
	public void syncBringsFavouritesFromTheServer() throws Exception {
		long video = upload(register("王老师").getLong("userid"), "古诗", "010100");
		login("小李");
		BackendServer.call("/api/user/collectVideo", new JSONObject().put("videoid", video).put("type", 0), app.getSessionId());
		MyFavsActivity favs = Robolectric.buildActivity(MyFavsActivity.class).setup().get();
		assertEquals(0, folders(favs).getCount());
		((Toolbar) favs.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
		waitUntil(() -> folders(favs).getCount() == 1);
		assertTrue(shown(favs, R.id.favFolderGridView));
	}
}
