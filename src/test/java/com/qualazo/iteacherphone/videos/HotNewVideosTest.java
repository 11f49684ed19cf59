/*
 * Runs the same checks on the hottest-videos and newest-videos web pages. Each page loads its own
 * URL, and its showVideo and showUser calls start the video detail or user screen. Showing oneself
 * only toasts. The methods are called by reflection so that one loop can drive both activity
 * classes.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.qualazo.iteacherphone.HotVideosActivity;
import com.qualazo.iteacherphone.NewVideosActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 7: the hottest and newest videos pages and their calls into the app (a video, a user, oneself). */
public class HotNewVideosTest extends VideoTestBase {
	/**
	 * Video JSON as a page sends it; its videoid of 7 comes back as the parcel's SdbId.
	 */
	static final String VIDEO = "{videoid:7,title:'勾股定理',playUrl:'http://video.lessonhub.example/ts/7/7.m3u8',thumbUrl:'',likes:3,filesize:2048,"
			+ "views:9,userid:2,nickname:'王老师',head:'',limits:0,duration:65000,createDate:'1700000000000',catalog:'020200'}";

	@Test
	public void pagesOpenVideosAndUsers() throws Exception {
		long me = login("小李");
		String[] urls = {"https://www.lessons.example/mobile/hotVideos.jsp", "https://www.app-host.example/mobile/latestVideos.jsp"};
		Class<?>[] pages = {HotVideosActivity.class, NewVideosActivity.class};
		for (int i = 0; i < 2; i++) {
			Activity a = Robolectric.buildActivity(pages[i].asSubclass(Activity.class)).setup().get();
			assertEquals(urls[i], shadowOf((WebView) a.findViewById(R.id.wvHelp)).getLastLoadedUrl());
			a.getClass().getMethod("showVideo", String.class).invoke(a, VIDEO);
			VideoInfo v = next(a, VideoDetailActivity.class).getParcelableExtra("videoInfo");
			assertEquals("勾股定理", v.getTitle());
			assertEquals(7, v.getSdbId());

			a.getClass().getMethod("showUser", String.class).invoke(a, "{userid:2,nickname:'王老师',head:'',intro:''}");
			Intent user = next(a, UserInfoActivity.class);
			// Another user's id opens the user screen with type 1 and that user's id.
			assertEquals(1, user.getIntExtra("type", -1));
			assertEquals(2, user.<UserInfo>getParcelableExtra("userInfo").getUserId());

			a.getClass().getMethod("showUser", String.class).invoke(a, "{userid:" + me + ",nickname:'小李',head:'',intro:''}");
			// The logged-in user's own id gives the is-myself tip as a toast.
			assertEquals(a.getString(R.string.tip_is_myself), toast());
		}
	}
}
