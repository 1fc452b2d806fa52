package com.jaltavel.contactcenter;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.host.Host;

/** Test helper for the call jobs: the device's contacts and call log as a phone holds them, and the user's steps. */
final class CallJobs {
	private CallJobs() {
	}

	/** Device contacts: one phone row each {name, number, contact id}. */
	static void contacts(final String[]... rows) {
		ContactsProvider.sRows = rows;
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
	}

	/** Device call log: rows {number, type, date, duration}. */
	static void callLog(final Object[]... rows) {
		CallLogProvider.sRows = rows;
		Robolectric.buildContentProvider(CallLogProvider.class).create(android.provider.CallLog.AUTHORITY);
	}

	private static final List<Activity> sCreated = new ArrayList<>();

	/** Logs in (AppHost.login) and waits for the Dial tab and the loaded contents; records the screens opened from then. */
	static LeaderActivity loginToDial() {
		LeaderActivity leader = AppHost.login();
		sCreated.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				sCreated.add(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
		return dialTab();
	}

	/** Waits for the main screen with its Dial tab and the loaded contents. */
	static LeaderActivity dialTab() {
		LeaderActivity leader = Host.waitFor(LeaderActivity.class, 20000);
		Host.runUntil(() -> ContentManager.get().mLoadDatasCompleted && leader.findViewById(R.id.etNumber) != null
				&& leader.findViewById(R.id.lvCallLogHistory) != null, 20000);
		return leader;
	}

	/** The latest screen of that class opened since loginToDial, or null. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T find(Class<T> cls) {
		for (int i = sCreated.size() - 1; i >= 0; i--) {
			if (cls.isInstance(sCreated.get(i))) {
				return (T) sCreated.get(i);
			}
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets a moment pass, as between a screen opening and the user's next tap (frames, bindings). */
	static void settle() {
		Host.runUntil(() -> false, 200);
	}

	/** Waits until the screen's header shows the string. */
	static boolean title(Activity activity, int resId) {
		return Host.runUntil(() -> activity.getString(resId).equals(text(activity, R.id.tvTitle)), 20000);
	}

	/** Types into an edit text as the user would and lets the app react. */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
		Host.follow();
	}

	/** Lets frames run until the texts under the view contain the text. */
	static boolean shows(View view, String text) {
		return Host.runUntil(() -> Host.texts(view).contains(text), 20000);
	}

	/** The shown row of the list whose texts contain the text, or null. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	public static class ContactsProvider extends ContentProvider {
		static String[][] sRows = new String[0][];

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (!uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				return null;
			}
			MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
					Phone.CONTACT_ID, Phone.TYPE });
			int id = 1;
			for (String[] row : sRows) {
				// "data1=?": the rows of that number only
				if (args == null || args.length == 0 || args[0].equals(row[1])) {
					c.addRow(new Object[] { id, row[0], row[1], row[2], Phone.TYPE_MOBILE });
				}
				id++;
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static class CallLogProvider extends ContentProvider {
		static Object[][] sRows = new Object[0][];

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION });
			// "date > N": the calls after N only
			long after = Long.parseLong(selection.substring(selection.indexOf('>') + 1).trim());
			for (Object[] row : sRows) {
				if ((Long) row[2] > after) {
					c.addRow(row);
				}
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
