// Stands in for the backend's course management calls: courses an author creates and edits,
// the author team, the payout account, the course's video library, exercise papers, exercises and their analyses, and
// the knowledge map (topics, points, links). Tables (rows carry the wire names; "id" is the row id):
//   columns {title, catalog, intro, author, userid (publisher), fee, status, bigthumb, thumb, createdate, applydate,
//            auditdate, saledate, reason}; column_teachers {columnid, userid} (the team besides the publisher);
//   column_videos {columnid, videoid, ind (1-based place), isfree, knowledges [long], title?, descr? (set only when
//   the course renames the video)}; topics {columnid, title}; knowledges {columnid, title, catalog, ktopicid};
//   knowledge_maps {columnid, knowledgeid, parentid}; exam_papers {columnid, title}; exams {columnid, paperid (0: none),
//   userid, qnum1, qnum2, type, content, answer, viewnum, createdate, knowledges [long]}; thinks {examid, content};
//   bank_accounts {userid, bankname, accountname, account}. CourseApi (area 4) answers the read calls from these rows.
//   Pictures are served from /column/img/<name>.
// Rights: course settings, price, status, team and payout account are the publisher's; the map, papers and new videos or
// exercises are any team member's; a video or exercise is changed or removed by the publisher or its owner.
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.BackendServer.err;

class CourseManageApi {
	static void register() {
		String c = "/api/column/";
		BackendServer.route(c + "addColumn", CourseManageApi::addColumn);
		BackendServer.route(c + "editColumn", CourseManageApi::editColumn);
		BackendServer.route(c + "delColumn", CourseManageApi::delColumn);
		BackendServer.route(c + "uploadColumnThumb", CourseManageApi::uploadColumnThumb);
		BackendServer.route(c + "getBankInfo", CourseManageApi::getBankInfo);
		BackendServer.route(c + "saveOrUpdateBankInfo", CourseManageApi::saveOrUpdateBankInfo);
		BackendServer.route(c + "joinColumn", CourseManageApi::joinColumn);
		BackendServer.route(c + "exitColumn", CourseManageApi::exitColumn);
		BackendServer.route(c + "addColumnVideo", CourseManageApi::addColumnVideo);
		BackendServer.route(c + "delColumnVideo", CourseManageApi::delColumnVideo);
		BackendServer.route(c + "editColumnVideo", CourseManageApi::editColumnVideo);
		BackendServer.route(c + "addExamPapers", CourseManageApi::addExamPapers);
		BackendServer.route(c + "editExamPapers", CourseManageApi::editExamPapers);
		BackendServer.route(c + "delExamPapers", CourseManageApi::delExamPapers);
		BackendServer.route(c + "addExam", CourseManageApi::addExam);
		BackendServer.route(c + "delExam", CourseManageApi::delExam);
		BackendServer.route(c + "editExam", CourseManageApi::editExam);
		BackendServer.route(c + "editExamKnowledge", CourseManageApi::editExamKnowledge);
		BackendServer.route(c + "uploadExamImg", r -> examPicture(r, "content"));
		BackendServer.route(c + "uploadAnswerImg", r -> examPicture(r, "answer"));
		BackendServer.route(c + "uploadThinkImg", r -> examPicture(r, "think"));
		BackendServer.route(c + "delThink", CourseManageApi::delThink);
		BackendServer.route(c + "topic", CourseManageApi::topic);
		BackendServer.route(c + "addKnowledge", r -> knowledge(r, true));
		BackendServer.route(c + "editKnowledge", r -> knowledge(r, false));
		BackendServer.route(c + "delKnowledge", CourseManageApi::delKnowledge);
		BackendServer.route(c + "addKnowledgeMap", CourseManageApi::addKnowledgeMap);
		BackendServer.route(c + "delKnowledgeMap", CourseManageApi::delKnowledgeMap);
		BackendServer.route("/column/img/*", r -> {
			File f = new File(BackendServer.uploadDir, r.path.substring(1));
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		});
	}

	private static Store.Table t(String name) {
		return Store.table(name);
	}

	private static JSONObject row(String table, JSONObject j, String key) {
		return t(table).get(j.optLong(key));
	}

	private static boolean isPublisher(JSONObject course, long uid) {
		return course != null && course.optLong("userid") == uid;
	}

	private static boolean isTeacher(JSONObject course, long uid) {
		return isPublisher(course, uid) || course != null
				&& !t("column_teachers").find(o -> o.optLong("columnid") == course.optLong("id") && o.optLong("userid") == uid).isEmpty();
	}

	/** "id;id" or "id,id" as a list of ids; a blank text gives an empty list. */
	private static JSONArray ids(String s) {
		JSONArray a = new JSONArray();
		for (String p : s == null ? new String[0] : s.split("[;,]")) {
			if (!p.trim().isEmpty()) {
				a.put(Long.parseLong(p.trim()));
			}
		}
		return a;
	}

	/** Keeps a picture under uploadDir/column/ and answers the URL that /column/img/* serves. */
	private static String picture(byte[] data, String name) throws Exception {
		File f = new File(BackendServer.uploadDir, "column/img/" + name + ".png");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return "http://www.server.example/column/img/" + f.getName();
	}

	// err 1: not logged in
	private static Object addColumn(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		if (u == null) {
			return err(1);
		}
		long now = System.currentTimeMillis();
		JSONObject c = t("columns").insert(new JSONObject().put("title", j.optString("title")).put("catalog", j.optString("catalog"))
				.put("intro", j.optString("intro")).put("author", u.optString("nickname")).put("userid", u.getLong("id")).put("fee", 0)
				.put("status", 0).put("bigthumb", "").put("thumb", "").put("createdate", now).put("applydate", 0).put("auditdate", 0)
				.put("saledate", 0).put("reason", ""));
		return err(0).put("columnid", c.getLong("id")).put("title", c.getString("title")).put("catalog", c.getString("catalog"))
				.put("intro", c.getString("intro")).put("userid", u.getLong("id")).put("nickname", u.optString("nickname")).put("status", 0)
				.put("createdate", now);
	}

	// err 1: not logged in, 2: no course, 3: not the publisher, 4: bad type, 5: empty, 6: price locked while applying or on
	// sale, 7: bad status, 8: already on sale, 9: bad catalog
	private static Object editColumn(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid");
		int type = j.optInt("type", -1);
		String info = j.optString("info").trim();
		if (r.user() == null) {
			return err(1);
		} else if (c == null) {
			return err(2);
		} else if (!isPublisher(c, r.userId())) {
			return err(3);
		} else if (type < 0 || type > 5) {
			return err(4);
		} else if (info.isEmpty()) {
			return err(5);
		}
		int status = c.getInt("status");
		switch (type) {
		case 2:
			if (status == 1 || status == 2) {
				return err(6);
			}
			c.put("fee", j.getInt("info"));
			break;
		case 3:
			int to = j.getInt("info");
			if (to != 0 && to != 1) {
				return err(7);
			} else if (to == 1 && status == 2) {
				return err(8);
			}
			c.put("status", to).put("applydate", to == 1 ? System.currentTimeMillis() : c.getLong("applydate"));
			break;
		case 4:
			if (!info.matches("[0-9a-fA-F]{6}") || info.equals("000000")) {
				return err(9);
			}
		default:
			c.put(new String[] {"title", "intro", "", "", "catalog", "author"}[type], info);
		}
		return err(0);
	}

	// err 1: not logged in, 2: not the publisher, 3: has subscribers
	private static Object delColumn(Request r) throws JSONException {
		JSONObject c = row("columns", r.json(), "columnid");
		if (r.user() == null) {
			return err(1);
		} else if (!isPublisher(c, r.userId())) {
			return err(2);
		}
		long id = c.getLong("id");
		if (t("column_subscribers").where("columnid", id).size() > 0) {
			return err(3);
		}
		for (JSONObject e : t("exams").where("columnid", id)) {
			drop("thinks", t("thinks").where("examid", e.getLong("id")));
		}
		for (String s : new String[] {"column_teachers", "column_videos", "topics", "knowledges", "knowledge_maps", "exam_papers", "exams"}) {
			drop(s, t(s).where("columnid", id));
		}
		t("columns").delete(id);
		return err(0);
	}

	private static void drop(String table, List<JSONObject> rows) {
		for (JSONObject o : rows) {
			t(table).delete(o.optLong("id"));
		}
	}

	// err 1: not logged in, 2: no course, 3: not the publisher, 4: no picture
	private static Object uploadColumnThumb(Request r) throws Exception {
		JSONObject c = t("columns").get(Long.parseLong(String.valueOf(r.param("columnid"))));
		if (r.user() == null) {
			return err(1);
		} else if (c == null) {
			return err(2);
		} else if (!isPublisher(c, r.userId())) {
			return err(3);
		} else if (r.file("cbfile") == null) {
			return err(4);
		}
		String url = picture(r.file("cbfile"), "face" + c.getLong("id") + "_" + System.nanoTime());
		c.put("bigthumb", url).put("thumb", url);
		return err(0).put("bigthumb", url).put("thumb", url);
	}

	// err 1: not logged in, 2: no account yet
	private static Object getBankInfo(Request r) throws JSONException {
		JSONObject a = t("bank_accounts").first("userid", r.userId());
		if (r.user() == null) {
			return err(1);
		}
		return a == null ? err(2) : err(0).put("bankname", a.get("bankname")).put("accountname", a.get("accountname")).put("account", a.get("account"));
	}

	// err 1: not logged in, 2: a field is empty
	private static Object saveOrUpdateBankInfo(Request r) throws JSONException {
		JSONObject j = r.json(), a = t("bank_accounts").first("userid", r.userId());
		if (r.user() == null) {
			return err(1);
		} else if (j.optString("bankname").isEmpty() || j.optString("accountname").isEmpty() || j.optString("account").isEmpty()) {
			return err(2);
		}
		if (a == null) {
			a = t("bank_accounts").insert(new JSONObject().put("userid", r.userId()));
		}
		JSONObject out = err(0);
		for (String k : new String[] {"bankname", "accountname", "account"}) {
			a.put(k, j.getString(k));
			out.put(k, j.getString(k));
		}
		return out;
	}

	// err 1: not logged in, 2: no course or no such user, 3: not the publisher, 4: already in the team
	private static Object joinColumn(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid");
		long uid = j.optLong("userid");
		if (r.user() == null) {
			return err(1);
		} else if (c == null || t("users").get(uid) == null) {
			return err(2);
		} else if (!isPublisher(c, r.userId())) {
			return err(3);
		} else if (isTeacher(c, uid)) {
			return err(4);
		}
		t("column_teachers").insert(new JSONObject().put("columnid", c.getLong("id")).put("userid", uid));
		return err(0);
	}

	// err 1: not logged in, 2: not in the team, 3: no right (only the publisher removes others; the publisher stays).
	// The author's videos leave the course with them.
	private static Object exitColumn(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid");
		long uid = j.optLong("userid");
		if (r.user() == null) {
			return err(1);
		} else if (!isTeacher(c, uid)) {
			return err(2);
		} else if (isPublisher(c, uid) || uid != r.userId() && !isPublisher(c, r.userId())) {
			return err(3);
		}
		long id = c.getLong("id");
		drop("column_teachers", t("column_teachers").find(o -> o.optLong("columnid") == id && o.optLong("userid") == uid));
		drop("column_videos", t("column_videos").find(o -> o.optLong("columnid") == id && owner(o) == uid));
		renumber(id);
		return err(0);
	}

	private static long owner(JSONObject columnVideo) {
		JSONObject v = t("videos").get(columnVideo.optLong("videoid"));
		return v == null ? 0 : v.optLong("userid");
	}

	private static JSONObject columnVideo(long columnId, long videoId) {
		List<JSONObject> l = t("column_videos").find(o -> o.optLong("columnid") == columnId && o.optLong("videoid") == videoId);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The course's videos in their order, numbered 1, 2, ... again. */
	private static List<JSONObject> renumber(long columnId) throws JSONException {
		List<JSONObject> l = t("column_videos").where("columnid", columnId);
		l.sort((a, b) -> Double.compare(a.optDouble("ind"), b.optDouble("ind")));
		for (int i = 0; i < l.size(); i++) {
			l.get(i).put("ind", i + 1);
		}
		return l;
	}

	// err 1: not logged in, 2: no video, 3: no course, 4: no right (not in the team, or not one's own video), 5: already in
	// the course. ind 0 puts the video last.
	private static Object addColumnVideo(Request r) throws JSONException {
		JSONObject j = r.json(), v = row("videos", j, "videoid"), c = row("columns", j, "columnid");
		if (r.user() == null) {
			return err(1);
		} else if (v == null) {
			return err(2);
		} else if (c == null) {
			return err(3);
		} else if (!isTeacher(c, r.userId()) || v.optLong("userid") != r.userId()) {
			return err(4);
		} else if (columnVideo(c.getLong("id"), v.getLong("id")) != null) {
			return err(5);
		}
		int n = t("column_videos").where("columnid", c.getLong("id")).size(), ind = j.optInt("ind");
		t("column_videos").insert(new JSONObject().put("columnid", c.getLong("id")).put("videoid", v.getLong("id"))
				.put("ind", ind < 1 || ind > n ? n + 1 : ind - 0.5).put("isfree", 0).put("knowledges", ids(j.optString("knowledges"))));
		renumber(c.getLong("id"));
		return err(0);
	}

	// err 1: not logged in, 2: not in the course, 3: no right (the publisher or the video's owner)
	private static Object delColumnVideo(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid"), cv = c == null ? null : columnVideo(c.getLong("id"), j.optLong("videoid"));
		if (r.user() == null) {
			return err(1);
		} else if (cv == null) {
			return err(2);
		} else if (!isPublisher(c, r.userId()) && owner(cv) != r.userId()) {
			return err(3);
		}
		t("column_videos").delete(cv.getLong("id"));
		renumber(c.getLong("id"));
		return err(0);
	}

	// type 1 knowledges "id;id", 2 isfree, 3 title, 4 descr, 5 place (1-based). err 1: not logged in, 2: not in the course,
	// 3: bad type, 4: no right (the publisher or the video's owner)
	private static Object editColumnVideo(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid"), cv = c == null ? null : columnVideo(c.getLong("id"), j.optLong("videoid"));
		int type = j.optInt("type");
		if (r.user() == null) {
			return err(1);
		} else if (cv == null) {
			return err(2);
		} else if (type < 1 || type > 5) {
			return err(3);
		} else if (!isPublisher(c, r.userId()) && owner(cv) != r.userId()) {
			return err(4);
		}
		if (type == 5) {
			cv.put("ind", j.getInt("info") > cv.getInt("ind") ? j.getInt("info") + 0.5 : j.getInt("info") - 0.5);
			renumber(c.getLong("id"));
		} else {
			cv.put(new String[] {"", "knowledges", "isfree", "title", "descr"}[type], type == 1 ? ids(j.optString("info")) : j.get("info"));
		}
		return err(0);
	}

	// err 1: not logged in, 2: no course, 3: not in the team, 4: empty title
	private static Object addExamPapers(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid");
		String title = j.optString("title").trim();
		if (r.user() == null) {
			return err(1);
		} else if (c == null) {
			return err(2);
		} else if (!isTeacher(c, r.userId())) {
			return err(3);
		} else if (title.isEmpty()) {
			return err(4);
		}
		JSONObject p = t("exam_papers").insert(new JSONObject().put("columnid", c.getLong("id")).put("title", title));
		return err(0).put("paperid", p.getLong("id")).put("title", title);
	}

	private static JSONObject course(JSONObject row) {
		return row == null ? null : t("columns").get(row.optLong("columnid"));
	}

	// err 1: not logged in, 2: no paper, 3: not in the team, 4: empty title
	private static Object editExamPapers(Request r) throws JSONException {
		JSONObject j = r.json(), p = row("exam_papers", j, "paperid");
		String title = j.optString("title").trim();
		if (r.user() == null) {
			return err(1);
		} else if (p == null) {
			return err(2);
		} else if (!isTeacher(course(p), r.userId())) {
			return err(3);
		} else if (title.isEmpty()) {
			return err(4);
		}
		p.put("title", title);
		return err(0);
	}

	// err 1: not logged in, 2: no right (no paper, or not in the team), 3: the paper still has exercises
	private static Object delExamPapers(Request r) throws JSONException {
		JSONObject p = row("exam_papers", r.json(), "paperid");
		if (r.user() == null) {
			return err(1);
		} else if (!isTeacher(course(p), r.userId())) {
			return err(2);
		} else if (t("exams").where("paperid", p.getLong("id")).size() > 0) {
			return err(3);
		}
		t("exam_papers").delete(p.getLong("id"));
		return err(0);
	}

	// multipart columnid, paperid (0: none), qnum1, qnum2, type, knowledges "id;id", cbfile. err 1: not logged in, 2: no
	// course, 3: not in the team, 4: bad type, 5: bad input or no picture
	private static Object addExam(Request r) throws Exception {
		JSONObject c = t("columns").get(Long.parseLong(String.valueOf(r.param("columnid"))));
		int type = Integer.parseInt(String.valueOf(r.param("type")));
		long paperId = Long.parseLong(String.valueOf(r.param("paperid")));
		JSONObject p = t("exam_papers").get(paperId);
		if (r.user() == null) {
			return err(1);
		} else if (c == null) {
			return err(2);
		} else if (!isTeacher(c, r.userId())) {
			return err(3);
		} else if (type < 0 || type > 3) {
			return err(4);
		} else if (r.file("cbfile") == null || paperId != 0 && (p == null || p.getLong("columnid") != c.getLong("id"))) {
			return err(5);
		}
		JSONObject e = t("exams").insert(new JSONObject().put("columnid", c.getLong("id")).put("paperid", paperId).put("userid", r.userId())
				.put("qnum1", Integer.parseInt(r.param("qnum1"))).put("qnum2", Integer.parseInt(r.param("qnum2"))).put("type", type)
				.put("answer", "").put("viewnum", 0).put("createdate", System.currentTimeMillis()).put("knowledges", ids(r.param("knowledges"))));
		e.put("content", "<img src=\"" + picture(r.file("cbfile"), "exam" + e.getLong("id") + "_" + System.nanoTime()) + "\"/>");
		return err(0).put("examid", e.getLong("id"));
	}

	/** 0 when the user may change the exercise (the publisher or its owner), else the err code for "no right". */
	private static int examRight(Request r, JSONObject e, int noRight) {
		return r.user() == null ? 1 : e == null ? 2 : isPublisher(course(e), r.userId()) || e.optLong("userid") == r.userId() ? 0 : noRight;
	}

	// err 1: not logged in, 2: no exercise, 3: no right
	private static Object delExam(Request r) throws JSONException {
		JSONObject e = row("exams", r.json(), "examid");
		int code = examRight(r, e, 3);
		if (code == 0) {
			drop("thinks", t("thinks").where("examid", e.getLong("id")));
			t("exams").delete(e.getLong("id"));
		}
		return err(code);
	}

	// err 1: not logged in, 2: no exercise, 3: no right, 4: bad type
	private static Object editExam(Request r) throws JSONException {
		JSONObject j = r.json(), e = row("exams", j, "examid");
		int code = examRight(r, e, 3);
		if (code == 0 && (j.optInt("type", -1) < 0 || j.optInt("type") > 3)) {
			code = 4;
		} else if (code == 0) {
			for (String k : new String[] {"paperid", "qnum1", "qnum2", "type", "content"}) {
				e.put(k, j.get(k));
			}
		}
		return err(code);
	}

	// err 1: not logged in, 2: no exercise, 3: no right
	private static Object editExamKnowledge(Request r) throws JSONException {
		JSONObject j = r.json(), e = row("exams", j, "examid");
		int code = examRight(r, e, 3);
		if (code == 0) {
			e.put("knowledges", ids(j.optString("knowledges")));
		}
		return err(code);
	}

	// multipart examid + cbfile (or, for the answer, text). what: "content" (the question), "answer", or "think" (an
	// analysis: thinkid 0 adds one, another id replaces that one's picture). err 1: not logged in, 2: no exercise, 3: no
	// right, 4: no picture or text
	private static Object examPicture(Request r, String what) throws Exception {
		JSONObject e = t("exams").get(Long.parseLong(String.valueOf(r.param("examid"))));
		int code = examRight(r, e, 3);
		String text = r.param("text");
		if (code == 0 && r.file("cbfile") == null && (text == null || !what.equals("answer"))) {
			code = 4;
		}
		if (code != 0) {
			return err(code);
		}
		String html = r.file("cbfile") == null ? text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>")
				: "<img src=\"" + picture(r.file("cbfile"), what + e.getLong("id") + "_" + System.nanoTime()) + "\"/>";
		if (!what.equals("think")) {
			e.put(what, html);
			return err(0).put(what, html);
		}
		JSONObject th = t("thinks").get(Long.parseLong(String.valueOf(r.param("thinkid"))));
		if (th == null || th.getLong("examid") != e.getLong("id")) {
			th = t("thinks").insert(new JSONObject().put("examid", e.getLong("id")));
		}
		th.put("content", html);
		return err(0).put("thinkid", th.getLong("id")).put("content", html);
	}

	// err 1: not logged in, 2: no analysis, 3: no right
	private static Object delThink(Request r) throws JSONException {
		JSONObject th = row("thinks", r.json(), "thinkid");
		int code = examRight(r, th == null ? null : t("exams").get(th.getLong("examid")), 3);
		if (code == 0) {
			t("thinks").delete(th.getLong("id"));
		}
		return err(code);
	}

	// type 0 add {columnid, title}, 1 rename {ktopicid, title}, 2 delete {ktopicid} (its points go to the default topic 0).
	// err 1: not logged in, 2: bad type, 3: no right (not in the team, or no such topic), 4: empty title, 5 (add) / 6
	// (rename): the course already has a topic of that title
	private static Object topic(Request r) throws JSONException {
		JSONObject j = r.json(), tp = row("topics", j, "ktopicid");
		int type = j.optInt("type", -1);
		JSONObject c = type == 0 ? row("columns", j, "columnid") : course(tp);
		String title = j.optString("title").trim();
		if (r.user() == null) {
			return err(1);
		} else if (type < 0 || type > 2) {
			return err(2);
		} else if (!isTeacher(c, r.userId())) {
			return err(3);
		} else if (type != 2 && title.isEmpty()) {
			return err(4);
		} else if (type != 2 && t("topics").find(o -> o.optLong("columnid") == c.optLong("id") && o.optString("title").equals(title)
				&& o != tp).size() > 0) {
			return err(type == 0 ? 5 : 6);
		}
		if (type == 2) {
			for (JSONObject k : t("knowledges").where("ktopicid", tp.getLong("id"))) {
				k.put("ktopicid", 0);
			}
			t("topics").delete(tp.getLong("id"));
			return err(0).put("ktopicid", tp.getLong("id"));
		}
		JSONObject out = type == 0 ? t("topics").insert(new JSONObject().put("columnid", c.getLong("id"))) : tp;
		out.put("title", title);
		return err(0).put("ktopicid", out.getLong("id")).put("title", title);
	}

	private static JSONObject point(long columnId, long id) {
		JSONObject k = t("knowledges").get(id);
		return k != null && k.optLong("columnid") == columnId ? k : null;
	}

	/**
	 * addKnowledge {columnid, title, catalog, ktopicid, base "id,id"?}: err 1 not logged in, 2 no right, 3 bad catalog, 4
	 * empty title, 5 the course has a point of that title. editKnowledge {knowledgeid, title, catalog, ktopicid}: err 1 not
	 * logged in, 2 no point, 3 no right, 4 bad catalog, 5 empty title, 6 the title is taken.
	 */
	private static Object knowledge(Request r, boolean add) throws JSONException {
		JSONObject j = r.json(), k = add ? null : row("knowledges", j, "knowledgeid"), c = add ? row("columns", j, "columnid") : course(k);
		String title = j.optString("title").trim(), catalog = j.optString("catalog");
		int e = add ? 0 : 1;
		if (r.user() == null) {
			return err(1);
		} else if (!add && k == null) {
			return err(2);
		} else if (!isTeacher(c, r.userId())) {
			return err(2 + e);
		} else if (!catalog.matches("[0-9a-fA-F]{6}") || catalog.equals("000000")) {
			return err(3 + e);
		} else if (title.isEmpty()) {
			return err(4 + e);
		}
		long id = c.getLong("id");
		JSONObject same = k;
		if (t("knowledges").find(o -> o.optLong("columnid") == id && o.optString("title").equals(title) && o != same).size() > 0) {
			return err(5 + e);
		} else if (add) {
			k = t("knowledges").insert(new JSONObject().put("columnid", id));
		}
		k.put("title", title).put("catalog", catalog).put("ktopicid", j.optLong("ktopicid"));
		JSONObject out = err(0).put("knowledgeid", k.getLong("id")).put("title", title).put("catalog", catalog).put("ktopicid", k.getLong("ktopicid"));
		return add ? out.put("base", link(c.getLong("id"), k.getLong("id"), ids(j.optString("base")))) : out;
	}

	/** Links the point to those upstream points of the course that it is not linked to yet; answers their ids. */
	private static JSONArray link(long columnId, long id, JSONArray base) throws JSONException {
		JSONArray added = new JSONArray();
		for (int i = 0; i < base.length(); i++) {
			long b = base.getLong(i);
			if (b != id && point(columnId, b) != null && t("knowledge_maps").find(o -> o.optLong("knowledgeid") == id && o.optLong("parentid") == b).isEmpty()) {
				t("knowledge_maps").insert(new JSONObject().put("columnid", columnId).put("knowledgeid", id).put("parentid", b));
				added.put(b);
			}
		}
		return added;
	}

	// err 1: not logged in, 2: no right (no point, or not in the team). Its links go with it.
	private static Object delKnowledge(Request r) throws JSONException {
		JSONObject k = row("knowledges", r.json(), "knowledgeid");
		if (r.user() == null) {
			return err(1);
		} else if (!isTeacher(course(k), r.userId())) {
			return err(2);
		}
		long id = k.getLong("id");
		drop("knowledge_maps", t("knowledge_maps").find(o -> o.optLong("knowledgeid") == id || o.optLong("parentid") == id));
		t("knowledges").delete(id);
		return err(0);
	}

	// err 1: not logged in, 2: no right, 3: no point, 4: an upstream point is not in the course, 5: all links exist already
	private static Object addKnowledgeMap(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid");
		JSONArray base = ids(j.optString("base"));
		if (r.user() == null) {
			return err(1);
		} else if (!isTeacher(c, r.userId())) {
			return err(2);
		} else if (point(c.getLong("id"), j.optLong("knowledgeid")) == null) {
			return err(3);
		}
		for (int i = 0; i < base.length(); i++) {
			if (point(c.getLong("id"), base.getLong(i)) == null || base.getLong(i) == j.optLong("knowledgeid")) {
				return err(4);
			}
		}
		JSONArray added = link(c.getLong("id"), j.optLong("knowledgeid"), base);
		return added.length() == 0 ? err(5) : err(0).put("base", added);
	}

	// err 1: not logged in, 2: no right, 3: no such link
	private static Object delKnowledgeMap(Request r) throws JSONException {
		JSONObject j = r.json(), c = row("columns", j, "columnid");
		if (r.user() == null) {
			return err(1);
		} else if (!isTeacher(c, r.userId())) {
			return err(2);
		}
		List<JSONObject> l = t("knowledge_maps").find(o -> o.optLong("columnid") == c.optLong("id") && o.optLong("knowledgeid") == j.optLong("knowledgeid")
				&& o.optLong("parentid") == j.optLong("parentid"));
		drop("knowledge_maps", l);
		return err(l.isEmpty() ? 3 : 0);
	}
}
