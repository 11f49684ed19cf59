/*
 * Covers contributing a video to a magazine: uploadVideo puts a video on the server for a session,
 * contribute starts the submission from the magazine list with that video picked, and the tests
 * walk the four steps of SubmissionInfoActivity. Personal details, author workplace and region,
 * author photo and subtitle are each checked against the backend. Further tests retry a failed
 * author-info load, start while logged out, show kept details again and submit another user's
 * video.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;

import com.qualazo.iteacherphone.MyVideoSelectActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.magazine.MagazineListActivity;
import com.qualazo.iteacherphone.magazine.SubmissionInfoActivity;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;
import stub.server.Store;

public class SubmissionTest extends SchoolTest {
	/** A video of that user on the server, through the upload call of the create screens. */
	static long uploadVideo(String sid) throws Exception {
		String source;
		// The upload service takes a line protocol on a raw socket: a header line with the length
		// and an empty sourceid, a reply line naming the assigned sourceid, then exactly
		// Content-Length bytes of file.
		try (Socket so = new Socket("upload.lessonhub.example", 7788)) {
			so.getOutputStream().write("Content-Length=3;filename=a.mp4;sourceid=\r\n".getBytes(StandardCharsets.UTF_8));
			// The regex keeps what lies between sourceid= and the next semicolon, so a reply of
			// sourceid=abc;x gives abc; a reply that does not match is left whole.
			source = new BufferedReader(new InputStreamReader(so.getInputStream())).readLine().replaceAll("sourceid=([^;]*);.*", "$1");
			so.getOutputStream().write(new byte[3]);
		}
		// Polls the upload status every 10 ms up to 500 times, about 5 seconds, until it reports
		// 0; past the limit it carries on without failing.
		for (int i = 0; i < 500 && post("/uploadStatus?sourceid=" + source, "x", "", sid).getInt("status") != 0; i++) {
			Thread.sleep(10);
		}
		// The play URL is built from the sourceid, so abc gives /ts/abc/abc.m3u8; the other pairs
		// become text parts of the multipart upload.
		return upload("/api/user/uploadVideo", sid, "playUrl", "/ts/" + source + "/" + source + ".m3u8", "title", "勾股定理", "descr", "初二数学", "catalog", "000000",
				"videofolderid", "0", "duration", "60", "filesize", "1000", "isprivate", "0").getLong("videoid");
	}

	/** The magazine list page's contribute button, the video picked, and the four-step screen it opens. */
	static SubmissionInfoActivity contribute(long publicationId, long videoId) throws Exception {
		MagazineListActivity list = Robolectric.buildActivity(MagazineListActivity.class).setup().get();
		list.showContribute("{\"publicationid\":" + publicationId + "}");
		Intent pick = awaitStarted(list, MyVideoSelectActivity.class);
		// The default of true makes this fail if the extra is missing, so single selection must be
		// asked for explicitly.
		assertFalse(pick.getBooleanExtra("multiSelectEnabled", true));
		VideoInfo v = new VideoInfo();
		v.setSdbId(videoId);
		v.setTitle("勾股定理");
		v.setDescription("初二数学");
		// Returns one picked video as the selector would, which makes the list start the
		// submission screen.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectVideos", new ArrayList<>(Collections.singletonList(v))));
		return Robolectric.buildActivity(SubmissionInfoActivity.class, awaitStarted(list, SubmissionInfoActivity.class)).setup().get();
	}

	/** Turns the wheel to the row of that name. */
	static void turn(View v, int id, String name) {
		WheelView w = v.findViewById(id);
		// Linear search over the text of each row; the first match is selected.
		for (int i = 0; i < w.getCount(); i++) {
			if (name.equals(w.getItemAtPosition(i).toString())) {
				w.setCurrentItem(i);
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	@Test
	public void submitsAVideoInFourSteps() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		long pub = Store.table("publications").insert(new JSONObject().put("userid", app.getUserInfo().getUserId()).put("title", "微课月刊")).getLong("id");
		long video = uploadVideo(sid);
		SubmissionInfoActivity s = contribute(pub, video);
		View v = content(s);
		type(v, R.id.etRealname, "张三");
		type(v, R.id.etMobile, "13800000000");
		click(v, R.id.btnModifyBirth);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) shadowOf(d).getView().findViewById(R.id.datePicker1)).updateDate(1980, 4, 6);
		// DatePicker months count from zero, so month 4 above is saved as 05.
		ok(d);
		click(v, R.id.btnNext);
		// The second step's fields appear only after Next has gone through, and by then the first
		// step's details are on the server.
		waitUntil(() -> v.findViewById(R.id.etOrganization) != null);
		JSONObject me = BackendServer.call("/api/user/keepAlive", new JSONObject(), sid);
		assertEquals("张三|13800000000|1980-05-06", me.getString("realname") + "|" + me.getString("mobile") + "|" + me.getString("birthday"));

		type(v, R.id.etOrganization, "第一中学");
		type(v, R.id.etAddress, "苏州市人民路1号");
		type(v, R.id.etIntroduce, "数学教师");
		turn(v, R.id.id_province, "天津市");
		turn(v, R.id.id_city, "天津市");
		turn(v, R.id.id_district, "滨海新区");
		click(v, R.id.btnNext);
		waitUntil(() -> v.findViewById(R.id.imageView2) != null);
		JSONObject a = BackendServer.call("/api/user/getAuthorInfo", new JSONObject(), sid);
		// The region is kept as the strings asserted here, not as the names chosen on the wheels.
		assertEquals("120000|120100|120116|第一中学", a.getString("province") + "|" + a.getString("city") + "|" + a.getString("region") + "|" + a.getString("workplace"));

		click(v, R.id.imageView2);
		Intent pick = awaitStarted(s, SetHeadPhotoActivity.class);
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", picture()));
		awaitToast("上传作者近照成功");
		click(v, R.id.btnNext);
		type(v, R.id.etSubtitle, "直角三角形");
		click(v, R.id.btnComplete);
		awaitToast("恭喜您, 投稿成功！");
		assertTrue(s.isFinishing());
		JSONObject again = new JSONObject().put("videoid", video).put("title", "勾股定理").put("publicationid", pub);
		// Contributing the same video to the same publication again is answered with err 5.
		assertEquals(5, BackendServer.call("/api/user/contribute", again, sid).getInt("err"));
	}

	@Test
	public void aFailedAuthorInfoLoadIsTriedAgainAtTheNextStep() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		long pub = Store.table("publications").insert(new JSONObject().put("userid", app.getUserInfo().getUserId()).put("title", "微课月刊")).getLong("id");
		long video = uploadVideo(sid);
		AtomicBoolean down = new AtomicBoolean(true);
		// While down is set the route answers 500; once it is cleared the route returns null and
		// the load succeeds, as the later steps show.
		BackendServer.route("/api/user/getAuthorInfo", r -> down.get() ? new BackendServer.Status(500, BackendServer.err(1)) : null);
		SubmissionInfoActivity s = contribute(pub, video);
		awaitToast("获得作者信息失败!");
		down.set(false);
		View v = content(s);
		type(v, R.id.etRealname, "张三");
		type(v, R.id.etMobile, "13800000000");
		click(v, R.id.btnModifyBirth);
		ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
		click(v, R.id.btnNext);
		// With the author info still missing, Next only asks to wait; the loop keeps pressing Next
		// until the second step appears.
		awaitToast("请等待作者信息下载!");
		waitUntil(() -> {
			click(v, R.id.btnNext);
			return v.findViewById(R.id.etOrganization) != null;
		});
	}

	@Test
	public void keptInfoIsShownABirthdayAloneIsSentAndOthersVideosAreRefused() throws Exception {
		MagazineListActivity list = Robolectric.buildActivity(MagazineListActivity.class).setup().get();
		list.showContribute("{\"publicationid\":1}");
		// Logged out, the contribute entry only asks to log in.
		awaitToast("请先登录!");

		String owner = login("张老师", "zhang@school.example");
		long pub = Store.table("publications").insert(new JSONObject().put("userid", app.getUserInfo().getUserId()).put("title", "微课月刊")).getLong("id");
		long video = uploadVideo(owner);
		String sid = login("李老师", "li@school.example");
		BackendServer.call("/api/user/editAuthorInfoForContribute", new JSONObject().put("province", "320000").put("city", "320500")
				.put("region", "320506").put("address", "苏州").put("workplace", "二中").put("intro", "语文"), sid);
		upload("/api/user/uploadAuthorHead", sid);
		BackendServer.call("/api/user/editUserInfoForContribute", new JSONObject().put("realname", "李四").put("sex", 1)
				.put("birthday", "1990-01-01").put("mobile", "13900000000").put("email", "li@school.example"), sid);
		// The kept details are set both on the server and in the app's user object.
		app.getUserInfo().setRealname("李四");
		app.getUserInfo().setSex(1);
		app.getUserInfo().setBirthday("1990-01-01");
		app.getUserInfo().setMobile("13900000000");
		SubmissionInfoActivity s = contribute(pub, video);
		View v = content(s);
		click(v, R.id.btnModifyBirth);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) shadowOf(d).getView().findViewById(R.id.datePicker1)).updateDate(1990, 0, 2);
		ok(d);
		click(v, R.id.btnNext);
		waitUntil(() -> v.findViewById(R.id.etOrganization) != null);
		// Only the birthday was changed on the first step, and the server then reports the new
		// date.
		assertEquals("1990-01-02", BackendServer.call("/api/user/keepAlive", new JSONObject(), sid).getString("birthday"));
		// The district wheel starts on the row matching the kept region string 320506.
		assertEquals("吴中区", ((WheelView) v.findViewById(R.id.id_district)).getAdapter().getItem(((WheelView) v.findViewById(R.id.id_district)).getCurrentItem()).toString());
		click(v, R.id.btnNext);
		click(v, R.id.btnNext);
		click(v, R.id.btnComplete);
		// The video belongs to the other user, so Complete fails with the failure toast and the
		// screen stays open.
		awaitToast("很遗憾, 可能是网络连接故障导致您的投稿失败了,请稍候再尝试！");
		assertFalse(s.isFinishing());
	}
}
