/*
 * Pull-to-refresh list that can size itself to its full content height, so it does not scroll
 * inside a parent. It keeps the adapter passed to setAdapter. measureHeight adds up every row plus
 * the header and footer layouts, then writes that height into the view's layout params.
 */
package com.jaltavel.contactcenter.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class CcListView extends PullToRefreshListView
{
    private ListAdapter mAdapter;

    public void measureHeight()
    {
        // With no adapter or an empty one, the height is left unchanged.
        if (mAdapter != null)
        {
            int count = mAdapter.getCount();
            if (count >= 1)
            {
                int totalHeight = 0;

                for (int i = 0; i < count; i++)
                {
                    // Builds a new row for each item with no recycling, then measures it with an
                    // unspecified size (spec 0).
                    View listItem = mAdapter.getView(i, null, this);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                getHeaderLayout().measure(0,0);
                totalHeight += getHeaderLayout().getMeasuredHeight();

                getFooterLayout().measure(0,0);
                totalHeight += getFooterLayout().getMeasuredHeight();

                // getLayoutParams must not be null, so call this only once the view has layout
                // params.
                ViewGroup.LayoutParams params = getLayoutParams();
                // Adds one divider gap between each pair of rows; with 3 rows, divider height 2 and
                // content 300 the height is 304.
                params.height = getRefreshableView().getDividerHeight() * (count - 1) + totalHeight;

                setLayoutParams(params);
            }
        }
    }

    public CcListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);
        mAdapter = adapter;
    }
}
