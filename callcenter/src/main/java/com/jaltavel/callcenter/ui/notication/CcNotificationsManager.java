/*
 * Turns SIP events into feedback for the user. Registration changes become one ongoing
 * notification that opens the main screen, and failed call outcomes become short toasts. A single
 * instance, created on first use, holds the notification service. The static entry points create
 * it from the context they are given, while notifyCallStatus needs no instance. A failure notice
 * is posted only after a success has been shown once.
 */
package com.jaltavel.callcenter.ui.notication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.normetix.api.SipCallSession;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.ui.activity.MainActivity;
import com.jaltavel.callcenter.utils.TimeUtils;
import com.jaltavel.callcenter.utils.Utils;

public class CcNotificationsManager {

	/**
	 * One fixed id, so each new registration notice replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_ID = R.id.sip_state_noticification;

	private Context mContext;
	private static CcNotificationsManager mInstance = null;
	private NotificationManager mNotificationManager;

	/**
	 * Set on the first success and never cleared, so registration failures before any success stay
	 * silent.
	 */
	private boolean mShowedRegisterSuccess = false;

	private CcNotificationsManager(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// 是否成功注册上服务器
	private void notifySipRegisterState(boolean isSuccess) {
		String contentStr = "";
		String tickerStr = "";
		String titleStr = "";
		String timeStr = TimeUtils.parseTimeStampToDateString(System
				.currentTimeMillis());

		if (isSuccess) {
			tickerStr = Utils.getString(R.string.sip_register_success);
			titleStr = Utils.getString(R.string.sip_register_success);
			mShowedRegisterSuccess = true;
		} else {
			// Before any successful registration has been shown, a failure posts nothing.
			if (!mShowedRegisterSuccess) {
				return;
			}
			tickerStr = Utils.getString(R.string.sip_register_fail);
			titleStr = Utils.getString(R.string.sip_register_fail);
		}
		// The body text is only the time the state changed.
		contentStr = timeStr;

		Intent intent = new Intent(mContext, MainActivity.class);
		PendingIntent pendIntent = PendingIntent.getActivity(mContext, 0,
				intent, 0);

		Notification notification = new Notification.Builder(mContext)
				.setAutoCancel(false).setTicker(tickerStr)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(titleStr).setContentText(contentStr)
				.setContentIntent(pendIntent).getNotification();
		// The no-clear flag keeps the notice through the user's clear-all action; a new notice on
		// the same id or cancelAll removes it.
		notification.flags = Notification.FLAG_NO_CLEAR;

		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	private void cancelAll() {
		mNotificationManager.cancelAll();
	}

	/**
	 * The context from the first call is kept for as long as the instance lives; contexts passed
	 * on later calls are ignored.
	 */
	private static synchronized CcNotificationsManager getInstance(
			Context context) {
		if (mInstance == null) {
			mInstance = new CcNotificationsManager(context);
		}
		return mInstance;
	}

	public static void notifySipRegisterState(Context context, boolean isSuccess) {
		getInstance(context).notifySipRegisterState(isSuccess);
	}

	public static void notifyCallStatus(SipCallSession callInfo) {
		if (callInfo == null) {
			return;
		}

		// A call counts as fine, and shows no toast, when either its last status code or its last
		// reason code equals OK.
		if (callInfo.getLastStatusCode() == SipCallSession.StatusCode.OK
				|| callInfo.getLastReasonCode() == SipCallSession.StatusCode.OK) {
			// 正常的情况下，即通话成功
			return;
		}

		// Zero means no message: only a bad-request or temporarily-unavailable status shows a
		// toast, and any other code stays silent.
		int tipId = 0;
		switch (callInfo.getLastStatusCode()) {
		case SipCallSession.StatusCode.BAD_REQUEST:
			tipId = R.string.sip_status_4xx;
			break;
		case SipCallSession.StatusCode.TEMPORARILY_UNAVAILABLE:
			tipId = R.string.sip_status_480;
			break;

		default:
			break;
		}

		if (tipId != 0) {
			Utils.toast(tipId);
		}
	}

	public static void cancelAll(Context context) {
		getInstance(context).cancelAll();
	}
}
