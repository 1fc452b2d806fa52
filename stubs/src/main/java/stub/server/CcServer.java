// Stands in for the call-centre server: its HTTP paths, its TCP push socket, and the hooks tests use.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the apps' requests by path (hosts differ per app and are ignored), with replies
 * {"status":0|1,"info":"...","data":...}; state comes from data.json beside this class.
 */
public final class CcServer {
	public static final int DEFAULT_HTTP_PORT = 18080;
	public static final int DEFAULT_SOCKET_PORT = 19900;

	/** A remote SMS the server got. */
	public static final class Sms {
		public final String agentid;
		public final String body;
		public final List<String> numbers;
		public final String time;

		Sms(String agentid, String body, List<String> numbers, String time) {
			this.agentid = agentid;
			this.body = body;
			this.numbers = Collections.unmodifiableList(numbers);
			this.time = time;
		}

		@Override
		public String toString() {
			return "Sms{agentid=" + agentid + ", numbers=" + numbers + ", body=" + body + ", time=" + time + "}";
		}
	}

	/** An uploaded log line. */
	public static final class LogEntry {
		public final String tag;
		public final String content;
		public final String time;

		LogEntry(String tag, String content, String time) {
			this.tag = tag;
			this.content = content;
			this.time = time;
		}

		@Override
		public String toString() {
			return "LogEntry{tag=" + tag + ", content=" + content + ", time=" + time + "}";
		}
	}

	private static final Pattern RECORD_LIST = Pattern.compile("/TCdr/RecordList/token/([^/]+)/?$");
	private static final Pattern NOTICE_LIST = Pattern.compile("/TNotice/getNoticeList/company_id/(-?\\d+)/?$");
	private static final String DOWNLOAD = "/app/download/";

	private final CcData mData;
	private final HttpServer mHttpServer;
	private final ExecutorService mExecutor;
	private final CcSocketServer mSocketServer;
	private final List<Sms> mSentSms = new CopyOnWriteArrayList<Sms>();
	private final List<LogEntry> mLogs = new CopyOnWriteArrayList<LogEntry>();

	private CcServer(int httpPort, int socketPort) throws IOException {
		mData = new CcData();
		mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
		mHttpServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} catch (RuntimeException e) {
					sendJson(exchange, 500, envelope(1, "server error: " + e, Json.of()));
				} finally {
					exchange.close();
				}
			}
		});
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "cc-server-http");
				thread.setDaemon(true);
				return thread;
			}
		});
		mHttpServer.setExecutor(mExecutor);
		try {
			mSocketServer = new CcSocketServer(mData, socketPort);
		} catch (IOException e) {
			mExecutor.shutdownNow();
			throw e;
		}
		mHttpServer.start();
	}

	/** Starts the server on 127.0.0.1; a port of 0 takes a free one. */
	public static CcServer start(int httpPort, int socketPort) throws IOException {
		return new CcServer(httpPort, socketPort);
	}

	public int httpPort() {
		return mHttpServer.getAddress().getPort();
	}

	public int socketPort() {
		return mSocketServer.port();
	}

	public String origin() {
		return "http://127.0.0.1:" + httpPort();
	}

	public void stop() {
		mSocketServer.stop();
		mHttpServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Sets the agent's state ("busy"/"idle") and pushes it to that agent's connections; returns how many got it. */
	public int pushAgentState(String agentid, String state) {
		return mSocketServer.pushState(agentid, state);
	}

	/** Sets the newest version's version_code and min_version_code, for a "no newer" or a forced update. */
	public void setVersion(long versionCode, long minVersionCode) {
		mData.version().put("version_code", versionCode);
		mData.version().put("min_version_code", minVersionCode);
	}

	public List<Sms> sentSms() {
		return new ArrayList<Sms>(mSentSms);
	}

	public List<LogEntry> logs() {
		return new ArrayList<LogEntry>(mLogs);
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_SOCKET_PORT;
		CcServer server = start(httpPort, socketPort);
		System.out.println(server.origin());
		System.out.println("socket 127.0.0.1:" + server.socketPort());
		Object forever = new Object();
		synchronized (forever) {
			forever.wait();
		}
	}

	// ---- HTTP ----

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> params = params(exchange);
		Matcher matcher;
		if (path.endsWith("/app/login.html") || path.matches(".*/TUser/checkLoginApi/?$")) {
			sendJson(exchange, 200, login(params));
		} else if (path.endsWith("/app/getbackpwd.html")) {
			sendJson(exchange, 200, findPassword(params));
		} else if (path.endsWith("/app/getlastversion.html")) {
			sendJson(exchange, 200, version(exchange));
		} else if (path.contains(DOWNLOAD)) {
			download(exchange, urlDecode(path.substring(path.indexOf(DOWNLOAD) + DOWNLOAD.length())));
		} else if ((matcher = RECORD_LIST.matcher(path)).find()) {
			sendJson(exchange, 200, callRecords(urlDecode(matcher.group(1))));
		} else if ((matcher = NOTICE_LIST.matcher(path)).find()) {
			sendJson(exchange, 200, envelope(0, "", mData.notices(Long.parseLong(matcher.group(1)))));
		} else if (path.endsWith("/app/send_sms")) {
			sendJson(exchange, 200, sendSms(params));
		} else if (path.endsWith("/cc/log.php")) {
			mLogs.add(new LogEntry(params.get("tag"), params.get("content"), params.get("time")));
			sendJson(exchange, 200, envelope(0, "log kept", Json.of()));
		} else {
			sendJson(exchange, 404, envelope(1, "no such path: " + path, Json.of()));
		}
	}

	private Map<String, Object> login(Map<String, String> params) {
		Map<String, Object> info = Json.parseObject(params.get("info"));
		String agentid = field(info, params, "agentid");
		String password = field(info, params, "password");
		String token = field(info, params, "token");
		CcData.Session session;
		if (notEmpty(password) || (notEmpty(agentid) && !notEmpty(token))) {
			Map<String, Object> agent = mData.checkPassword(agentid, password);
			if (agent == null) {
				return envelope(1, "Wrong agent id or password", Json.of());
			}
			String imei = field(info, params, "imei");
			session = mData.issueToken(agentid, notEmpty(imei) ? imei : null);
		} else if (notEmpty(token)) {
			session = mData.session(token);
			if (session == null || mData.agent(session.agentid) == null) {
				return envelope(1, "Login expired, please log in again", Json.of());
			}
		} else {
			return envelope(1, "Agent id and password are required", Json.of());
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("token", session.token);
		data.put("agent", mData.agentReply(mData.agent(session.agentid)));
		return envelope(0, "Login succeeded", data);
	}

	private Map<String, Object> findPassword(Map<String, String> params) {
		String agentid = params.get("agentid");
		Map<String, Object> agent = mData.agent(agentid);
		if (agent == null) {
			return envelope(1, notEmpty(agentid) ? "No agent " + agentid : "Agent id is required", Json.of());
		}
		String mobile = Json.str(agent, "mobile");
		String shown = mobile != null && mobile.length() >= 7
				? mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4) : "the agent's mobile";
		return envelope(0, "A verification code has been sent to " + shown, Json.of());
	}

	private Map<String, Object> version(HttpExchange exchange) {
		Map<String, Object> version = mData.version();
		String file = mData.versionFile();
		if (file == null) {
			return envelope(1, "No version published", Json.of());
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		String origin = notEmpty(host) ? "http://" + host : origin();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("download_url", origin + DOWNLOAD + file);
		data.put("version_name", Json.str(version, "version_name"));
		data.put("version_code", Json.num(version, "version_code", 0));
		data.put("description", Json.str(version, "description"));
		data.put("min_version_code", Json.num(version, "min_version_code", 0));
		return envelope(0, "", data);
	}

	private void download(HttpExchange exchange, String file) throws IOException {
		byte[] bytes = file.equals(mData.versionFile()) ? CcData.resource(file) : null;
		if (bytes == null) {
			sendJson(exchange, 404, envelope(1, "no such file: " + file, Json.of()));
			return;
		}
		int from = 0;
		int to = bytes.length - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null) {
			Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
			if (m.matches()) {
				long start = Long.parseLong(m.group(1));
				if (start >= bytes.length) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				from = (int) start;
				if (!m.group(2).isEmpty()) {
					to = (int) Math.min(Long.parseLong(m.group(2)), bytes.length - 1L);
				}
				code = 206;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
		int length = to - from + 1;
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes, from, length);
		out.close();
	}

	private Map<String, Object> callRecords(String token) {
		CcData.Session session = mData.session(token);
		if (session == null) {
			return envelope(1, "Invalid token", Json.of());
		}
		return envelope(0, "", mData.callRecords(session.agentid));
	}

	private Map<String, Object> sendSms(Map<String, String> params) {
		Map<String, Object> info = Json.parseObject(params.get("info"));
		if (info == null) {
			return envelope(1, "No message", Json.of());
		}
		String token = Json.str(info, "token");
		CcData.Session session = token == null ? null : mData.session(urlDecode(token));
		if (session == null) {
			return envelope(1, "Invalid token", Json.of());
		}
		List<String> numbers = new ArrayList<String>();
		for (Object item : Json.arr(info.get("numbers"))) {
			String number = Json.str(Json.obj(item), "number");
			if (notEmpty(number)) {
				numbers.add(number);
			}
		}
		if (numbers.isEmpty()) {
			return envelope(1, "No number", Json.of());
		}
		String body = Json.str(info, "body");
		mSentSms.add(new Sms(session.agentid, body == null ? "" : body, numbers, CcData.now()));
		return envelope(0, "Message sent to " + numbers.size() + " number(s)", Json.of("count", (long) numbers.size()));
	}

	// ---- helpers ----

	private static Map<String, Object> envelope(int status, String info, Object data) {
		return Json.of("status", (long) status, "info", info, "data", data);
	}

	private static void sendJson(HttpExchange exchange, int code, Map<String, Object> reply) throws IOException {
		byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** A field of the JSON "info" body, else of the query or form. */
	private static String field(Map<String, Object> info, Map<String, String> params, String name) {
		String value = info == null ? null : Json.str(info, name);
		return notEmpty(value) ? value : params.get(name);
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** Query fields, then body fields (url-encoded or multipart form); a body field wins. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = readAll(exchange.getRequestBody());
		if (body.length == 0) {
			return params;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (type != null && type.toLowerCase().startsWith("multipart/") && boundary.find()) {
			parseMultipart(body, boundary.group(1), params);
		} else {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) {
				params.put("info", text); // a bare JSON body is taken as the info field
			} else {
				parseUrlEncoded(text, params);
			}
		}
		return params;
	}

	private static void parseUrlEncoded(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
			params.put(name, value);
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
		// ISO-8859-1 keeps one char per byte, so each value's bytes can be read back as UTF-8.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
		for (String part : text.split(Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			Matcher name = namePattern.matcher(part.substring(0, headerEnd));
			if (!name.find()) {
				continue;
			}
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
