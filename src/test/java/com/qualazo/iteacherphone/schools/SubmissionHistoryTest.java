/*
 * Checks the contribution history screen: it loads the page for the logged-in user's id, and its
 * js2java bridge opens a video's detail screen but answers a link to the user's own profile with a
 * toast.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qualazo.iteacherphone.CreateFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SubmissionHistoryActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubmissionHistoryTest extends SchoolTest {
	@Test
	public void showsMySubmissionsAndOpensTheirVideosButNotMyself() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		long me = app.getUserInfo().getUserId();
		SubmissionHistoryActivity a = Robolectric.buildActivity(SubmissionHistoryActivity.class, tap(new CreateFragment(), R.id.vSubmissionLogs, SubmissionHistoryActivity.class)).setup().get();
		WebView wv = a.findViewById(R.id.webView1);
		assertEquals(true, shadowOf(wv).getLastLoadedUrl().endsWith("/mobile/mycontribute.jsp?userid=" + me));
		SubmissionHistoryActivity page = (SubmissionHistoryActivity) shadowOf(wv).getJavascriptInterface("js2java");
		// The video is uploaded first so the id handed to showVideo exists on the server.
		page.showVideo("{\"videoid\":" + SubmissionTest.uploadVideo(sid) + ",\"title\":\"勾股定理\"}");
		awaitStarted(a, VideoDetailActivity.class);
		// The userid equals the logged-in user's, which yields the toast rather than a profile
		// screen.
		page.showUser("{\"userid\":" + me + ",\"nickname\":\"张老师\",\"head\":\"\",\"intro\":\"\"}");
		awaitToast("亲, 那是你自己哦!");
	}
}
