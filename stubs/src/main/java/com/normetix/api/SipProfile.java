// Stands in for the SIP stack: a SIP account row of the stack's account provider.
package com.normetix.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.normetix.db.DBProvider;

public class SipProfile {
	private static final String TAG = "SipProfile";
	private static final String DEFAULT_AUTHORITY = "com.normetix.db";

	/**
	 * The authority is that of the provider the app's manifest declares whose class is
	 * DBProvider or a subclass; "com.normetix.db" when none is found.
	 */
	private static final String AUTHORITY = findAuthority();

	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
	public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + AUTHORITY + "/accounts_status");

	public static final String CRED_SCHEME_DIGEST = "Digest";
	public static final int CRED_DATA_PLAIN_PASSWD = 0;
	public static final int TRANSPORT_UDP = 1;

	private static final String PROXIES_SEPARATOR = "|";

	public long id = -1;
	public boolean active = true;
	public String wizard = null;
	public String display_name = null;
	public String acc_id = null;
	public String reg_uri = null;
	public String[] proxies = null;
	public String realm = null;
	public String username = null;
	public String data = null;
	public String scheme = null;
	public int datatype = 0;
	public int transport = 0;
	public int reg_timeout = 900;

	public SipProfile() {
	}

	/**
	 * Reads the columns the cursor has; the others keep their defaults.
	 */
	public SipProfile(Cursor c) {
		int i = c.getColumnIndex("id");
		if (i >= 0) {
			id = c.getLong(i);
		}
		i = c.getColumnIndex("active");
		if (i >= 0) {
			active = c.getInt(i) != 0;
		}
		wizard = getString(c, "wizard", wizard);
		display_name = getString(c, "display_name", display_name);
		acc_id = getString(c, "acc_id", acc_id);
		reg_uri = getString(c, "reg_uri", reg_uri);
		String proxy = getString(c, "proxies", null);
		if (!TextUtils.isEmpty(proxy)) {
			proxies = TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
		}
		realm = getString(c, "realm", realm);
		username = getString(c, "username", username);
		data = getString(c, "data", data);
		scheme = getString(c, "scheme", scheme);
		i = c.getColumnIndex("datatype");
		if (i >= 0) {
			datatype = c.getInt(i);
		}
		i = c.getColumnIndex("transport");
		if (i >= 0) {
			transport = c.getInt(i);
		}
		i = c.getColumnIndex("reg_timeout");
		if (i >= 0) {
			reg_timeout = c.getInt(i);
		}
	}

	private static String getString(Cursor c, String column, String defaultValue) {
		int i = c.getColumnIndex(column);
		return i >= 0 ? c.getString(i) : defaultValue;
	}

	/**
	 * The id is left out while it is -1, so an insert gets a new one.
	 */
	public ContentValues getDbContentValues() {
		ContentValues values = new ContentValues();
		if (id != -1) {
			values.put("id", id);
		}
		values.put("active", active ? 1 : 0);
		values.put("wizard", wizard);
		values.put("display_name", display_name);
		values.put("acc_id", acc_id);
		values.put("reg_uri", reg_uri);
		values.put("proxies", proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		values.put("realm", realm);
		values.put("username", username);
		values.put("data", data);
		values.put("scheme", scheme);
		values.put("datatype", datatype);
		values.put("transport", transport);
		values.put("reg_timeout", reg_timeout);
		return values;
	}

	/**
	 * Never null: a profile with id -1 when the account does not exist.
	 */
	public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
		SipProfile profile = new SipProfile();
		if (profileId < 0) {
			return profile;
		}
		Cursor c = ctxt.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_URI, profileId),
				projection, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					profile = new SipProfile(c);
				}
			} finally {
				c.close();
			}
		}
		return profile;
	}

	private static String findAuthority() {
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			if (context != null) {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_PROVIDERS);
				if (info.providers != null) {
					for (ProviderInfo provider : info.providers) {
						Class<?> cls;
						try {
							cls = Class.forName(provider.name, false, SipProfile.class.getClassLoader());
						} catch (ClassNotFoundException e) {
							continue;
						}
						if (DBProvider.class.isAssignableFrom(cls) && provider.authority != null) {
							return provider.authority.split(";")[0];
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Looking up the account provider failed", e);
		}
		Log.w(TAG, "No account provider found, using " + DEFAULT_AUTHORITY);
		return DEFAULT_AUTHORITY;
	}
}
