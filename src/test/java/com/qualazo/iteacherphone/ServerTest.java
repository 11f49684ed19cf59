package com.qualazo.iteacherphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.City;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

/** Base of the tests that reach the backend: the replacement server runs, empty at the start of each test; and the steps all areas share. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected static BaseApplication app;

	@Before
	public void startServer() throws Exception {
		BackendServer.start();
		BackendServer.reset();
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** The app sends its calls, with the session and the user's data, over HTTPS only. */
	@After
	public void noCallInClear() {
		assertEquals("calls over plain HTTP", "[]", BackendServer.cleartextCalls.toString());
	}

	/** The image loader, set up as TabsActivity does at the app's start. */
	protected static void initImageLoader() {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}

	/** Registers a user on the server; answers its login fields (userid, sessionid, ...). */
	protected static JSONObject register(String nickname, String email, String password) throws Exception {
		return BackendServer.call("/api/user/register", new JSONObject().put("nickname", nickname).put("email", email).put("password", password), null);
	}

	/** The app logged in with that login answer, kept as LoginActivity keeps it; answers it. */
	protected static JSONObject login(JSONObject u) throws Exception {
		UserInfo info = new UserInfo();
		info.setUserId(u.getLong("userid"));
		info.setNickname(u.getString("nickname"));
		info.setEmail(u.getString("email"));
		info.setMobile(u.getString("mobile"));
		info.setHead(u.getString("head"));
		info.setBirthday(u.getString("birthday"));
		info.setRealname(u.getString("realname"));
		info.setSex(u.getInt("sex"));
		info.setPoints(u.getLong("point"));
		app.setUsername(u.getString("username"));
		app.setSessionId(u.getString("sessionid"));
		app.setUserInfo(info);
		app.setIsLoggedin(true);
		return u;
	}

	/** Logs in through LoginActivity as a user does. */
	protected static LoginActivity loginOnScreen(String username, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.username, username);
		type(a, R.id.password, password);
		a.findViewById(R.id.login).performClick();
		waitUntil(a::isFinishing);
		return a;
	}

	/** Runs the main looper (where AsyncTasks and threads post back) until the condition holds; fails after 30 s. */
	protected static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; last toast: " + toast());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Holds the AsyncTasks started from now on, as a slow network would; the answer runs them to their end and what they post back. */
	protected static Runnable holdTasks() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return () -> {
			ShadowPausedAsyncTask.overrideExecutor(null);
			for (Runnable r : held) {
				Thread t = new Thread(r);
				t.start();
				try {
					t.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		};
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the latest toast reads that text. */
	protected static void awaitToast(String text) {
		waitUntil(() -> text.equals(toast()));
	}

	/** Does the action, waits for the toast that follows (a task posts it back to the main looper) and answers its text. */
	protected static String toastAfter(Runnable action) {
		int n = ShadowToast.shownToastCount();
		action.run();
		waitUntil(() -> ShadowToast.shownToastCount() > n);
		return toast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return shown(a.findViewById(id));
	}

	protected static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The Intent the app started last (after the main looper ran), checked to name that class (if one is given). Robolectric
	 * keeps one list of started screens for the app: from names the screen (or the app) that started it.
	 */
	protected static Intent next(ContextWrapper from, Class<?> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + i, i != null && (cls == null || i.getComponent().getClassName().equals(cls.getName())));
		return i;
	}

	/** Waits until a screen has been started (from a background job), checked to be of that class; answers its Intent. */
	protected static Intent awaitStarted(ContextWrapper from, Class<?> cls) {
		Intent[] i = new Intent[1];
		waitUntil(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue("started " + i[0] + ", not " + cls.getSimpleName(), i[0].getComponent().getClassName().equals(cls.getName()));
		return i[0];
	}

	/** The screen started last, built from its Intent. */
	protected static <T extends Activity> T started(ContextWrapper from, Class<T> cls) {
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	/** Taps the city in CitiesActivity's list: in the province's group, its grid's entry of that name. */
	protected static void pickCity(CitiesActivity cities, String province, String city) {
		ExpandableListView lv = cities.findViewById(R.id.expandableListView1);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			GridView grid = province.equals(ad.getGroup(g)) ? (GridView) ad.getChildView(g, 0, true, null, lv) : null;
			for (int i = 0; grid != null && i < grid.getCount(); i++) {
				if (city.equals(((City) grid.getItemAtPosition(i)).getName())) {
					grid.performItemClick(null, i, i);
					return;
				}
			}
		}
		throw new AssertionError(province + " " + city + " not offered");
	}

	/** The tab's fragment in a host activity's content, as TabsActivity shows it. */
	protected static AppCompatActivity host(Fragment f) {
		AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "tab").commitNow();
		return a;
	}

	/** Taps an entry of a tab and answers the screen it starts, which must be of that class. */
	protected static Intent tap(Fragment f, int id, Class<?> cls) {
		AppCompatActivity a = host(f);
		f.getView().findViewById(id).performClick();
		return awaitStarted(a, cls);
	}
}
