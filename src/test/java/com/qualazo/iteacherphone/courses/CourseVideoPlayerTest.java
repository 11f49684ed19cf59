/*
 * Plays a course's free video, reached through play(), which goes from the course screen to the
 * library, then the detail screen, then the player. The first test checks the remote URI, a view
 * count in the store, a like, and one watch-duration record stored once the player is torn down.
 * The second test checks that a learner's share is refused, while the author's share opens a
 * chooser and is counted on the server. freeVideo() fills the video field that both tests use to
 * look up store rows and the share link.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CourseVideoDetailActivity;
import com.qualazo.iteacherphone.course.CourseVideoListActivity;
import com.qualazo.iteacherphone.course.CourseVideoPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.Store;

/** Job 9: watch a course video (its remote URL), with views and watch time reported; like it, share a free one. */
public class CourseVideoPlayerTest extends CourseTestBase {
	/**
	 * Set by freeVideo(); used later for store lookups and the share link.
	 */
	private long video;

	/** The player as the detail screen's thumbnail starts it. */
	private ActivityController<CourseVideoPlayerActivity> play() throws Exception {
		CourseActivity c = openCourse("几何入门");
		c.findViewById(R.id.tvVideoLib).performClick();
		CourseVideoListActivity l = started(app, CourseVideoListActivity.class);
		ListView videos = ((PullToRefreshListView) l.findViewById(R.id.lvVideos)).getRefreshableView();
		// The header plus the course's one video.
		waitUntil(() -> videos.getAdapter().getCount() == 2);
		videos.performItemClick(null, 1, 0);
		CourseVideoDetailActivity d = started(app, CourseVideoDetailActivity.class);
		((View) d.findViewById(R.id.ivThumb).getParent()).performClick();
		// The intent is taken from the shadow instead of being started, so play() can build the
		// player with a controller whose lifecycle the caller drives.
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(CourseVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		// The controller is returned so a test can pause, stop and destroy the player itself.
		return Robolectric.buildActivity(CourseVideoPlayerActivity.class, i).setup();
	}

	private void freeVideo() throws Exception {
		long id = course("几何入门", "020200", 0);
		// The empty points string puts the video on no knowledge point.
		video = video(id, "边的讲解", true, "");
	}

	@Test
	public void playsTheRemoteVideoReportsViewsAndWatchTimeAndTakesALike() throws Exception {
		freeVideo();
		long me = loginLearner();
		ActivityController<CourseVideoPlayerActivity> p = play();
		VideoView v = p.get().findViewById(R.id.videoView1);
		// The player is given the remote playUrl that video() stored for this video.
		assertEquals("http://www.server.example/ts/边的讲解.m3u8", shadowOf(v).getVideoURIString());
		// Opening the player counts a view before anything is played.
		waitUntil(() -> Store.table("videos").get(video).optInt("views") == 1);

		v.start(); // play pressed (Robolectric's VideoView leaves playing on resume())
		// Moving the main looper's clock 1.5 s forward lets the posted progress check run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the player's progress check runs
		// This is a real pause of 1.1 s; the assertion below expects a duration of 1, so watch
		// time is kept in whole seconds.
		Thread.sleep(1100); // watched for more than a second
		// The end of playback is triggered through the shadow's stored listener, with no player
		// object passed.
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertEquals("点赞成功!", toastAfter(() -> p.get().findViewById(R.id.btnLikeit).performClick()));
		assertEquals("1", text(p.get(), R.id.tvLikeCount));
		// Tearing down the screen is what sends the watch duration, so the wait below begins only
		// after destroy.
		p.pause().stop().destroy();
		waitUntil(() -> Store.table("view_durations").where("userid", me).size() == 1);
		// Exactly one record for this learner, with the 1.1 s watched stored as 1.
		assertEquals(1, Store.table("view_durations").where("userid", me).get(0).getInt("duration"));
	}

	@Test
	public void aFreeVideoIsSharedByItsAuthorOnly() throws Exception {
		freeVideo();
		loginLearner();
		CourseVideoPlayerActivity p = play().get();
		// The learner is not the video's author, so sharing is refused.
		assertEquals("私有视频，不能分享!", toastAfter(() -> p.findViewById(R.id.btnShareit).performClick()));

		// The app's session becomes the teacher's, through the login screen, before the player is
		// reopened.
		loginOnScreen("wang@school.example", "secret1");
		CourseVideoPlayerActivity own = play().get();
		own.findViewById(R.id.btnShareit).performClick();
		// The chooser intent carries the real share intent in EXTRA_INTENT.
		Intent share = shadowOf(own).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(true, share.getStringExtra(Intent.EXTRA_TEXT).contains("/mobile/video.jsp?id=" + video));
		// The share is also counted on the server's video row.
		waitUntil(() -> Store.table("videos").get(video).optInt("shares") == 1);
	}
}
