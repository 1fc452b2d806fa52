/*
 * Splash screen that, on each resume, initialises Config and ContentManager off the UI thread when
 * needed and then routes the user. The handler closes this screen and opens LoginActivity, passing
 * on this screen's extras, when there is no logged agent or the agent has no SIP profile;
 * otherwise it opens LeaderActivity.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.task.CcTask;
import com.jaltavel.contactcenter.utils.Utils;

public class WelcomeActivity extends Activity {
	/**
	 * Created on the main thread, so routing runs there even though the message is sent from the
	 * background runnable.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			finish();
			Agent agent = Agent.getLoggedAgent();
			if (agent == null) {
				LoginActivity.startActivity(WelcomeActivity.this, getIntent().getExtras());
			} else if (agent.getSipProfile() == null) {
				LoginActivity.startActivity(WelcomeActivity.this, getIntent().getExtras());
			} else {
				LeaderActivity.startActivity(WelcomeActivity.this);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		CcTask.execute(new Runnable() {
			
			@Override
			public void run() {
				Utils.printTime();
				// Initialisation is skipped when Config.mIsInited is already set, and later
				// resumes only route.
				if (Config.mIsInited == null) {
				    Config.init(WelcomeActivity.this.getApplicationContext());
				    ContentManager.init(getApplicationContext());
				}
				// The message value is ignored; any message triggers routing.
				mHandler.sendEmptyMessage(0);
				Utils.printTime();
			}
		});
	}

	/**
	 * The extras are forwarded to LoginActivity when routing leads there.
	 */
	public static void startActivity(Context context, Bundle bundle) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		if(bundle != null)
			intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	public static void startActivity(Context context) {
		startActivity(context, null);
	}

}
