// Stands in for the backend's video calls. Tables: "videos" {userid, title, descr, catalog, playUrl,
// thumbUrl, duration (s), filesize, limits (1 private), views, likes, shares, createdate (ms)}, made by uploads (CreateApi)
// or addVideo (the same row); "comments" {videoid, userid, content, createdate}; "collects" {userid, videoid, createdate};
// "view_durations" {userid, videoid, duration (s), topicid}. Followed catalogs: "catalog" of a users row ("c1;c2").
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.BackendServer.err;

public class VideoApi {
	static void register() {
		BackendServer.route("/api/web/searchVideo", VideoApi::searchVideo);
		BackendServer.route("/api/user/findVideoComments", VideoApi::findVideoComments);
		BackendServer.route("/api/user/commentVideo", VideoApi::commentVideo);
		BackendServer.route("/api/user/collectVideo", VideoApi::collectVideo);
		BackendServer.route("/api/web/findCollectVideos", VideoApi::findCollectVideos);
		BackendServer.route("/api/user/followAndLike", VideoApi::like);
		BackendServer.route("/api/user/shareVideo", r -> count(r, "shares"));
		BackendServer.route("/api/web/watchVideo", r -> count(r, "views"));
		BackendServer.route("/api/user/viewDuration", VideoApi::viewDuration);
		BackendServer.route("/api/user/getFollowCatalog", VideoApi::getFollowCatalog);
		BackendServer.route("/api/web/searchUsers", VideoApi::searchUsers);
		BackendServer.route("/api/web/getGroupInfo", VideoApi::getGroupInfo);
	}

	/**
	 * Stores a video of that user: fields as the upload call posts them (title, descr, catalog, playUrl, thumbUrl,
	 * duration, filesize, isprivate 0/1). Returns the row (its "id" is the videoid).
	 */
	public static JSONObject addVideo(long userId, JSONObject f) throws JSONException {
		return Store.table("videos").insert(new JSONObject().put("userid", userId).put("title", f.optString("title"))
				.put("descr", f.optString("descr")).put("catalog", f.optString("catalog", "000000")).put("playUrl", f.optString("playUrl"))
				.put("thumbUrl", f.optString("thumbUrl")).put("duration", f.optLong("duration")).put("filesize", f.optLong("filesize"))
				.put("limits", f.optInt("isprivate")).put("views", 0).put("likes", 0).put("shares", 0)
				.put("createdate", System.currentTimeMillis()));
	}

	// followAndLike type 1 {id: video}: one more like (types 0/2 are AccountApi's). err 1 not logged in, 2 no such video,
	// 3 one's own video
	private static Object like(Request r) throws JSONException {
		if (r.json().optInt("type") != 1) {
			return null;
		}
		JSONObject v = Store.table("videos").get(r.json().optLong("id"));
		int e = r.user() == null ? 1 : v == null ? 2 : v.optLong("userid") == r.userId() ? 3 : 0;
		if (e == 0) {
			v.put("likes", v.optInt("likes") + 1);
		}
		return err(e);
	}

	private static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	/** The fields searchVideo and findCollectVideos answer about a video. */
	private static JSONObject video(JSONObject v) throws JSONException {
		JSONObject u = user(v);
		return new JSONObject().put("videoid", v.getLong("id")).put("title", v.optString("title")).put("catalog", v.optString("catalog"))
				.put("descr", v.optString("descr")).put("thumbUrl", v.optString("thumbUrl")).put("playUrl", v.optString("playUrl"))
				.put("duration", v.optLong("duration")).put("filesize", v.optLong("filesize")).put("views", v.optInt("views"))
				.put("commentNum", Store.table("comments").where("videoid", v.getLong("id")).size()).put("likes", v.optInt("likes"))
				.put("limits", v.optInt("limits")).put("createDate", date(v.optLong("createdate"))).put("userid", v.optLong("userid"))
				.put("head", u.optString("head")).put("nickname", u.optString("nickname"));
	}

	/** The users row of a row's "userid" (an empty one when that user is gone). */
	private static JSONObject user(JSONObject row) {
		return user(row.optLong("userid"));
	}

	private static JSONObject user(long id) {
		JSONObject u = Store.table("users").get(id);
		return u == null ? new JSONObject() : u;
	}

	/** Whether a video's catalog lies under the code ("000000" is every catalog, "010000" also holds "010100"). */
	private static boolean inCatalog(String catalog, String code) {
		return code == null || String.valueOf(catalog).startsWith(code.replaceAll("(00)+$", ""));
	}

	private static boolean hasKey(String key, String... texts) {
		return key == null || key.isEmpty() || String.join("\n", texts).contains(key);
	}

	private static int param(Request r, String name, int dflt) {
		String s = r.param(name);
		return s == null || s.isEmpty() ? dflt : Integer.parseInt(s);
	}

	private interface Item {
		JSONObject of(JSONObject row) throws JSONException;
	}

	/** One page (1-based) of rows as count + list. */
	private static JSONObject page(Request r, List<JSONObject> rows, Item item) throws JSONException {
		int n = param(r, "rows", 10), from = (param(r, "page", 1) - 1) * n;
		JSONArray list = new JSONArray();
		for (int i = Math.max(from, 0); i < rows.size() && i < from + n; i++) {
			list.put(item.of(rows.get(i)));
		}
		return new JSONObject().put("count", rows.size()).put("list", list);
	}

	// form page, rows, catalog, key: public videos (and one's own), newest first
	private static Object searchVideo(Request r) throws JSONException {
		long me = r.userId();
		String key = r.param("key"), catalog = r.param("catalog");
		List<JSONObject> l = Store.table("videos").find(v -> (v.optInt("limits") == 0 || v.optLong("userid") == me)
				&& inCatalog(v.optString("catalog"), catalog) && hasKey(key, v.optString("title"), v.optString("descr"), user(v).optString("nickname")));
		Collections.reverse(l);
		return page(r, l, VideoApi::video);
	}

	// form page, rows, catalogCode, key: the videos I collected, newest collection first, with lastDate
	private static Object findCollectVideos(Request r) throws JSONException {
		if (r.user() == null) {
			return err(1);
		}
		List<JSONObject> l = Store.table("collects").find(c -> {
			JSONObject v = Store.table("videos").get(c.optLong("videoid"));
			return c.optLong("userid") == r.userId() && v != null && inCatalog(v.optString("catalog"), r.param("catalogCode"))
					&& hasKey(r.param("key"), v.optString("title"), v.optString("descr"));
		});
		Collections.reverse(l);
		return page(r, l, c -> video(Store.table("videos").get(c.optLong("videoid"))).put("lastDate", date(c.optLong("createdate"))));
	}

	// {videoid, startid, rows, dir}: newest first; startid > 0 gives those older than that comment
	private static Object findVideoComments(Request r) throws JSONException {
		JSONObject j = r.json();
		long start = j.optLong("startid");
		List<JSONObject> all = Store.table("comments").where("videoid", j.optLong("videoid"));
		Collections.reverse(all);
		JSONArray list = new JSONArray();
		for (JSONObject c : all) {
			if ((start == 0 || c.getLong("id") < start) && list.length() < j.optInt("rows", 10)) {
				list.put(comment(c));
			}
		}
		return new JSONObject().put("count", all.size()).put("list", list);
	}

	private static JSONObject comment(JSONObject c) throws JSONException {
		JSONObject u = user(c);
		return new JSONObject().put("commentid", c.getLong("id")).put("content", c.optString("content")).put("createdate", c.optLong("createdate"))
				.put("head", u.optString("head")).put("nickname", u.optString("nickname")).put("userid", c.optLong("userid"));
	}

	// {videoid, content}; err 1 not logged in, 2 no such video, 3 empty content
	private static Object commentVideo(Request r) throws JSONException {
		JSONObject j = r.json();
		String content = j.optString("content").trim();
		int e = r.user() == null ? 1 : Store.table("videos").get(j.optLong("videoid")) == null ? 2 : content.isEmpty() ? 3 : 0;
		if (e != 0) {
			return err(e);
		}
		JSONObject c = Store.table("comments").insert(new JSONObject().put("videoid", j.optLong("videoid")).put("userid", r.userId())
				.put("content", content).put("createdate", System.currentTimeMillis()));
		return comment(c).put("err", 0);
	}

	// {videoid, type 0 collect / 1 uncollect}; err 1 not logged in, 2 no such video
	private static Object collectVideo(Request r) throws JSONException {
		JSONObject j = r.json();
		long vid = j.optLong("videoid"), me = r.userId();
		if (me == 0) {
			return err(1);
		} else if (Store.table("videos").get(vid) == null) {
			return err(2);
		}
		List<JSONObject> mine = Store.table("collects").find(c -> c.optLong("userid") == me && c.optLong("videoid") == vid);
		if (j.optInt("type") == 0 && mine.isEmpty()) {
			Store.table("collects").insert(new JSONObject().put("userid", me).put("videoid", vid).put("createdate", System.currentTimeMillis()));
		} else if (j.optInt("type") == 1) {
			for (JSONObject c : mine) {
				Store.table("collects").delete(c.getLong("id"));
			}
		}
		return err(0);
	}

	// shareVideo / watchVideo {videoid}: one more share or view; err 2 no such video
	private static Object count(Request r, String field) throws JSONException {
		JSONObject v = Store.table("videos").get(r.json().optLong("videoid"));
		if (v == null) {
			return err(2);
		}
		v.put(field, v.optInt(field) + 1);
		return err(0);
	}

	// {videoid, duration (s), topicid}; err 1 not logged in, 2 no such video
	private static Object viewDuration(Request r) throws JSONException {
		JSONObject j = r.json();
		int e = r.user() == null ? 1 : Store.table("videos").get(j.optLong("videoid")) == null ? 2 : 0;
		if (e == 0) {
			Store.table("view_durations").insert(new JSONObject().put("userid", r.userId()).put("videoid", j.optLong("videoid"))
					.put("duration", j.optInt("duration")).put("topicid", j.optLong("topicid")));
		}
		return err(e);
	}

	private static Map<String, String> catalogNames;

	/** Catalog names by code, from the catalog tree the app ships (res/raw/catalog.xml). */
	private static String catalogName(String code) throws Exception {
		if (catalogNames == null) {
			catalogNames = new HashMap<>();
			Matcher m = Pattern.compile("code=\"(\\w+)\" name=\"([^\"]*)\"")
					.matcher(new String(Files.readAllBytes(new File("src/main/res/raw/catalog.xml").toPath()), "UTF-8"));
			while (m.find()) {
				catalogNames.put(m.group(1), m.group(2));
			}
		}
		return catalogNames.getOrDefault(code, code);
	}

	// no fields: the catalogs I follow, as an array [{catalog, catalogname}]; err 1 not logged in
	private static Object getFollowCatalog(Request r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return err(1);
		}
		JSONArray a = new JSONArray();
		for (String c : u.optString("catalog").split(";")) {
			if (!c.trim().isEmpty()) {
				a.put(new JSONObject().put("catalog", c.trim()).put("catalogname", catalogName(c.trim())));
			}
		}
		return a;
	}

	// form startId, rows, city, key: users after startId whose nickname, username or intro holds the key, in that city
	private static Object searchUsers(Request r) throws JSONException {
		String key = r.param("key"), city = r.param("city");
		long start = Long.parseLong(r.param("startId") == null ? "0" : r.param("startId"));
		List<JSONObject> all = Store.table("users").find(u -> hasKey(key, u.optString("nickname"), u.optString("username"), u.optString("intro"))
				&& (city == null || city.isEmpty() || city.equals(u.optString("city"))));
		JSONArray list = new JSONArray();
		for (JSONObject u : all) {
			if (u.getLong("id") > start && list.length() < param(r, "rows", 10)) {
				list.put(AccountApi.profile(u));
			}
		}
		return new JSONObject().put("count", all.size()).put("list", list);
	}

	// form groupId: a group of table "groups" as the QR scan reads it; err 2 no such group
	private static Object getGroupInfo(Request r) throws JSONException {
		JSONObject g = Store.table("groups").get(Long.parseLong(r.param("groupId")));
		if (g == null) {
			return err(2);
		}
		JSONObject owner = user(g.optLong("owner")), manager = user(g.optLong("manager"));
		return err(0).put("owner", g.optLong("owner")).put("ownerHead", owner.optString("head")).put("ownerNickname", owner.optString("nickname"))
				.put("manager", g.optLong("manager")).put("managerHead", manager.optString("head"))
				.put("managerNickname", manager.optString("nickname")).put("title", g.optString("title"))
				.put("info", g.optString("info")).put("keys", g.optString("keys")).put("head", g.optString("head"))
				.put("userNum", Store.table("group_users").where("groupid", g.getLong("id")).size()).put("createDate", g.optLong("createDate"))
				.put("isClose", g.optInt("isClose")).put("catalog", g.optString("catalog"));
	}
}
