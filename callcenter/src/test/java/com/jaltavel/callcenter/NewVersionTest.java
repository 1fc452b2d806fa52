/*
 * Checks the update flow after login. Home shows a "new version" prompt. Tapping update removes
 * the prompt and starts a download, which ends in a notification at 100% whose intent opens the
 * downloaded APK. That file must match the server's resource byte for byte. A restart shows the
 * prompt again, and "Later" removes it without posting a notification.
 */
package com.jaltavel.callcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.jaltavel.callcenter.ui.activity.HomeActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.host.Host;
import stub.server.CcServer;

@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {
	@After
	public void closeActivities() {
		Pages.closeAll();
	}

	@Test
	public void newerVersionIsPromptedDownloadedAndOfferedForInstallOrPutOff() throws Exception {
		HomeActivity home = AppHost.login();
		// tvUpdate exists only once the prompt has been added to Home; the wait allows up to 20 s.
		assertTrue(Host.runUntil(() -> home.findViewById(R.id.tvUpdate) != null, 20000));
		assertEquals("New version found: 2.0.0", ((TextView) home.findViewById(R.id.tvVersion)).getText().toString());
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		// The prompt must be gone at once, before the download finishes.
		AppHost.click(home, R.id.tvUpdate);
		assertNull(home.findViewById(R.id.tvUpdate));
		// installOffer returns null until the notification under this id carries a content intent,
		// so the wait ends only when the finished offer is posted.
		assertTrue(Host.runUntil(() -> installOffer(notifications) != null, 20000));
		Notification done = installOffer(notifications);
		assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
		// getSavedIntent returns the Intent wrapped by the notification's PendingIntent.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] apk;
		// The expected bytes are the cc-newest.apk resource next to CcServer on the classpath.
		try (InputStream in = CcServer.class.getResourceAsStream("cc-newest.apk")) {
			apk = in.readAllBytes();
		}
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// the next start prompts again; "Later" puts it off
		manager.cancelAll();
		// The cast relies on a logged agent making the restart land on Home.
		HomeActivity again = (HomeActivity) Pages.restart();
		assertTrue(Host.runUntil(() -> again.findViewById(R.id.tvCancel) != null, 20000));
		AppHost.click(again, R.id.tvCancel);
		assertNull(again.findViewById(R.id.tvCancel));
		// The condition is never true, so this simply runs the app for 500 ms, giving a download
		// time to post a notification if one had begun.
		Host.runUntil(() -> false, 500);
		assertEquals(0, notifications.size());
	}

	/**
	 * Returns the notification only once it has a content intent; otherwise null.
	 */
	private static Notification installOffer(ShadowNotificationManager notifications) {
		Notification n = notifications.getNotification(R.id.download_new_version_notification);
		return n != null && n.contentIntent != null ? n : null;
	}
}
