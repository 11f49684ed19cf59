// Stands in for the backend's web pages (/mobile/*.jsp, forget.html) that the app's screens show in a WebView: the plainest
// HTML, a title and a list built from the Store, each item calling the js2java methods (@JavascriptInterface) that the
// screens loading the page define; a video's title calls showVideo, a user's name showUser, with the JSON that
// ParseUtil.parseVideoInfo / parseUserInfo read. Each area adds its pages in its own register(), as the *Api classes add calls.
package stub.server;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pages {
	/** An HTML answer: BackendServer sends it as text/html. */
	public static final class Html {
		final String text;

		Html(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** The fields of a profile that a page hands on (ParseUtil.parseUserInfo needs the first four). */
	static final String[] USER = {"userid", "nickname", "head", "intro", "city", "fans", "follows", "videos", "likes", "isvip"};
	static final String[] VIDEO = {"title", "descr", "catalog", "playUrl", "thumbUrl", "duration", "filesize", "views", "likes",
			"limits", "userid"};

	/** A query parameter's number (0 when absent). */
	static long id(String s) {
		return Long.parseLong("0" + String.valueOf(s).replaceAll("\\D", ""));
	}

	/** A user as parseUserInfo reads it. */
	static JSONObject user(long id) throws JSONException {
		return new JSONObject(AccountApi.profile(Store.table("users").get(id)), USER);
	}

	static String userLink(long id) throws JSONException {
		JSONObject u = user(id);
		return item(u.getString("nickname"), "showUser", u.toString());
	}

	/** A video as parseVideoInfo reads it (createDate: the ms as text). */
	static JSONObject video(JSONObject v) throws JSONException {
		long id = v.getLong("id");
		JSONObject u = user(v.optLong("userid")), o = new JSONObject().put("videoid", id).put("nickname", u.get("nickname"))
				.put("head", u.get("head")).put("commentNum", Store.table("comments").where("videoid", id).size())
				.put("createDate", String.valueOf(v.optLong("createdate")));
		for (String k : VIDEO) {
			o.put(k, v.opt(k));
		}
		return o;
	}

	static String videoLink(JSONObject v) throws JSONException {
		return item(v.optString("title"), "showVideo", video(v).toString());
	}

	/** The rows, newest (last stored) first. */
	static <T> List<T> newestFirst(List<T> l) {
		Collections.reverse(l);
		return l;
	}

	static <T> List<T> first(List<T> l, int n) {
		return l.subList(0, Math.min(n, l.size()));
	}

	static void register() {
		VideoPages.register();
		SchoolPages.register();
		GroupCoursePages.register();
	}

	/** A page: its title, then each item on a line; an empty list says so. */
	public static Html page(String title, List<String> items) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>\n<body><h3>"
				+ esc(title) + "</h3>\n<ul>\n");
		for (String i : items) {
			b.append("<li>").append(i).append("</li>\n");
		}
		return new Html(b.append(items.isEmpty() ? "</ul>\n<p>暂无</p>\n" : "</ul>\n").append("</body></html>\n").toString());
	}

	/** A link whose tap calls js2java.method(args): a String goes as a JS string (e.g. a JSON text), a number as it is. */
	public static String item(String text, String method, Object... args) {
		StringBuilder js = new StringBuilder("js2java.").append(method).append('(');
		for (int i = 0; i < args.length; i++) {
			js.append(i > 0 ? "," : "").append(args[i] instanceof Number ? args[i].toString() : JSONObject.quote(String.valueOf(args[i])));
		}
		return "<a href=\"#\" onclick=\"" + esc(js.append(");return false").toString()) + "\">" + esc(text) + "</a>";
	}

	public static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
