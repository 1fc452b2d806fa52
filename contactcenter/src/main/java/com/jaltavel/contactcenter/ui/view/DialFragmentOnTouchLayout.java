/*
 * LinearLayout whose touch interception can be handed to a listener set from outside.
 */
package com.jaltavel.contactcenter.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class DialFragmentOnTouchLayout extends LinearLayout
{
	private View.OnTouchListener mOnTouchListener;
	public DialFragmentOnTouchLayout(Context context)
	{
		super(context);
	}

    public DialFragmentOnTouchLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// When a listener is set, its return value decides interception, and true takes the
		// gesture away from child views; with no listener, LinearLayout's default applies.
		return mOnTouchListener == null ? super.onInterceptTouchEvent(ev) : mOnTouchListener.onTouch(this, ev);
	}
    
    public void setonInterceptTouchEventListener(View.OnTouchListener l)
    {
    	mOnTouchListener = l;
    }

}
