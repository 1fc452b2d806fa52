/*
 * Logs an agent in, either with the agent ID and password typed into the form or, on launch, with
 * a token saved by an earlier login, and then opens HomeActivity. LoginTask does the work: its
 * constructor picks a POST with credentials or a GET with the saved token, and doInBackground
 * parses the reply. On a valid reply it stores the token and the agent's server ID, creates the
 * SIP profile and waits for SIP registration. The form stays locked while the task runs, and
 * LoginHandler carries messages from the worker thread back to the main thread.
 */
package com.jaltavel.callcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.utils.AgentUtils;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.task.AbsAsyncTask;
import com.jaltavel.callcenter.ui.activity.base.AbsActivity;
import com.jaltavel.callcenter.ui.view.LockableLayout;
import com.jaltavel.callcenter.utils.PreferenceUtils;
import com.jaltavel.callcenter.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends AbsActivity implements View.OnClickListener {
    /**
     * The message value LoginHandler treats as success; it finishes this activity and opens
     * HomeActivity, while any other value is shown as a toast.
     */
    public static final int LOGIN_SUCCESS = 0;
    /**
     * Passed with SIP_REGISTER_INTERVAL to Utils.waitFor as the wait settings for SIP registration
     * after login.
     */
    private static final int SIP_REGISTER_TIMES = 30;
    private static final long SIP_REGISTER_INTERVAL = 1000;
    /**
     * The two %s slots take the encoded MAC and then the token; a form login puts an empty string
     * in the token slot, so its URL ends in token=.
     */
    public static final String URL_LOGIN = "https://api.callcenter.example/index.php/TUser/checkLoginApi/?mac=%s&token=%s";
    @ViewInject(R.id.etUserId)
    private EditText etUserId;
    @ViewInject(R.id.etPassword)
    private EditText etPassword;
    @ViewInject(R.id.tvLogin)
    private TextView tvLogin;
    @ViewInject(R.id.lockLayout)
    private LockableLayout lockLayout;
    private LoginHandler mLoginHandler;
    /**
     * login() sets this and mUserId from the form before it builds a LoginTask, because the
     * LoginTask constructor reads both to choose its request.
     */
    private String mPassword;
    private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, view injection and init run only when Utils.isRecycled returns false;
        // otherwise the activity is left with no content.
        if (!Utils.isRecycled(this)) {
            setContentView(R.layout.activity_login);
            ViewUtils.inject(this);
            init();
        }
    }

    private void init() {
        SipUtils.clearSipAccountsFromDb();  // 清除数据库中的SIP账号
        mLoginHandler = new LoginHandler(this);
        // With a saved token the task starts at once, before login() has read the form, so the
        // constructor's choice of request rests on the saved token.
        if (Utils.isNotNull(Config.getToken())) {
            // 之前登录过，自动登录
            new LoginTask().execute();
        } else {
            Utils.showSoftInput(etUserId);
        }
        tvLogin.setOnClickListener(this);
    }

    /**
     * 启动登录界面
     *
     * @param context 上下文
     */
    public static void startActivity(Context context) {
        startActivity(context, null);
    }

    /**
     * 启动登录界面
     *
     * @param context 上下文
     * @param bundle  启动登录界面携带的信息
     */
    public static void startActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLogin:
                login();
                break;
            default:
                break;
        }
    }

    /**
     * 进行登录
     */
    private void login() {
        mPassword = etPassword.getText().toString();
        mUserId = etUserId.getText().toString();
        // Both fields must be filled; if either is empty a warning toast is shown and no request
        // is sent.
        if (Utils.isNull(mPassword) || Utils.isNull(mUserId)) {
            Utils.toast(R.string.wraning_mobile_pwd_not_null);
            return;
        }

        new LoginTask().execute();
        // The keyboard is hidden after the task starts, so the locked form stays clear while the
        // request runs.
        Utils.hideSoftInputFromWindow(this, etPassword);
    }

    /**
     * 登录handler
     *
     * @params activity:Activity
     */
    private static class LoginHandler extends Handler {
        /**
         * This is the activity passed from init(); handleMessage finishes it and starts
         * HomeActivity from it.
         */
        private LoginActivity mActivity;

        private LoginHandler(LoginActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // For any value other than LOGIN_SUCCESS, msg.what is used as a string resource ID.
            // doInBackground posts R.string.sip_register_fail this way, and the handler shows it
            // as a toast on the thread that created it in init().
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    mActivity.finish();
                    HomeActivity.startActivity(mActivity);
                    break;

                default:
                    Utils.toast(msg.what);
                    break;
            }
        }
    }

    /**
     * 发送登录请求
     */
    class LoginTask extends AbsAsyncTask {
        /**
         * Choosing the request when the task is built means mUserId must already be set. Example:
         * a launch with a saved token and nothing typed takes the GET branch, which sends the
         * saved token in the URL. A typed login POSTs the agent ID, password and IMEI as one JSON
         * string in the info body parameter.
         */
        LoginTask() {
            // HTTP请求
            // Credentials typed into the form (read by login()) go before a saved token.
            if (Utils.isNotNull(mUserId) || Utils.isNull(Config.getToken())) {
                mUrl = String.format(Locale.CHINA, URL_LOGIN, Config.getMacEncoded(), "");
                mHttpMethod = HttpRequest.HttpMethod.POST;
                mParams = new RequestParams();
                JSONObject jsonLogin = new JSONObject();
                try {
                    jsonLogin.put("agentid", mUserId);
                    jsonLogin.put("password", mPassword);
                    jsonLogin.put("imei", Config.getIMEI());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If building the JSON fails, the constructor returns with mParams created but
                    // no info parameter added.
                    return;
                }

                mParams.addBodyParameter("info", jsonLogin.toString());
            } else {
                mUrl = String.format(Locale.CHINA, URL_LOGIN, Config.getMacEncoded(), Config.getEncodedToken());
                mHttpMethod = HttpRequest.HttpMethod.GET;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The layout stays locked until onPostExecute unlocks it, on both the success path and
            // the failure path.
            lockLayout.lock();
        }

        @Override
        protected Void doInBackground(Void... params) {
            super.doInBackground(params);

            // If mStatus is already positive after the base call, parsing is skipped and
            // onPostExecute shows the existing mInfo.
            if (mStatus > 0) {
                return null;
            }

            JSONObject jsonResult = null;
            try {
                jsonResult = new JSONObject(mData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonResult == null) {
                mStatus = 1;
                mInfo = Utils.getString(R.string.login_fail);
            } else {
                String token = jsonResult.optString("token", "");
                // A missing or empty token field counts as a failed login, the same as a body that
                // is not valid JSON.
                if (Utils.isNull(token)) {
                    mStatus = 1;
                    mInfo = Utils.getString(R.string.login_fail);
                } else {
                    JSONObject jsonAgent = jsonResult.optJSONObject("agent");
                    final Agent agent = AgentUtils.parseJson(jsonAgent);
                    // When the agent object does not parse, the token is not saved either, so the
                    // next launch does not try to log in automatically.
                    if (agent == null) {
                        mStatus = 1;
                        mInfo = Utils.getString(R.string.login_fail);
                    } else {
                        // The token is saved before the SIP steps, so a later launch takes the
                        // automatic path in init() even if SIP registration then fails.
                        Config.setToken(token);

                        // Example: if the stored value is "12" and the new agent's server ID is
                        // 15, all data is cleared and "15" is then stored; if the stored ID is 12
                        // again, nothing is cleared.
                        String lastAgentServerIdString = PreferenceUtils.get("LOGGED_AGENT_SERVER_ID", null);
                        if (Utils.isNotNull(lastAgentServerIdString)) {
                            // 上次登录过代理
                            try {
                                // A stored value that is not an integer is ignored without
                                // clearing any data, and the store below then overwrites it.
                                int lastLoggedAgentServerId = Integer.parseInt(lastAgentServerIdString);
                                if (lastLoggedAgentServerId != agent.getServerId()) {
                                    // 上次登录的代理和这次不是同一个代理，清除全部数据
                                    AgentUtils.clearAllDatas();
                                }
                            } catch (Exception e) {
                            }
                        }

                        PreferenceUtils.set("LOGGED_AGENT_SERVER_ID", Integer.toString(agent.getServerId()));

                        try {
                            // The worker thread pauses one second before the agent is marked as
                            // logged in and its SIP profile is created; an interrupt only prints
                            // the stack trace.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        agent.setIsLogged(true);
                        agent.createSipProfile();
                        // 等待SIP账号注册成功
                        Utils.waitFor(new Utils.IWaitFor() {
                            @Override
                            public boolean isSuccess() {
                                // The condition reads the agent through Agent.getLoggedAgent(),
                                // not the local agent, and holds as soon as the SIP state leaves
                                // UNKNOW, whatever the new state is.
                                Agent agent = Agent.getLoggedAgent();
                                return (agent.getSipState() != Agent.SipState.UNKNOW);
                            }
                        }, SIP_REGISTER_TIMES, SIP_REGISTER_INTERVAL);
                        // Only ACTIVE counts as registered: a state that stayed UNKNOW through the
                        // wait, or moved to any other state, posts sip_register_fail to the
                        // handler.
                        if (Agent.getLoggedAgent().getSipState() != Agent.SipState.ACTIVE) {
                            mLoginHandler.sendEmptyMessage(R.string.sip_register_fail);
                            return null;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A positive mStatus shows mInfo; any other status finishes this activity and opens
            // HomeActivity.
            if (mStatus > 0) {
                Utils.toast(mInfo);
            } else {
                finish();
                HomeActivity.startActivity(LoginActivity.this);
            }

            lockLayout.unlock();
        }
    }
}
