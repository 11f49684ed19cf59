// Part of the replacement backend's web pages (see Pages): the groups' (group.AddMemberActivity, GroupSearchActivity,
// group.StatisticsActivity), from GroupApi's tables, and the courses' (CoursesActivity, CourseStatActivity), from
// CourseManageApi's tables.
package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.Pages.esc;
import static stub.server.Pages.item;
import static stub.server.Pages.newestFirst;
import static stub.server.Pages.page;
import static stub.server.Pages.id;
import static stub.server.Pages.user;
import static stub.server.Pages.userLink;

class GroupCoursePages {
	static void register() {
		BackendServer.route("/mobile/addgroupusers.jsp", GroupCoursePages::addGroupUsers);
		BackendServer.route("/mobile/topGroup.jsp", GroupCoursePages::topGroup);
		BackendServer.route("/mobile/topicStat.jsp", GroupCoursePages::topicStat);
		BackendServer.route("/mobile/column/columnsHome.jsp", GroupCoursePages::columnsHome);
		BackendServer.route("/mobile/column/statSubscribe.jsp", r -> stat(r, false));
		BackendServer.route("/mobile/column/statTeacher.jsp", r -> stat(r, true));
	}

	// POST type (0 my students: the students of the schools I teach in, 1 whom I follow, 2 my fans, 3 everyone), userid,
	// groupid, key (in the nickname): who may join the group. A name links back here with add=<userid>: the page adds that
	// user (groupUser type 1) and hands him, as that call answers him, to the screen (showGroupUsers).
	private static Object addGroupUsers(Request r) throws Exception {
		long gid = id(r.param("groupid")), me = id(r.param("userid"));
		List<String> items = new ArrayList<>();
		if (r.param("add") != null) {
			JSONObject o = BackendServer.call("/api/user/groupUser", new JSONObject().put("type", 1).put("groupid", gid)
					.put("userid", new JSONArray().put(id(r.param("add")))), r.sessionId);
			if (o.getInt("err") == 0) {
				items.add(esc(user(id(r.param("add"))).getString("nickname")) + "<script>js2java.showGroupUsers("
						+ JSONObject.quote(o.getJSONArray("list").toString()) + ")</script>");
			}
			return page(o.getInt("err") == 0 ? "已添加" : "添加失败", items);
		}
		Set<Long> ids = new LinkedHashSet<>();
		int type = (int) id(r.param("type"));
		if (type == 0) {
			for (JSONObject m : Store.table("school_members").find(m -> m.optLong("userid") == me && m.optInt("usertype") == 0)) {
				for (JSONObject s : Store.table("school_members").find(s -> s.optLong("schoolid") == m.optLong("schoolid") && s.optInt("usertype") == 1)) {
					ids.add(s.optLong("userid"));
				}
			}
		} else if (type < 3) {
			for (JSONObject f : Store.table("follows").where(type == 1 ? "userid" : "followid", me)) {
				ids.add(f.optLong(type == 1 ? "followid" : "userid"));
			}
		} else {
			for (JSONObject u : Store.table("users").all()) {
				ids.add(u.getLong("id"));
			}
		}
		String key = r.param("key") == null ? "" : r.param("key").trim();
		for (long id : ids) {
			JSONObject u = user(id);
			if (id != me && u.getString("nickname").contains(key)
					&& Store.table("group_users").find(m -> m.optLong("groupid") == gid && m.optLong("userid") == id).isEmpty()) {
				items.add("<a href=\"addgroupusers.jsp?groupid=" + gid + "&amp;add=" + id + "\">" + esc(u.getString("nickname")) + "</a> 视频 "
						+ Store.table("videos").where("userid", id).size() + " " + item("资料", "showUser", u.toString()));
			}
		}
		return page("添加到群", items);
	}

	// the groups, most members first (then the newest), each opening its page: showGroupPage with the viewGroup address it reads
	private static Object topGroup(Request r) throws JSONException {
		List<JSONObject> l = newestFirst(Store.table("groups").all());
		l.sort(Comparator.comparingInt((JSONObject g) -> -Store.table("group_users").where("groupid", g.optLong("id")).size()));
		List<String> items = new ArrayList<>();
		for (JSONObject g : l) {
			items.add(item(g.optString("title"), "showGroupPage", new JSONObject().put("url", "http://www.classvideo.example/api/web/viewGroup?id="
					+ g.getLong("id")).toString()) + " 成员 " + Store.table("group_users").where("groupid", g.getLong("id")).size()
					+ " 话题 " + Store.table("topics").where("groupid", g.getLong("id")).size());
		}
		return page("活跃群组", items);
	}

	// ?attrId= (a topic's video): the video, then each member of the group with how long he watched it for that topic
	private static Object topicStat(Request r) throws JSONException {
		JSONObject a = Store.table("topic_attrs").get(id(r.param("attrId")));
		JSONObject t = a == null ? null : Store.table("topics").get(a.optLong("topicid")), v = a == null ? null : Store.table("videos").get(a.optLong("videoid"));
		List<String> items = new ArrayList<>();
		if (t != null && v != null) {
			items.add(SchoolPages.videoItem(v));
			for (JSONObject m : Store.table("group_users").where("groupid", t.optLong("groupid"))) {
				long secs = 0;
				for (JSONObject d : Store.table("view_durations").find(d -> d.optLong("userid") == m.optLong("userid") && d.optLong("videoid") == v.optLong("id")
						&& d.optLong("topicid") == t.optLong("id"))) {
					secs += d.optLong("duration");
				}
				items.add(userLink(m.optLong("userid")) + (secs == 0 ? " 未观看" : " 观看 " + secs + " 秒"));
			}
		}
		return page("群微课观看统计", items);
	}

	// the courses on sale, most subscribed first: each opens the course (showColumn, as CourseApi answers it), its publisher his page
	private static Object columnsHome(Request r) throws JSONException {
		List<JSONObject> l = Store.table("columns").where("status", 2);
		l.sort(Comparator.comparingInt((JSONObject c) -> -Store.table("column_subscribers").where("columnid", c.optLong("id")).size()));
		List<String> items = new ArrayList<>();
		for (JSONObject c : l) {
			JSONObject o = CourseApi.course(c, r.userId());
			items.add(item(o.getString("title"), "showColumn", o.toString()) + " " + userLink(c.optLong("userid")) + " 订阅 " + o.getInt("subscribenum"));
		}
		return page("课程", items);
	}

	// the session user's courses (created or joined), each with its subscribers or its authors
	private static Object stat(Request r, boolean teachers) throws JSONException {
		List<String> items = new ArrayList<>();
		for (JSONObject c : Store.table("columns").find(c -> CourseApi.team(c).contains(r.userId()))) {
			List<Long> ids = teachers ? new ArrayList<>(CourseApi.team(c)) : new ArrayList<>();
			if (!teachers) {
				for (JSONObject s : Store.table("column_subscribers").where("columnid", c.getLong("id"))) {
					ids.add(s.optLong("userid"));
				}
			}
			StringBuilder b = new StringBuilder(esc(c.optString("title")) + (teachers ? " 作者 " : " 订阅 ") + ids.size() + "：");
			for (long id : ids) {
				b.append(' ').append(userLink(id));
			}
			items.add(b.toString());
		}
		return page(teachers ? "作者统计" : "订阅统计", items);
	}
}
