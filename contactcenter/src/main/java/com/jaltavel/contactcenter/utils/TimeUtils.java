package com.jaltavel.contactcenter.utils;

import com.jaltavel.contactcenter.constant.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for display, and the server's time strings (yyyy-MM-dd HH:mm:ss). A new
 * SimpleDateFormat is made per call, since the class is not thread-safe.
 */
public class TimeUtils {
	private static final String SERVER_TIME_FORMATTER_STRING = "yyyy-MM-dd HH:mm:ss";
	private static final String TIME_FORMATTER_STRING = "HH:mm";

	/**
	 * In the server's form, e.g. 2015-03-01 14:05:09.
	 */
	public static String parseTimeStampToString(long timeStamp) {
		// Locale.CHINA fixes the digits and symbols; the time zone is the device default.
		return new SimpleDateFormat(SERVER_TIME_FORMATTER_STRING, Locale.CHINA).format(new Date(timeStamp));
	}

	/**
	 * Date and time of day, e.g. 2015-03-01 14:05.
	 */
	public static String parseTimeStampToDateString(long timeStamp) {
		return new SimpleDateFormat(Constant.DATE_FORMATTER_STRING, Locale.CHINA).format(new Date(timeStamp));
	}

	/**
	 * The day only, e.g. 2015-03-01.
	 */
	public static String parseTimeStampToDayString(long timeStamp) {
		return new SimpleDateFormat(Constant.DAY_FORMATTER_STRING, Locale.CHINA).format(new Date(timeStamp));
	}

	/**
	 * The time of day only, e.g. 14:05.
	 */
	public static String parseDateToTimeString(Date date) {
		return new SimpleDateFormat(TIME_FORMATTER_STRING, Locale.CHINA).format(date);
	}

	/**
	 * Milliseconds of a server time string, or 0 when it is empty or does not parse.
	 */
	public static long formatStringToTimestamp(String time) {
		if (!Utils.isNotNull(time)) {
			return 0;
		}
		try {
			// Lenient parsing: out-of-range fields such as month 13 roll over instead of failing,
			// and text after the pattern is ignored.
			return new SimpleDateFormat(SERVER_TIME_FORMATTER_STRING, Locale.CHINA).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
