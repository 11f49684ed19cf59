// Stands in for the backend's course calls for learners: course lists and search, the author
// team, the knowledge map, course videos and exercises with their related items, and buying a course (/api/pay/buildOrder).
// The courses' tables are CourseManageApi's (see there); "videos" and "view_durations" are VideoApi's. Own table:
// column_orders {outtradeno, userid, columnid, amount, timestamp}.
package stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.BackendServer.err;

/**
 * Course calls for learners. Each handler reads the Store tables through t() and runs inside
 * BackendServer.dispatch, which holds the Store.class lock, so a handler sees no writes from
 * another call while it runs. The caller is r.userId(), which these handlers treat as 0 when
 * nobody is logged in.
 */
class CourseApi {
	/**
	 * Called once from BackendServer's static initializer. Each path here is exact, so no other
	 * area serves these calls unless it routes the same path.
	 */
	static void register() {
		BackendServer.route("/api/column/columns", CourseApi::columns);
		BackendServer.route("/api/column/searchColumn", CourseApi::searchColumn);
		BackendServer.route("/api/column/columnTeachers", CourseApi::columnTeachers);
		BackendServer.route("/api/pay/buildOrder", CourseApi::buildOrder);
		BackendServer.route("/api/column/allKnowledges", CourseApi::allKnowledges);
		BackendServer.route("/api/column/columnVideos", CourseApi::columnVideos);
		BackendServer.route("/api/column/relatedVideos", CourseApi::relatedVideos);
		BackendServer.route("/api/column/relatedExamsByVideo", CourseApi::relatedExamsByVideo);
		BackendServer.route("/api/column/exams", CourseApi::exams);
		BackendServer.route("/api/column/examPapers", CourseApi::examPapers);
		BackendServer.route("/api/column/thinks", CourseApi::thinks);
		BackendServer.route("/api/column/relatedExams", CourseApi::relatedExams);
		BackendServer.route("/api/column/relatedVideosByExam", CourseApi::relatedVideosByExam);
	}

	/**
	 * A shorthand for Store.table, used in every query below.
	 */
	private static Store.Table t(String name) {
		return Store.table(name);
	}

	/** The creator and the joined authors of a course. */
	static Set<Long> team(JSONObject c) {
		// The creator is added first, and LinkedHashSet keeps that order for columnTeachers. A
		// creator who is also listed in column_teachers counts once: creator 7 with teachers 7 and
		// 9 gives {7, 9}, so teachernum is 2.
		Set<Long> s = new LinkedHashSet<>(Arrays.asList(c.optLong("userid")));
		for (JSONObject o : t("column_teachers").where("columnid", c.optLong("id"))) {
			s.add(o.optLong("userid"));
		}
		return s;
	}

	private static boolean subscribed(long columnid, long userid) {
		// Scans all of column_subscribers. Also used by buildOrder to refuse a second purchase.
		return !t("column_subscribers").find(o -> o.optLong("columnid") == columnid && o.optLong("userid") == userid).isEmpty();
	}

	/**
	 * The course JSON the app reads. `me` decides issubscribe and isjoin, and both are 0 for a
	 * user who neither subscribed nor belongs to the team.
	 */
	static JSONObject course(JSONObject c, long me) throws JSONException {
		long id = c.getLong("id");
		JSONObject u = t("users").get(c.optLong("userid"));
		String nickname = u == null ? "" : u.optString("nickname");
		// A course without its own catalog reports "000000", the searchColumn value for all
		// catalogs. A course without an author reports its creator's nickname, or "" if the
		// creator's row is gone.
		return new JSONObject().put("columnid", id).put("title", c.optString("title")).put("catalog", c.optString("catalog", "000000"))
				.put("author", c.optString("author", nickname)).put("intro", c.optString("intro"))
				.put("exercisenum", t("exams").where("columnid", id).size()).put("videonum", t("column_videos").where("columnid", id).size())
				.put("subscribenum", t("column_subscribers").where("columnid", id).size()).put("bigthumb", c.optString("bigthumb"))
				.put("thumb", c.optString("thumb")).put("teachernum", team(c).size()).put("fee", c.optInt("fee"))
				.put("userid", c.optLong("userid")).put("saledate", c.optLong("saledate")).put("auditdate", c.optLong("auditdate"))
				.put("applydate", c.optLong("applydate")).put("createdate", c.optLong("createdate")).put("reason", c.optString("reason"))
				.put("status", c.optInt("status")).put("issubscribe", subscribed(id, me) ? 1 : 0).put("isjoin", team(c).contains(me) ? 1 : 0);
	}

	/**
	 * A row mapper that may throw JSONException. java.util.function.Function cannot throw a
	 * checked exception, so a lambda calling course() or exercise() needs this interface.
	 */
	private interface Row {
		JSONObject of(JSONObject o) throws JSONException;
	}

	/** One page (form fields page, rows) of the rows, as {count, list}. */
	private static JSONObject page(Request r, List<JSONObject> rows, Row f) throws JSONException {
		// Pages are 1-based: page 2 with rows 10 gives from 10 and rows at indices 10 to 19. A
		// missing page or rows field makes parseInt throw, and serve answers that with HTTP 500.
		// Math.max keeps a page of 0 or less from indexing below 0.
		int rowsPer = Integer.parseInt(r.param("rows")), from = (Integer.parseInt(r.param("page")) - 1) * rowsPer;
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, from); i < rows.size() && i < from + rowsPer; i++) {
			list.put(f.of(rows.get(i)));
		}
		// count is the total number of matching rows, not the size of this page, so the app can
		// work out how many pages there are.
		return new JSONObject().put("count", rows.size()).put("list", list);
	}

	// type 0: courses the user subscribed to; 1: courses the user created or joined
	private static Object columns(Request r) throws JSONException {
		// With no login, me is 0 and the filter matches nothing, so the answer is an empty page.
		long me = r.userId();
		boolean created = "1".equals(r.param("type"));
		return page(r, t("columns").find(c -> me != 0 && (created ? team(c).contains(me) : subscribed(c.optLong("id"), me))), c -> course(c, me));
	}

	// courses on sale whose catalog lies under the given one ("000000": all) and whose title, intro or author holds the key
	private static Object searchColumn(Request r) throws JSONException {
		long me = r.userId();
		// A missing key or catalog is treated as "", which matches every course.
		String key = r.param("key") == null ? "" : r.param("key").trim(), catalog = r.param("catalog") == null ? "" : r.param("catalog");
		// Trailing "00" pairs are cut to give the catalog prefix: "010200" becomes "0102", and
		// "000000" becomes "", which every catalog starts with.
		String prefix = catalog.replaceAll("(00)+$", "");
		// Only status 2 (on sale) is listed. The key is matched as a plain, case-sensitive
		// substring of title, intro and author joined by spaces.
		return page(r, t("columns").find(c -> c.optInt("status") == 2 && c.optString("catalog").startsWith(prefix) && (key.isEmpty()
				|| (c.optString("title") + " " + c.optString("intro") + " " + c.optString("author")).contains(key))), c -> course(c, me));
	}

	private static Object columnTeachers(Request r) throws JSONException {
		// An unknown course gives an empty array. Answers a bare array, not an {err} object.
		JSONObject c = t("columns").get(r.json().optLong("columnid"));
		JSONArray a = new JSONArray();
		for (long id : c == null ? new LinkedHashSet<Long>() : team(c)) {
			JSONObject u = t("users").get(id);
			// Team members whose user row is gone are skipped.
			if (u != null) {
				a.put(AccountApi.profile(u));
			}
		}
		return a;
	}

	// err 1: not logged in, 2: bought before (or one of the authors), 3: no such course or not on sale. A free course is
	// subscribed at once; a priced one waits for a payment that the billing stand-in never makes.
	private static Object buildOrder(Request r) throws JSONException {
		JSONObject j = r.json(), c = t("columns").get(j.optLong("productid"));
		long me = r.userId();
		// Checks run in this order: login first, then that the product is a course (producttype 1)
		// that exists and is on sale, then that the caller has not already bought it and is not on
		// its team.
		if (me == 0) {
			return err(1);
		} else if (j.optInt("producttype") != 1 || c == null || c.optInt("status") != 2) {
			return err(3);
		} else if (subscribed(c.getLong("id"), me) || team(c).contains(me)) {
			return err(2);
		}
		long now = System.currentTimeMillis();
		// outtradeno is set after insert because it uses the id that insert gives the row. For
		// example, now 123 and id 4 give "C123000004".
		JSONObject o = t("column_orders").insert(new JSONObject().put("userid", me).put("columnid", c.getLong("id"))
				.put("amount", c.optInt("fee")).put("timestamp", now));
		o.put("outtradeno", String.format("C%d%06d", now, o.getLong("id")));
		// A free course is subscribed at once. A priced course stays unsubscribed, and the order
		// row stays without a payment.
		if (c.optInt("fee") == 0) {
			t("column_subscribers").insert(new JSONObject().put("columnid", c.getLong("id")).put("userid", me));
		}
		return err(0).put("outtradeno", o.getString("outtradeno")).put("subject", c.optString("title"))
				.put("detail", "订阅课程：" + c.optString("title")).put("amount", o.getInt("amount")).put("timestamp", now);
	}

	/**
	 * The edges of knowledge_maps are {knowledgeid, parentid}, so one point can have several
	 * parents.
	 */
	private static List<Long> parents(long knowledgeid) {
		List<Long> l = new ArrayList<>();
		for (JSONObject e : t("knowledge_maps").where("knowledgeid", knowledgeid)) {
			l.add(e.optLong("parentid"));
		}
		return l;
	}

	private static Object allKnowledges(Request r) throws JSONException {
		long id = r.json().optLong("columnid");
		JSONArray topics = new JSONArray(), nodes = new JSONArray();
		for (JSONObject o : t("topics").where("columnid", id)) {
			topics.put(new JSONObject().put("id", o.getLong("id")).put("name", o.optString("title")));
		}
		for (JSONObject k : t("knowledges").where("columnid", id)) {
			JSONObject n = new JSONObject().put("id", k.getLong("id")).put("name", k.optString("title")).put("catalog", k.optString("catalog"))
					.put("topicid", k.optLong("ktopicid"));
			List<Long> base = parents(k.getLong("id"));
			// A point with no parents gets no "base" key at all, rather than an empty array.
			nodes.put(base.isEmpty() ? n : n.put("base", new JSONArray(base)));
		}
		return new JSONObject().put("topics", topics).put("nodes", nodes);
	}

	/** The knowledge point ids of a course video or exercise. */
	private static List<Long> kps(JSONObject o) {
		List<Long> l = new ArrayList<>();
		JSONArray a = o.optJSONArray("knowledges");
		for (int i = 0; a != null && i < a.length(); i++) {
			if (t("knowledges").get(a.optLong(i)) != null) {
				l.add(a.optLong(i));
			}
		}
		return l;
	}

	/**
	 * True when the row has at least one point in kps. An empty kps list always gives false, so a
	 * video or exercise without points relates to nothing.
	 */
	private static boolean shares(JSONObject o, List<Long> kps) {
		for (long k : kps(o)) {
			if (kps.contains(k)) {
				return true;
			}
		}
		return false;
	}

	/** A course's videos, in their order. */
	private static List<JSONObject> courseVideos(long columnid, Predicate<JSONObject> p) {
		// Links whose video row is gone are skipped, so video() and text() always find a video for
		// the rows returned here.
		List<JSONObject> l = t("column_videos").find(cv -> cv.optLong("columnid") == columnid && t("videos").get(cv.optLong("videoid")) != null);
		// Sorted by ind, with the id breaking ties. The caller's filter is applied only after
		// sorting, so the result keeps course order.
		l.sort(Comparator.comparingDouble((JSONObject cv) -> cv.optDouble("ind")).thenComparingLong(cv -> cv.optLong("id")));
		l.removeIf(p.negate());
		return l;
	}

	/** The title and description a course gives its video (its own unless the course renamed it). */
	private static String text(JSONObject cv, String key) {
		// A title or descr stored on the course link wins over the one on the video itself.
		return cv.optString(key, t("videos").get(cv.optLong("videoid")).optString(key));
	}

	private static JSONObject video(JSONObject cv, long me) throws JSONException {
		JSONObject v = t("videos").get(cv.optLong("videoid")), u = t("users").get(v.optLong("userid"));
		long id = v.getLong("id"), viewdur = 0;
		// The position is 1-based among all of the course's videos, whatever filter produced cv.
		// The third video reports sort 3 and ind 3 even when it is the only row on its page.
		int place = courseVideos(cv.optLong("columnid"), o -> true).indexOf(cv) + 1;
		// The caller's viewing time is summed over every view_durations row for this video.
		for (JSONObject d : t("view_durations").find(d -> d.optLong("videoid") == id && d.optLong("userid") == me)) {
			viewdur += d.optLong("duration");
		}
		return new JSONObject().put("videoid", id).put("title", text(cv, "title")).put("catalog", v.optString("catalog"))
				.put("descr", text(cv, "descr")).put("thumburl", v.optString("thumbUrl")).put("playurl", v.optString("playUrl"))
				.put("duration", v.optLong("duration")).put("filesize", v.optLong("filesize")).put("views", v.optInt("views"))
				.put("likes", v.optInt("likes")).put("commentNum", t("comments").where("videoid", id).size())
				.put("createdate", v.optLong("createdate")).put("userid", v.optLong("userid")).put("head", u == null ? "" : u.optString("head"))
				.put("nickname", u == null ? "" : u.optString("nickname")).put("sort", place).put("ind", place).put("viewdur", viewdur)
				.put("isfree", cv.optInt("isfree")).put("knowledges", new JSONArray(kps(cv)));
	}

	private static JSONArray videos(List<JSONObject> l, long me) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject cv : l) {
			a.put(video(cv, me));
		}
		return a;
	}

	// form fields page, rows, columnid; knowledgeid (a point's videos), ktopicid (0: all topics) and key (title or description)
	private static Object columnVideos(Request r) throws JSONException {
		// A missing knowledgeid or ktopicid counts as 0, meaning no filter. A missing columnid
		// makes parseLong throw.
		long kp = r.param("knowledgeid") == null ? 0 : Long.parseLong(r.param("knowledgeid"));
		long topic = r.param("ktopicid") == null ? 0 : Long.parseLong(r.param("ktopicid"));
		String key = r.param("key") == null ? "" : r.param("key").trim();
		// An empty key matches every video, because contains("") is always true. With a topic set,
		// a video passes if any of its points lies in that topic.
		return page(r, courseVideos(Long.parseLong(r.param("columnid")), cv -> (kp == 0 || kps(cv).contains(kp))
				&& (topic == 0 || kps(cv).stream().anyMatch(k -> t("knowledges").get(k).optLong("ktopicid") == topic))
				&& (text(cv, "title") + " " + text(cv, "descr")).contains(key)), cv -> video(cv, r.userId()));
	}

	private static JSONObject courseVideo(JSONObject j) {
		List<JSONObject> l = t("column_videos").find(cv -> cv.optLong("columnid") == j.optLong("columnid") && cv.optLong("videoid") == j.optLong("videoid"));
		// Finds the first link of the video in the course. If there is none, an empty object is
		// returned; it has no points, so every related list comes back empty.
		return l.isEmpty() ? new JSONObject() : l.get(0);
	}

	private static List<Long> linked(List<Long> kps, boolean up) {
		List<Long> l = new ArrayList<>();
		// Follows one step of the map only. With up set, it gives the parents of the given points;
		// otherwise, their children.
		for (JSONObject e : t("knowledge_maps").find(e -> kps.contains(e.optLong(up ? "knowledgeid" : "parentid")))) {
			l.add(e.optLong(up ? "parentid" : "knowledgeid"));
		}
		return l;
	}

	// related: other videos on the same points; base: videos on their upstream points; advanced: on their downstream points
	private static Object relatedVideos(Request r) throws JSONException {
		JSONObject j = r.json();
		long columnid = j.optLong("columnid"), videoid = j.optLong("videoid");
		List<Long> kps = kps(courseVideo(j));
		// The video itself is left out of all three lists by its videoid.
		Predicate<JSONObject> other = cv -> cv.optLong("videoid") != videoid;
		return new JSONObject().put("related", videos(courseVideos(columnid, cv -> other.test(cv) && shares(cv, kps)), r.userId()))
				.put("base", videos(courseVideos(columnid, cv -> other.test(cv) && shares(cv, linked(kps, true))), r.userId()))
				.put("advanced", videos(courseVideos(columnid, cv -> other.test(cv) && shares(cv, linked(kps, false))), r.userId()));
	}

	private static JSONObject exercise(JSONObject e) throws JSONException {
		JSONObject p = t("exam_papers").get(e.optLong("paperid"));
		// The exercise takes its title from its paper, or "" when the paper row is missing.
		return new JSONObject().put("examid", e.getLong("id")).put("paperid", e.optLong("paperid")).put("title", p == null ? "" : p.optString("title"))
				.put("userid", e.optLong("userid")).put("qnum1", e.optInt("qnum1")).put("qnum2", e.optInt("qnum2"))
				.put("content", e.optString("content")).put("answer", e.optString("answer")).put("type", e.optInt("type"))
				.put("viewnum", e.optInt("viewnum")).put("createdate", e.optLong("createdate")).put("knowledges", new JSONArray(kps(e)));
	}

	private static JSONArray exercises(Predicate<JSONObject> p) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject e : t("exams").find(p)) {
			a.put(exercise(e));
		}
		return a;
	}

	private static Object relatedExamsByVideo(Request r) throws JSONException {
		JSONObject j = r.json();
		List<Long> kps = kps(courseVideo(j));
		// Exercises of the same course that share a point with the video, in the exams table's own
		// order.
		return exercises(e -> e.optLong("columnid") == j.optLong("columnid") && shares(e, kps));
	}

	// form fields page, rows, columnid; paperid (0: every paper) and knowledgeid (a point's exercises)
	private static Object exams(Request r) throws JSONException {
		long columnid = Long.parseLong(r.param("columnid"));
		// A missing paperid or knowledgeid counts as 0, meaning no filter.
		long paper = r.param("paperid") == null ? 0 : Long.parseLong(r.param("paperid"));
		long kp = r.param("knowledgeid") == null ? 0 : Long.parseLong(r.param("knowledgeid"));
		List<JSONObject> l = t("exams").find(e -> e.optLong("columnid") == columnid && (paper == 0 || e.optLong("paperid") == paper)
				&& (kp == 0 || kps(e).contains(kp)));
		// Ordered by qnum1, then qnum2, before paging.
		l.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("qnum1")).thenComparingInt(e -> e.optInt("qnum2")));
		return page(r, l, CourseApi::exercise);
	}

	private static Object examPapers(Request r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject p : t("exam_papers").where("columnid", r.json().optLong("columnid"))) {
			a.put(new JSONObject().put("paperid", p.getLong("id")).put("title", p.optString("title"))
					.put("examnum", t("exams").where("paperid", p.getLong("id")).size()));
		}
		return a;
	}

	private static Object thinks(Request r) throws JSONException {
		JSONArray a = new JSONArray();
		// The thinks of one exercise, in table order. An unknown examid gives an empty array.
		for (JSONObject o : t("thinks").where("examid", r.json().optLong("examid"))) {
			a.put(new JSONObject().put("thinkid", o.getLong("id")).put("content", o.optString("content")));
		}
		return a;
	}

	// other exercises of the course on the same points
	private static Object relatedExams(Request r) throws JSONException {
		JSONObject e = t("exams").get(r.json().optLong("examid"));
		if (e == null) {
			// An unknown exercise gives an empty array, not an error.
			return new JSONArray();
		}
		List<Long> kps = kps(e);
		// The asked exercise is left out by comparing row objects, and only exercises of its own
		// course are considered.
		return exercises(o -> o.optLong("columnid") == e.optLong("columnid") && o != e && shares(o, kps));
	}

	private static Object relatedVideosByExam(Request r) throws JSONException {
		JSONObject e = t("exams").get(r.json().optLong("examid"));
		// Videos of the exercise's course that share any of its points, in course order.
		return e == null ? new JSONArray() : videos(courseVideos(e.optLong("columnid"), cv -> shares(cv, kps(e))), r.userId());
	}
}
