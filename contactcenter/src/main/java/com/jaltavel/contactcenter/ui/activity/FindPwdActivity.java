/*
 * Runs a two-step password-recovery screen. Step one reads an agent id and starts SendMessageTask,
 * which locks the layout while the request runs. On status 0 it calls onMessageSent, which shows
 * step two and starts a 60-second resend countdown on a Timer. The timer thread and the UI thread
 * share mRemainSeconds, which is why it is volatile; a resend is accepted only once it reaches 0,
 * and onDestroy cancels the timer.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.task.AbsAsyncTask;
import com.jaltavel.contactcenter.ui.activity.base.AbsActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.view.LockableLayout;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <b>Class Description:</b> 找回密码界面 <br>
 */
public class FindPwdActivity extends AbsActivity implements View.OnClickListener {
	// 参数为座席ID
	public static final String URL_FIND_PWD = "http://callcenter.example/app/getbackpwd.html?agentid=%s";
	@ViewInject(R.id.lockLayout)
	LockableLayout lockLayout;
	@ViewInject(R.id.rlFindPwd1)
	RelativeLayout rlFindPwd1;
	@ViewInject(R.id.rlFindPwd2)
	RelativeLayout rlFindPwd2;
	// 第一步
	@ViewInject(R.id.etUserId)
	EditText etUserId;
	@ViewInject(R.id.btnNext)
	Button btnNext;
	// 第二步
	@ViewInject(R.id.btnLogin)
	Button btnLogin;
	@ViewInject(R.id.btnResend)
	Button btnResend;
	@ViewInject(R.id.chHeader)
	CcHeader chHeader;
	String mUserId;
	Timer mTimer;
	volatile int mRemainSeconds;
	/**
	 * Built once when the class loads; with 42 seconds left it formats as the resend string
	 * followed by (42).
	 */
	static String RESEND_TEXT = Utils.getString(R.string.resend).concat("(%d)");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		// 设置焦点
		Utils.showSoftInput(etUserId);
		btnNext.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnResend.setOnClickListener(this);

	}

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, FindPwdActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			sendMessage();
			break;
		case R.id.btnLogin:
			LoginActivity.startActivity(this);
			finish();
			break;
		case R.id.btnResend:
			// Clicks are ignored while the countdown is still running.
			if (mRemainSeconds <= 0) {
				sendMessage();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发送重置密码短信
	 */
	public void sendMessage() {
		mUserId = etUserId.getText().toString();
		// An empty id only shows a toast, and no request is made.
		if (TextUtils.isEmpty(mUserId)) {
			Utils.toast(R.string.please_input_agentid);
		} else {
			SendMessageTask sendMessageTask = new SendMessageTask();
			sendMessageTask.execute();
		}
	}

	void onMessageSent() {
		rlFindPwd1.setVisibility(View.GONE);
		rlFindPwd2.setVisibility(View.VISIBLE);
		// Example: starting at 60, with ticks every 1000 ms from delay 0, the button shows 60 down
		// to 1 over the first 60 ticks. The 61st tick, about 60 s in, restores the plain text and
		// green background and stops the timer.
		mRemainSeconds = 60;
		btnResend.setBackgroundResource(R.drawable.gray_solid_corners5);
		// A resend ends the old countdown, so it cannot cancel the new one when it runs out.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mRemainSeconds > 0) {
					// The timer thread counts down itself, so a late UI thread cannot lag it.
					final int remainSeconds = mRemainSeconds--;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnResend.setText(String.format(RESEND_TEXT, remainSeconds));
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnResend.setText(R.string.resend);
							btnResend.setBackgroundResource(R.drawable.green_solid_corners5);
							mTimer.cancel();
						}
					});
				}
			}
		};
		mTimer.schedule(timerTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks once the screen is destroyed, so no runnable posts to a destroyed
		// screen's button.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * 发送重置密码的短信
	 */
	class SendMessageTask extends AbsAsyncTask {
		SendMessageTask() {
			// The URL is fixed at construction from the mUserId that sendMessage set just before,
			// with the id URL-encoded into the template's single %s.
			mUrl = String.format(URL_FIND_PWD, Utils.urlEncode(mUserId));
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			lockLayout.lock();
			Utils.hideSoftInputFromWindow(FindPwdActivity.this, etUserId);
		}

		@Override
		public void onPostExecute() {
			super.onPostExecute();
			lockLayout.unlock();
			// mStatus and mInfo come from the AbsAsyncTask base; 0 counts as success, and anything
			// else shows mInfo as a toast.
			if (mStatus == 0) {
				onMessageSent();
			} else {
				Utils.toast(mInfo);
			}
		}
	}
}
