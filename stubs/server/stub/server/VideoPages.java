// Part of the replacement backend's web pages (see Pages): the pages of videos, users and accounts. A private video shows
// only to its owner. Doings (activity.jsp) and notices (notify.jsp) are read off the tables "follows", "notifies",
// "comments", "collects" and "videos"; rows without a date (follows) come first.
package stub.server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.Pages.first;
import static stub.server.Pages.id;
import static stub.server.Pages.newestFirst;
import static stub.server.Pages.user;
import static stub.server.Pages.userLink;
import static stub.server.Pages.video;
import static stub.server.Pages.videoLink;

class VideoPages {
	/** The types 0-7 of HomeFragment.showMore. */
	private static final String[] MORE = {"课程", "杂志", "名师榜", "学校", "热门微课", "最新微课", "分类", "帮助"};

	static void register() {
		String m = "/mobile/";
		BackendServer.route(m + "appHome.jsp", VideoPages::appHome);
		BackendServer.route(m + "hotVideos.jsp", r -> videos(r, "热门微课", true));
		BackendServer.route(m + "latestVideos.jsp", r -> videos(r, "最新微课", false));
		BackendServer.route(m + "follows.jsp", r -> users("关注", Store.table("follows").where("userid", id(r.param("userid"))), "followid"));
		BackendServer.route(m + "fans.jsp", r -> users("粉丝", Store.table("follows").where("followid", id(r.param("userid"))), "userid"));
		BackendServer.route(m + "userHome.jsp", VideoPages::userHome);
		BackendServer.route(m + "activity.jsp", VideoPages::activity);
		BackendServer.route(m + "mycontribute.jsp", VideoPages::mycontribute);
		BackendServer.route(m + "pointlogs.jsp", VideoPages::pointlogs);
		BackendServer.route(m + "notify.jsp", VideoPages::notify);
		BackendServer.route(m + "topUser.jsp", VideoPages::topUser);
		BackendServer.route(m + "imagelib.jsp", VideoPages::imagelib);
		BackendServer.route(m + "video.jsp", VideoPages::videoPage);
		BackendServer.route(m + "forget.html", VideoPages::forget);
	}

	private static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	/** Whether the viewer may see the video: a public one or his own. */
	private static boolean sees(long me, JSONObject v) {
		return v != null && (v.optInt("limits") == 0 || v.optLong("userid") == me);
	}

	/** The videos that the viewer may see and that match, newest first. */
	private static List<JSONObject> visible(long me, Predicate<JSONObject> p) {
		return newestFirst(Store.table("videos").find(v -> sees(me, v) && p.test(v)));
	}

	private static String userItem(long id) throws JSONException {
		JSONObject u = user(id);
		return userLink(id) + Pages.esc(" 粉丝 " + u.getInt("fans") + "，微课 " + u.getInt("videos"));
	}

	/** A video's title, its author (unless author is false), views and date. */
	private static String videoItem(JSONObject v, boolean author) throws JSONException {
		return videoLink(v) + (author ? " " + userLink(v.optLong("userid")) : "") + Pages.esc(" " + v.optInt("views") + "次播放 " + date(v.optLong("createdate")));
	}

	// the more links (showMore), the newest videos, the courses on sale (showColumn) and the schools (showSchool)
	private static Object appHome(Request r) throws Exception {
		List<String> items = new ArrayList<>(), more = new ArrayList<>();
		long me = r.userId();
		for (int t = 0; t < MORE.length; t++) {
			more.add(Pages.item(MORE[t], "showMore", new JSONObject().put("type", t).toString()));
		}
		items.add(String.join(" | ", more));
		items.add("<b>最新微课</b>");
		for (JSONObject v : first(visible(me, v -> true), 10)) {
			items.add(videoItem(v, true));
		}
		items.add("<b>精品课程</b>");
		List<JSONObject> courses = Store.table("columns").where("status", 2);
		courses.sort(Comparator.comparingLong((JSONObject c) -> -c.optLong("saledate")));
		for (JSONObject c : first(courses, 10)) {
			JSONObject o = CourseApi.course(c, me);
			items.add(Pages.item(o.getString("title"), "showColumn", o.toString()) + Pages.esc(" " + o.getString("author")));
		}
		items.add("<b>学校</b>");
		for (JSONObject s : first(newestFirst(Store.table("schools").all()), 10)) {
			JSONObject o = SchoolPages.info(r, s.getLong("id"));
			items.add(Pages.item(o.getString("title"), "showSchool", o.toString()) + Pages.esc(" 教师 " + o.getInt("teachernum") + "，微课 " + o.getInt("videonum")));
		}
		return Pages.page("首页", items);
	}

	// the videos the viewer may see, by views (ties newest first) or newest first
	private static Object videos(Request r, String title, boolean byViews) throws JSONException {
		List<JSONObject> l = visible(r.userId(), v -> true);
		if (byViews) {
			l.sort(Comparator.comparingInt((JSONObject v) -> -v.optInt("views")));
		}
		List<String> items = new ArrayList<>();
		for (JSONObject v : l) {
			items.add(videoItem(v, true));
		}
		return Pages.page(title, items);
	}

	// follows.jsp / fans.jsp: the users of the rows' field, newest follow first
	private static Object users(String title, List<JSONObject> follows, String field) throws JSONException {
		List<String> items = new ArrayList<>();
		for (JSONObject f : newestFirst(follows)) {
			items.add(userItem(f.optLong(field)));
		}
		return Pages.page(title, items);
	}

	// ?userid=: that user's videos
	private static Object userHome(Request r) throws JSONException {
		long uid = id(r.param("userid"));
		List<String> items = new ArrayList<>();
		for (JSONObject v : visible(r.userId(), v -> v.optLong("userid") == uid)) {
			items.add(videoItem(v, false));
		}
		return Pages.page("微课", items);
	}

	/** A page of {date (ms, Long.MAX_VALUE: none), html} rows, newest first. */
	private static Object doings(String title, List<Object[]> l) {
		l.sort(Comparator.comparingLong((Object[] o) -> -(Long) o[0]));
		List<String> items = new ArrayList<>();
		for (Object[] o : l) {
			items.add(((Long) o[0] == Long.MAX_VALUE ? "" : Pages.esc(date((Long) o[0]) + " ")) + o[1]);
		}
		return Pages.page(title, items);
	}

	/** A comment ("comments") or a collect ("collects") of the video: what was done, the video, and a comment's text. */
	private static String doing(String table, JSONObject c, JSONObject v) throws JSONException {
		boolean comment = table.equals("comments");
		return (comment ? "评论了 " : "收藏了 ") + videoLink(v) + (comment ? Pages.esc("：" + c.optString("content")) : "");
	}

	// ?userid=: whom the user followed, the videos he published, commented on and collected
	private static Object activity(Request r) throws JSONException {
		long uid = id(r.param("userid")), me = r.userId();
		List<Object[]> l = new ArrayList<>();
		for (JSONObject f : newestFirst(Store.table("follows").where("userid", uid))) {
			l.add(new Object[] {Long.MAX_VALUE, "关注了 " + userLink(f.optLong("followid"))});
		}
		for (JSONObject v : visible(me, v -> v.optLong("userid") == uid)) {
			l.add(new Object[] {v.optLong("createdate"), "发布了 " + videoLink(v)});
		}
		for (String t : new String[] {"comments", "collects"}) {
			for (JSONObject c : Store.table(t).where("userid", uid)) {
				JSONObject v = Store.table("videos").get(c.optLong("videoid"));
				if (sees(me, v)) {
					l.add(new Object[] {c.optLong("createdate"), doing(t, c, v)});
				}
			}
		}
		return doings("活动", l);
	}

	// ?userid=: who followed the user (table "notifies"), and who commented on or collected his videos
	private static Object notify(Request r) throws JSONException {
		long uid = id(r.param("userid"));
		List<Object[]> l = new ArrayList<>();
		for (JSONObject n : newestFirst(Store.table("notifies").find(n -> n.optLong("userid") == uid && "follow".equals(n.optString("type"))))) {
			l.add(new Object[] {Long.MAX_VALUE, userLink(n.optLong("fromid")) + " 关注了你"});
		}
		for (String t : new String[] {"comments", "collects"}) {
			for (JSONObject c : Store.table(t).find(c -> c.optLong("userid") != uid)) {
				JSONObject v = Store.table("videos").get(c.optLong("videoid"));
				if (v != null && v.optLong("userid") == uid) {
					l.add(new Object[] {c.optLong("createdate"), userLink(c.optLong("userid")) + " " + doing(t, c, v)});
				}
			}
		}
		return doings("通知", l);
	}

	// the session user's magazine submissions, newest first
	private static Object mycontribute(Request r) throws JSONException {
		List<String> items = new ArrayList<>();
		for (JSONObject c : newestFirst(Store.table("contributions").where("userid", r.userId()))) {
			JSONObject v = Store.table("videos").get(c.optLong("videoid")), p = Store.table("publications").get(c.optLong("publicationid"));
			items.add((v == null ? Pages.esc(c.optString("title")) : Pages.item(c.optString("title"), "showVideo", video(v).toString()))
					+ Pages.esc(" 投往《" + p.optString("title") + "》 " + date(c.optLong("createdate"))));
		}
		return Pages.page("投稿记录", items);
	}

	// the session user's points orders (table "recharges"; the goods as getList type 10 answers them), newest first
	private static Object pointlogs(Request r) throws Exception {
		JSONArray goods = BackendServer.call("/api/user/getList", new JSONObject().put("type", 10), null).getJSONArray("rechargegoods");
		List<String> items = new ArrayList<>();
		for (JSONObject o : newestFirst(Store.table("recharges").where("userid", r.userId()))) {
			JSONObject g = goods.getJSONObject(o.getInt("goodsid") - 1);
			items.add(Pages.esc(o.getString("outtradeno") + " 充值 " + g.getLong("realpoint") + " 点 " + String.format("%.2f", g.getLong("realfee") / 100.0)
					+ " 元 " + (o.optBoolean("confirmed") ? "已到帐" : "未付款")));
		}
		return Pages.page("帐单", items);
	}

	// the users by fans, then by videos
	private static Object topUser(Request r) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject u : Store.table("users").all()) {
			l.add(user(u.getLong("id")));
		}
		l.sort(Comparator.comparingInt((JSONObject u) -> -u.optInt("fans")).thenComparingInt(u -> -u.optInt("videos")));
		List<String> items = new ArrayList<>();
		for (JSONObject u : l) {
			items.add(userItem(u.getLong("userid")));
		}
		return Pages.page("名师榜", items);
	}

	// the thumbnails the server holds (CreateApi keeps them under uploadDir/thumbs/) of the videos the viewer may see; a
	// tap calls selectImage(the picture's address), which LibraryActivity downloads
	private static Object imagelib(Request r) {
		List<String> items = new ArrayList<>();
		for (JSONObject v : visible(r.userId(), v -> true)) {
			String url = v.optString("thumbUrl");
			if (url.contains("/resources/upload/thumb/") && new File(BackendServer.uploadDir, "thumbs/" + new File(url).getName()).length() > 0) {
				items.add("<img src=\"" + Pages.esc(url) + "\" width=\"160\"><br>" + Pages.item(v.optString("title"), "selectImage", url));
			}
		}
		return Pages.page("图片库", items);
	}

	// ?id=: the shared video's title, author and player
	private static Object videoPage(Request r) throws JSONException {
		JSONObject v = Store.table("videos").get(id(r.param("id")));
		if (!sees(r.userId(), v)) {
			return Pages.page("微课不存在", new ArrayList<>());
		}
		return Pages.page(v.optString("title"), Arrays.asList(Pages.esc("作者：" + user(v.optLong("userid")).getString("nickname")),
				"<video src=\"" + Pages.esc(v.optString("playUrl")) + "\" poster=\"" + Pages.esc(v.optString("thumbUrl")) + "\" controls width=\"100%\"></video>"));
	}

	// ?username= (and email= once the form is sent): mail goes out from another host, so the page only says where the
	// reset would go and changes nothing
	private static Object forget(Request r) {
		String name = r.param("username") == null ? "" : r.param("username"), email = r.param("email");
		JSONObject u = Store.table("users").first("username", name);
		List<String> items = new ArrayList<>(Arrays.asList("<form action=\"forget.html\">帐号 <input name=\"username\" value=\"" + Pages.esc(name)
				+ "\"><br>邮箱 <input name=\"email\" type=\"email\"><br><input type=\"submit\" value=\"找回密码\"></form>"));
		if (email != null) {
			items.add(Pages.esc(u == null ? "没有这个帐号" : email.trim().isEmpty() || !email.trim().equalsIgnoreCase(u.optString("email")) ? "这不是该帐号的邮箱"
					: "重置密码的邮件将由邮件服务器发往 " + u.optString("email") + "（本站不发邮件，帐号未作更改）"));
		}
		return Pages.page("找回密码", items);
	}
}
