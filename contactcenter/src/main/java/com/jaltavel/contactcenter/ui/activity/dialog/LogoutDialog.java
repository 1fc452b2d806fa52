package com.jaltavel.contactcenter.ui.activity.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.ui.activity.base.AbsActivity;

public class LogoutDialog extends AbsActivity implements View.OnClickListener {

	@ViewInject(R.id.tvCancel)
	private TextView tvCancel;
	@ViewInject(R.id.tvConfirm)
	private TextView tvConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any close without a choice reports cancel (1); the default result 0 would mean logout.
		setResult(1);
		// A null Config.mIsInited ends the dialog before any layout is set, so the views are never
		// injected and the cancel result stands.
		if (Config.mIsInited == null) {
			finish();
		} else {
			setContentView(R.layout.dialog_logout);
			ViewUtils.inject(this);
			tvConfirm.setOnClickListener(this);
			tvCancel.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvConfirm:
			logout();
			break;
		case R.id.tvCancel:
			cancel();
			break;
		}
	}

	private void cancel() {
		// Result code 1 means cancel and 0 means logout; back key also returns 1, so the caller
		// only treats 0 as confirmed.
		setResult(1);
		finish();
	}

	private void logout() {
		setResult(0);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = true;
		// Back is consumed and reported as a cancel instead of the default finish with no explicit
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(1);
			finish();
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}
}
