package com.qualazo.iteacherphone.groups;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qualazo.iteacherphone.MinesFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.group.GroupsActivity;
import com.qualazo.iteacherphone.service.MainService;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.BackendServer;

/** Shared steps of the group tests: the app's service (event handlers) and image loader as the app starts them, users. */
public abstract class GroupTest extends ServerTest {
	private ServiceController<MainService> service;

	@Before
	public void startApp() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app)); // as TabsActivity does
		service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
	}

	@After
	public void stopApp() {
		service.destroy();
	}

	/** A new user (registered with the backend): its login answer, sessionid included. */
	protected static JSONObject user(String name) throws Exception {
		return register(name, name + "@example.com", "secret1");
	}

	/** A call made as that user. */
	protected static JSONObject call(JSONObject u, String path, JSONObject json) throws Exception {
		return BackendServer.call(path, json, u.getString("sessionid"));
	}

	/** A new group of the owner, with those members added as the addgroupusers page adds them: its id. */
	protected static long group(JSONObject owner, String title, JSONObject... members) throws Exception {
		long id = call(owner, "/api/user/addFreeGroup", new JSONObject().put("title", title).put("info", "简介").put("catalog", "020100")
				.put("keys", "数学")).getLong("groupId");
		JSONArray ids = new JSONArray();
		for (JSONObject m : members) {
			ids.put(m.getLong("userid"));
		}
		call(owner, "/api/user/groupUser", new JSONObject().put("type", 1).put("groupid", id).put("userid", ids));
		return id;
	}

	/** My groups, opened from the Me tab. */
	protected GroupsActivity myGroups() {
		return open(GroupsActivity.class, tap(new MinesFragment(), R.id.vGroups, GroupsActivity.class));
	}

	/** The group's page, opened as the app opens it: my groups (Me tab), then its row. */
	protected GroupActivity openGroup(String title) {
		GroupsActivity groups = myGroups();
		ListView l = groups.findViewById(R.id.listView);
		waitUntil(() -> l.getAdapter().getCount() > 0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (text(l.getAdapter(), i, R.id.tvGroupName).equals(title)) {
				l.performItemClick(null, i, i);
			}
		}
		return open(GroupActivity.class, awaitStarted(app, GroupActivity.class));
	}

	/** Opens a screen with that Intent, its extras copied as Android hands them to a new screen (through a Parcel). */
	protected static <T extends Activity> T open(Class<T> c, Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return Robolectric.buildActivity(c, copy).setup().get();
	}

	/** Presses the latest dialog's button (its click goes through the main looper). */
	protected static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a view with that id in a row of the list. */
	protected static String text(ListAdapter a, int position, int id) {
		return ((TextView) a.getView(position, null, null).findViewById(id)).getText().toString();
	}

	/** A finger pulling the list down from its top (or up from its end). */
	public static void pull(PullToRefreshBase<?> v, boolean down) {
		AbsListView list = (AbsListView) v.getRefreshableView();
		for (int i = 0; i < 10; i++) { // the list's own scrolling done, then scrolled to that end
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			list.scrollListBy(down ? -list.getHeight() : list.getHeight());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		float y = down ? 10 : v.getHeight() - 10, d = (down ? 1 : -1) * 40 * v.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		float[] ys = {y, y + d, y + 10 * d, y + 10 * d};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], 50, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
