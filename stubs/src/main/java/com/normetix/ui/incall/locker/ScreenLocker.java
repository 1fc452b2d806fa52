// Stands in for the SIP stack: its in-call screen locker view; it never locks and stays hidden.
package com.normetix.ui.incall.locker;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScreenLocker extends View {

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	public void setActivity(Activity activity) {
	}
}
