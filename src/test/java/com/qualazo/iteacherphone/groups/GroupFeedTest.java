/*
 * Tests a group's topic feed in GroupActivity: paging, opening attachments, posting videos through
 * the cart, resending or dropping failed posts, and who may delete a topic. The tests seed data
 * straight on the stub server, then log in and open the group. rows() reaches the feed's own
 * adapter under the pull-to-refresh header. share() drives the cart path that posts a video topic.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.webkit.WebView;

import com.qualazo.iteacherphone.CartActivity;
import com.qualazo.iteacherphone.ImageActivity;
import com.qualazo.iteacherphone.MyVideoSelectActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.group.StatisticsActivity;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.Store;
import stub.server.VideoApi;

/** Jobs 3 and 4: a group's topic feed with its videos; posting videos as a topic, resending, dropping and deleting. */
public class GroupFeedTest extends GroupTest {
	private static ListAdapter rows(GroupActivity a) {
		// The inner list's adapter wraps the rows behind a header, so rows() counts from the first
		// topic. Clicks on the ListView count the header too, which is why row index 1 is list
		// position 2 below.
		return ((HeaderViewListAdapter) ((PullToRefreshListView) a.findViewById(R.id.listView1)).getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** A video of that user (the server's upload insert). */
	private static JSONObject video(JSONObject owner, String title) throws Exception {
		synchronized (Store.class) {
			// Inserts the video into the server's store under the Store lock, as the upload insert
			// does.
			return VideoApi.addVideo(owner.getLong("userid"), new JSONObject().put("title", title).put("playUrl", "/ts/1/1.m3u8").put("thumbUrl", ""));
		}
	}

	private static JSONObject topic(JSONObject u, long group, String info, JSONObject... videos) throws Exception {
		JSONArray attrs = new JSONArray();
		for (JSONObject v : videos) {
			// Each video becomes an attachment of format 3 with its id and play URL.
			attrs.put(new JSONObject().put("format", 3).put("videoid", v.getLong("id")).put("thumb", "").put("fileUrl", v.getString("playUrl")));
		}
		return call(u, "/api/user/addTopic", new JSONObject().put("type", 0).put("groupid", group).put("info", info).put("attrs", attrs));
	}

	private static int topics(JSONObject u, long group) throws Exception {
		// Only the count is read; 99 rows is more than any test posts.
		return call(u, "/api/user/getTopicList", new JSONObject().put("groupid", group).put("type", -1).put("rows", 99)).getInt("count");
	}

	@Test
	public void feedShowsFivePerPageAndOpensAVideoAndWhoWatchedIt() throws Exception {
		JSONObject owner = user("li"), me = user("wang");
		long g = group(owner, "一班", me);
		for (int i = 1; i <= 5; i++) {
			// With the topic below there are six topics, one more than the first page shows.
			topic(owner, g, "话题" + i);
		}
		long attr = topic(me, g, "看这个", video(me, "分数")).getLong("topicId");
		login(me);
		GroupActivity a = openGroup("一班");
		waitUntil(() -> rows(a).getCount() == 5);
		// The first page holds the five newest, oldest first, so it starts at the second topic and
		// ends with the video post.
		assertEquals("话题2", text(rows(a), 0, R.id.tvContent));
		assertEquals("wang", text(rows(a), 4, R.id.tvNickname));
		// Pulling down loads the older topic, which goes on top.
		pull(a.findViewById(R.id.listView1), true);
		waitUntil(() -> rows(a).getCount() == 6);
		assertEquals("话题1", text(rows(a), 0, R.id.tvContent));

		((TableRow) rows(a).getView(5, null, null).findViewById(R.id.tableRow1)).getChildAt(0).performClick();
		Intent detail = awaitStarted(app, VideoDetailActivity.class);
		assertEquals("分数", ((VideoInfo) detail.getParcelableExtra("videoInfo")).getTitle());
		VideoDetailActivity d = open(VideoDetailActivity.class, detail);
		// Menu item 5 is statistics.
		shadowOf(d).clickMenuItem(5); // 统计
		StatisticsActivity s = open(StatisticsActivity.class, awaitStarted(app, StatisticsActivity.class));
		// The statistics page is loaded with the attachment id the detail screen was given.
		assertTrue(shadowOf((WebView) s.findViewById(R.id.wvActivity)).getLastLoadedUrl().equals("https://www.host.example/mobile/topicStat.jsp?attrId=" + detail.getLongExtra("attachId", 0)));
	}

	@Test
	public void aPictureOfATopicOpensInTheImageScreen() throws Exception {
		JSONObject me = user("wang");
		long g = group(me, "一班");
		call(me, "/api/user/addTopic", new JSONObject().put("type", 0).put("groupid", g).put("info", "看图")
				.put("attrs", new JSONArray().put(new JSONObject().put("format", 1).put("thumb", "").put("fileUrl", "http://127.0.0.1/p.jpg"))));
		login(me);
		GroupActivity a = openGroup("一班");
		waitUntil(() -> rows(a).getCount() == 1);
		((TableRow) rows(a).getView(0, null, null).findViewById(R.id.tableRow1)).getChildAt(0).performClick();
		assertEquals("http://127.0.0.1/p.jpg", awaitStarted(app, ImageActivity.class).getStringExtra("imageUrl"));
	}

	/** Picks my video in the cart that the group's menu opens, and shares it with a text. */
	private void share(GroupActivity a, JSONObject v, String text) throws Exception {
		// This menu item opens the cart for adding a video.
		shadowOf(a).clickMenuItem(android.view.Menu.FIRST + 1); // 添加群微课
		CartActivity cart = open(CartActivity.class, awaitStarted(app, CartActivity.class));
		cart.findViewById(R.id.vFromMine).performClick();
		// The selection screen is answered with a VideoInfo built from the server's video row.
		VideoInfo info = new VideoInfo();
		info.setSdbId(v.getLong("id"));
		info.setTitle(v.getString("title"));
		info.setRemoteUrl(v.getString("playUrl"));
		ArrayList<VideoInfo> picked = new ArrayList<>();
		picked.add(info);
		shadowOf(cart).receiveResult(awaitStarted(app, MyVideoSelectActivity.class), android.app.Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("selectVideos", picked));
		cart.findViewById(R.id.btnShare).performClick();
		// The share dialog takes its text in the etNickname field.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etNickname)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void videosFromTheCartArePostedAndAFailedPostIsResentOrDropped() throws Exception {
		JSONObject owner = user("li"), me = user("wang");
		long g = group(owner, "一班", me);
		JSONObject v = video(me, "分数");
		login(me);
		GroupActivity a = openGroup("一班");
		waitUntil(() -> !shown(a.findViewById(R.id.outframe)));
		share(a, v, "请看");
		// The post is sent once its row shows and its progress bar is gone.
		waitUntil(() -> rows(a).getCount() == 1 && !shown(rows(a).getView(0, null, null).findViewById(R.id.progressBar1)));
		JSONObject posted = call(me, "/api/user/getTopicList", new JSONObject().put("groupid", g).put("rows", 5)).getJSONArray("list").getJSONObject(0);
		assertEquals("请看 " + v.getLong("id"), posted.getString("info") + " " + posted.getJSONArray("attrs").getJSONObject(0).getLong("videoId"));

		// The owner closes the group, so the next two posts fail.
		call(owner, "/api/user/editGroup", new JSONObject().put("type", 2).put("groupid", g).put("isclose", 1));
		share(a, v, "再看");
		share(a, v, "不要了");
		// One sent row plus two failed ones; the last shows its cancel button.
		waitUntil(() -> rows(a).getCount() == 3 && shown(rows(a).getView(2, null, null).findViewById(R.id.btnCancel)));
		assertEquals("分享群视频失败了,请检查您的网络连接是否正常!", toast());
		// Cancel drops the failed post from the feed at once.
		rows(a).getView(2, null, null).findViewById(R.id.btnCancel).performClick();
		assertEquals(2, rows(a).getCount());
		// A full refresh shows the loading frame and still keeps the other unsent post, so two
		// rows remain.
		pull(a.findViewById(R.id.listView1), false); // a full refresh keeps the post that was not sent
		assertTrue(shown(a.findViewById(R.id.outframe)));
		waitUntil(() -> !shown(a.findViewById(R.id.outframe)));
		assertEquals(2, rows(a).getCount());
		// With the group open again, tapping the failed row (list position 2) resends it.
		call(owner, "/api/user/editGroup", new JSONObject().put("type", 2).put("groupid", g).put("isclose", 0));
		((PullToRefreshListView) a.findViewById(R.id.listView1)).getRefreshableView().performItemClick(null, 2, 2);
		waitUntil(() -> !shown(rows(a).getView(1, null, null).findViewById(R.id.btnCancel)) && !shown(rows(a).getView(1, null, null).findViewById(R.id.progressBar1)));
		// The server now holds the first post and the resent one.
		assertEquals(2, topics(me, g));
	}

	@Test
	public void aTopicIsDeletedByItsPosterOrTheGroupOwnerOnly() throws Exception {
		JSONObject owner = user("li"), me = user("wang"), other = user("zhao");
		long g = group(owner, "一班", me, other);
		topic(other, g, "别人的");
		topic(me, g, "我的");
		login(me);
		GroupActivity a = openGroup("一班");
		ListView l = ((PullToRefreshListView) a.findViewById(R.id.listView1)).getRefreshableView();
		waitUntil(() -> rows(a).getCount() == 2);
		View others = rows(a).getView(0, null, null), mine = rows(a).getView(1, null, null);
		// Another member's topic offers this user no remove button.
		l.getOnItemLongClickListener().onItemLongClick(l, others, 1, 1);
		assertTrue(!shown(others.findViewById(R.id.ivRemove)));
		l.getOnItemLongClickListener().onItemLongClick(l, mine, 2, 2);
		mine.findViewById(R.id.ivRemove).performClick();
		waitUntil(() -> rows(a).getCount() == 1);
		assertEquals("该项成功删除!", toast());
		// The owner may remove the other member's remaining topic too.
		login(owner);
		GroupActivity o = openGroup("一班");
		waitUntil(() -> rows(o).getCount() == 1);
		View row = rows(o).getView(0, null, null);
		ListView ol = ((PullToRefreshListView) o.findViewById(R.id.listView1)).getRefreshableView();
		ol.getOnItemLongClickListener().onItemLongClick(ol, row, 1, 1);
		row.findViewById(R.id.ivRemove).performClick();
		waitUntil(() -> rows(o).getCount() == 0);
		assertEquals(0, topics(owner, g));
	}
}
