/*
 * Stand-in for the app's servers (not part of the app): one small HTTP server on 127.0.0.1:18080,
 * where src/main/resources/config.properties points the app. Written from the app's callers, it
 * does the work they expect: the update check compares versions and serves the APK kept here, the
 * feedback endpoint keeps what it is sent, the weather server checks the token and builds the
 * forecast of the asked city for today; the period read server (a sign-in and subscription
 * service) issues and checks verification codes, keeps the registered numbers, lists products and
 * issues and zips an issue folder, and marks a number it no longer has registered with the header
 * x-up-calling-line-id: invalid. Its data lies under stubs/servers. The start and the
 * tests run it in their own process; `main` runs it alone.
 */
package com.zentezo.android.heliar.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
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

	private static ServerSocket server;

	/** Feedback texts received, in order. */
	public static final List<String> feedbacks = Collections.synchronizedList(new ArrayList<String>());
	/** The newest client version, its update type (0 optional, 1 forced) and notice; from update.properties (the same version as the app: no update is offered). */
	public static String newestVersion;
	public static int updateType;
	public static String updateNotice;
	/** Download count requests received (logType=1), and the package served. */
	public static int downloadCount;
	public static File apkFile;
	/** Forecast requests answered (the first, type=json, request not counted). */
	public static int weatherRequests;
	private static Properties weather;
	/** Period read: the code issued to each number (the SMS it would get) and the registered numbers. */
	public static final Map<String, String> codes = Collections.synchronizedMap(new HashMap<String, String>());
	public static final java.util.Set<String> registered = Collections.synchronizedSet(new java.util.HashSet<String>());
	private static Properties period;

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
		server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket listening = server;
		Thread accept = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					Socket socket = listening.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException closed) {
					return;
				}
			}
		}, "stub-servers");
		accept.setDaemon(true);
		accept.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException ignored) {
			}
			server = null;
		}
	}

	/** One request a connection: read it, hand it to the handler of its path, answer, close. */
	static void serve(Socket socket) {
		try (Socket s = socket) {
			HttpExchange exchange = new HttpExchange(s);
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/feedback")) {
				feedback(exchange);
			} else if (path.startsWith("/update")) {
				update(exchange);
			} else if (path.startsWith("/weather")) {
				weather(exchange);
			} else if (path.startsWith("/period/")) {
				period(exchange);
			} else {
				send(exchange, 404, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Header names as they are written: the app looks for the lower-case x-up-calling-line-id. */
	static class Headers extends java.util.LinkedHashMap<String, String> {
		String getFirst(String name) {
			for (Map.Entry<String, String> header : entrySet()) {
				if (header.getKey().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
			return null;
		}

		void set(String name, String value) {
			put(name, value);
		}
	}

	/** A request read from the socket, and its answer. */
	static class HttpExchange {
		private final Socket socket;
		private final URI uri;
		private final Headers requestHeaders = new Headers();
		private final Headers responseHeaders = new Headers();
		private final byte[] body;

		HttpExchange(Socket socket) throws IOException {
			this.socket = socket;
			InputStream in = new java.io.BufferedInputStream(socket.getInputStream());
			String[] requestLine = line(in).split(" ");
			uri = URI.create(requestLine[1]);
			for (String header = line(in); !header.isEmpty(); header = line(in)) {
				int colon = header.indexOf(':');
				requestHeaders.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
			String length = requestHeaders.getFirst("Content-Length");
			body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
		}

		private static String line(InputStream in) throws IOException {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
				if (c != '\r') {
					bytes.write(c);
				}
			}
			return bytes.toString(StandardCharsets.UTF_8);
		}

		URI getRequestURI() {
			return uri;
		}

		Headers getRequestHeaders() {
			return requestHeaders;
		}

		Headers getResponseHeaders() {
			return responseHeaders;
		}

		InputStream getRequestBody() {
			return new java.io.ByteArrayInputStream(body);
		}

		void respond(int status, byte[] content) throws IOException {
			StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " Stub\r\n");
			responseHeaders.put("Content-Length", String.valueOf(content.length));
			responseHeaders.put("Connection", "close");
			for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			OutputStream out = socket.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.flush();
		}
	}

	/** Back to the data kept under stubs/servers. */
	public static synchronized void reset() throws IOException {
		feedbacks.clear();
		Properties update = load("update.properties");
		newestVersion = update.getProperty("version");
		updateType = Integer.parseInt(update.getProperty("updateType"));
		updateNotice = update.getProperty("show_info");
		downloadCount = 0;
		apkFile = new File(DATA, "heliar-update.apk");
		weatherRequests = 0;
		weather = load("weather.properties");
		period = load("period/period.properties");
		codes.clear();
		registered.clear();
	}

	static Properties load(String name) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(DATA, name))) {
			properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return properties;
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
		exchange.respond(status, body);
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

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ?type=json: the caller's home city as {"Response":{"province_number","region_number"}} (empty
	 * for a number it does not know). Otherwise the forecast XML of province/region for today, when
	 * the token is md5(key + date + phone + province + region); 403 for a wrong token.
	 */
	static void weather(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		if ("json".equals(query.get("type"))) {
			String[] home = weather.getProperty("phone." + exchange.getRequestHeaders().getFirst("x-up-calling-line-id"), "/").split("/", -1);
			send(exchange, 200, "{\"Response\":{\"province_number\":\"" + home[0] + "\",\"region_number\":\"" + home[1] + "\"}}");
			return;
		}
		String province = query.get("province"), region = query.get("region");
		if (!md5(weather.getProperty("key") + query.get("date") + query.get("phone") + province + region).equals(query.get("token"))) {
			send(exchange, 403, "");
			return;
		}
		String city = weather.getProperty("city." + province + "/" + region);
		if (city == null) {
			send(exchange, 404, "");
			return;
		}
		weatherRequests++;
		java.time.LocalDate today = java.time.LocalDate.now();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather_data date=\"" + today
				+ "\" update_time=\"" + java.time.LocalTime.now().withNano(0) + "\">\n<area city_name=\"" + city
				+ "\" province_number=\"" + province + "\" region_number=\"" + region + "\">\n");
		String[] days = weather.getProperty("forecast." + province + "/" + region).split(";");
		for (int i = 0; i < days.length; i++) {
			String[] day = days[i].split("\\|");
			xml.append("<fcdata date=\"" + today.plusDays(i) + "\"><weather img_type=\"" + day[0] + "\">" + day[1]
					+ "</weather><temperature>" + day[2] + "</temperature><wind>" + day[3] + "</wind></fcdata>\n");
		}
		send(exchange, 200, xml.append("</area>\n</weather_data>\n").toString());
	}

	/**
	 * /period/verificater issues a code (400 for a number not served), /period/regist checks it
	 * (400 not served, 406 wrong code, 200 registered), /period/unregist drops the number. For a
	 * number not registered, category, productlist and download answer with the invalid header.
	 */
	static void period(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().substring("/period/".length());
		String phone = exchange.getRequestHeaders().getFirst("x-up-calling-line-id");
		Map<String, String> query = query(exchange);
		boolean served = false;
		for (String prefix : period.getProperty("served").split(",")) {
			served |= phone != null && phone.matches("[0-9]{11}") && phone.startsWith(prefix);
		}
		if (action.startsWith("cover/")) {
			send(exchange, 200, Files.readAllBytes(new File(DATA, "period/covers/" + action.substring(6)).toPath()));
		} else if (action.equals("verificater") || action.equals("regist")) {
			if (!served) {
				send(exchange, 400, "");
			} else if (action.equals("verificater")) {
				codes.put(phone, String.format("%06d", new java.util.Random().nextInt(1000000)));
				send(exchange, 200, "");
			} else if (!query.get("verifyCode").equals(codes.get(phone))) {
				send(exchange, 406, "");
			} else {
				codes.remove(phone);
				registered.add(phone);
				send(exchange, 200, "");
			}
		} else if (action.equals("unregist")) {
			send(exchange, registered.remove(phone) ? 200 : 400, "");
		} else if (!registered.contains(phone)) {
			exchange.getResponseHeaders().set("x-up-calling-line-id", "invalid");
			send(exchange, 200, "");
		} else if (action.equals("category")) {
			send(exchange, 200, "{\"Response\":{\"products\":" + period.getProperty("products") + "}}");
		} else if (action.equals("productlist")) {
			send(exchange, 200, "{\"Response\":" + period.getProperty("issues." + query.get("productId"), "[]") + "}");
		} else {
			File folder = new File(DATA, "period/issues/" + query.get("pubId"));
			java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
			try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
				for (File file : folder.listFiles()) {
					out.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
					out.write(Files.readAllBytes(file.toPath()));
					out.closeEntry();
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			send(exchange, 200, zip.toByteArray());
		}
	}
}
