/*
 * Shows and hides the text view with in and out animations loaded from resources. A flag makes
 * repeated show or hide calls do nothing. Calls made on the main thread run at once. Calls from
 * other threads post a message to a handler, which was created when the view was built and so runs
 * on that thread's looper. The handler's message code picks showToast or hideToast.
 */
package com.jaltavel.contactcenter.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jaltavel.contactcenter.R;

public class ToastTextView extends TextView {

    /**
     * These codes only need to differ from each other, because handleMessage compares what against
     * both.
     */
    static final int MSG_SHOW = 0x93;
    static final int MSG_HIDE = 0x47;

    private Context mContext;
    private Animation mAnimIn, mAnimOut;
    private boolean mShow;

    private ToastHandler mToastHandler;

    public ToastTextView(Context context) {
        super(context);
        init(context);
    }

    public ToastTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        mAnimIn = AnimationUtils.loadAnimation(mContext, R.anim.toast_anim_in);
        mAnimOut = AnimationUtils.loadAnimation(mContext, R.anim.toast_anim_out);

        // The flag starts from the current visibility, so calling show on a view that is already
        // visible does nothing.
        mShow = getVisibility() == VISIBLE;

        mToastHandler = new ToastHandler(this);
    }

    public void show() {
        // myLooper equals the main looper only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) { // UI线程中操作UI
            showToast();
        } else {
            mToastHandler.sendEmptyMessage(MSG_SHOW);
        }
    }

    void showToast() {
        if (!mShow) {
            startAnimation(mAnimIn);
            mShow = true;
        }
    }

    public void hide() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideToast();
        } else {
            mToastHandler.sendEmptyMessage(MSG_HIDE);
        }
    }

    void hideToast() {
        if (mShow) {
            startAnimation(mAnimOut);
            mShow = false;
        }
    }

    /**
     * A static nested handler that holds the view through an explicit field rather than as an
     * inner class.
     */
    static class ToastHandler extends Handler {
        private ToastTextView mTtv;

        ToastHandler(ToastTextView ttv) {
            mTtv = ttv;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_SHOW) {
                mTtv.showToast();
            } else if (msg.what == MSG_HIDE) {
                mTtv.hideToast();
            }
        }
    }
}
