/*
 * Checks which source the player screen picks and what it reports to the server. The first test
 * reaches VideoActivity from a detail page and checks the remote play URL, the view count, like
 * and share. It then checks the watched time written to view_durations once the activity is
 * destroyed. The second test builds a VideoInfo by hand for an uploaded recording. It shows that
 * the file under Constants.RECORD_PATH is played while it exists, and the remote URL after it is
 * deleted.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.Store;

/** Job 6: play a video: its local file when there is one, else its remote URL; views, time watched, share. */
public class VideoPlayTest extends VideoTestBase {
	@Test
	public void playsRemoteVideoAndReportsViewsAndTimeWatched() throws Exception {
		long video = upload(register("王老师").getLong("userid"), "勾股定理", "020200");
		login("小李");
		VideoDetailActivity d = VideoSearchTest.openDetail("勾股");
		((View) d.findViewById(R.id.ivThumb).getParent()).performClick();
		// The intent the detail page started is launched through a controller, so the test can
		// later drive the lifecycle through pause, stop and destroy.
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, next(d, VideoActivity.class)).setup();
		VideoView v = c.get().findViewById(R.id.videoView1);
		// The upload helper gives every video this play URL, so no local file is involved here.
		assertEquals("http://video.lessonhub.example/ts/1/1.m3u8", shadowOf(v).getVideoURIString());
		// Opening the player alone raises views to 1; the count is sent asynchronously.
		waitUntil(() -> Integer.valueOf(1).equals(videoField(video, "views")));

		c.get().findViewById(R.id.btnLikeit).performClick();
		awaitToast("点赞成功!");
		assertEquals("1", text(c.get(), R.id.tvLikeCount));
		assertEquals(1, videoField(video, "likes"));

		c.get().findViewById(R.id.btnShareit).performClick();
		assertEquals(Intent.ACTION_CHOOSER, next(c.get(), null).getAction());
		waitUntil(() -> Integer.valueOf(1).equals(videoField(video, "shares")));

		v.start(); // the user starts it from the media controls; the player checks progress every 1.5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Thread.sleep(1000); // the player counts time watched on the wall clock
		v.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The watched time is written only as the activity goes down, and asynchronously, hence
		// the wait for exactly one row.
		c.pause().stop().destroy();
		waitUntil(() -> {
			synchronized (Store.class) {
				return Store.table("view_durations").where("videoid", video).size() == 1;
			}
		});
		synchronized (Store.class) {
			// The expected 1 follows the one-second sleep between start and the end of play, not
			// the 2000 ms the seek jumps to.
			assertEquals(1, Store.table("view_durations").first("videoid", video).getInt("duration"));
		}
	}

	@Test
	public void playsTheLocalFileFirst() throws Exception {
		// An empty file is enough, since only its presence decides the source.
		File f = new File(Constants.RECORD_PATH, "20240101.mp4");
		f.getParentFile().mkdirs();
		f.createNewFile();
		VideoInfo mine = new VideoInfo();
		mine.setIsUpload(true);
		mine.setFilename(f.getName());
		mine.setRemoteUrl("http://video.lessonhub.example/ts/9/9.m3u8");
		mine.setTitle("我的微课");
		VideoActivity a = Robolectric.buildActivity(VideoActivity.class,
				new Intent(app, VideoActivity.class).putExtra("videoInfo", mine)).setup().get();
		assertEquals(f.getPath(), shadowOf((VideoView) a.findViewById(R.id.videoView1)).getVideoURIString());
		// The same VideoInfo is used again after the delete, so the only difference between the
		// two screens is the missing file.
		f.delete();
		a = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class).putExtra("videoInfo", mine)).setup().get();
		assertEquals("http://video.lessonhub.example/ts/9/9.m3u8", shadowOf((VideoView) a.findViewById(R.id.videoView1)).getVideoURIString());
	}
}
