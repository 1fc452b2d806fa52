package com.jaltavel.callcenter;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.host.Host;
import stub.server.CcServer;

/**
 * The start of the app with Robolectric as its host: the server stand-in on this machine, the app launched from its
 * LAUNCHER intent, the first screen after the splash printed and saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The socket port is read back from the server instead of assumed, so the app connects to
		// whatever port the server actually holds.
		CcServer server = CcServer.start(0, 0);
		try {
			// Set before launch: Constant reads cc.socket.host and cc.socket.port once, when it is
			// first loaded, so later changes are not seen.
			System.setProperty("cc.server", server.origin());
			System.setProperty("cc.socket.host", "127.0.0.1");
			System.setProperty("cc.socket.port", Integer.toString(server.socketPort()));
			final Activity splash = Host.launch();
			// The splash is kept so the wait ends only once a different activity is on top.
			Host.runUntil(() -> Host.top() != splash, 20000);
			Activity shown = Host.top();
			System.out.println("Shown after the splash: " + shown.getClass().getName());
			for (String text : Host.texts(shown.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
			Host.screenshot(shown, new File("target/start.png"));
		} finally {
			server.stop();
		}
	}
}
