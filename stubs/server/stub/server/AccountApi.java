// Stands in for the backend's account calls. Tables: "users" (one row per account,
// username = the e-mail given at register; "catalog": the followed catalogs "c1;c2"), "sessions" {sid, userid},
// "openids" {site, openid, userid} (QQ / WeChat quick login), "follows" {userid, followid}; a follow adds a message to
// "notifies" {userid, type "follow", fromid}. Heads are files under uploadDir/head, served at /head/<userid>.png. The
// counts in profile() come from the tables "follows", "videos" {userid, likes} and "notifies" {userid}.
package stub.server;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;


import org.json.JSONException;
import org.json.JSONObject;

import static stub.server.BackendServer.err;

class AccountApi {
	private static final String[] FIELDS = {"username", "nickname", "email", "mobile", "head", "birthday", "city", "intro", "realname",
			"sex", "point", "isvip", "issign", "notifyfollow", "notifylike", "notifypost", "notifynews"};

	static void register() {
		BackendServer.route("/api/user/login", AccountApi::login);
		BackendServer.route("/api/user/register", AccountApi::register);
		BackendServer.route("/api/user/keepAlive", AccountApi::keepAlive);
		BackendServer.route("/api/user/logout", AccountApi::logout);
		BackendServer.route("/api/user/editUserInfo", AccountApi::editUserInfo);
		BackendServer.route("/api/user/uploadHead", AccountApi::uploadHead);
		BackendServer.route("/head/*", AccountApi::head);
		BackendServer.route("/api/user/editLoginInfo", AccountApi::editLoginInfo);
		BackendServer.route("/api/user/loginForOpenId", AccountApi::loginForOpenId);
		BackendServer.route("/api/user/getUserInfo", AccountApi::getUserInfo);
		BackendServer.route("/api/user/followAndLike", AccountApi::followAndLike);
		BackendServer.route("/api/user/followCatalog", AccountApi::followCatalog);
	}

	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	/** The fields login, register and keepAlive answer about a user (all but err and sessionid). */
	static JSONObject profile(JSONObject u) throws JSONException {
		JSONObject p = new JSONObject();
		for (String k : FIELDS) {
			p.put(k, u.get(k));
		}
		long id = u.getLong("id");
		int likes = 0;
		for (JSONObject v : Store.table("videos").where("userid", id)) {
			likes += v.optInt("likes");
		}
		return p.put("userid", id).put("follows", Store.table("follows").where("userid", id).size())
				.put("fans", Store.table("follows").where("followid", id).size()).put("videos", Store.table("videos").where("userid", id).size())
				.put("likes", likes).put("notifynum", Store.table("notifies").where("userid", id).size());
	}

	private static JSONObject session(JSONObject u) throws JSONException {
		String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		Store.table("sessions").insert(new JSONObject().put("sid", sid).put("userid", u.getLong("id")));
		return profile(u).put("err", 0).put("sessionid", sid);
	}

	// err 1: wrong username or password
	private static Object login(Request r) throws JSONException {
		JSONObject j = r.json(), u = Store.table("users").first("username", j.optString("username"));
		return u == null || !u.getString("password").equals(j.optString("password")) ? err(1) : session(u);
	}

	// err 1: bad nickname, 2: bad email, 3: bad password, 4: email already registered
	private static Object register(Request r) throws JSONException {
		JSONObject j = r.json();
		String nickname = j.optString("nickname").trim(), email = j.optString("email").trim(), password = j.optString("password");
		Store.Table users = Store.table("users");
		if (nickname.isEmpty()) {
			return err(1);
		} else if (!email.matches(EMAIL)) {
			return err(2);
		} else if (password.length() < 6) {
			return err(3);
		} else if (users.first("email", email) != null || users.first("username", email) != null) {
			return err(4);
		}
		return session(newUser(email, password, nickname, j.optString("city")).put("email", email));
	}

	/** A new row of "users" with every field of FIELDS. */
	private static JSONObject newUser(String username, String password, String nickname, String city) throws JSONException {
		return Store.table("users").insert(new JSONObject().put("username", username).put("password", password).put("nickname", nickname)
				.put("email", "").put("mobile", "").put("head", "").put("birthday", "").put("city", city).put("intro", "")
				.put("realname", "").put("sex", 0).put("point", 0L).put("isvip", 0).put("issign", 0).put("notifyfollow", 1)
				.put("notifylike", 1).put("notifypost", 1).put("notifynews", 1));
	}

	// err 1: not logged in; a session cookie whose session is gone (logged out elsewhere) gets HTTP 403
	private static Object keepAlive(Request r) throws JSONException {
		JSONObject u = r.user();
		return u != null ? profile(u).put("err", 0) : r.sessionId == null ? err(1) : new BackendServer.Status(403, err(1));
	}

	// err 1: not logged in
	private static Object logout(Request r) throws JSONException {
		if (r.user() == null) {
			return err(1);
		}
		Store.table("sessions").delete(Store.table("sessions").first("sid", r.sessionId).getLong("id"));
		return err(0);
	}

	// {type, info}: 0 nickname, 1 email, 2 birthday yyyy-MM-dd, 4 intro, 5 realname, 6 mobile, 7 sex, 8 city; {type 3, oldpwd,
	// newpwd}: password. err 1: not logged in, 2: bad value (or wrong old password), 3: email bound to another user
	private static final String[] EDIT_FIELDS = {"nickname", "email", "birthday", "password", "intro", "realname", "mobile", "sex", "city"};

	private static Object editUserInfo(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		int type = j.optInt("type", -1);
		String info = j.optString("info").trim();
		if (u == null) {
			return err(1);
		} else if (type == 3) {
			if (!u.getString("password").equals(j.optString("oldpwd")) || j.optString("newpwd").length() < 6) {
				return err(2);
			}
		} else if (type < 0 || type >= EDIT_FIELDS.length || type == 0 && info.isEmpty() || type == 1 && !info.matches(EMAIL)
				|| type == 2 && !info.matches("\\d{4}-\\d{2}-\\d{2}") || type == 7 && !info.matches("[01]")) {
			return err(2);
		} else if (type == 1 && Store.table("users").find(o -> info.equals(o.optString("email")) && o != u).size() > 0) {
			return err(3);
		}
		u.put(EDIT_FIELDS[type], type == 3 ? j.getString("newpwd") : type == 7 ? (Object) Integer.valueOf(info) : info);
		return err(0);
	}

	// multipart "cbfile": the new head picture. err 1: not logged in, 2: no picture
	private static Object uploadHead(Request r) throws Exception {
		JSONObject u = r.user();
		if (u == null || r.file("cbfile") == null) {
			return err(u == null ? 1 : 2);
		}
		File f = new File(BackendServer.uploadDir, "head/" + u.getLong("id") + ".png");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), r.file("cbfile"));
		// a new address for each picture, so that image caches show the new one
		u.put("head", "http://www.videoapp.example/head/" + u.getLong("id") + ".png?v=" + System.nanoTime());
		return err(0).put("head", u.getString("head"));
	}

	// the head picture (also as big_<userid>.png), or 404
	private static Object head(Request r) throws Exception {
		File f = new File(BackendServer.uploadDir, "head/" + r.path.substring(6).replace("big_", ""));
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	// {username, password}. err 1: not logged in, 2: username empty, 3: username taken, 4: bad username, 5: password empty,
	// 6: bad password
	private static Object editLoginInfo(Request r) throws JSONException {
		JSONObject u = r.user(), j = r.json();
		String username = j.optString("username").trim(), password = j.optString("password");
		JSONObject other = Store.table("users").first("username", username);
		int e = u == null ? 1 : username.isEmpty() ? 2 : other != null && other != u ? 3 : !username.matches("[\\w.@-]{3,40}") ? 4
				: password.isEmpty() ? 5 : password.length() < 6 ? 6 : 0;
		if (e == 0) {
			u.put("username", username).put("password", password);
		}
		return err(e);
	}

	// {openid, site (0 QQ, 1 WeChat), nickname, sex, head, city}: the account bound to that openid, made on first use with a
	// random username and password (answered with isFirst 1). err 1: no openid
	private static Object loginForOpenId(Request r) throws JSONException {
		JSONObject j = r.json();
		String openid = j.optString("openid"), site = String.valueOf(j.optInt("site"));
		if (openid.isEmpty()) {
			return err(1);
		}
		JSONObject bind = Store.table("openids").find(o -> openid.equals(o.optString("openid")) && site.equals(o.optString("site")))
				.stream().findFirst().orElse(null);
		if (bind != null) {
			return session(Store.table("users").get(bind.getLong("userid"))).put("isFirst", 0);
		}
		String rnd = UUID.randomUUID().toString().replace("-", "");
		JSONObject u = newUser((site.equals("0") ? "qq_" : "wx_") + rnd.substring(0, 10), rnd.substring(10, 18), j.optString("nickname"),
				j.optString("city")).put("head", j.optString("head")).put("sex", j.optInt("sex") == 1 ? 1 : 0);
		Store.table("openids").insert(new JSONObject().put("site", site).put("openid", openid).put("userid", u.getLong("id")));
		return session(u).put("isFirst", 1).put("password", u.getString("password"));
	}

	// {userid}: that user's profile; isfollow: whether the caller follows them. err 1: no such user
	private static Object getUserInfo(Request r) throws JSONException {
		JSONObject u = Store.table("users").get(r.json().optLong("userid"));
		return u == null ? err(1) : profile(u).put("err", 0).put("isfollow", follow(r.userId(), u.getLong("id")) == null ? 0 : 1);
	}

	private static JSONObject follow(long userid, long followid) {
		return Store.table("follows").find(o -> o.optLong("userid") == userid && o.optLong("followid") == followid).stream().findFirst()
				.orElse(null);
	}

	// {type 0: follow / 2: unfollow, id: user}; other types are another area's (null). err 1: not logged in, 2: no such user
	// or oneself
	private static Object followAndLike(Request r) throws JSONException {
		JSONObject j = r.json();
		int type = j.optInt("type", -1);
		long me = r.userId(), id = j.optLong("id");
		if (type != 0 && type != 2) {
			return null;
		} else if (me == 0) {
			return err(1);
		} else if (Store.table("users").get(id) == null || id == me) {
			return err(2);
		}
		JSONObject f = follow(me, id);
		if (type == 0 && f == null) {
			Store.table("follows").insert(new JSONObject().put("userid", me).put("followid", id));
			// the followed user gets a message, unless they turned those off
			if (Store.table("users").get(id).optInt("notifyfollow") == 1) {
				Store.table("notifies").insert(new JSONObject().put("userid", id).put("type", "follow").put("fromid", me));
			}
		} else if (type == 2 && f != null) {
			Store.table("follows").delete(f.getLong("id"));
		}
		return err(0);
	}

	// {catalog: "c1;c2;…"} (absent when none is ticked): the catalogs the user follows. err 1: not logged in
	private static Object followCatalog(Request r) throws JSONException {
		JSONObject u = r.user();
		if (u == null) {
			return err(1);
		}
		u.put("catalog", r.json().optString("catalog"));
		return err(0);
	}
}
