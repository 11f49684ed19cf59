/*
 * Exercises the My works screens through Robolectric against the stub BackendServer:
 * MyWorksActivity shows a grid of catalogs, tapping a cell starts MyWorkListActivity, and tapping
 * a row opens VideoMenuActivity, whose result the list then acts on. Helpers build each screen,
 * replay the menu's result code back into the list, and press the positive button of the latest
 * AlertDialog. The tests cover local videos saved straight into RecordVideoService, as well as
 * uploaded videos and folders brought in by SyncManager. Their rename, move-out, property edit and
 * delete are checked both on screen and through BackendServer calls.
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualazo.iteacherphone.EditOptionActivity;
import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.MyWorkListActivity;
import com.qualazo.iteacherphone.MyWorksActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.VideoMenuActivity;
import com.qualazo.iteacherphone.VideoPropertyActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

/** My works by catalog (MyWorksActivity), one catalog's list (MyWorkListActivity) with the video menu, and the sync. */
public class MyWorksTest extends CreateTestBase {

	private MyWorksActivity works() {
		MyWorksActivity w = Robolectric.buildActivity(MyWorksActivity.class).setup().get();
		// Idling the main looper lets work posted during start-up run before the grid is counted.
		shadowOf(Looper.getMainLooper()).idle();
		return w;
	}

	private static GridView catalogs(MyWorksActivity w) {
		return (GridView) w.findViewById(R.id.mineFolderGridView);
	}

	/** Opens a catalog of My works. */
	private static MyWorkListActivity open(MyWorksActivity w, int position) {
		GridView g = catalogs(w);
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
		// The cell tap must start MyWorkListActivity; started hands that screen back so later
		// helpers can read its list.
		return started(w, MyWorkListActivity.class);
	}

	private static ListView rows(MyWorkListActivity l) {
		return ((PullToRefreshListView) l.findViewById(R.id.prListView)).getRefreshableView();
	}

	/** The row at that place of the list (the list's first row is the pull-to-refresh header). */
	private static View row(MyWorkListActivity l, int index) {
		ListView lv = rows(l);
		// index counts videos from zero; one is added to skip the header, so index 0 asks the
		// adapter for position 1.
		return lv.getAdapter().getView(index + 1, null, lv);
	}

	private static void tap(MyWorkListActivity l, int index) {
		// Position and id are both shifted by one for the header, matching row.
		rows(l).performItemClick(row(l, index), index + 1, index + 1);
	}

	/** Taps a row and picks an action in the video menu; answers what the list started then (or null). */
	private static Intent menu(MyWorkListActivity l, int index, int action) {
		tap(l, index);
		Intent m = next(l, VideoMenuActivity.class);
		VideoMenuActivity menu = Robolectric.buildActivity(VideoMenuActivity.class, m).setup().get();
		menu.findViewById(action).performClick();
		// The menu screen runs for real and only its result code is fed back, with null data, so
		// the list must act on the code alone.
		shadowOf(l).receiveResult(m, shadowOf(menu).getResultCode(), null);
		// Idling lets the list's response run before the next started Intent is read; null means
		// the action started no screen, as with delete, which shows a confirmation dialog instead.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(l).getNextStartedActivity();
	}

	private static void confirm() {
		// Only the newest dialog is answered, so call this right after the action that shows it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static VideoInfo saved(String catalog, long userId) throws Exception {
		// recordVideo makes a real file, so deletion can be checked on disk; the stored title is 课
		// followed by the catalog code, so each catalog can be told apart in the list.
		String f = recordVideo(2, true);
		return new RecordVideoService(app).newCreateEx(f, null, 2, 100, System.currentTimeMillis(), catalog, "课" + catalog, "介绍", userId,
				false, 0);
	}

	@Test
	public void catalogsListAndMenuOfLocalVideos() throws Exception {
		// Two local videos in different catalogs give two grid cells, and the asserts below find
		// the 010100 catalog at cell 0.
		VideoInfo chinese = saved("010100", 0);
		saved("020100", 0);
		MyWorksActivity w = works();
		assertEquals(2, catalogs(w).getAdapter().getCount());
		MyWorkListActivity list = open(w, 0);
		assertEquals("010100", list.getIntent().getStringExtra("catalogCode"));
		assertEquals(1, rows(list).getAdapter().getCount() - 1);
		assertEquals("课010100", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("未上传", ((TextView) row(list, 0).findViewById(R.id.tvUploadFlag)).getText().toString());

		Intent play = menu(list, 0, R.id.ib_video_editor_play);
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		// Editing needs a logged-in user: before login the same menu action starts LoginActivity,
		// and after login it starts EditOptionActivity with this video.
		assertEquals(LoginActivity.class.getName(), menu(list, 0, R.id.ib_video_editor_edit).getComponent().getClassName());
		login("teacher");
		Intent edit = menu(list, 0, R.id.ib_video_editor_edit);
		assertEquals(EditOptionActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(chinese.getId(), edit.<VideoInfo>getParcelableExtra("videoInfo").getId());

		// Once confirmed, the delete removes the row and the file in the record folder, and, after
		// idling, the catalog cell that is now empty.
		assertNull(menu(list, 0, R.id.ib_video_editor_delete));
		confirm();
		assertEquals(0, rows(list).getAdapter().getCount() - 1);
		assertFalse(new File(Constants.RECORD_PATH, chinese.getFilename()).exists());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, catalogs(w).getAdapter().getCount());
	}

	private static JSONObject folder(String session) throws Exception {
		// Reads the user's first folder straight from the server, so a rename can be checked where
		// it is stored.
		return BackendServer.call("/api/user/videoFolders", new JSONObject().put("startid", 0), session).getJSONArray("list").getJSONObject(0);
	}

	@Test
	public void syncBringsFoldersAndVideosThatTheListManages() throws Exception {
		String session = login("teacher");
		// The folder and its video are made on the server only, so they reach the app solely
		// through the sync pressed below.
		long folderId = BackendServer.call("/api/user/videoFolder", new JSONObject().put("type", 0).put("catalog", "020100").put("title", "第一单元"),
				session).getLong("videofolderid");
		uploadElsewhere(session, "在文件夹里", folderId);
		MyWorksActivity w = works();
		Menu menu = ((Toolbar) w.findViewById(R.id.toolbar)).getMenu();
		// The sync item is found by its menu title rather than an id, then triggered as if tapped.
		for (int i = 0; i < menu.size(); i++) {
			if ("同步".equals(menu.getItem(i).getTitle())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		awaitToast("微课列表同步完成，正在刷新显示....");
		assertEquals(1, catalogs(w).getAdapter().getCount());

		MyWorkListActivity list = open(w, 0);
		assertEquals(1, rows(list).getAdapter().getCount() - 1); // the folder; its video is inside
		// Tapping the folder row opens it in place: the same list now shows the video inside,
		// marked as uploaded.
		tap(list, 0);
		assertEquals("在文件夹里", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("已上传", ((TextView) row(list, 0).findViewById(R.id.tvUploadFlag)).getText().toString());
		// Home inside an opened folder goes back to folder level instead of finishing the screen,
		// which is why row 0 is the folder again below.
		shadowOf(list).clickMenuItem(android.R.id.home);
		assertFalse(list.isFinishing());

		// Tapping a folder's title opens the rename dialog; the new name is checked both on the
		// server and in the row.
		row(list, 0).findViewById(R.id.tvTitle).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etNickname)).setText("第二单元");
		confirm();
		awaitToast("重命名文件夹成功!");
		assertEquals("第二单元", folder(session).getString("title"));
		assertEquals("第二单元", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());

		// Deleting the folder keeps its video: the row becomes the video itself, and the server
		// reports its folder id as 0.
		row(list, 0).findViewById(R.id.ivDel).performClick();
		confirm();
		awaitToast("删除文件夹成功!");
		assertEquals("在文件夹里", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
		// keepAlive supplies the session's user id for the video list query.
		JSONObject me = BackendServer.call("/api/user/keepAlive", new JSONObject(), session);
		JSONObject v = BackendServer.call("/api/user/getVideoListForPage", new JSONObject().put("userid", me.getLong("userid")), session)
				.getJSONArray("list").getJSONObject(0);
		assertEquals(0, v.getLong("videofolderid"));
	}

	@Test
	public void uploadedVideoIsEditedAndDeletedOnTheServer() throws Exception {
		String session = login("teacher");
		long videoId = uploadElsewhere(session, "勾股定理", 0);
		MyWorksActivity w = works();
		// The sync is started directly instead of through the toolbar; the same completion toast
		// shows when it has finished.
		com.qualazo.iteacherphone.manager.SyncManager.getManager().syncRemoteVideo();
		awaitToast("微课列表同步完成，正在刷新显示....");
		MyWorkListActivity list = open(w, 0);

		Intent property = menu(list, 0, R.id.ib_video_edit_property);
		VideoPropertyActivity p = Robolectric.buildActivity(VideoPropertyActivity.class, property).setup().get();
		((EditText) p.findViewById(R.id.etTitle)).setText("勾股定理的证明");
		// The property editor is stepped through with three presses of next before complete sends
		// the edit.
		p.findViewById(R.id.btnNext).performClick();
		p.findViewById(R.id.btnNext).performClick();
		p.findViewById(R.id.btnNext).performClick();
		p.findViewById(R.id.btnComplete).performClick();
		awaitToast("修改微课信息成功!");
		JSONObject me = BackendServer.call("/api/user/keepAlive", new JSONObject(), session);
		JSONObject query = new JSONObject().put("userid", me.getLong("userid"));
		assertEquals("勾股定理的证明", BackendServer.call("/api/user/getVideoListForPage", query, session).getJSONArray("list")
				.getJSONObject(0).getString("title"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("勾股定理的证明", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());

		// Reporting a changed file for an uploaded video must flag it for re-upload in the local
		// store.
		VideoEventManager.getManager().notifyVideoFileModified(new RecordVideoService(app).findBySdbId(videoId).getId(), 5, 4); // as the editors tell it
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new RecordVideoService(app).findBySdbId(videoId).getNeedReupload());

		Intent share = menu(list, 0, R.id.ib_video_share_to);
		// Sharing hands off through the system chooser rather than a screen of the app.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());

		// Deleting an uploaded video must remove it on the server, from the list, and from the
		// local store when looked up by server id.
		assertNull(menu(list, 0, R.id.ib_video_editor_delete));
		confirm();
		awaitToast("删除服务器端视频记录成功!");
		assertEquals(0, BackendServer.call("/api/user/getVideoListForPage", query, session).getJSONArray("list").length());
		assertEquals(0, rows(list).getAdapter().getCount() - 1);
		assertNull(new RecordVideoService(app).findBySdbId(videoId));
	}

	@Test
	public void propertyEditKeepsAPrivateVideoPrivateAndInItsFolder() throws Exception {
		String session = login("teacher");
		long folderId = BackendServer.call("/api/user/videoFolder", new JSONObject().put("type", 0).put("catalog", "0b0100").put("title", "第一单元"),
				session).getLong("videofolderid");
		long videoId = uploadElsewhere(session, "教研课", folderId);
		// The edit on the server makes the video private before the app ever sees it, so the sync
		// brings in a private video that sits inside a folder.
		BackendServer.call("/api/user/editVideo", new JSONObject().put("videoid", videoId).put("title", "教研课").put("descr", "介绍")
				.put("isprivate", 1).put("catalog", "0b0100"), session);
		MyWorksActivity w = works();
		com.qualazo.iteacherphone.manager.SyncManager.getManager().syncRemoteFolder();
		com.qualazo.iteacherphone.manager.SyncManager.getManager().syncRemoteVideo();
		awaitToast("微课列表同步完成，正在刷新显示....");
		MyWorkListActivity list = open(w, 0);
		tap(list, 0);

		Intent property = menu(list, 0, R.id.ib_video_edit_property);
		VideoPropertyActivity p = Robolectric.buildActivity(VideoPropertyActivity.class, property).setup().get();
		((EditText) p.findViewById(R.id.etTitle)).setText("教研课（一）");
		// Unlike the test above, the looper is idled after each press, so whatever a step posts
		// has run before the next press.
		for (int i = 0; i < 3; i++) {
			p.findViewById(R.id.btnNext).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		p.findViewById(R.id.btnComplete).performClick();
		awaitToast("修改微课信息成功!");
		JSONObject me = BackendServer.call("/api/user/keepAlive", new JSONObject(), session);
		JSONObject v = BackendServer.call("/api/user/getVideoListForPage", new JSONObject().put("userid", me.getLong("userid")), session)
				.getJSONArray("list").getJSONObject(0);
		assertEquals("教研课（一）", v.getString("title"));
		// The private setting, read back as limits 1, and the folder id must both survive an edit
		// made in the app that changed only the title.
		assertEquals(1, v.getInt("limits"));
		assertEquals(folderId, v.getLong("videofolderid"));
	}
}
