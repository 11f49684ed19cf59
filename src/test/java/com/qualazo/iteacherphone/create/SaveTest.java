/*
 * Drives a fresh recording through PreviewActivity into SaveActivity's wizard, and then checks My
 * works and the stub server. preview() makes the recording, a PNG thumbnail beside it and the
 * Intent that PreviewActivity reads. saveWizard() builds on preview(): it presses Save, fills the
 * title and description and presses Next. The tests then drive the later steps through
 * pickCatalog() and dialog buttons. They read the outcome back with myWorks() and BackendServer
 * calls.
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.qualazo.iteacherphone.PreviewActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SaveActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

/** A new video previewed, then kept: its info saved in four steps into My works, and uploaded to the server. */
public class SaveTest extends CreateTestBase {
	/**
	 * Name of the recording made by the last preview() call, relative to Constants.RECORD_PATH, so
	 * a test can check the files after the activity has gone.
	 */
	private String file;

	/** The preview RecordActivity opens after a recording of 3 s. */
	private PreviewActivity preview() throws Exception {
		file = recordVideo(3, true);
		// The thumbnail shares the recording's name with .png in place of .mp4, so "a.mp4" gives
		// "a.png"; deleteInPreviewDiscardsTheRecording relies on the same pairing.
		String thumb = file.replace(".mp4", ".png");
		try (FileOutputStream o = new FileOutputStream(new File(Constants.THUMB_PATH, thumb))) {
			// A blank 32 by 24 bitmap is enough to give the preview a real image file; PNG is
			// lossless, so the quality of 100 has no effect.
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The duration of 3 matches the 3 s recording above; the catalog code and folder id are
		// the starting values the wizard later replaces.
		Intent i = new Intent(app, PreviewActivity.class).putExtra("file", file).putExtra("thumb", thumb).putExtra("duration", 3L)
				.putExtra("catalogCode", "000000").putExtra("customFolderId", 0L);
		// setup() takes the activity through its start-up lifecycle, so its buttons exist before
		// the tests click them.
		return Robolectric.buildActivity(PreviewActivity.class, i).setup().get();
	}

	/** Step 1 filled in, and the save wizard on step 2. */
	private SaveActivity saveWizard(String title) throws Exception {
		PreviewActivity preview = preview();
		preview.findViewById(R.id.btnSave).performClick();
		// Pressing Save makes the preview start SaveActivity, and that started activity is what
		// the steps below fill in.
		SaveActivity save = started(preview, SaveActivity.class);
		((EditText) save.findViewById(R.id.etTitle)).setText(title);
		((EditText) save.findViewById(R.id.etDescription)).setText("同分母分数相加");
		// Next checks step 1 first; with an empty title it shows a toast and stays on step 1, as
		// stepsCheckTitleAndLeafCatalog shows.
		save.findViewById(R.id.btnNext).performClick();
		return save;
	}

	private static void pickCatalog(SaveActivity save, int position) {
		GridView g = (GridView) save.findViewById(R.id.gvTopics);
		// The row view comes from the adapter itself, so the tap does not depend on what the grid
		// has laid out; tapping a subject replaces the grid with its children, so a second call
		// picks within it.
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
	}

	private static List<VideoInfo> myWorks() {
		List<VideoInfo> l = new ArrayList<VideoInfo>();
		// findAll fills the list it is given rather than returning one.
		new RecordVideoService(app).findAll(l, false, 0);
		return l;
	}

	@Test
	public void savedVideoIsUploaded() throws Exception {
		String session = login("teacher");
		// The session from login() is what the later BackendServer calls act as.
		SaveActivity save = saveWizard("分数的加法");
		pickCatalog(save, 1); // 数学
		// These two taps end on a leaf, so the video is stored with catalog "020100", as asserted
		// below.
		pickCatalog(save, 0); // 小学数学
		save.findViewById(R.id.btnNext).performClick();
		save.findViewById(R.id.btnCreateFolder).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etNickname)).setText("第一单元");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for this toast makes sure the server holds the folder before step 4 files the
		// video in it.
		awaitToast("文件夹创建成功!");
		save.findViewById(R.id.btnNext).performClick();
		assertEquals(View.INVISIBLE, save.findViewById(R.id.radioPrivate).getVisibility());
		save.findViewById(R.id.btnComplete).performClick();
		// Confirms the dialog that Complete opens; idling the main looper then runs the posted
		// work that finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(save.isFinishing());

		// keepAlive is used only to learn this user's id for the video list query.
		JSONObject me = BackendServer.call("/api/user/keepAlive", new JSONObject(), session);
		JSONObject query = new JSONObject().put("userid", me.getLong("userid")).put("startid", 0).put("rows", 10);
		// A one-element array lets the lambda hand its last result out, since a captured local
		// must stay effectively final.
		JSONArray[] list = new JSONArray[1];
		// The upload runs in the background, so this polls until the server lists the video and
		// the local record is flagged as uploaded; requiring both keeps the checks below from
		// seeing one side ahead of the other.
		waitUntil(() -> {
			try {
				list[0] = BackendServer.call("/api/user/getVideoListForPage", query, session).getJSONArray("list");
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so the failure is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			return list[0].length() == 1 && myWorks().get(0).getIsUpload();
		});
		JSONObject v = list[0].getJSONObject(0);
		assertEquals("分数的加法", v.getString("title"));
		assertEquals("020100", v.getString("catalog"));
		JSONObject folder = BackendServer.call("/api/user/videoFolders", new JSONObject().put("startid", 0), session).getJSONArray("list").getJSONObject(0);
		assertEquals("第一单元", folder.getString("title"));
		// The video sits in the folder created in step 3, the only one this user has.
		assertEquals(folder.getLong("videofolderid"), v.getLong("videofolderid"));
		VideoInfo local = myWorks().get(0);
		// The local record keeps the server's videoid as its sdbId.
		assertEquals(v.getLong("videoid"), local.getSdbId());
		// the file is kept under the server's source id, and the server holds the same bytes
		String sourceId = local.getFilename().replace(".mp4", "");
		assertTrue(v.getString("playUrl").endsWith("/" + sourceId + ".m3u8"));
		// The bytes read back from the server's thumbnail URL must equal the local thumbnail
		// file's bytes.
		byte[] thumb = Files.readAllBytes(new File(Constants.THUMB_PATH, local.getThumb()).toPath());
		try (InputStream in = new URL(v.getString("thumbUrl")).openStream()) {
			assertTrue(java.util.Arrays.equals(thumb, in.readAllBytes()));
		}
	}

	@Test
	public void stepsCheckTitleAndLeafCatalog() throws Exception {
		// With an empty title, step 1 refuses to move on and shows the toast.
		SaveActivity save = saveWizard("");
		assertEquals("微课名称不能为空", toast());
		ShadowToast.reset();
		((EditText) save.findViewById(R.id.etDescription)).onEditorAction(EditorInfo.IME_ACTION_DONE); // Done checks as Next does
		assertEquals("微课名称不能为空", toast());
		// Still on step 1, so the catalog grid is not there yet.
		assertNull(save.findViewById(R.id.gvTopics));
		((EditText) save.findViewById(R.id.etTitle)).setText("春晓");
		save.findViewById(R.id.btnNext).performClick();
		// A subject with children is not a leaf, so the Next below is refused.
		pickCatalog(save, 0); // 语文: not a leaf
		save.findViewById(R.id.btnNext).performClick();
		assertEquals("请设置好微课的类别后再继续...", toast());
		// The grid now shows the subject's children, so position 0 is the first of these, a leaf.
		pickCatalog(save, 0); // 小学语文
		save.findViewById(R.id.btnNext).performClick();
		// Without a login no folder can be made, so the button is hidden.
		assertEquals(View.INVISIBLE, save.findViewById(R.id.btnCreateFolder).getVisibility());
		save.findViewById(R.id.btnNext).performClick();
		// Not logged in, so Complete opens no upload dialog and the toast comes at once.
		save.findViewById(R.id.btnComplete).performClick();
		// not logged in: kept on the device only
		assertEquals("微课已保存，请从\"创作--我的作品\"中查看相关目录。", toast());
		VideoInfo v = myWorks().get(0);
		assertEquals("春晓", v.getTitle());
		assertEquals("010100", v.getCatalogCode());
		assertFalse(v.getIsUpload());
	}

	@Test
	public void deleteInPreviewDiscardsTheRecording() throws Exception {
		PreviewActivity preview = preview();
		// Delete finishes the preview and removes both the recording and its thumbnail.
		preview.findViewById(R.id.btnDelete).performClick();
		assertTrue(preview.isFinishing());
		assertFalse(new File(Constants.RECORD_PATH, file).exists());
		assertFalse(new File(Constants.THUMB_PATH, file.replace(".mp4", ".png")).exists());
	}
}
