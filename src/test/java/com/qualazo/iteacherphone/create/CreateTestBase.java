package com.qualazo.iteacherphone.create;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.service.MainService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The app as TabsActivity leaves it (its folders, image loader, MainService with the managers' handlers), and shared steps. */
abstract class CreateTestBase extends ServerTest {
	private ServiceController<MainService> service;

	@Before
	public void startApp() {
		for (String d : new String[] {Constants.RECORD_PATH, Constants.TMP_PATH, Constants.PHOTO_PATH, Constants.THUMB_PATH}) {
			new File(d).mkdirs();
		}
		initImageLoader();
		service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
	}

	@After
	public void stopApp() {
		service.destroy();
	}

	/** Presses back on a build screen and confirms that the build is cancelled. */
	static void cancelBuild(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a user and keeps its session in the app as LoginActivity does; answers the session id. */
	String login(String nickname) throws Exception {
		return login(register(nickname, nickname + "@mail.example", "secret1")).getString("sessionid");
	}

	/** A video of that many seconds as the recorder writes it (a frame every 100 ms, sound or not): its file name in RECORD_PATH. */
	static String recordVideo(int seconds, boolean sound) throws Exception {
		String name = System.nanoTime() + ".mp4", tmp = Constants.TMP_PATH + "/v.mp4", pcm = Constants.TMP_PATH + "/v.pcm";
		ByteBuffer frame = ByteBuffer.allocateDirect(8 * 8 * 4);
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		FFmpegJNI.initialize264(tmp, 8, 8, 8, 8, false);
		for (int t = 0; t <= seconds * 1000; t += 100) {
			b.eraseColor(Color.rgb(t % 256, 0, 0));
			frame.clear();
			b.copyPixelsToBuffer(frame);
			FFmpegJNI.writeframe(frame, t);
		}
		FFmpegJNI.close();
		java.nio.file.Files.write(new File(pcm).toPath(), new byte[sound ? 4410 : 0]);
		FFmpegJNI.muxVideoAndPCM(pcm, tmp, Constants.RECORD_PATH + "/" + name);
		return name;
	}

	/** A video in the gallery (outside the app's folders) of that length and size, with sound. */
	static String galleryVideo(String name, long ms) throws Exception {
		File f = new File(app.getExternalFilesDir(null), name);
		f.createNewFile();
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
		return f.getPath();
	}

	/** A song on the device of that length. */
	static String song(String name, long ms) throws Exception {
		File f = new File(app.getExternalFilesDir(null), name);
		f.createNewFile();
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		return f.getPath();
	}

	/** Video and sound lengths (ms) of a video file, as the engine reads them. */
	static long[] lengths(String path) {
		Long v = new Long(0), a = new Long(0);
		FFmpegJNI.naInitSrc(path, new Integer(0), new Integer(0), v, a);
		FFmpegJNI.naReleaseSrc();
		return new long[] {v, a};
	}

	/** A video the user uploaded from another device (its thumbnail green): the file over the upload socket, then its info; answers its id. */
	static long uploadElsewhere(String session, String title, long folderId) throws Exception {
		String sourceId;
		try (Socket s = new Socket("video.lessonhub.example", 7788)) {
			OutputStream out = s.getOutputStream();
			out.write("Content-Length=4;filename=a.mp4;sourceid=\r\n".getBytes(StandardCharsets.UTF_8));
			InputStream in = s.getInputStream();
			StringBuilder line = new StringBuilder();
			for (int c; (c = in.read()) != '\n';) {
				line.append((char) c);
			}
			sourceId = line.toString().split(";")[0].substring("sourceid=".length());
			out.write(new byte[] {1, 2, 3, 4});
		}
		HttpPost post = new HttpPost("https://www.lessonhub.example/api/user/uploadVideo");
		post.setHeader("Cookie", "JSESSIONID=" + session);
		MultipartEntity e = new MultipartEntity();
		String[][] fields = {{"playUrl", "http://video.lessonhub.example/ts/" + sourceId + "/" + sourceId + ".m3u8"}, {"title", title},
				{"descr", "介绍"}, {"catalog", "020100"}, {"videofolderid", String.valueOf(folderId)}, {"duration", "5"}, {"filesize", "4"},
				{"isprivate", "0"}};
		for (String[] f : fields) {
			e.addPart(f[0], new StringBody(f[1], StandardCharsets.UTF_8));
		}
		File thumb = new File(Constants.TMP_PATH, "elsewhere.png");
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(thumb)) {
			Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.GREEN);
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		e.addPart("cbfile", new FileBody(thumb));
		post.setEntity(e);
		JSONObject r = null;
		long end = System.currentTimeMillis() + 10000;
		while (r == null || r.getInt("err") == 2 && System.currentTimeMillis() < end) { // until the socket's bytes are in
			r = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
		}
		return r.getLong("videoid");
	}

	/** Tells the views of a screen that their surfaces exist, as the window manager does once the screen shows. */
	static void surfacesCreated(Activity a) {
		for (SurfaceView v : views(a.getWindow().getDecorView(), SurfaceView.class)) {
			for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceCreated(v.getHolder());
			}
		}
	}

	static <T extends View> java.util.List<T> views(View v, Class<T> cls) {
		java.util.List<T> l = new java.util.ArrayList<T>();
		if (cls.isInstance(v)) {
			l.add(cls.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			l.addAll(views(((ViewGroup) v).getChildAt(i), cls));
		}
		return l;
	}
}
