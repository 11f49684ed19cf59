// Stands in for the backend's account calls (gaps/1-start-account.md §D). Tables: "users" (one row per account,
// username = the e-mail given at register), "sessions" {sid, userid}. The counts in profile() come from the tables
// "follows" {userid, followid}, "videos" {userid, likes} and "notifies" {userid} that other areas fill.
package stub.server;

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
	}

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
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return err(2);
		} else if (password.length() < 6) {
			return err(3);
		} else if (users.first("email", email) != null || users.first("username", email) != null) {
			return err(4);
		}
		return session(users.insert(new JSONObject().put("username", email).put("password", password).put("nickname", nickname)
				.put("email", email).put("mobile", "").put("head", "").put("birthday", "").put("city", j.optString("city")).put("intro", "")
				.put("realname", "").put("sex", 0).put("point", 0L).put("isvip", 0).put("issign", 0).put("notifyfollow", 1)
				.put("notifylike", 1).put("notifypost", 1).put("notifynews", 1)));
	}

	// err 1: not logged in
	private static Object keepAlive(Request r) throws JSONException {
		JSONObject u = r.user();
		return u == null ? err(1) : profile(u).put("err", 0);
	}

	// err 1: not logged in
	private static Object logout(Request r) throws JSONException {
		if (r.user() == null) {
			return err(1);
		}
		Store.table("sessions").delete(Store.table("sessions").first("sid", r.sessionId).getLong("id"));
		return err(0);
	}
}
