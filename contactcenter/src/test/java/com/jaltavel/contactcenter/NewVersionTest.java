/*
 * Tests the update flow. It covers the prompt shown over the main screen at start, the download
 * with progress notifications, and the install offer after the success broadcast. The settings
 * check either says the newest version is installed or shows a prompt with no cancel.
 * DownloadManager resumes a partial file and restarts downloads. The stub CcServer sets the
 * version numbers and serves the APK, which serverApk reads from the same resource so downloads
 * compare byte for byte. prompt and find walk the view tree under lockLayout to locate a
 * NewVersionPrompt, giving null when none is attached.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltavel.contactcenter.download.DownloadCallback;
import com.jaltavel.contactcenter.download.DownloadManager;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.version.NewVersionPrompt;
import com.jaltavel.contactcenter.version.Version;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.host.Host;
import stub.server.CcServer;

@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {
	/**
	 * MIME type the install intent must carry.
	 */
	private static final String APK = "application/vnd.android.package-archive";
	/**
	 * Action of the broadcast sent when a download finishes; its storage_path extra names the
	 * saved file.
	 */
	private static final String DOWNLOAD_SUCCESS = "com.jaltavel.contactcenter.action.ACTION_DOWNLOAD_NEW_VERSION_SUCCESS";

	@Test
	public void startPromptUpdateDownloadsWithProgressThenOffersInstall() throws IOException {
		LeaderActivity leader = AppHost.login();
		Host.runUntil(() -> prompt(leader) != null, 10000);
		NewVersionPrompt prompt = prompt(leader);
		assertNotNull("newer version offered at start", prompt);
		assertTrue(text(prompt, R.id.tvVersion).endsWith("2.0.0"));
		// Cancel is visible because the installed code is not below the server's minimum.
		assertEquals(View.VISIBLE, prompt.findViewById(R.id.tvCancel).getVisibility());

		prompt.findViewById(R.id.tvUpdate).performClick(); // the download's replies wait for the main looper
		// Checked at once, before the looper runs: the prompt is already detached and the
		// notification starts at 0%.
		assertNull("prompt hidden while downloading", prompt(leader));
		NotificationManager nm = (NotificationManager) leader.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification started = shadowOf(nm).getNotification(R.id.download_new_version_notification);
		assertEquals("0%", started.extras.getString(Notification.EXTRA_TEXT));
		// The prompt coming back marks the end of the download, since the success receiver brings
		// it back.
		Host.runUntil(() -> prompt(leader) != null, 10000);
		Notification done = shadowOf(nm).getNotification(R.id.download_new_version_notification);
		assertEquals("Tap to install", done.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));

		// The download-success receiver shows the same prompt again as an install offer
		assertTrue(prompt(leader) == prompt);
		assertEquals("Install now", text(prompt, R.id.tvUpdate));
		String path = null;
		// The loop keeps the last matching broadcast, so path is the most recent storage path; if
		// none was sent it stays null and reading the file fails.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (DOWNLOAD_SUCCESS.equals(intent.getAction())) {
				path = intent.getStringExtra("storage_path");
			}
		}
		assertArrayEquals(serverApk(), Files.readAllBytes(new File(path).toPath()));
		prompt.findViewById(R.id.tvUpdate).performClick();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertEquals(path, install.getData().getPath());
	}

	@Test
	public void settingsCheckSaysNewestOrOffersForcedUpdate() {
		CcServer server = AppHost.server();
		try {
			// setVersion takes the newest code and then the minimum code, as setVersion(100, 50)
			// with min_version_code 50 shows; (1, 1) offers nothing newer than installed code 1.
			server.setVersion(1, 1); // the installed version
			LeaderActivity leader = AppHost.login();
			// a download begun by an earlier main screen ends: this one shows no prompt, and goes on
			leader.sendBroadcast(new Intent(DOWNLOAD_SUCCESS).putExtra("storage_path", "/sdcard/cc.apk"));
			Host.follow();
			assertNull(prompt(leader));
			AppHost.click(leader, R.id.rlRightTitle);
			Host.runUntil(() -> leader.findViewById(R.id.btnCheckNewVersion) != null, 5000);
			TextView check = (TextView) leader.findViewById(R.id.btnCheckNewVersion);

			AppHost.click(leader, R.id.btnCheckNewVersion);
			// The label changes on the click itself, before the server answers, and goes back once
			// the answer arrives.
			assertEquals("Checking for updates…", check.getText().toString());
			Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog newest = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(newest);
			assertEquals("You already have the newest version.", shadowOf(newest).getMessage().toString());
			assertEquals("Check for updates", check.getText().toString());
			assertNull(prompt(leader));
			// Dismissed so the next check starts with no dialog showing.
			newest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			// Installed code 1 is below min_version_code 50: the update cannot be put off
			server.setVersion(100, 50);
			AppHost.click(leader, R.id.btnCheckNewVersion);
			Host.runUntil(() -> prompt(leader) != null, 10000);
			NewVersionPrompt prompt = prompt(leader);
			assertNotNull(prompt);
			assertEquals(View.GONE, prompt.findViewById(R.id.tvCancel).getVisibility());
			assertEquals(View.VISIBLE, prompt.findViewById(R.id.tvUpdate).getVisibility());

			// The main screen closes while a check runs: its answer comes to a detached page
			check.performClick();
			leader.finish();
			Host.follow();
			Host.runUntil(() -> false, 1500);
		} finally {
			// Puts the server back to newest 100 and minimum 1 even when an assertion fails, so
			// later tests keep that setting.
			server.setVersion(100, 1);
		}
	}

	/** Issue 3: a partial file is completed from where it stops (Range request), not fetched again. */
	@Test
	public void downloadResumesPartialFile() throws IOException {
		AppHost.launch(); // the app set up: download folder, HTTP
		Version version = new Version();
		version.setDownloadUrl(AppHost.server().origin() + "/app/download/cc-newest.apk");
		// The partial file sits at the path the download writes to, so the manager finds it and
		// asks only for the rest.
		File file = new File(version.getStoragePath());
		file.getParentFile().mkdirs();
		// The 30 bytes are 'x', not the APK's own, so the final file shows which bytes came from
		// disk and which from the server.
		byte[] partial = new byte[30];
		Arrays.fill(partial, (byte) 'x');
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(partial);
		}
		// Results go into a list and arrays because anonymous classes can capture only effectively
		// final locals.
		List<long[]> loading = new ArrayList<>();
		boolean[] success = new boolean[1];
		version.registerDownloadCallback(new DownloadCallback() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				loading.add(new long[] { total, current });
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				success[0] = true;
			}
		});
		DownloadManager.getInstance().addNewDownload(version);
		Host.runUntil(() -> success[0], 10000);
		assertTrue(success[0]);

		byte[] apk = serverApk();
		// Expected file: the 30 local bytes, then server bytes from offset 30; for a 1000-byte
		// APK, bytes 0 to 29 stay 'x' and 30 to 999 come from the server.
		byte[] expected = Arrays.copyOf(partial, apk.length);
		System.arraycopy(apk, partial.length, expected, partial.length, apk.length - partial.length);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		// The last progress report must cover the whole file, the 30 resumed bytes included, and
		// not only the part fetched.
		long[] last = loading.get(loading.size() - 1);
		assertEquals(apk.length, last[0]);
		assertEquals(apk.length, last[1]);
	}

	/** A paused or cancelled download starts again when requested again; a listener may leave from its callback. */
	@Test
	public void downloadStartsAgainAfterPauseOrCancel() {
		AppHost.launch();
		Version version = new Version();
		version.setDownloadUrl(AppHost.server().origin() + "/app/download/cc-newest.apk");
		// Deleting any earlier file makes each run a full download, not a resume.
		new File(version.getStoragePath()).delete();
		int[] successes = new int[1];
		version.registerDownloadCallback(new DownloadCallback() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				successes[0]++;
			}
		});
		// This listener drops itself from inside onStart, yet the counting listener must still see
		// each success.
		version.registerDownloadCallback(new DownloadCallback() {
			@Override
			public void onStart() {
				version.unregisterDownloadCallback(this);
			}
		});
		DownloadManager manager = DownloadManager.getInstance();
		manager.addNewDownload(version);
		// Pause right after adding, before the looper runs, then add again; the counter must still
		// reach one success.
		manager.pauseDownload(version);
		manager.addNewDownload(version);
		assertTrue(Host.runUntil(() -> successes[0] == 1, 10000));

		manager.addNewDownload(version);
		// The same check with cancel: the counter must reach two.
		manager.cancelDownload(version);
		manager.addNewDownload(version);
		assertTrue(Host.runUntil(() -> successes[0] == 2, 10000));
	}

	private static byte[] serverApk() throws IOException {
		// The resource is resolved relative to CcServer's package.
		try (InputStream in = CcServer.class.getResourceAsStream("cc-newest.apk")) {
			return in.readAllBytes();
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The version prompt shown over the main screen, or null. */
	private static NewVersionPrompt prompt(LeaderActivity leader) {
		// Only the subtree under lockLayout is searched.
		return find(leader.findViewById(R.id.lockLayout));
	}

	/**
	 * Depth-first search that returns the first NewVersionPrompt in child order; a leaf or a null
	 * view gives null.
	 */
	private static NewVersionPrompt find(View view) {
		if (view instanceof NewVersionPrompt) {
			return (NewVersionPrompt) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				NewVersionPrompt found = find(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
