/*
 * Shows the main screen: eight modules in a ViewPager under a three-slot title bar that lists the
 * current module and its neighbours. Each row of MODULE_IDS gives a module's title string, its
 * unfocused icon and its focused icon. The row order must match the order of the fragments in
 * mFragments. mIndex holds the current module; setPageTitle sets it when the page changes, and the
 * touch listener, onClick and getTitleIndex use it to map each title slot to a module. Launch
 * extras pick the starting module and a number to dial. Without initialization or a logged-in
 * agent, the screen redirects to WelcomeActivity.
 */
package com.jaltavel.callcenter.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.callcenter.ui.component.CcHeader;
import com.jaltavel.callcenter.ui.fragment.AboutFragment;
import com.jaltavel.callcenter.ui.fragment.CallLogsFragment;
import com.jaltavel.callcenter.ui.fragment.ContactFragment;
import com.jaltavel.callcenter.ui.fragment.ContactFragment2;
import com.jaltavel.callcenter.ui.fragment.DialFragment;
import com.jaltavel.callcenter.ui.fragment.NoticeFragment;
import com.jaltavel.callcenter.ui.fragment.RecordFragment;
import com.jaltavel.callcenter.ui.fragment.SettingFragment;
import com.jaltavel.callcenter.ui.fragment.StateFragment;
import com.jaltavel.callcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面
 */
public class MainActivity extends AbsFragmentActivity implements View.OnClickListener {
    /**
     * These intent extras are read by init(): RES_ID_KEY carries a module's title string ID, and
     * NUMBER_KEY carries a number to fill into the dial module.
     */
    public static final String RES_ID_KEY = "resid";
    public static final String NUMBER_KEY = "number";
    // 其中第一个元素为该模块标题的资源ID，第二个元素为该模块没有获得焦点的图标资源ID，第三个元素为该模块获得焦点的图标资源ID
    private static final int[][] MODULE_IDS = {
            {R.string.module_dial, R.drawable.title_dial_unfocused, R.drawable.title_dial_focused},
            {R.string.module_contact, R.drawable.title_contact_unfocused, R.drawable.title_contact_focused},
            {R.string.module_calllog, R.drawable.title_calllog_unfocused, R.drawable.title_calllog_focused},
            {R.string.module_notice, R.drawable.title_notice_unfocused, R.drawable.title_notice_focused},
            {R.string.module_agent_setting, R.drawable.title_setting_unfocused, R.drawable.title_setting_focused},
            {R.string.module_state, R.drawable.title_state_unfocused, R.drawable.title_state_focused},
            {R.string.module_record, R.drawable.title_record_unfocused, R.drawable.title_record_focused},
            {R.string.module_about, R.drawable.title_about_unfocused, R.drawable.title_about_focused}
    };
    /**
     * The left, middle and right slots show three adjacent modules. setPageTitle fills them, and
     * getTitleIndex maps a slot back to the module index it shows.
     */
    @ViewInject(R.id.rlLeftTitle)
    private RelativeLayout rlLeftTitle;
    @ViewInject(R.id.rlMiddleTitle)
    private RelativeLayout rlMiddleTitle;
    @ViewInject(R.id.rlRightTitle)
    private RelativeLayout rlRightTitle;
    @ViewInject(R.id.ivLeftTitle)
    private ImageView ivLeftTitle;
    @ViewInject(R.id.ivMiddleTitle)
    private ImageView ivMiddleTitle;
    @ViewInject(R.id.ivRightTitle)
    private ImageView ivRightTitle;
    @ViewInject(R.id.tvLeftTitle)
    private TextView tvLeftTitle;
    @ViewInject(R.id.tvMiddleTitle)
    private TextView tvMiddleTitle;
    @ViewInject(R.id.tvRightTitle)
    private TextView tvRightTitle;
    @ViewInject(R.id.vpModules)
    private ViewPager vpModules;
    @ViewInject(R.id.chHeader)
    private CcHeader chHeader;
    /**
     * Position i holds the fragment for row i of MODULE_IDS, so both lists must keep the same
     * order and length.
     */
    private List<Fragment> mFragments;
    private ModulesAdapter mModulesAdapter;
    private FragmentManager fmManager;
    /**
     * The index of the module shown; it starts at the dial module, row 0.
     */
    private int mIndex = 0;
    private DialFragment fragDial;
    private ContactFragment fragContact;
    private ContactFragment2 fragContact2;
    private CallLogsFragment fragCallLogs;
    private NoticeFragment fragNotice;
    private SettingFragment fragSetting;
    private StateFragment fragState;
    private RecordFragment fragRecord;
    private AboutFragment fragAbout;
    /**
     * Gives press feedback on a title slot. While a slot for a module other than the current one
     * is pressed, it shows the focused icon in green, and on release or cancel it goes back to the
     * unfocused icon in gray.
     */
    private View.OnTouchListener mRlTitleOnTouchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index = getTitleIndex(v.getId());
            // The slot for the current module is skipped, so its green highlight stays while it is
            // pressed.
            if (index != mIndex) {
                // These values are the defaults for actions other than down, up and cancel, such
                // as moves, so a move keeps the pressed look.
                int ivResId = MODULE_IDS[index][2];
                int colorResId = R.color.green;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ivResId = MODULE_IDS[index][2];
                        colorResId = R.color.green;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ivResId = MODULE_IDS[index][1];
                        colorResId = R.color.gray;
                        break;
                    default:
                        break;
                }
                switch (v.getId()) {
                    case R.id.rlLeftTitle:
                        ivLeftTitle.setImageResource(ivResId);
                        tvLeftTitle.setTextColor(Utils.getColor(colorResId));
                        break;
                    case R.id.rlMiddleTitle:
                        ivMiddleTitle.setImageResource(ivResId);
                        tvMiddleTitle.setTextColor(Utils.getColor(colorResId));
                        break;
                    case R.id.rlRightTitle:
                        ivRightTitle.setImageResource(ivResId);
                        tvRightTitle.setTextColor(Utils.getColor(colorResId));
                        break;
                    default:
                        break;
                }
            }

            // Returning false leaves the event unconsumed, so the slot's click listener still gets
            // the tap.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Config is not initialized, this screen closes and the welcome screen opens with
        // next_step set to 1. The original extras go along with it, so a requested module or
        // number is carried forward.
        if (Config.mIsInited == null) {
            // 未初始化，启动欢迎界面，并指定下一步
            finish();
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("next_step", 1);
            WelcomeActivity.startActivity(this, bundle);
        } else if (Agent.getLoggedAgent() == null) {
            // 还没有登录代理，回到欢迎界面
            finish();
            // This path starts WelcomeActivity without passing on this intent's extras.
            WelcomeActivity.startActivity(this);
        } else {
            // The order matters: injection must come before the listeners are set, and
            // initFragments must run before init, which uses the pager adapter and fragDial.
            setContentView(R.layout.activity_main);
            ViewUtils.inject(this);
            rlMiddleTitle.setOnClickListener(this);
            rlLeftTitle.setOnClickListener(this);
            rlRightTitle.setOnClickListener(this);
            rlLeftTitle.setOnTouchListener(mRlTitleOnTouchListener);
            rlMiddleTitle.setOnTouchListener(mRlTitleOnTouchListener);
            rlRightTitle.setOnTouchListener(mRlTitleOnTouchListener);
            initFragments();
            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAgentState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is replaced before init() runs, so init() reads the new extras instead of
        // those from the first launch.
        setIntent(intent);
        init();
    }

    private void init() {
        // With no RES_ID_KEY extra, the default is the current module's title, so the page stays
        // where it is. Example: when mIndex is 3, the default is module_notice.
        int resId = getIntent().getIntExtra(RES_ID_KEY, MODULE_IDS[mIndex][0]);
        switchToRes(resId);
        // 设置拨号号码
        String number = getIntent().getStringExtra(NUMBER_KEY);
        if (Utils.isNotNull(number)) {
            fragDial.setNumber(number);
        }
    }

    private void initFragments() {
        mFragments = new ArrayList<>();
        fragDial = new DialFragment();
        mFragments.add(fragDial);
        fragContact2 = new ContactFragment2();
        mFragments.add(fragContact2);
        fragCallLogs = new CallLogsFragment();
        mFragments.add(fragCallLogs);
        fragNotice = new NoticeFragment();
        mFragments.add(fragNotice);
        fragSetting = new SettingFragment();
        // The setting and state positions each hold their own AboutFragment instance.
        mFragments.add(new AboutFragment());  // 设置模块暂用AboutFragment
        fragState = new StateFragment();
        mFragments.add(new AboutFragment());  // 状态模块暂用AboutFragment
        fragRecord = new RecordFragment();
        mFragments.add(fragRecord);
        fragAbout = new AboutFragment();
        mFragments.add(fragAbout);
        fmManager = getSupportFragmentManager();
        mModulesAdapter = new ModulesAdapter(fmManager);
        vpModules.setAdapter(mModulesAdapter);
        // Every page change goes through ModulesPagerListener to setPageTitle, which keeps mIndex
        // and the title bar in step with the pager.
        vpModules.setOnPageChangeListener(new ModulesPagerListener());
    }

    private void switchToRes(int resId) {
        int index = 0;
        int length = MODULE_IDS.length;
        // A linear search for the row whose title string ID is resId; resId is expected to be one
        // of the first-column values in MODULE_IDS.
        for (; index < length; index++) {
            if (MODULE_IDS[index][0] == resId) {
                break;
            }
        }

        // The page jumps without scrolling, and setPageTitle is called directly so the title bar
        // is set even when the page index does not change, as at row 0 on first display.
        vpModules.setCurrentItem(index, false);
        setPageTitle(index);
    }

    /**
     * 根据指定的CurrentItem来设置标题
     *
     * @param index 当前页面的序号
     */
    private void setPageTitle(int index) {
        mIndex = index;
        int titleResId;
        int leftIvResId;
        int leftTvResId;
        int leftTvColorResId;
        int middleIvResId;
        int middleTvResId;
        int middleTvColorResId;
        int rightIvResid;
        int rightTvResId;
        int rightTvColorResId;
        // The slots show a three-row window that clamps at the ends, and the current module's slot
        // is green. Example: index 0 shows rows 0, 1 and 2 with the left slot focused; index 7
        // shows rows 5, 6 and 7 with the right slot focused; index 3 shows rows 2, 3 and 4 with
        // the middle slot focused.
        if (index == 0) {
            leftIvResId = MODULE_IDS[mIndex][2];
            leftTvResId = MODULE_IDS[mIndex][0];
            leftTvColorResId = R.color.green;
            middleIvResId = MODULE_IDS[mIndex + 1][1];
            middleTvResId = MODULE_IDS[mIndex + 1][0];
            middleTvColorResId = R.color.gray;
            rightIvResid = MODULE_IDS[mIndex + 2][1];
            rightTvResId = MODULE_IDS[mIndex + 2][0];
            rightTvColorResId = R.color.gray;
            titleResId = leftTvResId;
        } else if (mIndex == MODULE_IDS.length - 1) {
            leftIvResId = MODULE_IDS[mIndex - 2][1];
            leftTvResId = MODULE_IDS[mIndex - 2][0];
            leftTvColorResId = R.color.gray;
            middleIvResId = MODULE_IDS[mIndex - 1][1];
            middleTvResId = MODULE_IDS[mIndex - 1][0];
            middleTvColorResId = R.color.gray;
            rightIvResid = MODULE_IDS[mIndex][2];
            rightTvResId = MODULE_IDS[mIndex][0];
            rightTvColorResId = R.color.green;
            titleResId = rightTvResId;
        } else {
            leftIvResId = MODULE_IDS[mIndex - 1][1];
            leftTvResId = MODULE_IDS[mIndex - 1][0];
            leftTvColorResId = R.color.gray;
            middleIvResId = MODULE_IDS[mIndex][2];
            middleTvResId = MODULE_IDS[mIndex][0];
            middleTvColorResId = R.color.green;
            rightIvResid = MODULE_IDS[mIndex + 1][1];
            rightTvResId = MODULE_IDS[mIndex + 1][0];
            rightTvColorResId = R.color.gray;
            titleResId = middleTvResId;
        }
        ivLeftTitle.setImageResource(leftIvResId);
        tvLeftTitle.setText(leftTvResId);
        tvLeftTitle.setTextColor(Utils.getColor(leftTvColorResId));
        ivMiddleTitle.setImageResource(middleIvResId);
        tvMiddleTitle.setText(middleTvResId);
        tvMiddleTitle.setTextColor(Utils.getColor(middleTvColorResId));
        ivRightTitle.setImageResource(rightIvResid);
        tvRightTitle.setText(rightTvResId);
        tvRightTitle.setTextColor(Utils.getColor(rightTvColorResId));
        // The header shows the title of whichever slot holds the current module.
        chHeader.setModule(titleResId);
    }

    /**
     * 启动主页面并切换到指定模块
     *
     * @param context 上下文
     * @param resId   模块标题的资源ID
     */
    public static void startActivity(Context context, int resId) {
        // The module's title string ID is wrapped in a bundle under RES_ID_KEY, which init() later
        // maps back to a pager index.
        Bundle bundle = new Bundle();
        bundle.putInt(RES_ID_KEY, resId);
        startActivity(context, bundle);
    }

    public static void startActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MainActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    public static void startActivity(Context context) {
        // With no module given, the dial module opens, using the title in row 0.
        startActivity(context, MODULE_IDS[0][0]);
    }

    @Override
    public void onClick(View v) {
        // A tapped slot maps to the module it shows, the same way getTitleIndex maps it. Example:
        // at index 0 the right slot gives 2; at index 7 the left slot gives 5. Tapping the current
        // module's slot changes nothing; otherwise the pager scrolls, and onPageSelected then
        // updates the titles.
        int index = mIndex;
        switch (v.getId()) {
            case R.id.rlLeftTitle:
                if (mIndex == MODULE_IDS.length - 1) {
                    index = mIndex - 2;
                } else if (index == 0) {
                    index = mIndex;
                } else {
                    index = mIndex - 1;
                }
                if (index != mIndex) {
                    vpModules.setCurrentItem(index);
                }
                break;
            case R.id.rlMiddleTitle:
                if (mIndex == MODULE_IDS.length - 1) {
                    index = mIndex - 1;
                } else if (index == 0) {
                    index = mIndex + 1;
                }
                if (index != mIndex) {
                    vpModules.setCurrentItem(index);
                }
                break;
            case R.id.rlRightTitle:
                if (mIndex == MODULE_IDS.length - 1) {
                    index = mIndex;
                } else if (index == 0) {
                    index = mIndex + 2;
                } else {
                    index = mIndex + 1;
                }
                if (index != mIndex) {
                    vpModules.setCurrentItem(index);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed and opens HomeActivity, so the default back handling never finishes
        // this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 按返回键不退出，而是启动HomeActivity
            HomeActivity.startActivity(this);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Returns the module index shown in the slot whose view ID is given, using the same clamped
     * window as setPageTitle; any other ID returns mIndex. Example: at mIndex 7 the middle slot
     * gives 6.
     */
    private int getTitleIndex(int rlResId) {
        int index = mIndex;
        switch (rlResId) {
            case R.id.rlLeftTitle:
                if (mIndex == 0) {
                    index = 0;
                } else if (mIndex == MODULE_IDS.length - 1) {
                    index = mIndex - 2;
                } else {
                    index = mIndex - 1;
                }
                break;
            case R.id.rlMiddleTitle:
                if (mIndex == 0) {
                    index = 1;
                } else if (mIndex == MODULE_IDS.length - 1) {
                    index = mIndex - 1;
                } else {
                    index = mIndex;
                }
                break;
            case R.id.rlRightTitle:
                if (mIndex == 0) {
                    index = 2;
                } else if (mIndex == MODULE_IDS.length - 1) {
                    index = mIndex;
                } else {
                    index = mIndex + 1;
                }
                break;
            default:
                break;
        }
        return index;
    }

    private void refreshAgentState() {
        Agent agent = Agent.getLoggedAgent();
        // The agent state is updated only when both a logged-in agent and the SIP service from
        // HomeActivity are present; otherwise nothing changes.
        ISipService sipService = HomeActivity.getSipServiceMirror();
        if (agent != null && sipService != null) {
            // Access to the shared service object is synchronized on that object.
            synchronized (sipService) {
                try {
                    SipCallSession call = sipService.getActiveCallInProgress();
                    // With no call in progress, or with a call in progress that is not active, the
                    // agent is set to IDLE; only an active call sets BUSY.
                    if (call == null) {
                        // 没有通话
                        agent.setAgentState(Agent.AgentState.IDLE);
                    } else if (call.isActive()) {
                        agent.setAgentState(Agent.AgentState.BUSY);
                    } else {
                        agent.setAgentState(Agent.AgentState.IDLE);
                    }
                } catch (Exception e) {
                    // Any exception is printed, and the agent state is left as it was.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Viewpager适配器
     */
    private class ModulesAdapter extends FragmentPagerAdapter {
        public ModulesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from MODULE_IDS, so mFragments must hold at least that many
            // entries.
            return MODULE_IDS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Utils.getString(MODULE_IDS[position][0]);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager gets the prebuilt instances from initFragments, not new fragments.
            return mFragments.get(position);
        }
    }

    /**
     * ViewPager页面切换监听器
     */
    private class ModulesPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int scrollState) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Setting the title here covers both swipes and setCurrentItem calls from the title
            // slots.
            setPageTitle(position);
        }
    }
}
