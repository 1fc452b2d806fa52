/*
 * Posts a persistent status notification for SIP registration and shows toasts for failed calls. A
 * lazily created singleton holds the first context it was given and the system notification
 * manager, and the static methods forward to it. A registration failure is shown only after a
 * success has been shown in this process. Success and failure share one notification id, so each
 * replaces the last.
 */
package com.jaltavel.contactcenter.ui.notication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.normetix.api.SipCallSession;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

public class CcNotificationsManager
{
	private static final int NOTIFICATION_ID = R.id.sip_state_noticification;
	private static CcNotificationsManager mInstance = null;
	private Context mContext;
	private NotificationManager mNotificationManager;
	/**
	 * Set on the first success and never cleared here, so every later failure is reported.
	 */
	private boolean mShowedRegisterSuccess = false;

	private CcNotificationsManager(Context context)
	{
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void notifySipRegisterState(boolean success)
	{
		String ticker = null;
		// The notification body is the current time, formatted by TimeUtils.
		String content = TimeUtils.parseTimeStampToDateString(System.currentTimeMillis());
		String title = null;

		if (success)
		{
			ticker = Utils.getString(R.string.sip_register_success);
			title = Utils.getString(R.string.sip_register_success);
			mShowedRegisterSuccess = true;
		} else
		{
			if (mShowedRegisterSuccess)
			{
				ticker = Utils.getString(R.string.sip_register_fail);
				title = Utils.getString(R.string.sip_register_fail);
			} else
			{
				return;
			}
		}

		Intent intent = new Intent(mContext, LeaderActivity.class);
		// Tapping the notification opens LeaderActivity.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

		Notification notify = new Notification.Builder(mContext).setAutoCancel(false).setTicker(ticker).setSmallIcon(R.drawable.app_icon).setContentTitle(title).setContentText(content).setContentIntent(pi).getNotification();
		// Assigning FLAG_NO_CLEAR replaces the flags the builder set, and keeps the notification
		// from being removed by a clear-all.
		notify.flags = Notification.FLAG_NO_CLEAR;

		mNotificationManager.notify(R.id.sip_state_noticification, notify);
	}

	private void cancelAll()
	{
		mNotificationManager.cancelAll();
	}

	private static synchronized CcNotificationsManager getInstance(Context context)
	{
		if (mInstance == null)
		{
			// Later calls that pass a different context still get the instance built with the
			// first one.
			mInstance = new CcNotificationsManager(context);
		}
		return mInstance;
	}

	public static void notifySipRegisterState(Context context, boolean success)
	{
		getInstance(context).notifySipRegisterState(success);
	}

	public static void notifyCallStatus(SipCallSession callInfo)
	{
		int resId = 0;
		// A null session or a last status of OK does nothing. Only BAD_REQUEST and
		// TEMPORARILY_UNAVAILABLE produce a toast; any other code leaves resId at 0.
		if (callInfo != null && callInfo.getLastStatusCode() != SipCallSession.StatusCode.OK)
		{
			if (callInfo.getLastReasonCode() == SipCallSession.StatusCode.OK)
			{
				//其实应该提示呼叫被对方拒绝了
				return;
			}

			switch (callInfo.getLastStatusCode())
			{
				case SipCallSession.StatusCode.BAD_REQUEST:
				{
					// 呼叫不存在的号码
					resId = R.string.sip_status_4xx;
					break;
				}
				case SipCallSession.StatusCode.TEMPORARILY_UNAVAILABLE:
				{
					resId = R.string.sip_status_480;
					break;
				}
				default:
					break;
			}
			if (resId != 0)
			{
				Utils.toast(resId);
			}
		}

	}

	public static void cancelAll(Context context)
	{
		getInstance(context).cancelAll();
	}
}
