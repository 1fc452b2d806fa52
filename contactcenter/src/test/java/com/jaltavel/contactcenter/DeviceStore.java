package com.jaltavel.contactcenter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test helper: stands in for one of the device's stores (contacts, call log, SMS) with one SQLite table that
 * every path of the authority reads and writes; the app's selections and sort orders run as SQL.
 */
public class DeviceStore extends ContentProvider {
	/**
	 * An in-memory database, one per store, so no file outlives the test.
	 */
	private final SQLiteDatabase mDb = SQLiteDatabase.create(null);
	private final String mTable;

	private DeviceStore(String table, String columns) {
		mTable = table;
		// _id is autoincremented, so each insert returns the row id used to build the returned
		// URI.
		mDb.execSQL("create table " + table + " (_id integer primary key autoincrement, " + columns + ")");
	}

	/** Contacts' phone rows, as ContactsContract.CommonDataKinds.Phone names their columns. */
	public static DeviceStore contacts() {
		return register("com.android.contacts", new DeviceStore("phones",
				"contact_id integer, display_name text, data1 text, data2 integer, contact_last_updated_timestamp integer"));
	}

	/** The call log (content://call_log/calls), as CallLog.Calls names its columns. */
	public static DeviceStore callLog() {
		return register("call_log", new DeviceStore("calls", "number text, type integer, date integer, duration integer"));
	}

	/** The SMS store (content://sms, content://sms/sent, ...). */
	public static DeviceStore sms() {
		return register("sms", new DeviceStore("sms",
				"address text, body text, date integer, type integer, read integer, status integer"));
	}

	private static DeviceStore register(String authority, DeviceStore store) {
		ShadowContentResolver.registerProviderInternal(authority, store);
		return store;
	}

	public DeviceStore phone(int contactId, String name, String number, int type) {
		return row("contact_id", contactId, "display_name", name, "data1", number, "data2", type,
				"contact_last_updated_timestamp", System.currentTimeMillis());
	}

	/** type as CallLog.Calls names it (INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE). */
	public DeviceStore call(String number, int type, long date, int duration) {
		return row("number", number, "type", type, "date", date, "duration", duration);
	}

	/** type 1 received, 2 sent. */
	public DeviceStore sms(String address, String body, long date, int type) {
		// Rows are always stored as read and with status -1.
		return row("address", address, "body", body, "date", date, "type", type, "read", 1, "status", -1);
	}

	public int count(String where, String... args) {
		try (Cursor c = mDb.query(mTable, null, where, args, null, null, null)) {
			return c.getCount();
		}
	}

	private DeviceStore row(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// Values are put as text. SQLite's integer affinity turns numeric text in integer
			// columns back into integers, so numeric sorts and comparisons still work.
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		mDb.insert(mTable, null, values);
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query(mTable, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insert(mTable, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(mTable, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(mTable, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
