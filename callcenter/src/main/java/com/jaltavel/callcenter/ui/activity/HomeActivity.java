/*
 * Home screen that shows a grid of nine modules and opens them in MainActivity, or shows a logout
 * popup. It binds the SIP service, tracks call-change broadcasts to set the agent BUSY or IDLE,
 * and rebroadcasts finished calls as call logs to ContentManager. onCreate sends the user back to
 * WelcomeActivity when the app is not initialized or no agent is logged in; otherwise it binds the
 * service, optionally forwards to MainActivity, inflates the layout and runs init. A static
 * reference to the live instance, set in onCreate and cleared in onDestroy, lets
 * getSipServiceMirror hand out the bound service. LockableLayout is locked while the logout popup
 * or the new-version prompt is showing, and is unlocked by MSG_DISMISS or by the prompt's
 * callbacks.
 */
package com.jaltavel.callcenter.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.content.ContentManager;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.CallLog;
import com.jaltavel.callcenter.entity.utils.CallLogUtils;
import com.jaltavel.callcenter.ui.activity.base.AbsActivity;
import com.jaltavel.callcenter.ui.notication.CcNotificationsManager;
import com.jaltavel.callcenter.ui.view.LockableLayout;
import com.jaltavel.callcenter.utils.Utils;
import com.jaltavel.callcenter.version.DownloadVersionCallback;
import com.jaltavel.callcenter.version.NewVersionPrompt;
import com.jaltavel.callcenter.version.Version;
import com.jaltavel.callcenter.version.VersionUtils;

@SuppressLint("InflateParams")
public class HomeActivity extends AbsActivity implements View.OnClickListener {
	// each row: title, image, focused image, text color, focused text color
	private static final int[][] MODULE_IDS = {
			{ R.string.module_dial, R.drawable.module_dial, R.drawable.module_dial_focused, R.color.font_gray,
					R.color.font_gray },
			{ R.string.module_contact, R.drawable.module_contact, R.drawable.module_contact_focused,
					R.color.font_gray, R.color.font_gray },
			{ R.string.module_calllog, R.drawable.module_calllog, R.drawable.module_calllog_focused,
					R.color.font_gray, R.color.font_gray },
			{ R.string.module_notice, R.drawable.module_notice, R.drawable.module_notice_focused,
					R.color.font_gray, R.color.font_gray },
			{ R.string.module_agent_setting, R.drawable.module_setting, R.drawable.module_setting,
					R.color.font_gray, R.color.font_gray },
			{ R.string.module_state, R.drawable.module_state, R.drawable.module_state_focused, R.color.font_gray,
					R.color.font_gray },
			{ R.string.module_record, R.drawable.module_record, R.drawable.module_record_focused,
					R.color.font_gray, R.color.font_gray },
			{ R.string.module_about, R.drawable.module_about, R.drawable.module_about_focused, R.color.font_gray,
					R.color.font_gray },
			{ R.string.module_logout, R.drawable.module_logout, R.drawable.module_logout_focused,
					R.color.font_gray, R.color.font_gray } };

	/**
	 * Set and cleared only by mServiceConnection, so it is null until the bind completes and again
	 * after a disconnect.
	 */
	private ISipService mSipService;
	@ViewInject(R.id.gvModules)
	private GridView gvModules;
	@ViewInject(R.id.lockLayout)
	private LockableLayout lockLayout;
	private ModulesAdapter mModulesAdapter;
	/**
	 * Created on first use and reused for every later logout request.
	 */
	private LogoutPopupWindow pwLogout = null;
	private CallStateReceiver mCallStateReceiver;
	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The original extras are passed on so WelcomeActivity receives the launch data.
		if (Config.mIsInited == null) {
			finish();
			// 跳入欢迎界面
			WelcomeActivity.startActivity(this, getIntent().getExtras());
		} else if (Agent.getLoggedAgent() == null) {
			finish();
			WelcomeActivity.startActivity(this);
		} else {
			ContentManager.init(this);
			// Set before binding so getSipServiceMirror can reach this instance, though it returns
			// null until onServiceConnected runs.
			mThisHomeActivity = this;
			Intent serviceIntent = new Intent("com.normetix.service.SipService");
			// Limiting the intent to this app's package means the action resolves only to this
			// app's own service.
			serviceIntent.setPackage(getPackageName());
			bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			// A next_step of 1 opens MainActivity on top, with the same extras; a missing value
			// defaults to 0 and does nothing.
			int nextStepCode = getIntent().getIntExtra("next_step", 0);
			if (nextStepCode == 1) {
				MainActivity.startActivity(this, getIntent().getExtras());
			}
			setContentView(R.layout.activity_home);
			ViewUtils.inject(this);
			// Must exist before the logout popup can be cancelled, since cancelling posts
			// MSG_DISMISS to it.
			mHandler = new MyHandler(this);
			startContentManageService();
			init();
		}
	}

	private void init() {
		mModulesAdapter = new ModulesAdapter();
		gvModules.setAdapter(mModulesAdapter);
		// The constructor registers the receiver, so from here on onDestroy has to unregister it.
		mCallStateReceiver = new CallStateReceiver();
		// With false, no toast appears when the server has nothing newer.
		executeCheckNewestVersionTask(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receiver and service are only set up when onCreate did not finish early
		if (mCallStateReceiver != null) {
			unregisterReceiver(mCallStateReceiver);
			unbindService(mServiceConnection);
		}
		mThisHomeActivity = null;
	}

	public static void startActivity(Context context) {
		startActivity(context, null);
	}

	public static void startActivity(Context context, Bundle bundle) {
		Intent intent = new Intent(context, HomeActivity.class);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each case passes the module title id, which getView also sets as the view id, on to
		// MainActivity; logout opens the confirmation popup instead.
		case R.string.module_dial:
			MainActivity.startActivity(this, R.string.module_dial);
			break;
		case R.string.module_contact:
			MainActivity.startActivity(this, R.string.module_contact);
			break;
		case R.string.module_calllog:
			MainActivity.startActivity(this, R.string.module_calllog);
			break;
		case R.string.module_notice:
			MainActivity.startActivity(this, R.string.module_notice);
			break;
		case R.string.module_agent_setting:
			MainActivity.startActivity(this, R.string.module_agent_setting);
			break;
		case R.string.module_state:
			MainActivity.startActivity(this, R.string.module_state);
			break;
		case R.string.module_record:
			MainActivity.startActivity(this, R.string.module_record);
			break;
		case R.string.module_about:
			MainActivity.startActivity(this, R.string.module_about);
			break;
		case R.string.module_logout:
			popUpLogoutWindow();
			break;
		default:
			break;
		}
	}

	private class ModulesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return MODULE_IDS.length;
		}

		@Override
		public Object getItem(int position) {
			return MODULE_IDS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ModuleView mv;
			if (convertView == null) {
				// getView always rebinds the content, so text, id and the position that drives the
				// pressed-state images come from the current position.
				mv = new ModuleView(HomeActivity.this, position);
				mv.setGravity(Gravity.CENTER);
				convertView = mv;
				// Gravity and the click listener are set only when the view is created, and a
				// recycled view keeps them.
				mv.setOnClickListener(HomeActivity.this);
			} else {
				mv = (ModuleView) convertView;
				// Updating the position lets touch feedback pick the pressed images of the row now
				// shown.
				mv.mPosition = position;
			}
			int id = MODULE_IDS[position][0];
			mv.setId(id);
			mv.setText(Utils.getString(id));
			// Columns 1 and 3 hold the normal image and colour; onTouchEvent switches to columns 2
			// and 4 while pressed.
			mv.setTextColor(MODULE_IDS[position][3]);
			id = MODULE_IDS[position][1];
			mv.setImage(id);
			return convertView;
		}
	}

	private class ModuleView extends RelativeLayout {
		@ViewInject(R.id.ivModule)
		private ImageView ivModule;
		@ViewInject(R.id.tvModule)
		private TextView tvModule;
		private int mPosition;

		public ModuleView(Context context, int position) {
			super(context);
			View.inflate(context, R.layout.layout_module, this);
			ViewUtils.inject(this);
			mPosition = position;
		}

		private void setText(String text) {
			tvModule.setText(text);
		}

		private void setImage(int resId) {
			ivModule.setImageResource(resId);
		}

		private void setTextColor(int resId) {
			tvModule.setTextColor(Utils.getColor(resId));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Makes each cell square: the width comes from the parent spec and is reused as an
			// exact height, so a 120 px wide cell measures 120 x 120.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
			int childWidthSize = getMeasuredWidth();
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
			heightMeasureSpec = widthMeasureSpec;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// DOWN shows the focused image and colour, and UP or CANCEL restores the normal ones;
			// other actions leave them unchanged.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setImage(MODULE_IDS[mPosition][2]);
				setTextColor(MODULE_IDS[mPosition][4]);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setImage(MODULE_IDS[mPosition][1]);
				setTextColor(MODULE_IDS[mPosition][3]);
				break;
			}
			// Passing the event to super keeps normal click handling, so onClick still fires.
			return super.onTouchEvent(event);
		}
	}

	private class LogoutPopupWindow extends PopupWindow implements View.OnClickListener {
		@ViewInject(R.id.tvCancel)
		private TextView tvCancel;
		@ViewInject(R.id.tvConfirm)
		private TextView tvConfirm;

		private LogoutPopupWindow() {
			// Inflated with no parent; the popup spans the full width and wraps its height.
			super(HomeActivity.this.getLayoutInflater().inflate(R.layout.layout_logout_popupwindow, null),
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ViewUtils.inject(this, getContentView());
			tvCancel.setOnClickListener(this);
			tvConfirm.setOnClickListener(this);
			setAnimationStyle(R.style.AnimPwLogout);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvConfirm:
				logout();
				break;
			case R.id.tvCancel:
				// The unlock is posted 500 ms later while the popup dismisses right away.
				mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 500);
				dismiss();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back launches the launcher's home intent in a new task, which sends the app to the
		// background; the default key handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
			homeIntent.putExtra("GOHOME", "GOHOME");
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the token, opens login, removes SIP accounts, marks the agent logged out, cancels
	 * notifications and then closes. With the SIP service not bound, the login screen clears the
	 * accounts.
	 */
	private void logout() {
		Config.setToken(null);
		LoginActivity.startActivity(this);// 从home页面点击注销后，直接跳转到登陆页面
		Utils.toast(R.string.logout_success);
		try {
			if (mSipService != null) {
				mSipService.removeAllAccounts();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Agent agent = Agent.getLoggedAgent();
		if (agent != null) {
			agent.setIsLogged(false);
		}
		CcNotificationsManager.cancelAll(this);
		finish();
	}

	private void popUpLogoutWindow() {
		// Locked before showing the popup; cancelling unlocks it through MSG_DISMISS, and
		// confirming closes the activity.
		lockLayout.lock(false);
		if (pwLogout == null) {
			pwLogout = new LogoutPopupWindow();
		}
		pwLogout.showAtLocation(lockLayout, Gravity.BOTTOM, 0, 0);
	}

	private CheckNewestVersionTask mCNVTask = null;
	/**
	 * Guards against overlapping checks; it is set after execute and reset in onPostExecute on the
	 * UI thread.
	 */
	private boolean isCNVTaskExecuting = false;
	private NewVersionPrompt mNewVersionPrompt;

	private class CheckNewestVersionTask extends AsyncTask<Void, Void, Void> {
		private Version mVersion;
		private boolean mToast;

		CheckNewestVersionTask(boolean toast) {
			mToast = toast;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; a null result counts as no newer version.
			mVersion = VersionUtils.checkNewestVersion();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isCNVTaskExecuting = false;
			// Prompts only when the server's version code is strictly greater: 12 against
			// installed 11 prompts, while 11 against 11 only toasts, and only when mToast is true.
			if (mVersion != null && mVersion.getVersionCode() > Config.getVersionCode()) {
				DownloadVersionCallback callback = new DownloadVersionCallback() {

					@Override
					public void download() {
						lockLayout.unlock();
					}

					@Override
					public void cancel() {
						lockLayout.unlock();
					}
				};
				// The prompt and its first callback are kept for later checks, which only update
				// the version; both callback paths unlock the layout.
				if (mNewVersionPrompt == null) {
					mNewVersionPrompt = new NewVersionPrompt(HomeActivity.this, callback);
				}
				mNewVersionPrompt.setVersion(mVersion);
				lockLayout.lock(mNewVersionPrompt);
			} else {
				if (mToast) {
					Utils.toast(R.string.no_newer_version);
				}
			}
		}
	}

	/**
	 * Synchronized together with the flag, so a second call while a check is running is ignored.
	 */
	private synchronized void executeCheckNewestVersionTask(boolean toast) {
		if (!isCNVTaskExecuting) {
			mCNVTask = new CheckNewestVersionTask(toast);
			mCNVTask.execute();
			isCNVTaskExecuting = true;
		}
	}

	private void startContentManageService() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
			}
		});
		thread.start();
	}

	/**
	 * Needs a live HomeActivity, because mThisHomeActivity is non-null only between onCreate and
	 * onDestroy.
	 */
	public static ISipService getSipServiceMirror() {
		return mThisHomeActivity.mSipService;
	}

	private class CallStateReceiver extends BroadcastReceiver {
		CallStateReceiver() {
			// Registers itself on the activity's context as soon as it is constructed.
			registerReceiver(this, new IntentFilter("com.normetix.service.CALL_CHANGED"));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.normetix.service.CALL_CHANGED".equals(intent.getAction())) {
				SipCallSession call = intent.getParcelableExtra("call_info");
				if (call != null) {
					Agent agent = Agent.getLoggedAgent();
					if (agent != null) {
						// Any active call marks the logged agent BUSY, and an inactive one marks
						// it IDLE.
						if (call.isActive()) {
							agent.setAgentState(Agent.AgentState.BUSY);
						} else {
							agent.setAgentState(Agent.AgentState.IDLE);
						}
					}
					// A finished call becomes a call log
					if (call.getCallState() == 6) {
						CallLog callLog = CallLogUtils.parseSipCallSession(call, true, false);
						if (callLog != null) {
							// setPackage keeps this broadcast inside the app; the parsed CallLog
							// goes along as the "CallLog" extra.
							sendBroadcast(new Intent(ContentManager.ACTION_NEW_CALL_LOG).setPackage(getPackageName())
									.putExtra("CallLog", callLog));
						}
					}
				}
			}
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSipService = ISipService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSipService = null;
		}
	};

	private static HomeActivity mThisHomeActivity;

	/**
	 * A static class holding an explicit activity reference; MSG_DISMISS unlocks the home layout.
	 */
	private static class MyHandler extends Handler {
		private HomeActivity mActivity;

		private MyHandler(HomeActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DISMISS:
				mActivity.lockLayout.unlock();
				break;
			}
		}
	}

	private static final int MSG_DISMISS = 3;
}
