/*
 * A pull-to-refresh list that can size itself to show every row at once. measureHeight measures
 * each adapter row, the header and the footer, adds the dividers, and writes the total into the
 * layout params. It relies on the adapter remembered by setAdapter and does nothing when there is
 * no adapter or no rows.
 */
package com.jaltavel.callcenter.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class CcListView extends PullToRefreshListView {

	private ListAdapter mAdapter;

	public CcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void measureHeight() {
		if (mAdapter == null) {
			return;
		}
		int size = mAdapter.getCount();
		if (size < 1) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < size; i++) {
			// Builds a fresh view for each row with no recycled view, and measures it unbounded so
			// each row reports its natural height.
			View listItem = mAdapter.getView(i, null, this);
			listItem.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}
		getHeaderLayout().measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		totalHeight += getHeaderLayout().getMeasuredHeight();
		getFooterLayout().measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		totalHeight += getFooterLayout().getMeasuredHeight();

		// The layout params must already exist, so this needs the view to have been given params,
		// as by being added to a parent.
		ViewGroup.LayoutParams params = getLayoutParams();
		// Adds the list's divider height once for each gap between rows, e.g. 3 rows give 2 gaps.
		params.height = totalHeight + (getRefreshableView().getDividerHeight() * (size - 1));
		setLayoutParams(params);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Kept so measureHeight can read the row count and build the row views.
		mAdapter = adapter;
	}
}
