// Part of the replacement backend's web pages (see Pages): the schools (SchoolsActivity, SchoolDetailActivity,
// SchoolVideoActivity, SchoolTeacherActivity) and the magazines (MagazineListActivity, MagazineActivity), from SchoolApi's tables.
package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.Pages.esc;
import static stub.server.Pages.first;
import static stub.server.Pages.id;
import static stub.server.Pages.item;
import static stub.server.Pages.newestFirst;
import static stub.server.Pages.page;
import static stub.server.Pages.user;
import static stub.server.Pages.userLink;
import static stub.server.Pages.videoLink;

class SchoolPages {
	static void register() {
		BackendServer.route("/mobile/schools.jsp", r -> schools(r, "学校", ""));
		BackendServer.route("/mobile/searchSchool.jsp", r -> schools(r, "搜索学校", r.param("key") == null ? "" : r.param("key").trim()));
		BackendServer.route("/mobile/school.jsp", SchoolPages::school);
		BackendServer.route("/mobile/schoolVideos.jsp", SchoolPages::schoolVideos);
		BackendServer.route("/mobile/schoolTeachers.jsp", SchoolPages::schoolTeachers);
		BackendServer.route("/mobile/publications.jsp", SchoolPages::publications);
		BackendServer.route("/mobile/publication.jsp", SchoolPages::publication);
		BackendServer.route("/mobile/mypublications.jsp", SchoolPages::mypublications);
	}

	/** A public video: its title calls showVideo, its author's name showUser. */
	static String videoItem(JSONObject v) throws JSONException {
		return videoLink(v) + " " + userLink(v.optLong("userid")) + " 播放 " + v.optInt("views");
	}

	/** What showSchool and editSchool parse: getSchool's answer, as the session user sees the school. */
	static JSONObject info(Request r, long id) throws Exception {
		Request q = new Request("/api/school/getSchool", r.sessionId);
		q.params.put("schoolid", String.valueOf(id));
		return (JSONObject) SchoolApi.getSchool(q);
	}

	// the schools whose name, short name or description holds the key, newest first; their creator may also edit them
	private static Object schools(Request r, String title, String key) throws Exception {
		List<String> items = new ArrayList<>();
		for (JSONObject s : newestFirst(Store.table("schools").find(s -> (s.optString("title") + " " + s.optString("simpletitle") + " "
				+ s.optString("content")).contains(key)))) {
			JSONObject o = info(r, s.getLong("id"));
			items.add(item(s.getString("title"), "showSchool", o.toString()) + " 成员 " + o.getInt("usernum") + " 视频 " + o.getInt("videonum")
					+ (s.getLong("userid") == r.userId() ? " " + item("设置", "editSchool", o.toString()) : ""));
		}
		return page(key.isEmpty() ? title : title + "：" + key, items);
	}

	/** The school's public member videos, most played first. */
	private static List<JSONObject> videos(long schoolId) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject m : Store.table("school_members").where("schoolid", schoolId)) {
			l.addAll(Store.table("videos").find(v -> v.optLong("userid") == m.optLong("userid") && v.optInt("limits") == 0));
		}
		l.sort(Comparator.comparingInt((JSONObject v) -> -v.optInt("views")));
		return l;
	}

	// ?schoolid=: its description and counts, the links to its videos and teachers, and its newest videos
	private static Object school(Request r) throws Exception {
		JSONObject s = Store.table("schools").get(id(r.param("schoolid")));
		List<String> items = new ArrayList<>();
		if (s == null) {
			return page("学校不存在", items);
		}
		JSONObject o = info(r, s.getLong("id"));
		items.add(esc(s.getString("content")));
		items.add(item("全部视频 " + o.getInt("videonum"), "showSchoolVideos") + " " + item("老师 " + o.getInt("teachernum"), "showSchoolTeachers")
				+ " 成员 " + o.getInt("usernum") + " 创建者 " + item(o.getJSONObject("manager").getString("nickname"), "showUser", user(s.getLong("userid")).toString()));
		List<JSONObject> l = videos(s.getLong("id"));
		l.sort(Comparator.comparingLong((JSONObject v) -> -v.optLong("createdate")));
		for (JSONObject v : first(l, 10)) {
			items.add(videoItem(v));
		}
		return page(s.getString("title"), items);
	}

	// ?schoolid=: its members' public videos, most played first
	private static Object schoolVideos(Request r) throws JSONException {
		List<String> items = new ArrayList<>();
		for (JSONObject v : videos(id(r.param("schoolid")))) {
			items.add(videoItem(v));
		}
		return page("学校视频", items);
	}

	// ?schoolid=: its teachers, most videos first
	private static Object schoolTeachers(Request r) throws JSONException {
		List<JSONObject> l = Store.table("school_members").find(m -> m.optLong("schoolid") == id(r.param("schoolid")) && m.optInt("usertype") == 0);
		l.sort(Comparator.comparingInt((JSONObject m) -> -Store.table("videos").where("userid", m.optLong("userid")).size()));
		List<String> items = new ArrayList<>();
		for (JSONObject m : l) {
			JSONObject u = user(m.optLong("userid"));
			items.add(item(m.optString("realname") + "（" + u.getString("nickname") + "）", "showUser", u.toString()) + " 视频 "
					+ Store.table("videos").where("userid", m.optLong("userid")).size());
		}
		return page("学校老师", items);
	}

	/** A magazine's link to submit a video to it (showContribute). */
	private static String contribute(long publicationId) throws JSONException {
		return item("投稿", "showContribute", new JSONObject().put("publicationid", publicationId).toString());
	}

	// the magazines, newest first, each title opening its page (showMagazinePage), with their number of submissions
	private static Object publications(Request r) throws JSONException {
		List<String> items = new ArrayList<>();
		for (JSONObject p : newestFirst(Store.table("publications").all())) {
			String url = "https://www.portal.example/mobile/publication.jsp?id=" + p.getLong("id");
			items.add(item(p.optString("title"), "showMagazinePage", new JSONObject().put("url", url).toString()) + " 投稿 "
					+ Store.table("contributions").where("publicationid", p.getLong("id")).size() + " " + contribute(p.getLong("id")));
		}
		return page("微课期刊", items);
	}

	// ?id=: the magazine's submissions, newest first, each a plain link to its video's page (MagazineActivity has no js2java)
	private static Object publication(Request r) throws JSONException {
		JSONObject p = Store.table("publications").get(id(r.param("id")));
		List<String> items = new ArrayList<>();
		if (p == null) {
			return page("期刊不存在", items);
		}
		for (JSONObject c : newestFirst(Store.table("contributions").where("publicationid", p.getLong("id")))) {
			items.add("<a href=\"/mobile/video.jsp?id=" + c.optLong("videoid") + "\">" + esc(c.optString("title")) + "</a>");
		}
		return page(p.optString("title"), items);
	}

	// the session user's submissions, newest first, each with its magazine (no call keeps favourite magazines)
	private static Object mypublications(Request r) throws JSONException {
		List<String> items = new ArrayList<>();
		for (JSONObject c : newestFirst(Store.table("contributions").where("userid", r.userId()))) {
			JSONObject p = Store.table("publications").get(c.optLong("publicationid"));
			items.add(esc((p == null ? "" : p.optString("title")) + "：" + c.optString("title")) + " " + contribute(c.optLong("publicationid")));
		}
		return page("我的期刊", items);
	}
}
