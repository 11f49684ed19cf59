/*
 * Exercises the cart screen that gathers videos for a group post. A user picks videos in a
 * favourites or library picker, the picker finishes with a result, and the test hands that result
 * back to the cart by hand. cart() opens a cart for group 1; add() taps an entry and builds the
 * picker from the intent the cart started; pick() taps a grid cell; back() confirms and relays the
 * result. The share button then either posts the cart as a topic, which is checked in Store, or
 * refuses more than nine videos.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;

import com.qualazo.iteacherphone.CartActivity;
import com.qualazo.iteacherphone.MyFavsSelectActivity;
import com.qualazo.iteacherphone.MyVideoSelectActivity;
import com.qualazo.iteacherphone.PickLibActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;
import stub.server.Store;

/** Job 12: collect videos in the cart from favourites and the library, at most 9 a post, and post them to a group as a topic. */
public class CartTest extends VideoTestBase {
	static CartActivity cart() {
		return Robolectric.buildActivity(CartActivity.class, new Intent().setClassName("com.qualazo.iteacherphone", CartActivity.class.getName())
				.putExtra("groupId", 1L)).setup().get();
	}

	static GridView grid(Activity a, int id) {
		// The id finds a pull-to-refresh wrapper, so getRefreshableView() is needed to reach the
		// GridView inside it.
		return (GridView) ((PullToRefreshBase<?>) a.findViewById(id)).getRefreshableView();
	}

	/** Taps a video of the grid to select it, as a user does. */
	static void pick(GridView g, int position) {
		// The cell view is built fresh from the adapter, and the position is passed as both
		// position and id, so the grid's click listener runs as it would for a real tap.
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
	}

	/** Opens a picker from the cart's entry. */
	static <T extends Activity> T add(CartActivity cart, int entry, Class<T> picker) {
		cart.findViewById(entry).performClick();
		// next() takes the intent the cart just started. Building the picker from that same intent
		// lets the picker read the extras the cart set.
		return Robolectric.buildActivity(picker, next(cart, picker)).setup().get();
	}

	/** Adds the picked videos: the picker's result goes back to the cart. */
	static void back(CartActivity cart, Activity picker) {
		picker.findViewById(R.id.btnAddInto).performClick();
		assertTrue(picker.isFinishing());
		// receiveResult matches the result to the cart's request by the picker's intent. It then
		// delivers the picker's result code and data to the cart.
		shadowOf(cart).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void addsFromFavouritesAndLibrary() throws Exception {
		long teacher = register("王老师").getLong("userid");
		upload(teacher, "勾股定理", "020200");
		upload(teacher, "古诗", "010100");
		login("小李");
		VideoDetailTest.menu(VideoSearchTest.openDetail("勾股"), 4);
		awaitToast("收藏成功!");
		CartActivity cart = cart();
		cart.findViewById(R.id.vFromMine).performClick();
		Intent mine = next(cart, MyVideoSelectActivity.class);
		assertTrue(mine.getBooleanExtra("multiSelectEnabled", false));
		assertEquals(2, mine.getIntExtra("selectType", 0));

		MyFavsSelectActivity favs = add(cart, R.id.vFromFav, MyFavsSelectActivity.class);
		((GridView) favs.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		assertTrue(shown(favs, R.id.vVideoList));
		pick(grid(favs, R.id.prGridView), 0);
		assertTrue(shown(favs, R.id.vAddInto));
		back(cart, favs);
		assertEquals(1, ((GridView) cart.findViewById(R.id.gridView1)).getCount());
		assertTrue(shown(cart, R.id.vAction));

		PickLibActivity lib = add(cart, R.id.vFromLib, PickLibActivity.class);
		// The library list loads asynchronously, so the test waits until both uploaded videos are
		// listed before it picks.
		waitUntil(() -> grid(lib, R.id.gridView1).getCount() == 2);
		pick(grid(lib, R.id.gridView1), 0);
		pick(grid(lib, R.id.gridView1), 1);
		back(cart, lib);
		assertEquals(3, ((GridView) cart.findViewById(R.id.gridView1)).getCount());
	}

	@Test
	public void removingTheLastVideoHidesTheShareBar() throws Exception {
		upload(register("王老师").getLong("userid"), "勾股定理", "020200");
		login("小李");
		CartActivity cart = cart();
		PickLibActivity lib = add(cart, R.id.vFromLib, PickLibActivity.class);
		waitUntil(() -> grid(lib, R.id.gridView1).getCount() == 1);
		pick(grid(lib, R.id.gridView1), 0);
		back(cart, lib);
		assertTrue(shown(cart, R.id.vAction));
		GridView g = (GridView) cart.findViewById(R.id.gridView1);
		// Each cell's view holds its own delete button, so the cell is built from the adapter to
		// reach that button.
		g.getAdapter().getView(0, null, g).findViewById(R.id.ivDel).performClick();
		assertEquals(0, g.getCount());
		assertTrue(!shown(cart, R.id.vAction));
	}

	@Test
	public void postsTheVideosToTheGroupAsATopic() throws Exception {
		long teacher = register("王老师").getLong("userid");
		long video = upload(teacher, "勾股定理", "020200");
		login("小李");
		GroupInfo g = new GroupInfo();
		g.setId(BackendServer.call("/api/user/addFreeGroup", new JSONObject().put("title", "初二数学组"), app.getSessionId()).getLong("groupId"));
		g.setGroupName("初二数学组");
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("group", g)).setup().get();
		((Toolbar) group.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Menu.FIRST + 1, 0);
		// The group toolbar's menu item started the cart; started() turns that intent into a live
		// activity.
		CartActivity cart = started(group, CartActivity.class);
		PickLibActivity lib = add(cart, R.id.vFromLib, PickLibActivity.class);
		waitUntil(() -> grid(lib, R.id.gridView1).getCount() == 1);
		pick(grid(lib, R.id.gridView1), 0);
		back(cart, lib);

		cart.findViewById(R.id.btnShare).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.etNickname)).setText("这节课不错");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Posting runs in the background: the cart finishes first, and only later does the topic's
		// video row appear in Store.
		waitUntil(cart::isFinishing);
		waitUntil(() -> {
			synchronized (Store.class) {
				return Store.table("topic_attrs").where("videoid", video).size() == 1;
			}
		});
		synchronized (Store.class) {
			assertEquals("这节课不错", Store.table("topics").first("groupid", g.getId()).getString("info"));
		}
	}

	@Test
	public void refusesMoreThanNine() throws Exception {
		long teacher = register("王老师").getLong("userid");
		for (int i = 0; i < 10; i++) {
			upload(teacher, "第" + i + "讲", "020200");
		}
		login("小李");
		CartActivity cart = cart();
		PickLibActivity lib = add(cart, R.id.vFromLib, PickLibActivity.class);
		waitUntil(() -> grid(lib, R.id.gridView1).getCount() == 10);
		for (int i = 0; i < 10; i++) {
			pick(grid(lib, R.id.gridView1), i);
		}
		back(cart, lib);
		cart.findViewById(R.id.btnShare).performClick();
		// Ten picked videos get through the picker, but the share button refuses them with a toast
		// and the cart stays open.
		assertEquals("一次分享不能超过9个!", toast());
		assertTrue(!cart.isFinishing());
	}
}
