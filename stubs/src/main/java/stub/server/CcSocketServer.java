// Stands in for the call-centre server's TCP side: "<length>:<json>\r\n" frames in, one JSON object a line out.
package stub.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class CcSocketServer {

	/** One client connection; agentid is set once an "inquire" with a valid token binds it. */
	private final class Connection implements Runnable {
		final Socket socket;
		final OutputStream out;
		volatile String agentid;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				String frame;
				while ((frame = readFrame(in)) != null) {
					handle(this, frame);
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}

		synchronized boolean send(Map<String, Object> reply) {
			try {
				out.write((Json.write(reply) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			mConnections.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private final CcData mData;
	private final ServerSocket mServerSocket;
	private final List<Connection> mConnections = new CopyOnWriteArrayList<Connection>();
	private final Thread mAcceptThread;

	CcSocketServer(CcData data, int port) throws IOException {
		mData = data;
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		mAcceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "cc-server-socket-accept");
		mAcceptThread.setDaemon(true);
		mAcceptThread.start();
	}

	int port() {
		return mServerSocket.getLocalPort();
	}

	private void accept() {
		while (!mServerSocket.isClosed()) {
			try {
				Socket socket = mServerSocket.accept();
				Connection connection = new Connection(socket);
				mConnections.add(connection);
				Thread thread = new Thread(connection, "cc-server-socket-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed by stop(), or one failed accept
			}
		}
	}

	/**
	 * Reads one frame "<char length>:<json>\r\n". A line with no length prefix is taken whole.
	 * Returns null at the end of the stream.
	 */
	private static String readFrame(Reader in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while (true) {
			c = in.read();
			if (c < 0) {
				return null;
			}
			if (head.length() == 0 && (c == '\r' || c == '\n')) {
				continue; // the line end of the previous frame
			}
			if (c == ':' && head.length() > 0 && isDigits(head)) {
				break;
			}
			if (c == '\n') {
				return trimEnd(head);
			}
			head.append((char) c);
			if (!isDigits(head)) {
				// no length prefix: the rest of the line is the message
				while ((c = in.read()) >= 0 && c != '\n') {
					head.append((char) c);
				}
				return trimEnd(head);
			}
		}
		int length = Integer.parseInt(head.toString());
		char[] body = new char[length];
		int read = 0;
		while (read < length) {
			int n = in.read(body, read, length - read);
			if (n < 0) {
				return null;
			}
			read += n;
		}
		return new String(body);
	}

	private static boolean isDigits(CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return s.length() > 0 && s.length() < 10;
	}

	private static String trimEnd(StringBuilder s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == '\r' || s.charAt(end - 1) == '\n')) {
			end--;
		}
		return s.substring(0, end);
	}

	private void handle(Connection connection, String frame) {
		Map<String, Object> message = Json.parseObject(frame);
		if (message == null) {
			connection.send(reply(1, "not a JSON object", "", -1, null));
			return;
		}
		String action = Json.str(message, "action");
		long serial = Json.num(message, "serial", -1);
		String token = Json.str(message, "token");
		CcData.Session session = token == null ? null : mData.session(CcServer.urlDecode(token));
		if ("inquire".equals(action)) {
			if (session == null) {
				connection.send(reply(1, "invalid token", action, serial, null));
				return;
			}
			connection.agentid = session.agentid;
			connection.send(reply(0, "", "state", serial, mData.state(session.agentid)));
		} else if ("heartbeat".equals(action) || "state".equals(action)) {
			String agentid = session != null ? session.agentid : connection.agentid;
			if (agentid == null) {
				connection.send(reply(1, "invalid token", action, serial, null));
				return;
			}
			connection.send(reply(0, "", action, serial, mData.state(agentid)));
		} else {
			connection.send(reply(1, "unknown action", action == null ? "" : action, serial, null));
		}
	}

	private static Map<String, Object> reply(int status, String info, String action, long serial, String state) {
		String data = state == null ? "{}" : Json.write(Json.of("state", state));
		return Json.of("status", status, "info", info, "action", action, "serial", serial, "data", data);
	}

	/** Sets the agent's state and writes it to each connection bound to the agent; returns how many got it. */
	int pushState(String agentid, String state) {
		mData.setState(agentid, state);
		int sent = 0;
		for (Connection connection : mConnections) {
			if (agentid.equals(connection.agentid) && connection.send(reply(0, "", "state", 0, state))) {
				sent++;
			}
		}
		return sent;
	}

	void stop() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
			// already closed
		}
		for (Connection connection : mConnections) {
			connection.close();
		}
	}
}
