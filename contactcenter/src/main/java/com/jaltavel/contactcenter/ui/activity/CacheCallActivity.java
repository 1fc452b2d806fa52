/*
 * Shows an outgoing call while it is being launched: the callee's number and contact name, with
 * the mute, keypad and hands-free controls greyed out, while the screen waits for launch
 * broadcasts. MyReceiver turns a failure status for this callee, or any success broadcast, into a
 * finish delayed by FINISH_TIME_SPAN. MyHandler performs those finishes and also a fallback
 * timeout that toasts a failure and closes the screen. onDestroy unregisters the receiver and
 * drops pending messages.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.ui.activity.base.AbsActivity;
import com.jaltavel.contactcenter.utils.Utils;

public class CacheCallActivity extends AbsActivity {

    static final int MSG_FINISH = 7;

    static final int MSG_FINISH_ON_RECEIVE_NOTHING = 17;

    /**
     * Delay in milliseconds between a launch-outcome broadcast and finishing the screen.
     */
    public static final long FINISH_TIME_SPAN = 1300;

    /**
     * Fallback in milliseconds, counted from onCreate: at 10000 ms the screen toasts a failure and
     * closes unless a MSG_FINISH was handled first.
     */
    public static final long FINISH_ON_RECEIVED_NOTHING = 10000;


    MyHandler mHandler;

    @ViewInject(R.id.ivDtmfPad)
    ImageView ivDtmfPad;

    @ViewInject(R.id.ivHandsfree)
    ImageView ivHandsfree;

    @ViewInject(R.id.ivHangup)
    ImageView ivHangup;

    @ViewInject(R.id.ivMute)
    ImageView ivMute;

    @ViewInject(R.id.tvDtmfPad)
    TextView tvDtmfPad;


    @ViewInject(R.id.tvHandsfree)
    TextView tvHandsfree;


    @ViewInject(R.id.tvMute)
    TextView tvMute;


    @ViewInject(R.id.tvName)
    TextView tvName;

    @ViewInject(R.id.tvNumber)
    TextView tvNumber;

    MyReceiver mReceiver;

    String mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_call);
        ViewUtils.inject(this);

        // startActivity supplies this extra; MyReceiver calls equals on it, so it is expected to
        // be non-null.
        mNumber = getIntent().getStringExtra("callee");
        tvNumber.setText(mNumber);
        String name = ContactUtils.queryNameByNum(mNumber, this);
        tvName.setText(name);

        mReceiver = new MyReceiver();


        IntentFilter intentFilter = new IntentFilter("com.jaltavel.contactcenter.action.ACTION_CALL_LAUNCHED_STATUS");
        intentFilter.addAction("com.jaltavel.contactcenter.action.ACTION_CALL_LAUNCHED_SUCCESS");
        // Registered here and unregistered in onDestroy, so broadcasts are handled only while this
        // screen exists.
        registerReceiver(mReceiver, intentFilter);

        mHandler = new MyHandler(this);

        ivMute.setImageResource(R.drawable.mute_disabled);
       	ivDtmfPad.setImageResource(R.drawable.dial_disabled);
       	ivHandsfree.setImageResource(R.drawable.handsfree_disabled);
       	 ivHangup.setImageResource(R.drawable.selector_hangup_button);


       	tvDtmfPad.setTextColor(Utils.getColor(R.color.font_gray));
       	tvHandsfree.setTextColor(Utils.getColor(R.color.font_gray));
       	tvMute.setTextColor(Utils.getColor(R.color.font_gray));
        
        // Arms the fallback timeout; a success or failure broadcast does not cancel it, only
        // onDestroy or mFinished stops its effect.
        mHandler.sendEmptyMessageDelayed(MSG_FINISH_ON_RECEIVE_NOTHING, FINISH_ON_RECEIVED_NOTHING);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // A pending fallback or finish must not toast or hold the closed screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    static class MyHandler extends Handler {
        CacheCallActivity mActivity;
        MyHandler(CacheCallActivity activity) {
            this.mActivity = activity;
        }

        /**
         * Set only after a MSG_FINISH is handled, so a timeout message that still arrives
         * afterwards does not toast a second failure.
         */
        boolean mFinished = false;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_FINISH) {
                mActivity.finish();
                mFinished = true;
            }
            if(msg.what == MSG_FINISH_ON_RECEIVE_NOTHING) {
                if(!mFinished) {
                    Utils.toast(R.string.call_launch_failed);
                    mActivity.finish();
                }
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting this screen from a Context that is not an Activity.
     */
    public static void startActivity(Context context, String number) {
        Intent starter = new Intent(context, CacheCallActivity.class);
        starter.putExtra("callee", number);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.jaltavel.contactcenter.action.ACTION_CALL_LAUNCHED_STATUS".equals(intent.getAction())) {
                String number = intent.getStringExtra("callee");
                // Status broadcasts for another callee are ignored.
                if(!mNumber.equals(number)) {
                    return;
                }
                // Missing extras default to -1. A status of -1, or any status differing from
                // success_status (e.g. 3 against 0), counts as failure and closes the screen after
                // 1300 ms. A matching status does nothing here.
                int status = intent.getIntExtra("status", -1);
                int success_status = intent.getIntExtra("success_status", -1);
                if (status == -1 || status != success_status) {
                    Utils.toast(R.string.call_launch_failed);
                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_TIME_SPAN);
                }
            }

            // Success broadcasts carry no callee check, so any of them schedules the finish.
            if("com.jaltavel.contactcenter.action.ACTION_CALL_LAUNCHED_SUCCESS".equals(intent.getAction())) {
                mHandler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_TIME_SPAN);

            }
        }
    }

}
