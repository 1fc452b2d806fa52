/*
 * Splash screen that makes sure Config is initialised off the UI thread and then routes to the
 * next screen. Each onResume starts a worker thread that runs Config.init when it is needed and
 * keeps the screen up for at least WAIT_TIME. It then posts a message to mHandler. The handler
 * finishes this activity and opens HomeActivity only for a logged agent with a SIP profile, and
 * LoginActivity otherwise, forwarding this Intent's extras either way.
 */
package com.jaltavel.callcenter.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;

public class WelcomeActivity extends Activity {
	private static final long SLEEP_DURATION = 1000;
	private static final long WAIT_TIME = 3000;
	private static final int LOOP_TIMES = 10;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
			
			Agent agent = Agent.getLoggedAgent();
			if (agent == null) {
				LoginActivity.startActivity(WelcomeActivity.this, getIntent().getExtras());
			} else if(agent.getSipProfile() == null) {
				LoginActivity.startActivity(WelcomeActivity.this, getIntent().getExtras());
			} else {
				HomeActivity.startActivity(WelcomeActivity.this, getIntent().getExtras());
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		
		Config.initUiThreadHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(Config.mIsInited == null) {
					long startTime = System.currentTimeMillis();
					
					Config.init(getApplicationContext());
					
					// Keep the welcome screen visible for at least WAIT_TIME
					long remainTime = WAIT_TIME - (System.currentTimeMillis() - startTime);
					// Example: if init takes 1200 ms, remainTime is 1800 and the thread sleeps
					// that long. If init took more than 3000 ms, nothing is slept.
					if(remainTime > 0) {
						try {
							Thread.sleep(remainTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Also sent when Config was already initialised, in which case routing happens
				// without any delay.
				mHandler.sendEmptyMessage(0);
			}
		});
		
		thread.start();
	}
	
	public static void startActivity(Context context, Bundle extras) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		if(extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}
	
	public static void startActivity(Context context) {
		startActivity(context, null);
	}
}
