// Stands in for the backend's group and points calls. Tables: "groups" {owner, manager, title,
// head, info, keys, catalog, isClose, lvl, groupModeId, maxUserNum, createDate, expireDate}, "group_users" {groupid,
// userid, role: 2 owner, 0 member}, "group_applies" {groupid, userid}, "topics" {groupid, userid, type, info,
// createDate}, "topic_attrs" {topicid, videoid, thumb, fileUrl, format}, "group_heads" {groupid, file}, "recharges"
// {userid, goodsid, outtradeno, confirmed}. Videos come from the table "videos" that other areas fill.
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.BackendServer.err;

class GroupApi {
	/** The points shop: {goodsid, realfee (fen), point, realpoint (points credited, bonus included)}. */
	private static final long[][] GOODS = {{1, 600, 60, 60}, {2, 3000, 300, 330}, {3, 9800, 980, 1180}};

	static void register() {
		BackendServer.route("/api/user/getList", GroupApi::getList);
		BackendServer.route("/api/user/addFreeGroup", GroupApi::addFreeGroup);
		BackendServer.route("/api/user/getTopicList", GroupApi::getTopicList);
		BackendServer.route("/api/user/addTopic", GroupApi::addTopic);
		BackendServer.route("/api/user/delTopic", GroupApi::delTopic);
		BackendServer.route("/api/user/getVideo", GroupApi::getVideo);
		BackendServer.route("/api/user/groupUser", GroupApi::groupUser);
		BackendServer.route("/api/user/applyJoinGroup", GroupApi::applyJoinGroup);
		BackendServer.route("/api/web/isGroupMember", r -> err(0).put("isMember", member(r.userId(), id(r.param("groupId"))) ? 1 : 0));
		BackendServer.route("/api/user/editGroup", GroupApi::editGroup);
		BackendServer.route("/api/user/uploadGroupHead", GroupApi::uploadGroupHead);
		BackendServer.route("/group/head/*", r -> {
			JSONObject h = Store.table("group_heads").get(id(r.path.replaceAll("\\D", "")));
			return h == null ? null : Files.readAllBytes(new File(h.getString("file")).toPath());
		});
		BackendServer.route("/api/web/searchGroups", GroupApi::searchGroups);
		BackendServer.route("/api/user/buildLogForRecharge", GroupApi::buildLogForRecharge);
		BackendServer.route("/api/user/confirmPayForRecharge", GroupApi::confirmPayForRecharge);
	}

	private static long id(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject user(long id) {
		JSONObject u = Store.table("users").get(id);
		return u == null ? new JSONObject() : u;
	}

	private static boolean member(long userId, long groupId) {
		return !Store.table("group_users").find(m -> m.optLong("userid") == userId && m.optLong("groupid") == groupId).isEmpty();
	}

	/** The group row of a group that the user owns or manages, or null. */
	private static JSONObject managed(JSONObject u, long groupId) throws JSONException {
		JSONObject g = Store.table("groups").get(groupId);
		long me = u == null ? -1 : u.getLong("id");
		return g != null && (g.optLong("owner") == me || g.optLong("manager") == me) ? g : null;
	}

	/** A group as the app reads it (getList type 5, addFreeGroup, searchGroups). */
	static JSONObject group(JSONObject g) throws JSONException {
		long id = g.getLong("id");
		JSONObject owner = user(g.optLong("owner")), manager = user(g.optLong("manager"));
		return new JSONObject().put("groupId", id).put("owner", g.optLong("owner")).put("ownerNickname", owner.optString("nickname"))
				.put("ownerHead", owner.optString("head")).put("manager", g.optLong("manager")).put("managerNickname", manager.optString("nickname"))
				.put("managerHead", manager.optString("head")).put("title", g.optString("title")).put("head", g.optString("head"))
				.put("userNum", Store.table("group_users").where("groupid", id).size()).put("groupModeId", g.optLong("groupModeId"))
				.put("lvl", g.optInt("lvl")).put("maxUserNum", g.optInt("maxUserNum")).put("createDate", g.optLong("createDate"))
				.put("expireDate", g.optLong("expireDate")).put("isClose", g.optInt("isClose")).put("catalog", g.optString("catalog"))
				.put("info", g.optString("info")).put("keys", g.optString("keys"));
	}

	// type 5 {userid}: that user's groups, newest first; 7 {groupid}: the members; 10: the points shop
	private static Object getList(Request r) throws JSONException {
		JSONObject j = r.json();
		JSONArray list = new JSONArray();
		switch (j.optInt("type")) {
		case 5:
			List<JSONObject> mine = Store.table("group_users").where("userid", j.optLong("userid"));
			for (int i = mine.size() - 1; i >= 0; i--) {
				JSONObject g = Store.table("groups").get(mine.get(i).optLong("groupid"));
				if (g != null) {
					list.put(group(g));
				}
			}
			return err(0).put("list", list);
		case 7:
			for (JSONObject m : Store.table("group_users").where("groupid", j.optLong("groupid"))) {
				JSONObject u = user(m.optLong("userid"));
				list.put(new JSONObject().put("userid", m.optLong("userid")).put("nickname", u.optString("nickname")).put("head", u.optString("head"))
						.put("videonnum", Store.table("videos").where("userid", m.optLong("userid")).size()));
			}
			return err(0).put("list", list);
		case 10:
			for (long[] g : GOODS) {
				list.put(new JSONObject().put("goodsid", g[0]).put("realfee", g[1]).put("point", g[2]).put("realpoint", g[3]));
			}
			return err(0).put("rechargegoods", list);
		default:
			return null;
		}
	}

	// {title, info, catalog, keys}: the new group, its owner (and manager) the caller; err 1 not logged in, 2 no title
	private static Object addFreeGroup(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		if (u == null || j.optString("title").trim().isEmpty()) {
			return err(u == null ? 1 : 2);
		}
		long me = u.getLong("id");
		JSONObject g = Store.table("groups").insert(new JSONObject().put("owner", me).put("manager", me).put("title", j.getString("title").trim())
				.put("head", "").put("info", j.optString("info")).put("keys", j.optString("keys")).put("catalog", j.optString("catalog", "000000"))
				.put("isClose", 0).put("lvl", 0).put("groupModeId", 0).put("maxUserNum", 0).put("createDate", System.currentTimeMillis())
				.put("expireDate", 0));
		Store.table("group_users").insert(new JSONObject().put("groupid", g.getLong("id")).put("userid", me).put("role", 2));
		return group(g).put("err", 0);
	}

	// {groupid, type (-1 all), startid (0: newest), rows}: the topics before startid, newest first, and how many the group
	// has; err 1 not logged in, 2 not a member
	private static Object getTopicList(Request r) throws JSONException {
		JSONObject j = r.json();
		long gid = j.optLong("groupid"), start = j.optLong("startid");
		int type = j.optInt("type", -1);
		if (r.user() == null || !member(r.userId(), gid)) {
			return err(r.user() == null ? 1 : 2);
		}
		List<JSONObject> all = Store.table("topics").find(t -> t.optLong("groupid") == gid && (type == -1 || t.optInt("type") == type));
		JSONArray list = new JSONArray();
		for (int i = all.size() - 1; i >= 0 && list.length() < j.optInt("rows", 10); i--) {
			JSONObject t = all.get(i);
			if (start > 0 && t.getLong("id") >= start) {
				continue;
			}
			JSONObject u = user(t.optLong("userid"));
			JSONArray attrs = new JSONArray();
			for (JSONObject a : Store.table("topic_attrs").where("topicid", t.getLong("id"))) {
				attrs.put(new JSONObject().put("attrId", a.getLong("id")).put("videoId", a.optLong("videoid")).put("thumb", a.optString("thumb"))
						.put("fileUrl", a.optString("fileUrl")).put("format", a.optInt("format")));
			}
			list.put(new JSONObject().put("topicId", t.getLong("id")).put("topicType", t.optInt("type")).put("info", t.optString("info"))
					.put("createDate", t.optLong("createDate")).put("replyNum", 0).put("attrs", attrs)
					.put("user", new JSONObject().put("userid", t.optLong("userid")).put("nickname", u.optString("nickname")).put("head", u.optString("head"))));
		}
		return err(0).put("count", all.size()).put("list", list);
	}

	// {type, groupid, info, attrs: [{format, thumb, fileUrl, videoid}]}: answers topicId; err 1 not logged in, 2 not a
	// member, 3 the group is closed (but to its owner and manager)
	private static Object addTopic(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		long gid = j.optLong("groupid");
		JSONObject g = Store.table("groups").get(gid);
		int e = u == null ? 1 : !member(r.userId(), gid) ? 2 : g.optInt("isClose") != 0 && managed(u, gid) == null ? 3 : 0;
		if (e != 0) {
			return err(e);
		}
		JSONObject t = Store.table("topics").insert(new JSONObject().put("groupid", gid).put("userid", u.getLong("id")).put("type", j.optInt("type"))
				.put("info", j.optString("info")).put("createDate", System.currentTimeMillis()));
		JSONArray attrs = j.optJSONArray("attrs");
		for (int i = 0; attrs != null && i < attrs.length(); i++) {
			JSONObject a = attrs.getJSONObject(i);
			Store.table("topic_attrs").insert(new JSONObject().put("topicid", t.getLong("id")).put("videoid", a.optLong("videoid"))
					.put("thumb", a.optString("thumb")).put("fileUrl", a.optString("fileUrl")).put("format", a.optInt("format")));
		}
		return err(0).put("topicId", t.getLong("id"));
	}

	private static void deleteTopic(JSONObject t) {
		for (JSONObject a : Store.table("topic_attrs").where("topicid", t.optLong("id"))) {
			Store.table("topic_attrs").delete(a.optLong("id"));
		}
		Store.table("topics").delete(t.optLong("id"));
	}

	// {topicid}: err 1 not logged in, 2 neither its poster nor the group's owner, 3 no such topic
	private static Object delTopic(Request r) throws JSONException {
		JSONObject u = r.user(), t = Store.table("topics").get(r.json().optLong("topicid"));
		if (u == null || t == null) {
			return err(u == null ? 1 : 3);
		}
		if (t.optLong("userid") != u.getLong("id") && Store.table("groups").get(t.optLong("groupid")).optLong("owner") != u.getLong("id")) {
			return err(2);
		}
		deleteTopic(t);
		return err(0);
	}

	// {videoid}: the video (a row of "videos", see VideoApi) and its author; err 1 no such video
	private static Object getVideo(Request r) throws JSONException {
		JSONObject v = Store.table("videos").get(r.json().optLong("videoid"));
		if (v == null) {
			return err(1);
		}
		JSONObject u = user(v.optLong("userid"));
		return err(0).put("playUrl", v.optString("playUrl")).put("title", v.optString("title")).put("descr", v.optString("descr"))
				.put("likes", v.optInt("likes")).put("views", v.optInt("views")).put("shares", v.optInt("shares"))
				.put("commentNum", Store.table("comments").where("videoid", v.getLong("id")).size()).put("catalog", v.optString("catalog"))
				.put("userid", v.optLong("userid")).put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(v.optLong("createdate"))))
				.put("duration", v.optLong("duration")).put("filesize", v.optLong("filesize")).put("limits", v.optInt("limits"))
				.put("thumbUrl", v.optString("thumbUrl")).put("head", u.optString("head")).put("nickname", u.optString("nickname"));
	}

	// {type, groupid, userid: [ids]}. Type 0 removes them (delvideo 1: their topics too): a member may remove himself, the
	// owner or manager anyone but the two of them. Type 1, the call of the addgroupusers.jsp page, lets the owner or manager
	// add users; it answers those added as the page hands them to the app (list [{userid, nickname, head, videonum}]).
	// err 1 not logged in, 2 not allowed, 3 no such group or bad type
	private static Object groupUser(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		long gid = j.optLong("groupid");
		JSONObject g = Store.table("groups").get(gid);
		JSONArray ids = j.optJSONArray("userid"), added = new JSONArray();
		int type = j.optInt("type");
		if (u == null || g == null || type > 1 || ids == null) {
			return err(u == null ? 1 : 3);
		}
		for (int i = 0; i < ids.length(); i++) {
			long id = ids.getLong(i);
			boolean head = id == g.optLong("owner") || id == g.optLong("manager");
			if (type == 0 ? head || id != u.getLong("id") && managed(u, gid) == null : managed(u, gid) == null) {
				return err(2);
			}
		}
		for (int i = 0; i < ids.length(); i++) {
			long id = ids.getLong(i);
			JSONObject m = user(id);
			if (type == 1 && m.has("id") && !member(id, gid)) {
				Store.table("group_users").insert(new JSONObject().put("groupid", gid).put("userid", id).put("role", 0));
				added.put(new JSONObject().put("userid", id).put("nickname", m.optString("nickname")).put("head", m.optString("head"))
						.put("videonum", Store.table("videos").where("userid", id).size()));
			}
			for (JSONObject o : Store.table(type == 1 ? "group_applies" : "group_users").find(o -> o.optLong("groupid") == gid && o.optLong("userid") == id)) {
				Store.table(type == 1 ? "group_applies" : "group_users").delete(o.getLong("id"));
			}
			for (JSONObject t : Store.table("topics").find(t -> type == 0 && j.optInt("delvideo") == 1 && t.optLong("groupid") == gid && t.optLong("userid") == id)) {
				deleteTopic(t);
			}
		}
		return err(0).put("list", added);
	}

	// {groupid}: the caller asks the owner to let him in; err 1 already a member, 2 no such group, 3 not logged in
	private static Object applyJoinGroup(Request r) throws JSONException {
		long gid = r.json().optLong("groupid"), me = r.userId();
		int e = me == 0 ? 3 : Store.table("groups").get(gid) == null ? 2 : member(me, gid) ? 1 : 0;
		if (e == 0 && Store.table("group_applies").find(a -> a.optLong("groupid") == gid && a.optLong("userid") == me).isEmpty()) {
			Store.table("group_applies").insert(new JSONObject().put("groupid", gid).put("userid", me));
		}
		return err(e);
	}

	// {type, groupid} and 1 {title}, 2 {isclose}, 3 {info: description}, 4 {info: keys}, 5 {code: catalog}; err 1 not
	// logged in, 2 not the group's owner or manager, 3 bad type or empty title
	private static Object editGroup(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json(), g = managed(u, j.optLong("groupid"));
		if (u == null || g == null) {
			return err(u == null ? 1 : 2);
		}
		int type = j.optInt("type");
		if (type < 1 || type > 5 || type == 1 && j.optString("title").trim().isEmpty()) {
			return err(3);
		}
		String[] keys = {"title", "isClose", "info", "keys", "catalog"}, fields = {"title", "isclose", "info", "info", "code"};
		g.put(keys[type - 1], type == 2 ? (Object) j.optInt("isclose") : j.optString(fields[type - 1]));
		return err(0);
	}

	// multipart {groupid, cbfile}: answers the new head's address; err 1 not logged in, 2 not the owner or manager, 3 no file
	private static Object uploadGroupHead(Request r) throws Exception {
		JSONObject u = r.user(), g = managed(u, id(r.param("groupid")));
		if (u == null || g == null || r.file("cbfile") == null) {
			return err(u == null ? 1 : g == null ? 2 : 3);
		}
		File f = new File(BackendServer.uploadDir, "group/" + System.nanoTime() + ".png");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), r.file("cbfile"));
		long h = Store.table("group_heads").insert(new JSONObject().put("groupid", g.getLong("id")).put("file", f.getPath())).getLong("id");
		g.put("head", "http://www.groupapp.example/group/head/" + h + ".png");
		return err(0).put("head", g.getString("head"));
	}

	// startId (0: newest), rows, catalog ("000000" all, else that catalog and those under it), key (in title, info or
	// keys): the groups before startId, newest first, and how many match
	private static Object searchGroups(Request r) throws JSONException {
		String catalog = String.valueOf(r.param("catalog")).replaceAll("(00)+$", ""), key = r.param("key") == null ? "" : r.param("key").trim();
		long start = id(r.param("startId"));
		List<JSONObject> all = Store.table("groups").find(g -> g.optString("catalog").startsWith(catalog)
				&& (g.optString("title") + " " + g.optString("info") + " " + g.optString("keys")).contains(key));
		JSONArray list = new JSONArray();
		for (int i = all.size() - 1; i >= 0 && list.length() < Math.max(1, id(r.param("rows"))); i--) {
			if (start == 0 || all.get(i).getLong("id") < start) {
				list.put(group(all.get(i)));
			}
		}
		return err(0).put("count", all.size()).put("list", list);
	}

	// {goodsid, outtradeno}: logs an order; err 1 not logged in, 2 no such goods, 3 that order number is taken
	private static Object buildLogForRecharge(Request r) throws JSONException {
		JSONObject j = r.json();
		String no = j.optString("outtradeno");
		int e = r.user() == null ? 1 : j.optLong("goodsid") < 1 || j.optLong("goodsid") > GOODS.length ? 2
				: no.isEmpty() || Store.table("recharges").first("outtradeno", no) != null ? 3 : 0;
		if (e == 0) {
			Store.table("recharges").insert(new JSONObject().put("userid", r.userId()).put("goodsid", j.getLong("goodsid")).put("outtradeno", no)
					.put("confirmed", false));
		}
		return err(e);
	}

	// {outtradeno, fee}: once the payment went through, credits the goods' points; answers the user's new total (point);
	// err 1 not logged in, 2 no such order of this user, 3 already credited, 4 the fee is not the goods' price
	private static Object confirmPayForRecharge(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json(), o = Store.table("recharges").first("outtradeno", j.optString("outtradeno"));
		int e = u == null ? 1 : o == null || o.optLong("userid") != u.getLong("id") ? 2 : o.optBoolean("confirmed") ? 3
				: j.optLong("fee") != GOODS[o.getInt("goodsid") - 1][1] ? 4 : 0;
		if (e != 0) {
			return err(e);
		}
		o.put("confirmed", true);
		u.put("point", u.optLong("point") + GOODS[o.getInt("goodsid") - 1][3]);
		return err(0).put("point", u.getLong("point"));
	}
}
