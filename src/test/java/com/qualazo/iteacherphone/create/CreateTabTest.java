/*
 * Tests the Create tab of TabsActivity. openTab builds the tab and keeps its view, and click taps
 * an entry and checks which screen it starts. The entries need a login except the recorder,
 * images-to-video and My Works, and logged out they start LoginActivity. The import path is driven
 * by feeding results to the gallery pick, and badge and VIP state by posting events through the
 * event managers, then running the main looper.
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.qualazo.iteacherphone.CreateFragment;
import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.MyWorksActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.RecordActivity;
import com.qualazo.iteacherphone.SubmissionHistoryActivity;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.VideoConvertActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.course.CoursesManagerActivity;
import com.qualazo.iteacherphone.course.CreateCourseActivity;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.group.CreateGroupActivity;
import com.qualazo.iteacherphone.group.GroupsActivity;
import com.qualazo.iteacherphone.images2video.pick.StepsActivity;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.school.SchoolCreateActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.Store;

/** The Create tab of TabsActivity: its entries, the import of a gallery video, the "new" badges, the VIP application. */
public class CreateTabTest extends CreateTestBase {
	/**
	 * Set by openTab; every helper below acts on this activity and its Create fragment's view.
	 */
	private TabsActivity tabs;
	private View tab;

	private void openTab() {
		tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		// The activity first starts the splash screen; taking that intent here leaves the entries'
		// intents for next.
		shadowOf(tabs).getNextStartedActivity(); // the splash screen
		tab = ((CreateFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.tabCreate)).getView();
	}

	/**
	 * Answers the intent that next(tabs, opens) gives for the screen the tap should start.
	 */
	private Intent click(int id, Class<?> opens) {
		tab.findViewById(id).performClick();
		return next(tabs, opens);
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		openTab();
		// The recorder opens with catalog code 000000.
		assertEquals("000000", click(R.id.vNewRecord, RecordActivity.class).getStringExtra("catalogCode"));
		// Images-to-video starts in folder 0.
		assertEquals(0L, click(R.id.vImages2Video, StepsActivity.class).getLongExtra("customFolderId", -1));
		click(R.id.vMyWorks, MyWorksActivity.class);
		// Logged out, each of these entries starts LoginActivity instead of its screen.
		for (int id : new int[] {R.id.vCreateCourse, R.id.vCreateGroup, R.id.vCreateSchool, R.id.vSubmissionLogs, R.id.vGroupManager,
				R.id.vSchoolManager, R.id.vCourseManager, R.id.btnApplyVIP}) {
			click(id, LoginActivity.class);
		}
		login("teacher");
		click(R.id.vCreateCourse, CreateCourseActivity.class);
		click(R.id.vCreateGroup, CreateGroupActivity.class);
		click(R.id.vCreateSchool, SchoolCreateActivity.class);
		click(R.id.vSubmissionLogs, SubmissionHistoryActivity.class);
		// Opened from this tab, the group list allows creating groups.
		assertTrue(click(R.id.vGroupManager, GroupsActivity.class).getBooleanExtra("createEnabled", false));
		click(R.id.vSchoolManager, SchoolsActivity.class);
		click(R.id.vCourseManager, CoursesManagerActivity.class);
	}

	/** Picks a video in the gallery for the tab's import (null: the pick is cancelled). */
	private void importVideo(String path) {
		tab.findViewById(R.id.vImportVideo).performClick();
		// The import starts a gallery pick for any video type.
		Intent pick = shadowOf(tabs).getNextStartedActivity();
		assertEquals("video/*", pick.getType());
		// A cancelled pick comes back with no data; a picked one comes back as a file URI.
		shadowOf(tabs).receiveResult(pick, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				path == null ? null : new Intent().setData(Uri.fromFile(new File(path))));
		// Runs what the result handling posted to the main thread, so that started screens and
		// toasts are there before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void importConvertsAVideoNotYetInMyWorks() throws Exception {
		openTab();
		// A 3-second video outside the app's folders.
		String film = galleryVideo("film.mp4", 3000);
		importVideo(film);
		// A video not yet in My Works goes to the conversion screen with its path and the default
		// catalog.
		Intent convert = next(tabs, VideoConvertActivity.class);
		assertEquals(film, convert.getStringExtra("filePath"));
		assertEquals("000000", convert.getStringExtra("catalogCode"));

		importVideo(null);
		assertEquals("未选中要导入的视频文件!", toast());
		String mine = recordVideo(2, true);
		// Registering the recorded file makes it a video already in My Works, so importing it
		// gives the exists toast.
		new RecordVideoService(app).newCreate(mine, null, 2, 100, System.currentTimeMillis());
		importVideo(Constants.RECORD_PATH + "/" + mine);
		assertEquals("视频文件已经存在", toast());
		// A path with no file behind it gives the deleted toast.
		importVideo(film + ".gone");
		assertEquals("视频文件已不存在，请检查是否已被删除", toast());
	}

	@Test
	public void badgesShowNewVideosAndGroups() {
		openTab();
		View videoFlag = tab.findViewById(R.id.ivNewVideoFlag), groupFlag = tab.findViewById(R.id.ivNewGroupFlag);
		// The badge is hidden until a new video event comes.
		assertEquals(View.INVISIBLE, videoFlag.getVisibility());
		VideoEventManager.getManager().newVideo(1, "010100", 0, true);
		GroupEventManager.getManager().groupCreated(new GroupInfo());
		// The events' effects are posted to the main thread; running it shows both badges.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, videoFlag.getVisibility());
		assertEquals(View.VISIBLE, groupFlag.getVisibility());
		click(R.id.vMyWorks, MyWorksActivity.class);
		// Opening My Works hides the video badge again.
		assertEquals(View.INVISIBLE, videoFlag.getVisibility());
	}

	/** Fills in the VIP application and sends it. */
	private void sendVip(String mobile) {
		tab.findViewById(R.id.btnApplyVIP).performClick();
		// The application form is the latest alert dialog, and its fields are filled before the
		// positive button sends it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etRealname)).setText("李明");
		((EditText) d.findViewById(R.id.etMobile)).setText(mobile);
		((EditText) d.findViewById(R.id.etWorkplace)).setText("一中");
		((EditText) d.findViewById(R.id.etEmail)).setText("li@mail.example");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Sends the VIP application; answers the toast it ends with. */
	private String applyVip(String mobile) {
		sendVip(mobile);
		// toast() answers the latest toast, so the wait needs a toast other than the one already
		// shown. Otherwise a toast from an earlier step would pass.
		String before = toast();
		waitUntil(() -> toast() != null && !toast().equals(before));
		return toast();
	}

	@Test
	public void vipIsAppliedFor() throws Exception {
		login("teacher");
		openTab();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btnApplyVIP).getVisibility());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.ivVIPFlag).getVisibility());
		// The backend rejects a 5-digit mobile number, and the toast gives its reason.
		assertEquals("申请VIP失败：手机格式错误", applyVip("12345"));
		assertEquals("VIP已申请，请等待平台管理员审核!", applyVip("13800138000"));
		Runnable slowNetwork = holdTasks(); // the user leaves the tab before the answer comes
		sendVip("13800138000");
		// The fragment is removed at once, before the held answer runs.
		tabs.getSupportFragmentManager().beginTransaction().remove(tabs.getSupportFragmentManager().findFragmentById(R.id.tabCreate)).commitNow();
		// The answer then runs against a removed fragment; the test only goes on if that throws
		// nothing.
		slowNetwork.run();
		openTab();
		synchronized (Store.class) {
			// The application sent before the tab was removed still reached the backend with the
			// workplace as filled in.
			assertEquals("一中", Store.table("vip_applies").all().get(0).getString("workplace"));
		}
		// the platform made the account VIP: its login says so
		app.getUserInfo().setIsVip(true);
		// A login state change makes the tab read the user info again and redraw its VIP state.
		SystemEventManager.getManager().loginStateChanged(1);
		shadowOf(Looper.getMainLooper()).idle();
		// A VIP account shows the flag and no longer offers the application button.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.ivVIPFlag).getVisibility());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.btnApplyVIP).getVisibility());
	}
}
