/*
 * A pull-to-refresh scroll view that adds only the constructor that layout inflation uses.
 */
package com.jaltavel.callcenter.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class CcScrollView extends PullToRefreshScrollView {

	public CcScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
