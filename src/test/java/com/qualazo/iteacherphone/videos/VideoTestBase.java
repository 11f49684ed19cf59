package com.qualazo.iteacherphone.videos;

import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.service.MainService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stub.server.Store;
import stub.server.VideoApi;

/** The app as TabsActivity leaves it (image loader, MainService with the event managers' handlers), and shared steps. */
abstract class VideoTestBase extends ServerTest {
	private ServiceController<MainService> service;

	@Before
	public void startApp() {
		initImageLoader();
		service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
	}

	@After
	public void stopApp() {
		service.destroy();
	}

	/** Registers a user on the server; answers its login fields (userid, sessionid, ...). */
	static JSONObject register(String nickname) throws Exception {
		return register(nickname, nickname + "@mail.example", "secret1");
	}

	/** Registers a user and keeps its session in the app as LoginActivity does; answers the user id. */
	long login(String nickname) throws Exception {
		return login(register(nickname)).getLong("userid");
	}

	/** A video that user uploaded (the server's upload insert); answers its id. */
	static long upload(long userId, String title, String catalog) throws Exception {
		synchronized (Store.class) {
			return VideoApi.addVideo(userId, new JSONObject().put("title", title).put("descr", "about " + title).put("catalog", catalog)
					.put("playUrl", "http://video.lessonhub.example/ts/1/1.m3u8").put("thumbUrl", "").put("duration", 65L).put("filesize", 2048L))
					.getLong("id");
		}
	}

	/** A field of a video row on the server. */
	static Object videoField(long id, String field) {
		synchronized (Store.class) {
			return Store.table("videos").get(id).opt(field);
		}
	}
}
