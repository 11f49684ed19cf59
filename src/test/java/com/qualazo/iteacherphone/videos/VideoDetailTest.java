/*
 * Covers the video detail screen for three viewers: a viewer who is not the author, the author,
 * and a visitor who is not signed in. Each test uploads a video on the server and reaches the
 * screen through VideoSearchTest.openDetail. It then acts on buttons and toolbar menu items,
 * checking both the screen and the server rows. Direct Store reads take the Store.class lock, the
 * same one the upload and videoField helpers take.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.db.FavVideoService;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.Store;

/** Job 5: a video's detail page: counts, comments, like, favourite, share. */
public class VideoDetailTest extends VideoTestBase {
	/**
	 * performIdentifierAction runs the item as if tapped; the toasts and intents below show id 4
	 * favourites and id 3 shares.
	 */
	static void menu(VideoDetailActivity d, int id) {
		((Toolbar) d.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	static ListView comments(VideoDetailActivity d) {
		return (ListView) ((PullToRefreshBase<?>) d.findViewById(R.id.lvComments)).getRefreshableView();
	}

	@Test
	public void commentsFavouriteAndShare() throws Exception {
		long video = upload(register("王老师").getLong("userid"), "勾股定理", "020200");
		login("小李");
		VideoDetailActivity d = VideoSearchTest.openDetail("勾股");
		// A new video has no comments, so the empty-comments view appearing marks the load as done
		// before the labels are read.
		waitUntil(() -> shown(d, R.id.vNoComment));
		assertEquals("勾股定理", text(d, R.id.tvVideoName));
		assertEquals("作者：王老师", text(d, R.id.tvCreator));
		// The upload's catalog code "020200" is shown as 初中数学.
		assertEquals("初中数学", text(d, R.id.tvTopicName));

		d.findViewById(R.id.btnComment).performClick();
		((EditText) d.findViewById(R.id.etComment)).setText("讲得清楚");
		d.findViewById(R.id.ivAddComment).performClick();
		awaitToast("发布评论成功!");
		assertEquals("1", text(d, R.id.tvCommentCount));
		assertTrue(!shown(d, R.id.vNoComment));
		// A second screen built from the same intent loads comments from the server again. This
		// proves the comment was stored and not only added to the first screen's list.
		VideoDetailActivity again = Robolectric.buildActivity(VideoDetailActivity.class, d.getIntent()).setup().get();
		waitUntil(() -> comments(again).getCount() == 2); // the pull header and the comment
		assertEquals("讲得清楚", ((CommentInfo) comments(again).getItemAtPosition(1)).getContent());

		d.findViewById(R.id.btnLike).performClick();
		awaitToast("点赞成功!");
		assertEquals("1", text(d, R.id.tvLikeCount));
		// A like updates both the label and the server's likes column, read here as a plain
		// Integer.
		assertEquals(1, videoField(video, "likes"));

		menu(d, 4);
		awaitToast("收藏成功!");
		assertTrue(new FavVideoService(app).isFav(video));
		synchronized (Store.class) {
			assertEquals(1, Store.table("collects").where("videoid", video).size());
		}

		menu(d, 3);
		// Sharing opens a chooser, while the share count reaches the server asynchronously, hence
		// the wait rather than an assert.
		assertEquals(Intent.ACTION_CHOOSER, next(d, null).getAction());
		waitUntil(() -> Integer.valueOf(1).equals(videoField(video, "shares")));

		((View) d.findViewById(R.id.ivThumb).getParent()).performClick();
		// The thumbnail's parent is the clickable area; the VideoInfo parcel it passes carries the
		// server id of the uploaded video.
		assertEquals(video, next(d, VideoActivity.class).<VideoInfo>getParcelableExtra("videoInfo").getSdbId());
	}

	@Test
	public void ownVideoTakesNoLike() throws Exception {
		// login both registers and signs in the uploader, so the detail page shows the viewer's
		// own video.
		upload(login("王老师"), "勾股定理", "020200");
		VideoDetailActivity d = VideoSearchTest.openDetail("勾股");
		d.findViewById(R.id.btnLike).performClick();
		awaitToast("您自己的作品，就不要王婆卖瓜了吧! :)");
		assertEquals("0", text(d, R.id.tvLikeCount));
	}

	@Test
	public void logInFirst() throws Exception {
		// The author is only registered, never signed in. Both favouriting and liking therefore
		// send the visitor to LoginActivity.
		upload(register("王老师").getLong("userid"), "勾股定理", "020200");
		VideoDetailActivity d = VideoSearchTest.openDetail("勾股");
		menu(d, 4);
		next(d, LoginActivity.class);
		d.findViewById(R.id.btnLike).performClick();
		next(d, LoginActivity.class);
	}
}
