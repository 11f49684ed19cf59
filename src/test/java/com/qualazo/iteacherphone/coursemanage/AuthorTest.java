package com.qualazo.iteacherphone.coursemanage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.service.MainService;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of this package's tests: the app's services as TabsActivity leaves them, and an author logged in as LoginActivity does. */
public abstract class AuthorTest extends ServerTest {

	@Before
	public void startApp() {
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		initImageLoader();
		MapManager.getInstance().clear(); // the cache of the last test's course
	}

	/** Registers a user and logs the app in as that user; answers the session id. */
	protected String login(String nickname) throws Exception {
		return login(register(nickname, nickname.hashCode() + "@mail.example", "secret1")).getString("sessionid");
	}

	protected static String register(String nickname) throws Exception {
		return register(nickname, nickname.hashCode() + "@mail.example", "secret1").getString("sessionid");
	}

	protected static JSONObject call(String path, String sid, Object... kv) throws Exception {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			j.put((String) kv[i], kv[i + 1]);
		}
		return BackendServer.call(path, j, sid);
	}

	/** Posts a multipart call as the app does (form parts, and cbfile: a picture); answers the JSON reply. */
	protected static JSONObject upload(String path, String sid, Object... kv) throws Exception {
		org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost("https://www.server.example" + path);
		post.setHeader("Cookie", "JSESSIONID=" + sid);
		org.apache.http.entity.mime.MultipartEntity e = new org.apache.http.entity.mime.MultipartEntity();
		for (int i = 0; i < kv.length; i += 2) {
			e.addPart((String) kv[i], new org.apache.http.entity.mime.content.StringBody(String.valueOf(kv[i + 1]), java.nio.charset.StandardCharsets.UTF_8));
		}
		e.addPart("cbfile", new org.apache.http.entity.mime.content.FileBody(png(RuntimeEnvironment.getApplication().getCacheDir() + "/part.png")));
		post.setEntity(e);
		return new JSONObject(org.apache.http.util.EntityUtils.toString(new org.apache.http.impl.client.DefaultHttpClient().execute(post).getEntity()));
	}

	/** A video of the session's user, uploaded as the app uploads one (the upload socket, then uploadVideo); its id. */
	protected static long video(String sid, String title) throws Exception {
		String source;
		try (java.net.Socket so = new java.net.Socket("video.lessonhub.example", 7788)) {
			so.getOutputStream().write("Content-Length=4;filename=v.mp4;sourceid=\r\n".getBytes());
			java.io.InputStream in = so.getInputStream();
			StringBuilder b = new StringBuilder();
			for (int c; (c = in.read()) != '\n';) {
				b.append((char) c);
			}
			source = b.toString().replaceAll("sourceid=([^;]*);.*", "$1").trim();
			so.getOutputStream().write(new byte[] {1, 2, 3, 4});
		}
		for (int i = 0;; i++) { // the socket's bytes are counted once the server has closed it
			JSONObject r = upload("/api/user/uploadVideo", sid, "playUrl", "/ts/" + source + "/" + source + ".m3u8", "title", title, "descr", "",
					"catalog", "020200", "videofolderid", 0, "duration", 60, "filesize", 4, "isprivate", 0);
			if (r.getInt("err") == 0 || i == 50) {
				return r.getLong("videoid");
			}
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(String text) {
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	/** Types into the last dialog's EditText (by id) and presses its positive button. */
	protected static void answerDialog(int editId, String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (editId != 0) {
			((TextView) d.findViewById(editId)).setText(text);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an entry of the Create tab (CreateFragment) and answers the screen it starts. */
	protected static Intent fromCreateTab(int id) {
		android.support.v7.app.AppCompatActivity tabs = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
		com.qualazo.iteacherphone.CreateFragment tab = new com.qualazo.iteacherphone.CreateFragment();
		tabs.getSupportFragmentManager().beginTransaction().add(tab, "tabCreate").commitNow();
		tab.getView().findViewById(id).performClick();
		return started(tabs);
	}

	protected static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static View row(AbsListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A small PNG file, as the camera, the gallery or the picture editor leaves one. */
	protected static java.io.File png(String path) throws Exception {
		java.io.File f = new java.io.File(path);
		f.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Answers a gallery pick started by the screen, then the picture editor it starts, as those screens would. */
	protected static void pickPicture(Activity a) throws Exception {
		Intent pick = started(a);
		assertTrue(pick.getAction(), Intent.ACTION_PICK.equals(pick.getAction()));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png(a.getCacheDir() + "/pick.png"))));
		Intent edit = started(a);
		png(edit.getStringExtra("outFilePath"));
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
	}
}
