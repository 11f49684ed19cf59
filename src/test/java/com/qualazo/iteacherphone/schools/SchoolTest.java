package com.qualazo.iteacherphone.schools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualazo.iteacherphone.ServerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stub.server.BackendServer;

/** Shared steps of the school and magazine tests: a user registered on the replacement server and logged in as the app keeps it. */
abstract class SchoolTest extends ServerTest {
	@Before
	public void startApp() {
		initImageLoader();
	}

	/** Registers the user and keeps the session and profile in the app, as LoginActivity does; returns the session id. */
	static String login(String nickname, String email) throws Exception {
		return login(register(nickname, email, "secret1")).getString("sessionid");
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the dialog's OK button (its click arrives through the main looper). */
	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View content(Activity a) {
		return a.findViewById(android.R.id.content);
	}

	/** Posts one form field as the app does (getSchool takes a plain field, not JSON). */
	static JSONObject post(String path, String field, String value, String sid) throws Exception {
		HttpPost p = new HttpPost("https://www.school-service.example" + path);
		p.setHeader("Cookie", "JSESSIONID=" + sid);
		p.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair(field, value)), "UTF-8"));
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity()));
	}

	/** Posts a picture as the multipart part "cbfile" with the given text parts (name, value, ...), as the app uploads. */
	static JSONObject upload(String path, String sid, String... parts) throws Exception {
		HttpPost p = new HttpPost("https://www.school-service.example" + path);
		p.setHeader("Cookie", "JSESSIONID=" + sid);
		MultipartEntity e = new MultipartEntity();
		for (int i = 0; i < parts.length; i += 2) {
			e.addPart(parts[i], new StringBody(parts[i + 1], StandardCharsets.UTF_8));
		}
		e.addPart("cbfile", new FileBody(new File(picture())));
		p.setEntity(e);
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity()));
	}

	/** A school made through the backend's createSchool call; returns its id. */
	static long createSchool(String sid, String title) throws Exception {
		return BackendServer.call("/api/school/createSchool", new JSONObject().put("realname", "张三").put("email", "boss@school.example")
				.put("mobile", "13800000000").put("position", "校长").put("usertype", 0).put("title", title).put("simpletitle", "")
				.put("content", "百年老校"), sid).getLong("schoolid");
	}

	/** The school as the backend (and its pages) shows it to that session. */
	static JSONObject school(long id, String sid) throws Exception {
		return post("/api/school/getSchool", "schoolid", String.valueOf(id), sid);
	}

	/** A picture file, as SetHeadPhotoActivity hands back its cropped result. */
	static String picture() throws Exception {
		File f = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}
}
