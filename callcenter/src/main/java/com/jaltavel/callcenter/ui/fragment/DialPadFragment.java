/*
 * Shows a twelve-key dial pad and turns each press into a one-character string: a digit from 0 to
 * 9, "*" or "#". onCreateView inflates and injects the key views, and init registers this fragment
 * as the click handler of every key. onClick maps the pressed view id to its character, and
 * clickNumber passes it to the OnNumberClick listener given at construction.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;

public class DialPadFragment extends AbsFragment implements View.OnClickListener{

	@ViewInject(R.id.ivNumber0)
	private ImageView ivNumber0;
	@ViewInject(R.id.ivNumber1)
	private ImageView ivNumber1;
	@ViewInject(R.id.ivNumber2)
	private ImageView ivNumber2;
	@ViewInject(R.id.ivNumber3)
	private ImageView ivNumber3;
	@ViewInject(R.id.ivNumber4)
	private ImageView ivNumber4;
	@ViewInject(R.id.ivNumber5)
	private ImageView ivNumber5;
	@ViewInject(R.id.ivNumber6)
	private ImageView ivNumber6;
	@ViewInject(R.id.ivNumber7)
	private ImageView ivNumber7;
	@ViewInject(R.id.ivNumber8)
	private ImageView ivNumber8;
	@ViewInject(R.id.ivNumber9)
	private ImageView ivNumber9;
	@ViewInject(R.id.ivNumberStar)
	private ImageView ivNumberStar;
	@ViewInject(R.id.ivNumberSharp)
	private ImageView ivNumberSharp;
	
	/**
	 * Receiver of key presses; stays null when the no-argument constructor is used.
	 */
	private OnNumberClick mOnNumberClick;
	
	/**
	 * Public, as the system re-creates the fragment with it; DialFragment replaces such a pad,
	 * which has no listener, with its own.
	 */
	public DialPadFragment(){
		
	}
	
	/**
	 * Binds the pad to a listener such as DialFragment, which appends each key to its number.
	 */
	public DialPadFragment(OnNumberClick onNumberClick){
		this();
		mOnNumberClick = onNumberClick;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view to the
		// container.
		View fragment = inflater.inflate(R.layout.fragment_dial_pad, null);
		ViewUtils.inject(this, fragment);
		init();
		return fragment;
	}

	/**
	 * All keys share this one handler, so a new key needs both a listener here and a case in
	 * onClick.
	 */
	private void init() {
		ivNumber0.setOnClickListener(this);
		ivNumber1.setOnClickListener(this);
		ivNumber2.setOnClickListener(this);
		ivNumber3.setOnClickListener(this);
		ivNumber4.setOnClickListener(this);
		ivNumber5.setOnClickListener(this);
		ivNumber6.setOnClickListener(this);
		ivNumber7.setOnClickListener(this);
		ivNumber8.setOnClickListener(this);
		ivNumber9.setOnClickListener(this);
		ivNumberStar.setOnClickListener(this);
		ivNumberSharp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed fall to the default case and produce no key.
		switch (v.getId()) {
		case R.id.ivNumber1:
			clickNumber("1");
			break;
		case R.id.ivNumber2:
			clickNumber("2");
			break;
		case R.id.ivNumber3:
			clickNumber("3");
			break;
		case R.id.ivNumber4:
			clickNumber("4");
			break;
		case R.id.ivNumber5:
			clickNumber("5");
			break;
		case R.id.ivNumber6:
			clickNumber("6");
			break;
		case R.id.ivNumber7:
			clickNumber("7");
			break;
		case R.id.ivNumber8:
			clickNumber("8");
			break;
		case R.id.ivNumber9:
			clickNumber("9");
			break;
		case R.id.ivNumberStar:
			clickNumber("*");
			break;
		case R.id.ivNumber0:
			clickNumber("0");
			break;
		case R.id.ivNumberSharp:
			clickNumber("#");
			break;
			
		default:
			break;
		}
	}
	
	private void clickNumber(String number){
		// Without a listener the press is dropped rather than failing.
		if(mOnNumberClick != null){
			mOnNumberClick.onNumberClick(number);
		}
	}
	
	/**
	 * Implemented by whoever wants the pressed key; the argument is a single-character string.
	 */
	public static interface OnNumberClick{
		public void onNumberClick(String number);
	}
}
