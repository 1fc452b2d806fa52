package com.jaltavel.callcenter.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jaltavel.callcenter.Config;

/**
 * Reads the device identifiers the app sends with its requests. On newer Android versions these
 * calls throw SecurityException or return nothing; the value is then null.
 */
public class ConfigurationsUtils {
	private static final String TAG = "ConfigurationsUtils";

	/**
	 * Puts the IMEI and the MAC address into Config (the login sends the IMEI and the token is
	 * hashed with it).
	 */
	public static void readMobileConfigurations(Context context) {
		// Both values are read again on every call, and either may be stored as null.
		Config.setIMEI(getIMEI(context));
		Config.setMac(getMac(context));
	}

	@SuppressWarnings("deprecation")
	private static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service gives null instead of throwing.
			return tm == null ? null : tm.getDeviceId();
		} catch (Exception e) {
			Log.w(TAG, "no IMEI: " + e);
			return null;
		}
	}

	public static String getMac(Context context) {
		try {
			// The Wi-Fi service is looked up on the application context, which outlives any
			// Activity passed in.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (Exception e) {
			Log.w(TAG, "no MAC: " + e);
			return null;
		}
	}
}
