/*
 * Moves three title views (left, middle, right) along with a pager swipe. onScrollStart must run
 * first, after the views are laid out and assigned. It records their original edges and the middle
 * view's center. Each onScroll between start and stop recomputes the middle view's center from the
 * page offset and moves the middle view there. It shifts a side view by the same amount only while
 * that view is away from its original slot or crowded by the middle view. mCount and the three
 * views are protected and are not assigned in this class.
 */
package com.jaltavel.callcenter.ui.view;

import android.util.Log;
import android.view.View;

public abstract class AbsPagerTitleStripScrollListener {

	/**
	 * A gap in pixels at or below this means the middle title is touching a side title, which lets
	 * that side title be pushed.
	 */
	private static final float VIEW_SPACING = 10;

	protected View mLeftView;
	protected View mMiddleView;
	protected View mRightView;

	protected int mCount;
	protected int mSelectedIndex;

	/**
	 * Makes onScroll ignore offsets that arrive outside a start/stop pair.
	 */
	protected boolean mScrollBegin = false;

	/**
	 * Original layout edges captured at scroll start; -1 until the first start.
	 */
	private int mLeftViewLeft = -1;
	private int mLeftViewRight = -1;
	private int mMiddleViewLeft = -1;
	private int mMiddleViewRight = -1;
	private int mRightViewLeft = -1;
	private int mRightViewRight = -1;
	/**
	 * The span from the left title's left edge to the right title's right edge, which the middle
	 * title travels over a full page offset.
	 */
	private float mWidth;

	private float mLastPositionOffset = -1;

	/**
	 * +1 when the middle title last moved right, -1 when it moved left, 0 when it did not move.
	 */
	private int mDirection = 0;

	/**
	 * mCurrentCenterX tracks where the middle title is now; mCenterX keeps where it was at scroll
	 * start.
	 */
	private float mCurrentCenterX = -1;
	private float mCenterX = -1;

	public enum TitleIndex {
		LEFT_TITLE, MIDDLE_TITLE, RIGHT_TITLE
	}

	public AbsPagerTitleStripScrollListener() {
	}

	public abstract void onTitleSelected(TitleIndex index);

	public abstract void onTitleUnSelected(TitleIndex index);

	public void onSelected() {
	}

	public void onScroll(int position, float positionOffset,
			int positionOffsetPixels) {
		if (mScrollBegin) {
			scroll(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onScrollStart() {
		mScrollBegin = true;

		mLeftViewLeft = mLeftView.getLeft();
		mLeftViewRight = mLeftView.getRight();
		mMiddleViewLeft = mMiddleView.getLeft();
		mMiddleViewRight = mMiddleView.getRight();
		mRightViewLeft = mRightView.getLeft();
		mRightViewRight = mRightView.getRight();
		mWidth = mRightViewRight - mLeftViewLeft;

		mLastPositionOffset = -1;
		mDirection = 0;
		mCurrentCenterX = getViewCenterX(mMiddleView);
		mCenterX = mCurrentCenterX;
	}

	public void onScrollStop() {
		mScrollBegin = false;
	}

	private void scroll(int position, float positionOffset,
			int positionOffsetPixels) {
		// Example: center 150 and width 300 at offset 0.5 give 150 + 0.5*300 = 300, which wraps to
		// 0; at offset 0 the sum is 450, which wraps back to 150, the start position.
		float cx = mCenterX + (1 - positionOffset) * mWidth;
		cx = cx % mWidth;
		
		// The signed move since the previous event; it sets the direction and is also applied to
		// any side title that scrolls.
		float offsetX = cx - mCurrentCenterX;
		mCurrentCenterX = cx;

		if (offsetX > 0) {
			mDirection = 1;
		} else if (offsetX < 0) {
			mDirection = -1;
		} else {
			mDirection = 0;
		}

		setCenterX(mMiddleView, mCurrentCenterX);
		if (rightViewScroll()) {
			mRightView.setX(mRightView.getX() + offsetX);
		}
		if (leftViewScroll()) {
			mLeftView.setX(mLeftView.getX() + offsetX);
		}
	}

	/**
	 * Moving right, the right title follows while its right edge is left of its original place or
	 * while the middle title is within the spacing; moving left, it follows only while it sits
	 * right of its original place, which brings it back.
	 */
	private boolean rightViewScroll() {
		boolean scroll = false;

		if (mDirection > 0) {
			if (mRightView.getX() + mRightView.getWidth() < mRightViewRight) {
				scroll = true;
			} else if (nearByRightView()) {
				scroll = true;
			}
		} else if (mDirection < 0) {
			if (mRightView.getX() + mRightView.getWidth() > mRightViewRight) {
				scroll = true;
			}
		}
		return scroll;
	}

	/**
	 * Mirrors rightViewScroll, but the left title's home test compares its x with 0 instead of
	 * with its recorded edge.
	 */
	private boolean leftViewScroll() {
		boolean scroll = false;

		if (mDirection < 0) {
			if (mLeftView.getX() > 0) {
				scroll = true;
			} else if (nearByLeftView()) {
				scroll = true;
			}
		} else if (mDirection > 0) {
			if (mLeftView.getX() < 0) {
				scroll = true;
			}
		}
		return scroll;
	}

	private boolean nearByRightView() {
		float spacing = mRightView.getX() - (mMiddleView.getX() + mMiddleView.getWidth());
		Log.e("nearByRightView", mMiddleView.getRight() + "|" + spacing + "|"
				+ mRightView.getX());
		return spacing <= VIEW_SPACING;
	}

	private boolean nearByLeftView() {
		float spacing = mMiddleView.getX() - (mLeftView.getX() + mLeftView.getWidth());
		return spacing <= VIEW_SPACING;
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		Log.e("INDEX", index + "");
		// The first page hides the left title and the last hides the right, each showing the
		// other again; the middle case shows both.
		if (mSelectedIndex == 0) {
			mLeftView.setVisibility(View.INVISIBLE);
			mRightView.setVisibility(View.VISIBLE);
		} else if (mSelectedIndex == mCount - 1) {
			mLeftView.setVisibility(View.VISIBLE);
			mRightView.setVisibility(View.INVISIBLE);
		} else {
			mLeftView.setVisibility(View.VISIBLE);
			mRightView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The sum is divided as an int, so an odd sum drops the half pixel; for example, 101 + 200
	 * gives 150.
	 */
	private float getViewCenterX(View view) {
		return (view.getLeft() + view.getRight()) / 2;
	}

	/**
	 * Uses the laid-out width (right minus left), not the current x, so the center can be placed
	 * even while the view is shifted.
	 */
	private void setCenterX(View view, float centerX) {
		float x = centerX - ((view.getRight() - view.getLeft()) / 2.0F);
		view.setX(x);
	}
}
