// Stands in for the backend's school and magazine calls. Tables: "schools"
// {userid (creator), title, simpletitle, content, head, authstatus, isclose, createdate, realname, email, mobile,
// position, usertype}, "school_members" {schoolid, userid, realname, usertype (0 teacher, 1 other)}, "publications"
// {userid, title} (the editors' magazines; the app makes none), "authors"
// {userid, province, city, region, address, workplace, intro, head}, "contributions" {userid, videoid, title,
// shorttitle, intro, publicationid, createdate}. A school's video count is the number of its members' videos.
// Uploaded pictures are kept under BackendServer.uploadDir/school/ and served back from /school/files/.
package stub.server;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.BackendServer.err;

class SchoolApi {
	private static final String FILES = "http://www.school-service.example/school/files/";
	private static final String[] AUTHOR = {"province", "city", "region", "address", "workplace", "intro", "head"};

	static void register() {
		BackendServer.route("/api/school/createSchool", SchoolApi::createSchool);
		BackendServer.route("/api/school/getSchool", SchoolApi::getSchool);
		BackendServer.route("/api/school/joinSchool", SchoolApi::joinSchool);
		BackendServer.route("/api/school/editSchool", SchoolApi::editSchool);
		BackendServer.route("/api/school/uploadSchoolLogo", SchoolApi::uploadSchoolLogo);
		BackendServer.route("/school/files/*", r -> {
			File f = new File(BackendServer.uploadDir, "school/" + r.path.substring("/school/files/".length()));
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		});
		BackendServer.route("/api/user/editUserInfoForContribute", SchoolApi::editUserInfoForContribute);
		BackendServer.route("/api/user/getAuthorInfo", SchoolApi::getAuthorInfo);
		BackendServer.route("/api/user/editAuthorInfoForContribute", SchoolApi::editAuthorInfoForContribute);
		BackendServer.route("/api/user/uploadAuthorHead", SchoolApi::uploadAuthorHead);
		BackendServer.route("/api/user/contribute", SchoolApi::contribute);
	}

	/** What createSchool and getSchool answer about a school. */
	private static JSONObject school(JSONObject s) throws JSONException {
		long id = s.getLong("id");
		int teachers = 0, videos = 0;
		for (JSONObject m : Store.table("school_members").where("schoolid", id)) {
			teachers += m.getInt("usertype") == 0 ? 1 : 0;
			videos += Store.table("videos").where("userid", m.get("userid")).size();
		}
		JSONObject o = err(0).put("schoolid", id).put("usernum", Store.table("school_members").where("schoolid", id).size())
				.put("teachernum", teachers).put("videonum", videos);
		for (String k : new String[] {"title", "simpletitle", "content", "head", "authstatus", "isclose", "createdate"}) {
			o.put(k, s.get(k));
		}
		return o;
	}

	private static JSONObject member(long schoolId, long userId) {
		return Store.table("school_members").find(m -> m.optLong("schoolid") == schoolId && m.optLong("userid") == userId)
				.stream().findFirst().orElse(null);
	}

	// err 1 not logged in, 2 no real name, 3 no email, 4 bad email, 5 email of another account, 6 no mobile,
	// 7 bad mobile, 8 no position, 9 no school name, 10 school name taken
	private static Object createSchool(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		if (u == null) {
			return err(1);
		}
		String email = j.optString("email").trim(), mobile = j.optString("mobile").trim(), title = j.optString("title").trim();
		JSONObject owner = Store.table("users").first("email", email);
		int e = j.optString("realname").trim().isEmpty() ? 2 : email.isEmpty() ? 3 : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 4
				: owner != null && owner.getLong("id") != u.getLong("id") ? 5 : mobile.isEmpty() ? 6 : !mobile.matches("\\+?[0-9-]{7,20}") ? 7
				: j.optString("position").trim().isEmpty() ? 8 : title.isEmpty() ? 9 : Store.table("schools").first("title", title) != null ? 10 : 0;
		if (e != 0) {
			return err(e);
		}
		JSONObject s = Store.table("schools").insert(new JSONObject().put("userid", u.getLong("id")).put("title", title)
				.put("simpletitle", j.optString("simpletitle")).put("content", j.optString("content")).put("head", "").put("authstatus", 0)
				.put("isclose", 0).put("createdate", System.currentTimeMillis()).put("realname", j.optString("realname"))
				.put("email", email).put("mobile", mobile).put("position", j.optString("position")).put("usertype", j.optInt("usertype")));
		Store.table("school_members").insert(new JSONObject().put("schoolid", s.getLong("id")).put("userid", u.getLong("id"))
				.put("realname", j.optString("realname")).put("usertype", j.optInt("usertype")));
		return school(s);
	}

	// form field schoolid; err 2 no such school
	static Object getSchool(Request r) throws JSONException {
		JSONObject s = Store.table("schools").get(id(r.param("schoolid")));
		if (s == null) {
			return err(2);
		}
		JSONObject c = Store.table("users").get(s.getLong("userid"));
		return school(s).put("join", member(s.getLong("id"), r.userId()) == null ? 0 : 1).put("manager",
				new JSONObject().put("userid", c.getLong("id")).put("nickname", c.get("nickname")).put("head", c.get("head")));
	}

	// err 1 not logged in, 2 no such school, 3 no real name; joining again updates the member's name and type
	private static Object joinSchool(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		JSONObject s = Store.table("schools").get(j.optLong("schoolid"));
		String realname = j.optString("realname").trim();
		if (u == null || s == null || realname.isEmpty()) {
			return err(u == null ? 1 : s == null ? 2 : 3);
		}
		JSONObject m = member(s.getLong("id"), u.getLong("id"));
		if (m == null) {
			m = Store.table("school_members").insert(new JSONObject().put("schoolid", s.getLong("id")).put("userid", u.getLong("id")));
		}
		m.put("realname", realname).put("usertype", j.optInt("usertype"));
		return err(0);
	}

	/** A form field's number (0 when absent). */
	private static long id(String s) {
		return Long.parseLong("0" + String.valueOf(s).replaceAll("\\D", ""));
	}

	/** The school the request names, if the caller created it; else the err to answer (1 not logged in, 2 no such school, 3 not its creator). */
	private static JSONObject ownSchool(Request r, long schoolId) throws JSONException {
		JSONObject s = Store.table("schools").get(schoolId);
		return r.user() == null ? err(1) : s == null ? err(2) : s.getLong("userid") != r.userId() ? err(3) : s;
	}

	// type 0 name, 1 short name, 2 description, 3 closed (info 1) or open (0); err 1-3 as ownSchool, 4 empty name,
	// 5 name taken, 6 unknown type
	private static Object editSchool(Request r) throws JSONException {
		JSONObject j = r.json();
		JSONObject s = ownSchool(r, j.optLong("schoolid"));
		if (s.has("err")) {
			return s;
		}
		JSONObject other = Store.table("schools").first("title", j.optString("info").trim());
		switch (j.optInt("type", -1)) {
		case 0:
			if (j.optString("info").trim().isEmpty() || other != null && other != s) {
				return err(j.optString("info").trim().isEmpty() ? 4 : 5);
			}
			s.put("title", j.getString("info").trim());
			break;
		case 1:
			s.put("simpletitle", j.optString("info"));
			break;
		case 2:
			s.put("content", j.optString("info"));
			break;
		case 3:
			s.put("isclose", j.optInt("info") == 0 ? 0 : 1);
			break;
		default:
			return err(6);
		}
		return err(0);
	}

	/** Keeps the "cbfile" part as school/<name>.<its extension> and answers its URL, or null when there is no file. */
	private static String save(Request r, String name) throws Exception {
		byte[] b = r.file("cbfile");
		if (b == null || b.length == 0) {
			return null;
		}
		String fn = r.fileNames.get("cbfile"), ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : "";
		File f = new File(BackendServer.uploadDir, "school/" + name + ext);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return FILES + f.getName();
	}

	// multipart schoolid + cbfile; err 1-3 as ownSchool, 4 no file
	private static Object uploadSchoolLogo(Request r) throws Exception {
		JSONObject s = ownSchool(r, id(r.param("schoolid")));
		if (s.has("err")) {
			return s;
		}
		String url = save(r, "logo" + s.getLong("id"));
		if (url == null) {
			return err(4);
		}
		s.put("head", url);
		return err(0).put("head", url);
	}

	// {realname, sex, birthday, mobile, email}; err 1 not logged in, 2 no real name, 3 no mobile, 4 bad email
	private static Object editUserInfoForContribute(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		if (u == null) {
			return err(1);
		}
		int e = j.optString("realname").trim().isEmpty() ? 2 : j.optString("mobile").trim().isEmpty() ? 3
				: !j.optString("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 4 : 0;
		if (e == 0) {
			u.put("realname", j.getString("realname").trim()).put("mobile", j.getString("mobile").trim()).put("email", j.getString("email").trim())
					.put("sex", j.optInt("sex")).put("birthday", j.optString("birthday"));
		}
		return err(e);
	}

	/** The user's author row, made empty on first use. */
	private static JSONObject author(long userId) throws JSONException {
		JSONObject a = Store.table("authors").first("userid", userId);
		if (a == null) {
			a = Store.table("authors").insert(new JSONObject().put("userid", userId));
			for (String k : AUTHOR) {
				a.put(k, "");
			}
		}
		return a;
	}

	// err 1 not logged in
	private static Object getAuthorInfo(Request r) throws JSONException {
		if (r.user() == null) {
			return err(1);
		}
		JSONObject a = author(r.userId()), o = err(0);
		for (String k : AUTHOR) {
			o.put(k, a.get(k));
		}
		return o;
	}

	// {province, city, region, address, workplace, intro}: the fields sent are stored; err 1 not logged in
	private static Object editAuthorInfoForContribute(Request r) throws JSONException {
		if (r.user() == null) {
			return err(1);
		}
		JSONObject a = author(r.userId()), j = r.json();
		for (String k : AUTHOR) {
			if (j.has(k) && !k.equals("head")) {
				a.put(k, j.getString(k));
			}
		}
		return err(0);
	}

	// multipart cbfile; err 1 not logged in, 2 no file
	private static Object uploadAuthorHead(Request r) throws Exception {
		if (r.user() == null) {
			return err(1);
		}
		String url = save(r, "author" + r.userId());
		if (url == null) {
			return err(2);
		}
		author(r.userId()).put("head", url);
		return err(0).put("head", url);
	}

	// {videoid, title, shorttitle, intro, publicationid}; err 1 not logged in, 2 not one's own video, 3 no such magazine,
	// 4 no title, 5 that video is already in that magazine
	private static Object contribute(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		if (u == null) {
			return err(1);
		}
		JSONObject v = Store.table("videos").get(j.optLong("videoid"));
		long pid = j.optLong("publicationid"), vid = j.optLong("videoid");
		int e = v == null || v.optLong("userid") != u.getLong("id") ? 2 : Store.table("publications").get(pid) == null ? 3
				: j.optString("title").trim().isEmpty() ? 4
				: !Store.table("contributions").find(c -> c.optLong("videoid") == vid && c.optLong("publicationid") == pid).isEmpty() ? 5 : 0;
		if (e == 0) {
			Store.table("contributions").insert(new JSONObject().put("userid", u.getLong("id")).put("videoid", vid)
					.put("title", j.getString("title").trim()).put("shorttitle", j.optString("shorttitle")).put("intro", j.optString("intro"))
					.put("publicationid", pid).put("createdate", System.currentTimeMillis()));
		}
		return err(e);
	}
}
