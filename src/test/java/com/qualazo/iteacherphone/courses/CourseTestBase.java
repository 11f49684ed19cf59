package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CoursesActivity;
import com.qualazo.iteacherphone.manager.GetUserInfoManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.service.MainService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.BackendServer;
import stub.server.Store;
import stub.server.VideoApi;

/**
 * The app as the launcher leaves it (MainService with the event managers' handlers, the image loader, no knowledge map
 * cached), a teacher who builds a course through the management calls, and shared steps.
 */
public abstract class CourseTestBase extends ServerTest {
	private ServiceController<MainService> service;
	/** The teacher's session and user id. */
	protected String teacher;
	protected long teacherId;

	@Before
	public void startApp() throws Exception {
		service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		initImageLoader();
		MapManager.getInstance().clear();
		JSONObject t = register("王老师", "wang@school.example", "secret1");
		teacher = t.getString("sessionid");
		teacherId = t.getLong("userid");
	}

	@After
	public void stopApp() {
		service.destroy();
		GetUserInfoManager.getManager().destroy();
	}

	/** Registers a learner and logs in through LoginActivity as a user does; answers the user id. */
	protected long loginLearner() throws Exception {
		long id = register("小明", "ming@school.example", "secret1").getLong("userid");
		loginOnScreen("ming@school.example", "secret1");
		return id;
	}

	/** A management call of the teacher (JSON field named after the call); asserts err 0. */
	protected JSONObject manage(String call, Object... kv) throws Exception {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			j.put((String) kv[i], kv[i + 1]);
		}
		JSONObject r = BackendServer.call("/api/column/" + call, j, teacher);
		assertEquals(call + " " + r, 0, r.getInt("err"));
		return r;
	}

	/** A course the teacher creates, prices (fen) and applies to sell, which the backend's audit then puts on sale. */
	protected long course(String title, String catalog, int fee) throws Exception {
		long id = manage("addColumn", "title", title, "intro", title + "的简介", "catalog", catalog).getLong("columnid");
		if (fee > 0) {
			manage("editColumn", "type", 2, "columnid", id, "info", fee);
		}
		manage("editColumn", "type", 3, "columnid", id, "info", 1);
		synchronized (Store.class) {
			Store.table("columns").get(id).put("status", 2).put("saledate", System.currentTimeMillis());
		}
		return id;
	}

	protected long topic(long course, String title) throws Exception {
		return manage("topic", "type", 0, "columnid", course, "title", title).getLong("ktopicid");
	}

	/** A knowledge point under the topic (0: the default one), after the given upstream points ("id,id"). */
	protected long point(long course, String title, long topic, String base) throws Exception {
		JSONObject j = manage("addKnowledge", "columnid", course, "title", title, "catalog", "020100", "ktopicid", topic, "base", base);
		return j.getLong("knowledgeid");
	}

	/** A video the teacher uploaded, put into the course with its points ("id;id"), free or not. */
	protected long video(long course, String title, boolean free, String points) throws Exception {
		long id;
		synchronized (Store.class) {
			id = VideoApi.addVideo(teacherId, new JSONObject().put("title", title).put("descr", title + "的讲解").put("catalog", "020100")
					.put("playUrl", "http://www.server.example/ts/" + title + ".m3u8").put("duration", 90000)).getLong("id");
		}
		manage("addColumnVideo", "videoid", id, "columnid", course, "knowledges", points, "ind", 0);
		manage("editColumnVideo", "videoid", id, "columnid", course, "type", 2, "info", free ? 1 : 0);
		return id;
	}

	/** An exercise (a picture, as the author uploads it) in the paper, on the points ("id;id"), with a text answer. */
	protected long exercise(long course, long paper, int number, String points) throws Exception {
		long id = multipart("addExam", "columnid", course, "paperid", paper, "qnum1", number, "qnum2", 1, "type", 1, "knowledges", points)
				.getLong("examid");
		multipart("uploadAnswerImg", "examid", id, "text", "答案" + number);
		return id;
	}

	/** A 1 x 1 picture. */
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	/** A multipart management call of the teacher with a picture as cbfile (but for a text answer); asserts err 0. */
	protected JSONObject multipart(String call, Object... kv) throws Exception {
		HttpPost p = new HttpPost("https://www.server.example/api/column/" + call);
		p.setHeader("Cookie", "JSESSIONID=" + teacher);
		MultipartEntity m = new MultipartEntity();
		boolean text = false;
		for (int i = 0; i < kv.length; i += 2) {
			m.addPart((String) kv[i], new StringBody(String.valueOf(kv[i + 1]), java.nio.charset.Charset.forName("UTF-8")));
			text |= kv[i].equals("text");
		}
		if (!text) {
			m.addPart("cbfile", new InputStreamBody(new ByteArrayInputStream(PNG), "q.png"));
		}
		p.setEntity(m);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpProtocolParams.setUseExpectContinue(client.getParams(), false); // no 3 s wait for a "100 Continue"
		JSONObject r = new JSONObject(EntityUtils.toString(client.execute(p).getEntity()));
		assertEquals(call + " " + r, 0, r.getInt("err"));
		return r;
	}

	/** A form post to the server in the app's session, as the app's tasks send it; answers the body. */
	protected String post(String path, String... kv) throws Exception {
		HttpPost p = new HttpPost("https://www.courses.example" + path);
		p.setHeader("Cookie", "JSESSIONID=" + app.getSessionId());
		List<NameValuePair> l = new ArrayList<>();
		for (int i = 0; i < kv.length; i += 2) {
			l.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		p.setEntity(new UrlEncodedFormEntity(l, "UTF-8"));
		return EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity());
	}

	/** The course as the courses home page hands it to the app (js2java.showColumn), opened in CourseActivity. */
	protected CourseActivity openCourse(String title) throws Exception {
		CoursesActivity home = Robolectric.buildActivity(CoursesActivity.class).setup().get();
		JSONObject list = new JSONObject(post("/api/column/searchColumn", "page", "1", "rows", "10", "key", title, "catalog", "000000"));
		home.showColumn(list.getJSONArray("list").getJSONObject(0).toString());
		return mapLoaded(started(app, CourseActivity.class));
	}

	/** Waits until the course screen's knowledge map has loaded (its progress dialog closes). */
	protected static CourseActivity mapLoaded(CourseActivity c) {
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && owner(d) == c));
		return c;
	}

	private static Context owner(Dialog d) {
		Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c;
	}

	/** Builds a screen from the extras its caller passes. */
	protected static <T extends Activity> T open(Class<T> cls, Bundle extras) {
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras)).setup().get();
	}
}
