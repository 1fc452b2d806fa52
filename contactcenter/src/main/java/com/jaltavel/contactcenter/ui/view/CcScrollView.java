/*
 * Pull-to-refresh scroll view that offers only the constructor used when inflating from XML.
 */
package com.jaltavel.contactcenter.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class CcScrollView extends PullToRefreshScrollView
{

    public CcScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

}
