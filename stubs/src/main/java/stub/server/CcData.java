// Stands in for the call-centre server: its state, read from data.json, and the tokens it has issued.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CcData {
	static final String DATA_FILE = "data.json";
	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** A login: the raw token, its agent and the imei sent at that login ("null" when none). */
	static final class Session {
		final String token;
		final String agentid;
		final String imei;

		Session(String token, String agentid, String imei) {
			this.token = token;
			this.agentid = agentid;
			this.imei = imei;
		}
	}

	private final Map<String, Map<String, Object>> mAgents = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Object> mNotices;
	private final Map<String, Object> mCallRecords;
	private final Map<String, Object> mVersion;
	private final Map<String, String> mAgentStates = new ConcurrentHashMap<String, String>();
	/** Sessions by raw token and by md5hex(token + imei). */
	private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
	private final SecureRandom mRandom = new SecureRandom();

	CcData() throws IOException {
		Map<String, Object> root = Json.obj(Json.parse(new String(resource(DATA_FILE), StandardCharsets.UTF_8)));
		if (root == null) {
			throw new IOException(DATA_FILE + " holds no JSON object");
		}
		for (Object item : Json.arr(root.get("agents"))) {
			Map<String, Object> agent = Json.obj(item);
			String agentid = Json.str(agent, "agentid");
			if (agentid != null) {
				mAgents.put(agentid, agent);
				String state = Json.str(agent, "state");
				mAgentStates.put(agentid, state == null ? "idle" : state);
			}
		}
		mNotices = orEmpty(Json.obj(root.get("notices")));
		mCallRecords = orEmpty(Json.obj(root.get("call_records")));
		mVersion = orEmpty(Json.obj(root.get("version")));
	}

	private static Map<String, Object> orEmpty(Map<String, Object> map) {
		return map == null ? new LinkedHashMap<String, Object>() : map;
	}

	/** A file of this package's resource folder, or null when it is missing. */
	static byte[] resource(String name) throws IOException {
		InputStream in = CcData.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	Map<String, Object> agent(String agentid) {
		return agentid == null ? null : mAgents.get(agentid);
	}

	/** The agent whose id and password match, or null. */
	Map<String, Object> checkPassword(String agentid, String password) {
		Map<String, Object> agent = agent(agentid);
		if (agent == null || password == null || !password.equals(Json.str(agent, "password"))) {
			return null;
		}
		return agent;
	}

	/** Issues a new raw token for the agent, remembered with the imei of this login. */
	Session issueToken(String agentid, String imei) {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		String token = hex(bytes);
		Session session = new Session(token, agentid, imei == null ? "null" : imei);
		mSessions.put(token, session);
		mSessions.put(md5hex(token + session.imei), session);
		return session;
	}

	/** The session of a presented token: the raw token or md5hex(token + imei), URL-decoding done by the caller. */
	Session session(String presented) {
		if (presented == null || presented.isEmpty()) {
			return null;
		}
		Session session = mSessions.get(presented);
		if (session == null) {
			session = mSessions.get(presented.toLowerCase(Locale.ROOT));
		}
		return session;
	}

	/** The fields of the login reply's "agent" object. */
	Map<String, Object> agentReply(Map<String, Object> agent) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("serverid", Json.num(agent, "serverid", -1));
		reply.put("is_admin", Boolean.TRUE.equals(agent.get("is_admin")));
		for (String name : new String[] { "extension_number", "extension_password", "name", "sip_server", "agentid",
				"mobile" }) {
			reply.put(name, text(agent, name));
		}
		reply.put("sex", Json.num(agent, "sex", 0));
		for (String name : new String[] { "qq", "email", "hx_id", "hx_pwd" }) {
			reply.put(name, text(agent, name));
		}
		return reply;
	}

	private static String text(Map<String, Object> map, String name) {
		String value = Json.str(map, name);
		return value == null ? "" : value;
	}

	/** The agent's call records in the reply's fields; caller and callee come from the agent's extension. */
	List<Object> callRecords(String agentid) {
		Map<String, Object> agent = agent(agentid);
		List<Object> records = new ArrayList<Object>();
		if (agent == null) {
			return records;
		}
		String extension = text(agent, "extension_number");
		for (Object item : Json.arr(mCallRecords.get(agentid))) {
			Map<String, Object> call = Json.obj(item);
			if (call == null) {
				continue;
			}
			boolean incoming = "in".equals(Json.str(call, "direction"));
			String remote = text(call, "remote");
			String start = text(call, "start");
			String answer = text(call, "answer");
			String end = text(call, "end");
			long callLength = seconds(start, end);
			long talkLength = answer.isEmpty() ? 0 : seconds(answer, end);
			Map<String, Object> record = new LinkedHashMap<String, Object>();
			record.put("CALLID", text(call, "callid"));
			record.put("ID", Json.num(call, "id", 0));
			record.put("CALLER_NUMBER", incoming ? remote : extension);
			record.put("CALLEE_NUMBER", incoming ? extension : remote);
			record.put("START_STAMP", start);
			record.put("ANSWER_STAMP", answer);
			record.put("END_STAMP", end);
			record.put("HANGUP_CAUSE", text(call, "hangup_cause"));
			record.put("CALL_TIME_LENGTH", callLength);
			record.put("TALK_TIME_LENGTH", talkLength);
			record.put("RECORD_PATH", text(call, "record_path"));
			records.add(record);
		}
		return records;
	}

	private static long seconds(String from, String to) {
		if (from.isEmpty() || to.isEmpty()) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.ROOT);
		try {
			long diff = format.parse(to).getTime() - format.parse(from).getTime();
			return diff > 0 ? diff / 1000 : 0;
		} catch (ParseException e) {
			return 0;
		}
	}

	/** The notices of a company, each with its company_id. */
	List<Object> notices(long companyId) {
		List<Object> notices = new ArrayList<Object>();
		for (Object item : Json.arr(mNotices.get(Long.toString(companyId)))) {
			Map<String, Object> notice = Json.obj(item);
			if (notice == null) {
				continue;
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("id", Json.num(notice, "id", 0));
			reply.put("title", text(notice, "title"));
			reply.put("content", text(notice, "content"));
			reply.put("status", Json.num(notice, "status", 0));
			reply.put("company_id", companyId);
			reply.put("create_time", text(notice, "create_time"));
			notices.add(reply);
		}
		return notices;
	}

	Map<String, Object> version() {
		return mVersion;
	}

	String versionFile() {
		return Json.str(mVersion, "file");
	}

	String state(String agentid) {
		String state = mAgentStates.get(agentid);
		return state == null ? "idle" : state;
	}

	void setState(String agentid, String state) {
		mAgentStates.put(agentid, state);
	}

	static String now() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.ROOT).format(new java.util.Date());
	}

	static String md5hex(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return hex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
