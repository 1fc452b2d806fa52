package com.jaltavel.callcenter;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.MainActivity;
import com.normetix.api.SipProfile;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

/**
 * Test helper for the pages of the home grid: log in, put the device's contacts in place, open a module, read a
 * view's text, switch the agent's SIP account as the stack does.
 */
final class Pages {
	private Pages() {
	}

	/**
	 * Puts the device's contacts (name, numbers...) in place of the host's and logs in; returns Home once the
	 * newest-version prompt that Home shows after login has been put off with "Later".
	 */
	static HomeActivity home(String[]... contacts) {
		// AppHost.reset runs before login so each test starts from a clean app state.
		AppHost.reset();
		contacts(contacts);
		HomeActivity home = AppHost.login();
		// Throws at this point rather than returning a Home that still has the prompt over it.
		if (!Host.runUntil(() -> home.findViewById(R.id.tvCancel) != null, 20000)) {
			throw new IllegalStateException("no new-version prompt on Home");
		}
		AppHost.click(home, R.id.tvCancel);
		return home;
	}

	/** Puts the device's contacts (name, numbers...) in place of the host's; none leaves them empty. */
	static void contacts(String[]... contacts) {
		// Set before the provider is registered; each query reads the array afresh.
		DeviceContacts.sContacts = contacts;
		// Registered under the contacts authority, so the app's contact queries reach
		// DeviceContacts.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	/** Taps the module's tile on Home; returns the main screen it opens. */
	static MainActivity open(HomeActivity home, int moduleResId) {
		// The tile appears after layout, so this waits up to 10 s for its view.
		Host.runUntil(() -> home.findViewById(moduleResId) != null, 10000);
		home.findViewById(moduleResId).performClick();
		MainActivity main = Host.waitFor(MainActivity.class, 10000);
		// Runs the looper 300 ms so the opened page can load.
		Host.runUntil(() -> false, 300);
		return main;
	}

	/** Ends the process as the system does: closes the activities from the top down. */
	static void closeAll() {
		// Each close must remove the top activity, or this loop never ends.
		for (Activity top = Host.top(); top != null; top = Host.top()) {
			close(top);
		}
	}

	/**
	 * Closes the activity once its window is up, so that its header timer stops (the header stops its timer when its
	 * window goes).
	 */
	static void close(Activity activity) {
		View window = activity.getWindow().getDecorView();
		Host.runUntil(window::isAttachedToWindow, 5000);
		activity.finish();
		// Runs the pending lifecycle so the finished activity leaves the top before the next read.
		Host.follow();
	}

	/** Ends the process and starts the app again; returns its first screen after the splash. */
	static Activity restart() {
		closeAll();
		return AppHost.launch();
	}

	static void click(Activity activity, int id) {
		AppHost.click(activity, id);
	}

	static String toast() {
		// Runs pending work first, so a toast posted by the last click is counted.
		Host.follow();
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The stack switches the logged agent's SIP account on or off. */
	static void setAccountActive(boolean active) {
		ContentValues values = new ContentValues();
		// The stack's account row takes 1 for on and 0 for off.
		values.put("active", active ? 1 : 0);
		// The account row's id is the logged agent's SIP profile id, so an agent must be logged
		// in.
		RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_URI,
				Agent.getLoggedAgent().getSipProfileId()), values, null, null);
	}

	/** A local port that nothing listens on. */
	static int closedPort() throws IOException {
		// Port 0 lets the system choose a free port. The socket closes on return, so nothing
		// listens there afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Stands in for the device's contacts provider: contacts and their phone numbers, read-only. */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * Each entry is a name followed by its numbers, and contact ids are the entry index plus
		 * one.
		 */
		static String[][] sContacts = new String[0][];
		/**
		 * Only a literal "contact_id = N" in the selection is read; selectionArgs are ignored.
		 */
		private static final Pattern CONTACT_ID = Pattern.compile("contact_id\\s*=\\s*(\\d+)");

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			// Prefix match, so phone URIs with a path or query after them also count.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { "contact_id",
						ContactsContract.CommonDataKinds.Phone.NUMBER });
				Matcher m = CONTACT_ID.matcher(selection == null ? "" : selection);
				// With no contact id in the selection, -1 yields no rows.
				int id = m.find() ? Integer.parseInt(m.group(1)) : -1;
				if (id >= 1 && id <= sContacts.length) {
					// Index 0 is the name, so the numbers start at 1. For example, {"Wang Wei",
					// "13912345678"} as entry 0 gives contact 1 with one number.
					for (int i = 1; i < sContacts[id - 1].length; i++) {
						phones.addRow(new Object[] { id, sContacts[id - 1][i] });
					}
				}
				return phones;
			}
			MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME });
			for (int i = 0; i < sContacts.length; i++) {
				// Ids start at 1, matching the id range checked for phone queries.
				contacts.addRow(new Object[] { i + 1, sContacts[i][0] });
			}
			return contacts;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are refused: the provider is read-only.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}
}
