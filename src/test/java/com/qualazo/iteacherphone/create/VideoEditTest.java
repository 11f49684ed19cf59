/*
 * Tests the four editors that EditOptionActivity opens, each ending in a build by
 * BuildProgressActivity. saved() records a video and stores it in the database. open() passes
 * through the option screen, starts the chosen editor, creates its surfaces, gives it window focus
 * and waits for the loading overlay to hide. After the edits, btnOK starts the build, and build()
 * runs it, confirms its end dialog and hands the result back to the editor. The checks read the
 * stored duration through duration() and the output file through lengths().
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.qualazo.iteacherphone.EditOptionActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.videoEditor.BuildProgressActivity;
import com.qualazo.iteacherphone.videoEditor.DubActivity;
import com.qualazo.iteacherphone.videoEditor.MusicListActivity;
import com.qualazo.iteacherphone.videoEditor.MusicMergeActivity;
import com.qualazo.iteacherphone.videoEditor.PanThumbsView;
import com.qualazo.iteacherphone.videoEditor.VideoCutActivity;
import com.qualazo.iteacherphone.videoEditor.VideoInsertActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The four editors that EditOptionActivity opens, each built by BuildProgressActivity into the video's file. */
public class VideoEditTest extends CreateTestBase {

	/** A video of that length kept in My works, as SaveActivity stores it. */
	private VideoInfo saved(int seconds, boolean sound) throws Exception {
		String f = recordVideo(seconds, sound);
		// Stored with no thumbnail and user id 0.
		return new RecordVideoService(app).newCreateEx(f, null, seconds, new File(Constants.RECORD_PATH, f).length(),
				System.currentTimeMillis(), "0a0101", "课", "介绍", 0, false, 0);
	}

	private static long duration(VideoInfo v) {
		// Re-reads the stored record, so the value a build wrote is seen rather than the one v was
		// created with.
		return new RecordVideoService(app).findById(v.getId()).getDuration();
	}

	/** The editor that the option screen opens for that tool, shown, with its timeline loaded. */
	private <T extends Activity> T open(VideoInfo v, int tool, Class<T> cls) {
		Intent i = new Intent(app, EditOptionActivity.class).putExtra("videoInfo", v);
		EditOptionActivity options = Robolectric.buildActivity(EditOptionActivity.class, i).setup().get();
		options.findViewById(tool).performClick();
		// next() gives the Intent the option screen started for this editor class.
		ActivityController<T> c = Robolectric.buildActivity(cls, next(options, cls)).setup();
		surfacesCreated(c.get());
		// The editor loads its timeline only after its surfaces exist and it has focus; the
		// overlay turning INVISIBLE marks the end of loading.
		c.windowFocusChanged(true);
		waitUntil(() -> c.get().findViewById(R.id.overall).getVisibility() == View.INVISIBLE);
		return c.get();
	}

	/** Drags the cut timeline slowly to the left by half a thumbnail (5 s later) and lets go. */
	private static void halfThumbLater(PanThumbsView timeline) {
		// The drag starts at the timeline's centre.
		float x = timeline.getWidth() / 2f, y = timeline.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving left by half a thumbnail over 500 ms, then lifting at 1000 ms, keeps the drag
		// slow rather than a fling.
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x - timeline.getThumbWidth() / 2f, y, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x - timeline.getThumbWidth() / 2f, y, 0));
		// Runs the scroll work the release posted on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The cut editor of that video, with its first 5 s marked and deleted. */
	private VideoCutActivity firstFiveSecondsCut(VideoInfo v) {
		VideoCutActivity cut = open(v, R.id.ib_video_editor_cut, VideoCutActivity.class);
		// The first cut point is at 0 s, the second at 5 s after the drag, and Delete removes the
		// span between them.
		cut.findViewById(R.id.ivCutPoint).performClick();
		halfThumbLater(views(cut.findViewById(R.id.vDiv), PanThumbsView.class).get(0));
		cut.findViewById(R.id.ivCutPoint).performClick();
		cut.findViewById(R.id.ivDelete).performClick();
		return cut;
	}

	/** Runs the build the editor asked for, confirms its end dialog and hands the result back; answers the build's Intent. */
	private static Intent build(Activity editor, int result, String message) {
		// The Intent is returned so a test can read the extras the editor gave the build.
		Intent i = next(editor, BuildProgressActivity.class);
		BuildProgressActivity b = Robolectric.buildActivity(BuildProgressActivity.class, i).setup().get();
		// The build runs in the background, so the test waits for its end dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(result, shadowOf(b).getResultCode());
		// Delivers the build's result to the editor, which must then finish.
		shadowOf(editor).receiveResult(i, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		assertTrue(editor.isFinishing());
		return i;
	}

	@Test
	public void cutRemovesTheMarkedPart() throws Exception {
		VideoInfo v = saved(25, true);
		VideoCutActivity cut = open(v, R.id.ib_video_editor_cut, VideoCutActivity.class);
		PanThumbsView timeline = views(cut.findViewById(R.id.vDiv), PanThumbsView.class).get(0);
		halfThumbLater(timeline);
		cut.findViewById(R.id.ivCutPoint).performClick();
		halfThumbLater(timeline);
		cut.findViewById(R.id.ivCutPoint).performClick();
		cut.findViewById(R.id.ivDelete).performClick();
		// The cut points are at 5 s and 10 s, so 5 s goes from 25 s, leaving 20.0.
		assertEquals("20.0", text(cut, R.id.tvVideoDuration1));
		cut.findViewById(R.id.btnOK).performClick();
		build(cut, Activity.RESULT_OK, "生成新视频成功!");
		assertEquals(20, duration(v));
		// lengths() gives milliseconds here: 20 s shows as 20000 in its first entry.
		assertEquals(20000, lengths(Constants.RECORD_PATH + "/" + v.getFilename())[0]);
	}

	@Test
	public void failedBuildKeepsTheRecord() throws Exception {
		VideoInfo v = saved(25, true);
		VideoCutActivity cut = firstFiveSecondsCut(v);
		// With the source file gone, the build cannot read it and fails.
		new File(Constants.RECORD_PATH, v.getFilename()).delete();
		cut.findViewById(R.id.btnOK).performClick();
		build(cut, BuildProgressActivity.BUILD_RESULT_FAILED, "很抱歉，生成新视频失败!");
		// A failed build leaves the stored duration at 25 s.
		assertEquals(25, duration(v));
	}

	@Test
	public void cancelledBuildKeepsTheVideo() throws Exception {
		VideoInfo v = saved(25, true);
		VideoCutActivity cut = firstFiveSecondsCut(v);
		cut.findViewById(R.id.btnOK).performClick();
		// slowBuild is run only after cancelBuild, so the cancel lands before the build has done
		// its work.
		Runnable slowBuild = holdTasks();
		BuildProgressActivity b = Robolectric.buildActivity(BuildProgressActivity.class, next(cut, BuildProgressActivity.class)).setup().get();
		cancelBuild(b);
		slowBuild.run();
		assertTrue(b.isFinishing());
		assertEquals(25, duration(v));
		// The file still lasts the full 25 s, 25000 ms.
		assertEquals(25000, lengths(Constants.RECORD_PATH + "/" + v.getFilename())[0]);
	}

	@Test
	public void playingPastACutFromTheStartReachesTheEnd() throws Exception {
		VideoInfo v = saved(10, true);
		VideoCutActivity cut = firstFiveSecondsCut(v);
		cut.findViewById(R.id.ivOprBtn).performClick();
		// Playback starts at the cut and must reach the end.
		waitUntil(() -> "5.0/10.0".equals(text(cut, R.id.tvPts1)));
		// The extra half second and idle let any late frame callbacks arrive before the check.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, cut.findViewById(R.id.outframe).getVisibility()); // not waiting for more frames
	}

	@Test
	public void insertPutsAClipAtThePoint() throws Exception {
		VideoInfo v = saved(20, true);
		VideoInsertActivity insert = open(v, R.id.ib_video_editor_video_insert, VideoInsertActivity.class);
		insert.findViewById(R.id.ivInsert).performClick();
		Intent pick = shadowOf(insert).getNextStartedActivity();
		assertEquals("video/*", pick.getType());
		// Answers the picker with a 5000 ms clip, so the 20 s video becomes 20 + 5 = 25 s.
		shadowOf(insert).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(galleryVideo("clip.mp4", 5000)))));
		waitUntil(() -> insert.findViewById(R.id.overall).getVisibility() == View.INVISIBLE);
		assertEquals("25.0", text(insert, R.id.tvVideoDuration1));
		insert.findViewById(R.id.btnOK).performClick();
		build(insert, Activity.RESULT_OK, "生成新视频成功!");
		assertEquals(25, duration(v));
	}

	@Test
	public void dubPutsTheVoiceIn() throws Exception {
		VideoInfo v = saved(10, false);
		DubActivity dub = open(v, R.id.ib_video_editor_dub, DubActivity.class);
		((Switch) dub.findViewById(R.id.switchMix)).setChecked(true);
		View mic = dub.findViewById(R.id.ivRecordAudio);
		long t = SystemClock.uptimeMillis();
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Holding the mic until playback reaches 2 s records about two seconds of voice.
		waitUntil(() -> Double.parseDouble(text(dub, R.id.tvPts1)) >= 2);
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
		// what the microphone gave the recorder: two seconds of voice
		File[] voice = new File(Constants.TMP_PATH).listFiles((d, n) -> n.endsWith(".aac"));
		assertEquals(1, voice.length);
		// Robolectric's MediaMetadataRetriever returns only metadata added to it, so the voice's
		// length is registered as 2000 ms.
		ShadowMediaMetadataRetriever.addMetadata(voice[0].getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		dub.findViewById(R.id.btnOK).performClick();
		Intent i = build(dub, Activity.RESULT_OK, "生成新视频成功!");
		assertEquals(DubActivity.DUBBING_MODE_OVERLAY, i.getIntExtra("mixMode", -1));
		// The second entry of lengths() must cover the two seconds of voice.
		assertTrue(lengths(Constants.RECORD_PATH + "/" + v.getFilename())[1] >= 2000);
	}

	@Test
	public void musicBecomesTheSound() throws Exception {
		VideoInfo v = saved(10, false);
		MusicMergeActivity music = open(v, R.id.ib_video_editor_music_merge, MusicMergeActivity.class);
		music.findViewById(R.id.ivInsert).performClick();
		Intent i = next(music, MusicListActivity.class);
		// DeviceMedia serves the MediaStore authority, so MusicListActivity lists the one 4 s song
		// added here.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		DeviceMedia.addSong("春天", null, 4000, song("song.mp3", 4000));
		MusicListActivity songs = Robolectric.buildActivity(MusicListActivity.class, i).setup().get();
		ListView list = (ListView) songs.findViewById(R.id.listView1);
		// The list numbers its songs from 1.
		assertEquals("1. 春天", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listName)).getText().toString());
		list.performItemClick(null, 0, 0);
		shadowOf(music).receiveResult(i, shadowOf(songs).getResultCode(), shadowOf(songs).getResultIntent());
		// Undo shows once the chosen song is in place.
		waitUntil(() -> music.findViewById(R.id.ivUndo).getVisibility() == View.VISIBLE);
		music.findViewById(R.id.btnOK).performClick();
		build(music, Activity.RESULT_OK, "生成新视频成功!");
		// The 4 s song still gives 10000 in the second entry, the full length of the 10 s video.
		assertEquals(10000, lengths(Constants.RECORD_PATH + "/" + v.getFilename())[1]);
	}
}
