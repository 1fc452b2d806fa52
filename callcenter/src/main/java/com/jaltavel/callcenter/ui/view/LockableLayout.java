package com.jaltavel.callcenter.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A FrameLayout that can be locked: while locked, a cover on top of all children takes every
 * touch. lock() shows a progress spinner on the cover, lock(false) shows nothing, lock(View)
 * shows that view across the width, centred on a dimmed cover (the view itself gets its
 * touches); unlock() removes the cover.
 */
public class LockableLayout extends FrameLayout {
	private static final int DIM_COLOR = 0x80000000;

	private FrameLayout mCover;
	private View mContent;

	public LockableLayout(Context context) {
		super(context);
	}

	public LockableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void lock() {
		lock(true);
	}

	public void lock(boolean showProgress) {
		if (showProgress) {
			showCover(new ProgressBar(getContext()), LayoutParams.WRAP_CONTENT, Color.TRANSPARENT);
		} else {
			showCover(null, LayoutParams.WRAP_CONTENT, Color.TRANSPARENT);
		}
	}

	public void lock(View view) {
		showCover(view, LayoutParams.MATCH_PARENT, DIM_COLOR);
	}

	public void unlock() {
		if (mCover != null) {
			mCover.removeAllViews();
			removeView(mCover);
		}
		// Forgetting the content makes the next lock add its view again, even when it is the same
		// view.
		mContent = null;
	}

	private void showCover(View content, int width, int color) {
		if (mCover == null) {
			mCover = new FrameLayout(getContext());
			// Clickable so the cover consumes taps instead of letting them reach the children
			// beneath.
			mCover.setClickable(true);
		}
		// The same content is not re-added, so repeated locks with one view only refresh the
		// colour and the stacking order.
		if (mContent != content) {
			mCover.removeAllViews();
			if (content != null) {
				// A view can have only one parent, so it is detached from its current parent
				// before joining the cover.
				if (content.getParent() instanceof ViewGroup) {
					((ViewGroup) content.getParent()).removeView(content);
				}
				mCover.addView(content, new LayoutParams(width, LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));
			}
			mContent = content;
		}
		mCover.setBackgroundColor(color);
		// Added once; on later locks the cover is brought to the front, so children added since
		// then stay below it.
		if (mCover.getParent() != this) {
			addView(mCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			mCover.bringToFront();
		}
	}
}
