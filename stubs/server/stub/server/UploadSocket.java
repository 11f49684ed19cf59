// Stands in for the backend's resumable upload socket on port 7788 (manager/UploadManager, WorksFragment).
// The app sends one line: Content-Length=<size>;filename=<name>;sourceid=<id, empty the first time>[;path=""]\r\n
// The server answers: sourceid=<id>;position=<bytes already held>;path=/<id>\r\n and reads the bytes from position on
// (up to Content-Length, or until the app closes): a broken upload resumes where it stopped under the same sourceid.
// The file is kept as BackendServer.uploadDir/<sourceid>/<filename>; table "uploads" has one row per sourceid:
// {sourceid, filename, length (Content-Length), received (bytes held), path, file (absolute path)}. The upload is
// complete when received == length (the create area's /uploadStatus answers from this row).
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

class UploadSocket {
	static void serve(Socket socket) {
		JSONObject row = null;
		File f = null;
		try (Socket so = socket; InputStream in = so.getInputStream(); OutputStream out = so.getOutputStream()) {
			so.setSoTimeout(60000);
			Map<String, String> h = new HashMap<>();
			for (String kv : readLine(in).split(";")) {
				h.put(kv.substring(0, Math.max(kv.indexOf('='), 0)), kv.substring(kv.indexOf('=') + 1));
			}
			long length = Long.parseLong(h.get("Content-Length"));
			synchronized (Store.class) {
				Store.Table t = Store.table("uploads");
				String sid = h.getOrDefault("sourceid", "");
				row = sid.isEmpty() ? null : t.first("sourceid", sid);
				while (sid.isEmpty() || row == null && t.first("sourceid", sid) != null) {
					sid = Long.toString(ThreadLocalRandom.current().nextLong(1L << 40), 36);
				}
				if (row == null) {
					String name = new File(h.get("filename")).getName();
					row = t.insert(new JSONObject().put("sourceid", sid).put("filename", name).put("length", length).put("received", 0L)
							.put("path", "/" + sid).put("file", new File(BackendServer.uploadDir, sid + "/" + name).getAbsolutePath()));
				}
				f = new File(row.getString("file"));
				f.getParentFile().mkdirs();
			}
			long pos = f.length();
			out.write(("sourceid=" + row.getString("sourceid") + ";position=" + pos + ";path=" + row.getString("path") + "\r\n").getBytes(UTF_8));
			out.flush();
			try (FileOutputStream fo = new FileOutputStream(f, true)) {
				byte[] b = new byte[8192];
				for (int n; pos < length && (n = in.read(b, 0, (int) Math.min(b.length, length - pos))) > 0; pos += n) {
					fo.write(b, 0, n);
				}
			}
		} catch (IOException | JSONException | RuntimeException e) {
			// a broken upload: the next connection with this sourceid goes on from the bytes held
		} finally {
			if (row != null) {
				synchronized (Store.class) {
					try {
						row.put("received", f.length());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			b.write(c);
		}
		return b.toString(UTF_8).trim();
	}
}
