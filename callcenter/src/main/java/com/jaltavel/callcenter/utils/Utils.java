package com.jaltavel.callcenter.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.ui.activity.WelcomeActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Helpers bound to the application Context kept by init: resources, toasts, string checks, MD5,
 * URL encoding, the soft keyboard and a blocking poll.
 */
public class Utils {
	private static final int DEFAULT_WAIT_TIMES = 60;
	private static final long DEFAULT_WAIT_INTERVAL = 500;
	/**
	 * Anchored at both ends, so a space or a '+' anywhere but first fails; e.g. +12*34# matches
	 * and 12 34 does not.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\+?[0-9*#]+$");

	private static Context mContext = null;
	/**
	 * Bound to the main looper at class load, so posts from any thread run on the UI thread.
	 */
	private static Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Polled by waitFor until it returns true.
	 */
	public static interface IWaitFor {
		boolean isSuccess();
	}

	public static void init(Context context) {
		Context appContext = context.getApplicationContext();
		// The application context is preferred so the static field never holds an Activity; init
		// must run before any other helper here.
		mContext = appContext != null ? appContext : context;
	}

	public static String getString(int resId) {
		return mContext.getString(resId);
	}

	@SuppressWarnings("deprecation")
	public static int getColor(int resId) {
		return mContext.getResources().getColor(resId);
	}

	public static void toast(int resId) {
		toast(getString(resId));
	}

	/**
	 * Safe from any thread: off the main thread the toast is posted to the main looper.
	 */
	public static void toast(final String text) {
		// A toast needs a looper thread; only the main one is used here.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}

	/**
	 * A dialable string: digits, '*' and '#', with an optional leading '+'.
	 */
	public static boolean isNumber(String s) {
		return isNotNull(s) && NUMBER_PATTERN.matcher(s).matches();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Two hex digits per byte, high nibble first; & 0xf drops the sign bits carried
				// into the shifted byte.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these catches only rethrow as
			// unchecked.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * UTF-8 URL encoding; null gives the empty string.
	 */
	public static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * True when the process was started anew on this Activity (Config not initialised): the
	 * Activity is finished and the welcome screen opens with its extras.
	 */
	public static boolean isRecycled(Activity activity) {
		if (Config.mIsInited == null) {
			activity.finish();
			// finish is called first, and the welcome screen receives the same extras.
			WelcomeActivity.startActivity(activity, activity.getIntent().getExtras());
			return true;
		}
		return false;
	}

	public static void showSoftInput(final View view) {
		view.requestFocus();
		// Posted so the keyboard request runs after the focus change has been handled.
		view.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	public static void hideSoftInputFromWindow(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean waitFor(IWaitFor waitFor) {
		return waitFor(waitFor, DEFAULT_WAIT_TIMES, DEFAULT_WAIT_INTERVAL);
	}

	/**
	 * Blocks the calling thread: checks waitFor up to times times, sleeping interval ms between
	 * checks. Returns whether it succeeded.
	 */
	public static boolean waitFor(IWaitFor waitFor, int times, long interval) {
		// At the defaults, 60 checks 500 ms apart block for about 30 seconds; on the main thread
		// that freezes the UI.
		for (int i = 0; i < times; i++) {
			if (waitFor.isSuccess()) {
				return true;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				// On interrupt one last check decides the result, and the interrupt flag stays
				// cleared.
				return waitFor.isSuccess();
			}
		}
		// A final check after the last sleep, so 60 times gives up to 61 checks and 60 sleeps.
		return waitFor.isSuccess();
	}
}
