package com.jaltavel.contactcenter.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A FrameLayout that can be locked: a cover on top of its children takes every touch, showing a
 * progress spinner (lock()) or a given view (lock(View)) in its middle. unlock() removes it.
 */
public class LockableLayout extends FrameLayout {
	/**
	 * Black at alpha 0x66 (about 40%), dimming the children underneath.
	 */
	private static final int COVER_COLOR = 0x66000000;

	private FrameLayout mCover;
	private ProgressBar mProgressView;

	public LockableLayout(Context context) {
		super(context);
	}

	public LockableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * One ProgressBar is kept and reused by every lock() call.
	 */
	public void lock() {
		if (mProgressView == null) {
			mProgressView = new ProgressBar(getContext());
		}
		lock(mProgressView);
	}

	/**
	 * Shows view in the middle of the cover; the view itself stays usable.
	 */
	public void lock(View view) {
		// Drops any earlier cover, so at most one cover is shown at a time.
		unlock();
		// A view can have only one parent, and addView below would throw otherwise.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mCover = new FrameLayout(getContext());
		mCover.setBackgroundColor(COVER_COLOR);
		// A clickable cover consumes the touches that its child does not.
		mCover.setClickable(true);
		mCover.addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		addView(mCover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Keeps the cover above the other children.
		mCover.bringToFront();
	}

	public void unlock() {
		if (mCover != null) {
			// Frees the shown view so it can be added again, such as the spinner on the next
			// lock().
			mCover.removeAllViews();
			removeView(mCover);
			mCover = null;
		}
	}
}
