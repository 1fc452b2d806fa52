package com.jaltavel.contactcenter.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.constant.Constant;
import com.jaltavel.contactcenter.ui.activity.WelcomeActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Helpers bound to the Context kept by init: resources, toasts, string checks, MD5, URL encoding,
 * the soft keyboard and a blocking poll.
 */
public class Utils {
	private static final String TAG = "Utils";
	/**
	 * Milliseconds between polls in waitFor.
	 */
	private static final long WAIT_INTERVAL = 500;
	/** A dial string: digits, '*', '#' and '+', with spaces, dashes and brackets allowed between. */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9+*#\\s\\-()]*[0-9*#][0-9+*#\\s\\-()]*$");
	/** A number a text message can go to: an optional '+', then digits, spaces and dashes. */
	private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\+?[0-9][0-9\\s\\-]*$");

	/**
	 * Set by init; getString, getColor and toast fail before it.
	 */
	private static Context mContext = null;
	private static Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * 0 means no earlier call; printTime then logs 0 ms.
	 */
	private static long mLastPrintTime = 0;

	/**
	 * Polled by waitFor until it returns true.
	 */
	public static interface IWaitFor {
		boolean isSuccess();
	}

	public static void init(Context context) {
		mContext = context;
	}

	public static String getString(int resId) {
		return mContext.getString(resId);
	}

	@SuppressWarnings("deprecation")
	public static int getColor(int colorRes) {
		return mContext.getResources().getColor(colorRes);
	}

	public static void toast(int resId) {
		toast(getString(resId));
	}

	/**
	 * Safe from any thread: off the main thread the toast is posted to the main looper.
	 */
	public static void toast(final String text) {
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
	 * False for null, the empty string and the text "null" (what a JSON null reads as).
	 */
	public static boolean isNotNull(String s) {
		return s != null && s.length() > 0 && !"null".equals(s);
	}

	public static boolean isNumber(String s) {
		// Needs at least one digit, '*' or '#', so "", "+" and "()" fail while "12-34" passes.
		return s != null && NUMBER_PATTERN.matcher(s).matches();
	}

	public static boolean isPhoneNumber(String s) {
		// Trims first, so outer spaces pass; '*' and '#' fail, unlike isNumber. Example: " +1
		// 23-45 " passes and "12*3" fails.
		return s != null && PHONE_NUMBER_PATTERN.matcher(s.trim()).matches();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Throws NullPointerException for a null s.
			byte[] bytes = digest.digest(s.getBytes(Constant.UTF8));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Two hex digits per byte, high nibble first; the & 0xf masks undo the sign
				// extension of negative bytes. Example: byte -1 gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so neither exception is expected.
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
			// Form encoding: a space becomes '+', not %20.
			return URLEncoder.encode(s, Constant.UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logs the time since the previous call, for timing start-up steps.
	 */
	public static void printTime() {
		long now = System.currentTimeMillis();
		Log.d(TAG, "printTime: " + (mLastPrintTime == 0 ? 0 : now - mLastPrintTime) + " ms");
		mLastPrintTime = now;
	}

	/**
	 * Focuses the field and shows the keyboard once the view has been laid out.
	 */
	public static void showSoftInput(final EditText editText) {
		editText.requestFocus();
		editText.post(new Runnable() {
			@Override
			public void run() {
				showSoftInputNow(editText);
			}
		});
	}

	public static void showSoftInputNow(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_IMPLICIT marks the request as implicit; the input method may then choose not to
			// show.
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideSoftInputFromWindow(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the window token of view; a view that is not attached to a window has none.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * True when the process was started anew on this Activity (Config not initialised): the
	 * Activity is finished and the welcome screen opens with its extras.
	 */
	public static boolean isRecycled(Activity activity) {
		// Static state is gone after the process is recreated straight into this Activity. After a
		// true result the Activity is already finishing.
		if (Config.mIsInited == null) {
			activity.finish();
			WelcomeActivity.startActivity(activity, activity.getIntent().getExtras());
			return true;
		}
		return false;
	}

	public static int sp2px(Context context, float sp) {
		// Adding 0.5 rounds to the nearest pixel instead of truncating. Example: 14.6 px gives 15.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics()) + 0.5f);
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Blocks the calling thread, checking waitFor every half second for at most
	 * Constant.SIP_REGISTER_TIMEOUT seconds. Returns whether it succeeded.
	 */
	public static boolean waitFor(IWaitFor waitFor) {
		// 1000L keeps the product in long arithmetic. Example: a timeout of 30 gives about 60
		// checks.
		long end = System.currentTimeMillis() + Constant.SIP_REGISTER_TIMEOUT * 1000L;
		while (System.currentTimeMillis() < end) {
			if (waitFor.isSuccess()) {
				return true;
			}
			try {
				Thread.sleep(WAIT_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
		// A final check catches success reached during the last sleep or after an interrupt
		// stopped the polling.
		return waitFor.isSuccess();
	}
}
