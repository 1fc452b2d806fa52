/*
 * Moves three title views, left, middle and right, as a pager scrolls. onScrollStart takes a
 * snapshot of their layout bounds and of the middle title's center. Then each onScroll, while a
 * scroll is under way, recenters the middle title from the offset and shifts each side title by
 * the same delta when its edge rules allow. onScrollStop ends the gesture. Subclasses set the
 * views and mCount and receive the selection callbacks.
 */
package com.jaltavel.contactcenter.ui.view;

import android.util.Log;
import android.view.View;

public abstract class AbsPagerTitleStripScrollListener
{
	protected boolean mScrollBegin = false;// 是否允许滑动

	/**
	 * Gap in pixels at or below which a side title counts as touching the middle one.
	 */
	private static final float VIEW_SPACING = 10;

	public abstract void onTitleSelected(TitleIndex titleIndex);

	public abstract void onTitleUnSelected(TitleIndex titleIndex);

	

	protected View mLeftView;
	protected View mMiddleView;
	protected View mRightView;

	private int mLeftViewLeft = -1;
	private int mLeftViewRight = -1;
	private int mMiddleViewLeft = -1;
	private int mMiddleViewRight = -1;
	private int mRightViewLeft = -1;
	private int mRightViewRight = -1;
	private float mWidth;
	private float mLastPositionOffset = -1;
	private int mDirection = 0;// 1向右；-1向左
	protected int mSelectedIndex;
	protected int mCount;
	private float mCurrentCenterX = -1;
	private float mCenterX = -1;

	public void onScroll(int position, float positionOffset, int positionOffsetPixels)
	{
		if (mScrollBegin)
		{
			scroll(position, positionOffset, positionOffsetPixels);
		}
	}

	/**
	 * 滑动
	 */
	private void scroll(int position, float positionOffset, int positionOffsetPixels)
	{
		// 由 positionOffset 计算中间标题新的中心 x 坐标
		float centerX = (mCenterX + (1 - positionOffset) * mWidth) % mWidth;

		// 移动偏移量
		float dx = centerX - mCurrentCenterX;
		// With mCenterX 300 and mWidth 600, an offset of 0.25 gives (300 + 450) % 600 = 150, so dx
		// is negative and the direction is -1; an offset of 0 gives 300 again.
		mCurrentCenterX = centerX;

		if (dx > 0)
		{
			mDirection = 1;
		} else if (dx < 0)
		{
			mDirection = -1;
		} else
		{
			mDirection = 0;
		}

		setCenterX(mMiddleView, mCurrentCenterX);

		// The side titles move by the same dx as the middle one, but only when rightViewScroll or
		// leftViewScroll allows it.
		if (rightViewScroll())
		{
			mRightView.setX(mRightView.getX() + dx);
		}

		if (leftViewScroll())
		{
			mLeftView.setX(mLeftView.getX() + dx);
		}
	}

	private boolean rightViewScroll()
	{
		boolean result = false;
		if (mDirection > 0)
		{
			// Moving right, the right title follows while its right edge is short of its starting
			// right edge, or once the middle title comes within VIEW_SPACING of it; moving left,
			// it follows only while that edge is past its start.
			if (mRightView.getX() + mRightView.getWidth() < mRightViewRight)
			{
				result = true;
			} else if (nearByRightView())
			{
				result = true;
			}
		} else if (mDirection < 0)
		{
			if (mRightView.getX() + mRightView.getWidth() > mRightViewRight)
			{
				result = true;
			}
		}
		return result;
	}

	private boolean leftViewScroll()
	{
		boolean result = false;
		if (mDirection < 0)
		{
			// This mirrors rightViewScroll, with x = 0 as the left title's home edge.
			if (mLeftView.getX() > 0)
			{
				result = true;
			} else if (nearByLeftView())
			{
				result = true;
			}
		} else if (mDirection > 0)
		{
			if (mLeftView.getX() < 0)
			{
				result = true;
			}
		}
		return result;
	}

	private boolean nearByRightView()
	{
		float spacing = mRightView.getX() - (mMiddleView.getX() + mMiddleView.getWidth());
		Log.e("nearByRightView", mMiddleView.getRight() + "|" + spacing + "|" + mRightView.getX());
		return spacing <= VIEW_SPACING;
	}

	private boolean nearByLeftView()
	{
		float spacing = mMiddleView.getX() - (mLeftView.getX() + mLeftView.getWidth());
		return spacing <= VIEW_SPACING;
	}

	public void setSelectedIndex(int index)
	{
		mSelectedIndex = index;
		Log.e("INDEX", "" + index);

		// Index 0 hides the left title and the last index, mCount - 1, hides the right one, so
		// mCount must be set before this is called.
		if (mSelectedIndex == 0)
		{
			mLeftView.setVisibility(android.view.View.INVISIBLE);
			mRightView.setVisibility(android.view.View.VISIBLE);
		} else if (mSelectedIndex == mCount - 1)
		{
			mLeftView.setVisibility(android.view.View.VISIBLE);
			mRightView.setVisibility(android.view.View.INVISIBLE);
		} else
		{
			mLeftView.setVisibility(android.view.View.VISIBLE);
			mRightView.setVisibility(android.view.View.VISIBLE);
		}
	}

	public void onSelected()
	{

	}

	/**
	 * 滑动开始，initData
	 */
	public void onScrollStart()
	{
		mScrollBegin = true;
		mLeftViewLeft = mLeftView.getLeft();
		mLeftViewRight = mLeftView.getRight();

		mMiddleViewLeft = mMiddleView.getLeft();
		mMiddleViewRight = mMiddleView.getRight();

		mRightViewLeft = mRightView.getLeft();
		mRightViewRight = mRightView.getRight();

		// mWidth runs from the left title's left edge to the right title's right edge, and scroll
		// uses it as the modulus.
		mWidth = mRightViewRight - mLeftViewLeft;

		mLastPositionOffset = -1;
		mDirection = 0;

		mCurrentCenterX = getViewCenterX(mMiddleView);
		mCenterX = mCurrentCenterX;
	}

	/**
	 * 滑动结束
	 */
	public void onScrollStop()
	{
		mScrollBegin = false;
	}

	private float getViewCenterX(View view)
	{
		// The division is done in integers before widening to float, so the center is rounded down
		// to a whole pixel.
		return (view.getLeft() + view.getRight()) / 2;
	}

	private void setCenterX(View view, float centerX)
	{
		// Uses the layout width and sets X so that the view's center lands on centerX.
		float width = view.getRight() - view.getLeft();
		float newX = centerX - width / 2;
		view.setX(newX);
	}

	public enum TitleIndex
	{
		LEFT_TITLE, MIDDLE_TITLE, RIGHT_TITLE
	}
}
