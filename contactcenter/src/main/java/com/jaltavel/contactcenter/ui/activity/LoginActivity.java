/*
 * Shows the agent login screen and runs LoginTask either with the typed id and password or with a
 * token already stored in Config. init() starts the task at once when a token exists; otherwise
 * the user fills the fields and login() starts it after checking both are non-empty. LoginTask
 * builds its request in its constructor and locks the layout before running. In the background it
 * checks the reply for a token and an agent, stores both, creates the SIP profile, starts content
 * loading and waits for the SIP state to settle. onPostExecute then either clears the token and
 * shows the error, or closes this screen and opens LeaderActivity.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.utils.AgentUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.task.AbsAsyncTask;
import com.jaltavel.contactcenter.ui.activity.base.AbsActivity;
import com.jaltavel.contactcenter.ui.view.LockableLayout;
import com.jaltavel.contactcenter.utils.PreferenceUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AbsActivity implements View.OnClickListener {
	/**
	 * Four %s slots, filled in order with agent id, password, IMEI and MAC; both LoginTask
	 * branches put "" in the password slot, and the POST branch sends the password in the request
	 * body instead.
	 */
	public final static String URL_LOGIN = "https://sip.login-service.example/app/login.html?agentid=%s&password=%s&imei=%s&mac=%s";
	public final static int LOGIN_SUCCESS = 0;
	/**
	 * Shown as a toast in onCreate when not null; being static, it can be set before this activity
	 * exists.
	 */
	public static String TOAST_TEXT = null;

	@ViewInject(R.id.etUserId)
	private EditText etUserId;
	@ViewInject(R.id.etPassword)
	private EditText etPassword;
	@ViewInject(R.id.tvLogin)
	private TextView tvLogin;
	@ViewInject(R.id.tvFindPwd)
	private TextView tvFindPwd;
	@ViewInject(R.id.lockLayout)
	private LockableLayout lockLayout;

	private String mUserId;
	private String mPassword;

	/**
	 * Created on the thread that builds the activity, so messages sent from doInBackground are
	 * handled here, and msg.what is passed to Utils.toast as a string resource id.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Utils.toast(msg.what);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before the layout is set, so no view is injected and init does not run.
		if (Utils.isRecycled(this))
			return;
		setContentView(R.layout.activity_login);
		// Must follow setContentView so the @ViewInject fields resolve; init uses them right away.
		ViewUtils.inject(this);
		if (Utils.isNotNull(TOAST_TEXT))
			Utils.toast(TOAST_TEXT);
		init();
	}

	private void init() {
		// SIP accounts are removed from the database before any login attempt; the task later
		// calls agent.createSipProfile.
		SipUtils.clearSipAccountsFromDb();

		// With a saved token the login runs without user input, and LoginTask's constructor takes
		// the GET branch.
		if (Utils.isNotNull(Config.getToken())) {
			LoginTask task = new LoginTask();
			task.execute();
		} else {
			Utils.showSoftInput(etUserId);
		}

		tvLogin.setOnClickListener(this);
		tvFindPwd.setOnClickListener(this);
	}

	public static void startActivity(Context context) {
		startActivity(context, null);
	}

	public static void startActivity(Context context, Bundle bundle) {
		Intent intent = new Intent(context, LoginActivity.class);
		if (bundle != null)
			intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvLogin:
			login();
			break;
		case R.id.tvFindPwd:
			FindPwdActivity.startActivity(this);
			break;
		}
	}

	private void login() {
		mPassword = etPassword.getText().toString();
		mUserId = etUserId.getText().toString();

		// The user id is checked first, so with both fields empty only the id warning is shown.
		if (TextUtils.isEmpty(mUserId)) {
			Utils.toast(R.string.wraning_mobile_not_null);
		} else if (TextUtils.isEmpty(mPassword)) {
			Utils.toast(R.string.wraning_pwd_not_null);
		} else {
			// mUserId and mPassword must already be set here because the task's constructor reads
			// them.
			LoginTask task = new LoginTask();
			task.execute();
			Utils.hideSoftInputFromWindow(this, etPassword);
		}

	}

	/**
	 * The request form is fixed when the task is constructed: with no token it is a POST carrying
	 * a JSON "info" body; with a token it is a GET with the token appended.
	 */
	class LoginTask extends AbsAsyncTask {
		LoginTask() {
			if (TextUtils.isEmpty(Config.getToken())) {
				mUrl = String.format(Locale.CHINA, URL_LOGIN,
						Utils.urlEncode(mUserId), "",
						Utils.urlEncode(Config.getIMEI()), Config.getMacEncoded(), "");
				mHttpMethod = HttpRequest.HttpMethod.POST;
				mParams = new RequestParams();
				JSONObject jsonLogin = new JSONObject();
				try {
					jsonLogin.put("agentid", mUserId);
					jsonLogin.put("password", mPassword);
					jsonLogin.put("imei", Config.getIMEI());
				} catch (JSONException e) {
					e.printStackTrace();
					// On a JSON error the constructor stops with mParams holding no "info"
					// parameter.
					return;
				}
				mParams.addBodyParameter("info", jsonLogin.toString());
			} else {
				// The id and password slots stay empty, and the URL-encoded token is added as an
				// extra "token" query parameter.
				mUrl = String.format(Locale.CHINA, URL_LOGIN, "", "", Utils.urlEncode(Config.getIMEI()),
						Config.getMacEncoded()) + "&token=" + Config.getEncodedToken();
				mHttpMethod = HttpRequest.HttpMethod.GET;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The layout stays locked while the request runs; onPostExecute unlocks it on success
			// and on failure.
			lockLayout.lock();
			AgentUtils.clearDatas();
		}

		@Override
		public void doInBackground() {
			super.doInBackground();

			// The do/while(false) lets each failed check break straight to the end with mStatus 1
			// and the login_fail text.
			do {
				// A positive mStatus left by super.doInBackground skips every check and keeps the
				// mInfo already set.
				if (mStatus > 0)
					break;

				if (mData == null) {
					mStatus = 1;
					mInfo = Utils.getString(R.string.login_fail);
					break;
				}
				String token = mData.optString("token", "");
				if (TextUtils.isEmpty(token)) {
					mStatus = 1;
					mInfo = Utils.getString(R.string.login_fail);
					break;
				}
				
				JSONObject jsonAgent = mData.optJSONObject("agent");
				Agent agent = AgentUtils.parseJson(jsonAgent);
				if (agent == null) {
					mStatus = 1;
					mInfo = Utils.getString(R.string.login_fail);
					break;
				}

				// The token is saved only once the reply has both a non-empty token and an agent
				// that AgentUtils could parse.
				Config.setToken(token);

				// 判断是否为同一个坐席登录
				String lastAgentServerIdString = PreferenceUtils.get(
						"LOGGED_AGENT_SERVER_ID", null);
				// A stored agent id that differs from the new agent's server id clears all data
				// through AgentUtils.clearAllDatas; a stored value that is not a number is ignored
				// and nothing is cleared.
				if (Utils.isNotNull(lastAgentServerIdString)) {
					try {
						int lastLoggedAgentServerId = Integer.parseInt(lastAgentServerIdString);
						if (lastLoggedAgentServerId != agent.getServerId()) {
							AgentUtils.clearAllDatas();
						}
					} catch (Exception e) {
					}
				}

				// Stored for the comparison at the next login.
				PreferenceUtils.set("LOGGED_AGENT_SERVER_ID", Integer.toString(agent.getServerId()));

				agent.setIsLogged(true);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				agent.createSipProfile();

				// The toast goes through mHandler because this code runs off the UI thread.
				mHandler.sendEmptyMessage(R.string.login_succes_start_load_datas);
				ContentManager.init(LoginActivity.this.getApplicationContext());
				ContentManager.get().loadDatas();

				// Blocks until the logged agent's SIP state is no longer UNKNOW.
				Utils.waitFor(new Utils.IWaitFor() {

					@Override
					public boolean isSuccess() {
						Agent agent = Agent.getLoggedAgent();
						return agent.getSipState() != Agent.SipState.UNKNOW;
					}
				});
				agent = Agent.getLoggedAgent();
				if (agent.getSipState() == Agent.SipState.ACTIVE) {
				}
				if (agent.isHxLoginSuccess()) {
				}
			} while (false);
		}

		@Override
		public void onPostExecute() {
			super.onPostExecute();
			if (mStatus > 0) {
				// Clearing the token on failure means the next attempt uses the typed credentials
				// instead of the same token.
				Config.setToken(null);
				Utils.toast(mInfo);
			} else {
				LoginActivity.this.finish();
				LeaderActivity.startActivity(LoginActivity.this);
			}
			lockLayout.unlock();
		}
	}
}
