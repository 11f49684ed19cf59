/*
 * Tests that UploadManager resumes a broken upload from where the stub server stopped. The test
 * stores a record with newCreateEx and registers the listener. It starts the upload and stops it
 * after some progress, then checks the partial file on the server. It starts again and checks that
 * one complete upload exists and that the record is marked. The listener's callbacks write the
 * three fields, and waitUntil polls them from the test.
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.interfaces.OnUploadListener;
import com.qualazo.iteacherphone.manager.UploadManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stub.server.Store;

/** UploadManager: the file over the resumable socket, then the video's info to the server. */
public class UploadTest extends CreateTestBase {
	/**
	 * Last byte count reported by onUploadProgress.
	 */
	private long uploaded;
	private String error;
	private VideoInfo done;

	/**
	 * The callbacks only store what they get, so each wait below keys on one of the fields.
	 */
	private final OnUploadListener listener = new OnUploadListener() {
		@Override
		public void onUploadProgress(int vid, String catalogCode, long uploadedSize, long totalSize) {
			uploaded = uploadedSize;
		}

		@Override
		public void onUploadSuccessed(VideoInfo videoInfo) {
			done = videoInfo;
		}

		@Override
		public void onUploadError(int vid, String catalogCode, String e) {
			// The prefix keeps error non-null even when no message is passed, since "broken: " +
			// null gives "broken: null".
			error = "broken: " + e;
		}
	};

	private static List<JSONObject> uploads() {
		synchronized (Store.class) {
			// Reads the stub server's uploads table under the Store class lock, the same lock
			// other tests take around Store.
			return Store.table("uploads").all();
		}
	}

	@Test
	public void brokenUploadGoesOnFromTheServersPosition() throws Exception {
		login("teacher");
		// A 60 s recording gives a file large enough to stop the upload before it ends.
		String file = recordVideo(60, true);
		try (FileOutputStream o = new FileOutputStream(new File(Constants.THUMB_PATH, "t.png"))) {
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		File local = new File(Constants.RECORD_PATH, file);
		byte[] bytes = Files.readAllBytes(local.toPath());
		VideoInfo v = new RecordVideoService(app).newCreateEx(file, "t.png", 60, local.length(), System.currentTimeMillis(), "020100",
				"分数", "介绍", app.getUserInfo().getUserId(), false, 0);
		UploadManager.getManager().registerListener(listener);
		UploadManager.getManager().toUpload(v, null, false);
		// Waits until more than 1 KiB has gone, so the server holds a partial file.
		waitUntil(() -> uploaded > 1024);
		UploadManager.getManager().stopUploadThread(v.getId());
		// Stopping the thread reports an error; waiting for it makes sure the first attempt is
		// over.
		waitUntil(() -> error != null);
		long held = new File(uploads().get(0).getString("file")).length();
		// The server's file must be partial: more than 0 bytes and fewer than the whole recording.
		assertTrue(held > 0 && held < bytes.length);

		UploadManager.getManager().toUpload(v, null, false);
		waitUntil(() -> done != null);
		// Only one upload entry exists, so the second call continued the first one instead of
		// starting anew.
		assertEquals(1, uploads().size());
		JSONObject u = uploads().get(0);
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(u.getString("file")).toPath())));
		// After upload, the record's file is named after the server's sourceid.
		assertEquals(u.getString("sourceid") + ".mp4", done.getFilename());
		VideoInfo saved = new RecordVideoService(app).findById(v.getId());
		assertTrue(saved.getIsUpload());
		synchronized (Store.class) {
			assertNotNull(Store.table("videos").get(saved.getSdbId()));
		}
	}
}
