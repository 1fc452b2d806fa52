package com.jaltavel.contactcenter;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.download.DownloadManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.net.NetMonitor;
import com.jaltavel.contactcenter.sip.SipProfileContentObserver;
import com.jaltavel.contactcenter.ui.activity.CallActivity;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.LoginActivity;
import com.jaltavel.contactcenter.ui.notication.CcNotificationsManager;
import com.jaltavel.contactcenter.utils.CcHttpUtils;

import java.lang.reflect.Field;

import stub.host.Host;
import stub.server.CcServer;

/** Test helper: the server stand-in for this JVM, and a fresh process's state for each test. */
public final class AppHost {
	/** Agent of the server stand-in's data file. */
	public static final String AGENT_ID = "1001";
	public static final String PASSWORD = "123456";

	private static CcServer sServer;

	private AppHost() {
	}

	/** The server stand-in, started once for the JVM, with the settings pointed at it. */
	public static CcServer server() {
		if (sServer == null) {
			try {
				// Started only once: every later call returns this instance.
				sServer = CcServer.start(0, 0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			// Set once, before any test launches the app, so the app's settings point at this
			// server.
			System.setProperty("cc.server", sServer.origin());
			System.setProperty("cc.socket.host", "127.0.0.1");
			System.setProperty("cc.socket.port", Integer.toString(sServer.socketPort()));
		}
		return sServer;
	}

	/**
	 * Robolectric gives each test a new application but keeps the classes: forget what the app keeps in statics, as a
	 * new process would, and start the host afresh.
	 */
	public static void reset() {
		// The server comes first, so its properties exist before the host starts afresh.
		server();
		Host.reset();
		// Each named field must exist and be static and of object type. A renamed field throws
		// IllegalStateException; a primitive one cannot be set to null.
		clear(Config.class, "mIsInited", "mSipService", "mToken", "mEncodedToken");
		clear(Agent.class, "mLoggedAgent");
		clear(ContentManager.class, "mInstance");
		clear(CcDbUtils.class, "mInstance");
		clear(LeaderActivity.class, "mInstance");
		clear(CallActivity.class, "mCurrentCallSession");
		clear(SipProfileContentObserver.class, "mInstance");
		clear(DownloadManager.class, "mInstance");
		clear(CcNotificationsManager.class, "mInstance");
		clear(NetMonitor.class, "mInstance");
		clear(CcHttpUtils.class, "mHttpUtils");
	}

	/** Launches the app and waits until the first screen after the splash shows. */
	public static Activity launch() {
		reset();
		Host.launch();
		// The runUntil result is ignored, so after 20 s whatever is on top is returned, even the
		// splash.
		Host.runUntil(() -> !(Host.top() instanceof com.jaltavel.contactcenter.ui.activity.WelcomeActivity), 20000);
		return Host.top();
	}

	/** Launches the app and logs the agent in through the login screen; returns the main screen. */
	public static LeaderActivity login() {
		Activity login = launch();
		// Needs the first screen to be the login screen, i.e. no agent still logged in.
		if (!(login instanceof LoginActivity)) {
			throw new IllegalStateException("no login screen: " + login);
		}
		return login(login, AGENT_ID, PASSWORD);
	}

	/** Logs the agent in on the login screen that shows; returns the main screen. */
	public static LeaderActivity login(Activity login, String agentId, String password) {
		((EditText) login.findViewById(R.id.etUserId)).setText(agentId);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		click(login, R.id.tvLogin);
		return Host.waitFor(LeaderActivity.class, 30000);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		// Lets the app react to the click before the caller goes on.
		Host.follow();
	}

	/**
	 * Sets static fields to null, as a fresh process would have them.
	 */
	private static void clear(Class<?> cls, String... names) {
		try {
			for (String name : names) {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
