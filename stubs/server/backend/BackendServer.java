/*
 * Stand-in of the app's PHP backend (http://<host>/decorate/index.php/<controller>/<action>), for the tests
 * and for a device that uses this machine as its HTTP proxy. The app's URLs name several hosts; the JVM (or
 * the device) sends them all here through the proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), and every host is treated the same. The calls are answered by Store from its
 * in-memory data; any other GET serves a file: a shipped image, an uploaded file or a help page.
 * https comes through a CONNECT tunnel (tlsPort(), the HTTPS proxy) to an HttpsServer with the same handler;
 * its key is in -Dbackend.keystore (default target/backend.p12, made by the build, password "decorate").
 *
 * Run alone: java -cp <test-classes>:gson.jar backend.BackendServer <port>   (runs until killed)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements HttpHandler {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final Store store = new Store();
	private final HttpServer server;
	private final HttpsServer https;
	private final ServerSocket tunnel;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private BackendServer(InetSocketAddress address) throws IOException {
		server = HttpServer.create(address, 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", this);
		https.setExecutor(executor);
		https.start();
		tunnel = new ServerSocket(0, 50, address.getAddress());
		executor.execute(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					executor.execute(() -> connect(client));
				}
			} catch (IOException closed) {
				// stopped
			}
		});
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = new BackendServer(new InetSocketAddress(Integer.parseInt(args[0])));
		System.out.println("[backend] listening on port " + s.port() + ", https (CONNECT) on port " + s.tlsPort());
	}

	/** Starts it on the loopback address; port 0 takes a free port. */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The CONNECT tunnel's port (the HTTPS proxy). */
	public int tlsPort() {
		return tunnel.getLocalPort();
	}

	public void stop() {
		server.stop(0);
		https.stop(0);
		try {
			tunnel.close();
		} catch (IOException ignored) {
			// already closed
		}
		executor.shutdownNow();
	}

	/** Reloads the seed data and forgets uploads, codes and everything written. */
	public void reset() {
		store.reset();
	}

	/** The last verification code "sent" to that phone (the SMS gateway's outbox), or null. */
	public String smsCode(String phone) {
		return store.smsCode(phone);
	}

	/** The bookings made so far (appointment/create), each as "uid name phone cityId". */
	public java.util.List<String> bookings() {
		return store.bookings();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			int call = path.indexOf("/index.php/");
			if (call >= 0) {
				Map<String, String> params = new LinkedHashMap<String, String>();
				Map<String, Store.FileBody> files = new LinkedHashMap<String, Store.FileBody>();
				form(ex.getRequestURI().getRawQuery(), params);
				byte[] body = readAll(ex.getRequestBody());
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
				if (type != null && type.toLowerCase().startsWith("multipart/") && boundary.find()) {
					multipart(body, boundary.group(1), params, files);
				} else {
					form(new String(body, StandardCharsets.UTF_8), params);
				}
				String name = path.substring(call + "/index.php/".length()).replaceAll("/+$", "");
				Map<String, Object> answer = store.call(name, params, files);
				String json = GSON.toJson(answer);
				send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Store.FileBody file = "GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()) ? store.file(path) : null;
			if (file == null) {
				send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, file.type, file.bytes);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static SSLContext sslContext() throws IOException {
		char[] password = "decorate".toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Answers a CONNECT request (line and headers), then pipes the bytes both ways to the HttpsServer. */
	private void connect(Socket client) {
		try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			for (int b, n = 0; n < 4 && (b = in.read()) != -1; ) n = b == '\r' || b == '\n' ? n + 1 : 0;
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			executor.execute(() -> pipe(target, client));
			pipe(client, target);
		} catch (IOException closed) {
			// either side went away
		}
	}

	/** Copies from one socket to the other until the first ends, then closes the other. */
	private static void pipe(Socket from, Socket to) {
		try (Socket c = to) {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		} catch (IOException closed) {
			// either side went away
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** Adds the pairs of a form-encoded (UTF-8) body or query string. */
	private static void form(String text, Map<String, String> params) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Splits a multipart/form-data body into its string parts and its file parts. */
	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, Store.FileBody> files) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attribute(head, "name"), filename = attribute(head, "filename");
			if (name != null) {
				if (filename == null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				} else if (content.length > 0) {
					Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
					files.put(name, new Store.FileBody(filename, type.find() ? type.group(1) : "application/octet-stream", content));
				}
			}
			at = next;
		}
	}

	private static String attribute(String head, String key) {
		Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
