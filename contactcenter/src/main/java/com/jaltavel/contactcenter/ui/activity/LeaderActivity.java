/*
 * The post-login main screen: four tabs (dial, contacts, SMS, settings) in a ViewPager, with
 * footer titles driven by the MODULE_IDS rows. onCreate checks that the app is initialised and an
 * agent is logged in, loads content on a background thread, binds the SIP service into the shared
 * Config.mSipService, starts a socket client, builds the fragments and registers receivers for
 * downloaded updates and call changes. Every tab change goes through setPageTitle, which recolours
 * the titles, attaches the current fragment's MainActivityAdapter if it has one, and lets
 * onUiChanged apply that adapter's header, footer and title overrides. Intent extras choose the
 * starting tab and prefill the dial number, both on creation and on onNewIntent.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.constant.Constant;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.entity.utils.AgentUtils;
import com.jaltavel.contactcenter.entity.utils.CallLogUtils;
import com.jaltavel.contactcenter.socket.SocketClient;
import com.jaltavel.contactcenter.ui.activity.adapter.MainActivityAdapter;
import com.jaltavel.contactcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.fragment.CallLogsFragment;
import com.jaltavel.contactcenter.ui.fragment.ContactFragment;
import com.jaltavel.contactcenter.ui.fragment.DialFragment;
import com.jaltavel.contactcenter.ui.fragment.SettingFragment;
import com.jaltavel.contactcenter.ui.fragment.SmsMsgsFragment;
import com.jaltavel.contactcenter.ui.view.LockableLayout;
import com.jaltavel.contactcenter.utils.Utils;
import com.jaltavel.contactcenter.version.NewVersionPrompt;
import com.jaltavel.contactcenter.version.UpdateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类名称：LeaderActivity
 * 
 */
public class LeaderActivity extends AbsFragmentActivity implements
		View.OnClickListener, MainActivityAdapter.IParent {

	//////////////////////////////////////////////////////////////////////////////////////////////
	static LeaderActivity mInstance;

	public static final String RES_ID_KEY = "resid";
	public static final String NUMBER_KEY = "number";
	
	/**
	 * Each row holds: title string, unfocused icon, focused icon, title TextView id, title
	 * ImageView id, clickable RelativeLayout id. Row order must match the order in initFragments
	 * and the indexes in onClick and getTitleIndex. The array is static and mutable, so onCreate's
	 * change to row 2's title lasts for the whole process.
	 */
	private static int[][] MODULE_IDS = { 
		{ R.string.module_dial, R.drawable.title_dial_unfocused, R.drawable.title_dial_focused, R.id.tvLeftTitle, R.id.ivLeftTitle, R.id.rlLeftTitle },
		{ R.string.module_contact, R.drawable.title_contact_unfocused, R.drawable.title_contact_focused, R.id.tvMiddleLeftTitle, R.id.ivMiddleLeftTitle, R.id.rlMiddleLeftTitle },
		{ R.string.sms, R.drawable.title_msgs_unfocused, R.drawable.title_msgs_focused, R.id.tvMiddleRightTitle, R.id.ivMiddleRightTitle, R.id.rlMiddleRightTitle },
		{ R.string.module_agent_setting, R.drawable.title_setting_unfocused, R.drawable.title_setting_focused, R.id.tvRightTitle, R.id.ivRightTitle, R.id.rlRightTitle } };
	
	/**
	 * Filled from resources in onCreate before init() runs setPageTitle, which paints every title
	 * with them.
	 */
	public static int GRAY, GREEN;

	@ViewInject(R.id.llFooter)
	private LinearLayout llFooter;
	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;
	@ViewInject(R.id.vpModules)
	private ViewPager vpModules;
	@ViewInject(R.id.llCurrentCall)
	private LinearLayout llCurrentCall;
	@ViewInject(R.id.lockLayout)
	private LockableLayout lockLayout;

	private FragmentManager fmManager;
	private DialFragment fragDial;
	private ContactFragment fragContact;
	private SettingFragment fragSetting;
	private SmsMsgsFragment fragSmsMsgs;
	private CallLogsFragment fragCallLogs;

	private CallStateReceiver mCallStateReceiver;

	/**
	 * Position of the selected tab in MODULE_IDS. It starts at 0, so an intent without a resid
	 * extra opens the dial tab.
	 */
	private int mIndex = 0;
	private RelativeLayout[] mRlTitles;
	private ImageView[] mIvTitles;
	private TextView[] mTvTitles;
	private ModulesAdapter mModulesAdapter;
	/**
	 * The current fragment's MainActivityAdapter, or null. When set, it can hide the header and
	 * footer, override the current tab's title and receive soft-input changes.
	 */
	private MainActivityAdapter mAdapter;
	private List<Fragment> mFragments;
	private Fragment mCurrentFragment;

	private DownloadNewVersionSuccessReceiver mDownloadReceiver;
	public NewVersionPrompt mNewVersionPrompt;

	private CheckNewestVersionTask mCNVTask = null;
	/**
	 * Guards against a second concurrent version check. CheckNewestVersionTask.onPostExecute
	 * clears it.
	 */
	private boolean isCNVTaskExecuting = false;

	private Agent mAgent;

	private SocketClient mSocketClient;

	/**
	 * Service执行状态回调
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Config.mSipService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Config.mSipService = ISipService.Stub.asInterface(service);
			
			// The UNSET default means a RemoteException leaves the agent's state unchanged,
			// because UNSET is filtered out below.
			int state = Agent.AgentState.UNSET.getValue();
			try {
				state = Config.mSipService.getAgentState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Agent.AgentState aState = Agent.AgentState.valueOf(state);
			// mAgent is assigned in onCreate before bindService is called, so it is set by the
			// time this callback runs.
			if (aState != Agent.AgentState.UNSET)
				mAgent.setAgentState(aState);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without initialisation the screen hands over to the welcome screen. It returns before
		// any bind, socket or receiver is created, which is why onDestroy null-checks them.
		if (Config.mIsInited == null){
			finish();
			WelcomeActivity.startActivity(this);
			return;
		}
		
		Utils.printTime();
		//加载本地联系人数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentManager cm = ContentManager.get();
				if(!cm.mLoadDatasCompleted){
					cm.loadDatas();
					sendBroadcast(new Intent("com.jaltavel.contactcenter.action.ACTION_CONTENT_LOAD_COMPLETE"));
				}
			}
		}).start();
		
		if (Config.isDjwDebug())
			MODULE_IDS[2][0] = R.string.module_yunxunhu;
		mAgent = Agent.getLoggedAgent();
		if (mAgent == null) {
			finish();
			WelcomeActivity.startActivity(this);
			return;
		}
		
		// Setting the package restricts the action-based intent to this app's own service.
		Intent serviceIntent = new Intent("com.normetix.service.SipService");
		serviceIntent.setPackage(getPackageName());
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		mSocketClient = new SocketClient(Constant.HOST_IP, Constant.HOST_PORT, getApplicationContext());
		mSocketClient.startThread();

		setContentView(R.layout.activity_leader);
		ViewUtils.inject(this);

		// Sized 4 to match the four MODULE_IDS rows. Adding a module means changing both.
		mIvTitles = new ImageView[4];
		mTvTitles = new TextView[4];
		mRlTitles = new RelativeLayout[4];
		for (int i = 0; i < MODULE_IDS.length; i++) {
			mIvTitles[i] = (ImageView) findViewById(MODULE_IDS[i][4]);
			mTvTitles[i] = (TextView) findViewById(MODULE_IDS[i][3]);
			mRlTitles[i] = (RelativeLayout) findViewById(MODULE_IDS[i][5]);
			mRlTitles[i].setOnClickListener(this);
			mRlTitles[i].setOnTouchListener(mRlTitleOnTouchListener);
		}
		// A limit of length - 1 (3) keeps all four pages alive, so switching tabs never recreates
		// a fragment.
		vpModules.setOffscreenPageLimit(MODULE_IDS.length - 1);

		initFragments();

		GRAY = Utils.getColor(R.color.gray);
		GREEN = Utils.getColor(R.color.green);

		mDownloadReceiver = new DownloadNewVersionSuccessReceiver();
		mCallStateReceiver = new CallStateReceiver();
		
		// false: the automatic check at startup shows no "already newest" toast.
		executeCheckNewestVersionTask(false);
		
		// Watches layout changes to detect the soft keyboard from height differences; see
		// SoftInputVisibleChangeListener.
		lockLayout.getViewTreeObserver().addOnGlobalLayoutListener(new SoftInputVisibleChangeListener());
		chHeader.enableCheckIsValidForCall();
		llCurrentCall.setOnClickListener(this);
		
		// Set only after setup succeeds and cleared in onDestroy, so reBindISipService reaches
		// only a live, fully built screen.
		mInstance = this;

		// Must run last: it needs the fragments and title arrays built above.
		init();
		
		Utils.printTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current-call bar follows refreshStatus. Right after onCreate, Config.mSipService can
		// still be null because binding is asynchronous.
		if (AgentUtils.refreshStatus(Config.mSipService)) {
			llCurrentCall.setVisibility(View.VISIBLE);
		} else {
			llCurrentCall.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDownloadReceiver != null) {
			mDownloadReceiver.unregister();
		}
		if (mCallStateReceiver != null) {
			mCallStateReceiver.unRegister();
		}
		if (mSocketClient != null) {
			mSocketClient.stopThread();
		}
		mInstance = null;
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so init() reads the new extras instead of the ones from
		// creation.
		setIntent(intent);
		init();
	}

	private void init() {
		// Without a resid extra, the current tab is kept. For example, resid =
		// R.string.module_contact matches row 1 and opens the contacts page.
		int resId = getIntent().getIntExtra(RES_ID_KEY, MODULE_IDS[mIndex][0]);
		switchToRes(resId);
		
		String number = getIntent().getStringExtra(NUMBER_KEY);
		// A number only prefills the dial fragment. Opening the dial tab itself depends on resid.
		if (Utils.isNotNull(number)) {
			fragDial.setNumber(number);
		}
	}

	/**
	 * 初始化各模块Fragment，并把Fragment添加到mFragments中。
	 */
	private void initFragments() {
		// List order defines page positions and must follow MODULE_IDS rows: dial 0, contacts 1,
		// SMS 2, settings 3.
		mFragments = new ArrayList<Fragment>();

		fragDial = new DialFragment();
		mFragments.add(fragDial);

		fragContact = new ContactFragment();
		mFragments.add(fragContact);

		fragSmsMsgs = new SmsMsgsFragment();
		mFragments.add(fragSmsMsgs);
		
		fragSetting = new SettingFragment();
		mFragments.add(fragSetting);

		fmManager = getSupportFragmentManager();
		mModulesAdapter = new ModulesAdapter(fmManager);
		vpModules.setAdapter(mModulesAdapter);
		vpModules.setOnPageChangeListener(new ModulesPagerListener());
	}

	/**
	 * 滑动到指定RES_ID的ITEM
	 * 
	 * @param resId
	 */
	private void switchToRes(int resId) {
		// Linear search for the row whose title string equals resId; the row index is the page
		// position.
		int i = 0, len = MODULE_IDS.length;
		for (; i < len; i++)
			if (MODULE_IDS[i][0] == resId)
				break;

		// setPageTitle is called directly because ViewPager fires onPageSelected only when the
		// item actually changes, for example not on the first init at index 0.
		vpModules.setCurrentItem(i, false);
		setPageTitle(i);
	}

	/**
	 * 设置当前页的标题文字与图标
	 * 
	 * @param i
	 */
	private void setPageTitle(int i) {
		// All titles are reset to unfocused and gray, then only the selected one is repainted
		// focused and green.
		mIndex = i;
		for (int j = 0; j < MODULE_IDS.length; j++) {
			mIvTitles[j].setImageResource(MODULE_IDS[j][1]);
			mTvTitles[j].setTextColor(GRAY);
			mTvTitles[j].setText(MODULE_IDS[j][0]);
		}
		mIvTitles[mIndex].setImageResource(MODULE_IDS[mIndex][2]);
		mTvTitles[mIndex].setTextColor(GREEN);

		// Fragments implementing IContainer supply their own adapter. Any other fragment detaches
		// the previous one so its overrides stop applying.
		mCurrentFragment = mFragments.get(i);
		if (mCurrentFragment instanceof MainActivityAdapter.IContainer) {
			setAdapter(((MainActivityAdapter.IContainer) mCurrentFragment).getAdapter());
		} else {
			removeAdapter();
		}

		onUiChanged();
	}

	/**
	 * 启动LeaderActivity
	 * 
	 * @param context
	 * @param resId
	 */
	public static void startActivity(Context context, int resId) {
		// Wraps the tab's title string id under RES_ID_KEY; init() maps it back to a page through
		// switchToRes.
		Bundle bundle = new Bundle();
		bundle.putInt(RES_ID_KEY, resId);
		startActivity(context, bundle);
	}
	
	/**
	 * 启动LeaderActivity加入参数
	 * 
	 * @param context
	 * @param bundle
	 */
	public static void startActivity(Context context, Bundle bundle) {
		Intent intent = new Intent(context, LeaderActivity.class);
		// A null bundle gives a plain launch, which keeps the current tab or defaults to dial.
		if(bundle != null)
			intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * 启动LeaderActivity
	 * 
	 * @param context
	 */
	public static void startActivity(Context context) {
		// Opens on the dial tab, row 0.
		startActivity(context, MODULE_IDS[0][0]);
	}

	@Override
	public void onClick(View v) {
		int title_id = v.getId();
		// Starting from mIndex means an unmatched view id causes no page change.
		int i = mIndex;
		switch (title_id) {
		case R.id.llCurrentCall:
			openCallActivity();
			break;

		case R.id.rlLeftTitle:
			i = 0;
			// Tapping the dial title also notifies the current adapter, even when dial is already
			// selected.
			if (mAdapter != null)
				mAdapter.onMyTitleClick(0);
			break;

		case R.id.rlMiddleLeftTitle:
			i = 1;
			break;

		case R.id.rlMiddleRightTitle:
			i = 2;
			break;

		case R.id.rlRightTitle:
			i = 3;
			break;
		}
		
		// The page change triggers ModulesPagerListener.onPageSelected, which updates the titles
		// and the adapter.
		if (i != mIndex) {
			vpModules.setCurrentItem(i);
		}
	}

	/** 打开通话中Activity
	 */
	private void openCallActivity(){
		Intent intent = new Intent(this, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is_return", true);
        try {
            // If the service call throws, CallActivity is still started, just without call_info.
            intent.putExtra("call_info", Config.mSipService.getActiveCallInProgress());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			
			// Back on the dial tab sends the user to the home screen instead of finishing, so the
			// activity stays alive. On any other tab it returns to dial. Returning true consumes
			// the key.
			if (mIndex == 0) {
				Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);  
				homeIntent.putExtra("GOHOME", "GOHOME");
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
				homeIntent.addCategory(Intent.CATEGORY_HOME);  
				startActivity(homeIntent);
			} else {
				vpModules.setCurrentItem(0);
			}
			
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/* 根据按钮点击的RelativeLayout ID获取标题游标 */
	private int getTitleIndex(int rlResId) {
		// Unknown ids return mIndex, which the touch listener treats as the selected tab and
		// leaves alone.
		int index = mIndex;

		switch (rlResId) {
		case R.id.rlLeftTitle:
			index = 0;
			break;

		case R.id.rlMiddleLeftTitle:
			index = 1;
			break;

		case R.id.rlMiddleRightTitle:
			index = 2;
			break;

		case R.id.rlRightTitle:
			index = 3;
			break;

		default:
			break;
		}

		return index;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 769: {
			// Request 769 with result code 0 logs the agent out.
			if (resultCode == 0) {
				logout();
			}
			break;
		}
		}
	}

	private void logout() {
		// Steps: clear the token, open the login screen, remove the SIP accounts, mark the agent
		// logged out, clear cached content, then close this screen.
		Config.setToken(null);
		LoginActivity.startActivity(this);
		Utils.toast(R.string.logout_success);

		try {
			// Not bound (before the bind completes or after a disconnect): the login screen
			// clears the accounts.
			if (Config.mSipService != null) {
				Config.mSipService.removeAllAccounts();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		Agent agent = Agent.getLoggedAgent();
		if (agent != null) {
			agent.setIsLogged(false);
		}
		
		ContentManager.clear();
		
		finish();
	}

	/**
	 * synchronized together with the flag, so repeated calls start at most one task until
	 * onPostExecute resets it.
	 */
	private synchronized void executeCheckNewestVersionTask(boolean toast) {
		if (!isCNVTaskExecuting) {
			mCNVTask = new CheckNewestVersionTask(toast);
			mCNVTask.execute();
			isCNVTaskExecuting = true;
		}
	}
	
	@Override
	public void setAdapter(MainActivityAdapter adapter) {
		// Giving the adapter this parent lets it call back into onUiChanged and onChildTitleClick.
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.setParent(this);
	}

	@Override
	public void onUiChanged() {
		// With no adapter, header and footer are always shown. With one, each is hidden or shown
		// as the adapter asks.
		if (mAdapter == null) {
			llFooter.setVisibility(View.VISIBLE);
			chHeader.setVisibility(View.VISIBLE);
		} else {
			if (mAdapter.hideFooter())
				llFooter.setVisibility(View.GONE);
			else
				llFooter.setVisibility(View.VISIBLE);

			if (mAdapter.hideHeader())
				chHeader.setVisibility(View.GONE);
			else
				chHeader.setVisibility(View.VISIBLE);

			int titleIvResId, titleTvResId;

			titleIvResId = mAdapter.getTitleIvResId();
			titleTvResId = mAdapter.getTitleTvResId();

			// A zero resource id means the adapter keeps the default icon or text set by
			// setPageTitle.
			if (titleIvResId != 0)
				mIvTitles[mIndex].setImageResource(titleIvResId);
			if (titleTvResId != 0)
				mTvTitles[mIndex].setText(titleTvResId);
		}
	}

	@Override
	public void removeAdapter() {
		// Detaches the old adapter before dropping it, so it stops calling back into this
		// activity.
		if (mAdapter != null)
			mAdapter.removeParent();
		mAdapter = null;
	}

	@Override
	public void onChildTitleClick(int position) {
		// Only child position 1 has an effect: it moves to the contacts page.
		if (position == 1)
			vpModules.setCurrentItem(1);
	}

	/**
	 * 各模块适配器Fragment Adapter
	 */
	private class ModulesAdapter extends FragmentPagerAdapter {

		public ModulesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return MODULE_IDS.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragments built in initFragments instead of creating new ones per
			// position.
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return Utils.getString(MODULE_IDS[position][0]);
		}
	}

	private class ModulesPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			setPageTitle(index);
			// Leaving the dial page hides its soft keyboard if it was showing.
			if(index != 0 && fragDial.isSoftInputShowing()){
				Utils.hideSoftInputFromWindow(LeaderActivity.this, fragDial.getDialNumberEditText());
			}
		}
	}

	/**
	 * 下载成功的广播接收者。
	 */
	private class DownloadNewVersionSuccessReceiver extends BroadcastReceiver {
		private DownloadNewVersionSuccessReceiver() {
			// Registering in the constructor means that creating the receiver registers it.
			// onDestroy unregisters it through unregister().
			registerReceiver(this, new IntentFilter(
					"com.jaltavel.contactcenter.action.ACTION_DOWNLOAD_NEW_VERSION_SUCCESS"));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.jaltavel.contactcenter.action.ACTION_DOWNLOAD_NEW_VERSION_SUCCESS".equals(intent
					.getAction())) {
				String apk_path = intent.getExtras().getString("storage_path", null);
				// A main screen made after the download began (e.g. after a new login) has no prompt;
				// the notification still offers the install.
				if(!TextUtils.isEmpty(apk_path) && mNewVersionPrompt != null){
					mNewVersionPrompt.changeToInstallView(apk_path);
					// Locks the layout with the prompt showing the install view for the downloaded
					// package.
					lockLayout.lock(mNewVersionPrompt);
				}
			}
		}

		public void unregister() {
			unregisterReceiver(this);
		}
	}

	/**
	 * APP是否有新版本，需要更新的任务。
	 */
	private class CheckNewestVersionTask extends
			com.jaltavel.contactcenter.version.CheckNewestVersionTask {
		// 是否在APP已经是最新版本时提示
		private boolean mToast;

		CheckNewestVersionTask(boolean toast) {
			mToast = toast;
		}

		@Override
		public void onPostExecute() {
			super.onPostExecute();
			// Cleared before handling the result so a later check can start even if the update
			// dialog is still open.
			isCNVTaskExecuting = false;
			if (null != mVersion
					&& mVersion.getVersionCode() > Config.getVersionCode()) {
				UpdateManager updateManager = new UpdateManager(
						LeaderActivity.this);
				updateManager.checkUpdateInfo(mVersion);
			} else if (mToast) {
				Utils.toast(R.string.no_newer_version);
			}
		}
	}

	private class CallStateReceiver extends BroadcastReceiver {
		CallStateReceiver() {
			// Registers itself on construction like the download receiver. onDestroy calls
			// unRegister().
			registerReceiver(this,
					new IntentFilter("com.normetix.service.CALL_CHANGED"));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.normetix.service.CALL_CHANGED".equals(intent.getAction())) {
				if (AgentUtils.refreshStatus(Config.mSipService)) {
					llCurrentCall.setVisibility(View.VISIBLE);
				} else {
					llCurrentCall.setVisibility(View.GONE);
				}
				// A finished call becomes a call log
				SipCallSession call = intent.getParcelableExtra("call_info");
				if (call != null && call.getCallState() == 6) {
					CallLog callLog = CallLogUtils.parseSipCallSession(call, true, false);
					if (callLog != null) {
						// The package is set so only this app's receivers get the new call log.
						sendBroadcast(new Intent(ContentManager.ACTION_NEW_CALL_LOG).setPackage(getPackageName())
								.putExtra("CallLog", callLog));
					}
				}
			}
		}

		public void unRegister() {
			unregisterReceiver(this);
		}
	}

	class SoftInputVisibleChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			if (mAdapter != null) {
				// Height taken from the content by the keyboard. For example, root 1920 and
				// lockLayout 1100 give 820, which is over 100, so the adapter hears "visible". It
				// is checked only while an adapter is attached.
				int heightDiff = lockLayout.getRootView().getHeight()
						- lockLayout.getHeight();
				
				if (heightDiff > 100) {
					mAdapter.onSoftInputVisibleChanged(true);
				} else {
					mAdapter.onSoftInputVisibleChanged(false);
				}
			}
		}

	}
	
	private View.OnTouchListener mRlTitleOnTouchListener = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int index = getTitleIndex(v.getId());
			// Only unselected titles react. Press shows the focused icon in green. Release or
			// cancel restores unfocused gray. Other actions such as a move keep the focused
			// defaults.
			if (index != mIndex) {
				int imgId = MODULE_IDS[index][2];
				int colorId = R.color.green;
				switch (event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
					imgId = MODULE_IDS[index][2];
					colorId = R.color.green;
					break;
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					imgId = MODULE_IDS[index][1];
					colorId = R.color.gray;
					break;
				}
				mIvTitles[index].setImageResource(imgId);
				mTvTitles[index].setTextColor(Utils.getColor(colorId));
			}
			// Returning false leaves the event unconsumed, so onClick still fires.
			return false;
		}
	};
	
	void reBindSipService(){
		// Same binding as onCreate, reusing mServiceConnection so Config.mSipService is filled
		// again when the bind completes.
		Intent serviceIntent = new Intent("com.normetix.service.SipService");
		serviceIntent.setPackage(getPackageName());
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public static void reBindISipService(){
		// Static entry point for other code. It does nothing when no LeaderActivity is live.
		if(mInstance != null)
			mInstance.reBindSipService();
	}
}
