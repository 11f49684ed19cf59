// Stands in for the backend's view of one app request: the form fields (or multipart parts) and the JSESSIONID session.
package stub.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public final String path;
	/** Form fields, text parts of a multipart body and query parameters. */
	public final Map<String, String> params = new HashMap<>();
	/** File parts of a multipart body (e.g. "cbfile"), and their file names. */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, String> fileNames = new HashMap<>();
	/** The JSESSIONID cookie ("null" or null when logged out). */
	public final String sessionId;

	public Request(String path, String sessionId) {
		this.path = path;
		this.sessionId = sessionId;
	}

	public String param(String name) {
		return params.get(name);
	}

	/** The JSON of the field named after the call (last path segment, e.g. "login" for /api/user/login); {} when absent. */
	public JSONObject json() throws JSONException {
		return json(path.substring(path.lastIndexOf('/') + 1));
	}

	public JSONObject json(String field) throws JSONException {
		String s = params.get(field);
		return s == null || s.isEmpty() ? new JSONObject() : new JSONObject(s);
	}

	public byte[] file(String name) {
		return files.get(name);
	}

	/** The logged-in user's row of table "users", or null. */
	public JSONObject user() {
		JSONObject s = sessionId == null ? null : Store.table("sessions").first("sid", sessionId);
		return s == null ? null : Store.table("users").get(s.optLong("userid"));
	}

	/** The logged-in user's id, 0 when logged out. */
	public long userId() {
		JSONObject u = user();
		return u == null ? 0 : u.optLong("id");
	}
}
