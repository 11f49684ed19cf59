// Stands in for the app's backend (every *.example host of stubs/hosts): HTTP on 127.0.0.1:80, HTTPS on :443 (keystore
// target/stub-keystore.p12, made by stubs/make-keystore.sh) and the resumable upload socket on :7788 (UploadSocket).
// Calls are POSTs with a url-encoded form (one field, named after the call, holding a JSON string) or a multipart body,
// and the session as "Cookie: JSESSIONID=<id>". Each area adds its calls in its own *Api.register(); data lives in Store.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	/** One call: answers a JSONObject (or any object whose toString() is the body, or byte[]). */
	public interface Handler {
		Object handle(Request r) throws Exception;
	}

	private static final Map<String, Handler> routes = new HashMap<>();
	private static final Pattern SID = Pattern.compile("JSESSIONID=([^;\\s]+)");
	/** The /api/ calls that came over plain HTTP on :80 (the session, passwords and user data in clear), since reset(). */
	public static final List<String> cleartextCalls = Collections.synchronizedList(new ArrayList<>());
	/** Files received on the upload socket, under <sourceid>/<filename> (see UploadSocket). */
	static final File uploadDir = new File(System.getProperty("java.io.tmpdir"), "stub-server-" + ProcessHandle.current().pid());

	static {
		AccountApi.register();
		VideoApi.register();
		GroupApi.register();
		CourseApi.register();
		CourseManageApi.register();
		CreateApi.register();
		SchoolApi.register();
		Pages.register();
	}

	/**
	 * Adds a call: an exact path ("/api/user/login"), or a prefix ending in "*" ("/ts/*"). Several areas may serve one
	 * path (e.g. getList by its "type"): a handler answers null for a request that is not its own, and the one added
	 * before it answers.
	 */
	public static void route(String path, Handler h) {
		Handler prev = routes.get(path);
		routes.put(path, prev == null ? h : r -> {
			Object o = h.handle(r);
			return o != null ? o : prev.handle(r);
		});
	}

	/** An answer with another HTTP status than 200: a handler returns new Status(403, err(1)). */
	public static final class Status {
		final int code;
		final Object body;

		public Status(int code, Object body) {
			this.code = code;
			this.body = body;
		}
	}

	public static JSONObject err(int code) throws JSONException {
		return new JSONObject().put("err", code);
	}

	/**
	 * Binds the ports once per JVM and makes this class loader's server the one that answers (Robolectric loads these
	 * classes again in each sandbox; the sockets stay, and the latest start() takes them over). Waits while another JVM
	 * holds the ports.
	 */
	@SuppressWarnings("unchecked")
	public static void start() throws Exception {
		uploadDir.mkdirs();
		synchronized (System.getProperties()) {
			Object[] g = (Object[]) System.getProperties().get("stub.server");
			if (g == null) {
				g = bind();
				System.getProperties().put("stub.server", g);
			}
			((AtomicReference<HttpHandler>) g[0]).set(BackendServer::serve);
			((AtomicReference<Consumer<Socket>>) g[1]).set(UploadSocket::serve);
		}
	}

	/** Forgets all data: every table and every uploaded file. */
	public static void reset() {
		synchronized (Store.class) {
			Store.clear();
			cleartextCalls.clear();
			delete(uploadDir);
			uploadDir.mkdirs();
		}
	}

	/** Runs a call in process, as the app posts it: the JSON in the field named after the call, the session id or null. */
	public static JSONObject call(String path, JSONObject json, String sessionId) throws Exception {
		Request r = new Request(path, sessionId);
		r.params.put(path.substring(path.lastIndexOf('/') + 1), json.toString());
		return (JSONObject) dispatch(r);
	}

	private static void delete(File f) {
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++) {
			delete(l[i]);
		}
		f.delete();
	}

	private static Object[] bind() throws Exception {
		AtomicReference<HttpHandler> http = new AtomicReference<>();
		AtomicReference<Consumer<Socket>> upload = new AtomicReference<>();
		// the address that the hosts file (-Djdk.net.hosts.file) gives the backend's names: 127.0.0.1 in stubs/hosts
		String hosts = System.getProperty("jdk.net.hosts.file");
		InetAddress lo = InetAddress.getByName(hosts == null ? "127.0.0.1"
				: new String(java.nio.file.Files.readAllBytes(new File(hosts).toPath())).trim().split("\\s+")[0]);
		for (int i = 0;; i++) {
			HttpServer s1 = null;
			HttpsServer s2 = null;
			try {
				s1 = HttpServer.create(new InetSocketAddress(lo, 80), 50);
				s2 = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
				ServerSocket s3 = new ServerSocket(7788, 50, lo);
				s2.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				for (HttpServer s : new HttpServer[] {s1, s2}) {
					s.createContext("/", ex -> http.get().handle(ex));
					s.setExecutor(Executors.newCachedThreadPool(BackendServer::daemon));
					s.start();
				}
				daemon(() -> {
					try {
						while (true) {
							Socket c = s3.accept();
							daemon(() -> upload.get().accept(c)).start();
						}
					} catch (IOException e) {
						// closed
					}
				}).start();
				return new Object[] {http, upload};
			} catch (BindException e) {
				for (HttpServer s : new HttpServer[] {s1, s2}) {
					if (s != null) {
						s.start(); // an HttpServer frees its port only once started
						s.stop(0);
					}
				}
				if (i == 600) {
					throw e;
				}
				if (i == 0) {
					System.err.println("stub server: ports 80/443/7788 busy (another test run?), waiting");
				}
				Thread.sleep(1000);
			}
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		String file = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.p12"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), null, null);
		// Robolectric puts Conscrypt first among the JVM's providers; the JDK's TLS, once set up, works beside it, but sets
		// itself up (the EC curves, once per JVM) only while Conscrypt is out of the way.
		Provider cs = Security.getProvider("Conscrypt");
		int at = Arrays.asList(Security.getProviders()).indexOf(cs) + 1;
		Security.removeProvider("Conscrypt");
		try {
			c.createSSLEngine();
		} finally {
			if (cs != null) {
				Security.insertProviderAt(cs, at);
			}
		}
		return c;
	}

	private static void serve(HttpExchange ex) throws IOException {
		int code = 200;
		byte[] out;
		String type = "application/json; charset=UTF-8";
		try {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			Matcher m = SID.matcher(cookie == null ? "" : cookie);
			Request r = new Request(ex.getRequestURI().getPath(), m.find() ? m.group(1) : null);
			if (!(ex instanceof HttpsExchange) && r.path.startsWith("/api/")) {
				cleartextCalls.add(r.path);
			}
			parseForm(r, ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("multipart/")) {
				parseMultipart(r, body, ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
			} else {
				parseForm(r, new String(body, ISO_8859_1));
			}
			Object res = dispatch(r);
			if (res == null) {
				System.err.println("stub server: no call " + r.path);
				code = 404;
				res = err(404);
			} else if (res instanceof Status) {
				code = ((Status) res).code;
				res = ((Status) res).body;
			}
			if (res instanceof Pages.Html) {
				type = "text/html; charset=UTF-8";
			}
			if (res instanceof byte[]) {
				out = (byte[]) res;
				type = "application/octet-stream";
			} else {
				out = res.toString().getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(UTF_8);
			type = "text/plain; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static Object dispatch(Request r) throws Exception {
		Handler h = routes.get(r.path);
		int best = 0;
		for (Map.Entry<String, Handler> e : routes.entrySet()) {
			String k = e.getKey();
			if (h == null && k.endsWith("*") && k.length() > best && r.path.startsWith(k.substring(0, k.length() - 1))) {
				best = k.length();
				h = e.getValue();
			}
		}
		if (h == null) {
			return null;
		}
		synchronized (Store.class) {
			return h.handle(r);
		}
	}

	private static void parseForm(Request r, String s) {
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			r.params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	private static void parseMultipart(Request r, byte[] body, String boundary) {
		String s = new String(body, ISO_8859_1), d = "--" + boundary;
		for (int i = s.indexOf(d), next; i >= 0 && (next = s.indexOf("\r\n" + d, i + d.length())) >= 0; i = next + 2) {
			String part = s.substring(i + d.length(), next);
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) {
				continue;
			}
			String head = part.substring(0, h), name = attr(head, "name"), file = attr(head, "filename");
			byte[] content = part.substring(h + 4).getBytes(ISO_8859_1);
			if (file == null) {
				r.params.put(name, new String(content, UTF_8));
			} else {
				r.files.put(name, content);
				r.fileNames.put(name, new String(file.getBytes(ISO_8859_1), UTF_8));
			}
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}
