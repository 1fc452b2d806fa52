// Stands in for the SIP stack: its account provider (accounts in SQLite, every active account registered at once).
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.normetix.api.SipProfile;

import java.util.List;

/**
 * Serves {@code content://<authority>/accounts[/id]} from table "accounts" of a database named as the
 * authority, and {@code content://<authority>/accounts_status[/id]}, one row per account: an active
 * account is registered (status 200, expires = its reg_timeout), an inactive one is not.
 * No SIP registration takes place.
 */
public class DBProvider extends ContentProvider {
	private static final String TABLE_ACCOUNTS = "accounts";
	private static final String PATH_ACCOUNTS = "accounts";
	private static final String PATH_ACCOUNTS_STATUS = "accounts_status";
	private static final int DB_VERSION = 1;
	/** Time the stand-in "registration" takes before status observers are told. */
	private static final long REGISTRATION_DELAY_MS = 100;

	public static final String[] ACCOUNT_FULL_PROJECTION = new String[] {
			"id", "active", "wizard", "display_name", "acc_id", "reg_uri", "proxies", "realm",
			"username", "data", "scheme", "datatype", "transport", "reg_timeout" };

	private static final String[] STATUS_COLUMNS = new String[] {
			"id", "account_id", "active", "status_code", "status_text", "expires", "display_name",
			"wizard", "reg_uri" };

	private String mAuthority;
	private SQLiteOpenHelper mOpenHelper;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		if (info != null && info.authority != null) {
			mAuthority = info.authority.split(";")[0];
		}
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		if (mAuthority == null) {
			mAuthority = SipProfile.ACCOUNT_URI.getAuthority();
		}
		mOpenHelper = new SQLiteOpenHelper(getContext(), mAuthority, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS + " ("
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER, wizard TEXT, "
						+ "display_name TEXT, acc_id TEXT, reg_uri TEXT, proxies TEXT, realm TEXT, "
						+ "username TEXT, data TEXT, scheme TEXT, datatype INTEGER, transport INTEGER, "
						+ "reg_timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private Uri accountsUri() {
		return Uri.parse("content://" + mAuthority + "/" + PATH_ACCOUNTS);
	}

	private Uri statusUri() {
		return Uri.parse("content://" + mAuthority + "/" + PATH_ACCOUNTS_STATUS);
	}

	/** The id in {@code accounts/<id>} or {@code accounts_status/<id>}; -1 for the whole table. */
	private static long idOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() > 1 ? Long.parseLong(segments.get(1)) : -1;
	}

	private static String pathOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || segments.size() > 2) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String path = segments.get(0);
		if (!PATH_ACCOUNTS.equals(path) && !PATH_ACCOUNTS_STATUS.equals(path)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return path;
	}

	private static String whereWithId(long id, String selection) {
		if (id < 0) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? "id=?" : "id=? AND (" + selection + ")";
	}

	private static String[] argsWithId(long id, String[] selectionArgs) {
		if (id < 0) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = Long.toString(id);
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public String getType(Uri uri) {
		String path = pathOf(uri);
		String kind = idOf(uri) < 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
		return kind + "vnd.normetix." + (PATH_ACCOUNTS.equals(path) ? "account" : "account_status");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = pathOf(uri);
		long id = idOf(uri);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (PATH_ACCOUNTS.equals(path)) {
			Cursor c = db.query(TABLE_ACCOUNTS, projection, whereWithId(id, selection),
					argsWithId(id, selectionArgs), null, null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), accountsUri());
			return c;
		}
		MatrixCursor status = new MatrixCursor(STATUS_COLUMNS);
		Cursor c = db.query(TABLE_ACCOUNTS, new String[] { "id", "active", "display_name", "wizard",
				"reg_uri", "reg_timeout" }, whereWithId(id, null), argsWithId(id, null), null, null, "id");
		try {
			while (c.moveToNext()) {
				boolean active = c.getInt(1) != 0;
				int regTimeout = c.getInt(5);
				status.addRow(new Object[] { c.getLong(0), c.getLong(0), active ? 1 : 0,
						active ? 200 : 0, active ? "OK" : "", active ? (regTimeout > 0 ? regTimeout : 900) : 0,
						c.getString(2), c.getString(3), c.getString(4) });
			}
		} finally {
			c.close();
		}
		status.setNotificationUri(getContext().getContentResolver(), statusUri());
		return status;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!PATH_ACCOUNTS.equals(pathOf(uri)) || idOf(uri) >= 0) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_ACCOUNTS, null, values);
		if (rowId < 0) {
			return null;
		}
		notifyAccountsChanged();
		return ContentUris.withAppendedId(accountsUri(), rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!PATH_ACCOUNTS.equals(pathOf(uri))) {
			throw new IllegalArgumentException("Cannot delete from " + uri);
		}
		long id = idOf(uri);
		int count = mOpenHelper.getWritableDatabase().delete(TABLE_ACCOUNTS, whereWithId(id, selection),
				argsWithId(id, selectionArgs));
		notifyAccountsChanged();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!PATH_ACCOUNTS.equals(pathOf(uri))) {
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		long id = idOf(uri);
		int count = mOpenHelper.getWritableDatabase().update(TABLE_ACCOUNTS, values, whereWithId(id, selection),
				argsWithId(id, selectionArgs));
		notifyAccountsChanged();
		return count;
	}

	/**
	 * Account observers are told at once; status observers once the stand-in "registration" is
	 * done, on the main looper after REGISTRATION_DELAY_MS, so a caller that inserts an account
	 * has its id before the status change arrives.
	 */
	private void notifyAccountsChanged() {
		final Context context = getContext();
		context.getContentResolver().notifyChange(accountsUri(), null);
		mMainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				context.getContentResolver().notifyChange(statusUri(), null);
			}
		}, REGISTRATION_DELAY_MS);
	}
}
