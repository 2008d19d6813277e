/*
 * Stand-in for the app's servers (not part of the app): one small HTTP server on 127.0.0.1:18080,
 * where src/main/resources/config.properties points the app. Written from the app's callers, it
 * does the work they expect: the update check compares versions and serves the APK kept here, the
 * feedback endpoint keeps what it is sent. Its data lies under stubs/servers. The start and the
 * tests run it in their own process; `main` runs it alone.
 */
package com.zentezo.android.heliar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StubServers {

	public static final int PORT = 18080;
	public static final File DATA = new File("stubs/servers");

	private static HttpServer server;

	/** Feedback texts received, in order. */
	public static final List<String> feedbacks = Collections.synchronizedList(new ArrayList<String>());
	/** The newest client version, its update type (0 optional, 1 forced) and notice; from update.properties (the same version as the app: no update is offered). */
	public static String newestVersion;
	public static int updateType;
	public static String updateNotice;
	/** Download count requests received (logType=1), and the package served. */
	public static int downloadCount;
	public static File apkFile;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in servers on http://127.0.0.1:" + PORT);
	}

	/** Starts the server once, with the data under stubs/servers; later calls only reset the state. */
	public static synchronized void start() throws IOException {
		reset();
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/feedback", StubServers::feedback);
		server.createContext("/update", StubServers::update);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Back to the data kept under stubs/servers. */
	public static synchronized void reset() throws IOException {
		feedbacks.clear();
		Properties update = new Properties();
		try (InputStream in = new FileInputStream(new File(DATA, "update.properties"))) {
			update.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		newestVersion = update.getProperty("version");
		updateType = Integer.parseInt(update.getProperty("updateType"));
		updateNotice = update.getProperty("show_info");
		downloadCount = 0;
		apkFile = new File(DATA, "heliar-update.apk");
	}

	static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((raw == null ? "" : raw) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
						URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** 900 taken, 901 nothing to take, 902 the same feedback again. */
	static void feedback(HttpExchange exchange) throws IOException {
		String text = query(exchange).get("feedback");
		int status;
		if (text == null || text.trim().isEmpty()) {
			status = 901;
		} else if (feedbacks.contains(text)) {
			status = 902;
		} else {
			feedbacks.add(text);
			status = 900;
		}
		send(exchange, status, "");
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** /update?clientVer=: 900 up to date, 901 with the update; &logType=1 counts a download; /update/heliar.apk is the package. */
	static void update(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith(".apk")) {
			if (!apkFile.exists()) {
				send(exchange, 404, "");
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			send(exchange, 200, Files.readAllBytes(apkFile.toPath()));
			return;
		}
		Map<String, String> query = query(exchange);
		if ("1".equals(query.get("logType"))) {
			downloadCount++;
			send(exchange, 200, "");
		} else if (compareVersions(query.get("clientVer"), newestVersion) >= 0) {
			send(exchange, 900, "");
		} else {
			send(exchange, 901, "<response updateType=\"" + updateType + "\" version=\"" + newestVersion
					+ "\" show_info=\"" + updateNotice + "\" url=\"http://127.0.0.1:" + PORT + "/update/heliar-update.apk\"/>");
		}
	}
}
