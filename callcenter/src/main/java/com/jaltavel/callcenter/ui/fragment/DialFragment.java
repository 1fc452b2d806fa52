/*
 * Holds the number being dialled and shows it in a text view. When the dial button is pressed, it
 * hands that number to SipUtils.makeCall. A nested DialPadFragment reports each key press through
 * onNumberClick, which appends the key. The delete button drops the last character, and a long
 * press on it clears the number. Every change goes through setNumber, which stores the value and
 * redraws it.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.ui.component.CcHeader;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.callcenter.utils.Utils;

public class DialFragment extends AbsFragment implements
		View.OnClickListener, DialPadFragment.OnNumberClick {
	// 号码显示框 最大数字数量
	private static final int MAX_NUMBER_LENGTH = 14;

	@ViewInject(R.id.tvNumber)
	private TextView tvNumber;
	@ViewInject(R.id.ivDelNumber)
	private ImageView ivDelNumber;
	@ViewInject(R.id.ivDial)
	private ImageView ivDial;

	private DialPadFragment fragDialPad;
	private String mNumber = "";

	public DialFragment(String number) {
		mNumber = number;
	}

	public DialFragment() {
		this("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_dial, container,
				false);
		ViewUtils.inject(this, fragment);
		init();
		return fragment;
	}

	private void init() {

		// The pad gets this fragment as its listener and is placed into the llDialPad container,
		// replacing any fragment already there.
		fragDialPad = new DialPadFragment(this);
		getFragmentManager().beginTransaction()
				.replace(R.id.llDialPad, fragDialPad).commit();

		ivDelNumber.setOnClickListener(this);
		ivDelNumber.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setNumber("");
				return false;
			}
		});
		ivDial.setOnClickListener(this);
		// Shows a number passed to the constructor or set before the view existed.
		displayNumber();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setHeader(CcHeader header) {
		Agent agent = Agent.getLoggedAgent();
		if(agent != null){
			header.setModule(Utils.getString(R.string.module_dial));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivDial:
			dial();
			break;
		case R.id.ivDelNumber:
			deleteNumber();
			break;
		default:
			break;
		}
	}

	private void deleteNumber() {
		if (!Utils.isNull(mNumber)) {
			// Drops the final character, e.g. "123" becomes "12".
			String number = mNumber.substring(0, mNumber.length() - 1);
			setNumber(number);
		}
	}

	private void dial() {
		//拨号
		placeCall();
	}

	public void setNumber(String number) {
		mNumber = number;
		displayNumber();
	}

	private void displayNumber() {
		String displayNumber = mNumber;
		int len = mNumber.length();
		// E.g. the 16-character "1234567890123456" has len 16 > 14, so it is shown as
		// "...34567890123456".
		if (len > MAX_NUMBER_LENGTH) {
			displayNumber = "..."
					+ mNumber.substring(len - MAX_NUMBER_LENGTH, len);
		}

		// Null until onCreateView has injected the views, so an earlier setNumber call only stores
		// the value.
		if (tvNumber != null) {
			tvNumber.setText(displayNumber);
		}
	}

	private void placeCall() {
		SipUtils.makeCall(mNumber);
	}

	@Override
	public void onNumberClick(String number) {
		// Appends the pressed key, e.g. "12" plus "3" gives "123".
		setNumber(mNumber + number);
	}
}
