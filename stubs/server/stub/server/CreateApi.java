// Stands in for the backend's upload, video editing, folder and sync calls.
// Tables: "videos" {userid, title, descr, catalog, videofolderid, playUrl, sourceid, thumbUrl, duration (s), filesize,
// limits (1 private), views, likes, shares, createdate (ms)} (an uploaded video, as area 2's VideoApi reads it);
// "video_folders" {userid, title, catalog}; "vip_applies" {userid, realname, mobile, workplace, email}.
// A video is made from a complete upload of UploadSocket (/uploadStatus answers 0 once it is); its thumbnail (cbfile)
// is kept in BackendServer.uploadDir/thumbs/<videoid>.png and served at /resources/upload/thumb/<videoid>.png.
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

class CreateApi {
	private static final String THUMB_URL = "http://www.lessonhub.example/resources/upload/thumb/";

	static void register() {
		BackendServer.route("/uploadStatus", CreateApi::uploadStatus);
		BackendServer.route("/api/user/uploadVideo", CreateApi::uploadVideo);
		BackendServer.route("/resources/upload/thumb/*", CreateApi::thumb);
		BackendServer.route("/api/user/editVideoPlayUrl", CreateApi::editVideoPlayUrl);
		BackendServer.route("/api/user/editVideo", CreateApi::editVideo);
		BackendServer.route("/api/user/deleteVideo", CreateApi::deleteVideo);
		BackendServer.route("/api/user/videoFolder", CreateApi::videoFolder);
		BackendServer.route("/api/user/videoFolders", CreateApi::videoFolders);
		BackendServer.route("/api/user/getVideoListForPage", CreateApi::getVideoListForPage);
		BackendServer.route("/api/user/applyVip", CreateApi::applyVip);
	}

	/** The source id of a play URL ".../<sourceid>.m3u8". */
	private static String sourceId(String playUrl) {
		return playUrl.replaceAll(".*/([^/]*)\\.m3u8$", "$1");
	}

	/** The upload of that source id, when all its bytes are held. */
	private static JSONObject completeUpload(String sourceId) {
		JSONObject u = Store.table("uploads").first("sourceid", sourceId);
		return u != null && u.optLong("received") == u.optLong("length") ? u : null;
	}

	// ?sourceid=: status 0 when the upload is complete, 1 while bytes are missing, 2 for an unknown source id
	private static Object uploadStatus(Request r) throws JSONException {
		String sid = r.param("sourceid");
		return new JSONObject().put("status", Store.table("uploads").first("sourceid", sid) == null ? 2 : completeUpload(sid) == null ? 1 : 0);
	}

	// multipart playUrl, title, descr, catalog, videofolderid, duration, filesize, isprivate, cbfile (thumbnail)
	// err 1: not logged in, 2: the play URL's upload is not complete
	private static Object uploadVideo(Request r) throws Exception {
		JSONObject user = r.user();
		if (user == null) {
			return err(1);
		}
		String playUrl = r.param("playUrl");
		if (playUrl == null || completeUpload(sourceId(playUrl)) == null) {
			return err(2);
		}
		JSONObject v = Store.table("videos").insert(new JSONObject().put("userid", user.getLong("id")).put("title", r.param("title"))
				.put("descr", r.param("descr")).put("catalog", r.param("catalog")).put("videofolderid", Long.parseLong(r.param("videofolderid")))
				.put("playUrl", playUrl).put("sourceid", sourceId(playUrl)).put("duration", Long.parseLong(r.param("duration")))
				.put("filesize", Long.parseLong(r.param("filesize"))).put("limits", Integer.parseInt(r.param("isprivate")))
				.put("views", 0).put("likes", 0).put("shares", 0).put("createdate", System.currentTimeMillis()));
		File thumb = new File(BackendServer.uploadDir, "thumbs/" + v.getLong("id") + ".png");
		thumb.getParentFile().mkdirs();
		Files.write(thumb.toPath(), r.file("cbfile") == null ? new byte[0] : r.file("cbfile"));
		v.put("thumbUrl", THUMB_URL + thumb.getName());
		return err(0).put("thumbUrl", v.getString("thumbUrl")).put("videoid", v.getLong("id"));
	}

	private static Object thumb(Request r) throws Exception {
		File f = new File(BackendServer.uploadDir, "thumbs/" + new File(r.path).getName());
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** The logged-in user's video of the call's "videoid", or null. */
	private static JSONObject myVideo(Request r, JSONObject j) {
		JSONObject v = Store.table("videos").get(j.optLong("videoid"));
		return v != null && v.optLong("userid") == r.userId() ? v : null;
	}

	// {videoid, playurl} after a re-upload. err 1: not logged in, 2: no such video of the user, 3: upload not complete
	private static Object editVideoPlayUrl(Request r) throws JSONException {
		JSONObject j = r.json(), v = myVideo(r, j);
		String playUrl = j.optString("playurl");
		int e = r.user() == null ? 1 : v == null ? 2 : completeUpload(sourceId(playUrl)) == null ? 3 : 0;
		if (e == 0) {
			v.put("playUrl", playUrl).put("sourceid", sourceId(playUrl));
		}
		return err(e);
	}

	// {videoid, title, descr, isprivate, catalog?, videofolderid?}. err 1: not logged in, 2: no such video of the user
	private static Object editVideo(Request r) throws JSONException {
		JSONObject j = r.json(), v = myVideo(r, j);
		int e = r.user() == null ? 1 : v == null ? 2 : 0;
		if (e == 0) {
			v.put("title", j.optString("title")).put("descr", j.optString("descr")).put("limits", j.optInt("isprivate"));
			if (j.has("catalog")) {
				v.put("catalog", j.getString("catalog"));
			}
			if (j.has("videofolderid")) {
				v.put("videofolderid", j.getLong("videofolderid"));
			}
		}
		return err(e);
	}

	// {videoid}. err 1: not logged in, 2: no such video of the user
	private static Object deleteVideo(Request r) throws JSONException {
		JSONObject v = myVideo(r, r.json());
		int e = r.user() == null ? 1 : v == null ? 2 : 0;
		if (e == 0) {
			Store.table("videos").delete(v.getLong("id"));
		}
		return err(e);
	}

	// type 0 {catalog, title}: a new folder (answers videofolderid); 1 {videofolderid, title}: renamed;
	// 2 {videofolderid}: deleted, its videos go back to the catalog. err 1: not logged in, 2: empty title,
	// 3: no such folder of the user
	private static Object videoFolder(Request r) throws JSONException {
		JSONObject j = r.json();
		long me = r.userId();
		Store.Table folders = Store.table("video_folders");
		JSONObject f = folders.get(j.optLong("videofolderid"));
		int type = j.optInt("type");
		String title = j.optString("title").trim();
		if (me == 0) {
			return err(1);
		} else if (type != 2 && title.isEmpty()) {
			return err(2);
		} else if (type == 0) {
			f = folders.insert(new JSONObject().put("userid", me).put("title", title).put("catalog", j.optString("catalog")));
			return err(0).put("videofolderid", f.getLong("id"));
		} else if (f == null || f.optLong("userid") != me) {
			return err(3);
		} else if (type == 1) {
			f.put("title", title);
		} else {
			folders.delete(f.getLong("id"));
			for (JSONObject v : Store.table("videos").where("videofolderid", f.getLong("id"))) {
				v.put("videofolderid", 0L);
			}
		}
		return err(0);
	}

	/** Rows after startid, oldest first, at most rows of them (the app pages on with the last id until a page is empty). */
	private static JSONArray after(List<JSONObject> rows, JSONObject j, Item item) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject o : rows) {
			if (o.getLong("id") > j.optLong("startid") && list.length() < j.optInt("rows", 10)) {
				list.put(item.of(o));
			}
		}
		return list;
	}

	private interface Item {
		JSONObject of(JSONObject row) throws JSONException;
	}

	// {startid, rows}: the user's folders. err 1: not logged in
	private static Object videoFolders(Request r) throws JSONException {
		long me = r.userId();
		if (me == 0) {
			return err(1);
		}
		return err(0).put("list", after(Store.table("video_folders").where("userid", me), r.json(),
				f -> new JSONObject().put("videofolderid", f.getLong("id")).put("title", f.getString("title")).put("catalog", f.getString("catalog"))));
	}

	// {userid, startid, rows}: that user's videos (private ones only to himself), with count
	private static Object getVideoListForPage(Request r) throws JSONException {
		JSONObject j = r.json();
		long me = r.userId(), userId = j.optLong("userid");
		List<JSONObject> l = Store.table("videos").find(v -> v.optLong("userid") == userId && (v.optInt("limits") == 0 || userId == me));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return new JSONObject().put("count", l.size()).put("list", after(l, j, v -> new JSONObject().put("videoid", v.getLong("id"))
				.put("playUrl", v.getString("playUrl")).put("title", v.getString("title")).put("descr", v.getString("descr"))
				.put("thumbUrl", v.getString("thumbUrl")).put("duration", v.getLong("duration")).put("filesize", v.getLong("filesize"))
				.put("views", v.getInt("views")).put("likes", v.getInt("likes")).put("catalog", v.getString("catalog"))
				.put("createDate", df.format(new Date(v.getLong("createdate")))).put("limits", v.getInt("limits"))
				.put("videofolderid", v.optLong("videofolderid"))));
	}

	// {realname, mobile, workplace, email}: kept for the platform's review. err 1: not logged in, 2: no real name,
	// 3: no mobile, 4: mobile not 11 digits, 5: no workplace, 6: already VIP
	private static Object applyVip(Request r) throws JSONException {
		JSONObject j = r.json(), u = r.user();
		String mobile = j.optString("mobile").trim();
		int e = u == null ? 1 : j.optString("realname").trim().isEmpty() ? 2 : mobile.isEmpty() ? 3 : !mobile.matches("1\\d{10}") ? 4
				: j.optString("workplace").trim().isEmpty() ? 5 : u.optInt("isvip") == 1 ? 6 : 0;
		if (e == 0) {
			Store.table("vip_applies").insert(new JSONObject(j.toString()).put("userid", u.getLong("id")));
		}
		return err(e);
	}
}
